/*
 * Shows a full-screen in-app ad built only from intent extras: a colour, title, message, drawable
 * resource id and two URLs. If any extra is missing, the activity finishes at once. Otherwise init
 * binds the view fields and must run first, because initInterstitial then fills those views. It
 * also wires the action button to open URL_1, or URL_2 if that fails, and then closes.
 */
package com.fentaza.leositesbase_lib.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentaza.leositesbase_lib.R;

public class BaseInterstitialAd extends AppCompatActivity {

    ImageView imgView;
    TextView txtTitle, txtMessage;
    Button btnInstall;
    LinearLayout layoutTop;
    ImageView imgGoogle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_interstitial);
        // All six extras are required; an IMAGE_ID_AD of 0 counts as missing because 0 is the
        // default getIntExtra returns when the key is absent.
        if (getIntent().getStringExtra("COLOR") != null && getIntent().getStringExtra("TITLE_AD") != null && getIntent().getStringExtra("MESSAGE_AD") != null && getIntent().getIntExtra("IMAGE_ID_AD", 0) != 0 && getIntent().getStringExtra("URL_1") != null && getIntent().getStringExtra("URL_2") != null) {
            init();
            // The image id is resolved to a Drawable through this app's resources before it is
            // handed to initInterstitial.
            initInterstitial(getIntent().getStringExtra("COLOR"), getIntent().getStringExtra("TITLE_AD"), getIntent().getStringExtra("MESSAGE_AD"), getResources().getDrawable(getIntent().getIntExtra("IMAGE_ID_AD", 0)), getIntent().getStringExtra("URL_1"), getIntent().getStringExtra("URL_2"));
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations lead to recreate, which rebuilds the activity with the same intent, so
        // the extras are read and the views filled again in the new layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recreate();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            recreate();
        }

    }


    /**
     * The public void method taking a View matches the signature a layout's android:onClick
     * attribute needs.
     */
    public void clickClose(View v) {
        finish();
    }

    void init() {
        imgView = findViewById(R.id.imgInstertitial);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
        btnInstall = findViewById(R.id.btnAction);
        layoutTop = findViewById(R.id.layoutTop);
        imgGoogle = findViewById(R.id.imgViewGoogle);

        // The drawable is looked up by the name google_play in this app's package at run time, not
        // through a compiled R constant.
        imgGoogle.setImageResource(getResources().getIdentifier("google_play", "drawable", getPackageName()));
    }

    void initInterstitial(
            String color,
            String title,
            final String message,
            Drawable image,
            final String url1,
            final String url2) {

        // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
        // for text it cannot parse.
        layoutTop.setBackgroundColor(Color.parseColor(color));
        txtTitle.setText(title);
        txtMessage.setText(message);
        imgView.setImageDrawable(image);

        btnInstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Falls back to the second URL when the first one cannot be opened
                try {
                    intent.setData(Uri.parse(url1));
                    startActivity(intent);
                } catch (Exception e) {
                    // Reached when opening url1 throws, for example when no installed app can
                    // handle it; an exception from this second start is not caught.
                    intent.setData(Uri.parse(url2));
                    startActivity(intent);
                }
				// Runs after either URL was opened, so the ad closes once the user is sent on.
				finish();

            }
        });
    }

}
