/*
 * Shows one account listing from the realtime database and lets the signed-in viewer mark
 * interest, copy details, contact the owner, start a mediated buy or exchange, and comment with
 * @-mentions of listed accounts and users. onCreate caches every confirmed account and every named
 * user for mention search and registers two local broadcast receivers. It then attaches a
 * persistent listener to the listing, whose callback fills the views, rebuilds the popups and
 * attaches the interest and comment listeners. Mentions live in five parallel lists (text, start,
 * end, database id, type) that the comment TextWatcher shifts and prunes, the mention receiver
 * appends to, and the send button reads. onDestroy detaches the persistent listeners and the
 * receivers.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;
import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;
import com.gtomato.android.ui.widget.CarouselView;
import com.solvilix.android.pbgaccountsstorepas.Adapter.CharactersCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.CommentAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.MentionPbgAccountAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.MentionUserAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.ScreenshotsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.UserOfferedPubgAccountsAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.WeaponsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.Comment;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all view references, database listeners and mention-tracking state as fields, because the
 * listing callback, the TextWatcher, the broadcast receivers and the click handlers all read and
 * write the same state.
 */
public class PbgAccountStoreDetailsActivity extends AppCompatActivity {

    /**
     * Bound in onCreate only when the launch intent carries extras. Without extras the activity
     * leaves for MainActivity before any of these are used.
     */
    private TextView pbgAccountNickname, ownerUsername, interestedText, numberOfPeopleInterestedText, pbgAccountCreationSeason, pbgAccountId, pbgAccountLevel, pbgAccountRpLevel, pbgAccountRating, eliteRpTxtView, eliteRpSeasons, additionalDescriptionTxtView, ownerAdditionalContactInfoTxtView, weaponsNoticeTxt, weaponsNoticeTextView, weaponsTxt, charactersTxt, buyOrExchangeTxt, youHave2OptionsTxt, firstOptionTxt, secondOptionTxt, conditionsTxt, selectOfferedAccountTxt;
    private TextView price;
    private TextView additionalDescriptionCopy, idCopy, additionalContactInfoCopy;
    /**
     * Passed to setCounterOfComments, whose persistent listener sets its text to the number of
     * comments or hides its layout when there are none.
     */
    public TextView commentsCounterTxt;
    /**
     * Passed to getInterests, whose persistent listener writes the number of interested users
     * here.
     */
    public TextView interestsCounterTxt;
    private CarouselView screenshotsCarousel, weaponsSkinsCarousel, specialCharactersCarousel;
    private RelativeLayout interestsLayout, charactersLayout, weaponsLayout, additionalDescRelativeLay, whatsappLayout, additionalContactInfoLayout;
    private RadioGroup buyOrExchangeRadioGroup;
    private RadioButton buyAccountRadioBtn, exchangeAccountRadioBtn;
    private LinearLayout buyLayout;
    public LinearLayout interestsCounterLayout, commentsCounterLayout;
    private TextView ownerWhatsAppTxtView, chatOnWhatsApp;
    private CircleImageView ownerImage;
    private ImageView interestStar;
    private RecyclerView commentsRecycler, offeredAccountsRecycler;
    /**
     * Replaced each time prepareCommentsPopup runs. The comments listener notifies whichever
     * adapter this field holds at that moment.
     */
    private CommentAdapter commentAdapter;
    /**
     * Recreated each time the owner-contact checkbox is ticked in exchange mode, over a fresh list
     * of the viewer's own confirmed accounts.
     */
    private UserOfferedPubgAccountsAdapter userOfferedAccountsAdapter;

    private RelativeLayout commentLayout;

    private Button buyThroughMediatorBtn;
    /**
     * Both are null until the first listing callback builds them. showCommentsPopup,
     * showMentionPopup and the comment TextWatcher dereference them, so they must not run before
     * that callback.
     */
    private PopupWindow commentPopup, mentionPopup;

    private WeaponsCarouselAdapter weaponsCarouselAdapter;
    private CharactersCarouselAdapter charactersCarouselAdapter;

    /**
     * Each ref is kept next to its listener so a later run can remove the old listener and
     * onDestroy can detach all of them. interestsRef and commentsRef/secondCommentsRef point at
     * "Interests" and "Comments" entries for this listing.
     */
    private DatabaseReference pbgAccountRef, ownerRef, interestsRef, commentsRef, secondCommentsRef;
    private ValueEventListener pbgAccountListener, ownerListener, interestsListener, commentsListener, secondCommentsListener;
    /**
     * Kept so showCommentsPopup can jump to the last comment with scrollToPositionWithOffset.
     */
    private LinearLayoutManager commentsRecyclerLinearLayoutManager;

    /**
     * One list object shared by every CommentAdapter built in prepareCommentsPopup. getComments
     * clears and refills it in place, so rebuilt adapters still see the current comments.
     */
    private List<Comment> mComments;

    private List<String> coloredMentionsDatabaseIds, coloredMentions, coloredMentionsTypePubgAccountOrUser;
    /**
     * spanStartIndexes and spanEndIndexes are a snapshot of the color-span bounds taken in
     * beforeTextChanged. The other two are the recorded bounds of each mention, moved by
     * afterTextChanged as text is typed before them.
     */
    private List<Integer> spanStartIndexes, spanEndIndexes, coloredMentionsStartIndexes, coloredMentionsEndIndexes;

    private CheckBox ownerContactConfirmCheckbox;
    private ScreenshotsCarouselAdapter screenshotsCarouselAdapter;

    /**
     * ownerWhatsApp is the owner profile's number. whatsAppLinkNumber is the number the chat
     * button opens, read at click time so the latest assignment wins.
     * selectedUserOfferedPubgAccountDatabaseId is set by selectionsReceiver, cleared when the
     * exchange radio is chosen, and passed to the exchange screen.
     */
    private String ownerWhatsApp = "", whatsAppLinkNumber = "", selectedUserOfferedPubgAccountDatabaseId = "";

    /**
     * Null until loadInterstitialAd succeeds, and set back to null once an ad has been shown or
     * has failed to show.
     */
    private InterstitialAd mInterstitialAd;

    private EditText commentEditText;

    /**
     * Set to true by the background thread in isInternetWorking when its probe gets HTTP 200. The
     * write happens off the main thread.
     */
    public boolean isInternetAccess = false;

    /**
     * Holds the "showComments" extra. When it is "show", the listing callback opens the comments
     * popup on its own.
     */
    private String showComments = "";

    /**
     * Set by getPubgAccounts and getUsers. showMentionPopup reads both to decide whether any
     * result is worth keeping the popup open for.
     */
    private boolean isSearchResultFoundForPubgAccounts = false;
    private boolean isSearchResultFoundForUsers = false;

    /**
     * Cursor position captured in beforeTextChanged. afterTextChanged subtracts it from the new
     * position to get how far the mentions after it moved.
     */
    int positionOfCursorBeforeMovement = 0;
    /**
     * Full comment text captured in beforeTextChanged. It is compared with the text after the edit
     * to detect a mention whose characters changed.
     */
    private String mentionEditTextStringBeforeEdit = "";

    /**
     * Color spans and their text as they stood before the current edit. Their count also decides
     * whether afterTextChanged runs its span validation.
     */
    private ForegroundColorSpan[] mentionsColorSpans;
    private SpannableString mentionsSS;

    /**
     * Set by mentionPopupSelectionReceiver just before it calls setText. The afterTextChanged that
     * setText fires then computes the shift from trueCursorPosition and skips span validation. The
     * watcher resets the flag at the end of that run.
     */
    private boolean isCalledFromBroadcastReceiver = false;
    /**
     * Cursor position the receiver places after an inserted mention.
     */
    private int trueCursorPosition = 0;

    /**
     * Index of the '@' the watcher last found near the cursor. The receiver replaces the text from
     * here to the next space with the chosen mention.
     */
    private int mentionTriggerStartIndex = 0;

    /**
     * The full lists are filled once in onCreate. The filtered lists are what the mention adapters
     * display. getPubgAccounts and getUsers clear and refill them in place, so the adapters keep
     * working after a notify.
     */
    private List<PbgMobileAccount> mentionPbgAccounts, mentionFilteredPbgAccounts;
    private List<User> mentionUsers, mentionFilteredUsers;
    private MentionPbgAccountAdapter mentionPbgAccountAdapter;
    private MentionUserAdapter mentionUserAdapter;

    /**
     * Lives inside the mention popup. It is shown on each search and hidden by whichever search
     * finds a result.
     */
    private ProgressBar mentionLoadingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pbg_account_store_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Created before any database callback or receiver can run, since both append to or read
        // these lists.
        mentionPbgAccounts = new ArrayList<>();
        mentionFilteredPbgAccounts = new ArrayList<>();

        mentionUsers = new ArrayList<>();
        mentionFilteredUsers = new ArrayList<>();

        coloredMentionsDatabaseIds = new ArrayList<>();

        spanStartIndexes = new ArrayList<>();
        spanEndIndexes = new ArrayList<>();

        coloredMentions = new ArrayList<>();
        coloredMentionsStartIndexes = new ArrayList<>();
        coloredMentionsEndIndexes = new ArrayList<>();

        coloredMentionsTypePubgAccountOrUser = new ArrayList<>();

        // One-time read of every listing. Only records whose confirmationStatus is "confirmed"
        // become mention candidates, and accounts added later do not appear until the activity is
        // created again.
        DatabaseReference pbgAccountsRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts");
        pbgAccountsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mentionPbgAccounts.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    if (snapshot != null) {
                        PbgMobileAccount pbgMobileAccount = snapshot.getValue(PbgMobileAccount.class);
                        // Null snapshots and unconfirmed listings are dropped, so the mention
                        // search only offers accounts that passed confirmation.
                        if (pbgMobileAccount != null && pbgMobileAccount.getConfirmationStatus().equals("confirmed")) {
                            mentionPbgAccounts.add(pbgMobileAccount);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // One-time read of every user. Only users with a non-empty username are kept, because
        // getUsers lowercases and searches that name.
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mentionUsers.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    if (snapshot != null) {
                        User user = snapshot.getValue(User.class);
                        if (user != null && user.getUsername() != null && !TextUtils.isEmpty(user.getUsername())) {
                            mentionUsers.add(user);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Receives mention picks from the mention adapters. The pairing unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(PbgAccountStoreDetailsActivity.this).registerReceiver(mentionPopupSelectionReceiver,
                new IntentFilter("send_pubg_account_and_user_mention_selection"));

        // Receives the viewer's chosen offered account in exchange mode. That pick enables the
        // mediator button.
        LocalBroadcastManager.getInstance(PbgAccountStoreDetailsActivity.this).registerReceiver(selectionsReceiver,
                new IntentFilter("send_pubg_account_selection"));

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Load the adverts.
        AdView mAdView = findViewById(R.id.details_banner_ad_view);
        // The banner request is built with default settings and loaded straight away.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Started early so an interstitial may already be loaded when the mediator button is
        // pressed.
        loadInterstitialAd();

        if (getIntent().getExtras() != null) {
            // Database key of the listing to show. It names the child of "Pbg Accounts" that the
            // persistent listener watches.
            String pbgAccDatabaseId = getIntent().getExtras().getString("pbgAccountDatabaseId");

            // Overwritten only when the extra is present, so without it showComments stays "" and
            // the popup opens only on a tap.
            if (getIntent().getExtras().getString("showComments") != null) {
                showComments = getIntent().getExtras().getString("showComments");
            }

            pbgAccountNickname = findViewById(R.id.nickname);
            screenshotsCarousel = findViewById(R.id.screenshots_carousel);
            ownerImage = findViewById(R.id.pbg_account_owner_image);
            ownerUsername = findViewById(R.id.pbg_account_owner_username);
            price = findViewById(R.id.store_item_price_txt_view);
            interestsLayout = findViewById(R.id.interest_relative_layout);
            interestStar = findViewById(R.id.interested_star);
            interestedText = findViewById(R.id.interested_txt);
            numberOfPeopleInterestedText = findViewById(R.id.no_of_people_interested);

            interestsCounterLayout = findViewById(R.id.interests_counter_layout);
            interestsCounterTxt = findViewById(R.id.interests_counter_txt);
            commentsCounterLayout = findViewById(R.id.comments_counter_layout);
            commentsCounterTxt = findViewById(R.id.comments_counter_txt);
            pbgAccountCreationSeason = findViewById(R.id.creation_season_txt_view);
            pbgAccountId = findViewById(R.id.pbg_account_id_txt_view);
            pbgAccountLevel = findViewById(R.id.acc_lvl_txt_view);
            pbgAccountRpLevel = findViewById(R.id.rp_lvl_txt_view);
            pbgAccountRating = findViewById(R.id.rating_txt_view);
            eliteRpTxtView = findViewById(R.id.elite_rp_txt);
            eliteRpSeasons = findViewById(R.id.elite_rp_seasons_txt_view);
            additionalDescriptionTxtView = findViewById(R.id.additional_description_txt_view);
            ownerAdditionalContactInfoTxtView = findViewById(R.id.owner_contact_info_txt);
            ownerContactConfirmCheckbox = findViewById(R.id.owner_contact_confirm_chkbx);
            buyThroughMediatorBtn = findViewById(R.id.buy_through_mediator_btn);

            weaponsSkinsCarousel = findViewById(R.id.weapons_skins_carousel);
            specialCharactersCarousel = findViewById(R.id.special_characters_carousel);

            weaponsNoticeTxt = findViewById(R.id.weapons_notice_txt);
            weaponsNoticeTextView = findViewById(R.id.weapons_notice_text_view);
            weaponsTxt = findViewById(R.id.some_weapons_txt);
            charactersTxt = findViewById(R.id.special_characters_txt);

            charactersLayout = findViewById(R.id.characters_relative_layout);
            weaponsLayout = findViewById(R.id.weapons_relative_layout);
            buyLayout = findViewById(R.id.buy_layout);
            commentLayout = findViewById(R.id.comment_relative_layout);

            additionalDescriptionCopy = findViewById(R.id.description_copy);
            additionalDescRelativeLay = findViewById(R.id.additional_description_rel_layout);
            idCopy = findViewById(R.id.id_copy);
            additionalContactInfoCopy = findViewById(R.id.contact_info_copy);
            whatsappLayout = findViewById(R.id.whatsapp_layout);
            ownerWhatsAppTxtView = findViewById(R.id.seller_whatsapp_text_view);
            chatOnWhatsApp = findViewById(R.id.chat_txt_btn);
            additionalContactInfoLayout = findViewById(R.id.additional_contact_info_layout);

            buyOrExchangeTxt = findViewById(R.id.buy_or_exchange_txt);
            youHave2OptionsTxt = findViewById(R.id.you_have_2_options_txt);
            firstOptionTxt = findViewById(R.id.first_option_txt);
            secondOptionTxt = findViewById(R.id.second_option_txt);
            conditionsTxt = findViewById(R.id.conditions_txt);
            selectOfferedAccountTxt = findViewById(R.id.select_offered_account_txt);
            buyOrExchangeRadioGroup = findViewById(R.id.buy_or_exchange_radio_group);
            buyAccountRadioBtn = findViewById(R.id.buy_radio_btn);
            exchangeAccountRadioBtn = findViewById(R.id.exchange_radio_btn);
            offeredAccountsRecycler = findViewById(R.id.offered_accounts_recycler);

            // Must exist before prepareCommentsPopup hands it to CommentAdapter in the first
            // listing callback.
            mComments = new ArrayList<>();

            // Reference to this listing. Its listener below is kept in a field so onDestroy can
            // remove it.
            pbgAccountRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                    .child(pbgAccDatabaseId);
            // Persistent listener: any change to this account record re-runs the whole setup
            // below. That includes rebuilding both popups, except while the comments popup shows
            // (its send button and mention handling read the popup fields), and attaching the
            // interest and comment listeners again.
            pbgAccountListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A deleted or missing listing sends the viewer to MainActivity and closes
                    // this screen.
                    if (dataSnapshot.exists()) {
                        PbgMobileAccount pbgMobileAccount = dataSnapshot.getValue(PbgMobileAccount.class);
                        // Also requires a signed-in user. Much of the code in this block calls
                        // getCurrentUser().getUid() without its own check and depends on this
                        // gate.
                        if (pbgMobileAccount != null && FirebaseAuth.getInstance().getCurrentUser() != null) {

                            if (commentPopup == null || !commentPopup.isShowing()) {
                            prepareCommentsPopup(getWindow().getDecorView().getRootView(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                    pbgMobileAccount.getOwner(),
                                    pbgMobileAccount.getPbgAccountNickname());

                            prepareMentionPopup();
                            }

                            pbgAccountNickname.setText(pbgMobileAccount.getPbgAccountNickname());

                            // The screenshots carousel is reconfigured on each run as infinite and
                            // snapping to whole items.
                            screenshotsCarousel.setTransformer(new FlatMerryGoRoundTransformer());
                            screenshotsCarousel.setInfinite(true);
                            screenshotsCarousel.setScrollingAlignToViews(true);

                            // A listing without screenshot URLs keeps whatever adapter an earlier
                            // run set.
                            if (pbgMobileAccount.getScreenshotsUrls() != null) {
                                screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(PbgAccountStoreDetailsActivity.this,
                                        pbgMobileAccount.getScreenshotsUrls(), null, null);
                                screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
                                screenshotsCarouselAdapter.notifyDataSetChanged();
                            }

                            // Two spaces separate amount and currency. A final price of 50 with
                            // currency "USD" gives "50  USD".
                            String priceLabel = pbgMobileAccount.getFinalPrice() + "  " + pbgMobileAccount.getCurrency();
                            // Only "sell only" and "both" show the price. "exchange only" shows a
                            // fixed string instead, and any other value leaves the label as it
                            // was.
                            if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("sell only") ||
                            pbgMobileAccount.getIsAccountForSellOrExchange().equals("both")) {
                                price.setText(priceLabel);
                            }

                            if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("exchange only")) {
                                price.setText(R.string.for_exchange_only);
                            }

                            // The background must be a bitmap resource, because the next line
                            // casts it to BitmapDrawable.
                            price.setBackground(ContextCompat.getDrawable(PbgAccountStoreDetailsActivity.this, R.drawable.pubg_account_price_label_3));

                            BitmapDrawable drawable = (BitmapDrawable) price.getBackground();
                            // This copy reports a minimum size of zero. A view's suggested minimum
                            // size includes its background's minimum, so the price label can size
                            // to its text instead of the bitmap's pixel size.
                            BitmapDrawable newDrawable = new BitmapDrawable(getResources(), drawable.getBitmap()) {
                                @Override
                                public int getMinimumWidth() {
                                    return 0;
                                }

                                @Override
                                public int getMinimumHeight() {
                                    return 0;
                                }
                            };
                            // The new drawable takes the old one's bounds, so the swap does not
                            // change where the image draws.
                            newDrawable.setBounds(drawable.getBounds());
                            price.setBackground(newDrawable);

                                // The owner's profile is read once per listing change.
                                // ownerListener only holds the last listener created.
                                ownerRef = FirebaseDatabase.getInstance().getReference().child("Users")
                                        .child(pbgMobileAccount.getOwner());
                                ownerListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        User user = dataSnapshot.getValue(User.class);
                                        // A missing owner record leaves the owner's name, picture
                                        // and profile WhatsApp number unset.
                                        if (user == null) {
                                            return;
                                        }

                                        ownerUsername.setText(user.getUsername());
                                        // Picasso first tries only its cache (OFFLINE policy). On
                                        // a miss, onError loads the same URL again with the
                                        // default network policy.
                                        if (user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())) {
                                            Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3)
                                                    .networkPolicy(NetworkPolicy.OFFLINE).into(ownerImage, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3)
                                                            .into(ownerImage);
                                                }
                                            });
                                        } else {
                                            ownerImage.setImageResource(R.drawable.user_profile_img_3);
                                        }

                                        // Used by the WhatsApp section below. This read completes
                                        // in a later callback, so a listing without its own number
                                        // shows the owner's profile number from here.
                                        ownerWhatsApp = user.getWhatsAppNumber();
                                        // This branch applies only when the listing itself has no
                                        // number, matching the preference the listing callback
                                        // uses further down.
                                        if (TextUtils.isEmpty(pbgMobileAccount.getOwnerWhatsApp()) && !TextUtils.isEmpty(ownerWhatsApp)) {
                                            whatsappLayout.setVisibility(View.VISIBLE);
                                            ownerWhatsAppTxtView.setText(ownerWhatsApp);
                                            whatsAppLinkNumber = ownerWhatsApp;
                                            // The link is built at click time from
                                            // whatsAppLinkNumber, so it uses whichever number was
                                            // assigned last.
                                            chatOnWhatsApp.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + whatsAppLinkNumber))));
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(PbgAccountStoreDetailsActivity.this, getString(R.string.something_went_wrong) +
                                                databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                };
                                // A single-value read: the listener is detached after its one
                                // result, so onDestroy has nothing to remove for it.
                                ownerRef.addListenerForSingleValueEvent(ownerListener);

                                //get the number of people interested in this account to sell/buy or exchange
                            if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("sell only")) {
                                    interestedText.setText(R.string.interested_in_buying);
                                }

                            if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("exchange only")) {
                                interestedText.setText(R.string.interested_in_exchanging);
                            }

                            if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("both")) {
                                interestedText.setText(R.string.interested_in_buying_or_exchanging);
                            }

                                // Replaces any interests listener from an earlier run, then
                                // watches this listing's "Interests" entry for star state and
                                // counts.
                                getInterests(pbgMobileAccount.getPbgAccountDatabaseId(), interestStar, interestedText, numberOfPeopleInterestedText,
                                        interestsCounterLayout, interestsCounterTxt, pbgMobileAccount.getIsAccountForSellOrExchange());

                                // Same replace-then-attach pattern, on this listing's "Comments"
                                // entry, for the counter badge only.
                                setCounterOfComments(pbgMobileAccount.getPbgAccountDatabaseId(), commentsCounterLayout, commentsCounterTxt);

                                // The star's tag is set by the interests listener. While it is
                                // still null, taps do nothing.
                                interestsLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // "interest" (not yet interested) writes true under
                                        // Interests/listing/uid. Any other tag removes that child.
                                        // The persistent interests listener then redraws the star
                                        // and counts from the database.
                                        if (interestStar.getTag() != null) {
                                            if (interestStar.getTag().equals("interest")) {
                                                FirebaseDatabase.getInstance().getReference().child("Interests")
                                                        .child(pbgMobileAccount.getPbgAccountDatabaseId()).child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                        .setValue(true);
                                            } else {
                                                FirebaseDatabase.getInstance().getReference().child("Interests")
                                                        .child(pbgMobileAccount.getPbgAccountDatabaseId()).child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                        .removeValue();
                                            }
                                        }
                                    }
                                });

                                // The counter badge and the comment bar both open the same popup.
                                // The clicked view serves as the window anchor for showAtLocation.
                                commentsCounterLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showCommentsPopup(view);
                                    }
                                });

                                commentLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showCommentsPopup(view);
                                    }
                                });

                                // This check runs on every listing change, so a launch with "show"
                                // opens the popup after each update that finds it closed.
                                if (showComments.equals("show") && getWindow().getDecorView().getRootView() != null) {
                                    showCommentsPopup(PbgAccountStoreDetailsActivity.this.getWindow().getDecorView().getRootView());
                                }

                            // An empty or null description hides the whole section. Otherwise the
                            // text is shown with its own copy action.
                            String additionalDesc = pbgMobileAccount.getAdditionalDescription();
                            if (!TextUtils.isEmpty(additionalDesc)) {
                                    additionalDescriptionTxtView.setText(additionalDesc);
                                    additionalDescRelativeLay.setVisibility(View.VISIBLE);

                                    // Paints the "copy" label with the gradient from
                                    // colorTextViewReggae.
                                    colorTextViewReggae(additionalDescriptionCopy, getString(R.string.copy));

                                    additionalDescriptionCopy.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            // Copies the description captured in this run, so a
                                            // later listing change installs a new listener with
                                            // the new text.
                                            ClipData clip = ClipData.newPlainText("pubg_account_description", additionalDesc);
                                            clipboard.setPrimaryClip(clip);

                                            Toast.makeText(PbgAccountStoreDetailsActivity.this, getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                                else {
                                    additionalDescRelativeLay.setVisibility(View.GONE);
                                }

                            // The game ID is always shown, without an empty check, and can always
                            // be copied.
                            String pubgAccountId = pbgMobileAccount.getPbgAccountId();
                                pbgAccountId.setText(pubgAccountId);
                                colorTextViewReggae(idCopy, getString(R.string.copy));

                                idCopy.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("pubg_id", pubgAccountId);
                                        clipboard.setPrimaryClip(clip);

                                        Toast.makeText(PbgAccountStoreDetailsActivity.this, getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();

                                    }
                                });

                            String creationSeason = pbgMobileAccount.getCreatedAtSeason();
                                pbgAccountCreationSeason.setText(creationSeason);

                            // Appending "" turns the level into a String. TextView.setText(int)
                            // would treat a number as a string resource id.
                            String level = pbgMobileAccount.getAccountLevel() + "";
                                pbgAccountLevel.setText(level);
                                String rpLevel = pbgMobileAccount.getRpLevel() + "";
                                pbgAccountRpLevel.setText(rpLevel);
                                pbgAccountRating.setText(pbgMobileAccount.getRating());

                                if (pbgMobileAccount.getRpPurchasedSeasons() != null) {
                                // The purchased seasons are joined with a comma and a space, so
                                // ["A","B"] becomes "A, B". A null list hides both the caption and
                                // the value.
                                String seasons = TextUtils.join(", ", pbgMobileAccount.getRpPurchasedSeasons());
                                    eliteRpTxtView.setVisibility(View.VISIBLE);
                                    eliteRpSeasons.setVisibility(View.VISIBLE);
                                    eliteRpSeasons.setText(seasons);
                                }
                                else {
                                    eliteRpTxtView.setVisibility(View.GONE);
                                    eliteRpSeasons.setVisibility(View.GONE);
                                }

                                // Sell-only mode: there is no buy/exchange choice, and ticking the
                                // owner-contact checkbox enables the mediator button directly.
                                if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("sell only")) {
                                    buyOrExchangeTxt.setVisibility(View.GONE);
                                    buyOrExchangeRadioGroup.setVisibility(View.GONE);
                                    youHave2OptionsTxt.setText(R.string.two_options_to_buy);
                                    firstOptionTxt.setText(R.string.first_buy_option);
                                    secondOptionTxt.setText(R.string.second_buy_option);
                                    conditionsTxt.setText(R.string.second_buy_note);
                                    ownerContactConfirmCheckbox.setText(R.string.confirm_owner_contact_for_buy);
                                    ownerContactConfirmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            buyThroughMediatorBtn.setEnabled(isChecked);
                                        }
                                    });
                                    selectOfferedAccountTxt.setVisibility(View.GONE);
                                    offeredAccountsRecycler.setVisibility(View.GONE);
                                    // The button text later decides the mode: the click handler
                                    // compares it with the buy string to choose between the buy
                                    // and exchange screens.
                                    buyThroughMediatorBtn.setText(R.string.buy_through_mediator);
                                }

                                // Exchange-only mode: ticking the checkbox loads the viewer's own
                                // confirmed listings to offer. The button becomes enabled only
                                // when selectionsReceiver gets a pick.
                                if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("exchange only")) {
                                    buyOrExchangeTxt.setVisibility(View.GONE);
                                    buyOrExchangeRadioGroup.setVisibility(View.GONE);
                                    youHave2OptionsTxt.setText(R.string.two_options_to_exchange);
                                    firstOptionTxt.setText(R.string.first_exchange_option);
                                    secondOptionTxt.setText(R.string.second_exchange_option);
                                    conditionsTxt.setText(R.string.second_exchange_note);
                                    ownerContactConfirmCheckbox.setText(R.string.confirm_owner_contact_for_exchange);
                                    ownerContactConfirmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (isChecked) {
                                                // Not cancelable, so the viewer waits until the
                                                // delayed check below dismisses it.
                                                final ProgressDialog checkingForOfferedAccountsPD = new ProgressDialog(
                                                        PbgAccountStoreDetailsActivity.this);
                                                checkingForOfferedAccountsPD.setCancelable(false);
                                                checkingForOfferedAccountsPD.setMessage(getString(R.string.checking_offered_accounts));
                                                checkingForOfferedAccountsPD.show();

                                                // A fresh list and adapter on each tick. The read
                                                // below fills the list and the delayed runnable
                                                // notifies the adapter.
                                                List<PbgMobileAccount> userOfferedAccounts = new ArrayList<>();

                                                offeredAccountsRecycler.setHasFixedSize(true);
                                                LinearLayoutManager linearLayoutManager =
                                                        new LinearLayoutManager(PbgAccountStoreDetailsActivity.this);
                                                offeredAccountsRecycler.setLayoutManager(linearLayoutManager);
                                                userOfferedAccountsAdapter = new UserOfferedPubgAccountsAdapter(PbgAccountStoreDetailsActivity.this,
                                                        userOfferedAccounts);
                                                offeredAccountsRecycler.setAdapter(userOfferedAccountsAdapter);

                                                DatabaseReference userPbgAccountsRef = FirebaseDatabase.getInstance().getReference().
                                                        child("Pbg Accounts");
                                                // Reads the whole "Pbg Accounts" node once and keeps
                                                // listings owned by the current user whose status is
                                                // "confirmed".
                                                userPbgAccountsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        userOfferedAccounts.clear();

                                                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                                            String ownerId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                                PbgMobileAccount pbgMobileAccount = snapshot.getValue(PbgMobileAccount.class);
                                                                if (pbgMobileAccount != null && pbgMobileAccount.getOwner().equals(ownerId)
                                                                    && pbgMobileAccount.getConfirmationStatus().equals("confirmed")) {
                                                                    userOfferedAccounts.add(pbgMobileAccount);
                                                                }
                                                            }

                                                            // The result is held back 3000 ms even when the read
                                                            // finishes sooner. The Handler is created on the
                                                            // main thread, so the runnable touches views on that
                                                            // thread.
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // With at least one own listing, the list is shown.
                                                                    // The viewer's pick comes back through
                                                                    // selectionsReceiver, which enables the button.
                                                                    if (!userOfferedAccounts.isEmpty()) {
                                                                        checkingForOfferedAccountsPD.dismiss();
                                                                        selectOfferedAccountTxt.setVisibility(View.VISIBLE);
                                                                        offeredAccountsRecycler.setVisibility(View.VISIBLE);

                                                                        userOfferedAccountsAdapter.notifyDataSetChanged();
                                                                    }
                                                                    else {
                                                                        // With none, a non-cancelable dialog offers to add a
                                                                        // listing (sell_account_screen) or return to
                                                                        // MainActivity. Either choice finishes this screen.
                                                                        checkingForOfferedAccountsPD.dismiss();
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(PbgAccountStoreDetailsActivity.this)
                                                                                .setCancelable(false)
                                                                                .setIcon(R.drawable.helmet)
                                                                                .setTitle(R.string.no_pubg_accounts_found)
                                                                                .setMessage(R.string.you_can_add_account)
                                                                                .setPositiveButton(R.string.add_pbg_acc, new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        startActivity(new Intent(PbgAccountStoreDetailsActivity.this, sell_account_screen.class));
                                                                                        finish();
                                                                                    }
                                                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        startActivity(new Intent(PbgAccountStoreDetailsActivity.this, MainActivity.class));
                                                                                        finish();
                                                                                    }
                                                                                });
                                                                        builder.show();
                                                                    }

                                                                }
                                                            }, 3000);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        // On a failed read, the dialog is dismissed so the
                                                        // screen is not stuck behind it.
                                                        checkingForOfferedAccountsPD.dismiss();
                                                        Toast.makeText(PbgAccountStoreDetailsActivity.this, "failed! " + databaseError.getMessage(),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                // Unticking hides the offered-accounts list and
                                                // disables the button again.
                                                selectOfferedAccountTxt.setVisibility(View.GONE);
                                                offeredAccountsRecycler.setVisibility(View.GONE);
                                                buyThroughMediatorBtn.setEnabled(false);
                                            }
                                        }
                                    });
                                    // Makes the click handler take the exchange path, since the
                                    // text no longer equals the buy string.
                                    buyThroughMediatorBtn.setText(R.string.exchange_through_mediator);
                                }

                                // "both" mode: the radio group is shown and defaults to buy. The
                                // checkbox is unticked and the button disabled before the buy-mode
                                // listener is installed.
                                if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("both")) {
                                    buyOrExchangeTxt.setVisibility(View.VISIBLE);
                                    buyOrExchangeRadioGroup.setVisibility(View.VISIBLE);
                                    buyAccountRadioBtn.setChecked(true);
                                    ownerContactConfirmCheckbox.setChecked(false);
                                    buyThroughMediatorBtn.setEnabled(false);
                                    youHave2OptionsTxt.setText(R.string.two_options_to_buy);
                                    firstOptionTxt.setText(R.string.first_buy_option);
                                    secondOptionTxt.setText(R.string.second_buy_option);
                                    conditionsTxt.setText(R.string.second_buy_note);
                                    ownerContactConfirmCheckbox.setText(R.string.confirm_owner_contact_for_buy);
                                    ownerContactConfirmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            buyThroughMediatorBtn.setEnabled(isChecked);
                                        }
                                    });
                                    selectOfferedAccountTxt.setVisibility(View.GONE);
                                    offeredAccountsRecycler.setVisibility(View.GONE);
                                    buyThroughMediatorBtn.setText(R.string.buy_through_mediator);

                                    // Choosing buy restores the sell-only setup: checkbox
                                    // unticked, button disabled, buy texts, and a listener that
                                    // enables the button on tick.
                                    buyAccountRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (isChecked) {
                                                ownerContactConfirmCheckbox.setChecked(false);
                                                buyThroughMediatorBtn.setEnabled(false);
                                                youHave2OptionsTxt.setText(R.string.two_options_to_buy);
                                                firstOptionTxt.setText(R.string.first_buy_option);
                                                secondOptionTxt.setText(R.string.second_buy_option);
                                                conditionsTxt.setText(R.string.second_buy_note);
                                                ownerContactConfirmCheckbox.setText(R.string.confirm_owner_contact_for_buy);
                                                ownerContactConfirmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        buyThroughMediatorBtn.setEnabled(isChecked);
                                                    }
                                                });
                                                selectOfferedAccountTxt.setVisibility(View.GONE);
                                                offeredAccountsRecycler.setVisibility(View.GONE);
                                                buyThroughMediatorBtn.setText(R.string.buy_through_mediator);
                                            }
                                        }
                                    });

                                    // Choosing exchange clears any earlier offered-account pick
                                    // and installs the same offered-accounts flow as exchange-only
                                    // mode.
                                    exchangeAccountRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (isChecked) {
                                                ownerContactConfirmCheckbox.setChecked(false);
                                                buyThroughMediatorBtn.setEnabled(false);
                                                selectOfferedAccountTxt.setVisibility(View.GONE);
                                                offeredAccountsRecycler.setVisibility(View.GONE);
                                                selectedUserOfferedPubgAccountDatabaseId = "";
                                                youHave2OptionsTxt.setText(R.string.two_options_to_exchange);
                                                firstOptionTxt.setText(R.string.first_exchange_option);
                                                secondOptionTxt.setText(R.string.second_exchange_option);
                                                conditionsTxt.setText(R.string.second_exchange_note);
                                                ownerContactConfirmCheckbox.setText(R.string.confirm_owner_contact_for_exchange);
                                                ownerContactConfirmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        if (isChecked) {
                                                            // Same blocking check as in exchange-only mode: a
                                                            // fresh list and adapter, a one-time read of the
                                                            // viewer's confirmed listings, then a result after
                                                            // 3000 ms.
                                                            final ProgressDialog checkingForOfferedAccountsPD = new ProgressDialog(
                                                                    PbgAccountStoreDetailsActivity.this);
                                                            checkingForOfferedAccountsPD.setCancelable(false);
                                                            checkingForOfferedAccountsPD.setMessage(getString(R.string.checking_offered_accounts));
                                                            checkingForOfferedAccountsPD.show();

                                                            List<PbgMobileAccount> userOfferedAccounts = new ArrayList<>();

                                                            offeredAccountsRecycler.setHasFixedSize(true);
                                                            LinearLayoutManager linearLayoutManager =
                                                                    new LinearLayoutManager(PbgAccountStoreDetailsActivity.this);
                                                            offeredAccountsRecycler.setLayoutManager(linearLayoutManager);
                                                            userOfferedAccountsAdapter = new UserOfferedPubgAccountsAdapter(PbgAccountStoreDetailsActivity.this,
                                                                    userOfferedAccounts);
                                                            offeredAccountsRecycler.setAdapter(userOfferedAccountsAdapter);

                                                            DatabaseReference userPbgAccountsRef = FirebaseDatabase.getInstance().getReference().
                                                                    child("Pbg Accounts");
                                                            userPbgAccountsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                    // Cleared first so the list holds only this read's
                                                                    // matches.
                                                                    userOfferedAccounts.clear();

                                                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                                                        String ownerId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                                                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                                            PbgMobileAccount pbgMobileAccount = snapshot.getValue(PbgMobileAccount.class);
                                                                            if (pbgMobileAccount != null && pbgMobileAccount.getOwner().equals(ownerId)
                                                                            && pbgMobileAccount.getConfirmationStatus().equals("confirmed")) {
                                                                                userOfferedAccounts.add(pbgMobileAccount);
                                                                            }
                                                                        }

                                                                        // The delayed runnable shows the list when it has
                                                                        // entries. Otherwise it shows the dialog that leaves
                                                                        // this screen.
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (!userOfferedAccounts.isEmpty()) {
                                                                                    checkingForOfferedAccountsPD.dismiss();
                                                                                    selectOfferedAccountTxt.setVisibility(View.VISIBLE);
                                                                                    offeredAccountsRecycler.setVisibility(View.VISIBLE);

                                                                                    userOfferedAccountsAdapter.notifyDataSetChanged();
                                                                                }
                                                                                else {
                                                                                    checkingForOfferedAccountsPD.dismiss();
                                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(PbgAccountStoreDetailsActivity.this)
                                                                                            .setCancelable(false)
                                                                                            .setIcon(R.drawable.helmet)
                                                                                            .setTitle(R.string.no_pubg_accounts_found)
                                                                                            .setMessage(R.string.you_can_add_account)
                                                                                            .setPositiveButton(R.string.add_pbg_acc, new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                    startActivity(new Intent(PbgAccountStoreDetailsActivity.this, sell_account_screen.class));
                                                                                                    finish();
                                                                                                }
                                                                                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                    startActivity(new Intent(PbgAccountStoreDetailsActivity.this, MainActivity.class));
                                                                                                    finish();
                                                                                                }
                                                                                            });
                                                                                    builder.show();
                                                                                }

                                                                            }
                                                                        }, 3000);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                    // A failed read dismisses the dialog and shows the
                                                                    // error text.
                                                                    checkingForOfferedAccountsPD.dismiss();
                                                                    Toast.makeText(PbgAccountStoreDetailsActivity.this, "failed! " + databaseError.getMessage(),
                                                                            Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        } else {
                                                            // Unticking hides the list and disables the button,
                                                            // as in exchange-only mode.
                                                            selectOfferedAccountTxt.setVisibility(View.GONE);
                                                            offeredAccountsRecycler.setVisibility(View.GONE);
                                                            buyThroughMediatorBtn.setEnabled(false);
                                                        }
                                                    }
                                                });
                                                // The text switch sends the click handler down the
                                                // exchange path.
                                                buyThroughMediatorBtn.setText(R.string.exchange_through_mediator);
                                            }
                                        }
                                    });

                                }

                                // The owner viewing their own listing gets no buy or exchange
                                // controls. This runs after the mode setup above, so it overrides
                                // the group visibility set there.
                                if (FirebaseAuth.getInstance().getCurrentUser().getUid().equals(pbgMobileAccount.getOwner())) {
                                    buyOrExchangeTxt.setVisibility(View.GONE);
                                    buyOrExchangeRadioGroup.setVisibility(View.GONE);
                                    buyLayout.setVisibility(View.GONE);
                                }

                            String whatsappNumber = pbgMobileAccount.getOwnerWhatsApp();

                            // The listing's own number is preferred over the owner's profile
                            // number. The owner read above finishes in a later callback, so on the
                            // first run ownerWhatsApp still holds its earlier value, "" at the
                            // start, and that callback shows the profile number itself.
                            if (!TextUtils.isEmpty(whatsappNumber) || !TextUtils.isEmpty(ownerWhatsApp)) {
                                // The section shows when either number is present. The listing's
                                // own number is preferred for both the label and the link.
                                whatsappLayout.setVisibility(View.VISIBLE);

                                if (!TextUtils.isEmpty(whatsappNumber)) {
                                    ownerWhatsAppTxtView.setText(whatsappNumber);
                                    whatsAppLinkNumber = whatsappNumber;
                                }
                                else {
                                    ownerWhatsAppTxtView.setText(ownerWhatsApp);
                                    whatsAppLinkNumber = ownerWhatsApp;
                                }

                                // Reads whatsAppLinkNumber at click time, so the owner callback
                                // can still change the number after this listener is set.
                                chatOnWhatsApp.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String urlOfWhatsApp = "https://wa.me/" + whatsAppLinkNumber;

                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlOfWhatsApp));
                                        startActivity(intent);
                                    }
                                });
                            }
                            else {
                                whatsappLayout.setVisibility(View.GONE);
                            }

                            String additionalContactInfo = pbgMobileAccount.getOwnerAdditionalContactInfo();

                            // Empty or null contact info hides its section. Otherwise it is shown
                            // with a copy action like the description.
                            if (!TextUtils.isEmpty(additionalContactInfo)) {
                                additionalContactInfoLayout.setVisibility(View.VISIBLE);
                                ownerAdditionalContactInfoTxtView.setText(additionalContactInfo);
                                colorTextViewReggae(additionalContactInfoCopy, getString(R.string.copy));

                                additionalContactInfoCopy.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        // Copies the contact text captured in this run.
                                        ClipData clip = ClipData.newPlainText("pubg_owner_contact", additionalContactInfo);
                                        clipboard.setPrimaryClip(clip);

                                        Toast.makeText(PbgAccountStoreDetailsActivity.this, getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {
                                additionalContactInfoLayout.setVisibility(View.GONE);
                            }

                            // A null weapons list hides all four weapon views. A non-null list
                            // shows them and builds a new carousel adapter.
                            if (pbgMobileAccount.getWeaponsSkins() != null) {
                                weaponsNoticeTxt.setVisibility(View.VISIBLE);
                                weaponsNoticeTextView.setVisibility(View.VISIBLE);
                                weaponsTxt.setVisibility(View.VISIBLE);
                                weaponsLayout.setVisibility(View.VISIBLE);

                                // Any size other than one, including zero, uses an infinite
                                // merry-go-round. Exactly one item gets a fixed 500-pixel layout
                                // height and a non-infinite cover-flow.
                                if (pbgMobileAccount.getWeaponsSkins().size() != 1) {
                                    weaponsSkinsCarousel.setTransformer(new FlatMerryGoRoundTransformer());
                                    weaponsSkinsCarousel.setInfinite(true);
                                }
                                else {
                                    // Layout params height is in pixels, so 500 is not scaled by
                                    // screen density. requestLayout applies it.
                                    weaponsLayout.getLayoutParams().height = 500;
                                    weaponsLayout.requestLayout();

                                    weaponsSkinsCarousel.setTransformer(new CoverFlowViewTransformer());
                                    weaponsSkinsCarousel.setInfinite(false);
                                }
                                weaponsSkinsCarousel.setScrollingAlignToViews(true);

                                weaponsCarouselAdapter = new WeaponsCarouselAdapter(PbgAccountStoreDetailsActivity.this,
                                        pbgMobileAccount.getWeaponsSkins());
                                weaponsSkinsCarousel.setAdapter(weaponsCarouselAdapter);
                                weaponsCarouselAdapter.notifyDataSetChanged();

                            }
                            else {
                                weaponsNoticeTxt.setVisibility(View.GONE);
                                weaponsNoticeTextView.setVisibility(View.GONE);
                                weaponsTxt.setVisibility(View.GONE);
                                weaponsLayout.setVisibility(View.GONE);
                            }

                            // Same rule as the weapons: null hides the section, one item gets a
                            // 600-pixel, non-infinite cover-flow, and any other count gets an
                            // infinite merry-go-round.
                            if (pbgMobileAccount.getSpecialCharacters() != null) {
                                charactersTxt.setVisibility(View.VISIBLE);
                                charactersLayout.setVisibility(View.VISIBLE);

                                if (pbgMobileAccount.getSpecialCharacters().size() != 1) {
                                    specialCharactersCarousel.setTransformer(new FlatMerryGoRoundTransformer());
                                    specialCharactersCarousel.setInfinite(true);
                                }
                                else {
                                    charactersLayout.getLayoutParams().height = 600;
                                    charactersLayout.requestLayout();

                                    specialCharactersCarousel.setTransformer(new CoverFlowViewTransformer());
                                    specialCharactersCarousel.setInfinite(false);
                                }
                                specialCharactersCarousel.setScrollingAlignToViews(true);

                                charactersCarouselAdapter = new CharactersCarouselAdapter(PbgAccountStoreDetailsActivity.this,
                                        pbgMobileAccount.getSpecialCharacters());
                                specialCharactersCarousel.setAdapter(charactersCarouselAdapter);
                                charactersCarouselAdapter.notifyDataSetChanged();
                            }
                            else {
                                charactersTxt.setVisibility(View.GONE);
                                charactersLayout.setVisibility(View.GONE);
                            }

                            // Installed again on each listing change, so it closes over the newest
                            // listing record.
                            buyThroughMediatorBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Starts a connectivity probe on a background thread. The code
                                    // below does not wait for its result.
                                    isInternetWorking();

                                    // When an ad is loaded, the mediator screen starts only after
                                    // the ad is dismissed or fails to show. The field is cleared
                                    // in both cases, so a new ad must be loaded before another can
                                    // show.
                                    if (mInterstitialAd != null) {
                                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                super.onAdFailedToShowFullScreenContent(adError);

                                                mInterstitialAd = null;

                                                // The mode comes from the button text: the buy
                                                // string sends "none" as the offered account and
                                                // "buy", any other text sends the stored offered id
                                                // and "exchange".
                                                if (buyThroughMediatorBtn.getText().toString().equals(getString(R.string.buy_through_mediator))) {
                                                    continueBuyOrExchangeProcedures(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                                            pbgMobileAccount.getIsAccountForSellOrExchange(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                            "none", "buy");
                                                }
                                                else {
                                                    continueBuyOrExchangeProcedures(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                                            pbgMobileAccount.getIsAccountForSellOrExchange(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                            selectedUserOfferedPubgAccountDatabaseId, "exchange");
                                                }
                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                super.onAdDismissedFullScreenContent();

                                                mInterstitialAd = null;

                                                if (buyThroughMediatorBtn.getText().toString().equals(getString(R.string.buy_through_mediator))) {
                                                    continueBuyOrExchangeProcedures(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                                            pbgMobileAccount.getIsAccountForSellOrExchange(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                            "none", "buy");
                                                }
                                                else {
                                                    continueBuyOrExchangeProcedures(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                                            pbgMobileAccount.getIsAccountForSellOrExchange(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                            selectedUserOfferedPubgAccountDatabaseId, "exchange");
                                                }
                                            }
                                        });
                                        mInterstitialAd.show(PbgAccountStoreDetailsActivity.this);
                                    }
                                    else {

                                        // With no ad ready, a load starts for the next press and
                                        // the flow continues at once without an ad.
                                        loadInterstitialAd();
                                        Log.d("TAG", "The interstitial ad wasn't ready yet.");
                                        if (buyThroughMediatorBtn.getText().toString().equals(getString(R.string.buy_through_mediator))) {
                                            continueBuyOrExchangeProcedures(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                                    pbgMobileAccount.getIsAccountForSellOrExchange(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                    "none", "buy");
                                        }
                                        else {
                                            continueBuyOrExchangeProcedures(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId(),
                                                    pbgMobileAccount.getIsAccountForSellOrExchange(), FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                    selectedUserOfferedPubgAccountDatabaseId, "exchange");
                                        }
                                    }
                                }
                            });
                        } else {
                            // A listing that fails to map, or no signed-in user, sends the viewer
                            // to MainActivity.
                            startActivity(new Intent(PbgAccountStoreDetailsActivity.this, MainActivity.class));
                            finish();
                        }
                    } else {
                        startActivity(new Intent(PbgAccountStoreDetailsActivity.this, MainActivity.class));
                        finish();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // A cancelled listener only shows a toast. The screen stays with whatever the
                    // last callback drew.
                    Toast.makeText(PbgAccountStoreDetailsActivity.this, getString(R.string.something_went_wrong) + databaseError.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            };
            // addValueEventListener delivers the current data first and then every change until
            // onDestroy removes it.
            pbgAccountRef.addValueEventListener(pbgAccountListener);
        }
        else {
            // Without extras there is no listing key, so the screen opens MainActivity and
            // finishes every activity in this task below it.
            startActivity(new Intent(PbgAccountStoreDetailsActivity.this, MainActivity.class));
            finishAffinity();
        }
    }

    /**
     * Draws a three-stop linear gradient over the label text. It runs from (0,0) to (text width,
     * text size), so "copy" measured at 80 px with 40 px text spans (0,0)-(80,40). Null positions
     * space the three colors evenly, and CLAMP repeats the edge colors past the ends.
     */
    public void colorTextViewReggae(TextView txtView, String string) {
        Paint paint = txtView.getPaint();
        float width = paint.measureText(string);

        Shader textShader = new LinearGradient(0, 0, width, txtView.getTextSize(),
                new int[]{Color.parseColor("#f44336"), Color.parseColor("#ffd600"),
                        getColor(R.color.colorGreen)}, null, Shader.TileMode.CLAMP);
        // The plain text color is set to the first gradient color. The shader on the TextView's
        // own paint then takes over when the text is drawn.
        txtView.setTextColor(Color.parseColor("#f44336"));
        paint.setShader(textShader);
    }

    /**
     * Builds the intent for the mediator screen. "buy" opens PasMediatorBuyActivity, and any other
     * type opens PasMediatorExchangeActivity with the offered listing id. So the "none" passed on
     * the buy path is never sent. Both screens receive the desired listing id, its mode, the owner
     * id and the viewer's id.
     */
    public void continueBuyOrExchangeProcedures(String ownerId, String desPubgAccId, String isDesPubgAccForSellOrExchangeOrBoth,
                                                String personClickingBuyOrExchangeId, String selectedUserOfferedPubgAccountDatabaseId, String type) {
        Intent intent;
        if (type.equals("buy")) {
            intent = new Intent(PbgAccountStoreDetailsActivity.this, PasMediatorBuyActivity.class);
        }
        else {
            intent = new Intent(PbgAccountStoreDetailsActivity.this, PasMediatorExchangeActivity.class);
            intent.putExtra("offeredPbgMobileAccountDatabaseId", selectedUserOfferedPubgAccountDatabaseId);
        }

        intent.putExtra("desiredPbgMobileAccountDatabaseId", desPubgAccId);
        intent.putExtra("isDesiredPbgMobileAccountForSellOrExchangeOrBoth", isDesPubgAccForSellOrExchangeOrBoth);
        intent.putExtra("ownerId", ownerId);
        intent.putExtra("buyerId", personClickingBuyOrExchangeId);

        startActivity(intent);
    }

    /**
     * Watches Interests/listing. Each child is one interested user id. The views to update are
     * passed in rather than read from fields.
     */
    private void getInterests(String pubgAccountDatabaseID, ImageView interestedImage, TextView interestedText, TextView interestedNumberTxt,
                              LinearLayout interestCounterLayout, TextView interestCounterTxt, String isAccountForSellOrExchange) {
        // A run for a changed account record replaces the listener of the run before.
        if (interestsRef != null && interestsListener != null) {
            interestsRef.removeEventListener(interestsListener);
        }
        interestsRef = FirebaseDatabase.getInstance().getReference().child("Interests")
                .child(pubgAccountDatabaseID);
        interestsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // The viewer's own child decides the star icon, the caption color and the tag.
                    // The tag is what the click handler in the listing callback checks before
                    // writing or removing the viewer's entry.
                    if (dataSnapshot.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).exists()) {
                        interestedImage.setImageResource(R.drawable.ic_fired);
                        interestedText.setTextColor(Color.parseColor("#ffd600"));
                        interestedImage.setTag("interested");
                    }
                    else {
                        interestedImage.setImageResource(R.drawable.ic_fire);
                        interestedText.setTextColor(Color.parseColor("#78909c"));
                        interestedImage.setTag("interest");
                    }
                }

                // The count is the number of user ids under the listing. With 3 children and "sell
                // only", the badge reads "3" and the caption reads "3 " plus the buying string.
                if (dataSnapshot.getChildrenCount() != 0) {
                    interestCounterTxt.setText(dataSnapshot.getChildrenCount() + "");
                    interestCounterLayout.setVisibility(View.VISIBLE);
                    // Starts empty, so an unknown mode shows an empty but visible caption next to
                    // the badge.
                    String interestedNumberText = "";
                    if (isAccountForSellOrExchange.equals("sell only")) {
                        interestedNumberText = dataSnapshot.getChildrenCount() + " " +
                                getString(R.string.people_interested_in_buying);
                    }

                    if (isAccountForSellOrExchange.equals("exchange only")) {
                        interestedNumberText = dataSnapshot.getChildrenCount() + " " +
                                getString(R.string.people_interested_in_exchanging);
                    }

                    if (isAccountForSellOrExchange.equals("both")) {
                        interestedNumberText = dataSnapshot.getChildrenCount() + " " +
                                getString(R.string.people_interested_in_buying_or_exchanging);
                    }

                    interestedNumberTxt.setText(interestedNumberText);
                    interestedNumberTxt.setVisibility(View.VISIBLE);
                }
                else {
                    // With no interested users, the badge and caption are cleared and hidden.
                    interestCounterTxt.setText(null);
                    interestCounterLayout.setVisibility(View.GONE);
                    interestedNumberTxt.setText(null);
                    interestedNumberTxt.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        interestsRef.addValueEventListener(interestsListener);
    }

    /**
     * Inflates a new comments popup and stores its recycler, edit field, adapter and window in
     * fields. A new TextWatcher is tied to the new EditText. The listing callback skips this while
     * the popup is showing, so the fields used by the send button stay stable.
     */
    public void prepareCommentsPopup(View view, String pubgAccountDatabaseId, String ownerId,
                                     String pubgAccountNickname) {
        // inflate the comments popup layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.comments_popup_layout, null);

        TextView commentsTxtView = customView.findViewById(R.id.no_of_comments_txt);
        commentsRecycler = customView.findViewById(R.id.comments_recycler_view);
        CircleImageView commenterImg = customView.findViewById(R.id.commenter_img);
        commentEditText = customView.findViewById(R.id.write_comment_edit_txt);
        Button commentBtn = customView.findViewById(R.id.comment_btn);

        commentsRecyclerLinearLayoutManager = new LinearLayoutManager(PbgAccountStoreDetailsActivity.this);
        commentsRecycler.setLayoutManager(commentsRecyclerLinearLayoutManager);
        // The adapter gets the shared mComments list, the root view and a fixed screen name
        // string.
        commentAdapter = new CommentAdapter(PbgAccountStoreDetailsActivity.this, mComments
                , view, "PbgAccountStoreDetailsActivity");
        commentsRecycler.setAdapter(commentAdapter);
        // Replaces the earlier comments listener. The new one fills mComments and the count label
        // in this popup.
        getComments(pubgAccountDatabaseId, commentsTxtView);

        // Loads the viewer's picture next to the input. It relies on the signed-in check made in
        // the listing callback.
        setCommenterProfileImg(FirebaseAuth.getInstance().getCurrentUser().getUid(), commenterImg);

        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {

                // Html.toHtml keeps the spans of the edited text as HTML markup, so the mention
                // colors are stored with the comment.
                String comment = Html.toHtml(commentEditText.getText());

                List<Integer> mentionStarts = new ArrayList<>();
                List<Integer> mentionEnds = new ArrayList<>();
                List<String> mentionPubgAccountDatabaseIds = new ArrayList<>();

                List<String> mentionedUserIds = new ArrayList<>();

                // Each color span counts as a mention only if its bounds equal a recorded
                // mention's start and end exactly. Spans left by the edit or paste that match no
                // entry are ignored.
                ForegroundColorSpan[] coloredSpans = commentEditText.getText().getSpans(0, commentEditText.getText().length(),
                        ForegroundColorSpan.class);

                if (coloredSpans.length != 0) {
                    SpannableString allTheSpans = new SpannableString(commentEditText.getText());
                    for (int i = 0; i < coloredSpans.length; i++) {
                        ForegroundColorSpan span = coloredSpans[i];
                        int startPosition = allTheSpans.getSpanStart(span);
                        int endPosition = allTheSpans.getSpanEnd(span);

                        // Example: after choosing "Ace" for "hi @ac", the text is "hi  @Ace " with
                        // a span and a record both at 4..8, so they match here.
                        for (int j = 0; j < coloredMentionsStartIndexes.size(); j++) {
                            int mentionStart = coloredMentionsStartIndexes.get(j);
                            int mentionEnd = coloredMentionsEndIndexes.get(j);

                            if (startPosition == mentionStart && endPosition == mentionEnd) {
                                // "pubg" mentions store their bounds and id in the comment. "user"
                                // mentions keep only the id, which is used for notifications after
                                // saving.
                                if (coloredMentionsTypePubgAccountOrUser.get(j).equals("pubg")) {
                                    mentionStarts.add(startPosition);
                                    mentionEnds.add(endPosition);
                                    mentionPubgAccountDatabaseIds.add(coloredMentionsDatabaseIds.get(j));
                                }

                                if (coloredMentionsTypePubgAccountOrUser.get(j).equals("user")) {
                                    mentionedUserIds.add(coloredMentionsDatabaseIds.get(j));
                                }
                            }
                        }
                    }
                }

                // The comment goes under Comments/listing/pushKey. push().getKey() creates the key
                // on the device without a network round trip.
                DatabaseReference commentsReff = FirebaseDatabase.getInstance().getReference("Comments").
                        child(pubgAccountDatabaseId);
                String commentID = commentsReff.push().getKey();
                HashMap<String, Object> commentsMap = new HashMap();
                commentsMap.put("commentId", commentID);
                commentsMap.put("comment", comment);
                commentsMap.put("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
                commentsMap.put("pubgAccountDatabaseId", pubgAccountDatabaseId);

                // The three lists are written as ordered children, so entry k in each belongs to
                // the same account mention.
                commentsMap.put("mentionedPubgAccountsDatabaseIds", mentionPubgAccountDatabaseIds);
                commentsMap.put("mentionedPubgAccountsStartIndexes", mentionStarts);
                commentsMap.put("mentionedPubgAccountsEndIndexes", mentionEnds);

                // With a null key nothing is written and no notification is sent.
                if (commentID != null) {
                    commentsReff.child(commentID).setValue(commentsMap).addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Notifications go out only when the commenter is not the
                                    // owner. The mention notifications sit inside the same check,
                                    // so mentioned users are not notified when the owner comments.
                                    if (!FirebaseAuth.getInstance().getCurrentUser().getUid().equals(ownerId)) {
                                        addNotification(ownerId, FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                pubgAccountDatabaseId, pubgAccountNickname, "comment");

                                        for (String userId : mentionedUserIds) {
                                            addNotification(userId, FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                                    pubgAccountDatabaseId, pubgAccountNickname, "mention");
                                        }
                                    }

                                    // Clearing the text makes the TextWatcher take its blank
                                    // branch: send is disabled, every mention list is emptied and
                                    // the mention popup is closed.
                                    commentEditText.getText().clear();
                                    // The new comment reaches mComments through the getComments
                                    // listener. This only moves the list toward its end.
                                    commentsRecycler.smoothScrollToPosition(mComments.size());

                                    hideSoftKeyboard(PbgAccountStoreDetailsActivity.this, view2);

                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(PbgAccountStoreDetailsActivity.this, getString(R.string.comment_add_fail) +
                                    e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // get device size
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width fills the screen. The height given at creation is replaced by WRAP_CONTENT a
        // few lines later.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // set height depends on the device size
        commentPopup = new PopupWindow(
                customView,
                width,
                height - 200,
                true
        );
        // INPUT_METHOD_NEEDED lets the soft keyboard work with the popup's EditText.
        commentPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        commentPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set animation style
        commentPopup.setAnimationStyle(R.style.PopupAnimation);
        commentEditText.setLongClickable(true);
        // Long-press on the input opens this activity's context menu.
        registerForContextMenu(commentEditText);

        // A focusable popup lets the EditText take focus and key input. update() applies these
        // settings to the window.
        commentPopup.setFocusable(true);
        commentPopup.update();

        TextWatcher textWatcher = new TextWatcher() {
            // Takes a snapshot before each edit: the text, the cursor, and the bounds of every
            // color span. afterTextChanged compares against it.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                mentionEditTextStringBeforeEdit = "";
                mentionEditTextStringBeforeEdit = s.toString();

                positionOfCursorBeforeMovement = commentEditText.getSelectionStart();

                mentionsSS = new SpannableString(s);
                mentionsColorSpans = mentionsSS.getSpans(0, mentionsSS.length(), ForegroundColorSpan.class);

                // Cleared before refilling so index j always matches the j-th span returned by
                // getSpans at this moment.
                spanStartIndexes.clear();
                spanEndIndexes.clear();

                for (ForegroundColorSpan span : mentionsColorSpans) {
                    int startPosition = mentionsSS.getSpanStart(span);
                    int endPosition = mentionsSS.getSpanEnd(span);

                    spanStartIndexes.add(startPosition);
                    spanEndIndexes.add(endPosition);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String currentText = s.toString();
                if (!currentText.trim().isEmpty()) {
                    commentBtn.setEnabled(true);

                    int newCursorPosition = commentEditText.getSelectionStart();
                    // Typing one character with the cursor at 5 moves it to 6, so difference is 1.
                    // Deleting one moves it to 4, so difference is -1.
                    int difference = newCursorPosition - positionOfCursorBeforeMovement;

                    if (isCalledFromBroadcastReceiver) {
                        // For receiver-driven setText the cursor reading is not used. The shift is
                        // computed from trueCursorPosition instead.
                        difference = (trueCursorPosition + 1) - positionOfCursorBeforeMovement + 1;
                    }

                    List<Integer> newValidStartIndexes = new ArrayList<>();
                    newValidStartIndexes.clear();

                    // Only mentions starting at or after the old cursor move, start and end by the
                    // same amount. A mention at 4..8 with typing at 2 becomes 5..9, and one before
                    // the cursor keeps its place.
                    for (int i = 0; i < coloredMentionsStartIndexes.size(); i++) {
                        int mentionStartIndex = coloredMentionsStartIndexes.get(i);
                        if (positionOfCursorBeforeMovement <= mentionStartIndex) {
                            int mentionEndIndex = coloredMentionsEndIndexes.get(i);
                            int newMentionEndIndex = mentionEndIndex + difference;
                            coloredMentionsEndIndexes.set(i, newMentionEndIndex);

                            int newMentionStartIndex = mentionStartIndex + difference;
                            newValidStartIndexes.add(newMentionStartIndex);
                        } else {
                            newValidStartIndexes.add(mentionStartIndex);
                        }
                    }

                    // With no recorded mentions the new list is empty and the old (also empty)
                    // list is kept.
                    if (!newValidStartIndexes.isEmpty()) {
                        coloredMentionsStartIndexes.clear();
                        coloredMentionsStartIndexes = newValidStartIndexes;
                    }

                    // Validation runs only if spans existed before the edit and the edit came from
                    // the keyboard, not from the mention receiver.
                    if (mentionsColorSpans.length > 0 && !isCalledFromBroadcastReceiver) {
                        List<Integer> invalidStartIndexes = new ArrayList<>();
                        invalidStartIndexes.clear();

                        SpannableString mostRecentSpanStrings = new SpannableString(s);
                        ForegroundColorSpan[] recentSpans = mostRecentSpanStrings.getSpans(0, s.length(), ForegroundColorSpan.class);
                        // The j-th span after the edit is compared with the j-th bounds captured
                        // before it.
                        for (int j = 0; j < recentSpans.length; j++) {
                            int mentionStartBeforeEdit = 0;
                            int mentionEndBeforeEdit = 0;
                            ForegroundColorSpan mentionSpan = recentSpans[j];

                            if (!spanStartIndexes.isEmpty() && j < spanStartIndexes.size()) {
                                mentionStartBeforeEdit = spanStartIndexes.get(j);
                            }

                            if (!spanEndIndexes.isEmpty() && j < spanEndIndexes.size()) {
                                mentionEndBeforeEdit = spanEndIndexes.get(j);
                            }

                            int mentionStartAfterEdit = mostRecentSpanStrings.getSpanStart(mentionSpan);
                            int mentionEndAfterEdit = mostRecentSpanStrings.getSpanEnd(mentionSpan);

                            // clamped bounds, used only to cut the text before the edit
                            int substringStartBeforeEdit = mentionStartBeforeEdit;
                            int substringEndBeforeEdit = mentionEndBeforeEdit;

                            if (substringStartBeforeEdit < 0 || substringStartBeforeEdit > mentionEditTextStringBeforeEdit.length()) {
                                substringStartBeforeEdit = 0;
                            }

                            if (substringEndBeforeEdit < 0 || substringEndBeforeEdit > mentionEditTextStringBeforeEdit.length()) {
                                substringEndBeforeEdit = mentionEditTextStringBeforeEdit.length();
                            }

                            // Bounds outside the current text fall back to the whole text, so
                            // substring below cannot go out of range.
                            if (mentionStartAfterEdit < 0 || mentionStartAfterEdit > s.toString().length()) {
                                mentionStartAfterEdit = 0;
                            }

                            if (mentionEndAfterEdit < 0 || mentionEndAfterEdit > s.toString().length()) {
                                mentionEndAfterEdit = s.toString().length();
                            }

                            String extractedMentionedTextBeforeEdit = mentionEditTextStringBeforeEdit.
                                    substring(substringStartBeforeEdit, substringEndBeforeEdit);

                            String extractedMentionedTextAfterEdit = s.toString().substring(mentionStartAfterEdit, mentionEndAfterEdit);

                            // && binds tighter than ||, so a span is dropped when the edit
                            // happened strictly inside it or when its text changed. Deleting the
                            // "e" at the end of "@Ace" (cursor 8 to 7, span 4..8) meets both
                            // conditions.
                            if ((positionOfCursorBeforeMovement > mentionStartBeforeEdit) &&
                                    (positionOfCursorBeforeMovement <= mentionEndBeforeEdit)
                                    && (newCursorPosition > mentionStartBeforeEdit) && (newCursorPosition < mentionEndBeforeEdit) ||
                                    !extractedMentionedTextAfterEdit.equals(extractedMentionedTextBeforeEdit)) {
                                // Only the color is removed here. The recorded entries are matched
                                // and trimmed below, so the send button will not treat this text
                                // as a mention.
                                s.removeSpan(mentionSpan);

                                for (int i = 0; i < coloredMentions.size(); i++) {
                                    if (!coloredMentionsStartIndexes.isEmpty() &&
                                            !coloredMentionsEndIndexes.isEmpty()) {
                                        if (i < coloredMentionsStartIndexes.size() &&
                                                i < coloredMentionsEndIndexes.size()) {
                                            int startIndexFromColoredMentions = coloredMentionsStartIndexes.get(i);
                                            int endIndexFromColoredMentions = coloredMentionsEndIndexes.get(i);

                                            // A recorded entry is marked for removal when its
                                            // start is one past this span's old start and its end
                                            // equals the span's old end, or when its text is the
                                            // text this span covered before the edit, so the other
                                            // mentions stay.
                                            boolean isStartIndexInValid = mentionStartBeforeEdit + 1 == startIndexFromColoredMentions;
                                            boolean isEndIndexInValid = mentionEndBeforeEdit == endIndexFromColoredMentions;
                                            boolean isMentionsTextInValid = extractedMentionedTextBeforeEdit.equals(coloredMentions.get(i));

                                            if ((isStartIndexInValid && isEndIndexInValid) || isMentionsTextInValid) {
                                                invalidStartIndexes.add(i);
                                            }
                                        }
                                    }
                                }

                                if (!invalidStartIndexes.isEmpty()) {
                                    // All five mention lists are trimmed at the same index, so
                                    // that entry i keeps describing a single mention across them.
                                    // The highest index goes first, so removing one entry does not
                                    // move the entries still to be removed.
                                    for (int invalidStartIndex = invalidStartIndexes.size() - 1; invalidStartIndex >= 0; invalidStartIndex--) {
                                        int indexOfInvalidStartIndex = invalidStartIndexes.get(invalidStartIndex);

                                        if (!coloredMentions.isEmpty()) {
                                            if (indexOfInvalidStartIndex < coloredMentions.size()) {
                                                coloredMentions.remove(indexOfInvalidStartIndex);
                                            }
                                        }

                                        if (!coloredMentionsStartIndexes.isEmpty()) {
                                            if (indexOfInvalidStartIndex < coloredMentionsStartIndexes.size()) {
                                                coloredMentionsStartIndexes.remove(indexOfInvalidStartIndex);
                                            }
                                        }

                                        if (!coloredMentionsEndIndexes.isEmpty()) {
                                            if (indexOfInvalidStartIndex < coloredMentionsEndIndexes.size()) {
                                                coloredMentionsEndIndexes.remove(indexOfInvalidStartIndex);
                                            }
                                        }

                                        if (!coloredMentionsDatabaseIds.isEmpty()) {
                                            if (indexOfInvalidStartIndex < coloredMentionsDatabaseIds.size()) {
                                                coloredMentionsDatabaseIds.remove(indexOfInvalidStartIndex);
                                            }
                                        }

                                        if (!coloredMentionsTypePubgAccountOrUser.isEmpty()) {
                                            if (indexOfInvalidStartIndex < coloredMentionsTypePubgAccountOrUser.size()) {
                                                coloredMentionsTypePubgAccountOrUser.remove(indexOfInvalidStartIndex);
                                            }
                                        }
                                    }
                                    // The next span's check collects its own indexes.
                                    invalidStartIndexes.clear();
                                }
                            }
                        }

                    }

                    // Cleared here so the next keyboard edit gets normal shift and validation.
                    isCalledFromBroadcastReceiver = false;

                    // \b and \B are complementary, so between them any '@' matches. The check is
                    // true whenever the trimmed text contains an '@'.
                    Pattern mentionSearchRegexOne = Pattern.compile("(?:@)\\b");
                    Pattern mentionSearchRegexTwo = Pattern.compile("(?:@)\\B");

                    //matchers (checks if regex present in the string or not)
                    Matcher matchesOne = mentionSearchRegexOne.matcher(s.toString().trim());
                    Matcher matchesTwo = mentionSearchRegexTwo.matcher(s.toString().trim());

                    boolean containsMentionOne = matchesOne.find();
                    boolean containsMentionTwo = matchesTwo.find();

                    if (containsMentionOne || containsMentionTwo) {
                        int selectionOne = commentEditText.getSelectionStart();
                        // Searches backward from the cursor and falls back to the first '@' after
                        // it. The match becomes the trigger index the receiver will replace from.
                        int lastMentionStartIndex = currentText.lastIndexOf("@", selectionOne);

                        if (lastMentionStartIndex == -1) {
                            lastMentionStartIndex = currentText.indexOf("@", selectionOne);
                        }

                        mentionTriggerStartIndex = lastMentionStartIndex;

                        // The mention word ends at the next space or at the end of text. For "hi
                        // @ac" with the cursor at 6, the '@' is at 3 and the end is 6.
                        int lastMentionEndIndex = currentText.indexOf(" ", lastMentionStartIndex);
                        if (lastMentionEndIndex == -1) {
                            lastMentionEndIndex = currentText.length();
                        }

                        //Checks if cursor in between mention
                        if (selectionOne <= lastMentionStartIndex || selectionOne > lastMentionEndIndex) {
                            // A cursor on or before the '@', or past the word's end, is outside
                            // the mention, so the popup closes.
                            if (mentionPopup.isShowing()) {
                                mentionPopup.dismiss();
                            }
                        }
                        else {
                            // The query is the word after the '@'. "ac" (two letters) searches,
                            // while a single letter or a bare '@' closes the popup.
                            String subString = currentText.substring(lastMentionStartIndex + 1, lastMentionEndIndex).trim();

                            if (subString.length() > 1) {
                                // The anchor is the root view passed to prepareCommentsPopup. The
                                // query is lowercased to match the lowercased names in the search
                                // methods.
                                showMentionPopup(view, subString.toLowerCase());
                            }
                            else {
                                if (mentionPopup.isShowing()) {
                                    mentionPopup.dismiss();
                                }
                            }
                        }
                    }
                    else {
                        // With no '@' left anywhere, every recorded mention is forgotten, since
                        // none can remain in the text.
                        coloredMentions.clear();
                        coloredMentionsStartIndexes.clear();
                        coloredMentionsEndIndexes.clear();

                        coloredMentionsDatabaseIds.clear();
                        coloredMentionsTypePubgAccountOrUser.clear();

                        if (mentionPopup.isShowing()) {
                            mentionPopup.dismiss();
                        }
                    }
                } else {
                    // Blank or whitespace-only text cannot be sent and holds no mentions, so all
                    // five lists are emptied.
                    commentBtn.setEnabled(false);

                    coloredMentions.clear();
                    coloredMentionsStartIndexes.clear();
                    coloredMentionsEndIndexes.clear();

                    coloredMentionsDatabaseIds.clear();
                    coloredMentionsTypePubgAccountOrUser.clear();

                    if (mentionPopup.isShowing()) {
                        mentionPopup.dismiss();
                    }
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {

            }
        };
        commentEditText.addTextChangedListener(textWatcher);

        // Closing the comments popup also closes the mention list, which is a separate window.
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mentionPopup.isShowing()) {
                    mentionPopup.dismiss();
                }
            }
        });
    }

    /**
     * Builds the mention list window: 600 pixels wide and wrapping its content. It is not
     * focusable and does not need the keyboard, so the comment EditText keeps focus and the
     * keyboard while the list is shown. Its two adapters display the filtered lists that
     * getPubgAccounts and getUsers refill.
     */
    public void prepareMentionPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.mention_popup_layout, null);

        RecyclerView pubgAccountsRecycler = customView.findViewById(R.id.pubg_accounts_recycler);
        mentionLoadingProgressBar = customView.findViewById(R.id.loading_progress_bar);
        RecyclerView usersRecycler = customView.findViewById(R.id.users_recycler);

        // get device size
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        // set height depends on the device size
        mentionPopup = new PopupWindow(
                customView,
                600,
                height - 200,
                true
        );
        mentionPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        mentionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set animation style
        mentionPopup.setAnimationStyle(R.style.PopupAnimation);
        mentionPopup.setFocusable(false);

        mentionPopup.update();

        pubgAccountsRecycler.setHasFixedSize(true);
        usersRecycler.setHasFixedSize(true);

        pubgAccountsRecycler.setLayoutManager(new LinearLayoutManager(this));
        usersRecycler.setLayoutManager(new LinearLayoutManager(this));

        mentionPbgAccountAdapter = new MentionPbgAccountAdapter(this, mentionFilteredPbgAccounts);
        mentionUserAdapter = new MentionUserAdapter(this, mentionFilteredUsers);

        pubgAccountsRecycler.setAdapter(mentionPbgAccountAdapter);
        usersRecycler.setAdapter(mentionUserAdapter);
    }

    /**
     * Shows the comments window centered and 200 pixels lower. It does nothing for a signed-out
     * user. commentPopup must already exist, which the listing callback ensures before it installs
     * the click listeners.
     */
    public void showCommentsPopup(View rootView) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                commentPopup.showAtLocation(rootView, Gravity.CENTER, 0, 200);

                // The size check avoids scrolling to position -1 on an empty list. With 10
                // comments this scrolls to position 9 with a 9-pixel offset.
                if (mComments.size() != 0) {
                    commentsRecyclerLinearLayoutManager.scrollToPositionWithOffset(commentAdapter.getItemCount() - 1,
                            commentAdapter.getItemCount() - 1);
                }
        }
    }

    /**
     * Shows the list window 450 pixels above center, then filters both in-memory caches
     * synchronously. If neither finds anything, the window is closed at once.
     */
    public void showMentionPopup(View rootView, String mention) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mentionPopup.showAtLocation(rootView, Gravity.CENTER_HORIZONTAL, 0, -450);

            isSearchResultFoundForPubgAccounts = false;
            isSearchResultFoundForUsers = false;
            mentionLoadingProgressBar.setVisibility(View.VISIBLE);

            getPubgAccounts(mention, mentionLoadingProgressBar);
            getUsers(mention, mentionLoadingProgressBar);

            if (!isSearchResultFoundForPubgAccounts && !isSearchResultFoundForUsers) {
                if (mentionPopup.isShowing()) {
                    mentionPopup.dismiss();
                }
            }
        }
    }

    /**
     * Counts this listing's comments for the badge on the main layout. It is a separate listener
     * on the same node as getComments, whose count label lives inside the popup.
     */
    private void setCounterOfComments(String pubgAccountDatabaseID, LinearLayout commentCounterLayout, TextView commentCounterTxt) {
        // A run for a changed account record replaces the listener of the run before.
        if (commentsRef != null && commentsListener != null) {
            commentsRef.removeEventListener(commentsListener);
        }
        commentsRef = FirebaseDatabase.getInstance().getReference().child("Comments")
                .child(pubgAccountDatabaseID);
        commentsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Five comment children show "5". Zero clears and hides the badge.
                if (dataSnapshot.getChildrenCount() != 0) {
                    commentCounterTxt.setText(dataSnapshot.getChildrenCount() + "");
                    commentCounterLayout.setVisibility(View.VISIBLE);
                }
                else {
                    commentCounterTxt.setText(null);
                    commentCounterLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        commentsRef.addValueEventListener(commentsListener);
    }

    /**
     * Refills the shared mComments from Comments/listing on every change. Children arrive in key
     * order, and push keys sort by creation time, so comments appear oldest first.
     */
    private void getComments(String pubgAccountDatabaseId, TextView commentNumberTxt) {
        // A run for a changed account record replaces the listener of the run before.
        if (secondCommentsRef != null && secondCommentsListener != null) {
            secondCommentsRef.removeEventListener(secondCommentsListener);
        }
        secondCommentsRef = FirebaseDatabase.getInstance().getReference().child("Comments")
                .child(pubgAccountDatabaseId);
        secondCommentsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mComments.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Comment comment = snapshot.getValue(Comment.class);
                    if (comment != null) {
                        mComments.add(comment);
                    }
                }

                // Notifies the adapter held in the field, which is the one from the latest
                // prepareCommentsPopup.
                commentAdapter.notifyDataSetChanged();

                //set number of comments
                String numberOfComments = dataSnapshot.getChildrenCount() + " " + getString(R.string.comments);
                commentNumberTxt.setText(numberOfComments);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        secondCommentsRef.addValueEventListener(secondCommentsListener);
    }

    /**
     * Filters the confirmed-accounts cache. Listings already mentioned in this comment are
     * skipped, and a listing matches when its lowercased nickname or game ID contains the query.
     * "ac" matches a nickname "Ace".
     */
    private void getPubgAccounts(String nickname, ProgressBar progressBar) {
        mentionFilteredPbgAccounts.clear();

        for (PbgMobileAccount pbgMobileAccount : mentionPbgAccounts) {
            if (!coloredMentionsDatabaseIds.contains(pbgMobileAccount.getPbgAccountDatabaseId())) {
                if (pbgMobileAccount.getPbgAccountNickname().toLowerCase().contains(nickname) ||
                        pbgMobileAccount.getPbgAccountId().toLowerCase().contains(nickname)) {
                    mentionFilteredPbgAccounts.add(pbgMobileAccount);
                }
            }
        }
        mentionPbgAccountAdapter.notifyDataSetChanged();

        // Any match hides the shared progress bar. Without matches the bar is left for getUsers or
        // for the popup's dismissal.
        if (!mentionFilteredPbgAccounts.isEmpty()) {
            isSearchResultFoundForPubgAccounts = true;
            progressBar.setVisibility(View.GONE);
        }
        else {
            isSearchResultFoundForPubgAccounts = false;
        }
    }

    /**
     * Same filter for users: ids already mentioned are skipped, and a user matches when the
     * lowercased username contains the query.
     */
    private void getUsers(String username, ProgressBar progressBar) {
        mentionFilteredUsers.clear();

        for (User user : mentionUsers) {
            if (!coloredMentionsDatabaseIds.contains(user.getId())) {
                if (user.getUsername().toLowerCase().contains(username)) {
                    mentionFilteredUsers.add(user);
                }
            }
        }
        mentionUserAdapter.notifyDataSetChanged();

        if (!mentionFilteredUsers.isEmpty()) {
            isSearchResultFoundForUsers = true;
            progressBar.setVisibility(View.GONE);
        }
        else {
            isSearchResultFoundForUsers = false;
        }
    }

    /**
     * One-time read of the commenter's profile for the avatar. It uses the same cache-first,
     * network-on-miss Picasso pattern as the owner image, and the placeholder drawable when there
     * is no URL.
     */
    private void setCommenterProfileImg(String commenterId, CircleImageView commenterImg) {
        DatabaseReference commenterRef = FirebaseDatabase.getInstance().getReference().
                child("Users").child(commenterId);
        commenterRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    if (user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())) {
                        Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3)
                                .networkPolicy(NetworkPolicy.OFFLINE).into(commenterImg, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).
                                        into(commenterImg);
                            }
                        });

                    } else {
                        commenterImg.setImageResource(R.drawable.user_profile_img_3);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Writes one unread notification under Notifications/receiver/listing/pushKey. The listing
     * nickname is the notification text, and the sender is the commenter.
     */
    public void addNotification(String userId, String commenterId, String pubgAccountDatabaseId, String pubgAccountNickname, String type) {
        long timestamp = System.currentTimeMillis();

        // Both halves format the same timestamp in English, so date and time agree: two-digit
        // day/month/year, a dash, then 12-hour time with an AM/PM marker.
        String notificationSeenDate = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format
                (new Date(timestamp)) + " - " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                .format(new Date(timestamp));

        DatabaseReference notificationsReference = FirebaseDatabase.getInstance().getReference("Notifications").
                child(userId).child(pubgAccountDatabaseId);
        String notificationId = notificationsReference.push().getKey();

        HashMap<String, Object> messageNotificationMap = new HashMap<>();
        messageNotificationMap.put("notificationTime", notificationSeenDate);
        messageNotificationMap.put("notifierId", commenterId);
        messageNotificationMap.put("receiverId", userId);
        messageNotificationMap.put("notificationId", notificationId);
        messageNotificationMap.put("pbgAccountDatabaseId", pubgAccountDatabaseId);
        messageNotificationMap.put("notificationText", pubgAccountNickname);

        // Only "comment" and "mention" set a type. Any other value leaves the key out.
        if (type.equals("comment")) {
            messageNotificationMap.put("type", "comment");
        }
        else if (type.equals("mention")) {
            messageNotificationMap.put("type", "mention");
        }

        messageNotificationMap.put("isNotificationClicked", "not clicked");
        messageNotificationMap.put("status", "not read");

        // A null push key means nothing is written.
        if (notificationId != null) {
            notificationsReference.child(notificationId).setValue(messageNotificationMap);
        }
    }

    /**
     * Fed by the offered-accounts list in exchange mode. A non-empty id becomes the account to
     * offer and enables the mediator button. An empty extra is ignored.
     */
    public BroadcastReceiver selectionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getStringExtra("selectedPubgAccountDatabaseId"))) {
                selectedUserOfferedPubgAccountDatabaseId = intent.getStringExtra("selectedPubgAccountDatabaseId");
                buyThroughMediatorBtn.setEnabled(true);
            }
        }
    };

    /**
     * Handles a pick from the mention list. An account pick (pubg_account_id) and a user pick
     * (username) follow the same steps: replace the '@' word with the chosen text, color it,
     * record it in the five lists, then set the text and cursor. Nothing happens unless the
     * comments popup is showing and the text is not blank.
     */
    public BroadcastReceiver mentionPopupSelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getStringExtra("pubg_account_id"))) {
                String pubgAccId = intent.getStringExtra("pubg_account_id");
                // The shown id is used as the stored id when no database id comes with the pick.
                String pubgAccDatabaseId = pubgAccId;
                if (!TextUtils.isEmpty(intent.getStringExtra("pubg_database_id"))) {
                    pubgAccDatabaseId = intent.getStringExtra("pubg_database_id");
                }

                if (commentPopup != null && commentPopup.isShowing()) {
                    if (!TextUtils.isEmpty(commentEditText.getText().toString().trim())) {
                        Editable stringBuilder = commentEditText.getText();
                        int startIndex = 0;
                        // An out-of-range trigger index falls back to 0, so the replacement then
                        // starts at the beginning of the text.
                        if (mentionTriggerStartIndex >= 0 && mentionTriggerStartIndex < stringBuilder.toString().length()) {
                            startIndex = mentionTriggerStartIndex;
                        }

                        // A mention already recorded at this index is removed from all five lists
                        // at the same position before the new one is added, which keeps the lists
                        // aligned.
                        if (coloredMentionsStartIndexes.contains(startIndex)) {
                            int indexOfSelectedMention = coloredMentionsStartIndexes.indexOf(startIndex);

                            coloredMentions.remove(indexOfSelectedMention);
                            coloredMentionsDatabaseIds.remove(indexOfSelectedMention);
                            coloredMentionsTypePubgAccountOrUser.remove(indexOfSelectedMention);

                            coloredMentionsEndIndexes.remove(indexOfSelectedMention);
                            coloredMentionsStartIndexes.remove(indexOfSelectedMention);
                        }

                        int endIndex = stringBuilder.toString().indexOf(" ", startIndex);
                        if (endIndex == -1) {
                            endIndex = stringBuilder.length();
                        }
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringBuilder);
                        // Replaces "@ac" in "hi @ac" (3..6) with " @Ace ", giving "hi  @Ace ". The
                        // leading space separates the mention from earlier text, and the trailing
                        // space ends it.
                        spannableStringBuilder.replace(startIndex, endIndex, " @" + pubgAccId + " ");

                        String spannedString = spannableStringBuilder.toString();
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(PbgAccountStoreDetailsActivity.this,
                                R.color.colorAccent));

                        int adjustedStartIndex = startIndex + 1;
                        // In the example, indexOf("Ace", 4) is 5, so newEndIndex is 8 and the span
                        // covers "@Ace" at 4..8.
                        int newEndIndex = spannedString.indexOf(pubgAccId, adjustedStartIndex) + pubgAccId.length();

                        // EXCLUSIVE_EXCLUSIVE keeps characters typed right before or after the
                        // mention uncolored.
                        spannableStringBuilder.setSpan(colorSpan, adjustedStartIndex, newEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        coloredMentions.add("@" + pubgAccId);
                        coloredMentionsStartIndexes.add(adjustedStartIndex);
                        coloredMentionsEndIndexes.add(newEndIndex);
                        coloredMentionsDatabaseIds.add(pubgAccDatabaseId);
                        coloredMentionsTypePubgAccountOrUser.add("pubg");

                        // Must be set before setText, since setText fires the TextWatcher
                        // synchronously and the watcher reads this flag.
                        isCalledFromBroadcastReceiver = true;
                        commentEditText.setText(spannableStringBuilder);

                        // The cursor lands after the trailing space: 5 + 3 + 1 = 9 in the example,
                        // which is the end of "hi  @Ace ".
                        int newCursorPosition = commentEditText.getText().toString().indexOf(pubgAccId, adjustedStartIndex) + pubgAccId.length() + 1;

                        commentEditText.setSelection(newCursorPosition);
                        trueCursorPosition = newCursorPosition;

                        if (mentionPopup.isShowing()) {
                            mentionPopup.dismiss();
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("username"))) {
                String username = intent.getStringExtra("username");
                // As for accounts, the username doubles as the stored id when no user_database_id
                // arrives.
                String userDatabaseId = username;
                if (!TextUtils.isEmpty(intent.getStringExtra("user_database_id"))) {
                    userDatabaseId = intent.getStringExtra("user_database_id");
                }

                if (commentPopup != null && commentPopup.isShowing()) {
                    if (!TextUtils.isEmpty(commentEditText.getText().toString().trim())) {
                        Editable stringBuilder = commentEditText.getText();
                        int startIndex = 0;
                        if (mentionTriggerStartIndex >= 0 && mentionTriggerStartIndex < stringBuilder.toString().length()) {
                            startIndex = mentionTriggerStartIndex;
                        }

                        if (coloredMentionsStartIndexes.contains(startIndex)) {
                            int indexOfSelectedMention = coloredMentionsStartIndexes.indexOf(startIndex);
                            coloredMentions.remove(indexOfSelectedMention);
                            coloredMentionsDatabaseIds.remove(indexOfSelectedMention);
                            coloredMentionsTypePubgAccountOrUser.remove(indexOfSelectedMention);

                            coloredMentionsEndIndexes.remove(indexOfSelectedMention);
                            coloredMentionsStartIndexes.remove(indexOfSelectedMention);
                        }

                        int endIndex = stringBuilder.toString().indexOf(" ", startIndex);
                        if (endIndex == -1) {
                            endIndex = stringBuilder.length();
                        }
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringBuilder);
                        // Same replacement as for accounts, with the username between the spaces.
                        spannableStringBuilder.replace(startIndex, endIndex, " @" + username + " ");

                        String spannedString = spannableStringBuilder.toString();
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(PbgAccountStoreDetailsActivity.this,
                                R.color.colorAccent));

                        int adjustedStartIndex = startIndex + 1;
                        int newEndIndex = spannedString.indexOf(username, adjustedStartIndex) + username.length();

                        spannableStringBuilder.setSpan(colorSpan, adjustedStartIndex, newEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        coloredMentions.add("@" + username);
                        coloredMentionsStartIndexes.add(adjustedStartIndex);
                        coloredMentionsEndIndexes.add(newEndIndex);
                        coloredMentionsDatabaseIds.add(userDatabaseId);
                        coloredMentionsTypePubgAccountOrUser.add("user");

                        isCalledFromBroadcastReceiver = true;

                        // Read from the EditText before setText, so it is the text as typed. Empty
                        // means the mention opens the comment.
                        String textBeforeMention = commentEditText.getText().subSequence(0, startIndex).toString().trim();

                        if (TextUtils.isEmpty(textBeforeMention)) {
                            // A single character: the first one typed after the '@'. For "@al"
                            // with the trigger at 0, this is "a".
                            String mentionedText = commentEditText.getText().subSequence(adjustedStartIndex,
                                    startIndex + 2).toString();

                            // matches() requires that one character to be in this class. A first
                            // character outside it leaves the text without the mark.
                            String alphabeticalRegexPattern = "[a-zA-Z0-9\u00e4\u00e5\u00e6\u0101\u0105\u0103\u00e2\u00e0\u00e1\u00e3\u00e7\u0107\u010d\u010f\u0111\u0117\u0119\u011b\u0115\u0259\u00e8\u00e9\u00ea\u00eb\u0113\u0123\u011f\u0131\u012f\u012b\u00ef\u00ed\u00ec\u00ee\u0137\u0142\u013e\u013c\u013a\u0148\u0146\u0144\u00f1\u0153\u0151\u00f8\u00f6\u00f5\u00f4\u00f3\u00f2\u0155\u0159\u015b\u0161\u015f\u0219\u00df\u00a7\u021b\u00fe\u0165\u0163\u0173\u0171\u016f\u016b\u00fc\u00fb\u00fa\u00f9\u00fd\u017a\u017c\u017e\u00c4\u00c5\u00c6\u0100\u0104\u0102\u00c2\u00c0\u00c1\u00c3\u00c7\u0106\u010c\u010e\u0110\u0116\u0118\u011a\u0114\u018f\u00c8\u00c9\u00ca\u00cb\u0112\u0122\u011e\u0130\u012e\u012a\u00cf\u00cd\u00cc\u00ce\u0136\u0141\u013d\u013b\u0139\u0147\u0145\u0143\u00d1\u0152\u0150\u00d8\u00d6\u00d5\u00d4\u00d3\u00d2\u0154\u0158\u015a\u0160\u015e\u0218\u021a\u00de\u0164\u0162\u0172\u0170\u016e\u016a\u00dc\u00db\u00da\u00d9\u00dd\u0179\u017b\u017d]";
                            Pattern textRegexAlphabetCheck = Pattern.compile(alphabeticalRegexPattern);

                            // a left-to-right mark keeps a mention that opens the comment with a Latin letter or digit in order
                            Matcher regexMatcher = textRegexAlphabetCheck.matcher(mentionedText);
                            if (regexMatcher.matches()) {
                                // The mark goes into the builder at the trigger index, ahead of
                                // the " @name " that now starts there.
                                spannableStringBuilder.insert(startIndex, "\u200E");
                                // The mark moves the span by one, and its recorded bounds with it.
                                coloredMentionsStartIndexes.set(coloredMentionsStartIndexes.size() - 1, adjustedStartIndex + 1);
                                coloredMentionsEndIndexes.set(coloredMentionsEndIndexes.size() - 1, newEndIndex + 1);
                            }
                        }

                        // Fires the TextWatcher with the flag set, then the cursor is placed after
                        // the inserted name and its space.
                        commentEditText.setText(spannableStringBuilder);

                        // indexOf searches the final text from adjustedStartIndex. The inserted
                        // mark comes before the name, so the search still reaches it.
                        int newCursorPosition = commentEditText.getText().toString().indexOf(username, adjustedStartIndex) + username.length() + 1;

                        commentEditText.setSelection(newCursorPosition);
                        trueCursorPosition = newCursorPosition;

                        if (mentionPopup.isShowing()) {
                            mentionPopup.dismiss();
                        }
                    }
                }
            }
        }
    };

    /**
     * Hides the keyboard using the window token of the given view, here the clicked send button
     * inside the popup.
     */
    public static void hideSoftKeyboard(Context thisContext, View customView) {
        InputMethodManager imm = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(customView.getWindowToken(), 0);
    }

    /**
     * Loads asynchronously. The callback stores the ad in the field, or null on failure, so the
     * mediator button either shows it or loads again.
     */
    public void loadInterstitialAd() {
        InterstitialAd.load(PbgAccountStoreDetailsActivity.this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("TAG", "onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("TAG", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Probes connectivity on a new thread with a request to a fixed HTTPS address and a 10-second
     * connect timeout. An HTTP 200 sets isInternetAccess to true. Any IOException is printed and
     * leaves the field as it was.
     */
    public void isInternetWorking() {
        Thread internetAccessThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String urlString = "https://www.google.com";
                boolean isInternetAccessAvailable = false;

                try {
                    URL url = new URL(urlString);
                    URLConnection urlConnection = url.openConnection();

                    //Connect to the URL for reading the content
                    if (urlConnection instanceof HttpURLConnection) {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;

                        httpURLConnection.setConnectTimeout(10000);
                        httpURLConnection.connect();

                        //If httpURLConnection.getResponseCode() returns 200,
                        // then the internet connection is active
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            isInternetAccessAvailable = true;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (isInternetAccessAvailable) {
                    isInternetAccess = true;
                }

            }
        });
        internetAccessThread.start();
    }


    /**
     * The persistent listeners and the two broadcast receivers are released. The single-value
     * reads detach themselves after one result.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both receivers were registered in onCreate before any branch that can finish the
        // activity, so both are registered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mentionPopupSelectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectionsReceiver);

        if (pbgAccountRef != null && pbgAccountListener != null) {
            pbgAccountRef.removeEventListener(pbgAccountListener);
        }

        if (interestsRef != null && interestsListener != null) {
            interestsRef.removeEventListener(interestsListener);
        }

        if (commentsRef != null && commentsListener != null) {
            commentsRef.removeEventListener(commentsListener);
        }

        if (secondCommentsRef != null && secondCommentsListener != null) {
            secondCommentsRef.removeEventListener(secondCommentsListener);
        }
    }
}
