package com.solvilix.android.pbgaccountsstorepas;

import android.os.Bundle;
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

}
