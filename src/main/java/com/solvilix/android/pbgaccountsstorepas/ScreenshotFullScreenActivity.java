/*
 * Shows one image full screen in a zoomable PhotoView: onCreate reads the image URL from the
 * "fullScreenshotUrl" extra and has Picasso load it, with a drawable shown until the download
 * finishes.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

// Activity that shows one screenshot of a pbg account in full screen, started from the screenshots carousel

public class ScreenshotFullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_full_screen);

        PhotoView fullScreenshot = findViewById(R.id.full_screenshot_photo_view);

        String fullScreenshotUrl = getIntent().getStringExtra("fullScreenshotUrl");
        // An absent or empty extra skips loading, so the view is left without an image.
        if (!TextUtils.isEmpty(fullScreenshotUrl)) {
            Picasso.get().load(fullScreenshotUrl).placeholder(R.drawable.pas_sara).into(fullScreenshot);
        }
    }
}
