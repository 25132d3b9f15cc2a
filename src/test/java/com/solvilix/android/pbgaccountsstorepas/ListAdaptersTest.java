/*
 * Robolectric tests that inflate one row of each list adapter against a bare LinearLayout parent,
 * bind position 0, and read the row's views back. The weapon test checks that one stored skin
 * string becomes a drawable, a localized name and one entry of a levels array. The message test
 * builds its message with Gson and checks that the three texts are shown unchanged.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PasSystemMessageAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.WeaponsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.PasSystemMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The parent is only the ViewGroup passed to onCreateViewHolder; it is never added to a
     * window.
     */
    private final LinearLayout parent = new LinearLayout(context);

    @Test
    public void weaponsCarouselShowsTheStoredSkinsPictureNameAndLevel() {
        // The stored string carries "Lv.3", and the level view is expected to show element [2] of
        // snow_m416_levels, so levels count from one and the array from zero.
        WeaponsCarouselAdapter adapter = new WeaponsCarouselAdapter(context,
                Collections.singletonList("Glacier M416 - Lv.3 Dynamic Snowflakes"));
        WeaponsCarouselAdapter.CarouselViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);

        // The shadow records which drawable resource the ImageView's drawable was created from, so
        // the picture is compared by resource id.
        assertEquals(R.drawable.m4_glacier_transp, shadowOf(holder.carouselWeaponImage.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.snow_m416), holder.carouselWeaponName.getText().toString());
        assertEquals(context.getResources().getStringArray(R.array.snow_m416_levels)[2], holder.carouselWeaponLevel.getText().toString());
    }

    @Test
    public void systemMessageShowsItsSubjectTextAndTime() {
        // Gson fills the fields by matching JSON keys to field names; status is set but not
        // checked.
        PasSystemMessage message = new Gson().fromJson(
                "{\"messageSubject\":\"Welcome\",\"messageText\":\"Your account is confirmed\",\"messageTime\":\"01/12/26 - 10:00 AM\",\"status\":\"not read\"}",
                PasSystemMessage.class);
        PasSystemMessageAdapter adapter = new PasSystemMessageAdapter(context, Collections.singletonList(message));
        PasSystemMessageAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);

        assertEquals("Welcome", holder.messageSubject.getText().toString());
        assertEquals("Your account is confirmed", holder.messageText.getText().toString());
        assertEquals("01/12/26 - 10:00 AM", holder.messageTime.getText().toString());
    }
}
