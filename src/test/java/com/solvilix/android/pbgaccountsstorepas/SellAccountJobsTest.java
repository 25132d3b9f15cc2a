/*
 * Drives sell_account_screen under Robolectric: it fills the form, ticks carousel items, answers
 * the image pickers the screen opens and presses confirm. Each test signs a user in and runs
 * pending work with TestSupport.idle or idleFor. It then checks the record under Pbg Accounts, the
 * user's record, toasts and field errors. The helpers picked and answerPicker feed multi-image and
 * single-image results into the pending start-for-result. The helper item scrolls a carousel and
 * lays it out so a holder exists, and type, errorOf and showsText write and read views by id.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountCharactersCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountWeaponsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Offering an account on sell_account_screen. */
@RunWith(RobolectricTestRunner.class)
public class SellAccountJobsTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // The storage read permission is granted before each test, and every tap on the upload and
        // thumbnail buttons is answered directly as a picker result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A picker result holding n picked images. */
    static Intent picked(int n) {
        // The first item comes from newRawUri and the loop adds n-1 more, so picked(8) holds
        // shot0.png to shot7.png. A count of 0 or 1 still yields a single item.
        ClipData clip = ClipData.newRawUri("images", ProfileJobsTest.image("shot0.png"));
        for (int i = 1; i < n; i++) {
            clip.addItem(new ClipData.Item(ProfileJobsTest.image("shot" + i + ".png")));
        }
        Intent result = new Intent();
        // The images travel as ClipData, the way a multi-select picker returns them, not as the
        // intent's data URI.
        result.setClipData(clip);
        return result;
    }

    /** Answers the picker that the screen has just opened. */
    static void answerPicker(Activity activity, Intent result) {
        // Takes the latest pending start-for-result; if the tap opened nothing this is null, and
        // reading .intent throws.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        TestSupport.idle();
    }

    /** Swipes the carousel to a position, as a user does, and returns the item shown there. */
    static RecyclerView.ViewHolder item(RecyclerView carousel, int position) {
        // scrollToPosition only records the target. The fixed 300 by 1000 measure and layout that
        // follow create the holder, which can be null if the position does not fit.
        carousel.scrollToPosition(position);
        carousel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 300, 1000);
        return carousel.findViewHolderForAdapterPosition(position);
    }

    /**
     * Sets the text on the EditText with that id, as typing would leave it; the cast fails if the
     * view is not an EditText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static CharSequence errorOf(Activity activity, int id) {
        // Returns the error the screen's checks set on the field, or null when the field passed.
        return ((TextView) activity.findViewById(id)).getError();
    }

    static boolean showsText(View view, String text) {
        // Walks the view tree depth first and returns true at the first TextView whose text equals
        // the string exactly, so it can find a message anywhere inside a dialog.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void offeringAValidAccountStoresItAndShowsItInTheStore() throws Exception {
        String uid = TestSupport.signIn("Sam");
        MainActivity main = ProfileJobsTest.openProfile();
        main.profileFragment.addPbgAccBtn.performClick();
        // The sell screen is built from the intent the profile tab started, so it receives
        // whatever extras that tab put in.
        sell_account_screen sell = Robolectric.buildActivity(sell_account_screen.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        type(sell, R.id.account_id_edit_text, "5123456789");
        type(sell, R.id.account_nickname_edit_text, "Sniper");
        sell.findViewById(R.id.sell_only_radio_btn).performClick();
        type(sell, R.id.price_editText, "120");
        type(sell, R.id.price_currency_edit_text, "USD");
        type(sell, R.id.description_edit_txt, "Clean account");
        ((CountryCodePicker) sell.findViewById(R.id.country_code_picker)).setCountryForNameCode("US");
        type(sell, R.id.whatsapp_edit_txt, "2015550123");
        // Season 5, weapon position 1 and character position 3 are ticked; the asserts below
        // expect these as Season 5, The Fool M416 - Lv.1 Basic Appearance and Sara.
        sell.findViewById(R.id.season_5_checkbox).performClick();
        ((SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder) item(sell.weaponSkinsCarousel, 1))
                .weaponSkinNameCheckBox.performClick();
        ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder) item(sell.charactersCarousel, 3))
                .characterName.performClick();
        TestSupport.idle();
        sell.findViewById(R.id.i_agree_checkBox).performClick();
        sell.findViewById(R.id.upload_btn).performClick();
        // Eight screenshots are picked, then a separate thumbnail.
        answerPicker(sell, picked(8));
        sell.findViewById(R.id.thumbnail_choose_btn).performClick();
        answerPicker(sell, new Intent().setData(ProfileJobsTest.image("thumb.png")));

        sell.findViewById(R.id.confirm_offer_account_button).performClick();
        TestSupport.idleFor(5);

        List<String> ids = TestSupport.childKeys("Pbg Accounts");
        assertEquals(1, ids.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> acc = (Map<String, Object>) TestSupport.valueAt("Pbg Accounts/" + ids.get(0));
        // The stored keys must equal the non-static fields of PbgMobileAccount, so a model field
        // that is not written, or an extra key in the record, fails this check.
        Set<String> modelKeys = new HashSet<>();
        for (Field field : PbgMobileAccount.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) modelKeys.add(field.getName());
        }
        assertEquals(modelKeys, acc.keySet());
        assertEquals(ids.get(0), acc.get("pbgAccountDatabaseId"));
        assertEquals(uid, acc.get("owner"));
        assertEquals("Sniper", acc.get("pbgAccountNickname"));
        assertEquals("sell only", acc.get("isAccountForSellOrExchange"));
        assertEquals("120", acc.get("finalPrice"));
        assertEquals("USD", acc.get("currency"));
        assertEquals("+12015550123", acc.get("ownerWhatsApp"));
        assertEquals("confirmed", acc.get("confirmationStatus"));
        assertEquals(Arrays.asList("Season 5"), acc.get("rpPurchasedSeasons"));
        assertEquals(Arrays.asList("The Fool M416 - Lv.1 Basic Appearance"), acc.get("weaponsSkins"));
        assertEquals(Arrays.asList("Sara"), acc.get("specialCharacters"));
        @SuppressWarnings("unchecked")
        List<String> urls = (List<String>) acc.get("screenshotsUrls");
        // Nine distinct URLs, eight screenshots plus the thumbnail, and the thumbnail URL is one
        // of them; each must point at an existing file.
        assertEquals(9, new HashSet<>(urls).size());
        assertTrue(urls.contains(acc.get("accountThumbnailUrl")));
        for (String url : urls) {
            assertTrue(url, new File(Uri.parse(url).getPath()).isFile());
        }
        // The WhatsApp number and its country code are also written to the user's own record.
        assertEquals("+12015550123", TestSupport.valueAt("Users/" + uid + "/whatsAppNumber"));
        assertNotNull(TestSupport.valueAt("Users/" + uid + "/whatsAppCountryCode"));

        // On success the screen starts MainActivity and finishes. Launching that intent shows a
        // dialog containing successful_upload, and the store list holds the one new account.
        Intent next = shadowOf(sell).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(sell.isFinishing());
        MainActivity after = AppStartTest.startMain(next);
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), after.getString(R.string.successful_upload)));
        RecyclerView store = after.storeFragment.getView().findViewById(R.id.pas_store_accounts_recycler_view);
        assertEquals(1, store.getAdapter().getItemCount());
    }

    @Test
    public void theCharactersCarouselShowsEmiliaAgainAfterScrollingBackToTheStart() {
        TestSupport.signIn("Sam");
        sell_account_screen sell = Robolectric.buildActivity(sell_account_screen.class).setup().get();
        TestSupport.idle();

        // Scrolls the characters carousel out to position 8 and back to 0, so holders get reused;
        // position 0 must then read Emilia again.
        for (int position = 1; position <= 8; position++) item(sell.charactersCarousel, position);
        SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder first =
                (SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder) item(sell.charactersCarousel, 0);
        assertEquals("Emilia", first.characterName.getText().toString());
    }

    @Test
    public void aFailedUploadShowsItsErrorAndASecondConfirmStoresEachChoiceOnce() {
        TestSupport.signIn("Sam");
        sell_account_screen sell = Robolectric.buildActivity(sell_account_screen.class).setup().get();
        TestSupport.idle();
        type(sell, R.id.account_id_edit_text, "5123456789");
        type(sell, R.id.account_nickname_edit_text, "Sniper");
        // Exchange only is chosen, so no price or currency is filled in for this offer.
        sell.findViewById(R.id.exchange_only_radio_btn).performClick();
        ((CountryCodePicker) sell.findViewById(R.id.country_code_picker)).setCountryForNameCode("US");
        type(sell, R.id.whatsapp_edit_txt, "2015550123");
        sell.findViewById(R.id.season_5_checkbox).performClick();
        ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder) item(sell.charactersCarousel, 3))
                .characterName.performClick();
        sell.findViewById(R.id.i_agree_checkBox).performClick();
        sell.findViewById(R.id.upload_btn).performClick();
        answerPicker(sell, picked(8));
        sell.findViewById(R.id.thumbnail_choose_btn).performClick();
        // The thumbnail URI names a file that is never created, so the upload fails with a
        // something_went_wrong toast and nothing is written under Pbg Accounts.
        answerPicker(sell, new Intent().setData(Uri.fromFile(new File(sell.getCacheDir(), "gone.png"))));

        sell.findViewById(R.id.confirm_offer_account_button).performClick();
        TestSupport.idleFor(5);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(sell.getString(R.string.something_went_wrong)));
        assertNull(TestSupport.valueAt("Pbg Accounts"));

        // After a real thumbnail is picked, a second confirm must store each choice once: one
        // season, one character and nine URLs, with no leftovers from the failed attempt.
        sell.findViewById(R.id.thumbnail_choose_btn).performClick();
        answerPicker(sell, new Intent().setData(ProfileJobsTest.image("thumb.png")));
        sell.findViewById(R.id.confirm_offer_account_button).performClick();
        TestSupport.idleFor(5);
        Object acc = TestSupport.valueAt("Pbg Accounts/" + TestSupport.childKeys("Pbg Accounts").get(0));
        assertEquals(Arrays.asList("Season 5"), ((Map<?, ?>) acc).get("rpPurchasedSeasons"));
        assertEquals(Arrays.asList("Sara"), ((Map<?, ?>) acc).get("specialCharacters"));
        assertEquals(9, ((List<?>) ((Map<?, ?>) acc).get("screenshotsUrls")).size());
    }

    @Test
    public void ticksStayWithTheirOwnItemsWhileTheCarouselsScroll() {
        TestSupport.signIn("Sam");
        sell_account_screen sell = Robolectric.buildActivity(sell_account_screen.class).setup().get();
        TestSupport.idle();

        ((SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder) item(sell.weaponSkinsCarousel, 1))
                .weaponSkinNameCheckBox.performClick();
        ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder) item(sell.charactersCarousel, 3))
                .characterName.performClick();
        // Weapon 1 and character 3 were ticked. While scrolling forward and back, a holder may
        // show a tick, and for weapons the level picker, only at that position and never carried
        // over from a reused holder.
        for (int position : new int[]{2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0}) {
            SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder weapon =
                    (SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder) item(sell.weaponSkinsCarousel, position);
            assertEquals("weapon " + position, position == 1, weapon.weaponSkinNameCheckBox.isChecked());
            assertEquals("weapon " + position, position == 1, weapon.weaponLevelsPicker.getVisibility() == View.VISIBLE);
        }
        for (int position : new int[]{4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1, 0}) {
            assertEquals("character " + position, position == 3, ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder)
                    item(sell.charactersCarousel, position)).characterName.isChecked());
        }
    }

    @Test
    public void eachCheckRefusesItsCaseWithItsMessage() {
        TestSupport.signIn("Sam");
        sell_account_screen sell = Robolectric.buildActivity(sell_account_screen.class).setup().get();
        TestSupport.idle();

        // Confirming an empty form reports every failed check at once: field errors on the id,
        // nickname, sell radio button, agree box and WhatsApp fields, plus three toasts.
        sell.findViewById(R.id.confirm_offer_account_button).performClick();
        assertEquals(sell.getString(R.string.empty_account_id), errorOf(sell, R.id.account_id_edit_text).toString());
        assertEquals(sell.getString(R.string.empty_account_nickname), errorOf(sell, R.id.account_nickname_edit_text).toString());
        assertNotNull(errorOf(sell, R.id.sell_only_radio_btn));
        assertEquals(sell.getString(R.string.agree_to_pas_terms_first), errorOf(sell, R.id.i_agree_checkBox).toString());
        assertEquals(sell.getString(R.string.enter_full_wts), errorOf(sell, R.id.whatsapp_edit_txt).toString());
        for (int message : new int[]{R.string.select_sell_or_exchange, R.string.upload_8_screenshots, R.string.choose_a_thumbnail}) {
            assertTrue(sell.getString(message), ShadowToast.showedToast(sell.getString(message)));
        }

        sell.findViewById(R.id.upload_btn).performClick();
        // Toasts are cleared so the next assert sees only what the seven-image answer produced.
        ShadowToast.reset();
        answerPicker(sell, picked(7));
        // Seven images are refused with upload_8_screenshots, eleven with a message naming 10, and
        // eight are accepted.
        assertTrue(ShadowToast.showedToast(sell.getString(R.string.upload_8_screenshots)));
        answerPicker(sell, picked(11));
        assertEquals(sell.getString(R.string.you_can_upload_up_to) + " 10 " + sell.getString(R.string.only_screenshots),
                ShadowToast.getTextOfLatestToast());
        answerPicker(sell, picked(8));

        type(sell, R.id.account_id_edit_text, "5123456789");
        type(sell, R.id.account_nickname_edit_text, "Sniper");
        ((CheckBox) sell.findViewById(R.id.i_agree_checkBox)).setChecked(true);
        sell.findViewById(R.id.thumbnail_choose_btn).performClick();
        answerPicker(sell, new Intent().setData(ProfileJobsTest.image("thumb.png")));
        ((CountryCodePicker) sell.findViewById(R.id.country_code_picker)).setCountryForNameCode("US");
        // "555" is too short to pass the WhatsApp check.
        type(sell, R.id.whatsapp_edit_txt, "555");
        sell.findViewById(R.id.sell_only_radio_btn).performClick();
        ((TextView) sell.findViewById(R.id.whatsapp_edit_txt)).setError(null);
        sell.findViewById(R.id.confirm_offer_account_button).performClick();
        // With sell only chosen, an empty price and an empty currency are refused with
        // empty_field.
        assertEquals(sell.getString(R.string.empty_field), errorOf(sell, R.id.price_editText).toString());
        assertEquals(sell.getString(R.string.empty_field), errorOf(sell, R.id.price_currency_edit_text).toString());
        assertEquals(sell.getString(R.string.enter_full_wts), errorOf(sell, R.id.whatsapp_edit_txt).toString());

        // Even after waiting, nothing is stored and the screen stays open.
        TestSupport.idleFor(5);
        assertNull(TestSupport.valueAt("Pbg Accounts"));
        assertFalse(sell.isFinishing());
    }
}
