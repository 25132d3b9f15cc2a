/*
 * An email-and-password sign-in screen backed by Firebase Auth and Realtime Database. While the
 * screen is visible, onResume makes sure some user is signed in, anonymously if there is none.
 * onPause deletes the current auth user unless isLoginSuccessful has been set. A login click
 * validates the email, signs in, and then checks that a "Users" record exists for the uid. If it
 * exists, the screen refreshes the stored token, marks registration complete in shared preferences
 * and opens MainActivity as a fresh task; if not, it deletes the account and returns to an
 * anonymous session. The forgot-password link looks up the typed email among the users. After the
 * user confirms and a background connectivity probe runs, it writes a request record under
 * "Forgotten PAS Password Requests".
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.solvilix.android.pbgaccountsstorepas.Model.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class login_screen extends AppCompatActivity {

    private static final String TAG = "FirebaseAuthentication";

    private EditText promptEmail;
    private Button promptLoginButton;
    private EditText promptPasPassword;
    private ProgressBar loginProgressBar;
    private ConstraintLayout rootConstraintLayout;

    private FirebaseAuth loginFirebaseAuth;
    private FirebaseAuth.AuthStateListener loginAuthStateListener;

    /**
     * This is volatile because the probe thread in isInternetWorking writes it and the main thread
     * reads it in the delayed callback. Each probe resets it to false first, so a probe that
     * fails, times out or has not finished leaves it false.
     */
    public volatile boolean isInternetAccess = false;
    /**
     * Replaced on each isInternetWorking call, and passed to NoInternetAccess.afterCheck by the
     * confirm handler just after the probe starts.
     */
    private Thread internetCheck; // the latest internet check
    /**
     * These three fields are filled by the email lookup from the matching User record and copied
     * into the password request that the confirm handler writes.
     */
    private String userId = "";
    private String userCountry = "";
    private String userEmail = "";
    /**
     * Reset at the start of every lookup result and set only when a child's email matches exactly.
     */
    private boolean isEmailFoundRegistered = false;
    /**
     * Guards the deletion in onPause. While it is false, pausing deletes whichever user is signed
     * in, whether that is the anonymous session from onResume or an account that had no Users
     * record.
     */
    private boolean isLoginSuccessful = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);

            //TRANSPARENT NAVIGATION BAR
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //TRANSPARENT STATUS BAR
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        rootConstraintLayout = findViewById(R.id.login_screen_constraint);
        promptEmail = findViewById(R.id.login_pas_email);
        promptLoginButton = findViewById(R.id.login);
        promptLoginButton.setEnabled(false);
        promptPasPassword = findViewById(R.id.login_pas_password);
        loginProgressBar = findViewById(R.id.loginProgressBar);
        TextView forgotPasswordBtn = findViewById(R.id.forgot_password_btn);

        loginFirebaseAuth = FirebaseAuth.getInstance();

        // Reloads the current user's profile on every auth state change. It is registered in
        // onResume and removed in onPause, so it is active only while the screen is in the
        // foreground.
        loginAuthStateListener = firebaseAuth -> {
            FirebaseUser firebaseUser = loginFirebaseAuth.getCurrentUser();
                if(firebaseUser != null) {
                    firebaseUser.reload();
                    Log.d("authStateChanged", "user not null");
                }else {
                    Log.d("authStateChanged", "user null");
                }
        };
        // Both watchers read both fields, so editing either one re-evaluates the button.
        // Whitespace-only input counts as empty after trim.
        promptEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String e = promptEmail.getText().toString().trim();
                String p = promptPasPassword.getText().toString().trim();
                promptLoginButton.setEnabled(!TextUtils.isEmpty(e) && !TextUtils.isEmpty(p));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        promptPasPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String password = promptPasPassword.getText().toString().trim();
                String email = promptEmail.getText().toString().trim();
                promptLoginButton.setEnabled(!TextUtils.isEmpty(password) && !TextUtils.isEmpty(email));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        promptLoginButton.setOnClickListener(v -> {
            // The button is disabled at once so repeated taps cannot start parallel sign-ins. The
            // sign-in and database paths turn it back on. In the invalid-email branch it stays off
            // until either field is edited.
            promptLoginButton.setEnabled(false);
            String email = promptEmail.getText().toString().trim();
            String password = promptPasPassword.getText().toString().trim();

            loginProgressBar.setVisibility(View.VISIBLE);

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                loginProgressBar.setVisibility(View.INVISIBLE);
                Snackbar.make(rootConstraintLayout, getString(R.string.enter_valid_email), Snackbar.LENGTH_SHORT).show();
            } else {
                // Signing in with credentials replaces the anonymous session that onResume
                // created.
                loginFirebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "sign in with credential: successful");
                                //the signed-in account is a real one now, so leaving the screen must not delete it
                                isLoginSuccessful = true;

                                // Reads the Users record keyed by the signed-in uid once, to
                                // confirm the account is registered in the app's database.
                                FirebaseDatabase.getInstance().getReference().child("Users")
                                        .child(task.getResult().getUser().getUid())
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                                                if (firebaseUser != null) {
                                                    if (dataSnapshot.exists()) {

                                                        // getIdToken(true) forces a fresh token from the
                                                        // server. When the task succeeds, the token is
                                                        // stored under "tokens" keyed by the uid.
                                                        new Thread(() -> firebaseUser.getIdToken(true).addOnCompleteListener(task -> {
                                                            if (task.isSuccessful()) {

                                                                String newToken = task.getResult().getToken();
                                                                FirebaseDatabase.getInstance().getReference("tokens")
                                                                        .child(firebaseUser.getUid()).setValue(newToken);
                                                            } else {
                                                                Log.e("TAG", "Firebase Token task ended with error.");
                                                            }
                                                        })).start();

                                                        isLoginSuccessful = true;

                                                        loginProgressBar.setVisibility(View.INVISIBLE);
                                                        promptLoginButton.setEnabled(true);
                                                        // Stores a completed-registration flag in the
                                                        // "registerCompletePrefs" file.
                                                        SharedPreferences shared = getSharedPreferences("registerCompletePrefs", MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = shared.edit();
                                                        editor.putBoolean("isRegistrationSuccessful", true);
                                                        editor.apply();

                                                        // CLEAR_TASK together with NEW_TASK makes
                                                        // MainActivity the root of a new task, and
                                                        // finishAffinity also closes this screen, so back
                                                        // navigation cannot return to login.
                                                        Intent mainIntent = new Intent(login_screen.this, MainActivity.class)
                                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(mainIntent);
                                                        finishAffinity();
                                                    } else {
                                                        // Auth accepted the credentials but no Users record
                                                        // exists. The flag stays false, the auth account is
                                                        // deleted, and after 1000 ms the screen signs in
                                                        // anonymously again so that a session exists once
                                                        // more.
                                                        isLoginSuccessful = false;
                                                        loginProgressBar.setVisibility(View.INVISIBLE);
                                                        promptLoginButton.setEnabled(true);
                                                        FirebaseAuth.getInstance().getCurrentUser().delete();
                                                        Snackbar.make(rootConstraintLayout,getString(R.string.email_not_found), Snackbar.LENGTH_SHORT).show();
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(() -> {
                                                            loginFirebaseAuth = FirebaseAuth.getInstance();
                                                            loginFirebaseAuth.signInAnonymously();
                                                        }, 1000);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                loginProgressBar.setVisibility(View.INVISIBLE);
                                                promptLoginButton.setEnabled(true);
                                                Toast.makeText(login_screen.this, getString(R.string.something_went_wrong) + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            } else {
                                // After a failed sign-in, an anonymous session is restored only
                                // when no user is signed in at all.
                                if (loginFirebaseAuth.getCurrentUser() == null)
                                    loginFirebaseAuth.signInAnonymously();
                                loginProgressBar.setVisibility(View.INVISIBLE);
                                promptLoginButton.setEnabled(true);
                                Log.d(TAG, "sign in with credential: failure " + task.getException());
                                if (task.getException() != null)
                                    Toast.makeText(getApplicationContext(), getString(R.string.authentication_failed) + " " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                });
            }

        });
        // Checks for an empty email first and the email format second, so the database is queried
        // only for a well-formed address.
        forgotPasswordBtn.setOnClickListener(v -> {

            //first we going to check if email is empty and give the user feedback..
            String email = promptEmail.getText().toString().trim();

            if (TextUtils.isEmpty(email)) {
                Snackbar.make(rootConstraintLayout, getString(R.string.enter_email_first), Snackbar.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Snackbar.make(rootConstraintLayout, getString(R.string.enter_valid_email), Snackbar.LENGTH_SHORT).show();
            } else {
                loginProgressBar.setVisibility(View.VISIBLE);

                //SECOND PART IF EVERYTHING IS OKAY BEFORE OPENING THE AlertDialog for
                //inserting Email and Country on the RealTime Firebase DataBase we going to
                //search if the email inserted by user is already registered on the app.
                searchForEmailInDatabaseToSendPasswordRequest();

            }
        });

    }

    /**
     * Queries Users ordered by the email child and filtered to the typed address. If a match is
     * found, a confirmation dialog opens; on confirm, the connectivity probe starts and a
     * non-cancelable progress dialog appears. After 4000 ms the probe flag decides between opening
     * the no-internet screen and writing a password request.
     */
    private void searchForEmailInDatabaseToSendPasswordRequest() {
        String email = promptEmail.getText().toString().trim();

        Query databaseReference = FirebaseDatabase.getInstance().getReference()
                    .child("Users").orderByChild("email").equalTo(email);
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    isEmailFoundRegistered = false;
                    // equalTo can return several children, so the loop runs through all of them
                    // and the last exact match sets userId, userCountry and userEmail.
                    for (DataSnapshot userDataSnapshot : dataSnapshot.getChildren()) {
                        User user = userDataSnapshot.getValue(User.class);
                        if(user != null && user.getEmail() != null) {
                            if (user.getEmail().equals(email)) {
                                userId = user.getId();
                                userCountry = user.getCountry();
                                userEmail = user.getEmail();
                                isEmailFoundRegistered = true;
                            }
                        }
                    }
                    if (isEmailFoundRegistered) {

                        loginProgressBar.setVisibility(View.INVISIBLE);

                        AlertDialog.Builder passwordRetrieveBuilder = new AlertDialog.Builder(login_screen.this);
                        passwordRetrieveBuilder.setTitle(getString(R.string.pas_password_retrieve));
                        passwordRetrieveBuilder.setIcon(ContextCompat.getDrawable(login_screen.this, R.drawable.helmet));
                        passwordRetrieveBuilder.setMessage(getString(R.string.pas_password_retrieve_message));
                        passwordRetrieveBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                            dialog.dismiss();
                        });
                        passwordRetrieveBuilder.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                            // Starts the background probe before anything else, so it has up to
                            // the 4000 ms delay below to set isInternetAccess.
                            isInternetWorking();

                            ProgressDialog progressDialog = new ProgressDialog(login_screen.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.sending_pass_retrieve_request));
                            progressDialog.show();

                            Handler handler = new Handler();
                            NoInternetAccess.afterCheck(internetCheck, handler, () -> {
                                if (!isInternetAccess) {
                                    // Without access, the no-internet screen opens and the
                                    // progress dialog is dismissed without writing anything.
                                    Intent intent = new Intent(getApplicationContext(), NoInternetAccess.class);
                                    startActivity(intent);
                                    progressDialog.dismiss();
                                } else {
                                    DatabaseReference passwordRequestRef = FirebaseDatabase.getInstance()
                                            .getReference("Forgotten PAS Password Requests");
                                    // push generates a new unique child key on the client. The
                                    // same key is used as the record's path and stored as
                                    // passwordRequestId.
                                    final String requestId = passwordRequestRef.push().getKey();

                                    // Both strings come from the same millisecond value, so the
                                    // day and hour agree. The result has the shape "Day: dd/MM/yy
                                    // - Hour: hh:mm:ss a", using a 12-hour clock with the default
                                    // locale's AM/PM marker.
                                    long date = System.currentTimeMillis();
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                                    SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
                                    String dateString = sdf.format(new Date(date));
                                    String timeString = sdfTime.format(new Date(date));
                                    String requestDate = "Day: " + dateString + " - " + "Hour: " + timeString;

                                    HashMap<String, Object> requestPasResetHashMap = new HashMap<>();
                                    requestPasResetHashMap.put("userId", userId);
                                    requestPasResetHashMap.put("passwordRequestId", requestId);
                                    requestPasResetHashMap.put("requestDate", requestDate);
                                    requestPasResetHashMap.put("userCountry", userCountry);
                                    requestPasResetHashMap.put("userEmail", userEmail);
                                    // Each new request starts with status "not processed".
                                    requestPasResetHashMap.put("status", "not processed");

                                    if (requestId != null)
                                        passwordRequestRef.child(requestId)
                                                .setValue(requestPasResetHashMap)
                                                .addOnSuccessListener(aVoid -> {
                                                    // Both dialogs close before the success dialog is
                                                    // built, so only the confirmation message stays on
                                                    // screen.
                                                    progressDialog.dismiss();
                                                    dialog.dismiss();

                                                    AlertDialog.Builder passwordResetCompleteBuilder = new AlertDialog.Builder(login_screen.this);
                                                    passwordResetCompleteBuilder.setTitle(getString(R.string.success_msg));
                                                    passwordResetCompleteBuilder.setIcon(ContextCompat.getDrawable(login_screen.this, R.drawable.helmet));
                                                    passwordResetCompleteBuilder.setMessage(getString(R.string.password_forgot_request_completed) + "\n");
                                                    AlertDialog resetPasswordDialog = passwordResetCompleteBuilder.create();
                                                    resetPasswordDialog.show();
                                                }).addOnFailureListener(e -> {
                                                    progressDialog.dismiss();
                                                    dialog.dismiss();
                                                    Toast.makeText(login_screen.this, getString(R.string.something_went_wrong) + "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                });
                                }
                            }, 4000); //here the handler/delay milliseconds.
                        });
                        AlertDialog passRetrieveDialog = passwordRetrieveBuilder.create();
                        passRetrieveDialog.show();
                    } else {
                        // No child matched the email, so the spinner is hidden and a not-found
                        // message is shown.
                        loginProgressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(rootConstraintLayout, getString(R.string.email_not_found), Snackbar.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auth listener is attached on each resume to balance its removal in onPause.
        if (loginAuthStateListener != null) {
            loginFirebaseAuth.addAuthStateListener(loginAuthStateListener);
        }
        loginFirebaseAuth = FirebaseAuth.getInstance();
        // Ensures a session exists while the screen is visible. When nobody is signed in, an
        // anonymous user is created, and onPause will delete it.
        if (loginFirebaseAuth.getCurrentUser() == null) {
            loginFirebaseAuth.signInAnonymously();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loginFirebaseAuth != null && loginAuthStateListener != null) {
            loginFirebaseAuth.removeAuthStateListener(loginAuthStateListener);
        }
        // Every pause before a successful login deletes the current user. The next onResume then
        // signs in anonymously again, so each visit gets a fresh anonymous account.
        if (loginFirebaseAuth != null && !isLoginSuccessful && loginFirebaseAuth.getCurrentUser() != null) {
            loginFirebaseAuth.getCurrentUser().delete();
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Works the same way as the keyboard-hiding touch handler in the phone change screen. A
        // touch-down outside the focused EditText hides the keyboard and clears focus before
        // normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                if (!outRect.contains(x, y)) {
                    InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }//HERE IS THE END OF THAT KEYBOARD HIDING METHOD FOR THOSE SPECIFIC TEXT FIELDS

    // Create a method which allows the running of network related code in background
    // allowing for a backup method of testing an internet connection before running
    // network related code.
    public void  isInternetWorking() {
        // Cleared before the thread starts, so a reader sees true only when this probe succeeds.
        isInternetAccess = false;
        internetCheck = new Thread(() -> {
            try {
                // Network I/O runs on this separate thread because Android does not allow it on
                // the main thread. The connect timeout is 10 seconds, and only an HTTP 200
                // response counts as access.
                URL url = new URL("https://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);
                urlc.connect();
                int responseCode = urlc.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                // Any IOException, such as no route to the host or a timeout, is printed and
                // leaves isInternetAccess false.
                e.printStackTrace();
            }
        });
        // Start the thread
        internetCheck.start();
    }
}
