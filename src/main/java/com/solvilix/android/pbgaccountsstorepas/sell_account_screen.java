/*
 * Collects a listing for a game account: its details, between 8 and a database-set maximum of
 * screenshots, a thumbnail, a sale mode with an optional price, and a phone number. It then
 * uploads every image to Firebase Storage and writes one record under "Pbg Accounts" in the
 * Realtime Database. onCreate wires the views, registers two image-picker result launchers, and
 * registers a local broadcast receiver through which the carousel adapters report skin and
 * character choices into public fields. A listener on "PAS Contact Details" supplies the mediator
 * number and the screenshot limit for as long as it stays attached. The confirm button starts a
 * connectivity check, validates the form, waits for the check and then uploads the images. The
 * last upload to finish writes the record and opens MainActivity. onDestroy detaches the receiver
 * and the contact-details listener.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;
import com.gtomato.android.ui.widget.CarouselView;
import com.hbb20.CountryCodePicker;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountCharactersCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.SellAccountWeaponsCarouselAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Form state lives in fields rather than locals because the picker callbacks, the broadcast
 * receiver and the asynchronous upload callbacks all read or change it after onCreate has
 * returned.
 */
public class sell_account_screen extends AppCompatActivity {

    private EditText accountIdEditText, accountNicknameEditText, priceEditText, priceCurrencyEditText, accountAdditionalDescriptionEditTxt, ownerContactInfoEditTxt;
    private Button chooseScreenshotsBtn;
    private TextView screenshotsNumberingText;
    private ImageView previousArrow, nextArrow;
    private PhotoView testImageView, thumbnailImageView;
    private NumberPicker seasonPicker;
    private String[] seasonVals, ratingVals;
    /**
     * Both strings are filled from the pickers on each confirm click and read later inside the
     * record write, so they hold whatever the most recent click chose.
     */
    private String accountCreationSeason = "";
    private String rating = "";
    private String screenshotLabel = "";
    /**
     * Set by the upload callback whose Uri is the thumbnail object, and stored in the record as
     * accountThumbnailUrl; it keeps its previous value until that callback runs.
     */
    private String thumbnailUrl = "";
    /**
     * True only after the latest picker result held from 8 up to
     * maximumAllowedScreenshotsPerPbgAccount images inclusive. A rejected re-pick sets it back to
     * false without clearing the earlier bitmaps, so confirm is blocked even though the old
     * previews stay on screen.
     */
    private boolean isMoreThan8AndLessThanMaximumAllowedScreenshotsSelected = false;
    /**
     * Set when a thumbnail picker returns data and not cleared anywhere in this class, so one
     * successful pick satisfies that part of the confirm check for the rest of the activity's
     * life.
     */
    private boolean isThumbnailScreenshotSelected = false;
    /**
     * True once a confirm attempt has put the thumbnail at the end of screenshotsUris.
     */
    private boolean isThumbnailInScreenshotsUris = false;
    /**
     * Position in screenshotsBitmaps of the preview on screen; an accepted selection resets it to
     * 0 and the arrows move it with wrap-around.
     */
    private int currentScreenshotIndex = 0;
    /**
     * Number of decoded bitmaps, set only when the last picked item decodes; it is the denominator
     * of the "(n of m)" label and stays 0 before any accepted selection.
     */
    private int screenshotsSize;
    /**
     * Counts finished uploads for the current attempt; it is reset to 0 just before the upload
     * loop and compared with the list size to find the last completion.
     */
    private int screenshotsDatabaseUploadCounter = 0;
    /**
     * Each checkbox adds one fixed season label to rpPurchasedSeasons at a validated confirm, in
     * the order the checks are written below.
     */
    private CheckBox season2CheckBox, season3CheckBox, season4CheckBox, season5CheckBox, season6CheckBox, season7CheckBox
            , season8CheckBox, season9CheckBox, season10CheckBox, season11CheckBox, season12CheckBox, season13CheckBox
            , season14CheckBox, season15CheckBox, season16CheckBox, season17CheckBox, season18CheckBox, season19CheckBox
            , c1s1CheckBox, c1s2CheckBox, c1s3CheckBox, c2s4CheckBox, c2s5CheckBox, c2s6CheckBox, c3s7CheckBox
            , c3s8CheckBox, c3s9CheckBox, c4s10CheckBox, c4s11CheckBox, c4s12CheckBox, c5s13CheckBox, c5s14CheckBox, c5s15CheckBox;
    private CheckBox agreeCheckBox;
    /**
     * Emptied and rebuilt at each validated confirm, so labels from an earlier attempt never pile
     * up in the stored record.
     */
    private List<String> rpPurchasedSeasons, ownedWeaponsSkins, ownedCharacters;
    private LinearLayout screenshotsLayout;
    /**
     * Holds the accepted screenshots in picker order. From a validated confirm until the next
     * accepted selection, it also holds the thumbnail Uri as its last entry, which is what the
     * upload loop iterates.
     */
    private List<Uri> screenshotsUris;
    /**
     * Decoded copies used only for the preview; an entry can be null when decodeStream cannot read
     * the image, which the arrow handlers skip.
     */
    private List<Bitmap> screenshotsBitmaps;
    /**
     * Filled in the order uploads complete, not the order the images were picked, and includes the
     * thumbnail URL as well.
     */
    private List<String> screenshotsDownloadUrls;
    public ActivityResultLauncher<Intent> screenshotsResultActivityResultLauncher, thumbnailResultActivityResultLauncher;
    /**
     * Volatile because the check thread writes it and the main thread reads it after the wait, so
     * the read sees the thread's write.
     */
    public volatile boolean isInternetAccess = false;
    private Thread internetCheck; // the latest internet check
    private TextView pasPhoneNumberText;
    private NumberPicker accountLevelNumberPicker, rpLevelNumberPicker, ratingNumberPicker;
    public CarouselView weaponSkinsCarousel, charactersCarousel;
    public SellAccountWeaponsCarouselAdapter weaponsCarouselAdapter;
    public SellAccountCharactersCarouselAdapter charactersCarouselAdapter;
    /**
     * The Uri object from the thumbnail picker; the upload callback tests for this exact object by
     * reference to tell the thumbnail apart from the screenshots.
     */
    private Uri thumbnailUri;
    /**
     * Default level labels stored when a skin is marked as owned but no level broadcast has
     * arrived; mMessageReceiver replaces each one with any non-empty level it receives.
     */
    public String selectedSnowM4Level = "Glacier M416 - Lv.1 Basic Appearance";
    public String selectedFoolM4Level = "The Fool M416 - Lv.1 Basic Appearance";
    public String selectedLizardM4Level = "Lizard Roar M416 - Lv.1 Basic Appearance";
    public String selectedJackAkmLevel = "Jack-O-Lantern AKM - Lv.1 Basic Appearance";
    public String selectedGlacierAkmLevel = "Glacier AKM - Lv.1 Basic Appearance";
    public String selectedPharaohM24Level = "Pharaoh M24 - Lv.1 Basic Appearance";
    public String selectedMauveAwmLevel = "Mauve Avenger AWM - Lv.1 Basic Appearance";
    /**
     * Selection flags start empty. Only the exact value "checked", delivered through
     * mMessageReceiver, makes the confirm handler add the matching skin level to
     * ownedWeaponsSkins.
     */
    public String isSnowM4Selected = "";
    public String isFoolM4Selected = "";
    public String isLizardM4Selected = "";
    public String isJackAkmSelected = "";
    public String isGlacierAkmSelected = "";
    public String isPharaohM24Selected = "";
    public String isMauveAwmSelected = "";
    /**
     * Character flags follow the same rule: only the value "checked" adds the fixed character name
     * to ownedCharacters at confirm.
     */
    public String isCharacterEmiliaChecked = "";
    public String isCharacterSophiaChecked = "";
    public String isCharacterRaileyChecked = "";
    public String isCharacterSaraChecked = "";
    public String isCharacterAndyChecked = "";
    public String isCharacterCarloChecked = "";
    public String isCharacterAnnaChecked = "";
    public String isCharacterLorenzoChecked = "";
    public String isCharacterLaithChecked = "";
    private RadioButton sellOnlyRadioBtn, exchangeOnlyRadioBtn, sellOrExchangeRadioBtn;
    private LinearLayout finalPriceLayout;
    /**
     * Copied from the price fields on every confirm click; the record write stores them only when
     * the sale mode is "sell only" or "both".
     */
    private String finalPrice = "", currency = "";
    /**
     * Kept as fields so the same listener object can be detached after a successful upload and
     * again in onDestroy.
     */
    private DatabaseReference pasNumberRef;
    private ValueEventListener pasNumberListener;
    private TextView termsAndConditions1, termsAndConditions2;
    private CountryCodePicker ccp;
    private EditText whatsAppEditText;
    private TextView enterYourWhatsAppTxt;
    /**
     * Upper bound on the number of screenshots accepted. It is read when a picker result arrives,
     * so a selection made before the database value loads is checked against 10.
     */
    private int maximumAllowedScreenshotsPerPbgAccount = 10; //initially.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_account_screen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The action string must match the one the carousel adapters send their selections with.
        // mMessageReceiver fills the selection and level fields that the confirm button's click
        // handler reads.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("send_weapon_skins_and_characters_selections"));


        //Initialize the Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {
        });
        //Load Ads into Banner Ad.
        AdView mAdView = findViewById(R.id.sell_banner);
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        mAdView.loadAd(adRequest);

        /*** Associating variables with views ***/
        priceEditText = findViewById(R.id.price_editText);
        priceCurrencyEditText = findViewById(R.id.price_currency_edit_text);
        accountAdditionalDescriptionEditTxt = findViewById(R.id.description_edit_txt);
        ownerContactInfoEditTxt = findViewById(R.id.contact_details_edit_txt);
        chooseScreenshotsBtn = findViewById(R.id.upload_btn);
        Button chooseThumbnailBtn = findViewById(R.id.thumbnail_choose_btn);
        screenshotsNumberingText = findViewById(R.id.screenshots_numbering_txt);
        Button confirmBtn = findViewById(R.id.confirm_offer_account_button);
        testImageView = findViewById(R.id.test_image);
        previousArrow = findViewById(R.id.screenshots_previous_arrow);
        nextArrow = findViewById(R.id.screenshots_next_arrow);
        thumbnailImageView = findViewById(R.id.thumbnail_img);
        seasonPicker = findViewById(R.id.account_season_picker);
        season2CheckBox = findViewById(R.id.season_2_checkbox);
        season3CheckBox = findViewById(R.id.season_3_checkbox);
        season4CheckBox = findViewById(R.id.season_4_checkbox);
        season5CheckBox = findViewById(R.id.season_5_checkbox);
        season6CheckBox = findViewById(R.id.season_6_checkbox);
        season7CheckBox = findViewById(R.id.season_7_checkbox);
        season8CheckBox = findViewById(R.id.season_8_checkbox);
        season9CheckBox = findViewById(R.id.season_9_checkbox);
        season10CheckBox = findViewById(R.id.season_10_checkbox);
        season11CheckBox = findViewById(R.id.season_11_checkbox);
        season12CheckBox = findViewById(R.id.season_12_checkbox);
        season13CheckBox = findViewById(R.id.season_13_checkbox);
        season14CheckBox = findViewById(R.id.season_14_checkbox);
        season15CheckBox = findViewById(R.id.season_15_checkbox);
        season16CheckBox = findViewById(R.id.season_16_checkbox);
        season17CheckBox = findViewById(R.id.season_17_checkbox);
        season18CheckBox = findViewById(R.id.season_18_checkbox);
        season19CheckBox = findViewById(R.id.season_19_checkbox);
        c1s1CheckBox = findViewById(R.id.c1s1_checkbox);
        c1s2CheckBox = findViewById(R.id.c1s2_checkbox);
        c1s3CheckBox = findViewById(R.id.c1s3_checkbox);
        c2s4CheckBox = findViewById(R.id.c2s4_checkbox);
        c2s5CheckBox = findViewById(R.id.c2s5_checkbox);
        c2s6CheckBox = findViewById(R.id.c2s6_checkbox);
        c3s7CheckBox = findViewById(R.id.c3s7_checkbox);
        c3s8CheckBox = findViewById(R.id.c3s8_checkbox);
        c3s9CheckBox = findViewById(R.id.c3s9_checkbox);
        c4s10CheckBox = findViewById(R.id.c4s10_checkbox);
        c4s11CheckBox = findViewById(R.id.c4s11_checkbox);
        c4s12CheckBox = findViewById(R.id.c4s12_checkbox);
        c5s13CheckBox = findViewById(R.id.c5s13_checkbox);
        c5s14CheckBox = findViewById(R.id.c5s14_checkbox);
        c5s15CheckBox = findViewById(R.id.c5s15_checkbox);
        accountIdEditText = findViewById(R.id.account_id_edit_text);
        accountNicknameEditText = findViewById(R.id.account_nickname_edit_text);
        agreeCheckBox = findViewById(R.id.i_agree_checkBox);
        screenshotsLayout = findViewById(R.id.screenshots_layout);
        pasPhoneNumberText = findViewById(R.id.pas_phone_number_text);
        accountLevelNumberPicker = findViewById(R.id.account_level_picker);
        rpLevelNumberPicker = findViewById(R.id.rp_number_picker);
        ratingNumberPicker = findViewById(R.id.rating_picker);
        weaponSkinsCarousel = findViewById(R.id.weapon_skins_carousel);
        charactersCarousel = findViewById(R.id.characters_carousel);
        sellOnlyRadioBtn = findViewById(R.id.sell_only_radio_btn);
        exchangeOnlyRadioBtn = findViewById(R.id.exchange_only_radio_btn);
        sellOrExchangeRadioBtn = findViewById(R.id.sell_or_exchange_radio_btn);
        finalPriceLayout = findViewById(R.id.final_price_layout);
        termsAndConditions1 = findViewById(R.id.terms_and_conditions_1_txt);
        termsAndConditions2 = findViewById(R.id.terms_and_conditions_2_txt);

        /*** WHATSAPP PHONE NO. FIELD - LIBRARIES ***/
        ccp = findViewById(R.id.country_code_picker); //get the country code picker
        whatsAppEditText = findViewById(R.id.whatsapp_edit_txt);//get the carrier number filled by the user
        // After registration, the country picker joins its selected code with this field's digits;
        // getFullNumberWithPlus and isValidFullNumber read that combined number at confirm.
        ccp.registerCarrierNumberEditText(whatsAppEditText);//Combine whats-app number with selected country code as full number
        enterYourWhatsAppTxt = findViewById(R.id.enter_whatsapp_txt);


        //Reference to PAS Contact Details from Realtime Database.
        pasNumberRef = FirebaseDatabase.getInstance().getReference().child("PAS Contact Details");

        //Create listener to Pas Contact details.
        pasNumberListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //get phone number of PAS mediator and set in provided text spot.
                String pasNumber = snapshot.child("mediatorPhone").getValue().toString();
                // Runs on the first load and again whenever the node changes, so the shown
                // mediator number follows the database. It requires both mediatorPhone and max to
                // be present, because each is read with getValue().toString().
                pasPhoneNumberText.setText(pasNumber);

                String maxScreenShotsWeCanUploadPerAccount = snapshot.child("max").getValue().toString();
                // The value from the database replaces the starting limit of 10. This listener
                // stays registered until a successful upload (see the record write's success listener) or onDestroy, so a later change to "max"
                // also changes the limit for any selection made afterwards. The value must parse
                // as an int, or parseInt throws.
                maximumAllowedScreenshotsPerPbgAccount = Integer.parseInt(maxScreenShotsWeCanUploadPerAccount);
            }

            // A cancelled read leaves the shown number as it was and keeps the screenshot limit at
            // its last value.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Attaching starts the asynchronous load; until the first onDataChange, the limit stays 10
        // and the number text shows the layout's default.
        pasNumberRef.addValueEventListener(pasNumberListener);

        rpPurchasedSeasons = new ArrayList<>();
        ownedWeaponsSkins = new ArrayList<>();
        ownedCharacters = new ArrayList<>();
        // These lists are created once and reused by every picker result and confirm attempt,
        // which is why later code clears them instead of replacing them.
        screenshotsUris = new ArrayList<>();
        screenshotsBitmaps = new ArrayList<>();
        screenshotsDownloadUrls = new ArrayList<>();


        /*** Take results from taking screenshots ***/
        screenshotsResultActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled, so a cancelled picker leaves the earlier
                    // selection, its flag and its preview untouched.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Intent data = result.getData();
                            // With EXTRA_ALLOW_MULTIPLE, a multi-image pick arrives as ClipData. A
                            // single pick comes only through getData, which the else branch below
                            // treats as too few images.
                            ClipData clipData = data.getClipData();
                            if (clipData != null) { //User selected screenshots with ClipData.
                                // The accepted range is 8 to
                                // maximumAllowedScreenshotsPerPbgAccount inclusive. With a limit
                                // of 10, a pick of 7 or 11 images is rejected with the matching
                                // toast, while 8, 9 or 10 images go to the else branch.
                                if (clipData.getItemCount() < 8 ||
                                        clipData.getItemCount() > maximumAllowedScreenshotsPerPbgAccount) {
                                    isMoreThan8AndLessThanMaximumAllowedScreenshotsSelected = false;
                                    if (clipData.getItemCount() < 8) {
                                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.upload_8_screenshots), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    if (clipData.getItemCount() > maximumAllowedScreenshotsPerPbgAccount) {
                                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.you_can_upload_up_to) + " " + maximumAllowedScreenshotsPerPbgAccount + " " + getString(R.string.only_screenshots), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    // A rejected pick reopens the chooser at once; the user leaves
                                    // the loop only by cancelling or by picking an accepted count.
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //Gets multiple screenshots.
                                    intent.setType("image/*");
                                    screenshotsResultActivityResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Images"));
                                } else {
                                    isMoreThan8AndLessThanMaximumAllowedScreenshotsSelected = true;
                                    // Clearing the Uris also drops any thumbnail appended by an
                                    // earlier confirm, so the flag recording that is reset here
                                    // together with the lists.
                                    screenshotsUris.clear();
                                    isThumbnailInScreenshotsUris = false;
                                    screenshotsBitmaps.clear();
                                    currentScreenshotIndex = 0;
                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                        Uri imageUri = clipData.getItemAt(i).getUri();
                                        screenshotsUris.add(imageUri);
                                        //Get bitmaps from Uris and store them in Bitmap List for later use.
                                        try {
                                            // Each image is decoded at full size on the main
                                            // thread and kept in memory for the preview. A stream
                                            // that cannot be opened is logged and skipped, so the
                                            // bitmap list can end up shorter than the Uri list.
                                            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                                            screenshotsBitmaps.add(bitmap);

                                            // The preview, screenshotsSize and the label are set
                                            // only when the final item decodes without an
                                            // exception; for example, 9 images give the label "(1
                                            // of 9)".
                                            if (i == clipData.getItemCount() - 1) { //if done with last uri.
                                                testImageView.setImageBitmap(screenshotsBitmaps.get(0));
                                                screenshotsSize = screenshotsBitmaps.size();
                                                screenshotLabel = "(1" + " of " + screenshotsSize + ")";
                                                screenshotsNumberingText.setText(screenshotLabel);
                                            }
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Shows the preview area only after an accepted selection, and
                                    // relabels the button to offer a new pick.
                                    screenshotsLayout.setVisibility(View.VISIBLE);
                                    chooseScreenshotsBtn.setText(getString(R.string.choose_again));
                                }
                            } else { //User selected only 1 screenshot.
                                // A single image can never reach the minimum of 8, so the flag is
                                // cleared and the chooser is reopened, just as for a short
                                // multi-pick.
                                isMoreThan8AndLessThanMaximumAllowedScreenshotsSelected = false;
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.upload_8_screenshots), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //Gets multiple screenshots.
                                intent.setType("image/*");
                                screenshotsResultActivityResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Images"));
                            }
                        } else {
                            // RESULT_OK without an Intent counts as a failed pick; the flags and
                            // lists are left as they were.
                            Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        /*** Take results from taking Thumbnail ***/
        thumbnailResultActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Intent data = result.getData();
                            isThumbnailScreenshotSelected = true;
                            thumbnailImageView.setVisibility(View.VISIBLE);
                            // Replaces any earlier thumbnail; this new Uri object is the one that
                            // confirm appends and the upload callback later matches by reference.
                            thumbnailUri = data.getData();
                            try {
                                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(thumbnailUri));
                                thumbnailImageView.setImageBitmap(bitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        /*** Set values for [Account Creation Season] picker. ***/
        seasonPicker.setMinValue(0);
        // The range 0 to 33 gives 34 positions, one for each seasonVals entry; setDisplayedValues
        // needs an array at least as long as that range.
        seasonPicker.setMaxValue(33);
        seasonVals = new String[]{"Season 1", "Season 2", "Season 3", "Season 4", "Season 5", "Season 6"
                , "Season 7", "Season 8", "Season 9", "Season 10", "Season 11", "Season 12", "Season 13"
                , "Season 14", "Season 15", "Season 16", "Season 17", "Season 18", "Season 19", "C1S1"
                , "C1S2", "C1S3", "C2S4", "C2S5", "C2S6", "C3S7", "C3S8", "C3S9", "C4S10", "C4S11"
                , "C4S12", "C5S13", "C5S14", "C5S15"};
        seasonPicker.setDisplayedValues(seasonVals);

        /*** Set values for [Account Level] picker. ***/
        accountLevelNumberPicker.setMinValue(1);
        accountLevelNumberPicker.setMaxValue(100);
        /*** Set values for [RP's Rank] picker. ***/
        rpLevelNumberPicker.setMinValue(1);
        rpLevelNumberPicker.setMaxValue(100);
        /*** Set values for [Rating] picker. ***/
        ratingNumberPicker.setMinValue(0);
        // Positions 0 to 9 map one-to-one onto the ten ratingVals labels, and the confirm handler
        // indexes ratingVals with the picker value.
        ratingNumberPicker.setMaxValue(9);
        ratingVals = new String[]{"Bronze", "Silver", "Gold", "Platinum", "Diamond", "Crown", "Ace", "Ace Master"
                , "Ace Dominator", "!Conqueror!"};
        ratingNumberPicker.setDisplayedValues(ratingVals);


        /*** weaponSkinsCarousel setup ***/
        weaponSkinsCarousel.setTransformer(new FlatMerryGoRoundTransformer());
        // Infinite mode lets the carousel wrap from the last item back to the first. Both adapters
        // receive this activity and report what the user picks through the local broadcast handled
        // by mMessageReceiver.
        weaponSkinsCarousel.setInfinite(true);
        weaponSkinsCarousel.setScrollingAlignToViews(true);
        weaponSkinsCarousel.setItemAnimator(null);
        List<String> weaponsNames = Arrays.asList("Glacier M416", "The Fool M416", "Lizard Roar M416",
                "Jack-O-Lantern AKM", "Glacier AKM", "Pharaoh M24", "Mauve Avenger AWM");
        weaponsCarouselAdapter = new SellAccountWeaponsCarouselAdapter(this, weaponsNames, "sell_account_screen");
        weaponSkinsCarousel.setAdapter(weaponsCarouselAdapter);
        weaponsCarouselAdapter.notifyDataSetChanged();
        /*** charactersCarousel setup ***/
        charactersCarousel.setTransformer(new FlatMerryGoRoundTransformer());
        charactersCarousel.setInfinite(true);
        charactersCarousel.setItemAnimator(null);
        List<String> charactersNames = Arrays.asList("Emilia", "Sophia", "Railey", "Sara", "Andy", "Carlo", "Anna", "Lorenzo", "Laith");
        charactersCarouselAdapter = new SellAccountCharactersCarouselAdapter(this, charactersNames, "sell_account_screen");
        charactersCarousel.setAdapter(charactersCarouselAdapter);
        charactersCarouselAdapter.notifyDataSetChanged();

        /*** Selection of Final Price ***/
        //The sale mode decides whether the final price is shown and which terms are displayed.
        sellOnlyRadioBtn.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                //Clear any previous error.
                sellOnlyRadioBtn.setError(null);
                exchangeOnlyRadioBtn.setError(null);
                sellOrExchangeRadioBtn.setError(null);
                // The sale mode sets the prompt above the phone field, and together with whether
                // the extra contact field is empty it picks one of two terms texts.
                finalPriceLayout.setVisibility(View.VISIBLE);
                enterYourWhatsAppTxt.setText(R.string.add_whatsapp_for_buy);
                /*** TERMS AND CONDITIONS - INFO ***/
                if (!ownerContactInfoEditTxt.getText().toString().trim().isEmpty()) {
                    termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_buy_with_contact_info);
                } else {
                    termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_buy_without_contact_info);
                }
                termsAndConditions2.setText(R.string.pbg_account_sell_warning_2_buy);
            }
        });
        // Exchange-only hides the price area and empties both price fields and their errors, so a
        // price typed under another mode is not sent with this one.
        exchangeOnlyRadioBtn.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                sellOnlyRadioBtn.setError(null);
                exchangeOnlyRadioBtn.setError(null);
                sellOrExchangeRadioBtn.setError(null);
                priceEditText.setError(null);
                priceCurrencyEditText.setError(null);
                priceEditText.getText().clear();
                priceCurrencyEditText.getText().clear();
                finalPriceLayout.setVisibility(View.GONE);
                enterYourWhatsAppTxt.setText(R.string.add_whatsapp_for_exchange);
                /*** TERMS AND CONDITIONS - INFO ***/
                if (!ownerContactInfoEditTxt.getText().toString().trim().isEmpty()) {
                    termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_exchange_with_contact_info);
                } else {
                    termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_exchange_without_contact_info);
                }
                termsAndConditions2.setText(R.string.pbg_account_sell_warning_2_exchange);
            }
        });
        // Sell-or-exchange shows the price area again but keeps whatever the price fields hold.
        sellOrExchangeRadioBtn.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                sellOnlyRadioBtn.setError(null);
                exchangeOnlyRadioBtn.setError(null);
                sellOrExchangeRadioBtn.setError(null);
                finalPriceLayout.setVisibility(View.VISIBLE);
                enterYourWhatsAppTxt.setText(R.string.add_whatsapp_for_both);
                /*** TERMS AND CONDITIONS - INFO ***/
                if (!ownerContactInfoEditTxt.getText().toString().trim().isEmpty()) {
                    termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_both_with_contact_info);
                } else {
                    termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_both_without_contact_info);
                }
                termsAndConditions2.setText(R.string.pbg_account_sell_warning_2_both);
            }
        });

        /*** CONTACT DETAILS TYPED [TERMS AND CONDITIONS - INFO] ***/
        ownerContactInfoEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A contact entry of only spaces counts as empty, matching the trim used by the
                // radio listeners.
                if (!s.toString().trim().isEmpty()) {
                    if (sellOnlyRadioBtn.isChecked()) {
                        termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_buy_with_contact_info);
                    }
                    if (exchangeOnlyRadioBtn.isChecked()) {
                        termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_exchange_with_contact_info);
                    }
                    if (sellOrExchangeRadioBtn.isChecked()) {
                        termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_both_with_contact_info);
                    }
                } else {
                    if (sellOnlyRadioBtn.isChecked()) {
                        termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_buy_without_contact_info);
                    }
                    if (exchangeOnlyRadioBtn.isChecked()) {
                        termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_exchange_without_contact_info);
                    }
                    if (sellOrExchangeRadioBtn.isChecked()) {
                        termsAndConditions1.setText(R.string.pbg_account_sell_warning_1_both_without_contact_info);
                    }
                }
            }
        });


        /*** Upload Screenshots. ***/
        chooseScreenshotsBtn.setOnClickListener(view -> {
            //Ask for storage permission first, otherwise open the image picker.
            if (ActivityCompat.checkSelfPermission(sell_account_screen.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 tells onRequestPermissionsResult to open the multi-image
                // chooser once the user grants access.
                ActivityCompat.requestPermissions(sell_account_screen.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //Gets multiple screenshots.
                intent.setType("image/*");
                screenshotsResultActivityResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Images"));
            }
        });

        /*** Button to view previous screenshot. ***/
        previousArrow.setOnClickListener(view -> {
            //previous screenshot button clicked.
            previousArrow.setColorFilter(Color.GREEN);
            // Stepping back from index 0 wraps to the last bitmap: with 9 bitmaps, index 0 becomes
            // 8 and the label reads "(9 of 9)". With no bitmaps, the index becomes -1, no image is
            // set and the label reads "(0 of 0)".
            if (currentScreenshotIndex > 0) {
                currentScreenshotIndex--;
            } else {
                currentScreenshotIndex = screenshotsBitmaps.size() - 1;
            }
            //Get the bitmap with the currentScreenshotIndex and display it.
            if (!screenshotsBitmaps.isEmpty()) {
                Bitmap bitmap = screenshotsBitmaps.get(currentScreenshotIndex);
                if (bitmap != null) {
                    testImageView.setImageBitmap(bitmap);
                }
            }
            //Change Screenshots count.
            screenshotLabel = "(" + (currentScreenshotIndex + 1) + " of " + screenshotsSize + ")";
            screenshotsNumberingText.setText(screenshotLabel);
            //Restore button color.
            new Handler().postDelayed(() ->
                    previousArrow.setColorFilter(Color.parseColor("#b0bec5")), 100);
        });

        /*** Button to view next screenshot. ***/
        nextArrow.setOnClickListener(view -> {
            //next screenshot button clicked.
            nextArrow.setColorFilter(Color.GREEN);
            // Stepping past the last bitmap wraps to 0: with 9 bitmaps, index 8 becomes 0 and the
            // label reads "(1 of 9)".
            if (currentScreenshotIndex < screenshotsBitmaps.size() - 1) {
                currentScreenshotIndex++;
            } else {
                currentScreenshotIndex = 0;
            }
            //Get the bitmap with the currentScreenshotIndex and display it.
            if (!screenshotsBitmaps.isEmpty()) {
                Bitmap bitmap = screenshotsBitmaps.get(currentScreenshotIndex);
                if (bitmap != null) {
                    testImageView.setImageBitmap(bitmap);
                }
            }
            //Change Screenshots count.
            screenshotLabel = "(" + (currentScreenshotIndex + 1) + " of " + screenshotsSize + ")";
            screenshotsNumberingText.setText(screenshotLabel);
            //Restore button color.
            new Handler().postDelayed(() ->
                    nextArrow.setColorFilter(Color.parseColor("#b0bec5")), 100);
        });

        // Same permission flow as the screenshots button, but with request code 200 and without
        // EXTRA_ALLOW_MULTIPLE, so the result carries a single Uri.
        chooseThumbnailBtn.setOnClickListener(view -> {
            if (ActivityCompat.checkSelfPermission(sell_account_screen.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(sell_account_screen.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                thumbnailResultActivityResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Image"));
            }

        });

        /*** I agree checkBox to sell account my PBG account ***/
        agreeCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // Checking the box only removes a previous agreement error; whether it is checked is
            // read at confirm time.
            if (b) {
                agreeCheckBox.setError(null);
            }
        });

        /*** CONFIRM SALE OF PBG ACCOUNT ***/
        confirmBtn.setOnClickListener(view -> {
            // This returns at once. It only starts a thread that may set isInternetAccess, and the
            // upload reads that flag 4 s later, or once the check ends if it is slower.
            isInternetWorking();
            // Undoes the focusable-in-touch-mode state that the agreement error sets on an earlier failed attempt.
            agreeCheckBox.setFocusableInTouchMode(false);
            agreeCheckBox.clearFocus();
            //Get PUBG Account's Creation Season.
            int pos = seasonPicker.getValue();
            // The picker value runs from 0 to 33 and indexes the 34 entries of seasonVals. Adding
            // a season means changing both seasonPicker's setMaxValue and this array.
            accountCreationSeason = seasonVals[pos];

            //Get PUBG Account's Level.
            int accountLevel = accountLevelNumberPicker.getValue();
            //Get PUBG Account's RP Level.
            int accountRpLevel = rpLevelNumberPicker.getValue();
            //Get PUBG Account's Rating.
            int ratingPos = ratingNumberPicker.getValue();
            rating = ratingVals[ratingPos];
            //Get PUBG Account's PUBGM ID
            String accountId = accountIdEditText.getText().toString().trim();
            // Get PUBG Account's Nickname
            String accountNickname = accountNicknameEditText.getText().toString().trim();
            //Get PUBG Account's Final Price, if there is any
            finalPrice = priceEditText.getText().toString().trim();
            //Get PUBG Account's Currency of Final Price, if there is any
            currency = priceCurrencyEditText.getText().toString().trim();
            //Get PUBG Account's Additional Description
            String additionalDescription = accountAdditionalDescriptionEditTxt.getText().toString().trim();
            //Get PUBG Account's Sell mode
            String accountSaleMode = sellOrExchangeRadioBtn.isChecked() ? "both"
                    : exchangeOnlyRadioBtn.isChecked() ? "exchange only"
                    : sellOnlyRadioBtn.isChecked() ? "sell only" : "";

            // Get Account's Owner Whats-App Number and get Additional Contact Info if there is
            String additionalContactInfoOfAccountOwner = ownerContactInfoEditTxt.getText().toString().trim();
            String whatsAppNumberNotComplete = whatsAppEditText.getText().toString().trim();
            // The full number with the country code is stored. The raw text above is used only
            // for the emptiness check.
            String whatsAppNumber = ccp.getFullNumberWithPlus();

            // Every condition must hold. The price clause passes for exchange-only even with empty
            // price fields, but for "sell only" and "both" it needs both price and currency. The
            // screenshot and thumbnail flags come from the picker callbacks, not from the lists.
            if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(accountNickname) &&
                    (sellOnlyRadioBtn.isChecked() || exchangeOnlyRadioBtn.isChecked() || sellOrExchangeRadioBtn.isChecked()) &&
                    ((!sellOnlyRadioBtn.isChecked() && !sellOrExchangeRadioBtn.isChecked()) ||
                            (!TextUtils.isEmpty(finalPrice) && !TextUtils.isEmpty(currency))) &&
                    !TextUtils.isEmpty(accountSaleMode) && agreeCheckBox.isChecked() &&
                    isMoreThan8AndLessThanMaximumAllowedScreenshotsSelected && isThumbnailScreenshotSelected &&
                    ccp.isValidFullNumber() && !TextUtils.isEmpty(whatsAppNumberNotComplete)) {

                // The thumbnail goes into the same list as the screenshots, so the upload loop
                // uploads it with them and the upload counter waits for it too. It must be added
                // before the upload loop starts, because the loop recognises it by reference.
                // An earlier failed or offline attempt left its thumbnail and its choices in these
                // lists; this attempt replaces them.
                if (isThumbnailInScreenshotsUris) {
                    screenshotsUris.remove(screenshotsUris.size() - 1);
                }
                // Cleared here, after validation passes, so a failed validation leaves the
                // previous attempt's lists as they were.
                rpPurchasedSeasons.clear();
                ownedWeaponsSkins.clear();
                ownedCharacters.clear();
                screenshotsUris.add(thumbnailUri); //Add thumbnail to Uris.
                isThumbnailInScreenshotsUris = true;

                // Season labels are added in the fixed order of these checks, so the stored list
                // is always in season order no matter which order the boxes were ticked.
                if (season2CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 2");
                }
                if (season3CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 3");
                }
                if (season4CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 4");
                }
                if (season5CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 5");
                }
                if (season6CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 6");
                }
                if (season7CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 7");
                }
                if (season8CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 8");
                }
                if (season9CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 9");
                }
                if (season10CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 10");
                }
                if (season11CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 11");
                }
                if (season12CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 12");
                }
                if (season13CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 13");
                }
                if (season14CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 14");
                }
                if (season15CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 15");
                }
                if (season16CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 16");
                }
                if (season17CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 17");
                }
                if (season18CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 18");
                }
                if (season19CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("Season 19");
                }
                if (c1s1CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C1S1");
                }
                if (c1s2CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C1S2");
                }
                if (c1s3CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C1S3");
                }
                if (c2s4CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C2S4");
                }
                if (c2s5CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C2S5");
                }
                if (c2s6CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C2S6");
                }
                if (c3s7CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C3S7");
                }
                if (c3s8CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C3S8");
                }
                if (c3s9CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C3S9");
                }
                if (c4s10CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C4S10");
                }
                if (c4s11CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C4S11");
                }
                if (c4s12CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C4S12");
                }
                if (c5s13CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C5S13");
                }
                if (c5s14CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C5S14");
                }
                if (c5s15CheckBox.isChecked()) {
                    rpPurchasedSeasons.add("C5S15");
                }
                // Each owned skin is stored as its level label, such as the default "Lv.1 Basic
                // Appearance" text, not just its name, so the record keeps the chosen level.
                if (isSnowM4Selected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedSnowM4Level);
                }
                if (isFoolM4Selected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedFoolM4Level);
                }
                if (isLizardM4Selected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedLizardM4Level);
                }
                if (isJackAkmSelected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedJackAkmLevel);
                }
                if (isGlacierAkmSelected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedGlacierAkmLevel);
                }
                if (isPharaohM24Selected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedPharaohM24Level);
                }
                if (isMauveAwmSelected.equals("checked")) {
                    ownedWeaponsSkins.add(selectedMauveAwmLevel);
                }
                // Characters are stored by their fixed display names, in the order of these
                // checks.
                if (isCharacterEmiliaChecked.equals("checked")) {
                    ownedCharacters.add("Emilia");
                }
                if (isCharacterSophiaChecked.equals("checked")) {
                    ownedCharacters.add("Sophia");
                }
                if (isCharacterRaileyChecked.equals("checked")) {
                    ownedCharacters.add("Railey");
                }
                if (isCharacterSaraChecked.equals("checked")) {
                    ownedCharacters.add("Sara");
                }
                if (isCharacterAndyChecked.equals("checked")) {
                    ownedCharacters.add("Andy");
                }
                if (isCharacterCarloChecked.equals("checked")) {
                    ownedCharacters.add("Carlo");
                }
                if (isCharacterAnnaChecked.equals("checked")) {
                    ownedCharacters.add("Anna");
                }
                if (isCharacterLorenzoChecked.equals("checked")) {
                    ownedCharacters.add("Lorenzo");
                }
                if (isCharacterLaithChecked.equals("checked")) {
                    ownedCharacters.add("Laith");
                }

                //Create and show progress dialog
                ProgressDialog dialog = new ProgressDialog(sell_account_screen.this);
                dialog.setMessage(getString(R.string.uploading_pbg_account));
                dialog.setCancelable(false);
                dialog.show();

                //Give the connectivity check time to finish before uploading.
                NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {

                    // False when the check threw or did not get HTTP 200. The form state is kept,
                    // and because the thumbnail flag is already set, a later confirm replaces the
                    // appended thumbnail instead of adding a second one.
                    if(!isInternetAccess){
                        dialog.dismiss();
                        startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                    } else {
                        if (!screenshotsUris.isEmpty()) {
                            DatabaseReference pbgAccountsRef = FirebaseDatabase.getInstance().getReference("Pbg Accounts");
                            // push().getKey() makes a new key on the client. It names the Storage
                            // folder, the record's location and the pbgAccountDatabaseId field, so
                            // each attempt, even a retry, gets a fresh folder and record.
                            String pbgAccountDatabaseId = pbgAccountsRef.push().getKey();
                            // Reset before the loop, so URLs and counts from an earlier failed
                            // attempt do not leak into this one.
                            screenshotsDownloadUrls.clear();
                            screenshotsDatabaseUploadCounter = 0;
                            // The index keeps apart the names of files started in the same millisecond.
                            int fileIndex = 0;
                            // All uploads start at once and finish in any order; with 9
                            // screenshots plus the thumbnail, ten tasks run side by side under the
                            // same folder.
                            for (Uri uri : screenshotsUris) {
                                StorageReference pbgAccountFolder = FirebaseStorage.getInstance().getReference("Pbg Accounts")
                                        .child(pbgAccountDatabaseId)
                                        .child(System.currentTimeMillis() + "_" + fileIndex++ + "." + getFileExtension(uri));
                                UploadTask pbgAccountScreenshotsUploadTask = pbgAccountFolder.putFile(uri);
                                // continueWithTask chains the download-URL request after the
                                // upload, so the complete listener receives the URL itself rather
                                // than the upload snapshot.
                                pbgAccountScreenshotsUploadTask.continueWithTask(task -> {
                                    // Rethrowing fails the continuation, so the failure listener
                                    // below runs instead of a getDownloadUrl call on a file that
                                    // never uploaded.
                                    if (!task.isSuccessful() && task.getException() != null) {
                                        throw task.getException();
                                    }
                                    return pbgAccountFolder.getDownloadUrl();
                                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        //failures are reported by the failure listener
                                        if (!task.isSuccessful()) {
                                            return;
                                        }
                                        // getResult is safe to call here only because the
                                        // unsuccessful case returned above.
                                        Uri downloadUri = task.getResult();
                                        String myUrl = downloadUri.toString();
                                        // Identity comparison, not equals. It matches only the
                                        // same Uri object that was appended above, which marks
                                        // this upload as the thumbnail. The thumbnail URL is still
                                        // added to screenshotsDownloadUrls below, so it appears in
                                        // both fields of the record.
                                        if (uri == thumbnailUri) {
                                            thumbnailUrl = myUrl;
                                        }
                                        screenshotsDownloadUrls.add(myUrl);

                                        // Post-increment compares the value before counting this
                                        // completion. With 10 Uris, the tenth completion sees 9 ==
                                        // 9, so exactly one callback writes the record. Firebase
                                        // runs these listeners on the main thread, so the
                                        // increments do not race.
                                        if (screenshotsDatabaseUploadCounter++ == screenshotsUris.size() - 1) { //finished uploading screenshots

                                            // The date and time are formatted as
                                            // day/month/two-digit year and a 12-hour clock with
                                            // AM/PM, in the device's default time zone, with
                                            // English month-free labels from Locale.ENGLISH.
                                            long currentTime = System.currentTimeMillis();
                                            Date date = new Date(currentTime);
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
                                            String formattedDate = dateFormat.format(date);
                                            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
                                            String formattedTime = timeFormat.format(date);
                                            String publishDate = "Day: " + formattedDate + " - Hour: " + formattedTime;

                                            // The map gets every field except the confirmation
                                            // status, publish date, buying flag and blocked list,
                                            // which are added after the auto-confirm setting is
                                            // read.
                                            HashMap<String, Object> hashMap = new HashMap<>();
                                            hashMap.put("pbgAccountDatabaseId", pbgAccountDatabaseId);
                                            // getCurrentUser() is dereferenced directly, so this
                                            // path expects a signed-in user; the same uid keys the
                                            // Users update below.
                                            hashMap.put("owner", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                            hashMap.put("createdAtSeason", accountCreationSeason);
                                            hashMap.put("rpPurchasedSeasons", rpPurchasedSeasons);
                                            hashMap.put("accountLevel", accountLevel);
                                            hashMap.put("rpLevel", accountRpLevel);
                                            hashMap.put("rating", rating);
                                            hashMap.put("pbgAccountId", accountId);
                                            hashMap.put("pbgAccountNickname", accountNickname);
                                            hashMap.put("weaponsSkins", ownedWeaponsSkins);
                                            hashMap.put("specialCharacters", ownedCharacters);
                                            hashMap.put("screenshotsUrls", screenshotsDownloadUrls);
                                            hashMap.put("accountThumbnailUrl", thumbnailUrl);
                                            hashMap.put("isAccountForSellOrExchange", accountSaleMode);
                                            // These strings must match the values built for accountSaleMode.
                                            // For "exchange only", price and currency are always
                                            // stored as empty strings, whatever the fields
                                            // contain.
                                            if (accountSaleMode.equals("sell only") || accountSaleMode.equals("both")) {
                                                hashMap.put("finalPrice", finalPrice);
                                                hashMap.put("currency", currency);
                                            } else {
                                                hashMap.put("finalPrice", "");
                                                hashMap.put("currency", "");
                                            }
                                            hashMap.put("additionalDescription", additionalDescription);
                                            hashMap.put("ownerWhatsApp", whatsAppNumber);
                                            hashMap.put("ownerAdditionalContactInfo", additionalContactInfoOfAccountOwner);

                                            /** Store Whats-App Number of PBG Account SELLER on Users Node **/
                                            final HashMap<String, Object> userWhatsAppDetails = new HashMap<>();
                                            // The Users update is started but not awaited; the
                                            // record write below goes ahead whether or not it
                                            // succeeds.
                                            userWhatsAppDetails.put("whatsAppNumber", whatsAppNumber);
                                            userWhatsAppDetails.put("whatsAppCountryCode", ccp.getSelectedCountryName());
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child("Users")
                                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                    .updateChildren(userWhatsAppDetails);

                                            // Read once instead of relying on pasNumberListener,
                                            // so the confirmation status reflects the setting at
                                            // the moment of writing.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child("PAS Contact Details")
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            String autoConfirmText = snapshot.child("autoConfirmPbgAccounts").getValue()
                                                                    .toString();
                                                            // Only the exact string "auto" confirms the listing
                                                            // at once; any other value stores it as
                                                            // "unconfirmed".
                                                            if (autoConfirmText.equals("auto")) {
                                                                hashMap.put("confirmationStatus", "confirmed");
                                                            } else {
                                                                hashMap.put("confirmationStatus", "unconfirmed");
                                                            }

                                                            hashMap.put("publishDate", publishDate);
                                                            hashMap.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "false");
                                                            // A one-entry list is stored because the Realtime
                                                            // Database keeps no node for an empty list, so the
                                                            // blockedPasUsersIds key would otherwise be missing
                                                            // from the record.
                                                            List<String> blockedPasUsersList = new ArrayList<>();
                                                            blockedPasUsersList.add("none");
                                                            hashMap.put("blockedPasUsersIds", blockedPasUsersList);
                                                            // setValue replaces whatever is at the new key with
                                                            // the whole map, including the three lists
                                                            // serialized at this moment.
                                                            pbgAccountsRef.child(pbgAccountDatabaseId)
                                                                    .setValue(hashMap)
                                                                    .addOnSuccessListener(unused -> {
                                                                        dialog.dismiss();
                                                                        // Detaches the contact-details listener before
                                                                        // leaving, so later database changes no longer
                                                                        // update this screen or the limit.
                                                                        if (pasNumberRef != null && pasNumberListener != null) {
                                                                            //stop getting the data of PAS Contact details node.
                                                                            pasNumberRef.removeEventListener(pasNumberListener);
                                                                        }
                                                                        Intent uploadedSuccessfullyIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                                        uploadedSuccessfullyIntent.putExtra("account_uploaded_successfully", true);
                                                                        startActivity(uploadedSuccessfullyIntent);
                                                                        // finishAffinity closes this activity and the ones
                                                                        // below it in the task, so MainActivity, started
                                                                        // just above with the success extra, becomes the
                                                                        // screen the user returns to.
                                                                        finishAffinity();
                                                                    }).addOnFailureListener(e -> {
                                                                        // A failed write leaves the form open; confirming
                                                                        // again uploads all images once more under a new
                                                                        // push key.
                                                                        dialog.dismiss();
                                                                        Toast.makeText(sell_account_screen.this, getString(R.string.something_went_wrong) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                    });
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {

                                                        }
                                                    });

                                        }
                                    }
                                }).addOnFailureListener(e -> {
                                    // Runs once per failed file, so several failures show several
                                    // toasts. A failed file never reaches the complete listener's
                                    // counting step, so the counter cannot reach the last index
                                    // and no record is written for this attempt.
                                    Toast.makeText(sell_account_screen.this, getString(R.string.something_went_wrong) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                });
                            }
                        } else {
                            Toast.makeText(sell_account_screen.this, getString(R.string.no_screenshots_selected), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
                }, 4000);


            } else {
                //screenshot selection error and toasts
                if (!isMoreThan8AndLessThanMaximumAllowedScreenshotsSelected) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.upload_8_screenshots), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if (!isThumbnailScreenshotSelected) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.choose_a_thumbnail), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                //Account sale mode error and toast
                if (!sellOnlyRadioBtn.isChecked() && !exchangeOnlyRadioBtn.isChecked() && !sellOrExchangeRadioBtn.isChecked()) {
                    Toast.makeText(getApplicationContext(), R.string.select_sell_or_exchange, Toast.LENGTH_SHORT).show();
                    sellOnlyRadioBtn.setError("");
                    exchangeOnlyRadioBtn.setError("");
                    sellOrExchangeRadioBtn.setError("");
                }
                //set final price error if we are selling
                if ((sellOnlyRadioBtn.isChecked() || sellOrExchangeRadioBtn.isChecked()) && (TextUtils.isEmpty(finalPrice) || TextUtils.isEmpty(currency))) {
                    if (TextUtils.isEmpty(finalPrice)) {
                        priceEditText.setError(getString(R.string.empty_field));
                    }
                    if (TextUtils.isEmpty(currency)) {
                        priceCurrencyEditText.setError(getString(R.string.empty_field));
                    }
                }
                //Empty fields error and toasts (pubgm ID, nickname fields and WTS num and country mismatch)
                if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(accountNickname) || TextUtils.isEmpty(finalPrice) || TextUtils.isEmpty(currency) || !ccp.isValidFullNumber() || TextUtils.isEmpty(whatsAppNumberNotComplete)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fill_in_details), Toast.LENGTH_SHORT).show();
                    if (TextUtils.isEmpty(accountId)) {
                        accountIdEditText.setError(getString(R.string.empty_account_id));
                    }
                    if (TextUtils.isEmpty(accountNickname)) {
                        accountNicknameEditText.setError(getString(R.string.empty_account_nickname));
                    }
                    // One message covers both an empty number and a number the picker rejects for
                    // the selected country.
                    if (!ccp.isValidFullNumber() || TextUtils.isEmpty(whatsAppNumberNotComplete)) {
                        whatsAppEditText.setError(getString(R.string.enter_full_wts));
                    }
                }
                //Click box terms agreement error and toasts
                if (!agreeCheckBox.isChecked()) {
                    // The agreement error appears on the checkbox itself; ticking the box clears
                    // it through the listener set earlier.
                    agreeCheckBox.setError(getString(R.string.agree_to_pas_terms_first));
                    // Lets the checkbox take focus while it shows the agreement error. The next click
                    // resets this.
                    agreeCheckBox.setFocusableInTouchMode(true);
                }
            }
        });

    }

    /**
     * Asks the content resolver for the Uri's MIME type and maps it to a file extension, such as
     * "image/png" to "png". The result may be null when no type is known, and the caller
     * concatenates it into the storage file name as it is.
     */
    private String getFileExtension(Uri imageUri) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(getContentResolver().getType(imageUri));
    }

    /**
     * Reopens the right chooser after the permission dialog, so the user does not have to tap the
     * button a second time once access is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 comes from the screenshots button. A denial does nothing here, so tapping the
        // button again asks again.
        if (requestCode == 100) { //screenshots
            // The arrays are parallel: grantResults[i] is the answer for permissions[i]; only one
            // permission is requested, so the loop matches at most one entry.
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //Gets multiple screenshots.
                        intent.setType("image/*");
                        screenshotsResultActivityResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Images"));
                    }
                }
            }
        }
        // Code 200 comes from the thumbnail button and opens the single-image chooser.
        if (requestCode == 200) { //thumbnails
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        thumbnailResultActivityResultLauncher.launch(Intent.createChooser(intent, "Select PUBG Image"));
                    }
                }
            }
        }
    }

    //Receives the weapon skin and character selections broadcast locally.
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Takes selections from the adapters' local broadcasts. Each extra is copied only when it
        // is present and non-empty, so one broadcast can update a single item while leaving every
        // other flag and level as it was.
        @Override
        public void onReceive(Context context, Intent intent) {
            //weapon skin selection.
            if (!TextUtils.isEmpty(intent.getStringExtra("isSnowChecked"))) {
                // Any non-empty value is stored, but only "checked" counts at confirm, so an
                // adapter can deselect an item by sending any other non-empty value.
                isSnowM4Selected = intent.getStringExtra("isSnowChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isFoolChecked"))) {
                isFoolM4Selected = intent.getStringExtra("isFoolChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isLizardChecked"))) {
                isLizardM4Selected = intent.getStringExtra("isLizardChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isJackChecked"))) {
                isJackAkmSelected = intent.getStringExtra("isJackChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isGlacierChecked"))) {
                isGlacierAkmSelected = intent.getStringExtra("isGlacierChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isPharaohChecked"))) {
                isPharaohM24Selected = intent.getStringExtra("isPharaohChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isMauveChecked"))) {
                isMauveAwmSelected = intent.getStringExtra("isMauveChecked");
            }
            //weapon skin level.
            if (!TextUtils.isEmpty(intent.getStringExtra("snowLevel"))) {
                // Level extras overwrite the default labels set in the field declarations; they
                // are stored whether or not the matching skin is currently selected.
                selectedSnowM4Level = intent.getStringExtra("snowLevel");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("foolLevel"))) {
                selectedFoolM4Level = intent.getStringExtra("foolLevel");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("lizardLevel"))) {
                selectedLizardM4Level = intent.getStringExtra("lizardLevel");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("jackLevel"))) {
                selectedJackAkmLevel = intent.getStringExtra("jackLevel");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("glacierLevel"))) {
                selectedGlacierAkmLevel = intent.getStringExtra("glacierLevel");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("pharaohLevel"))) {
                selectedPharaohM24Level = intent.getStringExtra("pharaohLevel");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("mauveLevel"))) {
                selectedMauveAwmLevel = intent.getStringExtra("mauveLevel");
            }
            //special character selection.
            if (!TextUtils.isEmpty(intent.getStringExtra("isEmiliaChecked"))) {
                // Character flags are kept separately from the carousel; the confirm handler reads
                // them only at the moment of a validated click.
                isCharacterEmiliaChecked = intent.getStringExtra("isEmiliaChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isSophiaChecked"))) {
                isCharacterSophiaChecked = intent.getStringExtra("isSophiaChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isRaileyChecked"))) {
                isCharacterRaileyChecked = intent.getStringExtra("isRaileyChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isSaraChecked"))) {
                isCharacterSaraChecked = intent.getStringExtra("isSaraChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isAndyChecked"))) {
                isCharacterAndyChecked = intent.getStringExtra("isAndyChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isCarloChecked"))) {
                isCharacterCarloChecked = intent.getStringExtra("isCarloChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isAnnaChecked"))) {
                isCharacterAnnaChecked = intent.getStringExtra("isAnnaChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isLorenzoChecked"))) {
                isCharacterLorenzoChecked = intent.getStringExtra("isLorenzoChecked");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("isLaithChecked"))) {
                isCharacterLaithChecked = intent.getStringExtra("isLaithChecked");
            }
        }
    };

    /**
     * Hides the keyboard and clears focus when a touch-down lands outside the focused text field.
     * The event is still passed on, so the touched view receives it as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null) {
                View view = getCurrentFocus();
                if (view instanceof EditText) {
                    Rect outRect = new Rect();
                    view.getGlobalVisibleRect(outRect);
                    // The raw screen coordinates of the touch are compared with the field's
                    // visible rectangle; a touch inside the field keeps the keyboard open.
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE);
                        // The window token comes from the focused view, which the checks above
                        // established is non-null; HIDE_NOT_ALWAYS leaves a keyboard that the user
                        // opened explicitly on screen.
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        view.clearFocus();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Both registrations made in onCreate are undone, so neither the receiver nor the database
        // listener keeps this destroyed activity in memory.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (pasNumberRef != null && pasNumberListener != null) {
            pasNumberRef.removeEventListener(pasNumberListener);
        }
    }

    /*** the back arrow code ***/
    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation behaves the same as the system back button.
        onBackPressed();
        return true;
    }

    /**
     * Runs on a new thread because network calls are not allowed on the main thread. The flag is
     * cleared first, and only an HTTP 200 sets it to true.
     */
    public void isInternetWorking() {
        isInternetAccess = false;
        // Each call starts a new thread; earlier checks may still be running, but internetCheck is
        // replaced, so only the latest one is waited on.
        Thread thread = new Thread(() -> {
            try {
                // Any HTTP response code other than 200, including a redirect, leaves the flag
                // false.
                URL myUrl = new URL("https://www.google.com");
                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                // This bounds only the connection phase. Ten seconds is longer than the 4 s the
                // confirm button waits, so the upload waits on for a check that is still running.
                connection.setConnectTimeout(10 * 1000);          // 10 s.
                connection.connect();
                //If here, then internet may be working
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Internet is working
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                // A connection failure or timeout is only logged; the flag keeps the false set at
                // the start of the call.
                e.printStackTrace();
            }
        });
        thread.start();
        // The confirm handler calls this method first, so internetCheck already refers to the new
        // thread by the time the wait after validation is set up.
        internetCheck = thread;
    }

}
