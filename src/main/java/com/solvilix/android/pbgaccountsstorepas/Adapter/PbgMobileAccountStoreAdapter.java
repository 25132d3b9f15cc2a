package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;
import com.gtomato.android.ui.widget.CarouselView;
import com.solvilix.android.pbgaccountsstorepas.Model.Comment;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.PbgAccountStoreDetailsActivity;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.registration_and_login_screen;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PbgMobileAccountStoreAdapter extends RecyclerView.Adapter<PbgMobileAccountStoreAdapter.ViewHolder> {

    /**
     * Used for inflation, preferences, strings and starting activities; showInterstitialAd casts
     * it to AppCompatActivity, so the ad path needs an activity context here.
     */
    public Context mContext;

    /**
     * Supplies the decor root view that the comments popup is anchored against and registers the
     * comment field for a context menu.
     */
    public FragmentActivity activity;

    /**
     * Passed, together with picasso, to every ScreenshotsCarouselAdapter; the owner and commenter
     * images go through Picasso.get() instead.
     */
    public OkHttp3Downloader downloader;
    public Picasso picasso;

    /**
     * Rebuilt by every prepareCommentsPopup call and null until the first bind, so every use
     * checks it first.
     */
    public PopupWindow commentsPopup;
    /**
     * The single list that every CommentAdapter made here shares; only the listener attached by
     * getComments clears and refills it.
     */
    public List<Comment> mComments;
    // The one live comments listener; the popup's list follows only the account it was last prepared for.
    private DatabaseReference commentsRef;
    private ValueEventListener commentsListener;
    /**
     * Belongs to the layout of the latest mention popup; showMentionPopup makes it visible and the
     * two search methods hide it once they find a match.
     */
    private ProgressBar mentionLoadingProgressBar;

    /**
     * These three point into the layout of the latest comments popup and are replaced on each
     * prepareCommentsPopup.
     */
    public RecyclerView commentsRecycler;
    public CommentAdapter commentAdapter;
    public EditText commentEditText;

    /**
     * Both mention adapters are built by prepareMentionPopup over the final filtered lists below,
     * so refilling those lists and notifying updates the popup.
     */
    private MentionUserAdapter mentionUserAdapter;

    private MentionPbgAccountAdapter mentionPbgAccountAdapter;

    /**
     * Filled once by the constructor's one-shot reads; the filtered lists are cleared and refilled
     * on every query from these.
     */
    private final List<PbgMobileAccount> mentionPbgAccounts;
    private final List<PbgMobileAccount> mentionFilteredPbgAccounts;
    private final List<User> mentionUsers;
    private final List<User> mentionFilteredUsers;

    /**
     * One of five parallel lists: entry i of coloredMentions, the start and end indexes, these ids
     * and the type list together describe one inserted mention. Every add and remove touches all
     * five at the same index, and the search methods use these ids to hide names already
     * mentioned.
     */
    private final List<String> coloredMentionsDatabaseIds;

    /**
     * Start and end of each colored span just before an edit, in getSpans order; afterTextChanged
     * pairs them by position with the spans found after it.
     */
    private final List<Integer> spanStartIndexes;
    private final List<Integer> spanEndIndexes;

    /**
     * The spans found by beforeTextChanged; afterTextChanged runs its span check only when this is
     * non-empty.
     */
    private ForegroundColorSpan[] mentionsColorSpans;

    private final List<String> coloredMentions;
    /**
     * Not final because afterTextChanged swaps in a newly built list of shifted start indexes.
     */
    private List<Integer> coloredMentionsStartIndexes;
    private final List<Integer> coloredMentionsEndIndexes;
    /**
     * Holds "pubg" or "user" per mention; the send handler stores pubg mentions with the comment
     * and sends notifications for user mentions.
     */
    private final List<String> coloredMentionsTypePubgAccountOrUser;

    /**
     * Created by prepareMentionPopup; the TextWatcher, the receiver and the comments popup's
     * dismiss listener all call isShowing on it.
     */
    private PopupWindow mentionPopup;

    public LinearLayoutManager commentsRecyclerLinearLayoutManager;

    /**
     * Set by getPubgAccounts and getUsers; showMentionPopup dismisses its popup when both stay
     * false.
     */
    private boolean isSearchResultFoundForPubgAccounts = false;
    private boolean isSearchResultFoundForUsers = false;

    /**
     * Cursor position captured in beforeTextChanged, the point from which afterTextChanged shifts
     * the recorded mentions.
     */
    int positionOfCursorBeforeMovement = 0;
    /**
     * Text as it was before the current edit, used to compare each span's text before and after.
     */
    private String mentionEditTextStringBeforeEdit = "";
    private SpannableString mentionsSS;

    /**
     * Raised by the receiver just before its setText, which runs the TextWatcher synchronously;
     * that pass then takes its shift from trueCursorPosition, skips the span check and lowers the
     * flag again.
     */
    private boolean isCalledFromBroadcastReceiver = false;
    /**
     * Cursor position the receiver set after inserting a mention, used for the shift in the next
     * afterTextChanged.
     */
    private int trueCursorPosition = 0;

    /**
     * Index of the '@' that afterTextChanged last found; the receiver replaces text from here up
     * to the next space.
     */
    private int mentionTriggerStartIndex = 0;

    public TextWatcher commentTextWatcher;

    /**
     * Backing list; getItemCount and onBindViewHolder read it by position, and nothing in this
     * class changes it.
     */
    public List<PbgMobileAccount> mPbgMobileAccounts;
    /**
     * Overwritten with the bound account's list on every bind.
     */
    public List<String> pbgAccountScreenshotsUrls;
    public ScreenshotsCarouselAdapter screenshotsCarouselAdapter;

    /**
     * Read once from preferences in the constructor; a later change to the stored flag is not seen
     * by this adapter.
     */
    public Boolean isRegistrationCompletedOrLoginSuccessful;

    //ADS
    public InterstitialAd mInterstitialAd;

    /**
     * Holds the views of one row plus the account id and the three live listeners of its last
     * bind, so a rebind of a reused holder can detach the old listeners first.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView pbgAccountStoreNickname;
        public TextView dateAddedTxt;
        public TextView pbgAccountStoreOwnerUsername;
        public CircleImageView ownerProfileImage;
        public CarouselView screenshotsCarousel;
        public LinearLayout interestsCounterLayout;
        public TextView interestsCounterTxt;
        public LinearLayout commentsCounterLayout;
        public TextView commentsCounterTxt;
        public TextView finalPrice;
        public ImageView interestedStar;
        public TextView interestedTxt;
        public TextView numberOfInterests;
        public Button pbgAccountStoreDetailsBtn;
        public RelativeLayout interestLayout;
        public RelativeLayout commentLayout;
        public RelativeLayout carouselLayout;
        // The account whose live reads feed this holder, and those reads' listeners.
        public String liveReadsAccountId;
        /**
         * Each is the object returned by addValueEventListener; interestedListener stays null when
         * nobody was signed in at bind time.
         */
        public ValueEventListener interestedListener, interestsListener, commentsCounterListener;

        public ViewHolder(View itemView) {

            super(itemView);

            pbgAccountStoreNickname = itemView.findViewById(R.id.pbg_account_store_nickname);
            dateAddedTxt = itemView.findViewById(R.id.date_added);
            pbgAccountStoreOwnerUsername = itemView.findViewById(R.id.pbg_account_owner_username);
            ownerProfileImage = itemView.findViewById(R.id.pbg_account_owner_image);
            screenshotsCarousel = itemView.findViewById(R.id.pbg_account_screenshots_carousel);
            interestsCounterLayout = itemView.findViewById(R.id.interests_counter_layout);
            interestsCounterTxt = itemView.findViewById(R.id.interests_counter_txt);
            commentsCounterLayout = itemView.findViewById(R.id.comments_counter_layout);
            commentsCounterTxt = itemView.findViewById(R.id.comments_counter_txt);
            finalPrice = itemView.findViewById(R.id.store_item_price_txt_view);
            interestedStar = itemView.findViewById(R.id.interested_star);
            interestedTxt = itemView.findViewById(R.id.interested_txt);
            numberOfInterests = itemView.findViewById(R.id.no_of_people_interested);
            pbgAccountStoreDetailsBtn = itemView.findViewById(R.id.pbg_account_store_details_btn);
            interestLayout = itemView.findViewById(R.id.interest_relative_layout);
            commentLayout = itemView.findViewById(R.id.comment_relative_layout);
            carouselLayout = itemView.findViewById(R.id.carousel_layout);

        }
    }

    /**
     * Reads the stored login flag, starts the ad SDK and the first interstitial load, and launches
     * one-shot reads of all accounts and users for the mention search. Those reads are
     * asynchronous, so a mention query made before they return finds nothing.
     */
    public PbgMobileAccountStoreAdapter(Context mContext, List<PbgMobileAccount> mPbgMobileAccounts, FragmentActivity activity, OkHttp3Downloader downloader, Picasso picasso) {

        this.mContext = mContext;
        this.mPbgMobileAccounts = mPbgMobileAccounts;
        this.activity = activity;
        this.downloader  = downloader;
        this.picasso = picasso;

        // Private preferences file holding the registration flag; a missing key reads as false.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
        isRegistrationCompletedOrLoginSuccessful = sharedPrefs.getBoolean("isRegistrationSuccessful",false);

        pbgAccountScreenshotsUrls = new ArrayList<>();
        pbgAccountScreenshotsUrls.clear();

        mComments = new ArrayList<>();
        mComments.clear();

        //ADS
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Starts an asynchronous load; mInterstitialAd stays null until it succeeds.
        loadInterstitialAd();

        //For @mention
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

        // One-shot read of every account; only those whose confirmation status equals "confirmed"
        // can be mentioned.
        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Cleared first so the list holds exactly the accounts of this snapshot.
                mentionPbgAccounts.clear();

                for (DataSnapshot snapshot:dataSnapshot.getChildren()) {
                    if (snapshot != null) {
                        PbgMobileAccount mentionPbgAccount = snapshot.getValue(PbgMobileAccount.class);

                        if (mentionPbgAccount != null) {

                            if (mentionPbgAccount.getConfirmationStatus().equals("confirmed")) {
                                mentionPbgAccounts.add(mentionPbgAccount);
                            }

                        }

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // One-shot read of every user; those with a null or empty username are dropped, which
        // getUsers relies on when it lowercases the name without a null check.
        FirebaseDatabase.getInstance().getReference().child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mentionUsers.clear();

                for (DataSnapshot snapshot:dataSnapshot.getChildren()) {
                    if (snapshot != null){
                        User user = snapshot.getValue(User.class);

                        if (user != null) {

                            if (user.getUsername() != null && !TextUtils.isEmpty(user.getUsername())) {
                                mentionUsers.add(user);
                            }

                        }

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Mention picks arrive as local broadcasts with this action; the receiver acts only while
        // the comments popup shows.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mentionPopupSelectionReceiver,
                new IntentFilter("send_pubg_account_and_user_mention_selection"));

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.pbg_account_store_item, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final PbgMobileAccount pbgMobileAccount = mPbgMobileAccounts.get(position);

        // Both popups are rebuilt on every bind and the shared fields are overwritten, so they
        // describe the last bound row until a click rebuilds them. A bind while the comments popup
        // shows leaves them alone, since its send button and mention handling read those fields.
        View activityRootView = activity.getWindow().getDecorView().getRootView();
        if (commentsPopup == null || !commentsPopup.isShowing()) {
            // Besides the views, this attaches a new comments listener for this row's account
            // through getComments and builds a send handler bound to this account's ids.
            prepareCommentsPopup(activityRootView, pbgMobileAccount.getPbgAccountDatabaseId(), pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountNickname());
            prepareMentionPopup();
        }

        // Sold and exchanged listings get an overlay on the carousel and a disabled details
        // button; the else branch undoes both, which a reused holder needs.
        if (pbgMobileAccount.getConfirmationStatus().equals("sold") || pbgMobileAccount.getConfirmationStatus().equals("exchanged")) {

            //Set foreground
            holder.carouselLayout.setForeground(AppCompatResources.getDrawable(mContext, R.drawable.sold_trans_4));
            holder.pbgAccountStoreDetailsBtn.setEnabled(false);

        } else {

            //Make the foreground null
            holder.carouselLayout.setForeground(null);
            holder.pbgAccountStoreDetailsBtn.setEnabled(true);

        }

        // A null nickname clears the text so a reused row does not keep the previous nickname.
        if (pbgMobileAccount.getPbgAccountNickname() != null) {
            holder.pbgAccountStoreNickname.setText(pbgMobileAccount.getPbgAccountNickname());
        } else {
            holder.pbgAccountStoreNickname.setText(null);
        }

        // The shown date is the text between the first ':' and the first '-'; for "k:v-w"
        // indexOfDate is 1 and indexOfTime is 3, so the row shows "v". Without a ':' the substring
        // starts at 0, and without a '-' the date view is left as it was.
        if (pbgMobileAccount.getPublishDate() != null) {

            String dateString;

            //Get the index of ":" in order to extract the date only
            int indexOfDate = pbgMobileAccount.getPublishDate().indexOf(":");

            //Get the index of "-" in order to subString the time out
            int indexOfTime = pbgMobileAccount.getPublishDate().indexOf("-");

            if (indexOfTime != -1) {

                //extract the date only from dateTimeStamp starting after ":" to the start of "-"
                dateString = pbgMobileAccount.getPublishDate().substring(indexOfDate + 1, indexOfTime);
                holder.dateAddedTxt.setText(dateString);

            }

        }

        //Screen shots
        pbgAccountScreenshotsUrls = pbgMobileAccount.getScreenshotsUrls();
        // The carousel is set up on every bind; a new ScreenshotsCarouselAdapter is set only when
        // the account has a URL list.
        holder.screenshotsCarousel.setTransformer(new FlatMerryGoRoundTransformer());
        holder.screenshotsCarousel.setInfinite(true);
        holder.screenshotsCarousel.setScrollingAlignToViews(true);

        if (pbgAccountScreenshotsUrls != null) {
            screenshotsCarouselAdapter = new ScreenshotsCarouselAdapter(mContext, pbgAccountScreenshotsUrls, downloader, picasso);
            holder.screenshotsCarousel.setAdapter(screenshotsCarouselAdapter);
        }

        //Load PUBG account owner info from database; a reused row is cleared first
        holder.pbgAccountStoreOwnerUsername.setText(null);
        // The reused row is reset to the placeholder before the asynchronous owner read fills it.
        holder.ownerProfileImage.setImageResource(R.drawable.user_profile_img_3);
        // One-shot read of the owner's user record; the callback checks liveReadsAccountId, which
        // is set further down before this read can return.
        FirebaseDatabase.getInstance().getReference().child("Users").child(pbgMobileAccount.getOwner()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final User user = dataSnapshot.getValue(User.class);

                // A reused holder may show another account by the time this read returns.
                if (!pbgMobileAccount.getPbgAccountDatabaseId().equals(holder.liveReadsAccountId)) {
                    return;
                }

                // A listing whose owner record is missing gets a disabled details button; the next
                // bind decides the button again.
                if (user == null) {
                    holder.pbgAccountStoreDetailsBtn.setEnabled(false);
                }

                if (user != null) {

                    if (user.getUsername() != null) {
                        holder.pbgAccountStoreOwnerUsername.setText(user.getUsername());
                    }

                    if (user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())) {
                        // Tries the Picasso disk cache first with NetworkPolicy.OFFLINE and falls
                        // back to a normal network load in onError.
                        Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).networkPolicy(NetworkPolicy.OFFLINE).into(holder.ownerProfileImage, new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                //Try again online if cache failed
                                Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).into(holder.ownerProfileImage);
                            }

                        });
                    } else {
                        holder.ownerProfileImage.setImageResource(R.drawable.user_profile_img_3);
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // A reused holder stops the live reads of the account it showed before, so only this
        // account's counts, star and tag reach the row.
        if (holder.liveReadsAccountId != null) {
            // The interest-state and interest-count listeners were both added to Interests/<id>,
            // so both are removed from that reference, and the comment counter from Comments/<id>.
            DatabaseReference interestsRef = FirebaseDatabase.getInstance().getReference().child("Interests").child(holder.liveReadsAccountId);
            if (holder.interestedListener != null) {
                interestsRef.removeEventListener(holder.interestedListener);
            }
            // interestsListener and commentsCounterListener are set on every bind, so once
            // liveReadsAccountId is non-null they are non-null too.
            interestsRef.removeEventListener(holder.interestsListener);
            FirebaseDatabase.getInstance().getReference().child("Comments").child(holder.liveReadsAccountId).removeEventListener(holder.commentsCounterListener);
        }
        // Set before the new listeners attach so the owner read's callback, which compares against
        // it, matches this account.
        holder.liveReadsAccountId = pbgMobileAccount.getPbgAccountDatabaseId();
        holder.interestedListener = null;
        // With a null tag the interest click does nothing until isInterested's first callback tags
        // the star "interest" or "interested".
        holder.interestedStar.setTag(null);

        //Check if the current user is interested
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Only a signed-in user has an interest state to show; the returned listener is kept
            // for removal on the next rebind.
            holder.interestedListener = isInterested(pbgMobileAccount.getPbgAccountDatabaseId(), holder.interestedStar, holder.interestedTxt);
        }

        //Number of interested people
        holder.interestsListener = setNumberOfInterests(pbgMobileAccount.getPbgAccountDatabaseId(), holder.numberOfInterests, holder.interestsCounterLayout, holder.interestsCounterTxt, pbgMobileAccount.getIsAccountForSellOrExchange());

        //Comments counter
        holder.commentsCounterListener = setCounterOfComments(pbgMobileAccount.getPbgAccountDatabaseId(), holder.commentsCounterLayout, holder.commentsCounterTxt);

        // Price and currency joined by two spaces; a price of 50 with currency code C gives "50
        // C".
        final String finalPriceString = pbgMobileAccount.getFinalPrice() + "  " + pbgMobileAccount.getCurrency();

        // Exactly one of the three listing types is expected; a value matching none leaves the
        // texts set on the holder's previous bind.
        if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("sell only")) {
            holder.interestedTxt.setText(R.string.interested_in_buying);
            holder.finalPrice.setText(finalPriceString);
            holder.pbgAccountStoreDetailsBtn.setText(R.string.buy_account);
        }

        if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("exchange only")) {
            holder.interestedTxt.setText(R.string.interested_in_exchanging);
            holder.finalPrice.setText(R.string.for_exchange_only);
            holder.pbgAccountStoreDetailsBtn.setText(R.string.exchange_account);
        }

        if (pbgMobileAccount.getIsAccountForSellOrExchange().equals("both")) {
            holder.interestedTxt.setText(R.string.interested_in_buying_or_exchanging);
            holder.finalPrice.setText(finalPriceString);
            holder.pbgAccountStoreDetailsBtn.setText(R.string.buy_or_exchange);
        }

        // Measured after the label is set above, so the gradient runs across the drawn text from
        // its left edge to its full width, and its vertical run spans one text size.
        float textWidth = holder.pbgAccountStoreDetailsBtn.getPaint().measureText(holder.pbgAccountStoreDetailsBtn.getText().toString());
        // CLAMP holds the end colors beyond the gradient's span.
        Shader textGradient = new LinearGradient(0, 0, textWidth, holder.pbgAccountStoreDetailsBtn.getTextSize(),
                new int[]{   Color.parseColor("#f44336"), Color.parseColor("#ffd600"),  mContext.getColor(R.color.colorGreen)}
                , null, Shader.TileMode.CLAMP);
        holder.pbgAccountStoreDetailsBtn.setTextColor(Color.parseColor("#f44336"));
        holder.pbgAccountStoreDetailsBtn.getPaint().setShader(textGradient);

        //Background price label
        holder.finalPrice.setBackground(ContextCompat.getDrawable(mContext, R.drawable.pubg_account_price_label_3));
        // The cast requires the price label drawable to be a BitmapDrawable.
        BitmapDrawable bgBitmap = ((BitmapDrawable) holder.finalPrice.getBackground());
        // A copy of the same bitmap whose minimum size is zero, so the background no longer forces
        // the TextView up to the bitmap's intrinsic size and the view sizes to its text.
        BitmapDrawable bgBitmap_ = new BitmapDrawable(mContext.getResources(), bgBitmap.getBitmap()) {
            @Override
            public int getMinimumWidth() {
                return 0;
            }

            @Override
            public int getMinimumHeight() {
                return 0;
            }
        };
        // Keeps the bounds of the drawable it replaces.
        bgBitmap_.setBounds(bgBitmap.getBounds());
        holder.finalPrice.setBackground(bgBitmap_);

        //Add interest
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {//make sure user is logged in
            // The interest toggle is attached only when a user is signed in at bind time.
            holder.interestLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag comes from isInterested: "interest" means not yet interested, so the
                    // click writes true under the user's uid; any other tag removes that entry.
                    // The live listeners then update the star and counts.
                    if (holder.interestedStar.getTag() != null) {

                        if (holder.interestedStar.getTag().equals("interest")) {

                            FirebaseDatabase.getInstance().getReference().child("Interests").child(pbgMobileAccount.getPbgAccountDatabaseId())
                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(true);

                        } else {
                            FirebaseDatabase.getInstance().getReference().child("Interests").child(pbgMobileAccount.getPbgAccountDatabaseId())
                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).removeValue();
                        }

                    }
                }
            });
        }

        // Tapping the counter opens the same popup as the comment button below.
        holder.commentsCounterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening comments needs both a signed-in Firebase user and the stored
                // registration flag; failing either shows a centered toast and a snackbar whose
                // action opens the registration and login screen.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                    if (isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {

                        View activityRootView = activity.getWindow().getDecorView().getRootView();
                        // Prepared again at click time because the shared popup fields may
                        // describe whichever row was bound last.
                        prepareCommentsPopup(activityRootView, pbgMobileAccount.getPbgAccountDatabaseId(), pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountNickname());
                        showCommentsPopup(view);

                    } else {

                        String mssg = mContext.getString(R.string.login_first);
                        Toast toast = Toast.makeText(mContext, mssg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        Snackbar.make(view, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen)).setAction(mContext.getString(R.string.login), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContext.startActivity(new Intent(mContext, registration_and_login_screen.class));
                            }
                        }).show();

                    }

                } else {

                    String mssg = mContext.getString(R.string.login_first);
                    Toast toast = Toast.makeText(mContext, mssg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Snackbar.make(view, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen)).setAction(mContext.getString(R.string.login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.startActivity(new Intent(mContext, registration_and_login_screen.class));
                        }
                    }).show();

                }

            }
        });

        // Same gate and popup as the comment counter above.
        holder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                    if (isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {

                        View activityRootView = activity.getWindow().getDecorView().getRootView();
                        prepareCommentsPopup(activityRootView, pbgMobileAccount.getPbgAccountDatabaseId(), pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountNickname());
                        showCommentsPopup(view);

                    } else {

                        String mssg = mContext.getString(R.string.login_first);
                        Toast toast = Toast.makeText(mContext, mssg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        Snackbar.make(view, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen)).setAction(mContext.getString(R.string.login), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContext.startActivity(new Intent(mContext, registration_and_login_screen.class));
                            }
                        }).show();

                    }

                } else {

                    String mssg = mContext.getString(R.string.login_first);
                    Toast toast = Toast.makeText(mContext, mssg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Snackbar.make(view, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen)).setAction(mContext.getString(R.string.login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.startActivity(new Intent(mContext, registration_and_login_screen.class));
                        }
                    }).show();

                }
            }
        });

        holder.pbgAccountStoreDetailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening details needs the same signed-in user and registration flag as the
                // comment buttons.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                    if (isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {

                        // The owner of the listing goes straight to the details screen without an
                        // ad.
                        if (FirebaseAuth.getInstance().getCurrentUser().getUid().equals(pbgMobileAccount.getOwner())) {
                            Intent details = new Intent(mContext, PbgAccountStoreDetailsActivity.class);
                            details.putExtra("pbgAccountOwnerId", pbgMobileAccount.getOwner());
                            details.putExtra("pbgAccountDatabaseId", pbgMobileAccount.getPbgAccountDatabaseId());
                            mContext.startActivity(details);
                        } else {

                            // With an ad loaded, the details screen is opened from the ad's
                            // dismiss or failure callback instead of here.
                            if (mInterstitialAd != null) {
                                showInterstitialAd(pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountDatabaseId());
                            } else {
                                // With no ad ready, a new load starts for a later click and the
                                // details screen opens at once.
                                loadInterstitialAd();
                                Intent details = new Intent(mContext, PbgAccountStoreDetailsActivity.class);
                                details.putExtra("pbgAccountOwnerId", pbgMobileAccount.getOwner());
                                details.putExtra("pbgAccountDatabaseId", pbgMobileAccount.getPbgAccountDatabaseId());
                                mContext.startActivity(details);
                            }

                        }

                    } else {

                        String mssg = mContext.getString(R.string.login_first);
                        Toast toast = Toast.makeText(mContext, mssg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        Snackbar.make(view, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen)).setAction(mContext.getString(R.string.login), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContext.startActivity(new Intent(mContext, registration_and_login_screen.class));
                            }
                        }).show();
                    }

                } else {

                    String mssg = mContext.getString(R.string.login_first);
                    Toast toast = Toast.makeText(mContext, mssg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Snackbar.make(view, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(mContext, R.color.colorGreen)).setAction(mContext.getString(R.string.login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.startActivity(new Intent(mContext, registration_and_login_screen.class));
                        }
                    }).show();
                }

            }
        });

    }

    @Override
    public int getItemCount() {

        // One row per account in the backing list.
        return mPbgMobileAccounts.size();

    }

    //ADS
    private void loadInterstitialAd (){

        // Asynchronous load: success stores the ad in mInterstitialAd and failure sets it to null,
        // and the callers check that field before showing.
        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

        InterstitialAd.load(mContext,adUnitId, adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        mInterstitialAd = interstitialAd;
                        Log.i("TAG", "onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        Log.i("TAG", loadAdError.getMessage());
                        mInterstitialAd = null;

                    }

                });

    }

    /**
     * Shows the loaded ad and opens the details screen once the ad is dismissed or fails to show,
     * so the user reaches the listing either way. Both callbacks null the field because an
     * interstitial is shown only once.
     */
    private void showInterstitialAd(final String pbgAccountOwner, final String pbgAccountDatabaseId){

        if (mInterstitialAd != null) {

            // Throws ClassCastException unless mContext is an AppCompatActivity.
            AppCompatActivity activityContext = (AppCompatActivity) mContext;

            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Called when ad fails to show.
                    super.onAdFailedToShowFullScreenContent(adError);
                    // Set the ad reference to null so the ad is not shown a second time.
                    mInterstitialAd = null;

                    Intent detailsIntent = new Intent(mContext, PbgAccountStoreDetailsActivity.class);
                    detailsIntent.putExtra("pbgAccountOwnerId", pbgAccountOwner);
                    detailsIntent.putExtra("pbgAccountDatabaseId", pbgAccountDatabaseId);
                    mContext.startActivity(detailsIntent);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    super.onAdShowedFullScreenContent();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    // Set the ad reference to null so the ad is not shown a second time.
                    super.onAdDismissedFullScreenContent();
                    mInterstitialAd = null;

                    Intent detailsIntent = new Intent(mContext, PbgAccountStoreDetailsActivity.class);
                    detailsIntent.putExtra("pbgAccountOwnerId", pbgAccountOwner);
                    detailsIntent.putExtra("pbgAccountDatabaseId", pbgAccountDatabaseId);
                    mContext.startActivity(detailsIntent);
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    super.onAdImpression();
                }

                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    super.onAdClicked();
                }
            });

            mInterstitialAd.show(activityContext);

        } else {
            // No ad ready: a new load starts and no details screen opens from this call.
            loadInterstitialAd();
        }

    }

    /**
     * Keeps a live listener on Interests/<pbgId>; whenever it fires, the existence of a child
     * named after the current uid decides the icon, the text color and the tag that the interest
     * click reads. The listener is returned so a rebind can remove it.
     */
    private ValueEventListener isInterested(final String pbgId, final ImageView imageView, final TextView textView) {

        return FirebaseDatabase.getInstance().getReference().child("Interests").child(pbgId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                    if (dataSnapshot.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).exists()) {

                        imageView.setImageResource(R.drawable.ic_fired);
                        textView.setTextColor(Color.parseColor("#ffd600"));
                        imageView.setTag("interested");

                    } else {

                        imageView.setImageResource(R.drawable.ic_fire);
                        textView.setTextColor(Color.parseColor("#78909c"));
                        imageView.setTag("interest");

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Keeps a live listener on Interests/<id>, where each child is one interested user. Three
     * children on a "sell only" listing show "3" in the counter and "3 " plus the buying string in
     * the sentence; zero hides both views.
     */
    private ValueEventListener setNumberOfInterests(String pbgDatabaseId, final TextView textView, final LinearLayout interestsCounterLayout, final TextView interestsCounterTxt, final String forSaleOrExchange){

        return FirebaseDatabase.getInstance().getReference().child("Interests").child(pbgDatabaseId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getChildrenCount() != 0){

                    String numOfInterestsString;

                    numOfInterestsString = dataSnapshot.getChildrenCount()+"";
                    interestsCounterTxt.setText(numOfInterestsString);
                    interestsCounterLayout.setVisibility(View.VISIBLE);

                } else {

                    interestsCounterTxt.setText(null);
                    interestsCounterLayout.setVisibility(View.GONE);

                }

                if (dataSnapshot.getChildrenCount() != 0){

                    String numOfInterestsString;

                    numOfInterestsString = "";

                    // A listing type matching none of the three leaves the sentence empty while
                    // the view is still made visible.
                    if (forSaleOrExchange.equals("sell only")){

                        numOfInterestsString = dataSnapshot.getChildrenCount() + " "+ mContext.getString(R.string.people_interested_in_buying);

                    }

                    if (forSaleOrExchange.equals("exchange only")){

                        numOfInterestsString = dataSnapshot.getChildrenCount() + " "+ mContext.getString(R.string.people_interested_in_exchanging);

                    }

                    if (forSaleOrExchange.equals("both")){

                        numOfInterestsString = dataSnapshot.getChildrenCount() + " "+ mContext.getString(R.string.people_interested_in_buying_or_exchanging);

                    }

                    textView.setText(numOfInterestsString);
                    textView.setVisibility(View.VISIBLE);

                } else{
                    textView.setText(null);
                    textView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Keeps a live listener on Comments/<id>; the counter shows the child count and is hidden at
     * zero.
     */
    private ValueEventListener setCounterOfComments(String pbgAccountDatabaseId, final LinearLayout commentsCounterLayout, final TextView commentsCounterTxt){

        return FirebaseDatabase.getInstance().getReference().child("Comments").child(pbgAccountDatabaseId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getChildrenCount() != 0) {

                    String numOfCommentsString;

                    numOfCommentsString = dataSnapshot.getChildrenCount() + "";
                    commentsCounterTxt.setText(numOfCommentsString);
                    commentsCounterLayout.setVisibility(View.VISIBLE);

                } else {

                    commentsCounterTxt.setText(null);
                    commentsCounterLayout.setVisibility(View.GONE);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Detaches the listener of the previous popup before attaching a new one, so mComments follows
     * one account only. Each change under the node clears and refills mComments, notifies the
     * current commentAdapter and sets the header to the count followed by the comments string.
     */
    private void getComments(String pubgAccountDatabaseId, final TextView commentsNumberTV) {

        if (commentsListener != null) {
            commentsRef.removeEventListener(commentsListener);
        }
        commentsRef = FirebaseDatabase.getInstance().getReference().child("Comments").child(pubgAccountDatabaseId);
        commentsListener = commentsRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        mComments.clear();

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Comment comment = snapshot.getValue(Comment.class);
                            if (comment != null) {
                                mComments.add(comment);
                            }
                        }
                        commentAdapter.notifyDataSetChanged();
                        String numberOfCommentsTxt = dataSnapshot.getChildrenCount() + " " + mContext.getString(R.string.comments);
                        commentsNumberTV.setText(numberOfCommentsTxt);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                });

    }

    /**
     * Linear scan of the preloaded accounts that keeps those whose lowercased nickname or account
     * id contains the query and that are not already mentioned in the comment. The query arrives
     * lowercased from afterTextChanged through showMentionPopup.
     */
    private void getPubgAccounts(String searchString, ProgressBar progressBar) {

        //For PUBG Accounts
        mentionFilteredPbgAccounts.clear();
        for (PbgMobileAccount pbgAccount : mentionPbgAccounts) {

            if (!coloredMentionsDatabaseIds.contains(pbgAccount.getPbgAccountDatabaseId())) {

                if ((pbgAccount.getPbgAccountNickname() != null && pbgAccount.getPbgAccountNickname().toLowerCase().contains(searchString)) || (pbgAccount.getPbgAccountId() != null && pbgAccount.getPbgAccountId().toLowerCase().contains(searchString))) {
                    mentionFilteredPbgAccounts.add(pbgAccount);
                }

            }

        }

        mentionPbgAccountAdapter.notifyDataSetChanged();

        // A match hides the loading bar; with no match the bar stays as it was and the flag tells
        // showMentionPopup to dismiss.
        if (!mentionFilteredPbgAccounts.isEmpty()) {
            isSearchResultFoundForPubgAccounts = true;
            progressBar.setVisibility(View.GONE);
        } else {
            isSearchResultFoundForPubgAccounts = false;
        }

    }

    /**
     * Same scan for users, matching the username only and hiding users whose id is already among
     * the mentioned ids.
     */
    private void getUsers(String searchString, ProgressBar progressBar) {

        //For users
        mentionFilteredUsers.clear();
        for (User user : mentionUsers) {

            if (!coloredMentionsDatabaseIds.contains(user.getId())) {

                if (user.getUsername().toLowerCase().contains(searchString)) {
                    mentionFilteredUsers.add(user);
                }

            }

        }

        mentionUserAdapter.notifyDataSetChanged();

        if (!mentionFilteredUsers.isEmpty()) {
            isSearchResultFoundForUsers = true;
            progressBar.setVisibility(View.GONE);
        } else {
            isSearchResultFoundForUsers = false;
        }

    }

    /**
     * One-shot read of the user's record to show their picture beside the comment field, trying
     * the disk cache before the network.
     */
    private void setCommenterProfileImg(String uid, final CircleImageView commenterImg) {

        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final User user = dataSnapshot.getValue(User.class);

                if (user != null) {

                    if (user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())) {
                        Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).networkPolicy(NetworkPolicy.OFFLINE).into(commenterImg, new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                //Try again online if cache failed
                                Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).into(commenterImg);
                            }

                        });
                    } else {
                        commenterImg.setImageResource(R.drawable.user_profile_img_3);
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Writes one notification under Notifications/<receiver>/<account>/<key>. The time is
     * formatted with Locale.ENGLISH so the stored text does not depend on the device language. An
     * action other than "comment" or "mention" writes the record without a type field.
     */
    public void addNotification(String receiverId, String notifierId, String pbgID, String pbgNickname, String action){

        //Get notification time
        String currentDateTime;
        long calForDateTime = System.currentTimeMillis();

        SimpleDateFormat formatYear = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
        String saveDate = formatYear.format(new Date(calForDateTime));
        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String saveTime = formatTime.format(new Date(calForDateTime));

        // Joins the date and time patterns as "dd/MM/yy - hh:mm a".
        currentDateTime = saveDate + " " + "-" + " " + saveTime;

        DatabaseReference notificationRef = FirebaseDatabase.getInstance().getReference("Notifications").child(receiverId).child(pbgID);
        // push().getKey() makes a unique, time-ordered key on the device without writing anything;
        // the same key is stored inside the record as notificationId.
        String notifyId = notificationRef.push().getKey();

        HashMap<String, Object> notificationHashMap = new HashMap<>();

        notificationHashMap.put("notificationTime", currentDateTime);
        notificationHashMap.put("notifierId", notifierId);
        notificationHashMap.put("receiverId", receiverId);
        notificationHashMap.put("notificationId", notifyId);
        notificationHashMap.put("pbgAccountDatabaseId", pbgID);
        notificationHashMap.put("notificationText", pbgNickname);

        if (action.equals("comment")) {
            notificationHashMap.put("type", "comment");
        } else if (action.equals("mention")) {
            notificationHashMap.put("type", "mention");
        }

        notificationHashMap.put("isNotificationClicked", "not clicked");
        notificationHashMap.put("status", "not read");

        if (notifyId != null) {
            notificationRef.child(notifyId).setValue(notificationHashMap);
        }

    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public BroadcastReceiver mentionPopupSelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String pubgAccountId;
            String pubgAccountDatabaseId;

            if (!TextUtils.isEmpty(intent.getStringExtra("pubg_account_id"))) {

                pubgAccountId = intent.getStringExtra("pubg_account_id");

                if (!TextUtils.isEmpty(intent.getStringExtra("pubg_database_id"))) {
                    pubgAccountDatabaseId = intent.getStringExtra("pubg_database_id");
                } else {
                    // Without a database id extra, the shown account id is recorded as the id.
                    pubgAccountDatabaseId = pubgAccountId;
                }

                // Acts only while the comments popup shows and its text is not blank, which also
                // keeps the substring work below off an empty field.
                if (commentsPopup != null && commentsPopup.isShowing() && !TextUtils.isEmpty(commentEditText.getText().toString().trim())) {

                    CharSequence pubgIdCs = commentEditText.getText();
                    int startPosition;

                    // An out-of-range index falls back to 0, so the replacement then starts at the
                    // beginning of the text.
                    if (mentionTriggerStartIndex  < 0 || mentionTriggerStartIndex >= pubgIdCs.toString().length()) {
                        startPosition = 0; // Fallback to beginning if cursor is invalid
                    } else {
                        startPosition = mentionTriggerStartIndex;
                    }

                    //Remove existing item that starts at the same index
                    if (coloredMentionsStartIndexes.contains(startPosition)) {
                        int coloredMentionsIndex = coloredMentionsStartIndexes.indexOf(startPosition);

                        coloredMentions.remove(coloredMentionsIndex);
                        coloredMentionsDatabaseIds.remove(coloredMentionsIndex);
                        coloredMentionsTypePubgAccountOrUser.remove(coloredMentionsIndex);
                        coloredMentionsEndIndexes.remove(coloredMentionsIndex);
                        coloredMentionsStartIndexes.remove(coloredMentionsIndex);
                    }

                    // The mention being replaced ends at the first space after its '@', or at the
                    // end of the text.
                    int endPosition = pubgIdCs.toString().indexOf(" ", startPosition);
                    if (endPosition == -1) {
                        endPosition = pubgIdCs.length();
                    }

                    //Insert the PUBG account id where the @ was typed
                    SpannableStringBuilder ssb = new SpannableStringBuilder(pubgIdCs);
                    ssb.replace(startPosition, endPosition, " " + "@" + pubgAccountId + " ");
                    String mentionedText = ssb.toString();

                    //Color the mention
                    int foregroundColor = ContextCompat.getColor(mContext, R.color.colorAccent);
                    ForegroundColorSpan spanColor = new ForegroundColorSpan(foregroundColor);

                    int startIndex = startPosition + 1;
                    // Finds the inserted id in the new text from startIndex on; in the example
                    // above that is 5 + 3 = 8.
                    int indexColorEnd = mentionedText.indexOf(pubgAccountId, startIndex) + pubgAccountId.length();

                    ssb.setSpan(spanColor, startIndex, indexColorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    //Save the mention, its database id and type for later use
                    coloredMentions.add("@" + pubgAccountId);
                    coloredMentionsStartIndexes.add(startIndex);
                    coloredMentionsEndIndexes.add(indexColorEnd);
                    coloredMentionsDatabaseIds.add(pubgAccountDatabaseId);
                    coloredMentionsTypePubgAccountOrUser.add("pubg");

                    // Raised before setText because setText runs the TextWatcher synchronously,
                    // and that pass must know the edit came from here.
                    isCalledFromBroadcastReceiver = true;
                    commentEditText.setText(ssb);

                    //Set the cursor to after the inserted PUBG account id
                    int setSelection = commentEditText.getText().toString().indexOf(pubgAccountId, startIndex) + pubgAccountId.length() + 1;
                    // One past the end of the id is the position after the inserted trailing
                    // space.
                    commentEditText.setSelection(setSelection);
                    trueCursorPosition = setSelection;

                    //dismiss mentionPopup
                    if (mentionPopup.isShowing()) {
                        mentionPopup.dismiss();
                    }

                }

            }

            String username;
            String userDatabaseId;

            if (!TextUtils.isEmpty(intent.getStringExtra("username"))) {

                username = intent.getStringExtra("username");

                if (!TextUtils.isEmpty(intent.getStringExtra("user_database_id"))) {
                    userDatabaseId = intent.getStringExtra("user_database_id");
                } else {
                    // Without a database id extra, the username itself is recorded as the id.
                    userDatabaseId = username;
                }

                if (commentsPopup != null && commentsPopup.isShowing() && !TextUtils.isEmpty(commentEditText.getText().toString().trim())) {

                    CharSequence usernameCs = commentEditText.getText();
                    int startPosition;

                    if (mentionTriggerStartIndex  < 0 || mentionTriggerStartIndex >= usernameCs.toString().length()) {
                        startPosition = 0; // Fallback to beginning if cursor is invalid
                    } else {
                        startPosition = mentionTriggerStartIndex;
                    }

                    //Remove existing item that starts at the same index
                    if (coloredMentionsStartIndexes.contains(startPosition)) {
                        int coloredMentionsIndex = coloredMentionsStartIndexes.indexOf(startPosition);

                        coloredMentions.remove(coloredMentionsIndex);
                        coloredMentionsDatabaseIds.remove(coloredMentionsIndex);
                        coloredMentionsTypePubgAccountOrUser.remove(coloredMentionsIndex);
                        coloredMentionsEndIndexes.remove(coloredMentionsIndex);
                        coloredMentionsStartIndexes.remove(coloredMentionsIndex);
                    }

                    int endPosition = usernameCs.toString().indexOf(" ", startPosition);
                    if (endPosition == -1) {
                        endPosition = usernameCs.length();
                    }

                    //Insert the username where the @ was typed
                    SpannableStringBuilder ssb = new SpannableStringBuilder(usernameCs);
                    ssb.replace(startPosition, endPosition, " " + "@" + username + " ");
                    String mentionedText = ssb.toString();

                    //Color the mention
                    int foregroundColor = ContextCompat.getColor(mContext, R.color.colorAccent);
                    ForegroundColorSpan spanColor = new ForegroundColorSpan(foregroundColor);

                    int startIndex = startPosition + 1;
                    int indexColorEnd = mentionedText.indexOf(username, startIndex) + username.length();

                    ssb.setSpan(spanColor, startIndex, indexColorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    //Save the mention, its database id and type for later use
                    coloredMentions.add("@" + username);
                    coloredMentionsStartIndexes.add(startIndex);
                    coloredMentionsEndIndexes.add(indexColorEnd);
                    coloredMentionsDatabaseIds.add(userDatabaseId);
                    coloredMentionsTypePubgAccountOrUser.add("user");

                    isCalledFromBroadcastReceiver = true;
                    // Read from the editor, whose text still predates the insertion, so blank text
                    // here means the mention stands at the very start of the comment.
                    CharSequence textBeforeMentionCs = commentEditText.getText().subSequence(0, startPosition);
                    String textBeforeMentionString = textBeforeMentionCs.toString().trim();

                    if (TextUtils.isEmpty(textBeforeMentionString)) {

                        // Also read from the editor's unchanged text, so this is the single
                        // character typed right after the '@'.
                        CharSequence firstLetterCs = commentEditText.getText().subSequence(startIndex, startPosition + 2);
                        String firstLetter = firstLetterCs.toString();

                        String pattern = "[a-zA-Z0-9\u00e4\u00e5\u00e6\u0101\u0105\u0103\u00e2\u00e0\u00e1\u00e3\u00e7\u0107\u010d\u010f\u0111\u0117\u0119\u011b\u0115\u0259\u00e8\u00e9\u00ea\u00eb\u0113\u0123\u011f\u0131\u012f\u012b\u00ef\u00ed\u00ec\u00ee\u0137\u0142\u013e\u013c\u013a\u0148\u0146\u0144\u00f1\u0153\u0151\u00f8" +
                                "\u00f6\u00f5\u00f4\u00f3\u00f2\u0155\u0159\u015b\u0161\u015f\u0219\u00df\u00a7\u021b\u00fe\u0165\u0163\u0173\u0171\u016f\u016b\u00fc\u00fb\u00fa\u00f9\u00fd\u017a\u017c\u017e\u00c4\u00c5\u00c6\u0100\u0104\u0102\u00c2\u00c0\u00c1\u00c3\u00c7\u0106\u010c\u010e\u0110\u0116\u0118\u011a\u0114\u018f\u00c8\u00c9\u00ca\u00cb\u0112\u0122\u011e\u0130\u012e\u012a\u00cf\u00cd\u00cc\u00ce\u0136\u0141\u013d\u013b\u0139\u0147\u0145\u0143\u00d1\u0152\u0150\u00d8" +
                                "\u00d6\u00d5\u00d4\u00d3\u00d2\u0154\u0158\u015a\u0160\u015e\u0218\u021a\u00de\u0164\u0162\u0172\u0170\u016e\u016a\u00dc\u00db\u00da\u00d9\u00dd\u0179\u017b\u017d]";

                        // The pattern is one bracketed character class, so matches() succeeds only
                        // for that single character when it belongs to the class, which includes
                        // the ASCII letters and digits.
                        Pattern alphaNumericStartPattern = Pattern.compile(pattern);
                        Matcher alphaNumericStartMatcher = alphaNumericStartPattern.matcher(firstLetter);

                        if (alphaNumericStartMatcher.matches()) {
                            // Inserting U+200E at startPosition shifts ssb and its span right by
                            // one, so the recorded start/end indexes above shift with them.
                            ssb.insert(startPosition, "\u200E");
                            coloredMentionsStartIndexes.set(coloredMentionsStartIndexes.size() - 1, startIndex + 1);
                            coloredMentionsEndIndexes.set(coloredMentionsEndIndexes.size() - 1, indexColorEnd + 1);
                        }

                    }

                    // Runs the TextWatcher with the flag raised, using trueCursorPosition set just
                    // below only on the next edit.
                    commentEditText.setText(ssb);

                    //Set the cursor to after the inserted username
                    int setSelection = commentEditText.getText().toString().indexOf(username, startIndex) + username.length() + 1;
                    commentEditText.setSelection(setSelection);
                    trueCursorPosition = setSelection;

                    //dismiss mentionPopup
                    if (mentionPopup.isShowing()) {
                        mentionPopup.dismiss();
                    }

                }

            }

        }
    };

    /**
     * Dismissing also closes the mention popup through the dismiss listener set in
     * prepareCommentsPopup.
     */
    public void dismissCommentsPopup() {
        if (commentsPopup != null) {
            commentsPopup.dismiss();
        }
    }

    /**
     * Inflates a fresh popup layout and points the shared view fields at it, attaches the comments
     * listener for this account, and wires the send button and the TextWatcher. The send handler
     * captures this call's account id, owner and nickname, so a send always posts to the account
     * the popup was last prepared for.
     */
    public void prepareCommentsPopup(View activityRootView, final String pbgAccountDatabaseId, final String pbgAccountOwnerId, final String pbgAccountNickname) {


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.comments_popup_layout, null);

        TextView commentsCount = layout.findViewById(R.id.no_of_comments_txt);
        commentsRecycler = layout.findViewById(R.id.comments_recycler_view);

        CircleImageView profileImg = layout.findViewById(R.id.commenter_img);

        commentEditText = layout.findViewById(R.id.write_comment_edit_txt);
        final Button commentBtn = layout.findViewById(R.id.comment_btn);

        //Recycler
        commentsRecyclerLinearLayoutManager = new LinearLayoutManager(mContext);
        commentsRecycler.setLayoutManager(commentsRecyclerLinearLayoutManager);

        // The comment adapter shares mComments, so getComments' refills reach it; it also gets the
        // activity root view and this class's name.
        commentAdapter = new CommentAdapter(mContext, mComments, activityRootView, "PbgMobileAccountStoreAdapter");
        commentsRecycler.setAdapter(commentAdapter);
        // addValueEventListener keeps firing on every change under this node. getComments first
        // removes the previous popup's listener, so only this account refills mComments.
        getComments(pbgAccountDatabaseId, commentsCount);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Only a signed-in user has a picture to show beside the comment field.
            setCommenterProfileImg(FirebaseAuth.getInstance().getCurrentUser().getUid(), profileImg);
        }

        //Send comment action
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Html.toHtml keeps the colored spans as markup, so the stored comment carries the
                // mention colors.
                final String fullCommentText = Html.toHtml(commentEditText.getText());
                final List<Integer> commentedPubgAccountsStartIndexesToLoad = new ArrayList<>();
                final List<Integer> commentedPubgAccountsEndIndexesToLoad = new ArrayList<>();
                final List<String> commentedPubgAccountsDatabaseIdsToLoad = new ArrayList<>();

                final List<String> commentedUsersDatabaseIdsToLoadForNotification = new ArrayList<>();

                //For coloredMentions
                ForegroundColorSpan[] foregroundColorSpans = commentEditText.getText().getSpans(0, commentEditText.getText().length(), ForegroundColorSpan.class);
                if (foregroundColorSpans.length != 0) {
                    SpannableString spannableString = new SpannableString(commentEditText.getText());
                    for (int i = 0; i < foregroundColorSpans.length; i++) {
                        ForegroundColorSpan span = foregroundColorSpans[i];
                        int spannableStart = spannableString.getSpanStart(span);
                        int spannableEnd = spannableString.getSpanEnd(span);

                        // Check if start and end match a mention (start points to '@')
                        for (int j = 0; j < coloredMentionsStartIndexes.size(); j++) {

                            int mentionStart = coloredMentionsStartIndexes.get(j);
                            int mentionEnd = coloredMentionsEndIndexes.get(j);

                            if (spannableStart == mentionStart && spannableEnd == mentionEnd) {// Match found: collect the mention

                                // Account mentions are stored with the comment along with their
                                // positions; user mentions only produce notifications.
                                if (coloredMentionsTypePubgAccountOrUser.get(j).equals("pubg")) {
                                    commentedPubgAccountsStartIndexesToLoad.add(spannableStart);
                                    commentedPubgAccountsEndIndexesToLoad.add(spannableEnd);
                                    commentedPubgAccountsDatabaseIdsToLoad.add(coloredMentionsDatabaseIds.get(j));
                                }

                                if (coloredMentionsTypePubgAccountOrUser.get(j).equals("user")) {
                                    commentedUsersDatabaseIdsToLoadForNotification.add(coloredMentionsDatabaseIds.get(j));
                                }

                            }

                        }

                    }
                }

                DatabaseReference refUserComments = FirebaseDatabase.getInstance().getReference("Comments").child(pbgAccountDatabaseId);
                // A new key is generated on the device; the comment is written only when one was
                // returned.
                String commentId = refUserComments.push().getKey();

                HashMap<String, Object> commentHashMap = new HashMap<>();
                commentHashMap.put("commentId", commentId);
                commentHashMap.put("comment", fullCommentText);
                // The send path assumes a signed-in user; the click handlers that show this popup
                // check for one first.
                commentHashMap.put("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
                commentHashMap.put("pubgAccountDatabaseId", pbgAccountDatabaseId);
                commentHashMap.put("mentionedPubgAccountsDatabaseIds", commentedPubgAccountsDatabaseIdsToLoad);
                commentHashMap.put("mentionedPubgAccountsStartIndexes", commentedPubgAccountsStartIndexesToLoad);
                commentHashMap.put("mentionedPubgAccountsEndIndexes", commentedPubgAccountsEndIndexesToLoad);

                if (commentId != null) {
                    // Notifications, clearing and scrolling all wait for the comment write to
                    // succeed.
                    refUserComments.child(commentId).setValue(commentHashMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            // Notifications go out only when the commenter is not the listing's
                            // owner; the mention notifications sit inside the same branch, so an
                            // owner's own mentions notify nobody.
                            if (!FirebaseAuth.getInstance().getCurrentUser().getUid().equals(pbgAccountOwnerId)) {

                                addNotification(pbgAccountOwnerId, FirebaseAuth.getInstance().getCurrentUser().getUid(), pbgAccountDatabaseId, pbgAccountNickname, "comment");

                                if (!commentedUsersDatabaseIdsToLoadForNotification.isEmpty()){
                                    for (String userDatabaseId : commentedUsersDatabaseIdsToLoadForNotification) {
                                        addNotification(userDatabaseId, FirebaseAuth.getInstance().getCurrentUser().getUid(), pbgAccountDatabaseId, pbgAccountNickname, "mention");
                                    }
                                }

                            }

                            // Clearing runs the TextWatcher's blank branch, which disables the
                            // send button and drops every mention record.
                            commentEditText.getText().clear();

                            // Scrolls toward the end; the new comment reaches mComments only when
                            // the listener fires.
                            commentsRecycler.smoothScrollToPosition(mComments.size());
                            hideSoftKeyboard(mContext, view);

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Failure text is the fixed message followed by the exception's
                            // message.
                            Toast.makeText(mContext, mContext.getString(R.string.comment_add_fail) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

        //Prepare popup window and params

        // display size
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Full screen width; the height given here is replaced by WRAP_CONTENT two lines down.
        // Focusable with INPUT_METHOD_NEEDED so the comment field can take the keyboard.
        commentsPopup = new PopupWindow(layout, width, (height - 200), true);
        commentsPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        commentsPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        commentsPopup.setAnimationStyle(R.style.PopupAnimation);

        commentEditText.setLongClickable(true);
        // Long-click plus this registration lets the activity supply a context menu for the
        // comment field.
        activity.registerForContextMenu(commentEditText);

        commentsPopup.setFocusable(true);
        commentsPopup.update();

        //TextWatcher
        commentTextWatcher =  new TextWatcher() {
            // Records the text, the cursor position and every colored span's start and end before
            // each edit, which afterTextChanged compares against.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                mentionEditTextStringBeforeEdit = "";
                mentionEditTextStringBeforeEdit = s.toString();

                positionOfCursorBeforeMovement = commentEditText.getSelectionStart();

                mentionsSS = new SpannableString(s);
                mentionsColorSpans = mentionsSS.getSpans(0, mentionsSS.length(), ForegroundColorSpan.class);

                spanStartIndexes.clear();
                spanEndIndexes.clear();

                //Before edit
                for (ForegroundColorSpan span:mentionsColorSpans) {
                    int spanStart = mentionsSS.getSpanStart(span);
                    int spanEnd = mentionsSS.getSpanEnd(span);

                    spanStartIndexes.add(spanStart);
                    spanEndIndexes.add(spanEnd);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // In order: enables the send button, shifts the recorded mentions by the cursor's
            // movement, drops spans whose text the edit changed together with their records,
            // lowers the receiver flag, then opens, updates or closes the mention popup for the
            // '@' near the cursor. Blank text disables sending and clears every record.
            @Override
            public void afterTextChanged(Editable s) {

                String editableText = s.toString();

                if (!editableText.trim().isEmpty()) {

                    commentBtn.setEnabled(true);

                    int cursorPositionAfterEdit = commentEditText.getSelectionStart();
                    // Typing one character at cursor 2 moves it to 3, so editDiff is 1 and each
                    // mention starting at 2 or later shifts right by 1.
                    int editDiff = cursorPositionAfterEdit - positionOfCursorBeforeMovement;

                    if (isCalledFromBroadcastReceiver) {

                        // After a receiver insertion the shift is trueCursorPosition + 2 minus the
                        // old cursor; with "hi @ab" edited at cursor 6 and the new cursor at 9
                        // that is 5. The new record starts at 4, below 6, so it is not shifted.
                        editDiff = trueCursorPosition + 1 - positionOfCursorBeforeMovement + 1;

                    }

                    //adjust startIndexes after edit
                    final int finalEditDiff = editDiff;
                    List<Integer> adjustedStartIndexes = new ArrayList<>();
                    adjustedStartIndexes.clear();

                    // Records starting at or after the old cursor move by the shift in both start
                    // and end; earlier records are kept as they are.
                    for (int i = 0; i < coloredMentionsStartIndexes.size(); i++) {
                        int beforeMentionStartIndex = coloredMentionsStartIndexes.get(i);

                        if (positionOfCursorBeforeMovement <= beforeMentionStartIndex) {
                            int afterMentionEndIndex = coloredMentionsEndIndexes.get(i) + finalEditDiff;
                            coloredMentionsEndIndexes.set(i, afterMentionEndIndex);

                            int afterMentionStartIndex = beforeMentionStartIndex + finalEditDiff;
                            adjustedStartIndexes.add(afterMentionStartIndex);

                        } else {
                            adjustedStartIndexes.add(beforeMentionStartIndex);
                        }

                    }

                    // With no records the existing empty list is kept instead of the built one.
                    if (!adjustedStartIndexes.isEmpty()) {
                        coloredMentionsStartIndexes.clear();
                        coloredMentionsStartIndexes = adjustedStartIndexes;
                    }

                    // Skipped right after a receiver insertion, whose new span would not pair up
                    // with the spans recorded before it.
                    if (mentionsColorSpans.length > 0 && !isCalledFromBroadcastReceiver){

                        List<Integer> unSpanableIndexes = new ArrayList<>();
                        unSpanableIndexes.clear();

                        SpannableString currentSpannable = new SpannableString(s);
                        ForegroundColorSpan[] afterSpans = currentSpannable.getSpans(0, s.length(), ForegroundColorSpan.class);

                        // After-edit span i is paired with before-edit span i by their order from
                        // getSpans; a before-edit position that is missing counts as 0.
                        for (int i = 0; i < afterSpans.length; i++) {

                            ForegroundColorSpan afterSpan = afterSpans[i];

                            int beforeSpanStart = 0;
                            if (!spanStartIndexes.isEmpty() && i < spanStartIndexes.size()) {
                                beforeSpanStart = spanStartIndexes.get(i);
                            }

                            int beforeSpanEnd = 0;
                            if (!spanEndIndexes.isEmpty() && i < spanEndIndexes.size()) {
                                beforeSpanEnd = spanEndIndexes.get(i);
                            }

                            int afterSpanStart = currentSpannable.getSpanStart(afterSpan);
                            int afterSpanEnd = currentSpannable.getSpanEnd(afterSpan);

                            // Validate indices before using them
                            int checkedBeforeSpanStart = beforeSpanStart;
                            // The four positions are clamped to their strings so the substrings
                            // below cannot go out of range.
                            if (checkedBeforeSpanStart < 0 || checkedBeforeSpanStart > mentionEditTextStringBeforeEdit.length()) {
                                checkedBeforeSpanStart = 0; // Reset to a default value if out of bounds
                            }

                            int checkedBeforeSpanEnd = beforeSpanEnd;
                            if (checkedBeforeSpanEnd < 0 || checkedBeforeSpanEnd > mentionEditTextStringBeforeEdit.length()) {
                                checkedBeforeSpanEnd = mentionEditTextStringBeforeEdit.length(); // Reset to the maximum length if out of bounds
                            }

                            if (afterSpanStart < 0 || afterSpanStart > s.toString().length()) {
                                afterSpanStart = 0; // Reset to a default value if out of bounds
                            }

                            if (afterSpanEnd < 0 || afterSpanEnd > s.toString().length()) {
                                afterSpanEnd = s.toString().length(); // Reset to the maximum length if out of bounds
                            }

                            String previousSpannedText = mentionEditTextStringBeforeEdit.substring(checkedBeforeSpanStart, checkedBeforeSpanEnd);
                            String currentSpannedText = s.toString().substring(afterSpanStart, afterSpanEnd);

                            // A span whose text differs from its text before the edit means the
                            // edit went into the mention.
                            boolean isContentDiffWrong = !currentSpannedText.equals(previousSpannedText);

                            // Drops the span when the cursor was inside it before the edit and is
                            // strictly inside it after, or when its text changed. With a span
                            // [4,8) and the cursor moving from 6 to 7, both tests hold.
                            if ((positionOfCursorBeforeMovement > beforeSpanStart && positionOfCursorBeforeMovement <= beforeSpanEnd
                                    && cursorPositionAfterEdit > beforeSpanStart && cursorPositionAfterEdit < beforeSpanEnd) || isContentDiffWrong) {

                                // Removed from the live Editable, so the color goes now and the
                                // matching record is removed below, keeping the mention out of the
                                // next send.
                                s.removeSpan(afterSpan);

                                for (int j = 0; j < coloredMentions.size(); j++) {

                                    if (!coloredMentionsStartIndexes.isEmpty() && !coloredMentionsEndIndexes.isEmpty() && (j < coloredMentionsStartIndexes.size() && j < coloredMentionsEndIndexes.size())) {

                                        int mentionStart = coloredMentionsStartIndexes.get(j);
                                        int mentionEnd = coloredMentionsEndIndexes.get(j);

                                        // The receiver records each mention with its span's own
                                        // start and end. A record is also dropped when its "@name"
                                        // equals this span's text from before the edit, so only
                                        // this span's record goes.
                                        if ((beforeSpanStart == mentionStart && beforeSpanEnd == mentionEnd) || previousSpannedText.equals(coloredMentions.get(j))) {
                                            unSpanableIndexes.add(j);
                                        }

                                    }

                                }

                                if (!unSpanableIndexes.isEmpty()) {
                                    // From the highest index down, so each removal leaves the
                                    // indexes still to remove in place.
                                    for (int j = unSpanableIndexes.size() - 1; j >= 0; j--) {
                                        int index = unSpanableIndexes.get(j);

                                        if (!coloredMentions.isEmpty() && index < coloredMentions.size()) {
                                            coloredMentions.remove(index);
                                        }

                                        if (!coloredMentionsStartIndexes.isEmpty() && index < coloredMentionsStartIndexes.size()) {
                                            coloredMentionsStartIndexes.remove(index);
                                        }

                                        if (!coloredMentionsEndIndexes.isEmpty() && index < coloredMentionsEndIndexes.size()) {
                                            coloredMentionsEndIndexes.remove(index);
                                        }

                                        if (!coloredMentionsDatabaseIds.isEmpty() && index < coloredMentionsDatabaseIds.size()) {
                                            coloredMentionsDatabaseIds.remove(index);
                                        }

                                        if (!coloredMentionsTypePubgAccountOrUser.isEmpty() && index < coloredMentionsTypePubgAccountOrUser.size()) {
                                            coloredMentionsTypePubgAccountOrUser.remove(index);
                                        }

                                    }
                                    // Removed once; the next dropped span marks its own records.
                                    unSpanableIndexes.clear();
                                }

                            }

                        }

                    }

                    // Lowered here so only the one pass that follows a receiver insertion takes
                    // the special path.
                    isCalledFromBroadcastReceiver = false;

                    /*Detect @mention*/

                    Pattern pattern;
                    Pattern pattern_;

                    Matcher matcher;
                    Matcher matcher_;

                    // One pattern finds an '@' before a word boundary and the other before a
                    // non-boundary; every position is one or the other, so together they test
                    // whether the trimmed text contains any '@'.
                    pattern = Pattern.compile("(?:@)\\b");
                    pattern_ = Pattern.compile("(?:@)\\B");

                    matcher = pattern.matcher(s.toString().trim());
                    matcher_ = pattern_.matcher(s.toString().trim());

                    if (matcher.find() || matcher_.find()) {

                        int cursorPos = commentEditText.getSelectionStart();
                        // The nearest '@' at or before the cursor is taken as the mention being
                        // typed.
                        int startPosition = editableText.lastIndexOf("@", cursorPos);

                        //Fall back to the next @ after the cursor
                        if (startPosition == -1) {
                            // With no '@' before the cursor, the first one after it is used.
                            startPosition = editableText.indexOf("@", cursorPos);
                        }

                        //Keep track of the startIndex of @
                        mentionTriggerStartIndex = startPosition;

                        // The query runs from the '@' to the next space or the end of the text.
                        int endPosition = editableText.indexOf(" ", startPosition);

                        if (endPosition == -1) {
                            endPosition = editableText.length();
                        }

                        // The popup stays open only while the cursor sits in that word, after the
                        // '@'.
                        if (cursorPos > startPosition && cursorPos <= endPosition) {
                            String mentionQueryString = editableText.substring(startPosition + 1, endPosition).trim();

                            // A query needs at least two characters: "@ab" searches for "ab",
                            // while "@a" closes the popup.
                            if (mentionQueryString.length() > 1) {//show mentionPopup if mentionQueryString length > 1
                                // Lowercased to match the lowercased names in the two search
                                // methods.
                                showMentionPopup(activityRootView, mentionQueryString.toLowerCase());

                            } else {

                                if (mentionPopup.isShowing()) {
                                    mentionPopup.dismiss();
                                }

                            }

                        } else {

                            if (mentionPopup.isShowing()) {
                                mentionPopup.dismiss();
                            }

                        }

                    } else {

                        // No '@' remains, so no recorded mention can still be in the text and
                        // every record is dropped.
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
                    // Blank text cannot be sent and holds no mentions.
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
        };

        // Attached to the EditText of this layout, so each prepared popup has its own watcher.
        commentEditText.addTextChangedListener(commentTextWatcher);

        //Set onDismissListener for commentsPopup
        commentsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                if (mentionPopup.isShowing()) {
                    mentionPopup.dismiss();
                }

            }
        });

    }

    /**
     * Builds the mention popup and its two lists over the shared filtered lists. The popup is not
     * focusable and does not need the input method, so the comment field keeps focus and the
     * keyboard while the list shows.
     */
    public void prepareMentionPopup(){

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.mention_popup_layout, null);

        TextView pubgAccountTxt = layout.findViewById(R.id.pubg_accounts_txt);
        final ScrollView pubgAccountScroll = layout.findViewById(R.id.pubg_accounts_scroll);
        final RecyclerView pubgAccountRecycler = layout.findViewById(R.id.pubg_accounts_recycler);

        mentionLoadingProgressBar = layout.findViewById(R.id.loading_progress_bar);

        TextView usersTxt = layout.findViewById(R.id.users_txt);
        final ScrollView usersScroll = layout.findViewById(R.id.users_scroll);
        final RecyclerView usersRecycler = layout.findViewById(R.id.users_recycler);

        //Prepare popup window and params

        // display size
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Fixed width of 600 pixels; the height given here is replaced by WRAP_CONTENT on the next
        // line.
        mentionPopup = new PopupWindow(layout, 600 , (height - 200), true);
        mentionPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mentionPopup.setHeight(WindowManager.LayoutParams. WRAP_CONTENT);
        mentionPopup.setAnimationStyle(R.style.PopupAnimation);

        mentionPopup.setFocusable(false);
        mentionPopup.update();

        //Recyclers
        pubgAccountRecycler.setHasFixedSize(true);
        usersRecycler.setHasFixedSize(true);

        pubgAccountRecycler.setLayoutManager(new LinearLayoutManager(mContext));
        usersRecycler.setLayoutManager(new LinearLayoutManager(mContext));

        // The adapters hold the final filtered lists, which the two search methods refill in place
        // and then notify.
        mentionPbgAccountAdapter = new MentionPbgAccountAdapter(mContext, mentionFilteredPbgAccounts);
        mentionUserAdapter = new MentionUserAdapter(mContext, mentionFilteredUsers);

        pubgAccountRecycler.setAdapter(mentionPbgAccountAdapter);
        usersRecycler.setAdapter(mentionUserAdapter);

    }

    /**
     * Shows the prepared popup centered and 200 pixels lower. mComments is filled asynchronously,
     * so it may still be empty here, and the jump to the last comment happens only when it is not.
     */
    public void showCommentsPopup(View location){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {//Make sure user is logged in, before doing any action

            commentsPopup.showAtLocation(location, Gravity.CENTER, 0, 200);

            if (mComments.size() != 0) {
                commentsRecyclerLinearLayoutManager.scrollToPositionWithOffset(commentAdapter.getItemCount() - 1, commentAdapter.getItemCount() - 1);
            }

        }

    }

    /**
     * Shows the popup before searching, then filters both in-memory lists with the same query; the
     * search is synchronous, so the found flags are final when checked below.
     */
    public void showMentionPopup(View view, String filterString){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {//Make sure user is logged in, before doing any action

            // Centered horizontally and 450 pixels above the center of the anchor's window.
            mentionPopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL,0, -450);

            //Reset search results before search
            isSearchResultFoundForPubgAccounts = false;
            isSearchResultFoundForUsers = false;

            // Shown before the search; only a search with a match hides it again.
            mentionLoadingProgressBar.setVisibility(View.VISIBLE);//Set the progress bar visibility to visible before search

            getPubgAccounts(filterString, mentionLoadingProgressBar);
            getUsers(filterString, mentionLoadingProgressBar);

            //Dismiss if not found
            if (!isSearchResultFoundForPubgAccounts && !isSearchResultFoundForUsers) {
                if (mentionPopup.isShowing()) {
                    mentionPopup.dismiss();
                }
            }

        }
    }

}
