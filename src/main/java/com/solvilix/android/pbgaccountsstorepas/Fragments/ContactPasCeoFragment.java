/*
 * Shows the CEO's contact card from the "PAS Contact Details" node in Firebase, the same node the
 * about screen reads. A value listener attached in onCreateView fills a zoomable photo and six
 * text views on the first read and again after each change to the node. onDestroyView removes that
 * listener so it does not write to views that no longer exist.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class ContactPasCeoFragment extends Fragment {

    private PhotoView pasCeoImage;
    private TextView pasCeoName;
    private TextView pasCeoEmail;
    private TextView pasCeoFbLink;
    private TextView pasCeoTwitterLink;
    private TextView pasCeoInstaLink;
    private TextView pasCeoSpecialization;

    /**
     * Kept in fields so that onDestroyView can remove exactly the listener added here.
     */
    private ValueEventListener pasCeoListener;
    private DatabaseReference pasCeoRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_pas_ceo, container, false);

        pasCeoImage = view.findViewById(R.id.ceo_image);
        pasCeoName = view.findViewById(R.id.ceo_name);
        pasCeoEmail = view.findViewById(R.id.ceo_email);
        pasCeoFbLink = view.findViewById(R.id.ceo_fb);
        pasCeoTwitterLink = view.findViewById(R.id.ceo_twitter);
        pasCeoInstaLink = view.findViewById(R.id.ceo_insta);
        pasCeoSpecialization = view.findViewById(R.id.specialization_text_view);

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        pasCeoRef = db.getReference().child("PAS Contact Details");

        pasCeoListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // A missing key reads as null, which leaves its view empty.
                String ceoImageUrl = (String) snapshot.child("ceoProfileImageUrl").getValue();

                // NetworkPolicy.OFFLINE makes Picasso answer only from its caches. On a cache
                // miss, onError runs and repeats the load without that policy, so the image may
                // then come from the network.
                Picasso.get().load(ceoImageUrl).networkPolicy(NetworkPolicy.OFFLINE).into(pasCeoImage, new Callback() {
                    // Nothing more to do once the cached copy is shown.
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(ceoImageUrl).into(pasCeoImage);
                    }
                });

                // Every text is set again on each change, so a key removed from the database
                // clears its view on the next event.
                pasCeoName.setText((String) snapshot.child("ceoName").getValue());
                pasCeoEmail.setText((String) snapshot.child("ceoEmail").getValue());
                pasCeoFbLink.setText((String) snapshot.child("ceoFacebookLink").getValue());
                pasCeoTwitterLink.setText((String) snapshot.child("ceoTwitterLink").getValue());
                pasCeoInstaLink.setText((String) snapshot.child("ceoInstagramLink").getValue());
                pasCeoSpecialization.setText((String) snapshot.child("ceoSpecialization").getValue());

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Fires once with the current data, then after every change until removed.
        pasCeoRef.addValueEventListener(pasCeoListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Guards against onDestroyView running when onCreateView never set the fields.
        if (pasCeoRef != null && pasCeoListener != null) {
            pasCeoRef.removeEventListener(pasCeoListener);
        }
    }
}
