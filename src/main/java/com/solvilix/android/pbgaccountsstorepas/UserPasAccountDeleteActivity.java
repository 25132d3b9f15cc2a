/*
 * Lets a user file a request to delete their account. The button opens a confirmation dialog, and
 * confirming calls sendDeleteRequest, which writes one record under a fresh push key in PAS
 * Account Delete Requests. Only after that write succeeds is the user signed out: the registration
 * flag in shared preferences is cleared, Auth signs out, and the task stack is replaced by the
 * registration and login screen. A failed write leaves the user signed in on this screen with an
 * error toast, and the account itself is not removed by this code.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// Sends a request to delete the user's PAS account, then signs the user out
public class UserPasAccountDeleteActivity extends AppCompatActivity {

    private String currentUserId = "";
    private String userCountry = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pas_account_delete);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A key that is missing gives null here, and that null is what goes into the request map.
        if (getIntent().getExtras() != null) {
            currentUserId = getIntent().getStringExtra("userId");
            userCountry = getIntent().getStringExtra("userCountry");
        }

        Button deleteRequestBtn = findViewById(R.id.pas_account_delete_button);
        // The negative button only closes the dialog; only the positive button sends the request.
        deleteRequestBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_pas_account))
                .setMessage(getString(R.string.are_you_sure_delete_pas_account))
                .setIcon(R.drawable.helmet)
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton(getString(R.string.confirm), (dialogInterface, i) -> sendDeleteRequest())
                .create().show());
    }

    /**
     * Shows a progress dialog, builds the request and writes it; every way out, including a
     * missing push key, dismisses the dialog.
     */
    private void sendDeleteRequest() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        // Back presses and outside taps do not close it, so it stays up until one of the listeners
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sending_pas_account_delete_request));
        progressDialog.show();

        DatabaseReference deleteRequestRef = FirebaseDatabase.getInstance().getReference("PAS Account Delete Requests");
        // push() generates a unique, time-ordered key on the device without writing anything; the
        // key is used both as the child name and as the record's requestId.
        String requestId = deleteRequestRef.push().getKey();
        // getKey can return null, so it is checked before use; on null the dialog is closed and
        // nothing is written.
        if (requestId == null) {
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        // One timestamp feeds both formats, so day and hour describe the same instant, giving
        // "Day: dd/MM/yy - Hour: hh:mm:ss a"; hh is a 12-hour clock, so the AM/PM marker, worded
        // by the default locale, tells morning from afternoon.
        long date = System.currentTimeMillis();
        String requestDate = "Day: " + new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(date))
                + " - Hour: " + new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date(date));

        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("userId", currentUserId);
        requestMap.put("requestId", requestId);
        requestMap.put("requestDate", requestDate);
        requestMap.put("userCountry", userCountry);
        // Every new request starts as "not processed"; no code here changes it afterwards.
        requestMap.put("status", "not processed");

        deleteRequestRef.child(requestId).setValue(requestMap)
                .addOnSuccessListener(aVoid -> {
                    progressDialog.dismiss();
                    Toast.makeText(UserPasAccountDeleteActivity.this, getString(R.string.pas_account_delete_request_sent), Toast.LENGTH_SHORT).show();
                    // sign out as the logout of MainActivity does
                    getSharedPreferences("registerCompletePrefs", MODE_PRIVATE).edit().putBoolean("isRegistrationSuccessful", false).apply();
                    FirebaseAuth.getInstance().signOut();
                    Intent intent = new Intent(UserPasAccountDeleteActivity.this, registration_and_login_screen.class);
                    // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back cannot
                    // return to a screen of the signed-out user.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .addOnFailureListener(e -> {
                    // The user stays signed in on this screen and can confirm again; the error
                    // text is appended to the message.
                    progressDialog.dismiss();
                    Toast.makeText(UserPasAccountDeleteActivity.this, getString(R.string.something_went_wrong) + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // perform the default back behavior
        return true;
    }
}
