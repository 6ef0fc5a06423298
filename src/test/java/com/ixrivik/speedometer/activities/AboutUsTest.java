/*
 * Opens AboutUs from MainActivity's navigation drawer and checks its texts, share intent, link
 * buttons and close button. Started activities are read from the Robolectric shadow, not launched.
 * With checkActivities(true), a VIEW intent is started only if some activity resolves it. answer()
 * registers a resolving "viewer" activity for one exact URL, so the set of URLs given an answer
 * decides whether a button uses the store-app link or the web page. A last test opens BaseAboutUs
 * with no caller settings.
 */
package com.ixrivik.speedometer.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ixrivik.speedometer.R;

import base.BaseAboutUs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    private static String text(AboutUs about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    /**
     * The drawer item is triggered as if tapped. AboutUs is then built from the very intent
     * MainActivity started, so it gets the same extras.
     */
    private static AboutUs openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUs.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AboutUs.class, next).setup().get();
    }

    /**
     * Returns the data URI of the activity the click started. This assumes the click started one;
     * otherwise getNextStartedActivity returns null and the call fails.
     */
    private static String clickAndRead(AboutUs about, int id) {
        about.findViewById(id).performClick();
        return shadowOf(about).getNextStartedActivity().getDataString();
    }

    /**
     * The resolve info matches only an ACTION_VIEW intent for this exact URI; packageName and name
     * are both set to "viewer".
     */
    private static void answer(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void aboutFromDrawerShowsAppAndOpensShareProjectsRateAndCloses() {
        AboutUs about = openFromDrawer();
        assertEquals("Velocímetro", text(about, R.id.txtAppName));
        assertEquals("Example Studio", text(about, R.id.txtFentaza));
        assertEquals("Versión 1.2.21", text(about, R.id.txtVersionApp));
        assertEquals("Desarrollado por", text(about, R.id.txtDeveloped));

        about.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser, and the SEND intent it offers is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.ixrivik.speedometer"));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        // Only the two web URLs get an answer here, so both buttons must fall back to their web
        // pages.
        answer("https://play.google.com/store/apps/dev?id=7628950918694093364");
        answer("https://play.google.com/store/apps/details?id=com.ixrivik.speedometer");
        assertEquals("https://play.google.com/store/apps/dev?id=7628950918694093364", clickAndRead(about, R.id.btnProjects));
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrivik.speedometer", clickAndRead(about, R.id.btnRateUs));

        about.findViewById(R.id.btnClose).performClick();
        // isFinishing() shows that the close button called finish on the activity.
        assertTrue(about.isFinishing());
    }

    // Rate goes to the store app first, like the other rate links of the app; the web page is only its fallback.
    @Test
    public void rateAndProjectsOpenTheStoreAppWhenOneAnswers() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Both store-app links and the rate web page get an answer; the buttons must still choose
        // the store-app links.
        answer("market://details?id=com.ixrivik.speedometer");
        answer("market://dev?id=7628950918694093364");
        answer("https://play.google.com/store/apps/details?id=com.ixrivik.speedometer");
        // Built with no launching intent, so AboutUs must work without drawer extras.
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("market://dev?id=7628950918694093364", clickAndRead(about, R.id.btnProjects));
        assertEquals("market://details?id=com.ixrivik.speedometer", clickAndRead(about, R.id.btnRateUs));
    }

    // A caller that keeps the default company and sets no URL: the URL line stays hidden.
    @Test
    public void aboutWithDefaultCompanyAndNoUrlOpens() {
        // BaseAboutUs is started with no intent, so it keeps its defaults and has no URL to show.
        BaseAboutUs about = Robolectric.buildActivity(BaseAboutUs.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.txtUrl).getVisibility());
    }
}
