/*
 * Fills the inherited about screen with this app's strings, store links and a version label. Every
 * setter runs before super.onCreate, so all values are already in place when the base class's
 * onCreate starts.
 */
package com.ixrivik.speedometer.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;

import base.BaseAboutUs;

import com.ixrivik.speedometer.R;

public class AboutUs extends BaseAboutUs {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppName(getString(R.string.app_name));
        setCompany("Example Studio");
        setDevelopedBy(getString(R.string.developed));
        setStrUrl(getString(R.string.url));
        setShare(getString(R.string.share));
        setProjects(getString(R.string.projects));
        setRateUs(getString(R.string.rateUs));
        setClose(getString(R.string.sClose));

        String versionName = getString(R.string.version);
        try {
            // With a version string of "Version" and a versionName of "2.0", the label becomes
            // "Version 2.0".
            versionName = versionName+" "+this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label keeps only the R.string.version text, without
            // a number.
            e.printStackTrace();
        }
        setVersion(versionName);

        setShareUsing(getString(R.string.share_using));
        setShareAppSubject(getString(R.string.app_name));
        setShareAppMsg(getString(R.string.share_app_msg));

        setStoreUrlWeb(getString(R.string.store_page_in));
        setStoreUrl(getString(R.string.store_page));

        // Called last, so the base onCreate sees every value set above.
        super.onCreate(savedInstanceState);
    }
}
