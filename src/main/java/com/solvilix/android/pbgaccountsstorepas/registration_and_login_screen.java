/*
 * Runs the launch screen: an image slides up and away, then two buttons fade in, and each button
 * starts a background connectivity check before it opens registration, login or a no-internet
 * screen. At the same time it compares the installed version code with a remotely configured one
 * and stores the result in shared preferences, so the next launch can show the update dialog at
 * once. The isInternetAccess flag is shared between the check threads and the click callbacks. A
 * callback resets the flag to false after it uses a positive result.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class registration_and_login_screen extends AppCompatActivity {
    public ConstraintLayout buttonsLayout;
    public Button regNewPasBtn, loginPasAccount;
    private ImageView pasImage;
    public Handler internetAccessCheck, internetAccessCheck1;
    /**
     * Written by the check thread and read on the main thread, hence volatile; the check only ever
     * sets it to true.
     */
    public volatile boolean isInternetAccess = false;
    /**
     * Replaced on every isInternetWorking call, so afterCheck receives the thread started just
     * before it.
     */
    private Thread internetCheck; // the latest internet check
    private ProgressBar progressBar;

    private FirebaseRemoteConfig firebaseRemoteConfig;
    private AlertDialog versionUpdateDialog;

    /**
     * Shared by both buttons, so an accepted tap on either one blocks the other for 4 seconds as
     * well.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_and_login_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        progressBar = findViewById(R.id.myProgress);

        buttonsLayout = findViewById(R.id.constraint);

        regNewPasBtn = findViewById(R.id.reg_new_pas_btn);
        loginPasAccount = findViewById(R.id.login_pas_btn);

        pasImage = findViewById(R.id.pas_image);

        // Hides the buttons almost at once with a 1 ms fade, so they appear only when the image
        // animation ends.
        buttonsLayout.animate().alpha(0f).setDuration(1);

        // Moves the image 1500 pixels upward over one second; the listener hides it at the end, so
        // it is not seen returning to its place.
        TranslateAnimation gameManAnimation = new TranslateAnimation(0, 0, 0, -1500f);
        gameManAnimation.setDuration(1000);
        gameManAnimation.setFillAfter(false);
        gameManAnimation.setAnimationListener(new myAnimationListener());

        pasImage.setAnimation(gameManAnimation);

        // A check at launch can already set isInternetAccess before any button is tapped.
        isInternetWorking();

        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        // The default equals the installed version, so when no remote value is available the
        // comparison finds no newer version.
        remoteConfigDefaults.put("new_version_code", String.valueOf(getVersionCode()));

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A 10 second minimum interval lets almost every launch fetch a fresh value.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String fetchedParameter = firebaseRemoteConfig.getString("new_version_code");
                String currentVersionCode = String.valueOf(getVersionCode());
                // Example: fetched "15" with installed 14 gives 15.0 > 14.0, so the old version is
                // flagged; "14" or "13" clears the flag.
                if (Float.parseFloat(fetchedParameter) > Float.parseFloat(currentVersionCode)) {
                    // Stored so that the next onCreate shows the dialog before its own fetch
                    // completes.
                    SharedPreferences pref = getSharedPreferences("appVersionUpdatePrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("isOldVersionDetected", true);
                    editor.apply();

                    showVersionUpdateDialog();
                } else {
                    SharedPreferences pref = getSharedPreferences("appVersionUpdatePrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("isOldVersionDetected", false);
                    editor.apply();
                    // This version is current: close the dialog that a stored old result showed
                    if (versionUpdateDialog != null) {
                        versionUpdateDialog.dismiss();
                    }
                }
            }
        });

        // The completion listener above runs later, so this reads the result stored by an earlier
        // launch.
        SharedPreferences sharedPreferences = getSharedPreferences("appVersionUpdatePrefs", Context.MODE_PRIVATE);
        boolean isUpdateDetected = sharedPreferences.getBoolean("isOldVersionDetected", false);
        if (isUpdateDetected) {
            showVersionUpdateDialog();
        }

        regNewPasBtn.setOnClickListener(v -> {

            // Drops taps within 4 seconds of the last accepted one: a tap at 10000 ms, then one at
            // 12500 ms gives 2500 < 4000, which is ignored.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 4000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

                // Stays visible until onResume hides it on return to this screen.
                progressBar.setVisibility(View.VISIBLE);
                isInternetWorking();
                // Give the connectivity check time to finish before deciding where to go
                internetAccessCheck = new Handler();
                // A check still unfinished after 4 seconds is waited for.
                NoInternetAccess.afterCheck(internetCheck, internetAccessCheck, () -> {
                    if (isInternetAccess) {
                        // Consumed here so that a later tap is decided by its own check.
                        isInternetAccess = false;
                        // Clearing the task means that pressing back from registration does not
                        // return to this screen.
                        startActivity(new Intent(registration_and_login_screen.this, registration_screen_2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    } else {
                        startActivity(new Intent(registration_and_login_screen.this, NoInternetAccess.class));
                    }
                }, 4000L);
        });

        loginPasAccount.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 4000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

                progressBar.setVisibility(View.VISIBLE);
                isInternetWorking();
                // A fresh Handler on the main thread's looper for each accepted tap.
                internetAccessCheck1 = new Handler();
                NoInternetAccess.afterCheck(internetCheck, internetAccessCheck1, () -> {
                    if (isInternetAccess) {
                        isInternetAccess = false;
                        // Unlike registration, this keeps the screen in the back stack.
                        startActivity(new Intent(registration_and_login_screen.this, login_screen.class));
                    } else {
                        startActivity(new Intent(registration_and_login_screen.this, NoInternetAccess.class));
                    }
                }, 4000L);
        });

    }

    /**
     * Looks up this app's own package to read the installed versionCode, which the update check
     * compares with the remote value.
     */
    public int getVersionCode() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("MYLOG", "NameNotFoundException" + e.getMessage());
        }

        return pInfo.versionCode;
    }

    /**
     * Starts a new thread on each call and does not wait for it. A result is seen only through
     * isInternetAccess: an HTTP 200 reply sets it to true, while any other status or an
     * IOException, such as a connect timeout after 10 seconds, leaves it unchanged.
     */
    public void isInternetWorking() {
        internetCheck = new Thread(() -> {
            try {
                URL url = new URL("https://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        internetCheck.start();
    }

    /**
     * Replaces the image with the buttons once the slide ends.
     */
    public class myAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Detaches the finished animation before hiding the image, so the image does not stay
            // tied to it.
            pasImage.clearAnimation();
            pasImage.setVisibility(View.GONE);

            buttonsLayout.setVisibility(View.VISIBLE);
            // The buttons fade in from the alpha of 0 that onCreate set.
            buttonsLayout.animate().alpha(1f).setDuration(1000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner that a tap showed, once the user comes back from the screen it opened.
        progressBar.setVisibility(View.INVISIBLE);
    }
    /**
     * Not cancelable, so back cannot dismiss it and the only button is update. The reference is
     * kept so the fetch listener can dismiss it when the version is current.
     */
    private void showVersionUpdateDialog() {
        versionUpdateDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.update_pas_app))
                .setMessage(getString(R.string.pas_update_msg))
                .setPositiveButton(getString(R.string.update), (dialog, which) -> {
                    try {
                        // Tries the store app's market link first and falls back to the web page
                        // if no app handles it; finishAffinity closes this app's activities in
                        // both cases.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvilix.android.pbgaccountsstorepas")));
                        finishAffinity();
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solvilix.android.pbgaccountsstorepas")));
                        finishAffinity();
                    }
                }).show();
    }

}
