/*
 * Edits one stored account listing one field at a time. onCreate decodes the listing from a JSON
 * intent extra and fills each view. For most fields it then wires a Change/Cancel toggle, a check
 * that enables Save only when the input differs from the last saved value, and a Save handler that
 * writes just that child under "Pbg Accounts/<database id>" with updateChildren. The saved text
 * values and the rating and level integers start from the intent's listing and are reassigned only
 * inside success listeners, so Cancel restores them and the checks compare against them. Weapon
 * skin and character choices arrive as local broadcasts to mMessageReceiver, while screenshots and
 * the thumbnail go through two activity-result launchers that delete old Storage files, upload new
 * ones and write the URL lists. The launchers are assigned at the end of onCreate, and the
 * receiver and the contact-details listener are released in onDestroy.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;
import com.gtomato.android.ui.widget.CarouselView;
import com.hbb20.CountryCodePicker;
import com.solvilix.android.pbgaccountsstorepas.Adapter.ScreenshotsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountCharactersCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountWeaponsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Every editor on this screen is a lambda or an anonymous class built in onCreate, so the shared
 * state lives in fields. An asynchronous success listener must be able to move the baseline that
 * the watchers, picker listeners and Cancel branches compare against, and a local variable
 * captured by a lambda could not be reassigned. Fields that a success listener reassigns must
 * therefore stay fields when this class is changed.
 */
public class PbgAccountEditActivity extends AppCompatActivity {

    /**
     * Scrolled down half a second after the weapons or characters panel opens, so that the
     * carousel which has just become visible is brought into view below the other editors.
     */
    private ScrollView scrollView;
    /**
     * Read-only displays of the saved values. Each success listener sets its text from the value
     * it has just written, not from a fresh read of the database, so these views show what this
     * screen last stored.
     */
    private TextView nicknameTextView, additionalDescTextView, whatsAppNumberTxtView, additionalContactDetTextView,
            priceTextView, currencyTextView, ratingTextView, accountLvlTextView, rpLvlTextView, eliteRpSeasonsTextView,
            weaponsTextView, charactersTextView;
    /**
     * Panels switched between VISIBLE and GONE by the toggle buttons and the success listeners.
     * GONE removes a panel from layout, so the scroll view gets shorter again when an editor
     * closes.
     */
    private LinearLayout nicknameChangeLayout, weaponsLayout, charactersLayout, priceAndCurrencyLayout;
    /**
     * Same VISIBLE and GONE switching as the linear panels. The two price panels are a pair: the
     * read-only price and currency panel, and the entry panel that is used when the listing has no
     * price or no currency yet.
     */
    private RelativeLayout additionalDescLayout, whatsAppChangeLayout, additionalContactDetLayout, ratingLayout,
            accountLvlLayout, rpLvlLayout, eliteRpSeasonsLayout, priceLayout, currencyLayout, enterPriceAndCurrencyLayout;
    /**
     * Edit fields. Cancelling an editor writes the saved value back into its field, and that
     * setText call fires the field's TextWatcher, which recomputes the Save button against the
     * unchanged baseline.
     */
    private EditText newNicknameEditTxt, newWhatsAppEditText, additionalContactDetEditText, finalPriceEditText,
            currencyEditText, additionalDescEditText, enterPriceEditTxt, enterCurrencyEditTxt;
    /**
     * Each editor's toggle button keeps its state in its own visible label: the click listeners
     * compare getText() with the change, add or cancel strings to decide whether to open or to
     * cancel. Relabelling one of these buttons anywhere else therefore changes which branch its
     * next click runs.
     */
    private Button nicknameChangeCancelBtn, nicknameUpdateBtn, additionalDescChangeCancelButton, additionalDescUpdateBtn,
            whatsAppChangeCancelBtn, whatsAppUpdateBtn, additionalContactDetChangeCancelButton, additionalContactDetUpdateBtn,
            ratingChangeCancelBtn, ratingUpdateBtn, accountLvlChangeCancelBtn, accountLvlUpdateBtn, rpLvlChangeCancelBtn,
            rpLvlUpdateBtn, eliteRpSeasonsChangeCancelBtn, eliteRpSeasonsUpdateBtn, weaponsChangeCancelBtn, weaponsUpdateBtn,
            charactersChangeCancelBtn, charactersUpdateBtn, finalPriceUpdateBtn, priceChangeCancelButton,
            currencyChangeCancelButton, currencyUpdateBtn;
    /**
     * The rating picker's value is an index into the ratingValues array, while the two level
     * pickers hold the levels themselves, from 1 to 100.
     */
    private NumberPicker ratingNumberPicker, accountLvlNumberPicker, rpLvlNumberPicker;
    /**
     * Last saved rating index and levels. The picker listeners enable Update only while the picker
     * differs from these, Cancel moves the picker back to them, and each moves only after its
     * database write succeeds.
     */
    private int accLvl, rpLevel, positionOfAccountRating;
    //THESE VALUES ARE USED TO IDENTIFY THE CHANGES IN THE USER'S INPUT WHEN EDITING HIS ACCOUNT
    //EX: CHECK PREVIOUS RP LEVEL AND NEW SELECTED VALUE
    private String previousNickname = "", previousAdditionalDesc = "", previousAdditionalContactDet = "";
    /**
     * An empty price or currency means the listing has no price yet. The two selling radio
     * handlers then open the entry panel and hold back the status write until both values are
     * entered.
     */
    private String previousPrice = "", previousCurrency = "";
    /**
     * Assigned only after a screenshot or thumbnail change succeeds, where each is used for one
     * read that replaces pbgMobileAccountToEdit with the stored listing.
     */
    private DatabaseReference pbgAccountFirstRef, pbgAccountSecondRef;
    /**
     * The contact-details listener is kept in a field because, unlike the other two, it stays
     * attached until onDestroy.
     */
    private ValueEventListener pbgAccountFirstListener, pbgAccountSecondListener, pasContactDetailsListener;
    /**
     * Points at the "PAS Contact Details" node whose "max" child sets
     * maximumAllowedScreenshotsPerPbgAccount. Kept in a field so onDestroy can remove the live
     * listener from the same reference.
     */
    private DatabaseReference pasContactDetailsRef;
    /**
     * Registered with newWhatsAppEditText in onCreate, so getFullNumberWithPlus and
     * isValidFullNumber combine the chosen country code with the digits typed in that field.
     */
    private CountryCodePicker newWhatsAppCCP;
    /**
     * The listing being edited. Its database id names the node for every write, and its URL list
     * and thumbnail URL decide which screenshot or thumbnail branch runs. After such a change
     * succeeds it is replaced by a fresh read of the stored listing.
     */
    public PbgMobileAccount pbgMobileAccountToEdit;
    //LOADING DIALOG SHOWN WHILE AN UPDATE IS IN PROGRESS
    public ProgressDialog updatingDialog;
    //CAROUSELS AND THEIR ADAPTERS
    private CarouselView screenshotsCarousel;
    /**
     * Replaced with a new instance whenever the screenshot list changes rather than updated in
     * place. onCreate creates one only when the listing has a screenshot list, so it can stay null
     * until a replacement succeeds.
     */
    public ScreenshotsCarouselAdapter screenshotsCarouselAdapter;
    /**
     * Both carousels scroll infinitely and snap to items; the Change handlers scroll them to the
     * adapter position of the first saved entry.
     */
    public CarouselView weaponSkinsCarousel, charactersCarousel;
    /**
     * Rebuilt from the saved list on Cancel and from the newly stored list after Update, so the
     * carousel always starts from a list the database holds.
     */
    public SellAccountWeaponsCarouselAdapter weaponsCarouselAdapter;
    /**
     * Handled the same way as the weapons adapter: a new instance on Cancel and after each
     * successful Update.
     */
    public SellAccountCharactersCarouselAdapter charactersCarouselAdapter;
    /**
     * Assigned near the end of onCreate. The click handlers and onRequestPermissionsResult only
     * reach these fields after onCreate has returned, so they are already set when a picker is
     * launched.
     */
    public ActivityResultLauncher<Intent> screenshotsResultLauncher, thumbnailResultLauncher;
    //THESE VALUES ARE USED TO IDENTIFY WHETHER TO ADD OR REMOVE THESE VALUES FROM THE USER's ACCOUNT
    public String isSnowM4Checked = "", isFoolM4Checked = "", isLizardM4Checked = "", isJackAkmChecked = "",
            isGlacierAkmChecked = "", isPharaohM24Checked = "", isMauveAwmChecked = "";
    /**
     * Each weapon flag above is "" until it is set, then "checked" or "unChecked"; only "checked"
     * puts the matching level string into the saved list. These defaults stand in for skins the
     * listing lacks and are overwritten by parsing the stored list and by the "...Level" broadcast
     * extras. The Update handler stores whichever string is current for each checked skin.
     */
    public String selectedSnowM4Level = "Glacier M416 - Lv.1 Basic Appearance";
    /**
     * Default level for The Fool M416, replaced in the same ways as the Glacier M416 default.
     */
    public String selectedFoolM4Level = "The Fool M416 - Lv.1 Basic Appearance";
    public String selectedLizardM4Level = "Lizard Roar M416 - Lv.1 Basic Appearance";
    public String selectedJackAkmLevel = "Jack-O-Lantern AKM - Lv.1 Basic Appearance";
    public String selectedGlacierAkmLevel = "Glacier AKM - Lv.1 Basic Appearance";
    public String selectedPharaohM24Level = "Pharaoh M24 - Lv.1 Basic Appearance";
    public String selectedMauveAwmLevel = "Mauve Avenger AWM - Lv.1 Basic Appearance";
    /**
     * Character flags work like the weapon flags: "" before any choice, then "checked" or
     * "unChecked", and only "checked" adds a name to the saved list. Names are always saved in the
     * fixed order Emilia, Sophia, Railey, Sara, Andy, Carlo, Anna, Lorenzo, Laith.
     */
    public String isCharacterEmiliaChecked = "", isCharacterSophiaChecked = "", isCharacterRaileyChecked = "",
            isCharacterSaraChecked = "", isCharacterAndyChecked = "", isCharacterCarloChecked = "", isCharacterAnnaChecked = "",
            isCharacterLorenzoChecked = "", isCharacterLaithChecked = "";
    //LISTS TO STORE VALUES FROM REALTIME DB
    public List<String> previousScreenshotsUrls;
    /**
     * Collects download URLs as uploads finish, so its order is the order of completion, not of
     * selection. It is cleared before each batch, and the thumbnail URL is appended once the batch
     * is complete.
     */
    public List<String> newScreenshotsUrls;
    /**
     * Last saved season names. The checkbox listeners compare the rebuilt selection with it
     * through List.equals, which is sensitive to order as well as content.
     */
    private List<String> previousRpPurchasedSeasons;
    /**
     * Last saved weapon entries, each a full level string such as the defaults above. They are
     * joined with ", " for display and for the substring checks in the receiver.
     */
    private List<String> previousWeaponsSkins;
    /**
     * Last saved character names. These are matched with an exact list contains when the screen
     * loads, unlike weapon entries, which are found by substring.
     */
    private List<String> previousSpecialCharacters;
    //VARIABLES USED TO IDENTIFY IF THE DELETION AND UPLOAD PROCESS GO THROUGH
    public boolean isPreviousScreenshotsDeletedSuccessfully = false;
    public boolean isNewScreenshotsUploadedSuccessfully = false;
    /**
     * Compared as a plain string with getFullNumberWithPlus, so an unchanged number disables Save
     * only if it was stored in that same form, with its plus and country code.
     */
    private String previousWhatsAppNumber = "";
    /**
     * Saved sale status: "sell only", "exchange only" or "both". Any other value leaves every
     * radio button unchecked when the screen opens. The exchange handler reads it to skip a write
     * that would change nothing.
     */
    private String isAccountForSellOrExchange = "";
    /**
     * The radio choice that has not been saved yet. enterPriceAndCurrencyUpdateBtn writes it as
     * the status just before the first price and currency.
     */
    private String whichRadioBtnChecked = "";
    /**
     * Upper bound for how many screenshots may be picked: 10 until the database listener delivers
     * "max". The lower bound of 8 is fixed in the launcher callback.
     */
    private int maximumAllowedScreenshotsPerPbgAccount = 10;

    /**
     * Builds the screen in one pass: views, the contact-details listener, the decoded listing,
     * then each editor's initial state and listeners, and last the two activity-result launchers.
     * Initial states such as checked radio buttons and checkboxes are set before their change
     * listeners are attached, so opening the screen writes nothing to the database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout; each id must exist in it, or its field
        // is null and the first listener call on it fails.
        setContentView(R.layout.activity_pbg_account_edit);

        // The toolbar becomes the action bar, and its up arrow is handled by onSupportNavigateUp,
        // which behaves like Back.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //ACTION BAR
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Every list starts empty so that joins, isEmpty checks and adapters work for a listing
        // that lacks any of them. The seasons, weapons and characters lists are replaced by the
        // listing's own lists when those are non-null.
        previousScreenshotsUrls = new ArrayList<>();
        newScreenshotsUrls = new ArrayList<>();
        previousRpPurchasedSeasons = new ArrayList<>();
        previousWeaponsSkins = new ArrayList<>();
        previousSpecialCharacters = new ArrayList<>();

        //ADMOB
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Loads one banner ad into the edit_banner view; the initialization callback passed above
        // does nothing.
        AdView adView = findViewById(R.id.edit_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The scroll view wraps all editors; the weapons and characters Change handlers scroll it
        // down after their panels appear.
        scrollView = findViewById(R.id.pbg_edit_scroll_view);
        nicknameTextView = findViewById(R.id.edit_nickname_txt_view);
        nicknameChangeCancelBtn = findViewById(R.id.nickname_change_btn);
        nicknameChangeLayout = findViewById(R.id.nickname_change_layout);
        newNicknameEditTxt = findViewById(R.id.nickname_edit_txt);
        nicknameUpdateBtn = findViewById(R.id.nickname_update_btn);
        screenshotsCarousel = findViewById(R.id.edit_screenshots_carousel);
        Button screenshotsChangeBtn = findViewById(R.id.edit_screenshots_change_btn);
        Button thumbnailChangeBtn = findViewById(R.id.edit_thumbnail_change_btn);
        additionalDescTextView = findViewById(R.id.additional_desc_txt_view);
        additionalDescChangeCancelButton = findViewById(R.id.additional_desc_change_cancel_btn);
        additionalDescLayout = findViewById(R.id.additional_desc_layout);
        additionalDescEditText = findViewById(R.id.additional_desc_edit_txt);
        additionalDescUpdateBtn = findViewById(R.id.additional_desc_update_btn);
        additionalContactDetTextView = findViewById(R.id.additional_contact_info_txt_view);
        additionalContactDetChangeCancelButton = findViewById(R.id.additional_contact_info_change_cancel_btn);
        additionalContactDetLayout = findViewById(R.id.additional_contact_info_layout);
        additionalContactDetEditText = findViewById(R.id.additional_contact_info_edit_txt);
        additionalContactDetUpdateBtn = findViewById(R.id.additional_contact_info_update_btn);
        priceTextView = findViewById(R.id.edit_price_text_view);
        priceChangeCancelButton = findViewById(R.id.edit_price_change_cancel_btn);
        priceLayout = findViewById(R.id.edit_price_layout);
        finalPriceEditText = findViewById(R.id.edit_price_edit_txt);
        finalPriceUpdateBtn = findViewById(R.id.edit_price_update_btn);
        currencyTextView = findViewById(R.id.edit_currency_text_view);
        currencyChangeCancelButton = findViewById(R.id.edit_currency_change_cancel_btn);
        currencyLayout = findViewById(R.id.edit_currency_layout);
        currencyEditText = findViewById(R.id.edit_currency_edit_txt);
        currencyUpdateBtn = findViewById(R.id.edit_currency_update_btn);
        ratingTextView = findViewById(R.id.edit_rating_txt_view);
        ratingChangeCancelBtn = findViewById(R.id.edit_rating_change_cancel_btn);
        ratingLayout = findViewById(R.id.edit_rating_layout);
        ratingNumberPicker = findViewById(R.id.edit_rating_picker);
        ratingUpdateBtn = findViewById(R.id.edit_rating_update_btn);
        accountLvlTextView = findViewById(R.id.edit_acc_lvl_txt_view);
        accountLvlChangeCancelBtn = findViewById(R.id.edit_acc_lvl_change_cancel_btn);
        accountLvlLayout = findViewById(R.id.edit_account_lvl_layout);
        accountLvlNumberPicker = findViewById(R.id.edit_acc_lvl_picker);
        accountLvlUpdateBtn = findViewById(R.id.edit_acc_lvl_update_btn);
        rpLvlTextView = findViewById(R.id.edit_rp_lvl_txt_view);
        rpLvlChangeCancelBtn = findViewById(R.id.edit_rp_lvl_change_cancel_btn);
        rpLvlLayout = findViewById(R.id.edit_rp_level_layout);
        rpLvlNumberPicker = findViewById(R.id.edit_rp_lvl_picker);
        rpLvlUpdateBtn = findViewById(R.id.edit_rp_lvl_update_btn);
        eliteRpSeasonsTextView = findViewById(R.id.edit_rp_seasons_txt_view);
        eliteRpSeasonsChangeCancelBtn = findViewById(R.id.edit_rp_seasons_change_cancel_btn);
        eliteRpSeasonsLayout = findViewById(R.id.edit_rp_seasons_layout);
        CheckBox season2CheckBox = findViewById(R.id.edit_season_2_checkbox);
        CheckBox season3CheckBox = findViewById(R.id.edit_season_3_checkbox);
        CheckBox season4CheckBox = findViewById(R.id.edit_season_4_checkbox);
        CheckBox season5CheckBox = findViewById(R.id.edit_season_5_checkbox);
        CheckBox season6CheckBox = findViewById(R.id.edit_season_6_checkbox);
        CheckBox season7CheckBox = findViewById(R.id.edit_season_7_checkbox);
        CheckBox season8CheckBox = findViewById(R.id.edit_season_8_checkbox);
        CheckBox season9CheckBox = findViewById(R.id.edit_season_9_checkbox);
        CheckBox season10CheckBox = findViewById(R.id.edit_season_10_checkbox);
        CheckBox season11CheckBox = findViewById(R.id.edit_season_11_checkbox);
        CheckBox season12CheckBox = findViewById(R.id.edit_season_12_checkbox);
        CheckBox season13CheckBox = findViewById(R.id.edit_season_13_checkbox);
        CheckBox season14CheckBox = findViewById(R.id.edit_season_14_checkbox);
        CheckBox season15CheckBox = findViewById(R.id.edit_season_15_checkbox);
        CheckBox season16CheckBox = findViewById(R.id.edit_season_16_checkbox);
        CheckBox season17CheckBox = findViewById(R.id.edit_season_17_checkbox);
        CheckBox season18CheckBox = findViewById(R.id.edit_season_18_checkbox);
        CheckBox season19CheckBox = findViewById(R.id.edit_season_19_checkbox);
        CheckBox c1s1CheckBox = findViewById(R.id.edit_c1s1_checkbox);
        CheckBox c1s2CheckBox = findViewById(R.id.edit_c1s2_checkbox);
        CheckBox c1s3CheckBox = findViewById(R.id.edit_c1s3_checkbox);
        CheckBox c2s4CheckBox = findViewById(R.id.edit_c2s4_checkbox);
        CheckBox c2s5CheckBox = findViewById(R.id.edit_c2s5_checkbox);
        CheckBox c2s6CheckBox = findViewById(R.id.edit_c2s6_checkbox);
        CheckBox c3s7CheckBox = findViewById(R.id.edit_c3s7_checkbox);
        CheckBox c3s8CheckBox = findViewById(R.id.edit_c3s8_checkbox);
        CheckBox c3s9CheckBox = findViewById(R.id.edit_c3s9_checkbox);
        CheckBox c4s10CheckBox = findViewById(R.id.edit_c4s10_checkbox);
        CheckBox c4s11CheckBox = findViewById(R.id.edit_c4s11_checkbox);
        CheckBox c4s12CheckBox = findViewById(R.id.edit_c4s12_checkbox);
        CheckBox c5s13CheckBox = findViewById(R.id.edit_c5s13_checkbox);
        CheckBox c5s14CheckBox = findViewById(R.id.edit_c5s14_checkbox);
        CheckBox c5s15CheckBox = findViewById(R.id.edit_c5s15_checkbox);
        eliteRpSeasonsUpdateBtn = findViewById(R.id.edit_rp_seasons_update_btn);
        weaponsTextView = findViewById(R.id.edit_weapons_txt_view);
        weaponsChangeCancelBtn = findViewById(R.id.edit_weapons_change_cancel_btn);
        weaponSkinsCarousel = findViewById(R.id.weapon_skins_carousel);
        weaponsLayout = findViewById(R.id.edit_weapons_layout);
        weaponsUpdateBtn = findViewById(R.id.edit_weapons_update_btn);
        charactersTextView = findViewById(R.id.edit_characters_txt_view);
        charactersChangeCancelBtn = findViewById(R.id.edit_characters_change_cancel_btn);
        charactersCarousel = findViewById(R.id.characters_carousel);
        charactersLayout = findViewById(R.id.edit_characters_layout);
        charactersUpdateBtn = findViewById(R.id.edit_characters_update_btn);
        whatsAppNumberTxtView = findViewById(R.id.whatsapp_number_txt_view);
        whatsAppChangeCancelBtn = findViewById(R.id.whatsapp_change_cancel_btn);
        whatsAppChangeLayout = findViewById(R.id.new_whatsapp_layout);
        newWhatsAppCCP = findViewById(R.id.whatsapp_ccp);
        newWhatsAppEditText = findViewById(R.id.new_whatsapp_edit_txt);
        whatsAppUpdateBtn = findViewById(R.id.whatsapp_number_update_btn);
        // Registers the edit field with the picker so that the picker's full-number methods read
        // the digits typed here and setFullNumber can fill them in. It runs before any
        // setFullNumber call below.
        newWhatsAppCCP.registerCarrierNumberEditText(newWhatsAppEditText);
        // The three radio buttons stay local to onCreate; their listeners capture them along with
        // the status strings "sell only", "exchange only" and "both".
        RadioButton sellOnlyRadioBtn = findViewById(R.id.sell_only_radio_btn);
        RadioButton exchangeOnlyRadioBtn = findViewById(R.id.exchange_only_radio_btn);
        RadioButton sellOrExchangeRadioBtn = findViewById(R.id.sell_or_exchange_radio_btn);
        // The read-only price panel and the entry panel are never both shown: every branch below
        // sets one of them GONE.
        priceAndCurrencyLayout = findViewById(R.id.price_and_currency_layout);
        enterPriceAndCurrencyLayout = findViewById(R.id.enter_price_and_currency_layout);
        enterPriceEditTxt = findViewById(R.id.enter_price_edit_txt);
        enterCurrencyEditTxt = findViewById(R.id.enter_currency_edit_txt);
        Button enterPriceAndCurrencyUpdateBtn = findViewById(R.id.enter_price_and_currency_update_btn);
        // Weapon and character choices arrive as broadcasts on this action string, which the
        // sender must use verbatim. The receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("send_weapon_skins_and_characters_selections"));

        //GET THE MAXIMUM ALLOWED NUMBER OF SCREENSHOTS PER ACCOUNT FROM THE DATABASE
        pasContactDetailsRef = FirebaseDatabase.getInstance().getReference().child("PAS Contact Details");
        // A live listener: every change to "PAS Contact Details" replaces the upper limit, so a
        // new value applies to the next screenshot selection without reopening the screen. Errors
        // are ignored and the previous limit stays in force.
        pasContactDetailsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Expects "max" to be present and to hold an integer. getValue() returns null for
                // a missing child, which toString() cannot handle, and parseInt throws
                // NumberFormatException for text that is not a whole number.
                maximumAllowedScreenshotsPerPbgAccount = Integer.parseInt(snapshot.child("max").getValue().toString());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // addValueEventListener delivers the current value once and then every later change, until
        // onDestroy removes it.
        pasContactDetailsRef.addValueEventListener(pasContactDetailsListener);

        // One shared dialog that the user cannot dismiss. Most write paths show it and dismiss it
        // in their success, failure or validation branches, so a new path must dismiss it on each
        // of its outcomes or the screen stays blocked.
        updatingDialog = new ProgressDialog(this);
        updatingDialog.setCancelable(false);
        updatingDialog.setMessage(getString(R.string.updating));

        //THE ACCOUNT TO EDIT IS PASSED AS A JSON STRING
        Gson gson = new Gson();
        // The caller must pass the listing as JSON under "pbgMobileAccountToEdit". Gson returns
        // null for a null string, and the getters right below would then fail.
        String pbgAccountToEditJson = getIntent().getStringExtra("pbgMobileAccountToEdit");
        // The decoded object is the only local copy of the listing; the initial views, baselines
        // and branch choices all come from it.
        pbgMobileAccountToEdit = gson.fromJson(pbgAccountToEditJson, PbgMobileAccount.class);
        // These six values seed both the read-only views and the edit fields, and become the
        // baselines the watchers compare against.
        previousNickname = pbgMobileAccountToEdit.getPbgAccountNickname();
        isAccountForSellOrExchange = pbgMobileAccountToEdit.getIsAccountForSellOrExchange();
        previousAdditionalDesc = pbgMobileAccountToEdit.getAdditionalDescription();
        previousWhatsAppNumber = pbgMobileAccountToEdit.getOwnerWhatsApp();
        previousAdditionalContactDet = pbgMobileAccountToEdit.getOwnerAdditionalContactInfo();
        previousPrice = pbgMobileAccountToEdit.getFinalPrice();
        previousCurrency = pbgMobileAccountToEdit.getCurrency();

        //SHOWING THE NICKNAME AND ITS CHANGING PROPERTIES
        nicknameTextView.setText(previousNickname);
        // The edit field starts with the saved nickname, so the watcher and Cancel both compare
        // against the text already shown.
        newNicknameEditTxt.setText(previousNickname);

        //SHOWING THE ADDITIONAL DESCRIPTION AND ITS CHANGING PROPERTIES
        additionalDescTextView.setText(previousAdditionalDesc);
        additionalDescEditText.setText(previousAdditionalDesc);

        //WHATSAPP NUMBER AND CHANGING PROPERTIES
        whatsAppNumberTxtView.setText(previousWhatsAppNumber);
        // setFullNumber splits the stored number into the picker's country and the digits in the
        // registered edit field.
        newWhatsAppCCP.setFullNumber(previousWhatsAppNumber);

        //ADDITIONAL CONTACT DETAILS AND ITS CHANGING PROPERTIES
        additionalContactDetTextView.setText(previousAdditionalContactDet);
        additionalContactDetEditText.setText(previousAdditionalContactDet);

        //PRICE AND CURRENCY AND THEIR CHANGING PROPERTIES
        priceTextView.setText(previousPrice);
        finalPriceEditText.setText(previousPrice);
        currencyTextView.setText(previousCurrency);
        currencyEditText.setText(previousCurrency);

        //SETTING THE ADAPTERS OF THE CAROUSELS
        //screenshots adapter
        screenshotsCarousel.setTransformer(new FlatMerryGoRoundTransformer());
        // Screenshots carousel: infinite scrolling that snaps to item boundaries. Its adapter is
        // set only when the listing has a screenshot list; otherwise the carousel stays empty
        // until a replacement succeeds.
        screenshotsCarousel.setInfinite(true);
        screenshotsCarousel.setScrollingAlignToViews(true);
        // A listing without a screenshot list skips the adapter here; the thumbnail launcher later
        // refuses to run for such a listing.
        if (pbgMobileAccountToEdit.getScreenshotsUrls() != null) {
            screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(PbgAccountEditActivity.this,
                    pbgMobileAccountToEdit.getScreenshotsUrls(), null, null);
            screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
            screenshotsCarouselAdapter.notifyDataSetChanged();
        }

        //WHEN CLICKING THE CHANGE SCREENSHOTS BUTTON
        screenshotsChangeBtn.setOnClickListener(v -> {
            // Request code 200 ties this permission request to the screenshot picker in
            // onRequestPermissionsResult. When permission is already granted, the picker opens at
            // once.
            if (ActivityCompat.checkSelfPermission(PbgAccountEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PbgAccountEditActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
            } else {
                // ACTION_GET_CONTENT with an image MIME filter lets the system chooser offer any
                // app that can return images.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // EXTRA_ALLOW_MULTIPLE lets the picker return several images in ClipData. The
                // launcher callback treats a result without ClipData as too few images and reopens
                // the picker.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("image/*");
                screenshotsResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Images"));
            }
        });

        //WHEN CLICKING THE CHANGE THUMBNAIL IMAGE
        thumbnailChangeBtn.setOnClickListener(v -> {
            // Request code 300 does the same for the thumbnail picker. No multiple-selection extra
            // is set, so the result carries its single image in getData().
            if (ActivityCompat.checkSelfPermission(PbgAccountEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PbgAccountEditActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 300);
            } else {
                Intent thumbnailIntent = new Intent();
                thumbnailIntent.setType("image/*");
                thumbnailIntent.setAction(Intent.ACTION_GET_CONTENT);
                thumbnailResultLauncher.launch(Intent.createChooser(thumbnailIntent, "Select PUBG Image"));
            }
        });

        //CHANGE OR CANCEL THE ACCOUNT NICKNAME TEXTVIEW
        nicknameChangeCancelBtn.setOnClickListener(view -> {
            // The label is the state. While it shows the change string, the editor is closed, so
            // this opens it and relabels the button to cancel in red. Any other label means
            // Cancel, which hides the editor and writes the saved nickname back into the field.
            if (nicknameChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                nicknameChangeLayout.setVisibility(View.VISIBLE);
                nicknameChangeCancelBtn.setText(getString(R.string.cancel));
                nicknameChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                // The saved nickname is written back before relabelling, and that setText fires
                // the watcher, which disables Save because the text now equals the baseline.
                nicknameChangeLayout.setVisibility(View.GONE);
                newNicknameEditTxt.setText(previousNickname);
                nicknameChangeCancelBtn.setText(getString(R.string.change));
                nicknameChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });
        //WHEN CHANGING THE ACCOUNT NICKNAME
        newNicknameEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only for non-blank text that differs, after trimming, from the
                // saved nickname. For example, a saved "Ace" and a typed " Ace " both trim to
                // "Ace", so Save stays disabled.
                nicknameUpdateBtn.setEnabled(!s.toString().trim().isEmpty()
                        && !s.toString().trim().equals(previousNickname));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nicknameUpdateBtn.setOnClickListener(v -> {
            //GET THE NEW NICKNAME THAT THE USER HAS ENTERED
            final String nickname = newNicknameEditTxt.getText().toString().trim();
            // The trimmed input is checked again at click time; blank text sets an inline error,
            // moves focus to the field and writes nothing.
            if (TextUtils.isEmpty(nickname)) {
                //IF THE NICKNAME TEXTFIELD IS EMPTY, SHOW ERROR MESSAGE
                newNicknameEditTxt.setError(getString(R.string.empty_account_nickname));
                newNicknameEditTxt.requestFocus();
            } else {
                //IF ALL IS OKAY, PROCEED WITH CHANGING THE NICKNAME PROPERTY FROM FIREBASE DB
                updatingDialog.show();
                //INITIALIZING THE 'HashMap' OBJECT TO PUT INTO IT THE NICKNAME VALUE
                HashMap<String, Object> nicknameMap = new HashMap<>();
                // Only the "pbgAccountNickname" key goes into the map, so updateChildren changes
                // that single child and leaves the rest of the listing untouched.
                nicknameMap.put("pbgAccountNickname", nickname);
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                        .updateChildren(nicknameMap).addOnSuccessListener(unused -> {
                            //INIT THESE ELEMENTS BECAUSE AFTER SUBMITTING ANY UPDATE, ALL ELEMENTS MUST GO TO INITIAL STATE
                            //AND MAKE IT WAIT FOR ANOTHER SUBMISSION IF NEEDED
                            newNicknameEditTxt.setText(nickname);
                            // Setting the text first fires the watcher, which enables Save again
                            // because previousNickname still holds the old value until a few lines
                            // further down. This explicit disable comes after it and wins.
                            nicknameUpdateBtn.setEnabled(false);
                            nicknameChangeLayout.setVisibility(View.GONE);
                            nicknameChangeCancelBtn.setText(getString(R.string.change));
                            nicknameChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                    R.color.button_click_text_color_selector));
                            //DISMISS THE LOADING DIALOG BOX
                            updatingDialog.dismiss();
                            nicknameTextView.setText(nickname);
                            // The baseline moves only on success, so after a failed write Cancel
                            // still restores the last saved nickname.
                            previousNickname = nickname;
                            Toast.makeText(getApplicationContext(), getString(R.string.nickname_update_success),
                                    Toast.LENGTH_SHORT).show();
                        }).addOnFailureListener(e -> {
                            //IF THERE IS AN ERROR, DISMISS THE DIALOG & SHOW ERROR TOAST
                            updatingDialog.dismiss();
                            // The failure toast appends the exception message to the generic error
                            // string.
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });

        // Initial status. The matching radio button is checked before any listener is attached, so
        // nothing is written. For the two selling statuses, the read-only price panel shows only
        // when both price and currency are non-empty; otherwise the entry panel appears.
        if (isAccountForSellOrExchange.equals("sell only")) {
            sellOnlyRadioBtn.setChecked(true);
            whichRadioBtnChecked = "sell only";
            if (!TextUtils.isEmpty(previousPrice) && !TextUtils.isEmpty(previousCurrency)) {
                priceAndCurrencyLayout.setVisibility(View.VISIBLE);
                enterPriceAndCurrencyLayout.setVisibility(View.GONE);
            } else {
                priceAndCurrencyLayout.setVisibility(View.GONE);
                enterPriceAndCurrencyLayout.setVisibility(View.VISIBLE);
            }
        }

        // Exchange only hides both price panels, whatever price is stored.
        if (isAccountForSellOrExchange.equals("exchange only")) {
            exchangeOnlyRadioBtn.setChecked(true);
            whichRadioBtnChecked = "exchange only";
            priceAndCurrencyLayout.setVisibility(View.GONE);
            enterPriceAndCurrencyLayout.setVisibility(View.GONE);
        }

        // The "both" status follows the same panel rule as "sell only".
        if (isAccountForSellOrExchange.equals("both")) {
            sellOrExchangeRadioBtn.setChecked(true);
            whichRadioBtnChecked = "both";
            if (!TextUtils.isEmpty(previousPrice) && !TextUtils.isEmpty(previousCurrency)) {
                priceAndCurrencyLayout.setVisibility(View.VISIBLE);
                enterPriceAndCurrencyLayout.setVisibility(View.GONE);
            } else {
                priceAndCurrencyLayout.setVisibility(View.GONE);
                enterPriceAndCurrencyLayout.setVisibility(View.VISIBLE);
            }
        }

        //SELL ONLY RADIO BUTTON LISTENER
        sellOnlyRadioBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a check acts; a call with isChecked false does nothing here.
            if (isChecked) {
                // The choice is remembered even when nothing is written, so a following price and
                // currency entry saves this status with it.
                whichRadioBtnChecked = "sell only";
                //make "ENTER PRICE & CURRENCY" layout visible if these two values are empty
                if (TextUtils.isEmpty(previousPrice) || TextUtils.isEmpty(previousCurrency)) {
                    // Without both a price and a currency the status is not written here; it waits
                    // for enterPriceAndCurrencyUpdateBtn, which saves whichRadioBtnChecked first.
                    priceAndCurrencyLayout.setVisibility(View.GONE);
                    enterPriceAndCurrencyLayout.setVisibility(View.VISIBLE);
                } else {
                    //IF PRICE AND CURRENCY VALUES ARE ALREADY AVAILABLE, THEN PROCEED WITH UPDATING THE VALUES IN DATABASE
                    updatingDialog.show();
                    // With a saved price and currency the status write happens immediately, and
                    // the read-only price panel replaces the entry panel.
                    enterPriceAndCurrencyLayout.setVisibility(View.GONE);
                    priceAndCurrencyLayout.setVisibility(View.VISIBLE);
                    HashMap<String, Object> sellOnlyMap = new HashMap<>();
                    sellOnlyMap.put("isAccountForSellOrExchange", "sell only");
                    // Only "isAccountForSellOrExchange" is written; the stored price and currency
                    // stay as they are.
                    FirebaseDatabase.getInstance().getReference()
                            .child("Pbg Accounts").child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                            .updateChildren(sellOnlyMap).addOnSuccessListener(unused -> {
                                // The saved status changes only on success; the exchange handler
                                // compares against it to decide whether it needs to write.
                                isAccountForSellOrExchange = "sell only";
                                updatingDialog.dismiss();
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        R.string.account_status_changed, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }).addOnFailureListener(e -> {
                                updatingDialog.dismiss();
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.account_not_updated) + e.getMessage(), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            });
                }
            }
        });

        enterPriceAndCurrencyUpdateBtn.setOnClickListener(v -> {
            // Both values are taken as trimmed text; no number format is enforced for the price.
            final String price = enterPriceEditTxt.getText().toString().trim();
            final String currency = enterCurrencyEditTxt.getText().toString().trim();

            // Both fields must be non-blank. The status goes first, and the price and currency are
            // written only after that write succeeds, so a failure of the first write leaves the
            // whole listing unchanged.
            if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(currency)) {
                //SUBMIT THE USER'S CHOOSEN EDITS IN SELL STATUS IF THE TEXTFIELDS CONTAIN VALUES
                updatingDialog.show();
                //first let's update the isAccountForSellOrExchange value
                HashMap<String, Object> sellStatusHasMap = new HashMap<>();
                // whichRadioBtnChecked holds the radio choice that opened this panel, either "sell
                // only" or "both".
                sellStatusHasMap.put("isAccountForSellOrExchange", whichRadioBtnChecked);
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(sellStatusHasMap)
                        .addOnSuccessListener(unused -> {
                            //once updated, now let's update the pbg account price & currency
                            HashMap<String, Object> priceAndCurrencyHasMap = new HashMap<>();
                            // Price and currency share one updateChildren call, so they are
                            // written together.
                            priceAndCurrencyHasMap.put("finalPrice", price);
                            priceAndCurrencyHasMap.put("currency", currency);
                            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(priceAndCurrencyHasMap)
                                    .addOnSuccessListener(unused1 -> {
                                        // On success the status, both panels and all four price
                                        // and currency views are brought into line. Both baselines
                                        // move too, so the separate price and currency editors
                                        // compare against the new values.
                                        isAccountForSellOrExchange = whichRadioBtnChecked;
                                        enterPriceAndCurrencyLayout.setVisibility(View.GONE);
                                        priceAndCurrencyLayout.setVisibility(View.VISIBLE);
                                        priceTextView.setText(price);
                                        finalPriceEditText.setText(price);
                                        currencyTextView.setText(currency);
                                        currencyEditText.setText(currency);
                                        previousPrice = price;
                                        previousCurrency = currency;
                                        updatingDialog.dismiss();
                                        Toast toast = Toast.makeText(getApplicationContext(), R.string.price_update_success,
                                                Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }).addOnFailureListener(e -> {
                                        updatingDialog.dismiss();
                                        Toast toast = Toast.makeText(PbgAccountEditActivity.this,
                                                getString(R.string.price_not_updated) + e.getMessage(), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    });
                        }).addOnFailureListener(e -> {
                            updatingDialog.dismiss();
                            Toast toast = Toast.makeText(PbgAccountEditActivity.this,
                                    getString(R.string.price_not_updated) + e.getMessage(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        });
            } else {
                // Missing values get a toast plus an error on each empty field, and nothing is
                // written.
                Toast.makeText(PbgAccountEditActivity.this, R.string.enter_price, Toast.LENGTH_SHORT).show();

                if (TextUtils.isEmpty(price)) {
                    // The error text is empty; the toast above carries the message.
                    enterPriceEditTxt.setError("");
                }
                if (TextUtils.isEmpty(currency)) {
                    enterCurrencyEditTxt.setError("");
                }
            }

        });

        //EXCHANGE ONLY RADIO BUTTON LISTENER
        exchangeOnlyRadioBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Exchange only needs no price, so both price panels are hidden before the write,
                // while the stored price and currency remain in the database.
                whichRadioBtnChecked = "exchange only";
                //WHEN CHECKED, HIDE THE PRICE & CURRENCY LAYOUTS
                priceAndCurrencyLayout.setVisibility(View.GONE);
                enterPriceAndCurrencyLayout.setVisibility(View.GONE);

                // The write is skipped when the saved status already is exchange only, so
                // reselecting it changes nothing.
                if (!isAccountForSellOrExchange.equals("exchange only")) {
                    updatingDialog.show();
                    HashMap<String, Object> exchangeOnlyMap = new HashMap<>();
                    exchangeOnlyMap.put("isAccountForSellOrExchange", "exchange only");
                    FirebaseDatabase.getInstance().getReference()
                            .child("Pbg Accounts").child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                            .updateChildren(exchangeOnlyMap).addOnSuccessListener(unused -> {
                                isAccountForSellOrExchange = "exchange only";
                                updatingDialog.dismiss();
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        R.string.account_status_changed, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }).addOnFailureListener(e -> {
                                updatingDialog.dismiss();
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.account_not_updated) + e.getMessage(), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            });
                }
            }
        });

        //SELL OR EXCHANGE RADIO BUTTON LISTENER
        sellOrExchangeRadioBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Same rule as sell only: without a saved price and currency the entry panel opens
                // and the status write waits for it.
                whichRadioBtnChecked = "both";
                //make "ENTER PRICE & CURRENCY" layout visible if these two values are empty
                if (TextUtils.isEmpty(previousPrice) || TextUtils.isEmpty(previousCurrency)) {
                    priceAndCurrencyLayout.setVisibility(View.GONE);
                    enterPriceAndCurrencyLayout.setVisibility(View.VISIBLE);
                } else {
                    //IF PRICE AND CURRENCY VALUES ARE ALREADY AVAILABLE, THEN PROCEED WITH UPDATING THE VALUES IN DATABASE
                    updatingDialog.show();
                    // With both values present the status becomes "both" at once, and the
                    // read-only price panel is shown.
                    enterPriceAndCurrencyLayout.setVisibility(View.GONE);
                    priceAndCurrencyLayout.setVisibility(View.VISIBLE);
                    HashMap<String, Object> sellOrExchangeMap = new HashMap<>();
                    sellOrExchangeMap.put("isAccountForSellOrExchange", "both");
                    FirebaseDatabase.getInstance().getReference()
                            .child("Pbg Accounts").child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                            .updateChildren(sellOrExchangeMap).addOnSuccessListener(unused -> {
                                isAccountForSellOrExchange = "both";
                                updatingDialog.dismiss();
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        R.string.account_status_changed, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }).addOnFailureListener(e -> {
                                updatingDialog.dismiss();
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.account_not_updated) + e.getMessage(), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            });
                }
            }
        });

        //IF ADDITIONAL DESCRIPTION IS EMPTY, THE BUTTON SHOWS "ADD", OTHERWISE "CHANGE"
        if (TextUtils.isEmpty(previousAdditionalDesc)) {
            // With no saved description the button reads add and Save starts enabled; with one, it
            // reads change and Save starts disabled until the text differs.
            additionalDescChangeCancelButton.setText(R.string.add);
            additionalDescUpdateBtn.setEnabled(true);
        } else {
            additionalDescChangeCancelButton.setText(R.string.change);
            additionalDescUpdateBtn.setEnabled(false);
        }
        //SHOW THE EDIT LAYOUT ON "ADD"/"CHANGE", OTHERWISE CANCEL AND RESTORE THE PREVIOUS VALUE
        additionalDescChangeCancelButton.setOnClickListener(view -> {
            // Both add and change open the editor. Any other label is cancel, which restores the
            // saved text and picks the label from whether that text is empty.
            if (additionalDescChangeCancelButton.getText().toString().equalsIgnoreCase(getString(R.string.add))
                    || additionalDescChangeCancelButton.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                additionalDescLayout.setVisibility(View.VISIBLE);
                additionalDescChangeCancelButton.setText(getString(R.string.cancel));
                additionalDescChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                additionalDescLayout.setVisibility(View.GONE);
                // Writing the saved text back fires the watcher, so Save returns to the rule for
                // the saved value.
                additionalDescEditText.setText(previousAdditionalDesc);
                if (TextUtils.isEmpty(previousAdditionalDesc)) {
                    additionalDescChangeCancelButton.setText(R.string.add);
                } else {
                    additionalDescChangeCancelButton.setText(R.string.change);
                }
                additionalDescChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        //MAKE 'Save' BUTTON ENABLED ONLY WHEN USER HAS ENTERED SOME ADDITIONAL DESCRIPTION
        //BUT DON'T ENABLE IT IF THE USER HAS ENTERED ONLY EMPTY STRINGS
        additionalDescEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With a saved description, any different trimmed text enables Save, including
                // empty text, which lets the owner clear the field. With none saved, Save needs
                // non-blank text. For example, with "abc" saved, deleting everything enables Save,
                // while typing "abc " does not.
                if (!TextUtils.isEmpty(previousAdditionalDesc)) {
                    additionalDescUpdateBtn.setEnabled(!s.toString().trim().equals(previousAdditionalDesc));
                } else {
                    additionalDescUpdateBtn.setEnabled(!s.toString().trim().isEmpty());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //WHEN CLICKING THE UPDATE BUTTON OF THE ADDITIONAL DESCRIPTION
        additionalDescUpdateBtn.setOnClickListener(view -> {
            String additionalDescription = additionalDescEditText.getText().toString().trim();

            // Blocked only when both the new text and the saved text are empty. Empty new text
            // over a saved description writes "", which clears it.
            if (TextUtils.isEmpty(additionalDescription) && TextUtils.isEmpty(previousAdditionalDesc)) {
                //IF ADDITIONAL DESCRIPTION TEXT IS EMPTY, SHOW ERROR MESSAGE AND DON'T SUBMIT ANYTHING TO FIREBASE DB
                additionalDescEditText.setError(getString(R.string.description_empty));
                additionalDescEditText.requestFocus();
            } else {
                updatingDialog.show();
                //IF OK, PUT THE ADDITIONAL DESCRIPTION IN FIREBASE DATABASE INSIDE HASHMAP OBJECT
                HashMap<String, Object> additionalDescMap = new HashMap<>();
                // The trimmed text is stored as is, so leading and trailing spaces are never
                // saved.
                additionalDescMap.put("additionalDescription", additionalDescription);
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(additionalDescMap)
                        .addOnSuccessListener(unused -> {
                            //mark the additional description as edited under 'Edited Pubg Accounts'
                            HashMap<String, Object> employeeViewMap = new HashMap<>();
                            employeeViewMap.put("additionalDescription", "edited");
                            // After the main write succeeds, "additionalDescription" is also
                            // marked "edited" under "Edited Pubg Accounts/<id>". This second write
                            // has no listeners, so its outcome does not change the success flow.
                            FirebaseDatabase.getInstance().getReference("Edited Pubg Accounts")
                                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                    .updateChildren(employeeViewMap);
                            //WHEN DESCRIPTION ADDED SUCCESSFULLY, DISABLE THE UPDATE BUTTON AND HIDE THE EDIT LAYOUT
                            additionalDescEditText.setText(additionalDescription);
                            // Setting the text above fired the watcher against the old baseline,
                            // which could re-enable Save; this explicit disable overrides it.
                            additionalDescUpdateBtn.setEnabled(false);
                            additionalDescLayout.setVisibility(View.GONE);
                            // The label follows the value just saved: add for an empty
                            // description, change otherwise.
                            if (TextUtils.isEmpty(additionalDescription)) {
                                additionalDescChangeCancelButton.setText(getString(R.string.add));
                            } else {
                                additionalDescChangeCancelButton.setText(getString(R.string.change));
                            }
                            additionalDescChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                    R.color.button_click_text_color_selector));
                            updatingDialog.dismiss();
                            additionalDescTextView.setText(additionalDescription);
                            // The baseline moves last, after the field was reset, so the next edit
                            // compares against what the database now holds.
                            previousAdditionalDesc = additionalDescription;
                            //THEN WHEN ADDED SUCCESSFULLY, SHOW A TOAST TO TELL USER THAT THEIR DESCRIPTION HAS BEEN ADDED SUCCESSFULLY
                            Toast.makeText(getApplicationContext(), getString(R.string.description_update_success),
                                    Toast.LENGTH_SHORT).show();

                        }).addOnFailureListener(e -> {
                            updatingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });

        whatsAppChangeCancelBtn.setOnClickListener(view -> {
            // Change opens the number editor. Cancel puts the saved number back through the
            // picker, which refills the registered edit field.
            if (whatsAppChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                whatsAppChangeLayout.setVisibility(View.VISIBLE);
                whatsAppChangeCancelBtn.setText(R.string.cancel);
                whatsAppChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                // Restoring through setFullNumber also resets the picker's country, not only the
                // digits.
                newWhatsAppCCP.setFullNumber(previousWhatsAppNumber);
                whatsAppChangeLayout.setVisibility(View.GONE);
                whatsAppChangeCancelBtn.setText(R.string.change);
                whatsAppChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        newWhatsAppEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save needs non-blank digits and a full number, country code included, that
                // differs from the saved one.
                whatsAppUpdateBtn.setEnabled(!s.toString().trim().isEmpty()
                        && !newWhatsAppCCP.getFullNumberWithPlus().equals(previousWhatsAppNumber));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        whatsAppUpdateBtn.setOnClickListener(view -> {
            // The number is read with its plus and country code before validation;
            // isValidFullNumber judges country code and digits together.
            String newWhatsAppNumber = newWhatsAppCCP.getFullNumberWithPlus();

            //The function checks if the complete number (country code + mobile number) is valid
            if (!newWhatsAppCCP.isValidFullNumber()) {
                // An invalid number sets an inline error, moves focus to the field and writes
                // nothing.
                newWhatsAppEditText.setError(getString(R.string.enter_full_wts));
                newWhatsAppEditText.requestFocus();
            } else {
                updatingDialog.show();
                HashMap<String, Object> whatsAppMap = new HashMap<>();
                // First write: the listing's "ownerWhatsApp". The account holder's record under
                // "Users" is written only after this succeeds.
                whatsAppMap.put("ownerWhatsApp", newWhatsAppNumber);
                //updating the account's WhatsApp number value in 'Pbg Accounts'
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(whatsAppMap)
                        .addOnSuccessListener(unused -> {
                            // Runs after the listing write succeeded. It needs a signed-in user,
                            // because getCurrentUser() is dereferenced for the uid of the "Users"
                            // node.
                            HashMap<String, Object> whatsAppAndCountryMap = new HashMap<>();
                            whatsAppAndCountryMap.put("whatsAppNumber", newWhatsAppNumber);
                            // The value stored under "whatsAppCountryCode" is the selected
                            // country's name, as returned by getSelectedCountryName, not a dial
                            // code.
                            whatsAppAndCountryMap.put("whatsAppCountryCode", newWhatsAppCCP.getSelectedCountryName());
                            //then update the account's WhatsApp number & country name values in 'Users'
                            FirebaseDatabase.getInstance().getReference().child("Users")
                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                    .updateChildren(whatsAppAndCountryMap).addOnSuccessListener(unused1 -> {
                                        // Baseline and views change only after both writes
                                        // succeed; setFullNumber then puts the saved number back
                                        // into the picker in its normalized form.
                                        previousWhatsAppNumber = newWhatsAppNumber;
                                        whatsAppNumberTxtView.setText(newWhatsAppNumber);
                                        newWhatsAppCCP.setFullNumber(newWhatsAppNumber);
                                        whatsAppUpdateBtn.setEnabled(false);
                                        whatsAppChangeLayout.setVisibility(View.GONE);
                                        whatsAppChangeCancelBtn.setText(getString(R.string.change));
                                        whatsAppChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                                R.color.button_click_text_color_selector));
                                        updatingDialog.dismiss();
                                        Toast.makeText(PbgAccountEditActivity.this,
                                                getString(R.string.whatsapp_update_success), Toast.LENGTH_SHORT).show();
                                    }).addOnFailureListener(e -> {
                                        updatingDialog.dismiss();
                                        Toast.makeText(PbgAccountEditActivity.this,
                                                getString(R.string.whatsapp_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    });
                        }).addOnFailureListener(e -> {
                            updatingDialog.dismiss();
                            Toast.makeText(PbgAccountEditActivity.this, getString(R.string.whatsapp_not_updated) + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });

        //IF ADDITIONAL CONTACT DETAILS ARE EMPTY, THE BUTTON SHOWS "ADD", OTHERWISE "CHANGE"
        if (TextUtils.isEmpty(previousAdditionalContactDet)) {
            // Same add and change rule as the description: with nothing saved Save starts enabled,
            // otherwise it starts disabled.
            additionalContactDetChangeCancelButton.setText(R.string.add);
            additionalContactDetUpdateBtn.setEnabled(true);
        } else {
            additionalContactDetChangeCancelButton.setText(R.string.change);
            additionalContactDetUpdateBtn.setEnabled(false);
        }
        //SHOW THE EDIT LAYOUT ON "ADD"/"CHANGE", OTHERWISE CANCEL AND RESTORE THE PREVIOUS VALUE
        additionalContactDetChangeCancelButton.setOnClickListener(view -> {
            // Add and change open the editor; any other label cancels, restores the saved text and
            // sets the label from whether it is empty.
            if (additionalContactDetChangeCancelButton.getText().toString().equalsIgnoreCase(getString(R.string.add))
                    || additionalContactDetChangeCancelButton.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                additionalContactDetLayout.setVisibility(View.VISIBLE);
                additionalContactDetChangeCancelButton.setText(getString(R.string.cancel));
                additionalContactDetChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                additionalContactDetLayout.setVisibility(View.GONE);
                additionalContactDetEditText.setText(previousAdditionalContactDet);
                if (TextUtils.isEmpty(previousAdditionalContactDet)) {
                    additionalContactDetChangeCancelButton.setText(R.string.add);
                } else {
                    additionalContactDetChangeCancelButton.setText(R.string.change);
                }
                additionalContactDetChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        //MAKE 'Save' BUTTON ENABLED ONLY WHEN USER HAS ENTERED SOME ADDITIONAL CONTACT DETAILS
        //BUT DON'T ENABLE IT IF THE USER HAS ENTERED ONLY EMPTY STRINGS
        additionalContactDetEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the description watcher: with something saved, any different text
                // enables Save, including clearing it; with nothing saved, non-blank text is
                // needed.
                if (!TextUtils.isEmpty(previousAdditionalContactDet)) {
                    additionalContactDetUpdateBtn.setEnabled(!s.toString().trim().equals(previousAdditionalContactDet));
                } else {
                    additionalContactDetUpdateBtn.setEnabled(!s.toString().trim().isEmpty());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //WHEN CLICKING THE UPDATE BUTTON OF THE ADDITIONAL CONTACT DETAILS
        additionalContactDetUpdateBtn.setOnClickListener(view -> {
            // Unlike the description, the dialog opens before validation, and the empty case
            // dismisses it again with a toast instead of an inline error.
            updatingDialog.show();

            String additionalContactDetails = additionalContactDetEditText.getText().toString().trim();

            // Rejected only when both the new and the saved text are empty; an empty value over a
            // saved one is written and clears the field.
            if (TextUtils.isEmpty(additionalContactDetails) && TextUtils.isEmpty(previousAdditionalContactDet)) {
                //IF CONTACT DETAILS TEXT IS EMPTY, SHOW ERROR TOAST AND DON'T SUBMIT ANYTHING TO FIREBASE DB
                updatingDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.contact_info_empty), Toast.LENGTH_SHORT).show();
            } else {
                //IF OK, PUT THE CONTACT DETAILS IN FIREBASE DATABASE INSIDE HASHMAP OBJECT
                HashMap<String, Object> additionalContactDetMap = new HashMap<>();
                // The listing's field name is "ownerAdditionalContactInfo", so this editor writes
                // that child.
                additionalContactDetMap.put("ownerAdditionalContactInfo", additionalContactDetails);
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(additionalContactDetMap)
                        .addOnSuccessListener(unused -> {
                            //mark the additional contact details as edited under 'Edited Pubg Accounts'
                            HashMap<String, Object> employeeViewMap = new HashMap<>();
                            // The edited marker for this field uses the key
                            // "additionalContactDetails", not the listing's field name.
                            employeeViewMap.put("additionalContactDetails", "edited");
                            FirebaseDatabase.getInstance().getReference("Edited Pubg Accounts")
                                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                    .updateChildren(employeeViewMap);
                            //WHEN CONTACT DETAILS ADDED SUCCESSFULLY, DISABLE THE UPDATE BUTTON AND HIDE THE EDIT LAYOUT
                            additionalContactDetEditText.setText(additionalContactDetails);
                            additionalContactDetUpdateBtn.setEnabled(false);
                            additionalContactDetLayout.setVisibility(View.GONE);
                            if (TextUtils.isEmpty(additionalContactDetails)) {
                                additionalContactDetChangeCancelButton.setText(getString(R.string.add));
                            } else {
                                additionalContactDetChangeCancelButton.setText(getString(R.string.change));
                            }
                            additionalContactDetChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                    R.color.button_click_text_color_selector));
                            updatingDialog.dismiss();
                            additionalContactDetTextView.setText(additionalContactDetails);
                            previousAdditionalContactDet = additionalContactDetails;
                            //THEN WHEN ADDED SUCCESSFULLY, SHOW A TOAST TO TELL USER THAT THEIR CONTACT DETAILS HAVE BEEN UPDATED
                            Toast.makeText(getApplicationContext(), getString(R.string.contact_info_update_success),
                                    Toast.LENGTH_SHORT).show();
                        }).addOnFailureListener(e -> {
                            updatingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });

        //CHANGE OR CANCEL THE ACCOUNT PRICE
        priceChangeCancelButton.setOnClickListener(view -> {
            // Separate editor for an existing price; the entry panel handles a listing that has
            // none yet.
            if (priceChangeCancelButton.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                priceLayout.setVisibility(View.VISIBLE);
                priceChangeCancelButton.setText(getString(R.string.cancel));
                priceChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                priceLayout.setVisibility(View.GONE);
                finalPriceEditText.setText(previousPrice);
                priceChangeCancelButton.setText(getString(R.string.change));
                priceChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });
        //WHEN CHANGING THE ACCOUNT PRICE
        finalPriceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save needs non-blank text that differs, trimmed, from the saved price; for
                // example, with "50" saved, typing "50 " keeps Save disabled.
                finalPriceUpdateBtn.setEnabled(!s.toString().trim().isEmpty()
                        && !s.toString().trim().equals(previousPrice));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        finalPriceUpdateBtn.setOnClickListener(v -> {
            //GET THE NEW PRICE THAT THE USER HAS ENTERED
            updatingDialog.show();
            // The dialog is shown before the empty check, and that check dismisses it again with a
            // toast.
            final String price = finalPriceEditText.getText().toString().trim();
            if (TextUtils.isEmpty(price)) {
                //IF THE PRICE TEXTFIELD IS EMPTY, SHOW ERROR MESSAGE
                updatingDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.price_empty), Toast.LENGTH_SHORT).show();
            } else {
                //IF ALL IS OKAY, PROCEED WITH CHANGING THE PRICE PROPERTY FROM FIREBASE DB
                //INITIALIZING THE 'HashMap' OBJECT TO PUT INTO IT THE PRICE VALUE
                HashMap<String, Object> priceMap = new HashMap<>();
                // Only "finalPrice" is written; the currency is edited separately.
                priceMap.put("finalPrice", price);
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                        .updateChildren(priceMap).addOnSuccessListener(unused -> {
                            //INIT THESE ELEMENTS BECAUSE AFTER SUBMITTING ANY UPDATE, ALL ELEMENTS MUST GO TO INITIAL STATE
                            //AND MAKE IT WAIT FOR ANOTHER SUBMISSION IF NEEDED
                            finalPriceEditText.setText(price);
                            finalPriceUpdateBtn.setEnabled(false);
                            priceLayout.setVisibility(View.GONE);
                            priceChangeCancelButton.setText(getString(R.string.change));
                            priceChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                    R.color.button_click_text_color_selector));
                            //DISMISS THE LOADING DIALOG BOX
                            updatingDialog.dismiss();
                            priceTextView.setText(price);
                            // The baseline moves only on success. The selling radio handlers also
                            // read previousPrice, so from now on a price counts as present there.
                            previousPrice = price;
                            Toast.makeText(getApplicationContext(), getString(R.string.price_update_success),
                                    Toast.LENGTH_SHORT).show();
                        }).addOnFailureListener(e -> {
                            //IF THERE IS AN ERROR, DISMISS THE DIALOG & SHOW ERROR TOAST
                            updatingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });

        //CHANGE OR CANCEL THE ACCOUNT CURRENCY
        currencyChangeCancelButton.setOnClickListener(view -> {
            // The currency editor mirrors the price editor: change opens it, cancel restores the
            // saved currency.
            if (currencyChangeCancelButton.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                currencyLayout.setVisibility(View.VISIBLE);
                currencyChangeCancelButton.setText(getString(R.string.cancel));
                currencyChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                currencyLayout.setVisibility(View.GONE);
                currencyEditText.setText(previousCurrency);
                currencyChangeCancelButton.setText(getString(R.string.change));
                currencyChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });
        //WHEN CHANGING THE ACCOUNT CURRENCY
        currencyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only for non-blank text that differs, trimmed, from the saved
                // currency.
                currencyUpdateBtn.setEnabled(!s.toString().trim().isEmpty()
                        && !s.toString().trim().equals(previousCurrency));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currencyUpdateBtn.setOnClickListener(v -> {
            //GET THE NEW CURRENCY THAT THE USER HAS ENTERED
            updatingDialog.show();
            // The dialog opens before the empty check here too, and the empty branch dismisses it.
            final String currency = currencyEditText.getText().toString().trim();
            if (TextUtils.isEmpty(currency)) {
                //IF THE CURRENCY TEXTFIELD IS EMPTY, SHOW ERROR MESSAGE
                updatingDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.currency_empty), Toast.LENGTH_SHORT).show();
            } else {
                //IF ALL IS OKAY, PROCEED WITH CHANGING THE CURRENCY PROPERTY FROM FIREBASE DB
                //INITIALIZING THE 'HashMap' OBJECT TO PUT INTO IT THE CURRENCY VALUE
                HashMap<String, Object> currencyMap = new HashMap<>();
                // Only "currency" is written; the price is left as it is.
                currencyMap.put("currency", currency);
                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                        .updateChildren(currencyMap).addOnSuccessListener(unused -> {
                            //INIT THESE ELEMENTS BECAUSE AFTER SUBMITTING ANY UPDATE, ALL ELEMENTS MUST GO TO INITIAL STATE
                            //AND MAKE IT WAIT FOR ANOTHER SUBMISSION IF NEEDED
                            currencyEditText.setText(currency);
                            currencyUpdateBtn.setEnabled(false);
                            currencyLayout.setVisibility(View.GONE);
                            currencyChangeCancelButton.setText(getString(R.string.change));
                            currencyChangeCancelButton.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                    R.color.button_click_text_color_selector));
                            //DISMISS THE LOADING DIALOG BOX
                            updatingDialog.dismiss();
                            currencyTextView.setText(currency);
                            // The baseline moves only on success, keeping Cancel and the watcher
                            // in line with the database.
                            previousCurrency = currency;
                            Toast.makeText(getApplicationContext(), getString(R.string.currency_update_success),
                                    Toast.LENGTH_SHORT).show();
                        }).addOnFailureListener(e -> {
                            //IF THERE IS AN ERROR, DISMISS THE DIALOG & SHOW ERROR TOAST
                            updatingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });

        //rating picker
        String ratingToShow = pbgMobileAccountToEdit.getRating();
        // The stored rating is shown as text and also looked up in ratingValues, and the picker
        // starts on its index.
        ratingTextView.setText(ratingToShow);
        ratingNumberPicker.setMinValue(0);
        ratingNumberPicker.setMaxValue(9);
        // Picker positions 0 to 9 map to these labels in order: the minimum 0 and maximum 9 match
        // the ten entries, and the label at the chosen index is what gets stored.
        final String[] ratingValues = {"Bronze", "Silver", "Gold", "Platinum", "Diamond", "Crown",
                "Ace", "Ace Master", "Ace Dominator", "!Conqueror!"};
        ratingNumberPicker.setDisplayedValues(ratingValues);
        // The stored rating must equal one of these entries exactly to be found; for example,
        // "Gold" gives index 2.
        positionOfAccountRating = Arrays.asList(ratingValues).indexOf(ratingToShow);
        ratingNumberPicker.setValue(positionOfAccountRating);
        ratingChangeCancelBtn.setOnClickListener(view -> {
            // Compares with two literal labels, ignoring case, rather than with R.string.change,
            // so this toggle opens only while the button shows one of those exact texts.
            if (ratingChangeCancelBtn.getText().toString().equalsIgnoreCase("change")
                    || ratingChangeCancelBtn.getText().toString().equalsIgnoreCase("تعديل")) {
                ratingLayout.setVisibility(View.VISIBLE);
                ratingChangeCancelBtn.setText(getString(R.string.cancel));
                ratingChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                // Cancel moves the picker back to the saved index and hides the editor.
                ratingNumberPicker.setValue(positionOfAccountRating);
                ratingLayout.setVisibility(View.GONE);
                ratingChangeCancelBtn.setText(getString(R.string.change));
                ratingChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        // Update is enabled only while the picker sits on a different index than the saved one;
        // scrolling back to it disables Update again.
        ratingNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                ratingUpdateBtn.setEnabled(newVal != positionOfAccountRating));

        ratingUpdateBtn.setOnClickListener(view -> {
            // The index is read when Update is pressed and captured for the success listener; for
            // example, position 6 stores "Ace".
            updatingDialog.show();
            //here, getValue() returns the current position of the NumericPicker value, we will have the value's
            //possition of the ratingValues array so we can update the rating in the database
            int setRatingPos = ratingNumberPicker.getValue();
            //here we have the name of the rating which we will update in the database
            String ratingResult = ratingValues[setRatingPos];
            HashMap<String, Object> ratingMap = new HashMap<>();
            // The label string is stored under "rating", not the index, so the database value does
            // not depend on picker positions.
            ratingMap.put("rating", ratingResult);
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                    .updateChildren(ratingMap).addOnSuccessListener(unused -> {
                        ratingNumberPicker.setValue(setRatingPos);
                        ratingTextView.setText(ratingResult);
                        // The saved index moves only on success, so Cancel and the picker listener
                        // then compare against the new rating.
                        positionOfAccountRating = setRatingPos;
                        ratingUpdateBtn.setEnabled(false);
                        ratingLayout.setVisibility(View.GONE);
                        ratingChangeCancelBtn.setText(getString(R.string.change));
                        ratingChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                R.color.button_click_text_color_selector));
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.rating_update_success), Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
        });

        //Account lvl
        accLvl = pbgMobileAccountToEdit.getAccountLevel();
        accountLvlTextView.setText(String.valueOf(accLvl));
        // Account levels range from 1 to 100, and the saved level seeds the picker.
        accountLvlNumberPicker.setMinValue(1);
        accountLvlNumberPicker.setMaxValue(100);
        accountLvlNumberPicker.setValue(accLvl);
        accountLvlChangeCancelBtn.setOnClickListener(view -> {
            // The same two literal labels as the rating toggle decide whether this click opens or
            // cancels.
            if (accountLvlChangeCancelBtn.getText().toString().equalsIgnoreCase("change")
                    || accountLvlChangeCancelBtn.getText().toString().equalsIgnoreCase("تعديل")) {
                accountLvlLayout.setVisibility(View.VISIBLE);
                accountLvlChangeCancelBtn.setText(getString(R.string.cancel));
                accountLvlChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                // Cancel resets the picker to the saved level and hides the editor.
                accountLvlNumberPicker.setValue(accLvl);
                accountLvlLayout.setVisibility(View.GONE);
                accountLvlChangeCancelBtn.setText(getString(R.string.change));
                accountLvlChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        // Update is enabled only while the picker differs from accLvl.
        accountLvlNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                accountLvlUpdateBtn.setEnabled(newVal != accLvl));

        accountLvlUpdateBtn.setOnClickListener(view -> {
            updatingDialog.show();
            final int setNewLevel = accountLvlNumberPicker.getValue();
            HashMap<String, Object> accountLvlMap = new HashMap<>();
            // Stored as an int under "accountLevel", not as a string; for example, picker value 42
            // writes 42, and the view then shows "42".
            accountLvlMap.put("accountLevel", setNewLevel);
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                    .updateChildren(accountLvlMap).addOnSuccessListener(unused -> {
                        accountLvlTextView.setText(String.valueOf(setNewLevel));
                        accountLvlNumberPicker.setValue(setNewLevel);
                        // accLvl follows the database only after success, so after a failed write
                        // Cancel restores the last saved level.
                        accLvl = setNewLevel;
                        accountLvlUpdateBtn.setEnabled(false);
                        accountLvlLayout.setVisibility(View.GONE);
                        accountLvlChangeCancelBtn.setText(getString(R.string.change));
                        accountLvlChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                R.color.button_click_text_color_selector));
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.account_lvl_update_success), Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
        });

        //rp level
        rpLevel = pbgMobileAccountToEdit.getRpLevel();
        rpLvlTextView.setText(String.valueOf(rpLevel));
        // RP levels use the same 1 to 100 range and the same picker pattern as the account level.
        rpLvlNumberPicker.setMinValue(1);
        rpLvlNumberPicker.setMaxValue(100);
        rpLvlNumberPicker.setValue(rpLevel);
        rpLvlChangeCancelBtn.setOnClickListener(view -> {
            // Unlike the rating and account-level toggles, this one compares with R.string.change.
            if (rpLvlChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                rpLvlLayout.setVisibility(View.VISIBLE);
                rpLvlChangeCancelBtn.setText(getString(R.string.cancel));
                rpLvlChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                rpLvlNumberPicker.setValue(rpLevel);
                rpLvlLayout.setVisibility(View.GONE);
                rpLvlChangeCancelBtn.setText(getString(R.string.change));
                rpLvlChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        rpLvlNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                rpLvlUpdateBtn.setEnabled(newVal != rpLevel));

        rpLvlUpdateBtn.setOnClickListener(view -> {
            updatingDialog.show();
            final int setNewRpLevel = rpLvlNumberPicker.getValue();
            HashMap<String, Object> rpLvlMap = new HashMap<>();
            // Stored as an int under "rpLevel"; rpLevel itself is updated only after success.
            rpLvlMap.put("rpLevel", setNewRpLevel);
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                    .updateChildren(rpLvlMap).addOnSuccessListener(unused -> {
                        rpLvlTextView.setText(String.valueOf(setNewRpLevel));
                        rpLvlNumberPicker.setValue(setNewRpLevel);
                        rpLevel = setNewRpLevel;
                        rpLvlUpdateBtn.setEnabled(false);
                        rpLvlLayout.setVisibility(View.GONE);
                        rpLvlChangeCancelBtn.setText(getString(R.string.change));
                        rpLvlChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                R.color.button_click_text_color_selector));
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.rp_lvl_update_success), Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
        });

        // Elite seasons
        //the checkboxes and their season names, in the same order
        List<CheckBox> checkboxes = new ArrayList<>();
        // The checkbox list and seasonNames are parallel: index 0 is Season 2 through index 17 for
        // Season 19, then 18 to 32 hold C1S1 to C5S15. Every loop below depends on this order; for
        // example, Season 7 sits at index 5, which is 7 - 2.
        checkboxes.add(season2CheckBox);
        checkboxes.add(season3CheckBox);
        checkboxes.add(season4CheckBox);
        checkboxes.add(season5CheckBox);
        checkboxes.add(season6CheckBox);
        checkboxes.add(season7CheckBox);
        checkboxes.add(season8CheckBox);
        checkboxes.add(season9CheckBox);
        checkboxes.add(season10CheckBox);
        checkboxes.add(season11CheckBox);
        checkboxes.add(season12CheckBox);
        checkboxes.add(season13CheckBox);
        checkboxes.add(season14CheckBox);
        checkboxes.add(season15CheckBox);
        checkboxes.add(season16CheckBox);
        checkboxes.add(season17CheckBox);
        checkboxes.add(season18CheckBox);
        checkboxes.add(season19CheckBox);
        // The chapter seasons start at index 18, right after the 18 numbered seasons.
        checkboxes.add(c1s1CheckBox);
        checkboxes.add(c1s2CheckBox);
        checkboxes.add(c1s3CheckBox);
        checkboxes.add(c2s4CheckBox);
        checkboxes.add(c2s5CheckBox);
        checkboxes.add(c2s6CheckBox);
        checkboxes.add(c3s7CheckBox);
        checkboxes.add(c3s8CheckBox);
        checkboxes.add(c3s9CheckBox);
        checkboxes.add(c4s10CheckBox);
        checkboxes.add(c4s11CheckBox);
        checkboxes.add(c4s12CheckBox);
        checkboxes.add(c5s13CheckBox);
        checkboxes.add(c5s14CheckBox);
        checkboxes.add(c5s15CheckBox);
        // The names must match the stored strings exactly, because they are looked up with
        // contains on the saved list.
        List<String> seasonNames = Arrays.asList("Season 2", "Season 3", "Season 4",
                "Season 5", "Season 6", "Season 7", "Season 8", "Season 9", "Season 10", "Season 11",
                "Season 12", "Season 13", "Season 14", "Season 15", "Season 16", "Season 17", "Season 18",
                "Season 19", "C1S1", "C1S2", "C1S3", "C2S4", "C2S5", "C2S6", "C3S7", "C3S8", "C3S9",
                "C4S10", "C4S11", "C4S12", "C5S13", "C5S14", "C5S15");
        //If elite season strings list is available let's join its item & display them in view mode
        if (pbgMobileAccountToEdit.getRpPurchasedSeasons() != null) {
            // The listing's own list becomes the baseline, replacing the empty list created
            // earlier.
            previousRpPurchasedSeasons = pbgMobileAccountToEdit.getRpPurchasedSeasons();
            // Shown joined with ", "; for example, ["Season 2", "C1S1"] reads "Season 2, C1S1".
            String seasonsDefaultStr = TextUtils.join(", ", previousRpPurchasedSeasons);
            eliteRpSeasonsTextView.setText(seasonsDefaultStr);
            //here let's make the eliteRpSeasonsBtn display "Change" and not "ADD"
            eliteRpSeasonsChangeCancelBtn.setText(R.string.change);

            //check each checkbox whose season the account already has
            for (int i = 2; i <= 19; i++) {
                // A numbered season maps by arithmetic: Season i goes to box i - 2.
                String seasonToCompare = "Season " + i;
                if (previousRpPurchasedSeasons.contains(seasonToCompare)) {
                    checkboxes.get(i - 2).setChecked(true);
                }
            }
            // Chapter seasons have no arithmetic mapping, so each name is paired with its fixed
            // index by hand.
            if (previousRpPurchasedSeasons.contains("C1S1")) {
                checkboxes.get(18).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C1S2")) {
                checkboxes.get(19).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C1S3")) {
                checkboxes.get(20).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C2S4")) {
                checkboxes.get(21).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C2S5")) {
                checkboxes.get(22).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C2S6")) {
                checkboxes.get(23).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C3S7")) {
                checkboxes.get(24).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C3S8")) {
                checkboxes.get(25).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C3S9")) {
                checkboxes.get(26).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C4S10")) {
                checkboxes.get(27).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C4S11")) {
                checkboxes.get(28).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C4S12")) {
                checkboxes.get(29).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C5S13")) {
                checkboxes.get(30).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C5S14")) {
                checkboxes.get(31).setChecked(true);
            }
            if (previousRpPurchasedSeasons.contains("C5S15")) {
                checkboxes.get(32).setChecked(true);
            }
        } else {
            //if there are no elite seasons, make the button display "ADD"
            eliteRpSeasonsChangeCancelBtn.setText(R.string.add);
        }

        //WHEN CLICKING THE ADD OR CHANGE BTN
        eliteRpSeasonsChangeCancelBtn.setOnClickListener(view -> {
            // Add and change both open the checkbox panel. Any other label is cancel, which resets
            // every box to the saved list.
            if (eliteRpSeasonsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))
                    || eliteRpSeasonsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.add))) {
                eliteRpSeasonsLayout.setVisibility(View.VISIBLE);
                eliteRpSeasonsChangeCancelBtn.setText(getString(R.string.cancel));
                eliteRpSeasonsChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
            } else {
                //here, reverse all the previous selection values by manually checking or unchecking the checkboxes
                //based on the values stored in the previousRpPurchasedSeasons list
                if (previousRpPurchasedSeasons != null) {
                    // Each setChecked here that changes a box fires that box's listener, which
                    // recomputes the Update button while the boxes are being reset.
                    for (int i = 2; i <= 19; i++) {
                        String seasonToCompare = "Season " + i;
                        checkboxes.get(i - 2).setChecked(previousRpPurchasedSeasons.contains(seasonToCompare));
                    }
                    // Chapter boxes are reset by their fixed indexes, matching the order of
                    // seasonNames.
                    checkboxes.get(18).setChecked(previousRpPurchasedSeasons.contains("C1S1"));
                    checkboxes.get(19).setChecked(previousRpPurchasedSeasons.contains("C1S2"));
                    checkboxes.get(20).setChecked(previousRpPurchasedSeasons.contains("C1S3"));
                    checkboxes.get(21).setChecked(previousRpPurchasedSeasons.contains("C2S4"));
                    checkboxes.get(22).setChecked(previousRpPurchasedSeasons.contains("C2S5"));
                    checkboxes.get(23).setChecked(previousRpPurchasedSeasons.contains("C2S6"));
                    checkboxes.get(24).setChecked(previousRpPurchasedSeasons.contains("C3S7"));
                    checkboxes.get(25).setChecked(previousRpPurchasedSeasons.contains("C3S8"));
                    checkboxes.get(26).setChecked(previousRpPurchasedSeasons.contains("C3S9"));
                    checkboxes.get(27).setChecked(previousRpPurchasedSeasons.contains("C4S10"));
                    checkboxes.get(28).setChecked(previousRpPurchasedSeasons.contains("C4S11"));
                    checkboxes.get(29).setChecked(previousRpPurchasedSeasons.contains("C4S12"));
                    checkboxes.get(30).setChecked(previousRpPurchasedSeasons.contains("C5S13"));
                    checkboxes.get(31).setChecked(previousRpPurchasedSeasons.contains("C5S14"));
                    checkboxes.get(32).setChecked(previousRpPurchasedSeasons.contains("C5S15"));
                }

                //finally hide the checkbox layout and return the button text to its state before the user clicks it
                eliteRpSeasonsLayout.setVisibility(View.GONE);
                // The label after cancel depends on whether any season is saved.
                if (!previousRpPurchasedSeasons.isEmpty()) {
                    eliteRpSeasonsChangeCancelBtn.setText(getString(R.string.change));
                } else {
                    eliteRpSeasonsChangeCancelBtn.setText(getString(R.string.add));
                }
                eliteRpSeasonsChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        //WHEN SELECTING MULTIPLE ELITE SEASONS
        for (int i = 0; i < checkboxes.size(); i++) {
            // index is copied for the lambda so each listener knows which season it toggles,
            // looked up through seasonNames.
            final int index = i;
            checkboxes.get(i).setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The selection is rebuilt from all boxes, in the canonical order, on every
                // change, so it can be compared with the saved list as a whole.
                List<String> seasonsList = new ArrayList<>();
                //first add all the checked checkboxes into the seasonsList, then check for equality
                if (isChecked) {
                    // Boxes 0 to 17 become "Season 2" to "Season 19" by adding 2 to k.
                    for (int k = 0; k < 18; k++) {
                        if (checkboxes.get(k).isChecked()) {
                            seasonsList.add("Season " + (k + 2));
                        }
                    }
                    // List.equals compares order as well as content, so the saved list has to be
                    // in this same order for an unchanged selection to disable Update; lists saved
                    // from this screen are.
                    if (checkboxes.get(18).isChecked()) seasonsList.add("C1S1");
                    if (checkboxes.get(19).isChecked()) seasonsList.add("C1S2");
                    if (checkboxes.get(20).isChecked()) seasonsList.add("C1S3");
                    if (checkboxes.get(21).isChecked()) seasonsList.add("C2S4");
                    if (checkboxes.get(22).isChecked()) seasonsList.add("C2S5");
                    if (checkboxes.get(23).isChecked()) seasonsList.add("C2S6");
                    if (checkboxes.get(24).isChecked()) seasonsList.add("C3S7");
                    if (checkboxes.get(25).isChecked()) seasonsList.add("C3S8");
                    if (checkboxes.get(26).isChecked()) seasonsList.add("C3S9");
                    if (checkboxes.get(27).isChecked()) seasonsList.add("C4S10");
                    if (checkboxes.get(28).isChecked()) seasonsList.add("C4S11");
                    if (checkboxes.get(29).isChecked()) seasonsList.add("C4S12");
                    if (checkboxes.get(30).isChecked()) seasonsList.add("C5S13");
                    if (checkboxes.get(31).isChecked()) seasonsList.add("C5S14");
                    if (checkboxes.get(32).isChecked()) seasonsList.add("C5S15");
                    //Means the user has selected a new season that does not exist
                    if (!previousRpPurchasedSeasons.contains(seasonNames.get(index))) {
                        // Checking a season the account lacks is always a change, so Update turns
                        // on without comparing lists.
                        eliteRpSeasonsUpdateBtn.setEnabled(true);
                    } else {
                        //The user selected a season that exists in the user's account; enable only if the selection differs
                        eliteRpSeasonsUpdateBtn.setEnabled(!seasonsList.equals(previousRpPurchasedSeasons));
                    }
                } else {
                    // Unchecking rebuilds the remaining selection the same way. Unchecking a saved
                    // season always enables Update; unchecking an unsaved one enables it only if
                    // the rest still differs. For example, with [Season 2] saved, checking Season
                    // 3 and then unchecking it leaves [Season 2], so Update turns off.
                    for (int k = 0; k < 18; k++) {
                        if (checkboxes.get(k).isChecked()) {
                            seasonsList.add("Season " + (k + 2));
                        }
                    }
                    if (checkboxes.get(18).isChecked()) seasonsList.add("C1S1");
                    if (checkboxes.get(19).isChecked()) seasonsList.add("C1S2");
                    if (checkboxes.get(20).isChecked()) seasonsList.add("C1S3");
                    if (checkboxes.get(21).isChecked()) seasonsList.add("C2S4");
                    if (checkboxes.get(22).isChecked()) seasonsList.add("C2S5");
                    if (checkboxes.get(23).isChecked()) seasonsList.add("C2S6");
                    if (checkboxes.get(24).isChecked()) seasonsList.add("C3S7");
                    if (checkboxes.get(25).isChecked()) seasonsList.add("C3S8");
                    if (checkboxes.get(26).isChecked()) seasonsList.add("C3S9");
                    if (checkboxes.get(27).isChecked()) seasonsList.add("C4S10");
                    if (checkboxes.get(28).isChecked()) seasonsList.add("C4S11");
                    if (checkboxes.get(29).isChecked()) seasonsList.add("C4S12");
                    if (checkboxes.get(30).isChecked()) seasonsList.add("C5S13");
                    if (checkboxes.get(31).isChecked()) seasonsList.add("C5S14");
                    if (checkboxes.get(32).isChecked()) seasonsList.add("C5S15");
                    //Means the user has deselected a season that exists in the user's account
                    if (previousRpPurchasedSeasons.contains(seasonNames.get(index))) {
                        //Then enable the update btn because we have a modification in the user's seasons selection
                        eliteRpSeasonsUpdateBtn.setEnabled(true);
                    } else {
                        //the deselected season is not in the account; enable only if the selection still differs
                        eliteRpSeasonsUpdateBtn.setEnabled(!seasonsList.equals(previousRpPurchasedSeasons));
                    }
                }
            });
        }

        //WHEN CLICKING ON UPDATE BTN
        eliteRpSeasonsUpdateBtn.setOnClickListener(view -> {
            // The list to store is rebuilt from the boxes in the same canonical order the
            // listeners use.
            updatingDialog.show();
            List<String> seasonsList = new ArrayList<>();
            for (int i = 2; i <= 19; i++) {
                if (checkboxes.get(i - 2).isChecked()) {
                    seasonsList.add("Season " + i);
                }
            }
            if (checkboxes.get(18).isChecked()) seasonsList.add("C1S1");
            if (checkboxes.get(19).isChecked()) seasonsList.add("C1S2");
            if (checkboxes.get(20).isChecked()) seasonsList.add("C1S3");
            if (checkboxes.get(21).isChecked()) seasonsList.add("C2S4");
            if (checkboxes.get(22).isChecked()) seasonsList.add("C2S5");
            if (checkboxes.get(23).isChecked()) seasonsList.add("C2S6");
            if (checkboxes.get(24).isChecked()) seasonsList.add("C3S7");
            if (checkboxes.get(25).isChecked()) seasonsList.add("C3S8");
            if (checkboxes.get(26).isChecked()) seasonsList.add("C3S9");
            if (checkboxes.get(27).isChecked()) seasonsList.add("C4S10");
            if (checkboxes.get(28).isChecked()) seasonsList.add("C4S11");
            if (checkboxes.get(29).isChecked()) seasonsList.add("C4S12");
            if (checkboxes.get(30).isChecked()) seasonsList.add("C5S13");
            if (checkboxes.get(31).isChecked()) seasonsList.add("C5S14");
            if (checkboxes.get(32).isChecked()) seasonsList.add("C5S15");
            HashMap<String, Object> rpPurchasedSeasonsMap = new HashMap<>();
            // The whole list replaces "rpPurchasedSeasons"; an empty selection writes an empty
            // list.
            rpPurchasedSeasonsMap.put("rpPurchasedSeasons", seasonsList);
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(rpPurchasedSeasonsMap)
                    .addOnSuccessListener(unused -> {
                        // The view shows the saved selection joined with ", ".
                        String seasonsStr = TextUtils.join(", ", seasonsList);
                        eliteRpSeasonsTextView.setText(seasonsStr);

                        //make the new item checked to be shown in the UI when clicking 'CHANGE' button
                        for (int i = 2; i <= 19; i++) {
                            // Re-checking a box that is already checked does not change its state,
                            // so its listener does not fire.
                            String seasonToCompare = "Season " + i;
                            if (seasonsList.contains(seasonToCompare)) {
                                checkboxes.get(i - 2).setChecked(true);
                            }
                        }
                        if (seasonsList.contains("C1S1")) {
                            checkboxes.get(18).setChecked(true);
                        }
                        if (seasonsList.contains("C1S2")) {
                            checkboxes.get(19).setChecked(true);
                        }
                        if (seasonsList.contains("C1S3")) {
                            checkboxes.get(20).setChecked(true);
                        }
                        if (seasonsList.contains("C2S4")) {
                            checkboxes.get(21).setChecked(true);
                        }
                        if (seasonsList.contains("C2S5")) {
                            checkboxes.get(22).setChecked(true);
                        }
                        if (seasonsList.contains("C2S6")) {
                            checkboxes.get(23).setChecked(true);
                        }
                        if (seasonsList.contains("C3S7")) {
                            checkboxes.get(24).setChecked(true);
                        }
                        if (seasonsList.contains("C3S8")) {
                            checkboxes.get(25).setChecked(true);
                        }
                        if (seasonsList.contains("C3S9")) {
                            checkboxes.get(26).setChecked(true);
                        }
                        if (seasonsList.contains("C4S10")) {
                            checkboxes.get(27).setChecked(true);
                        }
                        if (seasonsList.contains("C4S11")) {
                            checkboxes.get(28).setChecked(true);
                        }
                        if (seasonsList.contains("C4S12")) {
                            checkboxes.get(29).setChecked(true);
                        }
                        if (seasonsList.contains("C5S13")) {
                            checkboxes.get(30).setChecked(true);
                        }
                        if (seasonsList.contains("C5S14")) {
                            checkboxes.get(31).setChecked(true);
                        }
                        if (seasonsList.contains("C5S15")) {
                            checkboxes.get(32).setChecked(true);
                        }
                        //the new season list becomes the previous list
                        previousRpPurchasedSeasons = seasonsList;
                        // The saved list is now the baseline; Update is disabled, and the label
                        // becomes change or add depending on whether that list is empty.
                        eliteRpSeasonsUpdateBtn.setEnabled(false);
                        eliteRpSeasonsLayout.setVisibility(View.GONE);
                        if (!previousRpPurchasedSeasons.isEmpty()) {
                            eliteRpSeasonsChangeCancelBtn.setText(getString(R.string.change));
                        } else {
                            eliteRpSeasonsChangeCancelBtn.setText(R.string.add);
                        }
                        eliteRpSeasonsChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                R.color.button_click_text_color_selector));
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.rp_seasons_update_success),
                                Toast.LENGTH_SHORT).show();

                    }).addOnFailureListener(e -> {
                        updatingDialog.dismiss();
                        // Failures show only the exception message, without a prefix string.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
        });

        //Weapons
        //But first, display the selected weapon skins that the account already has
        if (pbgMobileAccountToEdit.getWeaponsSkins() != null) {
            // The stored weapon entries become the baseline and are joined with ", " so each skin
            // can be found by substring.
            previousWeaponsSkins = pbgMobileAccountToEdit.getWeaponsSkins();
            String weaponsStr = TextUtils.join(", ", previousWeaponsSkins);
            weaponsTextView.setText(weaponsStr);
            weaponsChangeCancelBtn.setText(R.string.change);

            // For each skin found, its flag is set to checked and its level is cut from the joined
            // string, from the skin name to the next comma or the end. In "Glacier M416 - Lv.1
            // Basic Appearance, Pharaoh M24 - Lv.1 Basic Appearance", startPos is 0 and endPos 36,
            // giving the first entry.
            if (weaponsStr.contains("Glacier M416")) {
                isSnowM4Checked = "checked";
                int startPos = weaponsStr.indexOf("Glacier M416");
                int endPos = weaponsStr.indexOf(",", startPos);
                // No comma after the name means this is the last entry, so the level runs to the
                // end of the string.
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedSnowM4Level = weaponsStr.substring(startPos, endPos);
            }
            // The Fool M416 uses the same extraction. Flags of skins that are not found stay "",
            // which the Update handler treats like unchecked.
            if (weaponsStr.contains("The Fool M416")) {
                isFoolM4Checked = "checked";
                int startPos = weaponsStr.indexOf("The Fool M416");
                int endPos = weaponsStr.indexOf(",", startPos);
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedFoolM4Level = weaponsStr.substring(startPos, endPos);
            }
            if (weaponsStr.contains("Lizard Roar M416")) {
                isLizardM4Checked = "checked";
                int startPos = weaponsStr.indexOf("Lizard Roar M416");
                int endPos = weaponsStr.indexOf(",", startPos);
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedLizardM4Level = weaponsStr.substring(startPos, endPos);
            }
            if (weaponsStr.contains("Jack-O-Lantern AKM")) {
                isJackAkmChecked = "checked";
                int startPos = weaponsStr.indexOf("Jack-O-Lantern AKM");
                int endPos = weaponsStr.indexOf(",", startPos);
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedJackAkmLevel = weaponsStr.substring(startPos, endPos);
            }
            // "Glacier M416" and "Glacier AKM" are different substrings, so each search finds only
            // its own entry.
            if (weaponsStr.contains("Glacier AKM")) {
                isGlacierAkmChecked = "checked";
                int startPos = weaponsStr.indexOf("Glacier AKM");
                int endPos = weaponsStr.indexOf(",", startPos);
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedGlacierAkmLevel = weaponsStr.substring(startPos, endPos);
            }
            if (weaponsStr.contains("Pharaoh M24")) {
                isPharaohM24Checked = "checked";
                int startPos = weaponsStr.indexOf("Pharaoh M24");
                int endPos = weaponsStr.indexOf(",", startPos);
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedPharaohM24Level = weaponsStr.substring(startPos, endPos);
            }

            // Mauve Avenger AWM follows the same name-to-comma extraction.
            if (weaponsStr.contains("Mauve Avenger AWM")) {
                isMauveAwmChecked = "checked";
                int startPos = weaponsStr.indexOf("Mauve Avenger AWM");
                int endPos = weaponsStr.indexOf(",", startPos);
                if (endPos == -1) {
                    endPos = weaponsStr.length();
                }
                selectedMauveAwmLevel = weaponsStr.substring(startPos, endPos);
            }
        } else {
            // With no stored skins the baseline stays the empty list and the button reads add.
            weaponsChangeCancelBtn.setText(R.string.add);
        }
        //setting their adapter
        //weapon skins
        weaponSkinsCarousel.setTransformer(new FlatMerryGoRoundTransformer());
        // Same infinite, snapping carousel as the screenshots.
        weaponSkinsCarousel.setInfinite(true);
        weaponSkinsCarousel.setScrollingAlignToViews(true);
        // A null item animator turns off RecyclerView change animations when items rebind.
        weaponSkinsCarousel.setItemAnimator(null);
        // The adapter receives this activity and the saved entries, and is built before any
        // broadcast can arrive.
        weaponsCarouselAdapter = new SellAccountWeaponsCarouselAdapter(PbgAccountEditActivity.this,
                previousWeaponsSkins, "PbgAccountEditActivity");
        weaponSkinsCarousel.setAdapter(weaponsCarouselAdapter);
        weaponsCarouselAdapter.notifyDataSetChanged();

        //WEAPONS BUTTONS LISTENERS
        weaponsChangeCancelBtn.setOnClickListener(view -> {
            if (weaponsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))
                    || weaponsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.add))) {
                // The panel is shown first; the scroll is then posted with a 500 ms delay, giving
                // layout time to measure the panel before pageScroll runs.
                weaponsLayout.setVisibility(View.VISIBLE);
                weaponsChangeCancelBtn.setText(getString(R.string.cancel));
                weaponsChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
                new Handler().postDelayed(() -> scrollView.pageScroll(View.FOCUS_DOWN), 500);
                // The carousel jumps to the adapter position of the first saved skin: 0 Glacier
                // M416, 1 The Fool M416, 2 Lizard Roar M416, 3 Jack-O-Lantern AKM, 4 Glacier AKM,
                // 5 Pharaoh M24, 6 Mauve Avenger AWM.
                if (!previousWeaponsSkins.isEmpty()) {
                    if (previousWeaponsSkins.get(0).contains("Glacier M416")) {
                        weaponSkinsCarousel.scrollToPosition(0);
                    }
                    if (previousWeaponsSkins.get(0).contains("The Fool M416")) {
                        weaponSkinsCarousel.scrollToPosition(1);
                    }
                    if (previousWeaponsSkins.get(0).contains("Lizard Roar M416")) {
                        weaponSkinsCarousel.scrollToPosition(2);
                    }
                    if (previousWeaponsSkins.get(0).contains("Jack-O-Lantern AKM")) {
                        weaponSkinsCarousel.scrollToPosition(3);
                    }
                    if (previousWeaponsSkins.get(0).contains("Glacier AKM")) {
                        weaponSkinsCarousel.scrollToPosition(4);
                    }
                    if (previousWeaponsSkins.get(0).contains("Pharaoh M24")) {
                        weaponSkinsCarousel.scrollToPosition(5);
                    }
                    if (previousWeaponsSkins.get(0).contains("Mauve Avenger AWM")) {
                        weaponSkinsCarousel.scrollToPosition(6);
                    }
                }
            } else {
                // Cancel rebuilds every flag and level from the saved entries, this time setting
                // "unChecked" for skins that are not saved, so choices made in the carousel are
                // discarded.
                String weaponsStr = TextUtils.join(", ", previousWeaponsSkins);
                weaponsTextView.setText(weaponsStr);

                if (weaponsStr.contains("Glacier M416")) {
                    isSnowM4Checked = "checked";
                    int startPos = weaponsStr.indexOf("Glacier M416");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedSnowM4Level = weaponsStr.substring(startPos, endPos);
                } else {
                    // An explicit "unChecked" replaces whatever a broadcast set; the Update
                    // handler and checkForCurrentlySelectedWeapons count only "checked".
                    isSnowM4Checked = "unChecked";
                }
                if (weaponsStr.contains("The Fool M416")) {
                    isFoolM4Checked = "checked";
                    int startPos = weaponsStr.indexOf("The Fool M416");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedFoolM4Level = weaponsStr.substring(startPos, endPos);
                } else {
                    isFoolM4Checked = "unChecked";
                }
                if (weaponsStr.contains("Lizard Roar M416")) {
                    isLizardM4Checked = "checked";
                    int startPos = weaponsStr.indexOf("Lizard Roar M416");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedLizardM4Level = weaponsStr.substring(startPos, endPos);
                } else {
                    isLizardM4Checked = "unChecked";
                }
                if (weaponsStr.contains("Jack-O-Lantern AKM")) {
                    isJackAkmChecked = "checked";
                    int startPos = weaponsStr.indexOf("Jack-O-Lantern AKM");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedJackAkmLevel = weaponsStr.substring(startPos, endPos);
                } else {
                    isJackAkmChecked = "unChecked";
                }
                if (weaponsStr.contains("Glacier AKM")) {
                    isGlacierAkmChecked = "checked";
                    int startPos = weaponsStr.indexOf("Glacier AKM");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedGlacierAkmLevel = weaponsStr.substring(startPos, endPos);
                } else {
                    isGlacierAkmChecked = "unChecked";
                }
                if (weaponsStr.contains("Pharaoh M24")) {
                    isPharaohM24Checked = "checked";
                    int startPos = weaponsStr.indexOf("Pharaoh M24");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedPharaohM24Level = weaponsStr.substring(startPos, endPos);
                } else {
                    isPharaohM24Checked = "unChecked";
                }
                if (weaponsStr.contains("Mauve Avenger AWM")) {
                    isMauveAwmChecked = "checked";
                    int startPos = weaponsStr.indexOf("Mauve Avenger AWM");
                    int endPos = weaponsStr.indexOf(",", startPos);
                    if (endPos == -1) {
                        endPos = weaponsStr.length();
                    }
                    selectedMauveAwmLevel = weaponsStr.substring(startPos, endPos);
                } else {
                    isMauveAwmChecked = "unChecked";
                }

                //make the carousel display the previous weapons skins again
                weaponsCarouselAdapter = new SellAccountWeaponsCarouselAdapter(PbgAccountEditActivity.this,
                        previousWeaponsSkins, "PbgAccountEditActivity");
                // A fresh adapter over the saved list resets the carousel's items to the saved
                // selection.
                weaponSkinsCarousel.setAdapter(weaponsCarouselAdapter);

                weaponsUpdateBtn.setEnabled(false);
                weaponsLayout.setVisibility(View.GONE);
                // After cancel the label is change when any skin is saved, otherwise add.
                if (!previousWeaponsSkins.isEmpty()) {
                    weaponsChangeCancelBtn.setText(getString(R.string.change));
                } else {
                    weaponsChangeCancelBtn.setText(getString(R.string.add));
                }
                weaponsChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        //WHEN CLICKING THE UPDATE BUTTON AFTER CHOOSING THE PROPER WEAPONS
        weaponsUpdateBtn.setOnClickListener(view -> {
            updatingDialog.show();
            //here let's add the selected weapons selection in an array
            List<String> selectedWeaponsSkins = new ArrayList<>();
            // Entries are collected in a fixed order, Glacier M416 through Mauve Avenger AWM, each
            // as its current level string; checkForCurrentlySelectedWeapons uses the same order.
            if (isSnowM4Checked.equals("checked")) {
                selectedWeaponsSkins.add(selectedSnowM4Level);
            }
            if (isFoolM4Checked.equals("checked")) {
                selectedWeaponsSkins.add(selectedFoolM4Level);
            }
            if (isLizardM4Checked.equals("checked")) {
                selectedWeaponsSkins.add(selectedLizardM4Level);
            }
            if (isJackAkmChecked.equals("checked")) {
                selectedWeaponsSkins.add(selectedJackAkmLevel);
            }
            if (isGlacierAkmChecked.equals("checked")) {
                selectedWeaponsSkins.add(selectedGlacierAkmLevel);
            }
            if (isPharaohM24Checked.equals("checked")) {
                selectedWeaponsSkins.add(selectedPharaohM24Level);
            }
            if (isMauveAwmChecked.equals("checked")) {
                selectedWeaponsSkins.add(selectedMauveAwmLevel);
            }
            HashMap<String, Object> weaponsSkinsMap = new HashMap<>();
            // The full list replaces "weaponsSkins".
            weaponsSkinsMap.put("weaponsSkins", selectedWeaponsSkins); //update the database
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(weaponsSkinsMap)
                    .addOnSuccessListener(unused -> {
                        String weaponsStr = TextUtils.join(", ", selectedWeaponsSkins);
                        weaponsTextView.setText(weaponsStr);
                        //clear the previous list and add it the new list
                        previousWeaponsSkins.clear();
                        // The stored selection becomes the baseline for the receiver's comparisons
                        // and for the next cancel.
                        previousWeaponsSkins = selectedWeaponsSkins;

                        //make the carousel display the new selection
                        weaponsCarouselAdapter = new SellAccountWeaponsCarouselAdapter(PbgAccountEditActivity.this,
                                previousWeaponsSkins, "PbgAccountEditActivity");
                        // The carousel is rebuilt over the stored list so it shows what was saved.
                        weaponSkinsCarousel.setAdapter(weaponsCarouselAdapter);

                        weaponsUpdateBtn.setEnabled(false);
                        weaponsLayout.setVisibility(View.GONE);
                        if (!previousWeaponsSkins.isEmpty()) {
                            weaponsChangeCancelBtn.setText(getString(R.string.change));
                        } else {
                            weaponsChangeCancelBtn.setText(getString(R.string.add));
                        }
                        weaponsChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                R.color.button_click_text_color_selector));
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.weapons_update_success),
                                Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
        });

        //Characters
        //But first, display the special characters that the account already has
        if (pbgMobileAccountToEdit.getSpecialCharacters() != null) {
            // Characters are matched by exact name in the list, not by substring; each name found
            // sets its flag to checked.
            previousSpecialCharacters = pbgMobileAccountToEdit.getSpecialCharacters();
            String charactersStr = TextUtils.join(", ", previousSpecialCharacters);
            charactersTextView.setText(charactersStr);
            charactersChangeCancelBtn.setText(R.string.change);

            if (previousSpecialCharacters.contains("Emilia")) {
                isCharacterEmiliaChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Sophia")) {
                isCharacterSophiaChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Railey")) {
                isCharacterRaileyChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Sara")) {
                isCharacterSaraChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Andy")) {
                isCharacterAndyChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Carlo")) {
                isCharacterCarloChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Anna")) {
                isCharacterAnnaChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Lorenzo")) {
                isCharacterLorenzoChecked = "checked";
            }
            if (previousSpecialCharacters.contains("Laith")) {
                isCharacterLaithChecked = "checked";
            }
        } else {
            charactersChangeCancelBtn.setText(R.string.add);
        }
        //setting their adapter
        //special characters carousel
        charactersCarousel.setTransformer(new FlatMerryGoRoundTransformer());
        // The characters carousel uses the same settings as the weapons carousel.
        charactersCarousel.setInfinite(true);
        charactersCarousel.setScrollingAlignToViews(true);
        charactersCarousel.setItemAnimator(null);
        charactersCarouselAdapter = new SellAccountCharactersCarouselAdapter(PbgAccountEditActivity.this,
                previousSpecialCharacters, "PbgAccountEditActivity");
        charactersCarousel.setAdapter(charactersCarouselAdapter);
        charactersCarouselAdapter.notifyDataSetChanged();

        //SPECIAL CHARACTERS BUTTONS LISTENER
        //WHEN CLICKING ON THE ADD OR CHANGE BUTTON
        charactersChangeCancelBtn.setOnClickListener(view -> {
            if (charactersChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))
                    || charactersChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.add))) {
                charactersLayout.setVisibility(View.VISIBLE);
                charactersChangeCancelBtn.setText(getString(R.string.cancel));
                charactersChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        android.R.color.holo_red_light));
                // fullScroll jumps to the very bottom, after the same 500 ms delay the weapons
                // panel uses.
                new Handler().postDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 500);
                if (!previousSpecialCharacters.isEmpty()) {
                    // Positions follow the adapter order Emilia 0, Sophia 1, Railey 2, Sara 3,
                    // Andy 4, Carlo 5, Anna 6, Lorenzo 7, Laith 8; only the first saved character
                    // decides where the carousel starts.
                    if (previousSpecialCharacters.get(0).equals("Emilia")) {
                        charactersCarousel.scrollToPosition(0);
                    }
                    if (previousSpecialCharacters.get(0).equals("Sophia")) {
                        charactersCarousel.scrollToPosition(1);
                    }
                    if (previousSpecialCharacters.get(0).equals("Railey")) {
                        charactersCarousel.scrollToPosition(2);
                    }
                    if (previousSpecialCharacters.get(0).equals("Sara")) {
                        charactersCarousel.scrollToPosition(3);
                    }
                    if (previousSpecialCharacters.get(0).equals("Andy")) {
                        charactersCarousel.scrollToPosition(4);
                    }
                    if (previousSpecialCharacters.get(0).equals("Carlo")) {
                        charactersCarousel.scrollToPosition(5);
                    }
                    if (previousSpecialCharacters.get(0).equals("Anna")) {
                        charactersCarousel.scrollToPosition(6);
                    }
                    if (previousSpecialCharacters.get(0).equals("Lorenzo")) {
                        charactersCarousel.scrollToPosition(7);
                    }
                    if (previousSpecialCharacters.get(0).equals("Laith")) {
                        charactersCarousel.scrollToPosition(8);
                    }
                }
            } else {
                String charactersStr = TextUtils.join(", ", previousSpecialCharacters);
                charactersTextView.setText(charactersStr);

                // Cancel resets every character flag from the saved list, "unChecked" where
                // absent, dropping any broadcast choices.
                if (previousSpecialCharacters.contains("Emilia")) {
                    isCharacterEmiliaChecked = "checked";
                } else {
                    isCharacterEmiliaChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Sophia")) {
                    isCharacterSophiaChecked = "checked";
                } else {
                    isCharacterSophiaChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Railey")) {
                    isCharacterRaileyChecked = "checked";
                } else {
                    isCharacterRaileyChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Sara")) {
                    isCharacterSaraChecked = "checked";
                } else {
                    isCharacterSaraChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Andy")) {
                    isCharacterAndyChecked = "checked";
                } else {
                    isCharacterAndyChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Carlo")) {
                    isCharacterCarloChecked = "checked";
                } else {
                    isCharacterCarloChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Anna")) {
                    isCharacterAnnaChecked = "checked";
                } else {
                    isCharacterAnnaChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Lorenzo")) {
                    isCharacterLorenzoChecked = "checked";
                } else {
                    isCharacterLorenzoChecked = "unChecked";
                }
                if (previousSpecialCharacters.contains("Laith")) {
                    isCharacterLaithChecked = "checked";
                } else {
                    isCharacterLaithChecked = "unChecked";
                }

                //make the carousel display the previous special characters again
                charactersCarouselAdapter = new SellAccountCharactersCarouselAdapter(PbgAccountEditActivity.this,
                        previousSpecialCharacters, "PbgAccountEditActivity");
                // A fresh adapter over the saved list shows the saved selection again.
                charactersCarousel.setAdapter(charactersCarouselAdapter);

                charactersUpdateBtn.setEnabled(false);
                charactersLayout.setVisibility(View.GONE);
                if (!previousSpecialCharacters.isEmpty()) {
                    charactersChangeCancelBtn.setText(getString(R.string.change));
                } else {
                    charactersChangeCancelBtn.setText(getString(R.string.add));
                }
                charactersChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                        R.color.button_click_text_color_selector));
            }
        });

        //WHEN CLICKING ON UPDATE BUTTON AFTER CHOOSING THE PROPER CHARACTERS
        charactersUpdateBtn.setOnClickListener(view -> {
            updatingDialog.show();
            //here let's add the selected characters in an array
            List<String> selectedSpecialCharacters = new ArrayList<>();
            // Names are collected in the fixed order Emilia through Laith, matching
            // checkForCurrentlySelectedCharacters, and written as a whole under
            // "specialCharacters".
            if (isCharacterEmiliaChecked.equals("checked")) {
                selectedSpecialCharacters.add("Emilia");
            }
            if (isCharacterSophiaChecked.equals("checked")) {
                selectedSpecialCharacters.add("Sophia");
            }
            if (isCharacterRaileyChecked.equals("checked")) {
                selectedSpecialCharacters.add("Railey");
            }
            if (isCharacterSaraChecked.equals("checked")) {
                selectedSpecialCharacters.add("Sara");
            }
            if (isCharacterAndyChecked.equals("checked")) {
                selectedSpecialCharacters.add("Andy");
            }
            if (isCharacterCarloChecked.equals("checked")) {
                selectedSpecialCharacters.add("Carlo");
            }
            if (isCharacterAnnaChecked.equals("checked")) {
                selectedSpecialCharacters.add("Anna");
            }
            if (isCharacterLorenzoChecked.equals("checked")) {
                selectedSpecialCharacters.add("Lorenzo");
            }
            if (isCharacterLaithChecked.equals("checked")) {
                selectedSpecialCharacters.add("Laith");
            }
            //NOW, let's update the "specialCharacters" in the database
            HashMap<String, Object> specialCharactersMap = new HashMap<>();
            specialCharactersMap.put("specialCharacters", selectedSpecialCharacters);
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                    .updateChildren(specialCharactersMap)
                    .addOnSuccessListener(unused -> {
                        //SHOW THE NEW SELECTION IN THE TEXT VIEW AND HIDE THE EDIT LAYOUT AFTER SUCCESSFUL UPDATING
                        String charactersStr = TextUtils.join(", ", selectedSpecialCharacters);
                        charactersTextView.setText(charactersStr);
                        previousSpecialCharacters.clear();
                        // After success the stored selection becomes the baseline for the receiver
                        // and for cancel.
                        previousSpecialCharacters = selectedSpecialCharacters;

                        //make the carousel display the new selection
                        charactersCarouselAdapter = new SellAccountCharactersCarouselAdapter(PbgAccountEditActivity.this,
                                previousSpecialCharacters, "PbgAccountEditActivity");
                        charactersCarousel.setAdapter(charactersCarouselAdapter);

                        charactersUpdateBtn.setEnabled(false);
                        charactersLayout.setVisibility(View.GONE);
                        if (!previousSpecialCharacters.isEmpty()) {
                            charactersChangeCancelBtn.setText(getString(R.string.change));
                        } else {
                            charactersChangeCancelBtn.setText(getString(R.string.add));
                        }
                        charactersChangeCancelBtn.setTextColor(ContextCompat.getColor(PbgAccountEditActivity.this,
                                R.color.button_click_text_color_selector));
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.characters_update_success),
                                Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        updatingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong) + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
        });

        //WHEN CLICKING TO 'CHANGE SCREENSHOTS' BTN
        screenshotsResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any result other than RESULT_OK, such as backing out of the picker, does
                    // nothing.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            ClipData clipData = data.getClipData();

                            // A result without ClipData holds at most one image, so the too-few
                            // toast is shown and the picker opens again.
                            if (clipData == null) {
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.upload_8_screenshots), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                //if the user chose a single image, then let's trigger the intent for selecting images again
                                Intent triggerAgainIntent = new Intent();
                                triggerAgainIntent.setAction(Intent.ACTION_GET_CONTENT);
                                triggerAgainIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                triggerAgainIntent.setType("image/*");
                                screenshotsResultLauncher.launch(Intent.createChooser(triggerAgainIntent, "Select PUBG Images"));
                            } else {
                                // Accepted counts run from 8 up to the database maximum,
                                // inclusive. With the default 10, choosing 8, 9 or 10 proceeds,
                                // while 7 or 11 shows a toast and reopens the picker.
                                if (clipData.getItemCount() < 8 || clipData.getItemCount() > maximumAllowedScreenshotsPerPbgAccount) {
                                    if (clipData.getItemCount() < 8) {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                getString(R.string.upload_8_screenshots), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    // The toast includes the current maximum, read from the field
                                    // at the moment the result arrives.
                                    if (clipData.getItemCount() > maximumAllowedScreenshotsPerPbgAccount) {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                getString(R.string.can_not_choose_more_than) + " " +
                                                        maximumAllowedScreenshotsPerPbgAccount +
                                                        " " + getString(R.string.photos), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    //if the user chose fewer than 8 or more than the allowed maximum, then let's trigger
                                    //the intent for selecting images again
                                    Intent triggerAgainIntent = new Intent();
                                    triggerAgainIntent.setAction(Intent.ACTION_GET_CONTENT);
                                    triggerAgainIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                    triggerAgainIntent.setType("image/*");
                                    screenshotsResultLauncher.launch(Intent.createChooser(triggerAgainIntent, "Select PUBG Images"));
                                } else {
                                    updatingDialog.show();
                                    // The picked URIs are copied out of ClipData into a list
                                    // before any asynchronous work starts, and the upload loops
                                    // read from that list.
                                    List<Uri> screenshotFileUris = new ArrayList<>();

                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                        Uri screenshotUri = clipData.getItemAt(i).getUri();
                                        screenshotFileUris.add(screenshotUri);
                                    }

                                    //deleting the old screenshots & uploading the new ones
                                    /*
                                    a) First check if the account has a thumbnail and a screenshots array, if exists, get them and store them
                                    in a variable because we will use them before writing a new screenshots array in the database
                                    b) if the screenshots array exists, then let's loop through its elments and delete the one whose
                                    url is not equal to the thumbnail's url
                                    */
                                    if (pbgMobileAccountToEdit.getAccountThumbnailUrl() != null && pbgMobileAccountToEdit.getScreenshotsUrls() != null) {
                                        // The thumbnail URL is captured now because
                                        // pbgMobileAccountToEdit is replaced later; the new list
                                        // gets this same URL appended.
                                        String thumbnailUrlBeforeDeletion = pbgMobileAccountToEdit.getAccountThumbnailUrl();
                                        // previousScreenshotsUrls takes the listing's current list
                                        // so the loop can walk the old URLs.
                                        previousScreenshotsUrls = pbgMobileAccountToEdit.getScreenshotsUrls();
                                        int previousScreenshotsSize = previousScreenshotsUrls.size();
                                        // previousScreenshotsSize is read once, before any callback runs. Each
                                        // lambda compares against the size the list had when the
                                        // replacement started, even though previousScreenshotsUrls
                                        // is reassigned later in the chain.
                                        for (int k = 0; k < previousScreenshotsSize; k++) {
                                            // Old URLs are deleted from Storage one at a time; the
                                            // thumbnail URL is skipped so its file survives.
                                            String screenshotUrl = previousScreenshotsUrls.get(k);
                                            if (!screenshotUrl.equals(thumbnailUrlBeforeDeletion)) {
                                                // Both write paths in this activity append the
                                                // thumbnail URL last, so in the lists they produce,
                                                // index size - 2 is the last entry that is not the
                                                // thumbnail. For example, 8 screenshots plus a
                                                // thumbnail give size 9, and the trigger index is 7.
                                                int innerIndex = k; //copy of k for use in the lambda
                                                //delete the old screenshot from the storage; once the second-to-last one
                                                //is deleted, clear the list in the database and upload the new ones
                                                FirebaseStorage.getInstance().getReferenceFromUrl(screenshotUrl)
                                                        .delete().addOnSuccessListener(aVoid -> {
                                                            // Only the successful delete of the entry at size -
                                                            // 2 starts the replacement; deletes of other entries
                                                            // finish quietly, and any failed delete dismisses
                                                            // the dialog and shows a toast.
                                                            if (innerIndex == previousScreenshotsSize - 2) {
                                                                isPreviousScreenshotsDeletedSuccessfully = true;
                                                                //Delete items in the array
                                                                HashMap<String, Object> screenshotsUrlsMap = new HashMap<>();
                                                                // The database list is emptied before the uploads
                                                                // begin, so readers see an empty list until the
                                                                // final write.
                                                                screenshotsUrlsMap.put("screenshotsUrls", new ArrayList<String>());
                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                                        .updateChildren(screenshotsUrlsMap);

                                                                // The shared URL collector is cleared before this
                                                                // batch.
                                                                newScreenshotsUrls.clear();
                                                                for (int j = 0; j < screenshotFileUris.size(); j++) {
                                                                    Uri theScreenshotUri = screenshotFileUris.get(j);
                                                                    // Each file is stored under "Pbg Accounts/<account
                                                                    // id>/" and named by the current time in
                                                                    // milliseconds, its index in the selection (files
                                                                    // picked in the same millisecond would otherwise
                                                                    // share a name) and the extension of its content
                                                                    // type, e.g. "1234567890123_0.jpg".
                                                                    String fileName = System.currentTimeMillis() + "_" + j + "." + getFileExtension(theScreenshotUri);
                                                                    StorageReference fileReference = FirebaseStorage.getInstance().getReference("Pbg Accounts")
                                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                                            .child(fileName);

                                                                    // Upload and download-URL fetch run as one chained
                                                                    // task; a failed upload rethrows its exception, so
                                                                    // the chain fails and the failure listener reports
                                                                    // it.
                                                                    fileReference.putFile(theScreenshotUri)
                                                                            .continueWithTask(task -> {
                                                                                if (!task.isSuccessful()) {
                                                                                    if (task.getException() != null) {
                                                                                        throw task.getException();
                                                                                    }
                                                                                }
                                                                                return fileReference.getDownloadUrl();
                                                                            })
                                                                            .addOnCompleteListener(task -> {
                                                                                //failures are reported by the failure listener
                                                                                if (!task.isSuccessful()) {
                                                                                    return;
                                                                                }
                                                                                Uri newScreenshotUri = task.getResult();
                                                                                String stringNewScreenshot = newScreenshotUri.toString();
                                                                                // URLs are added in completion order; for example,
                                                                                // if the second file finishes first, its URL lands
                                                                                // at index 0.
                                                                                newScreenshotsUrls.add(stringNewScreenshot);
                                                                                // Each upload completes on its own. The last one to
                                                                                // complete, whatever its index, writes the list and
                                                                                // ends the flow.
                                                                                if (newScreenshotsUrls.size() == screenshotFileUris.size()) {
                                                                                    isNewScreenshotsUploadedSuccessfully = true;
                                                                                    // The preserved thumbnail URL goes last, so 8 new
                                                                                    // screenshots produce a list of 9.
                                                                                    newScreenshotsUrls.add(thumbnailUrlBeforeDeletion);
                                                                                    HashMap<String, Object> newScreenshotsHashMap = new HashMap<>();
                                                                                    newScreenshotsHashMap.put("screenshotsUrls", newScreenshotsUrls);
                                                                                    // This write has no listeners; the dialog closes
                                                                                    // right after it is issued.
                                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId()).updateChildren(newScreenshotsHashMap);
                                                                                    updatingDialog.dismiss();
                                                                                    if (isPreviousScreenshotsDeletedSuccessfully && isNewScreenshotsUploadedSuccessfully) {
                                                                                        Toast.makeText(PbgAccountEditActivity.this,
                                                                                                getString(R.string.new_screenshots_upload_success), Toast.LENGTH_SHORT).show();

                                                                                        //making the adapter carousel view displays the new screenshots images
                                                                                        previousScreenshotsUrls.clear();
                                                                                        previousScreenshotsUrls = newScreenshotsUrls;
                                                                                        screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(PbgAccountEditActivity.this,
                                                                                                previousScreenshotsUrls, null, null);
                                                                                        screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
                                                                                        screenshotsCarouselAdapter.notifyDataSetChanged();

                                                                                        HashMap<String, Object> employeeVisibilityMap = new HashMap<>();
                                                                                        employeeVisibilityMap.put("screenshots", "edited");
                                                                                        FirebaseDatabase.getInstance().getReference("Edited Pubg Accounts")
                                                                                                .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                                                                .updateChildren(employeeVisibilityMap);

                                                                                        pbgAccountFirstRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                                .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId());
                                                                                        // A one-time read replaces pbgMobileAccountToEdit
                                                                                        // with the stored listing, so the next screenshot or
                                                                                        // thumbnail change works from the new lists; read
                                                                                        // errors are ignored.
                                                                                        pbgAccountFirstListener = new ValueEventListener() {
                                                                                            @Override
                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                pbgMobileAccountToEdit = snapshot.getValue(PbgMobileAccount.class);
                                                                                            }

                                                                                            @Override
                                                                                            public void onCancelled(@NonNull DatabaseError error) {

                                                                                            }
                                                                                        };
                                                                                        // Single-value listeners detach after one call, so
                                                                                        // onDestroy does not need to remove this one.
                                                                                        pbgAccountFirstRef.addListenerForSingleValueEvent(pbgAccountFirstListener);
                                                                                    }
                                                                                }
                                                                            }).addOnFailureListener(e -> {
                                                                                // A failing upload dismisses the dialog. Uploads
                                                                                // already running go on, but the list is written
                                                                                // only if every upload produced a URL.
                                                                                updatingDialog.dismiss();
                                                                                Toast.makeText(PbgAccountEditActivity.this,
                                                                                        getString(R.string.new_screenshots_not_uploaded) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                            });
                                                                }
                                                            }
                                                        }).addOnFailureListener(e -> {
                                                            // Reports a failed delete of any old screenshot with
                                                            // its message.
                                                            updatingDialog.dismiss();
                                                            Toast.makeText(PbgAccountEditActivity.this,
                                                                    getString(R.string.old_screenshots_not_deleted) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        });
                                            }
                                        }
                                    } else {
                                        //no thumbnail or no screenshots: nothing to delete from the storage,
                                        //just clear the list in the database and upload the new ones
                                        isPreviousScreenshotsDeletedSuccessfully = true;
                                        // Without both a thumbnail and a list there is nothing to
                                        // delete: the old-files flag is set directly and the list
                                        // is emptied before uploading.
                                        HashMap<String, Object> screenshotsUrlsMap = new HashMap<>();
                                        screenshotsUrlsMap.put("screenshotsUrls", new ArrayList<String>());
                                        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                .updateChildren(screenshotsUrlsMap);

                                        newScreenshotsUrls.clear();
                                        // Same chained upload and naming per file as the delete
                                        // branch.
                                        for (int j = 0; j < screenshotFileUris.size(); j++) {
                                            Uri theScreenshotUri = screenshotFileUris.get(j);
                                            // Same naming rule as the other branch: "Pbg
                                            // Accounts/<account id>/<milliseconds>_<index>.<extension>".
                                            String fileName = System.currentTimeMillis() + "_" + j + "." + getFileExtension(theScreenshotUri);
                                            StorageReference fileReference = FirebaseStorage.getInstance().getReference("Pbg Accounts")
                                                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                    .child(fileName);

                                            fileReference.putFile(theScreenshotUri)
                                                    .continueWithTask(task -> {
                                                        if (!task.isSuccessful()) {
                                                            if (task.getException() != null) {
                                                                throw task.getException();
                                                            }
                                                        }
                                                        return fileReference.getDownloadUrl();
                                                    })
                                                    .addOnCompleteListener(task -> {
                                                        //failures are reported by the failure listener
                                                        if (!task.isSuccessful()) {
                                                            return;
                                                        }
                                                        Uri newScreenshotUri = task.getResult();
                                                        String stringNewScreenshot = newScreenshotUri.toString();
                                                        newScreenshotsUrls.add(stringNewScreenshot);
                                                        if (newScreenshotsUrls.size() == screenshotFileUris.size()) {
                                                            isNewScreenshotsUploadedSuccessfully = true;
                                                            // The thumbnail is appended only when the listing
                                                            // has one; otherwise the list holds only the new
                                                            // uploads.
                                                            if (pbgMobileAccountToEdit.getAccountThumbnailUrl() != null) {
                                                                String thumbnailUrlBeforeDeletion = pbgMobileAccountToEdit.getAccountThumbnailUrl();
                                                                newScreenshotsUrls.add(thumbnailUrlBeforeDeletion);
                                                            }
                                                            HashMap<String, Object> newScreenshotsHashMap = new HashMap<>();
                                                            newScreenshotsHashMap.put("screenshotsUrls", newScreenshotsUrls);
                                                            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                    .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                                    .updateChildren(newScreenshotsHashMap);
                                                            updatingDialog.dismiss();
                                                            if (isPreviousScreenshotsDeletedSuccessfully && isNewScreenshotsUploadedSuccessfully) {
                                                                Toast.makeText(PbgAccountEditActivity.this,
                                                                        getString(R.string.new_screenshots_upload_success), Toast.LENGTH_SHORT).show();

                                                                //making the adapter carousel view displays the new screenshots images
                                                                previousScreenshotsUrls.clear();
                                                                // The new list becomes previousScreenshotsUrls and
                                                                // feeds a fresh carousel adapter.
                                                                previousScreenshotsUrls = newScreenshotsUrls;
                                                                screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(PbgAccountEditActivity.this,
                                                                        previousScreenshotsUrls, null, null);
                                                                screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
                                                                screenshotsCarouselAdapter.notifyDataSetChanged();

                                                                HashMap<String, Object> employeeVisibilityMap = new HashMap<>();
                                                                employeeVisibilityMap.put("screenshots", "edited");
                                                                FirebaseDatabase.getInstance().getReference("Edited Pubg Accounts")
                                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                                        .updateChildren(employeeVisibilityMap);

                                                                // Same one-time refresh of pbgMobileAccountToEdit as
                                                                // in the other branch.
                                                                pbgAccountFirstRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId());
                                                                pbgAccountFirstListener = new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                        pbgMobileAccountToEdit = snapshot.getValue(PbgMobileAccount.class);
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                                    }
                                                                };
                                                                pbgAccountFirstRef.addListenerForSingleValueEvent(pbgAccountFirstListener);
                                                            }
                                                        }
                                                    }).addOnFailureListener(e -> {
                                                        updatingDialog.dismiss();
                                                        Toast.makeText(PbgAccountEditActivity.this,
                                                                getString(R.string.new_screenshots_not_uploaded) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    });
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
        );


        //WHEN CLICKING THE 'CHANGE THUMBNAIL' BTN
        thumbnailResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK with data starts the thumbnail flow; the dialog opens before
                    // any branch is chosen.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            updatingDialog.show();

                            // The single picked image arrives through getData(), not ClipData.
                            Uri newThumbnailUri = data.getData();

                            // A thumbnail can be set only when the listing has a screenshot list;
                            // otherwise an alert explains this and nothing is written.
                            if (pbgMobileAccountToEdit.getScreenshotsUrls() != null) {
                                if (pbgMobileAccountToEdit.getAccountThumbnailUrl() != null) {
                                    String oldThumbnailUrl = pbgMobileAccountToEdit.getAccountThumbnailUrl();
                                    // The old thumbnail URL and the current list are captured
                                    // before the database fields are emptied below.
                                    List<String> currentScreenshotsArray = pbgMobileAccountToEdit.getScreenshotsUrls();
                                    //First, delete the current thumbnail image from the storage
                                    //Then, upload the new one and save its url in the database
                                    //Finally, remove the old one from the "screenshotsUrls" array and add the new one

                                    //Here, let's first remove the old thumbnail reference in the database
                                    HashMap<String, Object> removeOldThumbnailUrl = new HashMap<>();
                                    // The thumbnail URL and the screenshot list are both emptied
                                    // before the old file is deleted. The completion listener
                                    // writes them again, and the failure listeners write back
                                    // what still has its file.
                                    removeOldThumbnailUrl.put("accountThumbnailUrl", "");
                                    HashMap<String, Object> deleteScreenshotsArray = new HashMap<>();
                                    deleteScreenshotsArray.put("screenshotsUrls", new ArrayList<String>());
                                    // Thumbnail URL and list are emptied with two separate
                                    // updateChildren calls.
                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                            .updateChildren(removeOldThumbnailUrl);
                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                            .updateChildren(deleteScreenshotsArray);

                                    //Before deleting the thumbnail's image from storage, let's first store ALL the other
                                    //screenshots URLs that are not equal to the old thumbnail url
                                    List<String> otherScreenshotsUrls = new ArrayList<>();
                                    // Every URL except the old thumbnail is kept, so the new list
                                    // drops the old thumbnail and later gains the new one at the
                                    // end.
                                    for (String screenshotUrl : currentScreenshotsArray) {
                                        if (!screenshotUrl.equals(oldThumbnailUrl)) {
                                            otherScreenshotsUrls.add(screenshotUrl);
                                        }
                                    }

                                    //Delete the old thumbnail image from the storage
                                    StorageReference thumbnailStorageReference = FirebaseStorage.getInstance()
                                            .getReferenceFromUrl(oldThumbnailUrl);
                                    // The new file is uploaded only after the old thumbnail file
                                    // is gone. If the delete fails, the flow stops and the
                                    // emptied fields get their old values back.
                                    thumbnailStorageReference.delete().addOnSuccessListener(aVoid -> {
                                        // Named by time like the screenshots, without an index as
                                        // it is a single file: "Pbg Accounts/<account
                                        // id>/<milliseconds>.<extension>".
                                        StorageReference fileReference = FirebaseStorage.getInstance().getReference("Pbg Accounts")
                                                .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                .child(System.currentTimeMillis() + "." + getFileExtension(newThumbnailUri));
                                        // Upload and download-URL fetch are chained; a failed
                                        // upload rethrows, so the failure listener below runs.
                                        fileReference.putFile(newThumbnailUri)
                                                .continueWithTask(task -> {
                                                    if (!task.isSuccessful()) {
                                                        if (task.getException() != null) {
                                                            throw task.getException();
                                                        }
                                                    }
                                                    return fileReference.getDownloadUrl();
                                                })
                                                .addOnCompleteListener(task -> {
                                                    //failures are reported by the failure listener
                                                    if (!task.isSuccessful()) {
                                                        return;
                                                    }
                                                    Uri newUploadedUri = task.getResult();
                                                    String stringNewUri = newUploadedUri.toString();
                                                    //add to the other screenshots urls array the new uploaded Uri string
                                                    otherScreenshotsUrls.add(stringNewUri);
                                                    //update the screenshotsUrls node with the list whose last element is the
                                                    //new thumbnail, and the accountThumbnailUrl with the new thumbnail string
                                                    HashMap<String, Object> newScreenshotsMap = new HashMap<>();
                                                    // The kept screenshots plus the new thumbnail URL at
                                                    // the end; for example, 8 screenshots and an old
                                                    // thumbnail give 8 kept, then 9 once the new URL is
                                                    // added.
                                                    newScreenshotsMap.put("screenshotsUrls", otherScreenshotsUrls);
                                                    HashMap<String, Object> newThumbnailMap = new HashMap<>();
                                                    // The new thumbnail URL is written in its own call,
                                                    // after the list.
                                                    newThumbnailMap.put("accountThumbnailUrl", stringNewUri);
                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                            .updateChildren(newScreenshotsMap);
                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                            .updateChildren(newThumbnailMap);

                                                    updatingDialog.dismiss();

                                                    //make the carousel display the updated screenshots list
                                                    screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(PbgAccountEditActivity.this,
                                                            otherScreenshotsUrls, null, null);
                                                    // The carousel shows the new list directly.
                                                    screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
                                                    screenshotsCarouselAdapter.notifyDataSetChanged();

                                                    //mark the thumbnail as edited under 'Edited Pubg Accounts'
                                                    HashMap<String, Object> employeeVisibilityMap = new HashMap<>();
                                                    employeeVisibilityMap.put("thumbnail", "edited");
                                                    // Marks "thumbnail" as "edited" under "Edited Pubg
                                                    // Accounts/<id>".
                                                    FirebaseDatabase.getInstance().getReference("Edited Pubg Accounts")
                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                            .updateChildren(employeeVisibilityMap);

                                                    pbgAccountSecondRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId());
                                                    // A one-time read refreshes pbgMobileAccountToEdit,
                                                    // so a later change finds the new thumbnail URL.
                                                    pbgAccountSecondListener = new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            pbgMobileAccountToEdit = snapshot.getValue(PbgMobileAccount.class);
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {

                                                        }
                                                    };
                                                    pbgAccountSecondRef.addListenerForSingleValueEvent(pbgAccountSecondListener);

                                                    Toast.makeText(getApplicationContext(), getString(R.string.thumbnail_update_success),
                                                            Toast.LENGTH_SHORT).show();
                                                }).addOnFailureListener(e -> {
                                                    // The old thumbnail's file is gone; the other
                                                    // screenshots are written back without it.
                                                    HashMap<String, Object> restoredScreenshotsMap = new HashMap<>();
                                                    restoredScreenshotsMap.put("screenshotsUrls", otherScreenshotsUrls);
                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                            .updateChildren(restoredScreenshotsMap);
                                                    // The local listing is changed to match what was
                                                    // written, so the next thumbnail attempt takes the
                                                    // no-thumbnail branch.
                                                    pbgMobileAccountToEdit.setScreenshotsUrls(otherScreenshotsUrls);
                                                    pbgMobileAccountToEdit.setAccountThumbnailUrl(null);
                                                    updatingDialog.dismiss();
                                                    Toast.makeText(PbgAccountEditActivity.this, getString(R.string.new_thumbnail_not_uploaded) + e.getMessage(),
                                                            Toast.LENGTH_SHORT).show();
                                                });
                                    }).addOnFailureListener(e -> {
                                        HashMap<String, Object> restoredScreenshotsMap = new HashMap<>();
                                        // A failed delete means the old file still exists, so the
                                        // list and the thumbnail URL are restored together in one
                                        // call.
                                        restoredScreenshotsMap.put("screenshotsUrls", currentScreenshotsArray);
                                        restoredScreenshotsMap.put("accountThumbnailUrl", oldThumbnailUrl);
                                        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                .updateChildren(restoredScreenshotsMap);
                                        updatingDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), getString(R.string.old_thumbnail_not_deleted) + "  " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    });
                                } else {
                                    //If the screenshots array exists but there is no thumbnail, just upload
                                    //the new thumbnail, and add its url without having to delete anything
                                    List<String> currentScreenshotsArray = pbgMobileAccountToEdit.getScreenshotsUrls();

                                    // The list is emptied first; the new URL is then added to the
                                    // captured list, which is written back.
                                    HashMap<String, Object> deleteScreenshotsArray = new HashMap<>();
                                    deleteScreenshotsArray.put("screenshotsUrls", new ArrayList<String>());
                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                            .updateChildren(deleteScreenshotsArray);

                                    StorageReference fileReference = FirebaseStorage.getInstance().getReference("Pbg Accounts")
                                            .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                            .child(System.currentTimeMillis() + "." + getFileExtension(newThumbnailUri));
                                    fileReference.putFile(newThumbnailUri)
                                            .continueWithTask(task -> {
                                                if (!task.isSuccessful()) {
                                                    if (task.getException() != null) {
                                                        throw task.getException();
                                                    }
                                                }
                                                return fileReference.getDownloadUrl();
                                            })
                                            .addOnCompleteListener(task -> {
                                                //failures are reported by the failure listener
                                                if (!task.isSuccessful()) {
                                                    return;
                                                }
                                                Uri newUploadedUri = task.getResult();
                                                String stringNewUri = newUploadedUri.toString();
                                                //add to the screenshots urls array the new uploaded Uri string
                                                currentScreenshotsArray.add(stringNewUri);
                                                //update the screenshotsUrls node with the list whose last element is the
                                                //new thumbnail, and the accountThumbnailUrl with the new thumbnail string
                                                HashMap<String, Object> newScreenshotsMap = new HashMap<>();
                                                // The captured list now ends with the new thumbnail
                                                // URL.
                                                newScreenshotsMap.put("screenshotsUrls", currentScreenshotsArray);
                                                HashMap<String, Object> newThumbnailMap = new HashMap<>();
                                                newThumbnailMap.put("accountThumbnailUrl", stringNewUri);
                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                        .updateChildren(newScreenshotsMap);
                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                        .updateChildren(newThumbnailMap);

                                                updatingDialog.dismiss();

                                                //make the carousel display the updated screenshots list
                                                screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(PbgAccountEditActivity.this,
                                                        currentScreenshotsArray, null, null);
                                                screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
                                                screenshotsCarouselAdapter.notifyDataSetChanged();

                                                HashMap<String, Object> employeeVisibilityMap = new HashMap<>();
                                                employeeVisibilityMap.put("thumbnail", "edited");
                                                FirebaseDatabase.getInstance().getReference("Edited Pubg Accounts")
                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                        .updateChildren(employeeVisibilityMap);

                                                pbgAccountSecondRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId());
                                                pbgAccountSecondListener = new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        pbgMobileAccountToEdit = snapshot.getValue(PbgMobileAccount.class);
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                    }
                                                };
                                                pbgAccountSecondRef.addListenerForSingleValueEvent(pbgAccountSecondListener);

                                                Toast.makeText(getApplicationContext(), getString(R.string.thumbnail_update_success),
                                                        Toast.LENGTH_SHORT).show();
                                            }).addOnFailureListener(e -> {
                                                HashMap<String, Object> restoredScreenshotsMap = new HashMap<>();
                                                // A failed upload writes the captured list back
                                                // unchanged; the thumbnail field was never emptied
                                                // in this branch.
                                                restoredScreenshotsMap.put("screenshotsUrls", currentScreenshotsArray);
                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                        .child(pbgMobileAccountToEdit.getPbgAccountDatabaseId())
                                                        .updateChildren(restoredScreenshotsMap);
                                                updatingDialog.dismiss();
                                                Toast.makeText(PbgAccountEditActivity.this, getString(R.string.new_thumbnail_not_uploaded) + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            });
                                }
                            } else {
                                updatingDialog.dismiss();
                                // With no screenshot list, an alert with a single OK button is
                                // shown after the dialog closes.
                                AlertDialog thumbnailAlertDialog = new AlertDialog.Builder(PbgAccountEditActivity.this)
                                        .setMessage(getString(R.string.no_screenshots_found))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                        .create();
                                thumbnailAlertDialog.show();
                            }

                        }
                    }
                }
        );

    }

    /**
     * Unregisters the broadcast receiver and removes the live contact-details listener, both added
     * in onCreate; the one-time listing reads detach by themselves.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        pasContactDetailsRef.removeEventListener(pasContactDetailsListener);
    }

    /**
     * Walks permissions and grantResults in parallel. The picker opens only when storage read
     * access was granted for the matching request code, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 200 comes from the screenshots button and opens the multi-select picker.
        if (requestCode == 200) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("image/*");
                    screenshotsResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Images"));
                }
            }
        }

        // Code 300 comes from the thumbnail button and opens the single-image picker.
        if (requestCode == 300) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    thumbnailResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Image"));
                }
            }
        }
    }

    //receives the weapon skin and character selections made in the carousels
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each extra key is checked separately, so one broadcast may carry any mix of checked
        // states and levels; a key that is absent or empty is skipped.
        @Override
        public void onReceive(Context context, Intent intent) {
            //here lets join our previous weapons skins & characters lists so that we can use the "contains" function
            String previousWeaponsSkinsStr = TextUtils.join(", ", previousWeaponsSkins);
            // The saved lists are joined once per broadcast, in the same ", " form the
            // checkForCurrentlySelected methods return, so whole selections can be compared as
            // strings.
            String previousSpecialCharactersStr = TextUtils.join(", ", previousSpecialCharacters);

            if (!TextUtils.isEmpty(intent.getStringExtra("isSnowChecked"))) {
                //GET the checked state sent for this weapon skin
                isSnowM4Checked = intent.getStringExtra("isSnowChecked");

                // The current selection is rebuilt after the flag changes, so it already reflects
                // this broadcast.
                String currentSelection = checkForCurrentlySelectedWeapons();

                //enable the update button when the state differs from the account's weapons,
                //disable it when the whole selection matches them again
                switch (isSnowM4Checked) {
                    // Unchecking a saved skin always enables Update. Unchecking an unsaved skin
                    // disables Update only when the whole selection matches the saved one again;
                    // otherwise the button keeps its state.
                    case "unChecked":
                        //If previous weapons skins contain 'Glacier M416'
                        if (previousWeaponsSkinsStr.contains("Glacier M416")) {
                            //Then the user has removed it, activate the weaponsUpdateBtn
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    // Checking an unsaved skin always enables Update; checking a saved one
                    // disables it only if the whole selection now equals the saved string. For
                    // example, with "Glacier M416 - Lv.1 Basic Appearance" saved, unchecking and
                    // then rechecking rebuilds that same string, so Update turns off.
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("Glacier M416")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // The Fool M416 state follows the same enable and disable rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isFoolChecked"))) {
                isFoolM4Checked = intent.getStringExtra("isFoolChecked");

                String currentSelection = checkForCurrentlySelectedWeapons();

                switch (isFoolM4Checked) {
                    case "unChecked":
                        if (previousWeaponsSkinsStr.contains("The Fool M416")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("The Fool M416")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Lizard Roar M416 uses the same rule against its own name.
            if (!TextUtils.isEmpty(intent.getStringExtra("isLizardChecked"))) {
                isLizardM4Checked = intent.getStringExtra("isLizardChecked");

                String currentSelection = checkForCurrentlySelectedWeapons();

                switch (isLizardM4Checked) {
                    case "unChecked":
                        if (previousWeaponsSkinsStr.contains("Lizard Roar M416")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("Lizard Roar M416")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Jack-O-Lantern AKM uses the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isJackChecked"))) {
                isJackAkmChecked = intent.getStringExtra("isJackChecked");

                String currentSelection = checkForCurrentlySelectedWeapons();

                switch (isJackAkmChecked) {
                    case "unChecked":
                        if (previousWeaponsSkinsStr.contains("Jack-O-Lantern AKM")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("Jack-O-Lantern AKM")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Glacier AKM uses the same rule; its name is a different substring from Glacier M416.
            if (!TextUtils.isEmpty(intent.getStringExtra("isGlacierChecked"))) {
                isGlacierAkmChecked = intent.getStringExtra("isGlacierChecked");

                String currentSelection = checkForCurrentlySelectedWeapons();

                switch (isGlacierAkmChecked) {
                    case "unChecked":
                        if (previousWeaponsSkinsStr.contains("Glacier AKM")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("Glacier AKM")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Pharaoh M24 uses the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isPharaohChecked"))) {
                isPharaohM24Checked = intent.getStringExtra("isPharaohChecked");

                String currentSelection = checkForCurrentlySelectedWeapons();

                switch (isPharaohM24Checked) {
                    case "unChecked":
                        if (previousWeaponsSkinsStr.contains("Pharaoh M24")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("Pharaoh M24")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Mauve Avenger AWM uses the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isMauveChecked"))) {
                isMauveAwmChecked = intent.getStringExtra("isMauveChecked");

                String currentSelection = checkForCurrentlySelectedWeapons();

                switch (isMauveAwmChecked) {
                    case "unChecked":
                        if (previousWeaponsSkinsStr.contains("Mauve Avenger AWM")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousWeaponsSkinsStr.contains("Mauve Avenger AWM")) {
                            weaponsUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousWeaponsSkinsStr)) {
                                weaponsUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }

            // A level broadcast replaces the stored level string. A level string not found in the
            // saved string counts as a change and enables Update, while returning to a saved level
            // disables Update only if the whole selection matches. For example, a different level
            // for a saved Glacier M416 enables Update, and a later broadcast of the saved level
            // turns it off again.
            if (!TextUtils.isEmpty(intent.getStringExtra("snowLevel"))) {
                selectedSnowM4Level = intent.getStringExtra("snowLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedSnowM4Level)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }
            // The Fool M416 level follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("foolLevel"))) {
                selectedFoolM4Level = intent.getStringExtra("foolLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedFoolM4Level)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }
            // Lizard Roar M416 level follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("lizardLevel"))) {
                selectedLizardM4Level = intent.getStringExtra("lizardLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedLizardM4Level)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }
            // Jack-O-Lantern AKM level follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("jackLevel"))) {
                selectedJackAkmLevel = intent.getStringExtra("jackLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedJackAkmLevel)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }
            // Glacier AKM level follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("glacierLevel"))) {
                selectedGlacierAkmLevel = intent.getStringExtra("glacierLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedGlacierAkmLevel)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }
            // Pharaoh M24 level follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("pharaohLevel"))) {
                selectedPharaohM24Level = intent.getStringExtra("pharaohLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedPharaohM24Level)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }
            // Mauve Avenger AWM level follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("mauveLevel"))) {
                selectedMauveAwmLevel = intent.getStringExtra("mauveLevel");

                String currentSelection = checkForCurrentlySelectedWeapons();

                if (!previousWeaponsSkinsStr.contains(selectedMauveAwmLevel)) {
                    weaponsUpdateBtn.setEnabled(true);
                } else {
                    if (currentSelection.equals(previousWeaponsSkinsStr)) {
                        weaponsUpdateBtn.setEnabled(false);
                    }
                }
            }


            // Characters follow the same rules as weapons but compare against the joined character
            // names. For example, with "Emilia, Sara" saved, unchecking Emilia enables Update, and
            // checking it again rebuilds "Emilia, Sara" and disables it.
            if (!TextUtils.isEmpty(intent.getStringExtra("isEmiliaChecked"))) {
                //GET the checked state sent for this character
                isCharacterEmiliaChecked = intent.getStringExtra("isEmiliaChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                //enable the update button when the state differs from the account's characters,
                //disable it when the whole selection matches them again
                switch (isCharacterEmiliaChecked) {
                    case "unChecked":
                        //If previous special characters contain the string 'Emilia'
                        if (previousSpecialCharactersStr.contains("Emilia")) {
                            //then, when the user unchecks it, the 'charactersUpdateBtn' must be enabled
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Emilia")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Sophia follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isSophiaChecked"))) {
                isCharacterSophiaChecked = intent.getStringExtra("isSophiaChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterSophiaChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Sophia")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Sophia")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Railey follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isRaileyChecked"))) {
                isCharacterRaileyChecked = intent.getStringExtra("isRaileyChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterRaileyChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Railey")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Railey")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Sara follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isSaraChecked"))) {
                isCharacterSaraChecked = intent.getStringExtra("isSaraChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterSaraChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Sara")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Sara")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Andy follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isAndyChecked"))) {
                isCharacterAndyChecked = intent.getStringExtra("isAndyChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterAndyChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Andy")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Andy")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Carlo follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isCarloChecked"))) {
                isCharacterCarloChecked = intent.getStringExtra("isCarloChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterCarloChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Carlo")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Carlo")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Anna follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isAnnaChecked"))) {
                isCharacterAnnaChecked = intent.getStringExtra("isAnnaChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterAnnaChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Anna")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Anna")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Lorenzo follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isLorenzoChecked"))) {
                isCharacterLorenzoChecked = intent.getStringExtra("isLorenzoChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterLorenzoChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Lorenzo")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Lorenzo")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
            // Laith follows the same rule.
            if (!TextUtils.isEmpty(intent.getStringExtra("isLaithChecked"))) {
                isCharacterLaithChecked = intent.getStringExtra("isLaithChecked");

                //check for current selections
                String currentSelection = checkForCurrentlySelectedCharacters();

                switch (isCharacterLaithChecked) {
                    case "unChecked":
                        if (previousSpecialCharactersStr.contains("Laith")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                    case "checked":
                        if (!previousSpecialCharactersStr.contains("Laith")) {
                            charactersUpdateBtn.setEnabled(true);
                        } else {
                            if (currentSelection.equals(previousSpecialCharactersStr)) {
                                charactersUpdateBtn.setEnabled(false);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Joins the current level string of each checked skin with ", " in the fixed order Glacier
     * M416, The Fool M416, Lizard Roar M416, Jack-O-Lantern AKM, Glacier AKM, Pharaoh M24, Mauve
     * Avenger AWM. The receiver compares the result with the joined saved list, so a saved list in
     * a different order never compares equal.
     */
    public String checkForCurrentlySelectedWeapons() {
        List<String> isNowSelectedWeapons = new ArrayList<>();
        // Only "checked" counts; "" and "unChecked" are both left out.
        if (isSnowM4Checked.equals("checked")) {
            isNowSelectedWeapons.add(selectedSnowM4Level);
        }
        if (isFoolM4Checked.equals("checked")) {
            isNowSelectedWeapons.add(selectedFoolM4Level);
        }
        if (isLizardM4Checked.equals("checked")) {
            isNowSelectedWeapons.add(selectedLizardM4Level);
        }
        if (isJackAkmChecked.equals("checked")) {
            isNowSelectedWeapons.add(selectedJackAkmLevel);
        }
        if (isGlacierAkmChecked.equals("checked")) {
            isNowSelectedWeapons.add(selectedGlacierAkmLevel);
        }
        if (isPharaohM24Checked.equals("checked")) {
            isNowSelectedWeapons.add(selectedPharaohM24Level);
        }
        if (isMauveAwmChecked.equals("checked")) {
            isNowSelectedWeapons.add(selectedMauveAwmLevel);
        }
        // With no skin checked the result is an empty string, which equals the join of an empty
        // saved list.
        return TextUtils.join(", ", isNowSelectedWeapons);
    }

    /**
     * Works like the weapon version but for characters, using bare names in the order Emilia,
     * Sophia, Railey, Sara, Andy, Carlo, Anna, Lorenzo, Laith.
     */
    public String checkForCurrentlySelectedCharacters() {
        List<String> isNowSelectedCharacters = new ArrayList<>();
        if (isCharacterEmiliaChecked.equals("checked")) {
            isNowSelectedCharacters.add("Emilia");
        }
        if (isCharacterSophiaChecked.equals("checked")) {
            isNowSelectedCharacters.add("Sophia");
        }
        if (isCharacterRaileyChecked.equals("checked")) {
            isNowSelectedCharacters.add("Railey");
        }
        if (isCharacterSaraChecked.equals("checked")) {
            isNowSelectedCharacters.add("Sara");
        }
        if (isCharacterAndyChecked.equals("checked")) {
            isNowSelectedCharacters.add("Andy");
        }
        if (isCharacterCarloChecked.equals("checked")) {
            isNowSelectedCharacters.add("Carlo");
        }
        if (isCharacterAnnaChecked.equals("checked")) {
            isNowSelectedCharacters.add("Anna");
        }

        if (isCharacterLorenzoChecked.equals("checked")) {
            isNowSelectedCharacters.add("Lorenzo");
        }
        if (isCharacterLaithChecked.equals("checked")) {
            isNowSelectedCharacters.add("Laith");
        }
        return TextUtils.join(", ", isNowSelectedCharacters);
    }

    /**
     * Maps the URI's content MIME type to a file extension through MimeTypeMap; for example,
     * "image/jpeg" gives "jpg". getType returns null when the provider reports no type, and
     * getExtensionFromMimeType then returns null, which string concatenation renders as "null".
     */
    private String getFileExtension(Uri uri) {
        ContentResolver cR = getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(cR.getType(uri));
    }

    //hide the keyboard when clicking outside an editText field
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only on ACTION_DOWN while an EditText has focus; a touch outside that field's
        // visible rectangle hides the keyboard and clears the focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.clearFocus();
                }
            }
        }
        // The event is always passed on, so the touch still reaches the view under it after the
        // keyboard closes.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like Back; returning true reports the navigation
        // as handled.
        onBackPressed();
        return true;
    }
}
