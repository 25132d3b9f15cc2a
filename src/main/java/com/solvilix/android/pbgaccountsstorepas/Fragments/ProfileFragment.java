/*
 * Shows the signed-in user's profile: the name and picture are read once from the "Users" node,
 * and a horizontal carousel of that user's confirmed accounts is kept live from the "Pbg Accounts"
 * node. Buttons lead to the store or to offering a new account. A picture change runs gallery
 * picker → result launcher → Firebase Storage upload → download URL written back as
 * profileImageUrl under the user's node. The storage permission is requested first, and the
 * permission callback relaunches the picker. The profile section is wired only when a Firebase
 * user exists and the "registerCompletePrefs" flag is true. An interstitial ad is loaded on view
 * creation and shown, when ready, before the sell screen opens.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.solvilix.android.pbgaccountsstorepas.Adapter.ProfilePbgAccountsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.registration_and_login_screen;
import com.solvilix.android.pbgaccountsstorepas.sell_account_screen;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * Root layout, used only as the anchor view for the login snackbar.
     */
    private ConstraintLayout mainConstraint;
    public CircleImageView userProfileImage;
    public TextView userName;
    public Button profileImageChangeBtn;
    public Button surfPasStoreBtn;
    public Button addPbgAccBtn;
    public RecyclerView userPbgAccountsCarousel;
    /**
     * Backing list shared with profileCarouselAdapter. It is refilled in place on each database
     * change, so it must stay the same instance the adapter was built with.
     */
    public List<PbgMobileAccount> offeredPbgAccList;
    public ProfilePbgAccountsCarouselAdapter profileCarouselAdapter;

    private FirebaseUser firebaseUser;
    /**
     * Kept so onDestroyView can detach the live listener. It stays null when the user isn't signed
     * in, because getUserOfferedpbgAccounts is then never called.
     */
    private DatabaseReference pbgAccountsRef;
    private ValueEventListener pbgAccountsListener;
    public ActivityResultLauncher<Intent> profileImgResultLauncher;

    public MainActivity mA;
    /**
     * Read from "registerCompletePrefs" and left null when there is no MainActivity host; the
     * checks below treat null the same as false.
     */
    private Boolean isRegistrationCompletedOrLoginSuccessful;
    public NavigationView sideNavigation;
    /**
     * "userProfilePrefs" store; this class only writes to it, marking the profile as already
     * initialized.
     */
    public SharedPreferences ProfilePrefs;
    private ImageView spaceImg;

    //AD
    private InterstitialAd mInterstitialAd;


    /**
     * Inflates the layout, starts the ad load, reads the login state, registers the image result
     * launcher and wires the buttons. The click handlers read firebaseUser and the registration
     * flag as they were set here, so a login made later only takes effect once the view is created
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View profileFragView = inflater.inflate(R.layout.fragment_profile, container, false);

        //ProfileFrag Ads initalization
        if(getContext() != null) {
            // Initialize  AdMob SDK.
            MobileAds.initialize(getContext(), initializationStatus -> {

            });
        }

        //Ad request
        loadInterstitialAd();

        //get current firebase user
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Anchor for the login snackbar in the add-account handler.
        mainConstraint = profileFragView.findViewById(R.id.main_constraint);
        userPbgAccountsCarousel = profileFragView.findViewById(R.id.user_profile_pbg_accounts_carousel);

        // The host is cast to MainActivity; mA is also used for toasts and strings in the
        // callbacks below.
        mA = (MainActivity)getActivity();

        //check if user successfully concluded registration
        if(mA != null){
            SharedPreferences prefs = mA.getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
            // Defaults to false when the key was never written, so an install that never finished
            // registration counts as not logged in.
            isRegistrationCompletedOrLoginSuccessful = prefs.getBoolean("isRegistrationSuccessful", false);
        }


        //get side navigation drawer from MainActivity
        sideNavigation= requireActivity().findViewById(R.id.drawer_side_nav);
        // Every side-drawer item is unchecked, so no drawer entry stays highlighted while the
        // profile is shown.
        if (sideNavigation != null) {

            //check selected menu items in side nav and un-check them
            int menuSize = sideNavigation.getMenu().size();
            for (int i = 0; i < menuSize; i++) {
                sideNavigation.getMenu().getItem(i).setChecked(false);
            }

        }

        surfPasStoreBtn = profileFragView.findViewById(R.id.surf_PAS_button);
        addPbgAccBtn = profileFragView.findViewById(R.id.offer_new_pbg_account_button);
        userName = profileFragView.findViewById(R.id.username);
        userProfileImage = profileFragView.findViewById(R.id.user_profile_img);
        profileImageChangeBtn = profileFragView.findViewById(R.id.profile_image_change_btn);
        spaceImg = profileFragView.findViewById(R.id.just_space_img);

        // Written below once the signed-in profile is set up.
        ProfilePrefs = getActivity().getSharedPreferences("userProfilePrefs", Context.MODE_PRIVATE);

        //activity result launcher for selecting profile img
        profileImgResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled; a cancelled picker does nothing, not even the
                    // error toast.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Both the returned intent and a signed-in user are required, since the
                        // storage and database paths are built from the user's uid; otherwise the
                        // error toast below is shown.
                        if(result.getData() != null && FirebaseAuth.getInstance().getCurrentUser() != null){
                            // There are no request codes
                            Intent data = result.getData();
                            Uri imageUri = data.getData();
                            Bitmap selectedImage = null;
                            try {
                                // The image is decoded at full size just to preview it at once. If
                                // the stream can't be opened, the preview stays unchanged, but the
                                // upload below still runs with the same URI.
                                selectedImage = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));
                                //set selected image
                                userProfileImage.setImageBitmap(selectedImage);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            //start upload to firebase storage if a image was successfully selected from gallery for user profile
                            if (imageUri != null) {
                                //get reference to storage of firebase
                                StorageReference storageReference = FirebaseStorage.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(System.currentTimeMillis() + "." + getFileExtension(imageUri));

                                //add file to firebase storage
                                UploadTask uploadTask = storageReference.putFile(imageUri);
                                // The object is stored at Users/<uid>/<currentTimeMillis>.<ext>,
                                // and "null" becomes the extension when getFileExtension finds
                                // none. The upload is chained to the download-URL lookup; a failed
                                // upload is rethrown here so the whole chain fails.
                                uploadTask.continueWithTask(task -> {
                                    if (!task.isSuccessful() && task.getException() != null) {
                                        throw task.getException();
                                    }
                                    return storageReference.getDownloadUrl();

                                }).addOnCompleteListener(task -> {

                                    //failures are reported by the failure listener
                                    if (!task.isSuccessful()) {
                                        // A failed chain writes nothing to the database; the toast
                                        // comes from the failure listener attached after this one.
                                        return;
                                    }

                                    //get download link from profile img firebase storage
                                    Uri downloadUri = task.getResult();
                                    String myUrl = downloadUri.toString();

                                    //new profile img url value
                                    HashMap<String, Object> hashMap = new HashMap<>();
                                    // updateChildren with this single key changes profileImageUrl
                                    // only and leaves the username and the other fields of the
                                    // user node as they are.
                                    hashMap.put("profileImageUrl", myUrl);

                                    //update database with the new profile img url
                                    FirebaseDatabase.getInstance().getReference().child("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(hashMap);

                                }).addOnFailureListener(e -> Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.profile_img_update_failed)+"  "+e.getMessage(), Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            // Reached when RESULT_OK came back without data or with no signed-in
                            // user.
                            Toast.makeText(mA, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        //check if firebase user isn't null and registration or login was completed
        if (firebaseUser != null && isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {

            //mark profile fragment as already initialized
            ProfilePrefs.edit().putBoolean("isFirstProfileFragmentIntialize", false).apply();


            //get reference to user
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("Users").child(firebaseUser.getUid());

            //get user data
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                // One-shot read of the user node mapped to User, so the field names in the
                // database must match User's properties.
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // Null when the user node doesn't exist; the name and picture then keep their
                    // layout defaults.
                    User user = snapshot.getValue(User.class);

                    if (user != null) {

                        //set username
                        if (user.getUsername() != null) {
                            // A missing username leaves the layout's default text.
                            userName.setText(user.getUsername());
                        }

                        //set profile img, trying the cached copy first
                        if (user.getProfileImageUrl() != null && !TextUtils.isEmpty(user.getProfileImageUrl())) {

                            // NetworkPolicy.OFFLINE serves the image only from Picasso's cache.
                            // onError then retries with the default policy, so a cached picture
                            // shows without a network request and an uncached one is still
                            // fetched.
                            Picasso.get().load(user.getProfileImageUrl()).placeholder(R.drawable.user_profile_img_3).networkPolicy(NetworkPolicy.OFFLINE).into(userProfileImage, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    //try again online if cache failed

                                    Picasso.get().load(user.getProfileImageUrl())
                                            .placeholder(R.drawable.user_profile_img_3)
                                            .into(userProfileImage);
                                }
                            });

                        } else {

                            // A missing or empty URL falls back to the bundled placeholder.
                            userProfileImage.setImageResource(R.drawable.user_profile_img_3);
                        }
                    }
                }

                // Read errors are ignored; the name and picture keep their defaults.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            // Changing the picture is offered only to users who are signed in and registered.
            profileImageChangeBtn.setVisibility(View.VISIBLE);

            //instaniate ArrayList that will store Offered accounts
            offeredPbgAccList = new ArrayList<>();
            // The adapter holds the same list instance that getUserOfferedpbgAccounts refills.
            profileCarouselAdapter = new ProfilePbgAccountsCarouselAdapter(getContext(), offeredPbgAccList);

            // A horizontal, non-reversed layout gives the carousel its side-scrolling look.
            userPbgAccountsCarousel.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            userPbgAccountsCarousel.setAdapter(profileCarouselAdapter);

            //get user offered pbg accounts
            getUserOfferedpbgAccounts();

            // Tapping the picture does the same as the change button below. Without the
            // read-storage permission it asks for it with request code 200, and
            // onRequestPermissionsResult then opens the picker after a grant. Otherwise the picker
            // opens directly.
            userProfileImage.setOnClickListener(v -> {

                if(getContext() != null && getActivity() != null) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                    } else {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // intent type to filter application based on which images can be selected
                        intent.setType("image/*");
                        // The chooser lists apps that can return an image; the chosen URI arrives
                        // in profileImgResultLauncher.
                        profileImgResultLauncher.launch(Intent.createChooser(intent, "Select Profile Image"));

                    }

                }
            });

            // set profile img change btn
            profileImageChangeBtn.setVisibility(View.VISIBLE);
            // Same permission-then-picker flow as tapping the picture.
            profileImageChangeBtn.setOnClickListener(v -> {

                if(getContext() != null && getActivity() != null) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                    } else {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // intent type to filter application based on which images can be selected
                        intent.setType("image/*");
                        profileImgResultLauncher.launch(Intent.createChooser(intent, "Select Profile Image"));

                    }

                }
            });

        }


        //set click listener and store user redirecionate to store
        surfPasStoreBtn.setOnClickListener(v -> {

            // The context is cast to MainActivity; the null check covers a fragment no longer
            // attached.
            MainActivity mainActivity = (MainActivity) getContext();
            if (mainActivity != null) {
                // Switches to the store first, then syncs the bottom bar selection and hides the
                // side-navigation toolbar.
                mainActivity.openStoreFragment();

                //select store item in bottom navigation bar
                mainActivity.setBottomSpaceNavigationViewCentreItemSelected();

                //hide side navigation toolbar
                mainActivity.hideSideNavigationToolbar();
            }

        });


        // Offering an account needs the same login state as the profile section. Otherwise a
        // centered toast appears, with a snackbar whose Login action opens the registration
        // screen.
        addPbgAccBtn.setOnClickListener(v -> {

            //check if user isn't logged into firebase and or if profile was setup successful
            if (firebaseUser == null || isRegistrationCompletedOrLoginSuccessful == null || !isRegistrationCompletedOrLoginSuccessful) {

                //user not logged in make toast warning
                Toast warningToast = Toast.makeText(mA.getApplicationContext(), getString(R.string.login_first), Toast.LENGTH_SHORT);
                //center toast
                warningToast.setGravity(Gravity.CENTER, 0, 0);
                // The snackbar below has empty text and serves only to carry the login action
                // button.
                warningToast.show();

                //show snackbar login quick action
                (Snackbar.make(mainConstraint, "", Snackbar.LENGTH_LONG)).setActionTextColor(ContextCompat.getColor(mA.getApplicationContext(), R.color.colorGreen)).setAction(getString(R.string.login), v1 ->
                        //start activity from main activity
                        startActivity(new Intent(getActivity(), registration_and_login_screen.class))
                ).show();

            } else {//user logged in

                //show AD
                if (mInterstitialAd != null) {
                    // The sell screen opens only after the ad is dismissed or fails to show, so
                    // the user reaches it either way. Clearing the ad sends the next click to the
                    // else branch, which starts a new load and opens the screen at once.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            mInterstitialAd = null;
                            startActivity(new Intent(getContext(), sell_account_screen.class));
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            mInterstitialAd = null;
                            startActivity(new Intent(getContext(), sell_account_screen.class));
                        }
                    });

                    // showInterstitialAd rechecks the ad and needs an attached activity to display
                    // it.
                    showInterstitialAd();
                } else {
                    // With no ad ready, a new load starts for the next click and the sell screen
                    // opens without waiting.
                    loadInterstitialAd();

                    //redirect to sell_account_screen
                    startActivity(new Intent(getContext(), sell_account_screen.class));
                }

            }

        });

        return profileFragView;
    }


    /**
     * Attaches a persistent listener to the whole "Pbg Accounts" node. Each change refills
     * offeredPbgAccList and toggles between the spacer image and the carousel. It must run after
     * offeredPbgAccList and profileCarouselAdapter exist, since the listener uses both.
     */
    @SuppressLint("NotifyDataSetChanged")
    //get user offered pbg accounts
    private void getUserOfferedpbgAccounts() {

        pbgAccountsRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts");

        pbgAccountsListener = new ValueEventListener() {


            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // The whole node arrives on every change, so the list is cleared first and each
                // snapshot replaces the last one instead of appending.
                offeredPbgAccList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    PbgMobileAccount account = ds.getValue(PbgMobileAccount.class);

                    // Filtering is done on the client: an account is kept only if its owner is the
                    // current uid and its status is exactly "confirmed"; any other status or owner
                    // is skipped.
                    if (account != null && account.getOwner().equals(firebaseUser.getUid()) && !TextUtils.isEmpty(account.getConfirmationStatus()) && account.getConfirmationStatus().equals("confirmed")) {
                        offeredPbgAccList.add(account);
                    }


                }

                //check if user offered pbg accounts is empty if so set space image visibility to be visible and hide account carousel
                if(offeredPbgAccList.size() == 0){
                    // With no confirmed accounts, the spacer image takes the carousel's place.
                    spaceImg.setVisibility(View.VISIBLE);
                    userPbgAccountsCarousel.setVisibility(View.GONE);
                }

                //user has offered accounts so make sure that the space img space will not cover its accounts carousel
                if(offeredPbgAccList.size() > 0){
                    // With at least one account the carousel shows and the spacer is hidden, so
                    // the two branches never leave both visible.
                    spaceImg.setVisibility(View.GONE);
                    userPbgAccountsCarousel.setVisibility(View.VISIBLE);
                }

                // A full refresh, since the list is rebuilt on each snapshot.
                profileCarouselAdapter.notifyDataSetChanged();
            }

            // Errors are ignored, and the carousel keeps its last contents.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // The listener stays active until onDestroyView removes it.
        pbgAccountsRef.addValueEventListener(pbgAccountsListener);

    }


    /**
     * Handles only request code 200. The picker opens for each READ_EXTERNAL_STORAGE entry
     * reported as granted, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 200){

            // permissions and grantResults are parallel arrays, so the same index pairs a
            // permission with its result.
            for(int index = 0; index < permissions.length; index++) {
                String permission = permissions[index];
                int grantResult = grantResults[index];

                //check for read external storage permission
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResult == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // intent type to filter application based on which images can be selected
                    intent.setType("image/*");
                    profileImgResultLauncher.launch(Intent.createChooser(intent, "Select Profile Image"));

                }
            }

            //end for
        }//end if statment

    }


    //get image file extension
    private String getFileExtension(Uri uri){
        // The MIME type is read from the content resolver and mapped to an extension, e.g.
        // "image/png" gives "png". The result is null when the type has no mapping.
        ContentResolver contentResolver = getActivity().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(contentResolver.getType(uri));
    }

    /**
     * Starts an asynchronous load and does nothing without a context. mInterstitialAd is set only
     * in onAdLoaded, so until the load finishes the add-account click opens the sell screen
     * directly.
     */
    private void loadInterstitialAd(){
        //create ad request
        AdRequest adRequestInt = new AdRequest.Builder().build();

        if(getContext() != null) {

            InterstitialAd.load(getContext(), "ca-app-pub-0000000000000000/0000000000", adRequestInt, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.i("TAG", loadAdError.getMessage());
                    // A failed load leaves no ad, and the next add-account click starts another
                    // load.
                    mInterstitialAd = null;
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);

                    // The loaded ad waits here until the add-account click shows it.
                    mInterstitialAd = interstitialAd;
                    Log.i("TAG", "onAdLoaded");
                }
            });


        }
    }

    /**
     * Shows the loaded ad when an activity is attached; with no ad loaded, it starts a load
     * instead.
     */
    private void showInterstitialAd(){

        if(mInterstitialAd != null) {
            if (getActivity() != null) {
                mInterstitialAd.show(getActivity());

            }
        } else {
            loadInterstitialAd();
        }

    }

    /**
     * Detaches the live accounts listener so later snapshots no longer touch the views of a
     * destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both are null when the signed-in branch never ran, so there is nothing to remove.
        if(pbgAccountsRef != null && pbgAccountsListener != null) {
            pbgAccountsRef.removeEventListener(pbgAccountsListener);
        }
    }
}
