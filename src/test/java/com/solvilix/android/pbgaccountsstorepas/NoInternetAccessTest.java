/*
 * Starts NoInternetAccess through its full lifecycle with Robolectric and checks its message view
 * and toast, once in the default locale and once with Arabic resources.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoInternetAccessTest {

    @Test
    public void opensWithItsLayoutAndNoToastInEnglish() {
        NoInternetAccess activity = Robolectric.buildActivity(NoInternetAccess.class).setup().get();
        // Takes the root of the inflated layout under android.R.id.content; the message is
        // expected at child index 1, so reordering the layout's children breaks this lookup.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.no_internet_access), ((TextView) screen.getChildAt(1)).getText().toString());
        // In the default configuration no toast is expected at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    @Config(qualifiers = "ar")
    public void showsTheArabicToastUnderTheArabicLocale() {
        Robolectric.buildActivity(NoInternetAccess.class).setup();
        assertEquals("اتصال الانترنت ضعيف او لا يوجد اتصال بالانترنت! يرجى التحقق من اعدادات الشبكة",
                ShadowToast.getTextOfLatestToast());
    }
}
