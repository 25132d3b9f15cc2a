/*
 * Runs the app's main screen: a side drawer, a bottom bar with four items and a centre store
 * button, and one fragment container in which each screen's fragment is added once and then only
 * hidden or shown. onCreate sets things up in order: it starts a background network check, runs a
 * remote-config version check that can raise a blocking update dialog, loads an ad, shows the
 * first-run drawer hint and fills the drawer header for a signed-in user, and adds the store
 * fragment last. Every screen switch calls hideAllFragmentsFirst, then adds the fragment if its
 * field is still null or passes the held instance to showActiveFragment. For a signed-in,
 * registered user, onResume attaches realtime listeners that count unread notifications and system
 * messages into bar badges at indexes 2 and 3, and onDestroy detaches them.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;
import com.solvilix.android.pbgaccountsstorepas.Fragments.AboutPasFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.ContactPasCeoFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.NotificationsFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.PasStoreFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.PasSupportFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.PasSystemMessagesFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.ProfileFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.SearchFragment;
import com.solvilix.android.pbgaccountsstorepas.Fragments.SocialMediaFragment;
import com.solvilix.android.pbgaccountsstorepas.Model.Notification;
import com.solvilix.android.pbgaccountsstorepas.Model.PasSystemMessage;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Registered in onCreate as the drawer's item listener, so every drawer tap goes through
 * onNavigationItemSelected. The fragment fields act as a cache: null means that screen has not
 * been opened in this instance yet.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    //Main Fragments
    public Fragment currentlyActiveFragment;
    /**
     * Each fragment field stays null until its screen is first opened; after that the same
     * instance is kept and only hidden or shown, so its views and state survive switching between
     * screens.
     */
    public ProfileFragment profileFragment;
    public SearchFragment searchFragment;
    public PasStoreFragment storeFragment;
    public NotificationsFragment notificationsFragment;
    public PasSystemMessagesFragment messagesFragment;
    public PasSupportFragment supportFragment;
    public SocialMediaFragment socialMediaFragment;
    public AboutPasFragment aboutPasFragment;
    public ContactPasCeoFragment contactPasCeoFragment;
    //Side navigation menu objects
    public NavigationView sideNavigation;
    public DrawerLayout drawerLayout;
    public  Toolbar toolbar;
    /**
     * Created in onCreate; onPostCreate syncs it only when it is non-null.
     */
    public ActionBarDrawerToggle toggle;
    //User objects
    public FirebaseAuth mainAuth;
    /**
     * Read from the registerCompletePrefs flag in onCreate and again on every onResume; only
     * together with a non-null current user does it count the user as signed in. It is boxed, so
     * most checks test it for null before unboxing it.
     */
    private Boolean isRegistrationCompletedOrLoginSuccessful;
    /**
     * Assigned only on the signed-in path of onCreate, and written only by the user listener
     * there.
     */
    private TextView sideUserName;
    private ImageView sideProfileImage;
    //Bottom Space Navigation Bar
    public SpaceNavigationView spaceNavigationView;
    //Other objects
    public Fragment selectorFragment;
    /**
     * The foreground drawable's alpha works as the dim layer behind the first-run drawer hint: 220
     * dims the screen and 0 clears it.
     */
    public FrameLayout fragmentContainer;
    public ConstraintLayout mainActivityConstraint;
    /**
     * The hint overlay; it is visible only on the launch that first stores the isSideMenuDragged
     * flag, until the drawer is opened.
     */
    private RelativeLayout dragScreenLayout;
    /**
     * Stays null unless this instance started the hint animation, which is why every cancel and
     * reset is guarded by a null check.
     */
    private Animation animSlide;

    //Ads
    public AdView adView;

    //Database
    private DatabaseReference userRef, notificationRef, messageRef;
    /**
     * Each listener is kept together with its reference so that exact listener can be removed
     * again; null means nothing has been attached yet.
     */
    private ValueEventListener notificationListener = null, userListener = null, messageListener = null;
    /**
     * Both counts are reset to zero at the start of each data change, so they reflect the latest
     * snapshot rather than adding up over callbacks.
     */
    private int notificationsNumberToShow = 0, systemMessagesNumberToShow = 0;

    //Check Internet Access
    public volatile boolean isInternetAccess = false;
    /**
     * isInternetAccess above is volatile because the check thread writes it while the main thread
     * reads it. This field is replaced by every call to isInternetWorking; onCreate hands the
     * first thread to the no-internet wait.
     */
    private Thread internetCheck; // the latest internet check

    //Firebase Remote Configs
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Holds the last dialog built by showVersionUpdateDialog, so a later fetch that finds the
     * version current can dismiss it.
     */
    private AlertDialog updateDialg;


    /**
     * The order matters: views are found before listeners use them, restored fragments are removed
     * before any new ones are added, and the store fragment is added last so it is the single
     * visible screen when the activity appears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set App Theme before anything else happens in the Activity
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        //Set content view to the layout of this Activity
        setContentView(R.layout.activity_main);

        //Check if there is Internet connection in a new Thread
        isInternetWorking();

        //Main Activity objects
        mainActivityConstraint = findViewById(R.id.main_activity_constraint_layout);
        //Bottom Navigation components
        spaceNavigationView = findViewById(R.id.bottom_space_navigation);
        //Side Navigation component
        sideNavigation = findViewById(R.id.drawer_side_nav);
        // Index 0 is the drawer's first header view; the profile image and, on the signed-in path,
        // the user name are looked up inside it.
        View headerView = sideNavigation.getHeaderView(0);
        sideProfileImage = headerView.findViewById(R.id.sideNav_profileImage);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        //Selection objects
        dragScreenLayout = findViewById(R.id.drag_screen_layout);
        fragmentContainer = findViewById(R.id.fragment_container);
        fragmentContainer.getForeground().setAlpha(0);  //Make the background without shadow
        //Set the Ads
        adView = findViewById(R.id.main_banner_ad_view);
        //Check if user registration or login is successful
        isRegistrationCompletedOrLoginSuccessful = getSharedPreferences("registerCompletePrefs",MODE_PRIVATE).getBoolean("isRegistrationSuccessful",false);

        //If there is still no Internet access after 5 seconds open the no Internet screen
        NoInternetAccess.afterCheck(internetCheck, new Handler(), ()->{
            // Runs once on the main thread 5 s after onCreate, or later when the background check
            // in isInternetWorking is still running then (it can wait up to 10 s to connect), and
            // reads the flag that the check sets.
            if(!isInternetAccess){
                // Starts the no-internet screen on top of this one without finishing it, so this
                // activity stays below it in the back stack.
                Intent intent = new Intent(MainActivity.this,NoInternetAccess.class);
                startActivity(intent);
            }
        },5000);

        //Check for app version update
        HashMap<String, Object> appVersionUpdateMap = new HashMap<>();
        // The default for new_version_code is the installed code itself, so until a fetch succeeds
        // the comparison finds nothing newer: with version 12 installed, the default "12" gives
        // 12.0 > 12.0, which is false.
        appVersionUpdateMap.put("new_version_code", String.valueOf(getVersionCode()));
        //firebaseRemoteConfig
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A 10-second minimum fetch interval lets nearly every launch fetch fresh values instead
        // of reusing the cached ones.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10)
                .build();
        //Set Config Settings
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // Both settings calls are asynchronous and are not awaited before fetchAndActivate is
        // called.
        firebaseRemoteConfig.setDefaultsAsync(appVersionUpdateMap);
        //Now fetch the data
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            // A failed fetch does nothing, so the flag stored by an earlier run stays in force
            // until a later fetch succeeds.
            if(task.isSuccessful()){
                //Get the newest version code from RemoteConfig and the current one of the app
                String pasNewVersionValue = firebaseRemoteConfig.getString("new_version_code");
                // Both codes are parsed as floats: a remote "13" against installed 12 gives 13.0 >
                // 12.0, so the flag is stored as true and the dialog is shown.
                String pasCurrentVersionValue = String.valueOf(getVersionCode());

                SharedPreferences appVersionUpdatePrefs = getSharedPreferences("appVersionUpdatePrefs",MODE_PRIVATE);
                //Compare the two values to see if the version code is updated in do the updates
                if(Float.parseFloat(pasNewVersionValue) > Float.parseFloat(pasCurrentVersionValue)){
                    // Storing the result lets the next launch show the dialog at once, before its
                    // own asynchronous fetch has finished.
                    appVersionUpdatePrefs.edit().putBoolean("isOldVersionDetected",true).apply();
                    showVersionUpdateDialog();
                }else{
                    appVersionUpdatePrefs.edit().putBoolean("isOldVersionDetected",false).apply();
                    //This version is current: close the dialog that a stored old result showed
                    if(updateDialg != null){
                        updateDialg.dismiss();
                    }
                }
            }
        });
        // This check reads the result stored by an earlier launch and runs before the fetch above
        // completes; if that fetch then finds the version current, its listener dismisses the
        // dialog shown here.
        if(getSharedPreferences("appVersionUpdatePrefs",MODE_PRIVATE).getBoolean("isOldVersionDetected",false)){
            showVersionUpdateDialog();
        }

        //Instantiate the mobile Ads
        MobileAds.initialize(MainActivity.this, initializationStatus -> {});
        //Create the ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        //Call the ad view component to start fetching the Ad
        adView.loadAd(adRequest);

        //Mark the profile fragment as initializing for the first time
        getSharedPreferences("userProfilePrefs",MODE_PRIVATE).edit().putBoolean("isFirstProfileFragmentIntialize",true).apply();

        //User
        mainAuth = FirebaseAuth.getInstance();

        // These extras are set by whichever screen started this activity after an upload; the
        // dialog has no buttons, so the user closes it by cancelling.
        if(getIntent().getExtras() != null) {
            // getBoolean returns false when the key is absent, so only an explicit true shows the
            // upload dialog.
            if (getIntent().getExtras().getBoolean("account_uploaded_successfully")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.successful_upload)
                        .setMessage(R.string.account_upload_note)
                        .setIcon(R.drawable.helmet)
                        .show();
            }
        }

        //Check to see if the dragging icon should show
        SharedPreferences sideMenuPrefs = getSharedPreferences("sideMenuPrefs",MODE_PRIVATE);
        // The flag is stored as true the moment the hint is shown, so the hint appears on one
        // launch only, even if the drawer is never opened.
        if(!sideMenuPrefs.getBoolean("isSideMenuDragged",false)){
            sideMenuPrefs.edit().putBoolean("isSideMenuDragged",true).apply();
            fragmentContainer.getForeground().setAlpha(220);    //Dim background
            dragScreenLayout.setVisibility(View.VISIBLE);   //show the icon
            //Start animation here
            animSlide = AnimationUtils.loadAnimation(MainActivity.this,R.anim.left_to_right);  //load animation from left to right
            dragScreenLayout.startAnimation(animSlide);
        }else{
            // On a new instance animSlide is still null here, so only the visibility and alpha
            // resets take effect in this branch.
            dragScreenLayout.clearAnimation();
            if(animSlide != null){
                animSlide.cancel();
                animSlide.reset();
            }
            dragScreenLayout.setVisibility(View.GONE);
            fragmentContainer.getForeground().setAlpha(0);
        }

        //Check to see if the user is logged in
        if((mainAuth.getCurrentUser()!=null) && (isRegistrationCompletedOrLoginSuccessful!=null) && (isRegistrationCompletedOrLoginSuccessful)){
            // The signed-in path needs both a current account and the stored registration flag; an
            // anonymous or half-registered account takes the else branch and is offered the login
            // item.
            sideNavigation.getMenu().findItem(R.id.drawer_nav_logout).setVisible(true);
            sideNavigation.getMenu().findItem(R.id.drawer_nav_login).setVisible(false);
            sideUserName = headerView.findViewById(R.id.sideNav_username);
            // Listens at Users/<uid> for as long as the activity lives; onDestroy removes this
            // listener.
            userRef = FirebaseDatabase.getInstance().getReference()
                    .child("Users")
                    .child(mainAuth.getCurrentUser().getUid());
            // Runs once with the current data and again on every change to the user record,
            // refreshing the drawer header each time.
            userListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    //Try to read the value as a User object
                    User user = snapshot.getValue(User.class);
                    // A missing record clears the stored registration flag, so the next resume or
                    // launch treats this account as not registered; the header keeps whatever it
                    // already shows.
                    if(user == null){
                        //No user data, so mark the registration as not completed
                        getSharedPreferences("registerCompletePrefs",MODE_PRIVATE).edit().putBoolean("isRegistrationSuccessful",false).apply();
                    }else {
                        if (user.getUsername() != null) {
                            sideUserName.setText(user.getUsername());
                        }
                        if ((user.getProfileImageUrl() != null) && (!TextUtils.isEmpty(user.getProfileImageUrl()))) {
                            // The first attempt uses the offline policy, which loads only from
                            // Picasso's cache; if the image is not cached, onError repeats the
                            // load with the network allowed.
                            Picasso.get()
                                    .load(user.getProfileImageUrl())
                                    .placeholder(R.drawable.user_profile_img_3)
                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                    .into(sideProfileImage, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            // The second attempt drops the offline policy, so an
                                            // uncached image is downloaded and shown.
                                            Picasso.get()
                                                    .load(user.getProfileImageUrl())
                                                    .placeholder(R.drawable.user_profile_img_3)
                                                    .into(sideProfileImage);
                                        }
                                    });
                        } else {
                            // With no image address the bundled default picture is shown instead.
                            sideProfileImage.setImageResource(R.drawable.user_profile_img_3);
                        }
                    }
                }
                // Database errors are ignored here; the header keeps its current content.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            };
            userRef.addValueEventListener(userListener);
        } else {
            //Sign in anonymously when there is no user at all
            if(mainAuth.getCurrentUser() == null){
                // Anonymous sign-in is started without waiting for its result. An existing but
                // unregistered account is left signed in, and only the drawer items change.
                mainAuth.signInAnonymously();
            }

            sideNavigation.getMenu().findItem(R.id.drawer_nav_logout).setVisible(false);
            sideNavigation.getMenu().findItem(R.id.drawer_nav_login).setVisible(true);
        }
        // Raises the drawer view above its siblings in the layout so it draws on top and gets
        // touches first.
        sideNavigation.bringToFront();

        //SideNavMenu and menus
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            // Opening the drawer once retires the first-run hint: the flag is stored, then the
            // overlay, its animation and the dim layer are all cleared.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSharedPreferences("sideMenuPrefs",MODE_PRIVATE).edit().putBoolean("isSideMenuDragged",true).apply();
                //Drag icon from side menu opening
                dragScreenLayout.clearAnimation();
                if(animSlide != null){
                    animSlide.cancel();
                    animSlide.reset();
                }
                dragScreenLayout.setVisibility(View.GONE);
                fragmentContainer.getForeground().setAlpha(0);
            }
        };
        // Tints the toggle's arrow icon with the accent colour.
        toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this,R.color.colorAccent));
        // Registering the toggle as a drawer listener is what lets it animate its icon and run the
        // onDrawerOpened override above.
        drawerLayout.addDrawerListener(toggle);
        //Set the side navigation item listener
        sideNavigation.setNavigationItemSelectedListener(this);

        //Configure Bottom Navigation
        spaceNavigationView.setSpaceBackgroundColor(ContextCompat.getColor(this,R.color.colorWhite));
        //This should activate the save and get back the previous selected item in the navigation bar
        spaceNavigationView.initWithSaveInstanceState(savedInstanceState);
        // Makes the centre store button selectable, so it can be highlighted like a regular item.
        spaceNavigationView.setCentreButtonSelectable(true);
        // Items are added in order, which fixes the indexes used below: 0 profile, 1 search, 2
        // notifications, 3 messages; onItemClick and the badge calls depend on these numbers.
        spaceNavigationView.addSpaceItem(new SpaceItem("",R.drawable.ic_baseline_person_pin_24));
        spaceNavigationView.addSpaceItem(new SpaceItem("",R.drawable.ic_baseline_search_24));
        spaceNavigationView.addSpaceItem(new SpaceItem("",R.drawable.ic_baseline_notifications_24));
        spaceNavigationView.addSpaceItem(new SpaceItem("",R.drawable.ic_baseline_mail_24));
        spaceNavigationView.setCentreButtonIcon(R.drawable.ic_baseline_store_24);
        spaceNavigationView.setCentreButtonColor(ContextCompat.getColor(this,R.color.colorAccent));
        spaceNavigationView.setInActiveCentreButtonIconColor(ContextCompat.getColor(this,R.color.colorWhite));
        spaceNavigationView.setCentreButtonIconColorFilterEnabled(false);
        spaceNavigationView.setActiveCentreButtonBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
        // The centre store button starts selected, matching the store fragment that is added at
        // the end of onCreate.
        spaceNavigationView.setCentreButtonSelected();

        // All items have empty labels, so only the icons are shown.
        spaceNavigationView.showIconOnly();

        //Bottom Navigation Click of fragments
        spaceNavigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            // Follows the same hide-then-add-or-show pattern as the bar items; among the bar
            // buttons, only the profile item makes the toolbar visible.
            @Override
            public void onCentreButtonClick() {
                //Hide the toolbar
                toolbar.setVisibility(View.GONE);
                //First hide all the fragments
                hideAllFragmentsFirst();
                //Then open the fragment
                if(storeFragment == null){
                    // This path adds the fragment directly, without calling showActiveFragment, so
                    // currentlyActiveFragment is not updated here.
                    storeFragment = new PasStoreFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container,storeFragment,"store")
                            .commitAllowingStateLoss();
                }else{
                    //Since the fragment already exist and is Already called so just show it
                    showActiveFragment(storeFragment);
                }
            }

            // Each bar tap first clears any drawer selection and then switches on the fixed item
            // index set when the items were added.
            @Override
            public void onItemClick(int itemIndex, String itemName) {
                //Need to close first any sideNavigation item that is active (Bold and/or blue-ish)
                for(int index=0;index<sideNavigation.getMenu().size();index++){
                    // Unchecks every drawer entry so none stays highlighted while a bar screen is
                    // showing.
                    sideNavigation.getMenu().getItem(index).setChecked(false);
                }

                switch (itemIndex){
                    case 0:
                        // Case 0 hides first, then adds or shows the profile screen, then shows
                        // the toolbar.
                        hideAllFragmentsFirst();
                        if(profileFragment == null) {
                            profileFragment = new ProfileFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, profileFragment, "profile")
                                    .commitAllowingStateLoss();
                        }else{
                            //Since the fragment already exist and is Already called so just show it
                            showActiveFragment(profileFragment);
                        }
                        toolbar.setVisibility(View.VISIBLE);    //The toolbar does not belong to the fragment but to the main activity
                        break;
                    case 1:
                        //Open Search fragment
                        toolbar.setVisibility(View.GONE);
                        //First hide all the fragments
                        hideAllFragmentsFirst();
                        //Then open the fragment
                        if(searchFragment == null) {
                            searchFragment = new SearchFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, searchFragment, "search")
                                    .commitAllowingStateLoss();
                        }else{
                            //Since the fragment already exist and is Already called so just show it
                            showActiveFragment(searchFragment);
                        }
                        break;
                    case 2:
                        //Open notification fragment
                        toolbar.setVisibility(View.GONE);
                        //First hide all the fragments
                        hideAllFragmentsFirst();
                        //Then open the fragment
                        if(notificationsFragment == null) {
                            notificationsFragment = new NotificationsFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, notificationsFragment, "notifications")
                                    .commitAllowingStateLoss();
                        }else{
                            //Since the fragment already exist and is Already called so just show it
                            showActiveFragment(notificationsFragment);
                        }

                        // Marking items as read needs a registered user; an anonymous user sees
                        // the screen, but nothing is written.
                        if((mainAuth.getCurrentUser() != null) && (isRegistrationCompletedOrLoginSuccessful!=null) && (isRegistrationCompletedOrLoginSuccessful)){
                            //Set all notifications as read
                            setAllPurchaseNotificationsToRead();
                        }
                        break;
                    case 3:
                        //Open PAS system messages fragment
                        toolbar.setVisibility(View.GONE);
                        //First hide all the fragments
                        hideAllFragmentsFirst();
                        //Then open the fragment
                        if(messagesFragment == null) {
                            messagesFragment = new PasSystemMessagesFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, messagesFragment, "messages")
                                    .commitAllowingStateLoss();
                        }else{
                            //Since the fragment already exist and is Already called so just show it
                            showActiveFragment(messagesFragment);
                        }

                        // Same rule as for notifications: the messages are marked read only for a
                        // signed-in, registered user.
                        if((mainAuth.getCurrentUser() != null) && (isRegistrationCompletedOrLoginSuccessful!=null) && (isRegistrationCompletedOrLoginSuccessful)){
                            //Set all pas system messages as read
                            setAllPasSystemMessagesToRead();
                        }
                        break;
                }
            }

            // Tapping the item that is already selected does nothing.
            @Override
            public void onItemReselected(int itemIndex, String itemName) {

            }
        });

        // Starts with the toolbar hidden because the store screen is shown first.
        toolbar.setVisibility(View.GONE);
        //A recreated activity gets back the old fragments, which no field holds: remove them
        if(savedInstanceState != null){
            // commitNow removes each restored fragment right away, before the new store fragment
            // is added, so old copies do not stay stacked in the container.
            for(Fragment restoredFragment : getSupportFragmentManager().getFragments()){
                getSupportFragmentManager().beginTransaction().remove(restoredFragment).commitNow();
            }
        }
        //First hide all the fragments
        hideAllFragmentsFirst();
        // On a new instance every fragment field is still null at this point, so the hide above
        // does nothing and a new store fragment is created here.
        if(storeFragment == null){
            storeFragment = new PasStoreFragment();
        }
        //Pass on the database id of the pubg account to scroll to in the store fragment
        if(getIntent().getExtras() != null && getIntent().getExtras().getString("databaseIdOfPubgAccountToBeScrolledTo") != null){
            String databaseId = getIntent().getExtras().getString("databaseIdOfPubgAccountToBeScrolledTo");
            Bundle args = new Bundle();
            args.putString("pubgAccDatabaseId",databaseId);
            storeFragment.setArguments(args);
        }

        // commitAllowingStateLoss lets the add go through even after state has been saved, at the
        // cost of that change not being restored.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,storeFragment,"store")
                .commitAllowingStateLoss();
    }

    /**
     * Calling syncState after the restore step makes the toggle icon match whether the drawer is
     * open or closed.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(toggle != null){
            toggle.syncState();
        }
    }

    /**
     * Returns the installed versionCode; if the package lookup fails, the exception is only
     * logged.
     */
    public int getVersionCode() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("LOG", "NameNotFoundException " + e.getMessage());
        }
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        // The fallback of 1 keeps the comparison in onCreate working: any remote code above 1 then
        // counts as newer.
        return 1;
    }


    /**
     * The item id is tested by separate if blocks rather than else-if, and at most one of them
     * matches; afterwards the item is checked and the drawer closed. Returning true keeps the item
     * shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        //For the login
        if(item.getItemId() == R.id.drawer_nav_login){
            //Go to the login screen
            Intent intent = new Intent(MainActivity.this, registration_and_login_screen.class);
            startActivity(intent);
        }

        //For the settings
        if(item.getItemId() == R.id.drawer_nav_settings){
            // Only a signed-in account with the stored registration flag can open the settings
            // screen, and the user's id is passed to it.
            if(mainAuth.getCurrentUser() != null && (isRegistrationCompletedOrLoginSuccessful)){
                //Open the account settings of the current user
                Intent intent = new Intent(MainActivity.this, AccountSettings.class);
                intent.putExtra("currentPasUserId",mainAuth.getCurrentUser().getUid());
                startActivity(intent);
            }else{
                //User need to be logged first to see settings
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.login_first), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();

                //Instantiate the Snackbar
                Snackbar snackbar = Snackbar.make(mainActivityConstraint,"",Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.login), v -> {
                            //Call for LoginActivity
                            Intent intent = new Intent(MainActivity.this, registration_and_login_screen.class);
                            startActivity(intent);
                        })
                        .setActionTextColor(ContextCompat.getColor(MainActivity.this,R.color.colorGreen));
                snackbar.show();
            }
        }

        //For the logout - It will be hidden for users that are not logged in
        if(item.getItemId() == R.id.drawer_nav_logout){
            // The progress dialog stays up for the fixed 3-second delay below; that wait is not
            // tied to any callback.
            ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.signing_out));
            progressDialog.show();
            //Empty the registration and login from shared preferences
            getSharedPreferences("registerCompletePrefs",MODE_PRIVATE).edit().putBoolean("isRegistrationSuccessful",false).apply();

            //Sign out from account
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Signs out through the shared instance, the same one that mainAuth holds.
            firebaseAuth.signOut();

            // After 3 seconds the dialog is dismissed and the login screen is started in a fresh
            // task.
            new Handler().postDelayed(() -> {
                progressDialog.dismiss();
                //Call for LoginActivity
                Intent intent = new Intent(MainActivity.this, registration_and_login_screen.class);
                //Start the login screen in a fresh task so Main Activity does not re-appear
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Finishing with finishAndRemoveTask also removes this activity's task from
                // recents, so the user cannot come back to this screen.
                finishAndRemoveTask();
            },3000);
        }

        //For the support section
        if(item.getItemId() == R.id.drawer_nav_support){

            // Drawer screens use the same hide-then-add-or-show pattern but leave the toolbar as
            // it was.
            hideAllFragmentsFirst();
            if(supportFragment == null){
                supportFragment = new PasSupportFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, supportFragment, "support")
                        .commitAllowingStateLoss();
            }else{
                showActiveFragment(supportFragment);
            }
        }

        //For the about PAS section
        if(item.getItemId() == R.id.drawer_nav_about_pas){
            hideAllFragmentsFirst();
            if(aboutPasFragment == null){
                aboutPasFragment = new AboutPasFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, aboutPasFragment, "about")
                        .commitAllowingStateLoss();
            }else{
                showActiveFragment(aboutPasFragment);
            }
        }

        //For the contact PAS CEO section
        if(item.getItemId() == R.id.drawer_nav_contact_ceo){
            hideAllFragmentsFirst();
            if(contactPasCeoFragment == null){
                contactPasCeoFragment = new ContactPasCeoFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, contactPasCeoFragment, "ceo")
                        .commitAllowingStateLoss();
            }else{
                showActiveFragment(contactPasCeoFragment);
            }
        }

        //For the Social media
        if(item.getItemId() == R.id.drawer_nav_social_media){
            hideAllFragmentsFirst();

            if(socialMediaFragment == null){
                socialMediaFragment = new SocialMediaFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, socialMediaFragment, "social")
                        .commitAllowingStateLoss();
            }else{
                showActiveFragment(socialMediaFragment);
            }
        }

        //For rate us section
        if(item.getItemId() == R.id.drawer_nav_rate_us){
            //Go to PAS play store
            try {
                // Tries the store app first; when no app handles that address,
                // ActivityNotFoundException makes it open the store page in a browser instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvilix.android.pbgaccountsstorepas")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solvilix.android.pbgaccountsstorepas")));
            }
        }

        //Set the selected item in Drawer Navigation selected
        item.setChecked(true);

        // Closes the drawer after any item, including the login and rate items that start another
        // screen.
        if(drawerLayout != null){
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Back first closes an open drawer; only when the drawer is already closed does the default
     * back handling run.
     */
    @Override
    public void onBackPressed() {
        if(drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Setting the profile flag true on stop means the next resume sees it true until onResume sets
     * it false.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //When this Activity stop set the value to true so the fragments will be initialized
        getSharedPreferences("userProfilePrefs",MODE_PRIVATE).edit().putBoolean("isFirstProfileFragmentIntialize",true).apply();
    }

    /**
     * Runs after onCreate and again on every return to this screen: it restarts the network check,
     * rereads the registration flag and, for a registered user, reattaches the badge counters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Check Internet Access AGAIN
        isInternetWorking();
        //Needed to unpress the menu item
        if(sideNavigation!=null){
            // Clears the drawer selection that onNavigationItemSelected left checked before
            // another screen opened.
            for(int index=0;index<sideNavigation.getMenu().size();index++){
                sideNavigation.getMenu().getItem(index).setChecked(false);
            }
        }

        // Rereading the flag picks up a login or logout done in another screen.
        isRegistrationCompletedOrLoginSuccessful = getSharedPreferences("registerCompletePrefs",MODE_PRIVATE).getBoolean("isRegistrationSuccessful",false);

        // The profile flag is true from onCreate or the last onStop until this point, then false
        // while the activity is resumed.
        getSharedPreferences("userProfilePrefs",MODE_PRIVATE).edit().putBoolean("isFirstProfileFragmentIntialize",false).apply();

        // The posted task is not cancelled if the activity stops within the 3 seconds. Each count
        // method removes its previous listener first, so repeated resumes leave a single listener
        // per node.
        if((mainAuth.getCurrentUser() != null) && (isRegistrationCompletedOrLoginSuccessful!=null) && (isRegistrationCompletedOrLoginSuccessful)){
            //To display the notification bell in Navigation Bar for purchased pubg accounts, after a delay
            new Handler().postDelayed(()->{
                countPurchaseNotificationsFromDatabase();
                //To display the messages in Navigation Bar for PAS system messages
                countPasSystemMessagesFromDatabase();
            },3000);
        }
    }

    /**
     * Only an ACTION_DOWN outside a focused EditText's visible rectangle hides the keyboard and
     * clears focus; the event is always passed on, so the touched view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if(getCurrentFocus() != null){
                View view = getCurrentFocus();
                if(view instanceof EditText){
                    Rect outRect = new Rect();
                    view.getGlobalVisibleRect(outRect);

                    //Hide the keyboard when touching outside of the focused text field
                    if(!outRect.contains((int)ev.getRawX(),(int)ev.getRawY())){
                        InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(MainActivity.this.INPUT_METHOD_SERVICE);
                        // Hides the keyboard using the window token of the view that currently has
                        // focus.
                        inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                        view.clearFocus();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Used by other screens to highlight the store button again; it does nothing until onCreate
     * has found the bar.
     */
    public void setBottomSpaceNavigationViewCentreItemSelected(){
        if(spaceNavigationView!=null) {
            spaceNavigationView.setCentreButtonSelected();
        }
    }

    /**
     * Lets fragments hide the toolbar; it does nothing while the field is null.
     */
    public void hideSideNavigationToolbar(){
        if(toolbar!=null){
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches a realtime listener at Notifications/<uid> that recounts unread entries on every
     * change and updates the badge at bar index 2.
     */
    public void countPurchaseNotificationsFromDatabase() {
        //Each resume calls this again, so the listener of the last call goes first
        if (notificationRef != null && notificationListener != null) {
            notificationRef.removeEventListener(notificationListener);
        }
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            notificationRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("Notifications")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            notificationListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    notificationsNumberToShow = 0;
                    //Get notificationId references
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        for (DataSnapshot snapshot2 : snapshot1.getChildren()) {
                            if (snapshot2.exists()) {
                                Notification notification = snapshot2.getValue(Notification.class);
                                if ((notification != null) && (notification.getStatus() != null)) {
                                    if (notification.getStatus().equals("not read")) {
                                        notificationsNumberToShow++;
                                    }
                                }
                            }
                        }
                    }
                    // A count of zero hides the badge instead of showing 0.
                    if (notificationsNumberToShow > 0) {
                        spaceNavigationView.showBadgeAtIndex(2, notificationsNumberToShow, ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                    } else {
                        spaceNavigationView.hideBadgeAtIndex(2);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            // The listener stays attached until the next call to this method or onDestroy.
            notificationRef.addValueEventListener(notificationListener);
        }
    }

    /**
     * Reads the user's notifications once and writes status "read" into every second-level entry;
     * updateChildren changes only that field. The badge is hidden right away without waiting for
     * the writes, and an attached count listener then sees the changes and recounts.
     */
    public void setAllPurchaseNotificationsToRead(){
        HashMap<String,Object> notificationHashMap = new HashMap<>();
        notificationHashMap.put("status","read");
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("Notifications")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // A missing or empty node writes nothing and leaves the badge as it
                            // is.
                            if (snapshot.exists()) {
                                for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                                    for (DataSnapshot snapshot2 : snapshot1.getChildren()) {
                                        // Keys are checked before use because each one becomes
                                        // part of the write path.
                                        if ((snapshot1.getKey() != null) && (snapshot2.getKey() != null)) {
                                            FirebaseDatabase.getInstance()
                                                    .getReference()
                                                    .child("Notifications")
                                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                    .child(snapshot1.getKey())
                                                    .child(snapshot2.getKey())
                                                    .updateChildren(notificationHashMap);
                                        }
                                    }
                                }
                                //Hide the notification bell in navigation bar
                                spaceNavigationView.hideBadgeAtIndex(2);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        }
    }

    /**
     * Same pattern as the notification counter, but with one level fewer: each message sits
     * directly under PAS System Messages/<uid>, and the badge is at index 3. For example, three
     * messages with two of them "not read" give a badge of 2.
     */
    public void countPasSystemMessagesFromDatabase() {
        //Each resume calls this again, so the listener of the last call goes first
        if (messageRef != null && messageListener != null) {
            messageRef.removeEventListener(messageListener);
        }
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            messageRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("PAS System Messages")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            messageListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    systemMessagesNumberToShow = 0;
                    //Count the unread messages
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        if (snapshot1.exists()) {
                            PasSystemMessage pasSystemMessage = snapshot1.getValue(PasSystemMessage.class);
                            if ((pasSystemMessage != null) && (pasSystemMessage.getStatus() != null)) {
                                if (pasSystemMessage.getStatus().equals("not read")) {
                                    systemMessagesNumberToShow++;
                                }
                            }
                        }
                    }
                    // As with notifications, a zero count hides the badge.
                    if (systemMessagesNumberToShow > 0) {
                        spaceNavigationView.showBadgeAtIndex(3, systemMessagesNumberToShow, ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                    } else {
                        spaceNavigationView.hideBadgeAtIndex(3);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            // The listener stays attached until the next call to this method or onDestroy.
            messageRef.addValueEventListener(messageListener);
        }
    }

    /**
     * Reads the messages once and sets status "read" on each direct child, then hides the badge at
     * index 3 without waiting for the writes.
     */
    public void setAllPasSystemMessagesToRead(){
        HashMap<String,Object> messageHashMap = new HashMap<>();
        messageHashMap.put("status","read");
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("PAS System Messages")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                                        if (snapshot1.getKey() != null) {
                                            FirebaseDatabase.getInstance()
                                                    .getReference()
                                                    .child("PAS System Messages")
                                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                    .child(snapshot1.getKey())
                                                    .updateChildren(messageHashMap);
                                        }
                                }
                                //Hide the messages badge in navigation bar
                                spaceNavigationView.hideBadgeAtIndex(3);
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        }
    }

    /**
     * Starts a background thread that requests a web page and sets isInternetAccess true only on
     * an HTTP 200 response. Any other response code leaves the flag as it was, and an IOException
     * sets it false.
     */
    public void isInternetWorking(){
        internetCheck = new Thread(() -> {
            try {
                URL url = new URL("https://www.google.com");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // 10000 ms connect timeout, which is longer than the 5000 ms wait posted in
                // onCreate; that wait goes on until this check ends.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.connect();
                // getResponseCode waits for the response, so this line runs only after the server
                // answers or the connection fails.
                if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                isInternetAccess = false;
            }
        });
        // The thread runs on its own; nothing here joins it, and the flag is read later by the
        // wait set up in onCreate.
        internetCheck.start();
    }

    /**
     * Builds a dialog that cannot be cancelled and has only an update button, so the only ways out
     * are the button or the dismissal from a successful fetch in onCreate. The button opens the
     * store and finishAffinity closes this task's activities.
     */
    private void showVersionUpdateDialog(){
        updateDialg = new AlertDialog.Builder(MainActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.update_pas_app))
                .setMessage(getString(R.string.pas_update_msg))
                .setPositiveButton(getString(R.string.update), (dialog, which) -> {
                    try{
                        // Tries the store app first and falls back to the web page when no app
                        // handles the address.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvilix.android.pbgaccountsstorepas")));
                        finishAffinity();
                    }catch (android.content.ActivityNotFoundException anfe){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solvilix.android.pbgaccountsstorepas")));
                        finishAffinity();
                    }
                })
                .show();
    }

    /**
     * Detaches all three realtime listeners so they stop calling into this activity's views once
     * it is gone; each one is removed only if it was attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //When this Activity is destroyed set the value to true so the fragments will be initialized
        getSharedPreferences("userProfilePrefs",MODE_PRIVATE).edit().putBoolean("isFirstProfileFragmentIntialize",true).apply();
        // userListener exists only if onCreate took the signed-in path.
        if (userRef!=null && userListener !=null) {
            userRef.removeEventListener(userListener);
        }
        if(notificationRef != null && notificationListener!=null){
            notificationRef.removeEventListener(notificationListener);
        }
        if(messageRef != null && messageListener!=null){
            messageRef.removeEventListener(messageListener);
        }
    }

    /**
     * Uses commit rather than commitAllowingStateLoss, so it must be called before the activity's
     * state is saved or the commit throws.
     */
    public void openProfileFragment(){
        hideAllFragmentsFirst();
        if(profileFragment == null) {
            profileFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,profileFragment,"profile")
                    .commit();
        }else{
            showActiveFragment(profileFragment);
        }
    }

    /**
     * Like openProfileFragment, this uses commit and has the same requirement about saved state.
     */
    public void openStoreFragment(){
        hideAllFragmentsFirst();
        if(storeFragment == null){
            storeFragment = new PasStoreFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,storeFragment,"store")
                    .commit();
        }else{
            showActiveFragment(storeFragment);
        }
    }

    /**
     * Both branches give the fragment a fromStore argument with the string value "true"; an
     * existing instance has its arguments replaced before it is shown.
     */
    public void openSocialMediaFragmentFromStoreFragment(){
        hideAllFragmentsFirst();
        Bundle bundle = new Bundle();
        bundle.putString("fromStore","true");
        if(socialMediaFragment == null) {
            socialMediaFragment = new SocialMediaFragment();
            socialMediaFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, socialMediaFragment, "social")
                    .commitAllowingStateLoss();
        }else{
            socialMediaFragment.setArguments(bundle);
            showActiveFragment(socialMediaFragment);
        }
    }

    /**
     * The scroll request is passed right after the add or show transaction is committed, whether
     * the fragment was just created or already existed.
     */
    public void scrollToPubgAccountOnStoreFragment(String pubgDatabaseId){
        hideAllFragmentsFirst();
        Bundle args = new Bundle();
        args.putString("pubgAccDatabaseId",pubgDatabaseId);
        if(storeFragment == null){
            storeFragment = new PasStoreFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,storeFragment,"store")
                    .commitAllowingStateLoss();
        }else{
            showActiveFragment(storeFragment);
        }
        storeFragment.scrollToSpecificPubgAccount(args);
    }

    /**
     * Same as scrollToPubgAccountOnStoreFragment, with an extra showComments argument set to
     * "show".
     */
    public void scrollToPubgAccountOnStoreFragmentAndShowCommentsPopup(String pubgDatabaseId){
        hideAllFragmentsFirst();
        Bundle args = new Bundle();
        args.putString("pubgAccDatabaseId",pubgDatabaseId);
        args.putString("showComments","show");
        if(storeFragment == null){
            storeFragment = new PasStoreFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,storeFragment,"store")
                    .commitAllowingStateLoss();
        }else{
            showActiveFragment(storeFragment);
        }
        storeFragment.scrollToSpecificPubgAccount(args);
    }

    //Will show the active currentlyActiveFragment only
    public void showActiveFragment(Fragment fragmentToBeActivated){
        // Records the fragment as the current one and then shows it; it does not hide the others,
        // so callers run hideAllFragmentsFirst first.
        currentlyActiveFragment = fragmentToBeActivated;
        //Then show the one that is active
        if(currentlyActiveFragment!=null) {
            // Passing null only clears the record and commits nothing.
            getSupportFragmentManager().beginTransaction()
                    .show(currentlyActiveFragment)
                    .commitAllowingStateLoss();
        }
    }

    //Will hide all the fragments that are currently opened but can be used later
    public void hideAllFragmentsFirst(){
        // Each held fragment gets its own hide transaction committed immediately with commitNow,
        // so every hide finishes before the caller's add or show transaction runs; fields that are
        // still null, for screens never opened, are skipped.
        if(profileFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(profileFragment)
                    .commitNow();
        }
        if(searchFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(searchFragment)
                    .commitNow();
        }
        if(storeFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(storeFragment)
                    .commitNow();
        }
        if(notificationsFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(notificationsFragment)
                    .commitNow();
        }
        if(messagesFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(messagesFragment)
                    .commitNow();
        }
        if(supportFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(supportFragment)
                    .commitNow();
        }
        if(socialMediaFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(socialMediaFragment)
                    .commitNow();
        }
        if(aboutPasFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(aboutPasFragment)
                    .commitNow();
        }
        if(contactPasCeoFragment!=null){
            getSupportFragmentManager().beginTransaction()
                    .hide(contactPasCeoFragment)
                    .commitNow();
        }
    }
}
