/*
 * Builds an about screen from values stored by the setters: a logo or app name, a description, a
 * version, credits, a company link and a site link, plus share, projects, rate and close actions.
 * Each setter only stores a field, and onCreate reads the fields once, so values must be set
 * before onCreate runs. Later changes do not reach the views. Text sizes are derived from the
 * display height when the screen is created and applied in pixels. The click listeners hand off to
 * other apps through view intents or the share chooser, or finish the activity.
 */
package base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentaza.leositesbase_lib.R;

public class BaseAboutUs extends AppCompatActivity {
    private Button btnClose;
    private ImageView imgSplashLogo,imgShare,imgProjects,imgRateUs;
    private TextView txtAppName,txtDescription,txtVersion,txtDevelopedBy,txtFentaza,txtUrl,
            txtShare,txtProjects,txtRateUs;
    /**
     * Static, so every instance shares the sizes last computed; each onCreate overwrites both from
     * the current display height before any view uses them.
     */
    private static float textSizeTitle;
    private static float textSizeText;

    /**
     * Drawable resource id of the logo; 0 means none, which makes onCreate show the app name text
     * instead.
     */
    private int splashLogo=0;
    private String appName,description,version,developedBy,strUrl="";
    private String share,projects,rateUs,close;
    /**
     * noBackgroundClose stays 0 and marks "no background set" for backgroundClose.
     */
    private int backgroundClose,noBackgroundClose=0;

    private String shareAppSubject, shareUsing, shareAppMsg;
    private String storeUrl,storeUrlWeb;
    /**
     * Defaults to a fixed name. While it still equals that name, onCreate hides the site URL line
     * and the company link opens the first of its two fixed addresses.
     */
    private String company="IxriVik";

    public void setSplashLogo(int splashLogo) {
        this.splashLogo = splashLogo;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDevelopedBy(String developedBy) {
        this.developedBy = developedBy;
    }

    public void setStrUrl(String strUrl) {
        this.strUrl = strUrl;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public void setProjects(String projects) {
        this.projects = projects;
    }

    public void setRateUs(String rateUs) {
        this.rateUs = rateUs;
    }

    public void setClose(String close) {
        this.close = close;
    }

    public void setBackgroundClose(int backgroundClose) {
        this.backgroundClose = backgroundClose;
    }

    public void setShareAppSubject(String shareAppSubject) {
        this.shareAppSubject = shareAppSubject;
    }

    public void setShareUsing(String shareUsing) {
        this.shareUsing = shareUsing;
    }

    public void setShareAppMsg(String shareAppMsg) {
        this.shareAppMsg = shareAppMsg;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public void setStoreUrlWeb(String storeUrlWeb) {
        this.storeUrlWeb = storeUrlWeb;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which is why this
        // precedes super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_us);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Display display = getWindowManager().getDefaultDisplay();//get user screen
        Point size = new Point(); // screen size
        // API 13 and above reads the size through getSize, and older versions fall back to
        // getHeight. Either way, titles get 4% and body text 3% of the height in pixels: a 2000 px
        // tall display gives 80 px titles and 60 px body text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            textSizeTitle = ((float) size.y * (float) 0.04);// Cargo el tamanio segun calculo del tamanio del dispositivo en tiempo real
            textSizeText = ((float) size.y * (float) 0.03);
        } else {
            textSizeTitle = ((float) display.getHeight() * (float) 0.04);// Cargo el tamanio segun calculo del tamanio del dispositivo en tiempo real
            textSizeText = ((float) display.getHeight() * (float) 0.03);
        }
        imgSplashLogo=findViewById(R.id.imgSplashLogo);
        imgShare=findViewById(R.id.btnShare);
        imgProjects=findViewById(R.id.btnProjects);
        imgRateUs=findViewById(R.id.btnRateUs);
        btnClose=findViewById(R.id.btnClose);
        // The layout's own background stays unless a resource id other than 0 was supplied.
        if (backgroundClose!=noBackgroundClose)
            btnClose.setBackgroundResource(backgroundClose);

        txtAppName=findViewById(R.id.txtAppName);
        txtDescription=findViewById(R.id.txtIndependent);
        txtVersion=findViewById(R.id.txtVersionApp);
        txtDevelopedBy =findViewById(R.id.txtDeveloped);
        txtFentaza =findViewById(R.id.txtFentaza);
        txtUrl =findViewById(R.id.txtUrl);
        txtShare=findViewById(R.id.txtShare);
        txtProjects=findViewById(R.id.txtProjects);
        txtRateUs=findViewById(R.id.txtRateUs);

        // compareTo returning 0 means the two strings are equal.
        if (company.compareTo("IxriVik")==0)
            txtUrl.setVisibility(View.GONE);

        // A nonzero logo id replaces the app name entirely; with 0 the logo view is removed and
        // the name is shown at title size.
        if(splashLogo!=0){
            imgSplashLogo.setImageResource(splashLogo);
            txtAppName.setVisibility(View.GONE);
        }else {
            imgSplashLogo.setVisibility(View.GONE);
            txtAppName.setText(appName);
            txtAppName.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizeTitle);
        }

        // A null description removes the view rather than showing empty text; the version, credits
        // and label texts below are set with no such check.
        if(description!=null){
            txtDescription.setText(description);
        }else {
            txtDescription.setVisibility(View.GONE);
        }

        SpannableString spannableString = new SpannableString(company);
        // The span runs from 0 to the full length, so every character of the company name is
        // underlined and reads as a link.
        spannableString.setSpan(new UnderlineSpan(), 0, company.length(), 0);
        // COMPLEX_UNIT_PX applies the derived sizes as raw pixels, with no density scaling.
        txtFentaza.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizeText);
        txtFentaza.setText(spannableString);
        txtFentaza.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The company field is read when the click happens, so the destination follows its
                // value at that moment.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((company.compareTo("IxriVik")==0)?"http://studio-one.example":"http://studio-two.example"));
                startActivity(browserIntent);
            }
        });

        // strUrl starts empty, so a subclass that never sets it still gets an (empty) URL line.
        final SpannableString contentUrl = new SpannableString(strUrl);
        contentUrl.setSpan(new UnderlineSpan(), 0, strUrl.length(), 0);
        txtUrl.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizeText);
        txtUrl.setText(contentUrl);
        txtUrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The address opened is taken from the same span that is displayed, so what the
                // user sees is what opens.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl.toString()));
                startActivity(browserIntent);
            }
        });

        txtVersion.setText(version);
        txtVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizeText);

        txtDevelopedBy.setText(developedBy);
        txtDevelopedBy.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizeText);

        // The share, projects and rate labels and the close button keep the layout's default text
        // size.
        txtShare.setText(share);

        txtProjects.setText(projects);

        txtRateUs.setText(rateUs);

        btnClose.setText(close);

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain-text send intent carries the configured subject and message. The
                // chooser, titled with shareUsing, lists the apps able to receive it.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareAppSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareAppMsg);
                startActivity(Intent.createChooser(sharingIntent, shareUsing));
            }
        });

        imgProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                // Tries the store app's developer page first. Any exception, such as no activity
                // handling the market scheme, retries the same page over https.
                try {
                    launchIntent.setData(Uri.parse("market://dev?id=7628950918694093364"));
                    startActivity(launchIntent);
                } catch (Exception e) {
                    launchIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=7628950918694093364"));
                    startActivity(launchIntent);
                }
            }
        });

        imgRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // storeUrl is opened first, and only ActivityNotFoundException switches to
                // storeUrlWeb, so other exceptions propagate.
                try {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(storeUrl));
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(storeUrlWeb)));
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns the user to whatever screen launched this one.
                finish();
            }
        });

    }
}
