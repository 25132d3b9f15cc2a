/*
 * Lets the signed-in user set a new password. A click validates the two fields in a fixed order,
 * stops at the first failure and puts an error on that field, then checks for a signed-in Auth
 * user. It then runs a two-step task chain: change the Auth password, then write it as pasPassword
 * on Users/<userId>. The database write starts only if the Auth change succeeded, and both
 * outcomes close the progress dialog.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

// Changes the user's PAS password, in Auth and under Users/<userId>/pasPassword
public class UserPasPasswordChangeActivity extends AppCompatActivity {

    private String currentUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pas_password_change);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        EditText newPasswordEditText = findViewById(R.id.new_pas_password_edit_text);
        EditText newPasswordConfirmEditText = findViewById(R.id.new_pas_password_confirm_edit_text);
        Button passwordUpdateBtn = findViewById(R.id.pas_password_update_button);

        if (getIntent().getExtras() != null) {
            // A key that is missing gives null here; the id is used only to name the user record
            // in the database write.
            currentUserId = getIntent().getStringExtra("userId");
        }

        passwordUpdateBtn.setOnClickListener(v -> {
            // Both fields are trimmed, so surrounding spaces are not part of the password: "
            // abcdefgh  " becomes the 8-character "abcdefgh".
            String newPassword = newPasswordEditText.getText().toString().trim();
            String newPasswordConfirm = newPasswordConfirmEditText.getText().toString().trim();
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            // the same rules as the registration: at least 8 characters, typed twice
            if (TextUtils.isEmpty(newPassword)) {
                newPasswordEditText.setError(getString(R.string.empty_password));
                newPasswordEditText.requestFocus();
            } else if (newPassword.length() < 8) {
                newPasswordEditText.setError(getString(R.string.password_short));
                newPasswordEditText.requestFocus();
            } else if (TextUtils.isEmpty(newPasswordConfirm)) {
                newPasswordConfirmEditText.setError(getString(R.string.empty_password_confirm));
                newPasswordConfirmEditText.requestFocus();
            } else if (!newPasswordConfirm.equals(newPassword)) {
                // The comparison is case-sensitive, so "Password1" and "password1" do not match.
                newPasswordConfirmEditText.setError(getString(R.string.password_not_match));
                newPasswordConfirmEditText.requestFocus();
            } else if (firebaseUser == null) {
                Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            } else {
                // Left cancelable, but the success and failure listeners dismiss it whenever the
                // chain ends.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.updating_pas_password));
                progressDialog.show();

                HashMap<String, Object> userMap = new HashMap<>();
                // Only pasPassword is written; updateChildren leaves the other user fields as they
                // are.
                userMap.put("pasPassword", newPassword);

                // change the Auth password, then the database one
                firebaseUser.updatePassword(newPassword)
                        .onSuccessTask(aVoid -> FirebaseDatabase.getInstance().getReference()
                                .child("Users").child(currentUserId).updateChildren(userMap))
                        .addOnSuccessListener(aVoid -> {
                            // Reached only when both steps succeeded.
                            progressDialog.dismiss();
                            newPasswordEditText.getText().clear();
                            newPasswordConfirmEditText.getText().clear();
                            Toast.makeText(UserPasPasswordChangeActivity.this, getString(R.string.pas_password_update_success), Toast.LENGTH_SHORT).show();
                        })
                        .addOnFailureListener(e -> {
                            // Shown when either step fails; if the database write was the step
                            // that failed, the Auth password has already changed.
                            progressDialog.dismiss();
                            Toast.makeText(UserPasPasswordChangeActivity.this, getString(R.string.pas_password_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // perform the default back behavior
        return true;
    }
}
