/*
 * Lists the signed-in user's system messages from "PAS System Messages/<uid>", or shows a login
 * prompt when the user is not signed in. onCreateView builds the list and adapter and, when signed
 * in, calls readPasSystemMessages. That method attaches a lasting listener that rebuilds the
 * shared list on every change and notifies the adapter. onDestroyView detaches the listener, so
 * updates stop once the view is gone.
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
import com.solvilix.android.pbgaccountsstorepas.Adapter.PasSystemMessageAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.PasSystemMessage;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.registration_and_login_screen;

import java.util.ArrayList;
import java.util.List;

public class PasSystemMessagesFragment extends Fragment {

    private TextView noSystemMessageText;
    private PasSystemMessageAdapter pasSystemMessageAdapter;
    /**
     * The adapter is given this same list instance, so the listener changes it in place and then
     * calls notifyDataSetChanged.
     */
    private List<PasSystemMessage> pasSystemMessageList;
    private ValueEventListener pasSystemMessagesListener;
    private DatabaseReference pasSystemMessagesRef;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pas_system_messages, container, false);

        // Getting bool value from shared preferences
        Boolean isRegistrationCompletedOrLoginSuccessful;
        if(getContext() != null){
            SharedPreferences registerSharedPreferences = getContext().getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
            isRegistrationCompletedOrLoginSuccessful = registerSharedPreferences.getBoolean("isRegistrationSuccessful", false);
        }else{
            // Without a context the prefs cannot be read, so the flag defaults to true and only
            // the Firebase user check decides.
            isRegistrationCompletedOrLoginSuccessful = true;
        }

        // Casting views
        Button loginBtn = view.findViewById(R.id.login_btn);
        noSystemMessageText = view.findViewById(R.id.no_system_message_text);

        // Setting up the recycler view to hold the system messages of that PAS
        RecyclerView systemMessagesRecyclerView = view.findViewById(R.id.pas_system_messages_recycler_view);
        LinearLayoutManager linearLayoutManagerSystemMessages = new LinearLayoutManager(getContext());
        linearLayoutManagerSystemMessages.setStackFromEnd(true);
        // Reverse layout together with stack-from-end shows the list in reverse order, last child
        // first.
        linearLayoutManagerSystemMessages.setReverseLayout(true);
        systemMessagesRecyclerView.setLayoutManager(linearLayoutManagerSystemMessages);
        pasSystemMessageList = new ArrayList<>();
        pasSystemMessageAdapter = new PasSystemMessageAdapter(getContext(), pasSystemMessageList);
        systemMessagesRecyclerView.setAdapter(pasSystemMessageAdapter);

        // Reading the system messages info sent for that PAS if the PAS is logged in otherwise we tell them to do that to read the system messages
        if(FirebaseAuth.getInstance().getCurrentUser() != null && isRegistrationCompletedOrLoginSuccessful){
            readPasSystemMessages();
            loginBtn.setVisibility(View.GONE);
        }else{
            noSystemMessageText.setText(getString(R.string.login_for_messages));
            noSystemMessageText.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
        }

        loginBtn.setOnClickListener(v -> {
            // Opening the registration and login screen
            startActivity(new Intent(getActivity(), registration_and_login_screen.class));
        });

        return view;
    }

    public void readPasSystemMessages(){

        if(FirebaseAuth.getInstance().getCurrentUser() != null){
            pasSystemMessagesRef = FirebaseDatabase.getInstance().getReference().child("PAS System Messages").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

            pasSystemMessagesListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Each snapshot replaces the whole list; children that cannot be mapped to
                    // PasSystemMessage are skipped.
                    pasSystemMessageList.clear();
                    for(DataSnapshot snapshot1 : snapshot.getChildren()){
                        PasSystemMessage pasSystemMessage = snapshot1.getValue(PasSystemMessage.class);
                        if(pasSystemMessage != null){
                            pasSystemMessageList.add(pasSystemMessage);
                        }
                    }

                    // When the list is empty, the text shows the layout's default wording, because
                    // the login text is only set in the other branch.
                    if(pasSystemMessageList.size() == 0){
                        noSystemMessageText.setVisibility(View.VISIBLE);
                    }else{
                        noSystemMessageText.setVisibility(View.GONE);
                    }
                    pasSystemMessageAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            };
            // Unlike a single-value read, this listener fires at once with the current data and
            // again on every change until it is removed.
            pasSystemMessagesRef.addValueEventListener(pasSystemMessagesListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both fields are set only when readPasSystemMessages ran for a signed-in user, hence the
        // null guard.
        if(pasSystemMessagesRef != null && pasSystemMessagesListener != null){
            pasSystemMessagesRef.removeEventListener(pasSystemMessagesListener);
        }
    }
}
