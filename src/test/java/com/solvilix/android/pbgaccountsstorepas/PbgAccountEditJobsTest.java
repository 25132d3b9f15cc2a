/*
 * Robolectric tests that edit an account owned by the signed-in user on PbgAccountEditActivity and
 * then check the store and files. openEditor writes acc1 with ProfileJobsTest helpers, sets its
 * sale mode and price, and clicks the edit button of the first profile carousel item. It then
 * builds the editor from the intent that click started. Each test drives one editor section with
 * click, type and picker helpers shared with SellAccountJobsTest. It then reads keys under ACC and
 * the per-account "Edited Pubg Accounts" markers. The screenshot tests use stored files and check
 * them with isFile, so uploads and deletions are verified on disk as well as in the url list.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static com.solvilix.android.pbgaccountsstorepas.SellAccountJobsTest.answerPicker;
import static com.solvilix.android.pbgaccountsstorepas.SellAccountJobsTest.errorOf;
import static com.solvilix.android.pbgaccountsstorepas.SellAccountJobsTest.item;
import static com.solvilix.android.pbgaccountsstorepas.SellAccountJobsTest.picked;
import static com.solvilix.android.pbgaccountsstorepas.SellAccountJobsTest.type;
import static com.solvilix.android.pbgaccountsstorepas.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.NumberPicker;

import com.google.firebase.database.FirebaseDatabase;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountCharactersCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountWeaponsCarouselAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Editing an own account on PbgAccountEditActivity, opened from the profile carousel. */
@RunWith(RobolectricTestRunner.class)
public class PbgAccountEditJobsTest {

    /**
     * Ends with a slash so that key names can be appended directly.
     */
    private static final String ACC = "Pbg Accounts/acc1/";
    /**
     * The signed-in user's id; set in setUp and used as the owner of acc1.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Grants read-storage permission to the application before any activity starts, so the
        // image-picking flows below are not stopped by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        uid = TestSupport.signIn("Sam");
    }

    /** Writes acc1 with the given screenshots, then opens it through the carousel's edit button. */
    private PbgAccountEditActivity openEditor(List<String> screenshots, String saleMode, String price) {
        ProfileJobsTest.writeAccount("acc1", uid, "confirmed", screenshots);
        FirebaseDatabase.getInstance().getReference(ACC + "isAccountForSellOrExchange").setValue(saleMode);
        FirebaseDatabase.getInstance().getReference(ACC + "finalPrice").setValue(price);
        MainActivity main = ProfileJobsTest.openProfile();
        ProfileJobsTest.carouselItem(main, 0).carouselpbgAccEditBtn.performClick();
        // Lets the click's work finish so the started intent is queued before it is read.
        TestSupport.idleFor(5);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PbgAccountEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the exact intent the carousel started, so it receives the
        // extras the profile screen sends.
        PbgAccountEditActivity editor = Robolectric.buildActivity(PbgAccountEditActivity.class, edit).setup().get();
        TestSupport.idle();
        return editor;
    }

    /** Turns a picker as a user's swipe does, so that its value listener runs. */
    private static void pick(NumberPicker picker, int value) throws Exception {
        // setValue does not notify the OnValueChangeListener, while the private setValueInternal
        // with true does. Reaching it by reflection makes the editor react as it would to a swipe.
        Method setValue = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        setValue.setAccessible(true);
        setValue.invoke(picker, value, true);
        TestSupport.idle();
    }

    private static boolean isFile(Object url) {
        return new File(Uri.parse((String) url).getPath()).isFile();
    }

    @Test
    public void textEditorsWriteTheirKeysAndRefuseTheirEmptyCases() {
        PbgAccountEditActivity editor = openEditor(Arrays.asList("file:///t.png"), "sell only", "100");

        click(editor, R.id.nickname_change_btn);
        // A nickname of one space counts as empty and must set the empty_account_nickname error on
        // the field.
        type(editor, R.id.nickname_edit_txt, " ");
        click(editor, R.id.nickname_update_btn);
        assertEquals(editor.getString(R.string.empty_account_nickname), errorOf(editor, R.id.nickname_edit_txt).toString());
        type(editor, R.id.nickname_edit_txt, "New Nick");
        click(editor, R.id.nickname_update_btn);
        assertEquals("New Nick", TestSupport.valueAt(ACC + "pbgAccountNickname"));

        // Clicking this button opens the description section; updating with nothing typed must set
        // the description_empty error.
        click(editor, R.id.additional_desc_change_cancel_btn);
        click(editor, R.id.additional_desc_update_btn);
        assertEquals(editor.getString(R.string.description_empty), errorOf(editor, R.id.additional_desc_edit_txt).toString());
        type(editor, R.id.additional_desc_edit_txt, "Great account");
        click(editor, R.id.additional_desc_update_btn);
        assertEquals("Great account", TestSupport.valueAt(ACC + "additionalDescription"));
        // Description, contact details, screenshots and thumbnail edits each set their own marker
        // to "edited" under "Edited Pubg Accounts/acc1".
        assertEquals("edited", TestSupport.valueAt("Edited Pubg Accounts/acc1/additionalDescription"));

        click(editor, R.id.additional_contact_info_change_cancel_btn);
        click(editor, R.id.additional_contact_info_update_btn);
        // An empty contact value is refused with a toast rather than a field error.
        assertEquals(editor.getString(R.string.contact_info_empty), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.additional_contact_info_edit_txt, "tg @sam");
        click(editor, R.id.additional_contact_info_update_btn);
        assertEquals("tg @sam", TestSupport.valueAt(ACC + "ownerAdditionalContactInfo"));
        assertEquals("edited", TestSupport.valueAt("Edited Pubg Accounts/acc1/additionalContactDetails"));

        click(editor, R.id.edit_price_change_cancel_btn);
        type(editor, R.id.edit_price_edit_txt, "");
        // The update button is disabled while the price is empty, yet the click below still
        // expects the price_empty toast. The handler therefore has to check for emptiness itself.
        assertFalse(editor.findViewById(R.id.edit_price_update_btn).isEnabled());
        click(editor, R.id.edit_price_update_btn);
        assertEquals(editor.getString(R.string.price_empty), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.edit_price_edit_txt, "150");
        click(editor, R.id.edit_price_update_btn);
        assertEquals("150", TestSupport.valueAt(ACC + "finalPrice"));

        click(editor, R.id.edit_currency_change_cancel_btn);
        type(editor, R.id.edit_currency_edit_txt, "");
        assertFalse(editor.findViewById(R.id.edit_currency_update_btn).isEnabled());
        click(editor, R.id.edit_currency_update_btn);
        assertEquals(editor.getString(R.string.currency_empty), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.edit_currency_edit_txt, "EUR");
        click(editor, R.id.edit_currency_update_btn);
        assertEquals("EUR", TestSupport.valueAt(ACC + "currency"));

        click(editor, R.id.whatsapp_change_cancel_btn);
        // "555" is too short and gets the enter_full_wts error; the account keeps the WhatsApp
        // number written by writeAccount.
        type(editor, R.id.new_whatsapp_edit_txt, "555");
        click(editor, R.id.whatsapp_number_update_btn);
        assertEquals(editor.getString(R.string.enter_full_wts), errorOf(editor, R.id.new_whatsapp_edit_txt).toString());
        assertEquals("+12015550123", TestSupport.valueAt(ACC + "ownerWhatsApp"));
        // Without touching the country picker, the full number is saved with "+1", both on the
        // account and on the user, together with a country code entry for the user.
        type(editor, R.id.new_whatsapp_edit_txt, "2015550188");
        click(editor, R.id.whatsapp_number_update_btn);
        assertEquals("+12015550188", TestSupport.valueAt(ACC + "ownerWhatsApp"));
        assertEquals("+12015550188", TestSupport.valueAt("Users/" + uid + "/whatsAppNumber"));
        assertNotNull(TestSupport.valueAt("Users/" + uid + "/whatsAppCountryCode"));
    }

    @Test
    public void saleStatusAsksForAMissingPriceAndPickersWriteTheirKeys() throws Exception {
        // The account starts as exchange only with an empty price, so choosing a sale mode must
        // first ask for a price.
        PbgAccountEditActivity editor = openEditor(Arrays.asList("file:///t.png"), "exchange only", "");

        // Choosing sell-only shows the price and currency layout but does not yet write the mode.
        click(editor, R.id.sell_only_radio_btn);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.enter_price_and_currency_layout).getVisibility());
        assertEquals("exchange only", TestSupport.valueAt(ACC + "isAccountForSellOrExchange"));
        type(editor, R.id.enter_currency_edit_txt, "USD");
        // With a currency but no price, the toast and the field error appear and the mode stays
        // "exchange only".
        click(editor, R.id.enter_price_and_currency_update_btn);
        assertEquals(editor.getString(R.string.enter_price), ShadowToast.getTextOfLatestToast());
        assertNotNull(errorOf(editor, R.id.enter_price_edit_txt));
        assertEquals("exchange only", TestSupport.valueAt(ACC + "isAccountForSellOrExchange"));
        type(editor, R.id.enter_price_edit_txt, "90");
        // Once both values are given, the mode, the price and the currency are written together.
        click(editor, R.id.enter_price_and_currency_update_btn);
        assertEquals("sell only", TestSupport.valueAt(ACC + "isAccountForSellOrExchange"));
        assertEquals("90", TestSupport.valueAt(ACC + "finalPrice"));
        assertEquals("USD", TestSupport.valueAt(ACC + "currency"));
        // Moving to exchange-only keeps the stored price, and the combined option is stored as
        // "both".
        click(editor, R.id.exchange_only_radio_btn);
        assertEquals("exchange only", TestSupport.valueAt(ACC + "isAccountForSellOrExchange"));
        assertEquals("90", TestSupport.valueAt(ACC + "finalPrice"));
        click(editor, R.id.sell_or_exchange_radio_btn);
        assertEquals("both", TestSupport.valueAt(ACC + "isAccountForSellOrExchange"));

        click(editor, R.id.edit_rating_change_cancel_btn);
        // Picker value 6 is expected to write the rating "Ace"; the level pickers write their
        // values as numbers, for example 55 and 77.
        pick(editor.findViewById(R.id.edit_rating_picker), 6);
        click(editor, R.id.edit_rating_update_btn);
        assertEquals("Ace", TestSupport.valueAt(ACC + "rating"));
        click(editor, R.id.edit_acc_lvl_change_cancel_btn);
        pick(editor.findViewById(R.id.edit_acc_lvl_picker), 55);
        click(editor, R.id.edit_acc_lvl_update_btn);
        assertEquals(55, ((Number) TestSupport.valueAt(ACC + "accountLevel")).intValue());
        click(editor, R.id.edit_rp_lvl_change_cancel_btn);
        pick(editor.findViewById(R.id.edit_rp_lvl_picker), 77);
        click(editor, R.id.edit_rp_lvl_update_btn);
        assertEquals(77, ((Number) TestSupport.valueAt(ACC + "rpLevel")).intValue());

        click(editor, R.id.edit_rp_seasons_change_cancel_btn);
        // Three boxes are clicked, but the stored list must be exactly "Season 10" then "C2S5",
        // with no entry for the season 3 box.
        click(editor, R.id.edit_season_3_checkbox);
        click(editor, R.id.edit_c2s5_checkbox);
        click(editor, R.id.edit_season_10_checkbox);
        assertTrue(editor.findViewById(R.id.edit_rp_seasons_update_btn).isEnabled());
        click(editor, R.id.edit_rp_seasons_update_btn);
        assertEquals(Arrays.asList("Season 10", "C2S5"), TestSupport.valueAt(ACC + "rpPurchasedSeasons"));
    }

    @Test
    public void carouselSelectionsReachTheEditorAndWriteSkinsAndCharacters() throws Exception {
        PbgAccountEditActivity editor = openEditor(Arrays.asList("file:///t.png"), "sell only", "100");

        click(editor, R.id.edit_weapons_change_cancel_btn);
        SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder glacier =
                (SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder) item(editor.weaponSkinsCarousel, 0);
        // Position 0, the Glacier skin, starts checked because it is among the stored skins.
        assertTrue(glacier.weaponSkinNameCheckBox.isChecked());
        // Picker value 2 selects the third entry of snow_m416_levels, which is the level expected
        // in the written string below.
        pick(glacier.weaponLevelsPicker, 2);
        ((SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder) item(editor.weaponSkinsCarousel, 6))
                .weaponSkinNameCheckBox.performClick();
        TestSupport.idle();
        assertTrue(editor.findViewById(R.id.edit_weapons_update_btn).isEnabled());
        click(editor, R.id.edit_weapons_update_btn);
        String level3 = editor.getResources().getStringArray(R.array.snow_m416_levels)[2];
        assertEquals(Arrays.asList("Glacier M416 - " + level3, "Mauve Avenger AWM - Lv.1 Basic Appearance"),
                TestSupport.valueAt(ACC + "weaponsSkins"));

        click(editor, R.id.edit_characters_change_cancel_btn);
        ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder) item(editor.charactersCarousel, 3))
                .characterName.performClick();
        ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder) item(editor.charactersCarousel, 0))
                .characterName.performClick();
        TestSupport.idle();
        assertTrue(editor.findViewById(R.id.edit_characters_update_btn).isEnabled());
        click(editor, R.id.edit_characters_update_btn);
        assertEquals(Arrays.asList("Emilia"), TestSupport.valueAt(ACC + "specialCharacters"));
    }

    @Test
    public void scrollingTheCarouselsOfSavedChoicesChangesNoSelection() {
        PbgAccountEditActivity editor = openEditor(Arrays.asList("file:///t.png"), "sell only", "100");

        click(editor, R.id.edit_weapons_change_cancel_btn);
        // Scrolls forward and back so that view holders are recycled. Only weapon 0 must stay
        // checked, whatever holder shows each position.
        for (int position : new int[]{0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0}) {
            assertEquals("weapon " + position, position == 0, ((SellAccountWeaponsCarouselAdapter.WeaponsCarouselViewHolder)
                    item(editor.weaponSkinsCarousel, position)).weaponSkinNameCheckBox.isChecked());
        }
        click(editor, R.id.edit_characters_change_cancel_btn);
        // Only character 3 must stay checked while scrolling the characters carousel.
        for (int position : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3}) {
            assertEquals("character " + position, position == 3, ((SellAccountCharactersCarouselAdapter.CharactersCarouselViewHolder)
                    item(editor.charactersCarousel, position)).characterName.isChecked());
        }
        TestSupport.idle();
        // Scrolling alone changes no selection, so both update buttons stay disabled.
        assertFalse(editor.findViewById(R.id.edit_weapons_update_btn).isEnabled());
        assertFalse(editor.findViewById(R.id.edit_characters_update_btn).isEnabled());
    }

    @Test
    public void failedUploadsShowTheirErrorAndKeepTheOtherScreenshots() {
        List<String> old = new ArrayList<>();
        // Nine stored screenshots; the one at index 8 is the thumbnail.
        for (int i = 0; i < 9; i++) {
            old.add(ProfileJobsTest.stored("Pbg Accounts/acc1/old" + i + ".png"));
        }
        PbgAccountEditActivity editor = openEditor(old, "sell only", "100");
        // This file is never created, so any upload of it fails.
        Uri gone = Uri.fromFile(new File(editor.getCacheDir(), "gone.png"));

        click(editor, R.id.edit_thumbnail_change_btn);
        answerPicker(editor, new Intent().setData(gone));
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(editor.getString(R.string.new_thumbnail_not_uploaded)));
        assertEquals(old.subList(0, 8), TestSupport.valueAt(ACC + "screenshotsUrls"));

        click(editor, R.id.edit_screenshots_change_btn);
        // Eight picks plus one missing file is nine, within the allowed range, so the failure
        // comes from the upload step and not from the count check.
        Intent shots = picked(8);
        shots.getClipData().addItem(new ClipData.Item(gone));
        answerPicker(editor, shots);
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(editor.getString(R.string.new_screenshots_not_uploaded)));
    }

    @Test
    public void aThumbnailChangeWhoseOldFileCannotBeDeletedKeepsTheAccountsUrls() {
        // These urls point to no stored file, so deleting the old thumbnail fails. Both the url
        // list and the thumbnail url must then stay unchanged.
        PbgAccountEditActivity editor = openEditor(Arrays.asList("file:///a.png", "file:///t.png"), "sell only", "100");

        click(editor, R.id.edit_thumbnail_change_btn);
        answerPicker(editor, new Intent().setData(ProfileJobsTest.image("newThumb.png")));
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(editor.getString(R.string.old_thumbnail_not_deleted)));
        assertEquals(Arrays.asList("file:///a.png", "file:///t.png"), TestSupport.valueAt(ACC + "screenshotsUrls"));
        assertEquals("file:///t.png", TestSupport.valueAt(ACC + "accountThumbnailUrl"));
    }

    @Test
    public void screenshotsAreReplacedWithinTheLimitsAndTheThumbnailIsSwapped() {
        List<String> old = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            old.add(ProfileJobsTest.stored("Pbg Accounts/acc1/old" + i + ".png"));
        }
        String oldThumb = old.get(8);
        PbgAccountEditActivity editor = openEditor(old, "sell only", "100");

        click(editor, R.id.edit_screenshots_change_btn);
        // Clears earlier toasts so that the assertions below see only toasts from these picks.
        ShadowToast.reset();
        // Seven picks are below the required eight, and eleven are above the limit of ten. Both
        // are refused with a toast, and neither touches the stored files.
        answerPicker(editor, picked(7));
        assertEquals(editor.getString(R.string.upload_8_screenshots), ShadowToast.getTextOfLatestToast());
        answerPicker(editor, picked(11));
        assertEquals(editor.getString(R.string.can_not_choose_more_than) + " 10 " + editor.getString(R.string.photos),
                ShadowToast.getTextOfLatestToast());
        assertTrue(isFile(old.get(0)));
        // Eight picks replace the eight non-thumbnail screenshots. The new list must hold nine
        // distinct urls with the old thumbnail still at index 8. The eight old files must be
        // deleted and the eight new ones must exist.
        answerPicker(editor, picked(8));
        TestSupport.idle();

        @SuppressWarnings("unchecked")
        List<String> urls = (List<String>) TestSupport.valueAt(ACC + "screenshotsUrls");
        assertEquals(9, new HashSet<>(urls).size());
        assertEquals(oldThumb, urls.get(8));
        for (int i = 0; i < 8; i++) {
            assertFalse(old.get(i), isFile(old.get(i)));
            assertTrue(urls.get(i), isFile(urls.get(i)));
        }
        assertTrue(isFile(oldThumb));
        assertEquals("edited", TestSupport.valueAt("Edited Pubg Accounts/acc1/screenshots"));

        // A new thumbnail replaces the entry at index 8 and deletes the old thumbnail file. The
        // first eight screenshots stay as they were.
        click(editor, R.id.edit_thumbnail_change_btn);
        answerPicker(editor, new Intent().setData(ProfileJobsTest.image("newThumb.png")));
        TestSupport.idle();
        String newThumb = (String) TestSupport.valueAt(ACC + "accountThumbnailUrl");
        assertNotEquals(oldThumb, newThumb);
        assertTrue(isFile(newThumb));
        assertFalse(isFile(oldThumb));
        List<String> expected = new ArrayList<>(urls.subList(0, 8));
        expected.add(newThumb);
        assertEquals(expected, TestSupport.valueAt(ACC + "screenshotsUrls"));
        assertEquals("edited", TestSupport.valueAt("Edited Pubg Accounts/acc1/thumbnail"));
    }
}
