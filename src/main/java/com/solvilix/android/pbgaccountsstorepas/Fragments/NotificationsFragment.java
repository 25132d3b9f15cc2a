/*
 * Lists the signed-in user's notifications from Firebase. When nobody is signed in, or the saved
 * registration flag is false, it shows a login prompt instead. onCreateView reads the
 * "isRegistrationSuccessful" flag from the "registerCompletePrefs" preferences and checks
 * FirebaseAuth's current user. It then sets up a reversed RecyclerView over a list it shares with
 * NotificationAdapter and either calls readNotifications or shows the prompt. readNotifications
 * keeps a live listener on the user's node that refills the shared list after each change, and
 * onDestroyView detaches it.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.Adapter.NotificationAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.Notification;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.registration_and_login_screen;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment {

    private List<Notification> notificationList;
    private NotificationAdapter notificationAdapter;

    /**
     * A boxed Boolean that onCreateView always assigns before reading it.
     */
    private Boolean isRegistrationCompletedOrLoginSuccessful;
    private TextView noNotificationText;
    private ValueEventListener notificationListener;
    private DatabaseReference notificationRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        if (getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
            isRegistrationCompletedOrLoginSuccessful = pref.getBoolean("isRegistrationSuccessful", false);
        } else {
            // Without an activity the preference can't be read, so the flag defaults to true and
            // the signed-in check alone decides.
            isRegistrationCompletedOrLoginSuccessful = true;
        }

        Button loginButton = view.findViewById(R.id.login_btn);

        noNotificationText = view.findViewById(R.id.no_notification_text);

        RecyclerView notificationRecyclerView = view.findViewById(R.id.purchases_notifications_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Combined with the reverse layout, the last item in notificationList is drawn first, at
        // the top of the list.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        notificationRecyclerView.setLayoutManager(linearLayoutManager);
        notificationList = new ArrayList<>();
        // The adapter holds this same list object. onDataChange edits it in place and then
        // notifies, so this field must not be replaced with a new list.
        notificationAdapter = new NotificationAdapter(getContext(), notificationList);
        notificationRecyclerView.setAdapter(notificationAdapter);

        // Both a Firebase user and the saved flag are required. Either one missing leads to the
        // login prompt.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {
            readNotifications();
            loginButton.setVisibility(View.GONE);
        } else {
            // The empty-state text view doubles as the login hint here. On the signed-in path it
            // keeps its layout text for the empty case.
            noNotificationText.setText(getString(R.string.login_for_notification));
            noNotificationText.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
        }

        // The click listener is set even while the button is hidden; it can only fire once the
        // button is visible.
        loginButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), registration_and_login_screen.class));
        });

        return view;
    }

    public void readNotifications() {

        // Attaches nothing when nobody is signed in, leaving both fields null.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            notificationRef = FirebaseDatabase.getInstance().getReference()
                    .child("Notifications").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

            notificationListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Each event delivers the whole subtree, so the list is rebuilt from scratch.
                    // Without clearing, every change would add duplicates.
                    notificationList.clear();
                    // Items sit two levels below the user node, as Notifications/uid/group/item.
                    // Each child of a group becomes one Notification, and direct children of the
                    // user node are never read as items.
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            // Maps the child's fields onto Notification. A null result, as from an
                            // empty node, is skipped.
                            Notification item = ds.getValue(Notification.class);
                            if (item != null) {
                                notificationList.add(item);
                            }
                        }
                    }

                    // An empty result, including a missing user node, shows the no-notification
                    // text.
                    if (notificationList.size() == 0) {
                        noNotificationText.setVisibility(View.VISIBLE);
                    } else {
                        noNotificationText.setVisibility(View.GONE);
                    }
                    notificationAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };

            notificationRef.addValueEventListener(notificationListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both fields are set only when readNotifications ran while a user was signed in;
        // otherwise there is nothing to remove.
        if (notificationRef != null && notificationListener != null) {
            notificationRef.removeEventListener(notificationListener);
        }
    }
}
