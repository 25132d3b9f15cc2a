package com.solvilix.android.pbgaccountsstorepas;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// Activity that has a prompt that tells the user that there is no internet access

public class NoInternetAccess extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_access);
        if (getResources().getString(R.string.locale).equals("ar")) {
            Toast.makeText(this, "اتصال الانترنت ضعيف او لا يوجد اتصال بالانترنت! يرجى التحقق من اعدادات الشبكة", Toast.LENGTH_LONG).show();
        }
    }

    // Runs next on the handler after the screen's wait; while the internet check is still running
    // then, it waits on in half-second steps, so a slow check is not read as no access.
    public static void afterCheck(Thread check, Handler handler, Runnable next, long delay) {
        handler.postDelayed(() -> {
            if (check.isAlive()) afterCheck(check, handler, next, 500);
            else next.run();
        }, delay);
    }

}
