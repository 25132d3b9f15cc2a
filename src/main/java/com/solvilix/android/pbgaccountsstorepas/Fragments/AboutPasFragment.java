/*
 * Shows the about screen and fills one text view with the agents' availability text, read once
 * from the "PAS Contact Details" node in Firebase in the app's language. Both the layout direction
 * and the text key follow the R.string.locale value. "ar" selects right-to-left and the Arabic
 * key; any other value selects left-to-right and the English key. A back-press callback, enabled
 * only while the fragment is not hidden, sends the user to the profile screen through
 * MainActivity.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.R;

public class AboutPasFragment extends Fragment {

    private TextView pasAgentsAvailabilityTimeTextView;
    private OnBackPressedCallback onBackCallBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_pas, container, false);

        ConstraintLayout aboutPasLayout = view.findViewById(R.id.about_pas_constraint);
        pasAgentsAvailabilityTimeTextView = view.findViewById(R.id.pas_agents_availability_time_txt);

        // R.string.locale is a resource, so its value follows whichever resource set the device
        // configuration selects.
        if (getResources().getString(R.string.locale).equals("ar")) {
            aboutPasLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            aboutPasLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference agentsOnlineTimeRef = db.getReference().child("PAS Contact Details");

        // A single-value read: the text matches the database only as of when the view was created.
        // Later edits appear only after the view is created again.
        agentsOnlineTimeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Falls back to English when the fragment has no context by the time the callback
                // runs.
                String appLanguage = "en";

                if (getContext() != null) {
                    appLanguage = getContext().getResources().getString(R.string.locale);
                }

                if (appLanguage.equals("ar")) {

                    if (snapshot.child("pasAgentsOnlineTimeArabicText").getValue() != null) {

                        pasAgentsAvailabilityTimeTextView.setVisibility(View.VISIBLE);

                        String pasAgentsOnlineTimeArabicText = (String) snapshot.child("pasAgentsOnlineTimeArabicText").getValue();
                        pasAgentsAvailabilityTimeTextView.setText(pasAgentsOnlineTimeArabicText);

                    } else {
                        // A missing or null key hides the view, so no placeholder text is left on
                        // screen.
                        pasAgentsAvailabilityTimeTextView.setVisibility(View.GONE);
                    }

                } else {
                    if (snapshot.child("pasAgentsOnlineTimeEnglishText").getValue() != null) {

                        pasAgentsAvailabilityTimeTextView.setVisibility(View.VISIBLE);

                        String pasAgentsOnlineTimeEnglishText = (String) snapshot.child("pasAgentsOnlineTimeEnglishText").getValue();
                        pasAgentsAvailabilityTimeTextView.setText(pasAgentsOnlineTimeEnglishText);
                    } else {
                        pasAgentsAvailabilityTimeTextView.setVisibility(View.GONE);
                    }
                }

            }

            // Errors are ignored, so the view keeps the visibility and text the layout gave it.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing true makes the callback active from the start; while enabled, it replaces the
        // default back behaviour.
        onBackCallBack = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // The cast requires the host activity to be MainActivity.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openProfileFragment();
                }

            }
        };

        // Registered with this fragment as lifecycle owner, so it is removed when the fragment is
        // destroyed; onHiddenChanged keeps it enabled only while this screen is shown.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackCallBack);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with show/hide transactions get this call, so back is intercepted
        // only while this fragment is visible.
        onBackCallBack.setEnabled(!hidden);
    }
}
