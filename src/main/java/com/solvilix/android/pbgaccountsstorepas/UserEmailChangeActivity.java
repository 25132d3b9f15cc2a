/*
 * Lets the signed-in user replace their email. onCreate keeps a live listener on Users/<userId>
 * that shows the stored email and keeps it in oldEmail, and a text watcher enables the button only
 * for a non-empty address that differs from oldEmail ignoring case. A click validates the address
 * and runs a three-step task chain: reauthenticate with oldEmail and the password extra, change
 * the Auth email, then write the new email to the user record. A failure at any step skips the
 * steps after it and reaches the one failure listener, and onDestroy removes the value listener
 * added in onCreate.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.Model.User;

import java.util.HashMap;

// Changes the user's email, in Auth and under Users/<userId>/email
public class UserEmailChangeActivity extends AppCompatActivity {

    private String currentUserId = "";
    // the PAS password the user typed in AccountSettings, needed to reauthenticate
    private String password = "";
    /**
     * Set by the database listener; it is both the reauthentication email and what the watcher
     * compares against, and until the first read arrives it keeps its "" default.
     */
    private String oldEmail = "";
    private TextView oldEmailTextView;
    private EditText newEmailEditText;
    private Button emailUpdateBtn;

    private DatabaseReference userRef; // the database reference for user data
    private ValueEventListener userListener; // the listener for user data changes

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_change);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        oldEmailTextView = findViewById(R.id.old_email_text_view);
        newEmailEditText = findViewById(R.id.new_email_edit_text);
        emailUpdateBtn = findViewById(R.id.email_update_button);

        if (getIntent().getExtras() != null) {
            // getStringExtra returns null for a key that is missing even when other extras exist,
            // which replaces the "" defaults.
            currentUserId = getIntent().getStringExtra("userId");
            password = getIntent().getStringExtra("password");
        }

        // show the current email
        userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId);
        // A persistent listener rather than a single read, so after a successful change the
        // written email comes back, replaces oldEmail and updates the old-email view by itself.
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // A missing record or one without an email leaves oldEmail and the view as they
                // were.
                if (user != null && user.getEmail() != null) {
                    oldEmail = user.getEmail();
                    oldEmailTextView.setText(oldEmail);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        userRef.addValueEventListener(userListener);

        // the button is enabled only for a new, different email
        emailUpdateBtn.setEnabled(false);
        newEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                String typed = s.toString().trim();
                emailUpdateBtn.setEnabled(!typed.isEmpty() && !typed.equalsIgnoreCase(oldEmail));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emailUpdateBtn.setOnClickListener(v -> {
            // Trimmed the same way as in the watcher, so the address that is validated and saved
            // matches the one that enabled the button.
            String newEmail = newEmailEditText.getText().toString().trim();
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            // The format check comes first; an invalid address only puts an error on the field,
            // and no Auth or database call is made.
            if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                newEmailEditText.setError(getString(R.string.enter_valid_email));
                newEmailEditText.requestFocus();
            } else if (firebaseUser == null) {
                // No signed-in Auth user: only a toast is shown and no progress dialog opens.
                Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            } else {
                // Dismissed in both the success and the failure listener, the chain's only two
                // ends.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.updating_email));
                progressDialog.show();

                // Only the email key is written; updateChildren leaves the user's other fields
                // untouched.
                HashMap<String, Object> userMap = new HashMap<>();
                userMap.put("email", newEmail);

                // reauthenticate, change the Auth email, then the database email
                firebaseUser.reauthenticate(EmailAuthProvider.getCredential(oldEmail, password))
                        .onSuccessTask(aVoid -> firebaseUser.updateEmail(newEmail))
                        .onSuccessTask(aVoid -> userRef.updateChildren(userMap))
                        .addOnSuccessListener(aVoid -> {
                            // onSuccessTask starts each step only after the previous one
                            // succeeded, so reaching here means Auth and the database both hold
                            // the new email.
                            progressDialog.dismiss();
                            emailUpdateBtn.setEnabled(false);
                            // Clearing fires the text watcher with an empty string, which also
                            // keeps the button disabled.
                            newEmailEditText.getText().clear();
                            Toast.makeText(UserEmailChangeActivity.this, getString(R.string.email_update_success), Toast.LENGTH_SHORT).show();
                        })
                        .addOnFailureListener(e -> {
                            progressDialog.dismiss();
                            // The exception comes from whichever step failed first, and its
                            // message is appended to the fixed text.
                            Toast.makeText(UserEmailChangeActivity.this, getString(R.string.email_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // perform the default back behavior
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userRef != null && userListener != null) {
            // to remove the listener when the activity is no longer in use
            userRef.removeEventListener(userListener);
        }
    }
}
