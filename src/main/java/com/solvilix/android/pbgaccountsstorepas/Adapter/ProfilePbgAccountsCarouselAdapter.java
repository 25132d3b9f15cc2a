/*
 * Binds a user's offered accounts into a carousel list, with one row per PbgMobileAccount in
 * offeredpbgAccList showing a thumbnail, a nickname and live interest and comment counts read from
 * the Firebase Realtime Database. Each row also sends taps to MainActivity navigation, opens
 * PbgAccountEditActivity after an optional interstitial ad, and runs a multi-step deletion guarded
 * by a stored-password prompt. Edit and delete first start a background reachability check through
 * isInternetWorking. That thread and the volatile isInternetAccess flag feed
 * NoInternetAccess.afterCheck with a 4000 value, and its callback reads the flag to choose between
 * the no-internet screen and the real work. The ad object in mInterstitialAd is shared by all
 * rows: it is loaded at construction, cleared once shown, and reloaded when missing.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.NoInternetAccess;
import com.solvilix.android.pbgaccountsstorepas.PbgAccountEditActivity;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * RecyclerView adapter that keeps the list reference passed in by the caller. The delete flow
 * removes entries from that same list, so getItemCount and row positions follow those removals.
 */
public class ProfilePbgAccountsCarouselAdapter extends RecyclerView.Adapter<ProfilePbgAccountsCarouselAdapter.ViewHolder> {

    /**
     * Used to inflate rows and start activities. showInterstitialAd casts it to AppCompatActivity,
     * so it must be an activity of that kind whenever an ad is shown.
     */
    public Context mContext;
    public List<PbgMobileAccount> offeredpbgAccList;
    /**
     * Written by the check thread in isInternetWorking and read by the delayed runnables on the
     * main thread. Volatile makes the thread's write visible to that reader. It is reset to false
     * at the start of every check.
     */
    public volatile boolean isInternetAccess = false;
    /**
     * Holds only the most recently started check thread. Each call to isInternetWorking replaces
     * it, and the edit and delete flows pass it to NoInternetAccess.afterCheck.
     */
    private Thread internetCheck; // the latest internet check
    /**
     * Shared by every row; null means no ad is ready. The load callback sets it, and it is set
     * back to null when an ad is dismissed, fails to show or fails to load.
     */
    public InterstitialAd mInterstitialAd;

    /**
     * Keeps the list reference and starts Mobile Ads SDK initialisation with an empty completion
     * listener. It then starts loading the first interstitial right away. The load finishes
     * asynchronously, so mInterstitialAd can still be null on the first edit tap.
     */
    public ProfilePbgAccountsCarouselAdapter(Context mContext, List<PbgMobileAccount> offeredpbgAccList) {
        this.mContext = mContext;
        this.offeredpbgAccList = offeredpbgAccList;
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadInterstitialAd();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout's root parameters are resolved against it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.profile_pbg_account_carousel_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Fills one row and wires its listeners. Every bind reassigns all click listeners and replaces
     * the two database listeners, so a recycled holder reacts only to the account it now shows.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // All the listeners below capture this account and the position argument. The delete flow
        // later uses that captured position to remove the entry from the list.
        @NonNull
        final PbgMobileAccount pbgMobileAccount = offeredpbgAccList.get(position);

        //1. Display MobileAccount Thumbnail
        // Load and display image using Picasso
        if ((pbgMobileAccount.getAccountThumbnailUrl()) != null && !TextUtils.isEmpty(pbgMobileAccount.getAccountThumbnailUrl())) {
            // Two-pass load: the first request reads only Picasso's local cache
            // (NetworkPolicy.OFFLINE), and onError repeats the request with the default policy,
            // which may fetch from the network. Both passes show pas_sara as the placeholder until
            // an image arrives.
            Picasso.get().load(pbgMobileAccount.getAccountThumbnailUrl())
                    .placeholder(R.drawable.pas_sara)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(holder.carouselpbgAccThumbnail, new Callback() {
                        // Nothing more to do: the cached image is already in the view.
                        @Override
                        public void onSuccess() {
                            //image is loaded from cache
                        }

                        @Override
                        public void onError(Exception e) {
                            //Picasso Fallback Callback
                            //image could not find on cache, so load it from Internet
                            Picasso.get().load(pbgMobileAccount.getAccountThumbnailUrl()).placeholder(R.drawable.pas_sara).into(holder.carouselpbgAccThumbnail);
                        }
                    });
        }

        //2. Display MobileAccount Nickname
        if ((pbgMobileAccount.getPbgAccountNickname()) != null) {
            // When the nickname is null, the text view is left as it is.
            holder.carouselPubAccNickname.setText(pbgMobileAccount.getPbgAccountNickname());
        }

        //3. View Interests Number
        // A rebound row first stops following the account it showed before.
        if (holder.interestsListener != null) {
            // Every bind attaches both listeners together, so a non-null interestsListener means
            // commentsListener and both references are set too. Removing them stops callbacks for
            // the old account from writing into this recycled row.
            holder.interestsRef.removeEventListener(holder.interestsListener);
            holder.commentsRef.removeEventListener(holder.commentsListener);
        }
        // Both counts use the persistent listener form, so the row updates whenever the account's
        // Interests or Comments node changes, not just once.
        final FirebaseDatabase datbase = FirebaseDatabase.getInstance();
        // Path is Interests/<account database id>; each child under it counts as one interest.
        holder.interestsRef = datbase.getReference().child("Interests").child(pbgMobileAccount.getPbgAccountDatabaseId());
        // addValueEventListener returns the listener it was given. Keeping it in the holder lets
        // the next bind of this holder remove it.
        holder.interestsListener = holder.interestsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The child count is turned into text; for example, 3 children give "3". A count
                // of "0" shows ic_fire, and any other count shows ic_fired with the number.
                String interestsNumberStr = ""+snapshot.getChildrenCount();
                if (interestsNumberStr.equals("0")) {
                    holder.interestsFire.setImageResource(R.drawable.ic_fire);
                    holder.interestsNumber.setText("0");
                }
                else {
                    holder.interestsFire.setImageResource(R.drawable.ic_fired);
                    holder.interestsNumber.setText(interestsNumberStr);
                }
            }
            // Read errors are ignored, so the row keeps the icon and number it last showed.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });

        //4. View Comments Number
        holder.commentsRef = datbase.getReference().child("Comments").child(pbgMobileAccount.getPbgAccountDatabaseId());
        // Same pattern as interests, on Comments/<account database id>, with each child counted as
        // one comment. The listener is kept so the next bind can detach it.
        holder.commentsListener = holder.commentsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snasphot) {
                // For example, 0 children show ic_comment with "0", while 5 children show
                // ic_commented with "5".
                String commentsNumberStr = ""+snasphot.getChildrenCount();
                if (commentsNumberStr.equals("0")) {
                    holder.commentsImg.setImageResource(R.drawable.ic_comment);
                    holder.commentsNumber.setText("0");
                }
                else {
                    holder.commentsImg.setImageResource(R.drawable.ic_commented);
                    holder.commentsNumber.setText(commentsNumberStr);
                }
            }
            // Read errors are ignored, so the row keeps its last displayed count.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        //5. HANDLE INTERESTS CLICK ON PROFILE TOGGLE MORE DETAILS BUTTON
        holder.interestsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view.getContext() is cast to MainActivity, so the carousel must sit directly in
                // that activity. Any other context type makes this cast throw a
                // ClassCastException.
                MainActivity mainActivity = (MainActivity) view.getContext();
                if (mainActivity != null) {
                    mainActivity.scrollToPubgAccountOnStoreFragment(pbgMobileAccount.getPbgAccountDatabaseId());
                    mainActivity.setBottomSpaceNavigationViewCentreItemSelected();
                    mainActivity.hideSideNavigationToolbar();
                }
            }
        });

        //6. HANDLE COMMENTS CLICK ON PROFILE TOGGLE MORE DETAILS BUTTON
        holder.commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Differs from the interests tap only in the first MainActivity call, which also
                // receives this account's database id; the other two calls are the same.
                MainActivity mainActivity = (MainActivity) view.getContext();
                if (mainActivity != null) {
                    mainActivity.scrollToPubgAccountOnStoreFragmentAndShowCommentsPopup(pbgMobileAccount.getPbgAccountDatabaseId());
                    mainActivity.setBottomSpaceNavigationViewCentreItemSelected();
                    mainActivity.hideSideNavigationToolbar();
                }
            }
        });

        //7. HANDLE Click On Arrow to product in store
        holder.viewInStoreArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes exactly the same three calls as the interests tap, so the arrow and the
                // interest counter lead to the same place.
                MainActivity mainActivity = (MainActivity) view.getContext();
                if (mainActivity != null) {
                    mainActivity.scrollToPubgAccountOnStoreFragment(pbgMobileAccount.getPbgAccountDatabaseId());
                    mainActivity.setBottomSpaceNavigationViewCentreItemSelected();
                    mainActivity.hideSideNavigationToolbar();
                }
            }
        });

        //8. HANDLE CLICK ON EDIT BUTTON
        holder.carouselpbgAccEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh reachability check first, so isInternetAccess is false until the
                // new thread sees a 200 response. The non-cancelable progress dialog then blocks
                // the screen while afterCheck receives that thread, a new Handler on this main
                // thread and 4000.
                isInternetWorking();
                final ProgressDialog pd = new ProgressDialog(mContext);
                pd.setMessage(mContext.getString(R.string.please_wait));
                pd.setCancelable(false);
                pd.show();

                //Add delay to make sure that interent check successful
                NoInternetAccess.afterCheck(internetCheck, new Handler(), new Runnable() {
                    @Override
                    public void run() {
                        // A false flag sends the user to the NoInternetAccess screen instead of
                        // the editor. The flag is false after a failed connection, a non-200
                        // status, or a check that has not yet finished.
                        if (!isInternetAccess) {
                            pd.dismiss();
                            mContext.startActivity(new Intent(mContext, NoInternetAccess.class));
                        }
                        else {
                            pd.dismiss();
                            // With an ad ready, the editor opens only from the ad callbacks, once
                            // the ad is closed or fails to show. Either way the shared ad is
                            // cleared first, because an interstitial object is meant to be shown
                            // once.
                            if (mInterstitialAd != null) {
                                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        mInterstitialAd = null;
                                        Intent intent = new Intent(mContext, PbgAccountEditActivity.class);
                                        // The account goes to PbgAccountEditActivity as a Gson
                                        // JSON string under the key pbgMobileAccountToEdit. All
                                        // three paths into the editor use the same key and
                                        // encoding.
                                        intent.putExtra("pbgMobileAccountToEdit", new Gson().toJson(pbgMobileAccount));
                                        mContext.startActivity(intent);
                                    }
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                        mInterstitialAd = null;
                                        Intent intent = new Intent(mContext, PbgAccountEditActivity.class);
                                        intent.putExtra("pbgMobileAccountToEdit", new Gson().toJson(pbgMobileAccount));
                                        mContext.startActivity(intent);
                                    }
                                });
                                // Here showInterstitialAd only shows the ad, since mInterstitialAd
                                // was just checked as non-null. Nothing on this path starts the
                                // next load, so the next edit tap finds no ad and takes the else
                                // branch.
                                showInterstitialAd();
                            }
                            else {
                                // No ad is ready: start loading one for a later tap and open the
                                // editor at once without waiting for it.
                                loadInterstitialAd();
                                Intent intent = new Intent(mContext, PbgAccountEditActivity.class);
                                intent.putExtra("pbgMobileAccountToEdit", new Gson().toJson(pbgMobileAccount));
                                mContext.startActivity(intent);
                            }
                        }
                    }
                }, 4000);
            }
        });

        //9. HANDLE CLICK ON DELETE BUTTON
        holder.carouselpbgAccDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion takes three steps: this confirmation dialog, a password prompt, then
                // the remote deletion chain. Cancel on either dialog only closes that dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.delete_confirmation))
                        .setMessage(mContext.getString(R.string.are_you_sure_delete_pbg))
                        .setIcon(R.drawable.helmet)
                        .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                //When user click confirm, display password prompting field
                                //Prompt User on password checking before updating
                                View mView = LayoutInflater.from(mContext).inflate(R.layout.pbg_account_delete_password_prompt, null);
                                AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
                                mBuilder.setView(mView);
                                final EditText pasPasswordEditTxt = mView.findViewById(R.id.pas_password_prompt_edit_txt);
                                final Button cancelBtn = mView.findViewById(R.id.password_prompt_cancel_btn);
                                final Button confirmDeleteBtn = mView.findViewById(R.id.password_prompt_delete_btn);
                                mBuilder.setIcon(R.drawable.helmet)
                                        .setCancelable(false)
                                        .setTitle(mContext.getString(R.string.pas_password_confirmation))
                                        .setMessage(mContext.getString(R.string.enter_pas_password_to_delete_pbg));
                                // alertDialog is the password prompt and dialog is the first
                                // confirmation. The storage, user-read and request-write callbacks
                                // below close both of them.
                                final AlertDialog alertDialog = mBuilder.create();
                                alertDialog.show();

                                confirmDeleteBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The reachability check starts on every press, before the
                                        // stored password is read. Its thread is passed to
                                        // afterCheck only if the password matches.
                                        isInternetWorking();
                                        final ProgressDialog pd = new ProgressDialog(mContext);
                                        pd.setCancelable(false);
                                        pd.setMessage(mContext.getString(R.string.deleting_pbg));
                                        //Entered password, compared with the one stored for the current user
                                        final String enteredPassword = pasPasswordEditTxt.getText().toString();

                                        // With no signed-in user the press does nothing: no
                                        // password is read and the prompt stays open.
                                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                            final FirebaseDatabase datbase = FirebaseDatabase.getInstance();
                                            DatabaseReference userRef = datbase.getReference().child("Users");
                                            // Reads Users/<current uid> once and compares its
                                            // pasPassword child with the typed text. A mismatch
                                            // only sets the wrong_password error on the field and
                                            // leaves the prompt open for another try.
                                            userRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            String pasPasswordDb = (snapshot.child("pasPassword").getValue() != null) ? Objects.requireNonNull(snapshot.child("pasPassword").getValue()).toString() : "";
                                                            if (!(enteredPassword.equals(pasPasswordDb))) {
                                                                pasPasswordEditTxt.setError(mContext.getString(R.string.wrong_password));
                                                            }
                                                            else {
                                                                //Add delay to make sure that interent check successful
                                                                pd.show();
                                                                NoInternetAccess.afterCheck(internetCheck, new Handler(), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Without a confirmed connection the account is left
                                                                        // untouched. The no-internet screen opens and the
                                                                        // progress dialog closes before any list or database
                                                                        // change.
                                                                        if (!isInternetAccess) {
                                                                            mContext.startActivity(new Intent(mContext, NoInternetAccess.class));
                                                                            pd.dismiss();
                                                                            return;
                                                                        }
                                                                        //Delete pbg in recycler view directly
                                                                        offeredpbgAccList.remove(position);
                                                                        notifyItemRemoved(position);
                                                                        //How to put in order all item in recycler view after deleting
                                                                        notifyItemRangeChanged(position, getItemCount());

                                                                        //Update in Pubg Accounts DB
                                                                        final HashMap<String, Object> productHashMap = new HashMap<>();
                                                                        // The first remote step only marks Pbg Accounts/<id>
                                                                        // with confirmationStatus set to toBeDeleted.
                                                                        // updateChildren leaves the account's other fields
                                                                        // as they are.
                                                                        productHashMap.put("confirmationStatus", "toBeDeleted");
                                                                        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                .child(pbgMobileAccount.getPbgAccountDatabaseId())
                                                                                .updateChildren(productHashMap)
                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                    @Override
                                                                                    public void onSuccess(Void unused) {
                                                                                        //Add PBG account to PUBG Account Delete Request DB
                                                                                        //First delete PBG Account screenshots from storage
                                                                                        //Get Product Snapshots urls and delete it from Storage
                                                                                        List<String> accountScreenshotsUrls = pbgMobileAccount.getScreenshotsUrls();
                                                                                        // Each screenshot URL is turned into a Storage
                                                                                        // reference and deleted. The loop starts every
                                                                                        // deletion without waiting for the others, and each
                                                                                        // task reports through its own callbacks.
                                                                                        final int size = pbgMobileAccount.getScreenshotsUrls().size();
                                                                                        for (int i = 0; i < size; i++) {
                                                                                            String screenshotUrl = accountScreenshotsUrls.get(i);
                                                                                            // finalI copies the loop index so the anonymous
                                                                                            // callback can read it. The success check compares
                                                                                            // it with size-1; with 3 screenshots, only the
                                                                                            // callback for index 2 runs the cleanup and the
                                                                                            // other two succeed silently.
                                                                                            final int finalI = i;
                                                                                            FirebaseStorage.getInstance()
                                                                                                    .getReferenceFromUrl(screenshotUrl)
                                                                                                    .delete()
                                                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onSuccess(Void unused) {
                                                                                                            //We should ensure if it is the last deleting image of the product
                                                                                                            //this will help us to know if it is the last deleting snapshot, so we can update
                                                                                                            //The delete confirm.
                                                                                                            if (finalI == size-1) {
                                                                                                                //Delete also interests and comments recorded under its db
                                                                                                                FirebaseDatabase.getInstance().getReference().child("Interests")
                                                                                                                        .child(pbgMobileAccount.getPbgAccountDatabaseId())
                                                                                                                        .removeValue();
                                                                                                                FirebaseDatabase.getInstance().getReference().child("Comments")
                                                                                                                        .child(pbgMobileAccount.getPbgAccountDatabaseId())
                                                                                                                        .removeValue();
                                                                                                                // Notifications are stored per owner, so this path
                                                                                                                // is Notifications/<owner id>/<account id>. The
                                                                                                                // three removals are started without waiting for
                                                                                                                // their results.
                                                                                                                FirebaseDatabase.getInstance().getReference().child("Notifications")
                                                                                                                        .child(pbgMobileAccount.getOwner())
                                                                                                                        .child(pbgMobileAccount.getPbgAccountDatabaseId())
                                                                                                                        .removeValue();

                                                                                                                // Reads the current user's record once more, this
                                                                                                                // time to copy the owner's country into the delete
                                                                                                                // request.
                                                                                                                FirebaseDatabase.getInstance().getReference().child("Users")
                                                                                                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                                                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                            @Override
                                                                                                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                                                User mUser = snapshot.getValue(User.class);

                                                                                                                                // push() makes a new unique key under Pubg Account
                                                                                                                                // Delete Requests on the device. The key is also
                                                                                                                                // stored in the request as requestId, so the record
                                                                                                                                // names itself.
                                                                                                                                DatabaseReference productDeleteRequestDbRef = FirebaseDatabase.getInstance().getReference("Pubg Account Delete Requests");
                                                                                                                                String deleteProductRequestDatabaseRefKey = productDeleteRequestDbRef.push().getKey();
                                                                                                                                long timestamp = System.currentTimeMillis();
                                                                                                                                // Date and time come from one timestamp and the
                                                                                                                                // device's default locale. The result has the form
                                                                                                                                // "Day: dd/MM/yy - Hour: hh:mm:ss a", with a 12-hour
                                                                                                                                // clock and an AM/PM marker.
                                                                                                                                String requestDate = "Day: " + new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(timestamp)) +
                                                                                                                                        " - Hour: " + new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date(timestamp));

                                                                                                                                // This map shadows the earlier productHashMap of the
                                                                                                                                // enclosing runnable. It holds only strings and
                                                                                                                                // becomes the whole request record.
                                                                                                                                HashMap<String, String> productHashMap = new HashMap<>();
                                                                                                                                productHashMap.put("requestDate", requestDate);
                                                                                                                                // ownerCountry is added only when the snapshot maps
                                                                                                                                // to a User; otherwise the request is written
                                                                                                                                // without that key.
                                                                                                                                if (mUser != null) {
                                                                                                                                    productHashMap.put("ownerCountry", mUser.getCountry());
                                                                                                                                }
                                                                                                                                productHashMap.put("pubgAccountDatabaseId", pbgMobileAccount.getPbgAccountDatabaseId());
                                                                                                                                productHashMap.put("ownerId", pbgMobileAccount.getOwner());
                                                                                                                                // pubgAccountStatus takes the status from the
                                                                                                                                // in-memory model, which the toBeDeleted write above
                                                                                                                                // does not change.
                                                                                                                                productHashMap.put("pubgAccountStatus", pbgMobileAccount.getConfirmationStatus());
                                                                                                                                productHashMap.put("pubgAccountNickname", pbgMobileAccount.getPbgAccountNickname());
                                                                                                                                productHashMap.put("ownerWhatsApp", pbgMobileAccount.getOwnerWhatsApp());
                                                                                                                                productHashMap.put("ownerContactInfo", pbgMobileAccount.getOwnerAdditionalContactInfo());
                                                                                                                                productHashMap.put("requestId", deleteProductRequestDatabaseRefKey);
                                                                                                                                // Every new request starts with the status "not
                                                                                                                                // processed".
                                                                                                                                productHashMap.put("status", "not processed");
                                                                                                                                // The request is written only when the push key is
                                                                                                                                // non-null.
                                                                                                                                if (deleteProductRequestDatabaseRefKey != null) {
                                                                                                                                    productDeleteRequestDbRef.child(deleteProductRequestDatabaseRefKey).setValue(productHashMap)
                                                                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                                // Success closes the progress dialog and both
                                                                                                                                                // dialogs. notifyDataSetChanged then redraws every
                                                                                                                                                // row from the already shortened list.
                                                                                                                                                @Override
                                                                                                                                                public void onSuccess(Void unused) {
                                                                                                                                                    //Close progress dialog
                                                                                                                                                    pd.dismiss();
                                                                                                                                                    //Close AlertDialog
                                                                                                                                                    dialog.dismiss();
                                                                                                                                                    alertDialog.dismiss();
                                                                                                                                                    //notify the dataSetChanged to refresh the recyclerView data according to the deletion of the account
                                                                                                                                                    notifyDataSetChanged();

                                                                                                                                                    Toast.makeText(mContext, mContext.getString(R.string.pbg_delete_successful), Toast.LENGTH_SHORT).show();
                                                                                                                                                }
                                                                                                                                            })
                                                                                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                                                                                // A failed request write closes the same dialogs and
                                                                                                                                                // refreshes the list, but shows no message.
                                                                                                                                                @Override
                                                                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                                                                    pd.dismiss();
                                                                                                                                                    dialog.dismiss();
                                                                                                                                                    alertDialog.dismiss();
                                                                                                                                                    notifyDataSetChanged();
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                }
                                                                                                                            }

                                                                                                                            // A cancelled user read takes the same closing steps
                                                                                                                            // as a failed write, and no request is written.
                                                                                                                            @Override
                                                                                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                                                                                                pd.dismiss();
                                                                                                                                dialog.dismiss();
                                                                                                                                alertDialog.dismiss();
                                                                                                                                notifyDataSetChanged();
                                                                                                                            }
                                                                                                                        });
                                                                                                            }
                                                                                                        }
                                                                                                    })
                                                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                                                        // Runs once for each screenshot whose deletion
                                                                                                        // fails, closing the dialogs and refreshing the
                                                                                                        // list. Cleanup happens only when the last-index
                                                                                                        // deletion succeeds.
                                                                                                        @Override
                                                                                                        public void onFailure(@NonNull Exception e) {
                                                                                                            pd.dismiss();
                                                                                                            dialog.dismiss();
                                                                                                            alertDialog.dismiss();
                                                                                                            notifyDataSetChanged();
                                                                                                        }
                                                                                                    });
                                                                                        }

                                                                                    }
                                                                                })
                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                    // If the first status update fails, only the
                                                                                    // progress dialog closes, and a toast adds the
                                                                                    // exception message; both dialogs stay open.
                                                                                    @Override
                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                        pd.dismiss();
                                                                                        Toast.makeText(mContext, mContext.getString(R.string.pbg_not_deleted) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                    }
                                                                }, 4000);
                                                            }
                                                        }
                                                        // The password read was cancelled. The progress
                                                        // dialog, which is not yet shown on this path, is
                                                        // dismissed, and the database error message is
                                                        // shown.
                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                            pd.dismiss();
                                                            Toast.makeText(mContext, mContext.getString(R.string.something_went_wrong)+ error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    }
                                });
                                // Cancel on the password prompt closes only that dialog; the first
                                // confirmation dialog already closed when its positive button was
                                // clicked.
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                            }
                        }).create().show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so it drops by one as soon as the delete flow removes an
        // entry.
        return offeredpbgAccList.size();
    }

    /**
     * Besides caching the row's views, each holder keeps the database references and listeners of
     * its current account so the next bind can detach them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView carouselPubAccNickname, interestsNumber, commentsNumber;
        /**
         * PhotoView is an ImageView subclass, which is why Picasso can load straight into it.
         */
        public PhotoView carouselpbgAccThumbnail;
        public ImageView interestsFire, commentsImg, viewInStoreArrow;
        public Button carouselpbgAccEditBtn, carouselpbgAccDelBtn;
        public RelativeLayout interestsLayout, commentsLayout;
        /**
         * Null until the first bind, and set together with the two listeners below.
         */
        public DatabaseReference interestsRef, commentsRef;
        public ValueEventListener interestsListener, commentsListener;

        /**
         * Looks up the views once per holder. Bind sets listeners on viewInStoreArrow,
         * interestsLayout, commentsLayout and both buttons without null checks, so the item layout
         * must contain them.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            //Profile Items for Profile Xml layout
            carouselpbgAccThumbnail = itemView.findViewById(R.id.carousel_pbg_acc_thumbnail);
            interestsFire = itemView.findViewById(R.id.interests_fire);
            commentsImg = itemView.findViewById(R.id.comments_img);
            viewInStoreArrow = itemView.findViewById(R.id.to_store_item_arrow);
            interestsNumber = itemView.findViewById(R.id.interests_number);
            commentsNumber = itemView.findViewById(R.id.comments_number);
            carouselPubAccNickname = itemView.findViewById(R.id.carousel_pbg_acc_nickname);
            carouselpbgAccEditBtn = itemView.findViewById(R.id.pbg_acc_edit_btn);
            carouselpbgAccDelBtn = itemView.findViewById(R.id.pbg_acc_delete_btn);

            interestsLayout = itemView.findViewById(R.id.interest_layout);
            commentsLayout = itemView.findViewById(R.id.comment_layout);
        }
    }

    //Uilities
    //Check IntenetAccess
    public void isInternetWorking(){
        // Cleared before the thread starts, so readers see false until this check gets a 200
        // response.
        isInternetAccess = false;
        // Android does not allow network I/O on the main thread, so the request runs on a new
        // plain Thread. Nothing here waits for it; callers hand it to afterCheck instead.
        Thread thread = new Thread(){
            public void run(){
                try{
                    HttpURLConnection connection = (HttpURLConnection)(new URL("https://www.google.com").openConnection());
                    // Only the connect phase is bounded, at 10000 ms, which is 10 seconds.
                    connection.setConnectTimeout(10000);
                    connection.connect();
                    int code = connection.getResponseCode();
                    // Only status 200 counts as online. Any other status, or an IOException,
                    // leaves the flag false.
                    if(code == HttpURLConnection.HTTP_OK){
                        isInternetAccess = true;
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        };
        // The thread is started before it is stored, and every call overwrites internetCheck.
        thread.start();
        internetCheck = thread;
    }

    /**
     * Starts an asynchronous load whose result reaches mInterstitialAd through the callback, so a
     * caller cannot use the ad in the same call. Calling this again while a load is pending starts
     * another load, and whichever finishes last sets the field.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The second argument is the ad unit id the interstitial is requested for.
        InterstitialAd.load(mContext, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        // Keeps the loaded ad for the next edit tap. The edit flow clears it after
                        // it is dismissed or fails to show.
                        mInterstitialAd = interstitialAd;
                        Log.i("TAG", "onAdLoaded");
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.i("TAG", loadAdError.getMessage());
                        // With no ad after a failed load, the next edit tap opens the editor
                        // directly and starts another load.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Shows the ready ad over the activity held in mContext. When no ad is ready, it starts a load
     * instead and shows nothing.
     */
    public void showInterstitialAd() {
        if (mInterstitialAd != null) {
            // The cast requires mContext to be an AppCompatActivity; the null check only covers a
            // null context.
            AppCompatActivity activity = (AppCompatActivity) mContext;
            if (activity != null) {
                mInterstitialAd.show(activity);
            }
        }
        else {
            loadInterstitialAd();
        }
    }

}
