/*
 * Shows four social media image buttons whose targets come from one read of the "PAS Contact
 * Details" node in the Firebase Realtime Database, which fills the four string fields. Each click
 * handler reads its field at click time and does nothing while that field is empty. Otherwise it
 * checks whether a package is installed, opens an app-specific link when it is, and opens a web
 * profile URL when it is not. onCreate registers a back-press callback that sends the user to the
 * store or profile screen through MainActivity. onHiddenChanged turns that same callback on and
 * off as the fragment is shown or hidden.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.R;

public class SocialMediaFragment extends Fragment {
    /**
     * The page identifiers start empty, so the buttons do nothing until the database read fills
     * them in.
     */
    private String facebookPageId = "";
    private String instagramPageName = "";
    private String twitterPageName = "";
    private String tiktokPageName = "";
    /**
     * Holds the callback registered in onCreate so that onHiddenChanged can toggle it. It stays
     * null when the arguments match neither branch in onCreate.
     */
    private OnBackPressedCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_media, container, false);
        ImageView facebookViewBtn = view.findViewById(R.id.facebook_img);
        ImageView twitterViewBtn = view.findViewById(R.id.twitter_img);
        ImageView instagramViewBtn = view.findViewById(R.id.instagram_img);
        ImageView tiktokViewBtn = view.findViewById(R.id.tiktok_img);

        //Get PAS Contact Details values
        FirebaseDatabase.getInstance().getReference().child("PAS Contact Details").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A child is copied only when its value is non-null, so an absent key leaves the
                // field at its previous value, which is empty at first. Each value is cast to
                // String.
                if (snapshot.child("facebookPageId").getValue() != null)
                    facebookPageId = (String) snapshot.child("facebookPageId").getValue();

                if (snapshot.child("twitterPageName").getValue() != null)
                    twitterPageName = (String) snapshot.child("twitterPageName").getValue();

                if (snapshot.child("instagramPageName").getValue() != null)
                    instagramPageName = (String) snapshot.child("instagramPageName").getValue();

                if (snapshot.child("tiktokPageName").getValue() != null)
                    tiktokPageName = (String) snapshot.child("tiktokPageName").getValue();
            }

            // When the read fails or is cancelled, all four fields stay empty, so a click on any
            // button does nothing.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        //Action to "Go to PAS Facebook page" action
        facebookViewBtn.setOnClickListener(v -> {
            // The field is read when the user taps, so a tap before the single read finishes is
            // ignored, not queued.
            if (!TextUtils.isEmpty(facebookPageId)) {
                String facebookPageUrl = "https://www.facebook.com/" + facebookPageId;
                if (getActivity() != null) {
                    try {
                        // getApplicationInfo throws when the package is not installed, and a
                        // disabled app is turned into an exception here too. Both cases land in
                        // the catch, which opens the browser URL.
                        if (!getActivity().getApplicationContext().getPackageManager()
                                .getApplicationInfo("com.facebook.katana", 0).enabled) {
                            throw new Exception("Facebook is disabled");
                        }
                        String urlToDecide = "";
                        final int versionCode = getActivity().getApplicationContext().getPackageManager().
                                getPackageInfo("com.facebook.katana", 0).versionCode;
                        if (versionCode >= 3002850) { //newer versions of fb app
                            urlToDecide = "fb://facewebmodal/f?href=" + facebookPageUrl;
                        } else { //older versions of fb app
                            urlToDecide = "fb://page/" + facebookPageId;
                        }
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToDecide));
                        startActivity(facebookIntent);
                    } catch (Exception e) { //open url in browser
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPageUrl));
                        startActivity(facebookIntent);
                    }
                }
            }
        });

        //Action to "Go to PAS Instagram page" action
        instagramViewBtn.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(instagramPageName)) {
                if (getActivity() != null) {
                    String instagramPageUrl = "http://instagram.com/_u/" + instagramPageName;
                    String instagramPageInBrowserUrl = "https://instagram.com/" + instagramPageName;
                    Intent instagramPageIntent;
                    try {
                        getActivity().getApplicationContext().getPackageManager().
                                getPackageInfo("com.instagram.android", 0);
                        instagramPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramPageUrl));
                    } catch (Exception e) {
                        instagramPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramPageInBrowserUrl));
                    }

                    // This startActivity sits outside the try, so the fallback covers only a
                    // missing package, not a failed launch.
                    getActivity().startActivity(instagramPageIntent);
                }
            }
        });

        //Action to "Go to PAS Twitter page" action
        twitterViewBtn.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(twitterPageName)) {
                if (getActivity() != null) {
                    Intent twitterPageIntent;
                    try {
                        getActivity().getApplicationContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                        twitterPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitterPageName));
                        twitterPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    } catch (Exception e) {
                        twitterPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterPageName));
                    }

                    getActivity().startActivity(twitterPageIntent);
                }
            }
        });

        //Action to "Go to PAS TikTok page" action
        tiktokViewBtn.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(tiktokPageName)) {
                if (getActivity() != null) {
                    Intent tiktokPageIntent;
                    try {
                        getActivity().getApplicationContext().getPackageManager()
                                .getPackageInfo("com.zhiliaoapp.musically", 0);

                        String tiktokAppUrl = "https://tiktok.com/@" + tiktokPageName;
                        tiktokPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tiktokAppUrl));
                        tiktokPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    } catch (Exception e) {
                        String tiktokAccountUrl = "https://tiktok.com/@" + tiktokPageName;
                        tiktokPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tiktokAccountUrl));
                    }

                    getActivity().startActivity(tiktokPageIntent);
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments decide where back goes. A "fromStore" value of "true" routes back to the
        // store, and no bundle at all routes back to the profile. A bundle with any other value
        // registers no callback.
        Bundle bundle = getArguments();
        if (bundle != null) { //Opened from the store: back returns to the store
            if (bundle.getString("fromStore").equals("true")) {
                callback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The null check skips navigation once the fragment is detached. The cast
                        // requires the host activity to be MainActivity.
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).openStoreFragment();
                    }
                };
                // Added with this fragment as lifecycle owner, so the callback leaves the
                // activity's dispatcher when the fragment is destroyed.
                requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
            }
        }

        else { //No arguments: back returns to the profile
            callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).openProfileFragment();
                }
            };
            // This registration is tied to the fragment's lifecycle in the same way as the store
            // branch.
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }
    }

    // Back is handled here only while this screen is shown, not while another one is.
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The null check covers the argument case in which onCreate registered no callback.
        if (callback != null) callback.setEnabled(!hidden);
    }
}
