/*
 * Declares an empty registration activity with no behaviour of its own.
 */
package com.solvilix.android.pbgaccountsstorepas;

import androidx.appcompat.app.AppCompatActivity;

public class registration_screen_1 extends AppCompatActivity {
}
