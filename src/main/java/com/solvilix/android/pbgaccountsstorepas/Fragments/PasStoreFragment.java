package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PbgMobileAccountStoreAdapter;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.registration_and_login_screen;
import com.solvilix.android.pbgaccountsstorepas.sell_account_screen;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the store list of accounts under the "Pbg Accounts" node, kept live by a database listener
 * that is attached in onCreateView and detached in onDestroyView.
 */
public class PasStoreFragment extends Fragment {

    /**
     * Kept as fields so onDestroyView can detach the same listener from the same reference.
     */
    private DatabaseReference pbgAccountsRef;
    private ValueEventListener pbgAccountsListener;
    public Picasso picasso;
    public OkHttp3Downloader downloader;
    private RecyclerView pbgAccountsRecyclerView;
    private View rootView;
    //Declaring a list of pbg accounts
    private List<PbgMobileAccount> mpbgMobileAccounts;
    /**
     * Stays null if there was no activity when the view was created; the add button treats null
     * the same as false.
     */
    private Boolean isRegistrationCompletedOrLoginSuccessful;
    private InterstitialAd mInterstitialAd;
    public ConstraintLayout constraintLayout;
    private TextView accountsCounterTxt;
    private LinearLayoutManager linearLayoutManager;
    private PbgMobileAccountStoreAdapter storeAdapter;
    // Runs the delayed scroll; cleared with the view. A scroll asked for before the first
    // snapshot waits here for it.
    private final Handler scrollHandler = new Handler();
    private Bundle scrollBundleWaitingForAccounts;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pas_store, container, false);

        //Initializing registrationComplete variable and checking if registration completed successfully or login successful
        FragmentActivity activity = getActivity();
        if (getActivity() != null){
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
            // Missing key defaults to false, so a fresh install counts as not registered.
            isRegistrationCompletedOrLoginSuccessful = sharedPreferences.getBoolean("isRegistrationSuccessful", false);//To check if the user has registered themselves or not
        }
        if(getContext() != null){
            //Initializing the OkHttp3Downloader for Picasso in order to load large images, with the max signed int size as max cache size
            downloader = new OkHttp3Downloader(getContext(), Integer.MAX_VALUE);
            // indicatorsEnabled(false) keeps Picasso's coloured debug corner markers off the images.
            picasso = new Picasso.Builder(getContext()).downloader(downloader).indicatorsEnabled(false).build();
            MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
        // Requested as soon as the view is built so an ad is likely ready by the time the add
        // button is pressed; it does not wait for MobileAds initialization to finish.
        loadInterstitialAd();
        //Getting buttons, recylerviews, popup buttons and windows
        Button addPubgAccBtn = rootView.findViewById(R.id.add_pubg_acc_btn);
        accountsCounterTxt = rootView.findViewById(R.id.accounts_counter);
        constraintLayout = rootView.findViewById(R.id.constraint_store_layout);
        LinearLayout socialMediaLayout = rootView.findViewById(R.id.social_media_layout);
        ImageView topmostScrollArrow = rootView.findViewById(R.id.topmost_scroll_arrow);
        ImageView bottomMostScrollArrow = rootView.findViewById(R.id.bottom_most_scroll_arrow);
               
        //Setting the direction of the layout based on the locale string: right to left for arabic, left to right otherwise
        if (getResources().getString(R.string.locale).equals("ar")){
            constraintLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        else {
            constraintLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        socialMediaLayout.setOnClickListener(openSocialMediaLayout -> {
            //Getting the MainActivity instance and then opening the Social Media Fragment
            MainActivity mainActivity = ((MainActivity) getActivity());
            if(mainActivity != null){
                mainActivity.openSocialMediaFragmentFromStoreFragment();
            }
        });

        //Initializing the array list for storing the pbg accounts read from firebase
        mpbgMobileAccounts = new ArrayList<>() ;
        //Getting the pas store accounts recycler view
        pbgAccountsRecyclerView = rootView.findViewById(R.id.pas_store_accounts_recycler_view);
        pbgAccountsRecyclerView.setHasFixedSize(true);
        //Using linear layout for the recycler view so as to arrange its items in a single column
        linearLayoutManager= new LinearLayoutManager(getContext());
        //Whenever this layout must be updated, such as after inflation or when adapter data is changed, it gets its anchor from the end of the recycler view
        linearLayoutManager.setStackFromEnd(true);
        //Laying out the items in reverse order
        linearLayoutManager.setReverseLayout(true);
        //setting the layout manager of the recycler view to the linear layout manager
        pbgAccountsRecyclerView.setLayoutManager(linearLayoutManager);
        //Initializing the store adapter and setting it to our pbgAccountsRecyclerView
        storeAdapter = new PbgMobileAccountStoreAdapter(getContext(), mpbgMobileAccounts, activity, downloader, picasso);
        pbgAccountsRecyclerView.setAdapter(storeAdapter);
        //Reading in data of the pubg accounts from firebase backend
        readpbgMobileAccountsFromDatabase();

        //Checking if the store fragment was opened with arguments pointing to a specific pbg account
        Bundle bundle = getArguments();
        // Arguments are only present when the store was opened to point at one account, so the
        // navigation state is set to match before scrolling.
        if(bundle != null){
            MainActivity mainActivity = ((MainActivity) getActivity());
            mainActivity.setBottomSpaceNavigationViewCentreItemSelected();
            mainActivity.hideSideNavigationToolbar();
            scrollToSpecificPubgAccount(bundle);
        }
        topmostScrollArrow.setOnClickListener(gotToTopmostPosition -> {
            //If there is atleast one item in the pubg accounts recycler view we scroll to the last item position
            if(storeAdapter.getItemCount() > 0){
                // With reverse layout the last index is drawn at the top, so the topmost arrow
                // targets getItemCount() - 1 and the bottommost arrow targets 0.
                pbgAccountsRecyclerView.smoothScrollToPosition(storeAdapter.getItemCount() - 1);
            }
        });

        bottomMostScrollArrow.setOnClickListener(gotToBottomMostPosition -> {
            //Going to bottommost position by scrolling to the first position which is equals to 0
            pbgAccountsRecyclerView.smoothScrollToPosition(0);
        });

        //Setting onclick listener for the add account button
        addPubgAccBtn.setOnClickListener(goToRegistrationScreen ->{
            //checking if user is logged in and if current user registration is completed before performing an add account action
            if(FirebaseAuth.getInstance().getCurrentUser() != null && isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful){
                // The sell screen opens only from the ad callbacks, after the ad is dismissed or
                // fails to show. The ad is then cleared because an interstitial can be shown only
                // once.
                if(mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            //Setting the interstitial ad to null as it has been used
                            mInterstitialAd = null;
                            startActivity(new Intent(getContext(), sell_account_screen.class));
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            mInterstitialAd = null;
                            //Starting the sell account screen anyways if interstitial ad fails to show
                            startActivity(new Intent(getContext(), sell_account_screen.class));
                        }
                    });
                    showInterstitialAd();
                }
                else {
                    // With no ad ready, a new one is requested for the next press and the sell
                    // screen opens straight away.
                    loadInterstitialAd();
                    //Starting the sell account screen
                    startActivity(new Intent(getContext(), sell_account_screen.class));
                }
            }
            else {
                Toast loginFirstToast = Toast.makeText(getContext(), getString(R.string.login_first), Toast.LENGTH_SHORT);
                loginFirstToast.setGravity(Gravity.CENTER, 0, 0);
                loginFirstToast.show();

                // The snackbar has an empty message; only its login action is meant to be seen.
                Snackbar.make(constraintLayout, "", Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen)).setAction(getString(R.string.login), registerCurrentUserFromSnackbar -> {
                    startActivity(new Intent(getActivity(), registration_and_login_screen.class));//Starting the registration and login screen if current user isn't registered or logged in
                }).show();
            }

        });

        return  rootView;
    }

    //Reading the pas store pbg accounts from the database so as to load them into the recycler view for display
    private void readpbgMobileAccountsFromDatabase(){
        //Getting a reference to the database location we want to attach a listener to, in this case the pbg accounts
        pbgAccountsRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts");
        //adding a listener to the reference and then getting the location's data
        pbgAccountsListener = new ValueEventListener() {
            // Each call rebuilds the list from scratch from the whole node rather than merging
            // changes, so removed or re-statused accounts disappear.
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //Clearing the array list of mobile accounts so as to avoid duplication of data and filling it with the newest data from the database, keeping only accounts that are confirmed, sold or exchanged
                mpbgMobileAccounts.clear();
                //Looping through each of the children of the dataSnapshot and loading them into the mobile accounts array list
                for (DataSnapshot child : snapshot.getChildren()){
                    //Getting the list item as a pbg mobile account model by using child.getValue method
                    PbgMobileAccount listItem = child.getValue(PbgMobileAccount.class);
                        // Only accounts whose status is "confirmed", "sold" or "exchanged" are
                        // listed; any other status is skipped.
                        if (listItem != null && (listItem.getConfirmationStatus().equals("confirmed") || listItem.getConfirmationStatus().equals("sold") || listItem.getConfirmationStatus().equals("exchanged"))){
                            mpbgMobileAccounts.add(listItem);
                        }
                }
                //Making the available accounts text equal to the number of accounts we have and displaying it on the textview of it
                String accountsNumberString = (getString(R.string.available_accounts)) + " " + mpbgMobileAccounts.size();
                // The counter counts every listed account, including sold and exchanged ones. For
                // example, 3 confirmed plus 2 sold shows 5.
                accountsCounterTxt.setText(accountsNumberString);
                //Notifying the adapter that the store recyclers view data has changed therefore, the recycler view will instantly reflect the changes in its data
                storeAdapter.notifyDataSetChanged();
                if (scrollBundleWaitingForAccounts != null) {
                    Bundle scrollBundle = scrollBundleWaitingForAccounts;
                    scrollBundleWaitingForAccounts = null;
                    scrollToSpecificPubgAccount(scrollBundle);
                }
            }

            // A cancelled read leaves the list and counter showing the last data received.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

        };
        // Fires once with the current data and again on every change under the node until removed.
        pbgAccountsRef.addValueEventListener(pbgAccountsListener);
    }

    //Scrolling to the pbg account whose database id is passed in the bundle and showing or dismissing its comments popup
    public void scrollToSpecificPubgAccount(Bundle bundle){
        //Getting the database id of the pbg account passed in the bundle
        final String pubgAccDatabaseId = bundle.getString("pubgAccDatabaseId");
        //Using an array so that the flag can be changed from inside the lambda
        boolean[] showCommentsDialog = new boolean[1];
        //Stays false if the comments popup is not shown, so that it gets dismissed
        showCommentsDialog[0] = false;

        //Running the scroll on the current thread with a delay of 2 seconds
        scrollHandler.postDelayed(() -> {
            // Runs 2000 ms later. If the first snapshot has not arrived yet, the list is still
            // empty and the scroll runs again once the accounts arrive.
            if (mpbgMobileAccounts.isEmpty()) {
                scrollBundleWaitingForAccounts = bundle;
                return;
            }
            for (PbgMobileAccount pbgMobileAccount : mpbgMobileAccounts){
                //Checking the pubg account in pubg accounts recylcer view that has a database id that matches the id gotten from bundle
                if (pbgMobileAccount.getPbgAccountDatabaseId().equals(pubgAccDatabaseId)){

                    //Getting the index position of the pbg account and scrolling to it by using its index as both position and offset for the linearLayoutManager
                    int accountIndexPosition = mpbgMobileAccounts.indexOf(pbgMobileAccount);
                    // The second argument is a pixel offset from the start edge, which is the
                    // bottom here because of reverse layout. An account at index 5 therefore lands
                    // 5 pixels from the bottom.
                    linearLayoutManager.scrollToPositionWithOffset(accountIndexPosition, accountIndexPosition);

                    //Checking if the bundle asks for the comments popup to be shown
                    if(!(bundle.getString("showComments") == null) && bundle.getString("showComments").equals("show")){
                        showCommentsDialog[0] = true;
                        storeAdapter.prepareCommentsPopup(requireActivity().getWindow().getDecorView().getRootView(), pbgMobileAccount.getPbgAccountDatabaseId(), pbgMobileAccount.getOwner(), pbgMobileAccount.getPbgAccountNickname());
                        storeAdapter.showCommentsPopup(rootView);
                    }
                }
            }
            // Reached with the flag still false when no account matched the id or "showComments"
            // was not "show".
            if(!showCommentsDialog[0]){
                storeAdapter.dismissCommentsPopup();
            }
        }, 2000);

    }

    /**
     * On success the ad is kept for the next add-button press; on failure the field is cleared so
     * the button falls back to opening the sell screen directly.
     */
    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        if(getContext() != null){
            InterstitialAd.load(getContext(),"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    mInterstitialAd = interstitialAd;
                    Log.i("TAG", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.i("TAG", loadAdError.getMessage());
                    mInterstitialAd = null;
                }
            });
        }
    }

    /**
     * Called only after the full-screen callback has been set, since that callback is what opens
     * the sell screen.
     */
    private void showInterstitialAd(){
        if(mInterstitialAd != null){
            if(getActivity() != null){
                mInterstitialAd.show(getActivity());
            }
        }
        else {
            loadInterstitialAd();
        }
    }

    //Removing listener to the firebase referencing variables when destroying view of fragment
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is attached again on every onCreateView, so it must be removed here.
        // Otherwise snapshots would keep updating views that no longer exist, and listeners would
        // pile up.
        if(pbgAccountsRef != null && pbgAccountsListener != null){
            pbgAccountsRef.removeEventListener(pbgAccountsListener);
        }
        // The delayed scroll and the image loader belong to this view; onCreateView makes new ones.
        scrollHandler.removeCallbacksAndMessages(null);
        if (picasso != null) {
            picasso.shutdown();
        }
    }
}
