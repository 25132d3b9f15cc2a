/*
 * Runs the sign-up screen: it loads existing usernames once, marks the typed username as taken or
 * available, and keeps the passcode confirmation field locked until the passcode is long enough.
 * On submit it creates an email/password account in Firebase Auth, optionally uploads the chosen
 * profile image to Firebase Storage, then writes the user record under Users/<uid> and an ID token
 * under tokens/<uid>. A successful record write saves a completion flag in shared preferences and
 * opens MainActivity as a fresh task. The text watchers set the isErrorSet and isUsernameTaken
 * flags that the submit handler reads. While the screen is shown an anonymous session is kept, and
 * pausing or stopping before the record is saved deletes whichever user is signed in.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.hbb20.CountryCodePicker;
import com.solvilix.android.pbgaccountsstorepas.Model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the form's views, the flags written by the text watchers and the result callbacks, and the
 * Firebase handles used across the lifecycle methods.
 */
public class registration_screen_2 extends AppCompatActivity {

    public EditText regName, regEmail, regPhone, regPasPassword, regPasPasswordConfirm;
    /**
     * ccp is bound to the phone field and supplies the full number and the phoneCountryCode value,
     * while regCountryPicker only supplies the stored country name.
     */
    public CountryCodePicker regCountryPicker, ccp;
    public Button regSubmitBtn;
    private ProgressBar pB;
    public TextView usernameAvailabilityText;
    private CircleImageView profileImg;
    /**
     * Shared by both passcode watchers; whichever watcher ran last decides the value, and submit
     * proceeds only while it is false.
     */
    public boolean isErrorSet = false;

    private DatabaseReference mRootRef;
    private FirebaseAuth mAuth;
    /**
     * Created in onCreate, added in onResume and removed in onPause, so it only reacts while the
     * screen is in the foreground.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    //intent for launching profile img picker
    public ActivityResultLauncher<Intent> profileImgResultLauncher;

    /**
     * Set by the picker result and read at registration; while it is null the upload step is
     * skipped entirely.
     */
    private Uri selectedProfileImgUri;

    /**
     * isSubmitButtonClicked turns true only after the user record has been written, and it stops
     * onPause and onStop from deleting the signed-in user; isUsernameTaken mirrors the last
     * availability check.
     */
    private boolean isSubmitButtonClicked = false, isUsernameTaken = false;

    /**
     * Lower-cased usernames from the single read in onCreate; it is not refreshed, so names
     * registered after that read are not seen.
     */
    public List<String> storedUsernames;

    /**
     * Stays at its empty initial value unless the image upload chain succeeds, so records written
     * without an image store an empty profileImageUrl.
     */
    private String uploadedProfileImgUrl = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_screen_2);

        // Created before the database listener is attached so the callback and the username
        // watcher never see a null list.
        storedUsernames = new ArrayList<>();
        //retrieve users' usernames from database
        FirebaseDatabase.getInstance().getReference().child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //clear arraylist before adding usernames
                storedUsernames.clear();
                // Each child of Users is mapped onto the User model, and only its username is
                // kept.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    User user = snapshot.getValue(User.class);
                    // Records that fail to map or lack a username are skipped rather than stored
                    // as null entries.
                    if (user != null && user.getUsername() != null) {
                        //get a string of username
                        String username = user.getUsername().toLowerCase();
                        //add usernames in string format to arrayList
                        storedUsernames.add(username);
                    }
                }



            }

            // On a cancelled read the list stays empty, so every typed username is reported as
            // available.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        //intent launcher for opening gallery, get activity result akin to onActivityResult
        profileImgResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // A cancelled picker leaves the previous selection and preview unchanged; only
                    // RESULT_OK is handled.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            // The URI is kept before decoding, so even if the stream cannot be
                            // opened below, this image is still uploaded at registration.
                            selectedProfileImgUri = result.getData().getData();
                            Bitmap bitmap;
                            try {
                                // Decodes the whole image at full size straight from the content
                                // resolver to show it in the circular preview.
                                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedProfileImgUri));
                                profileImg.setImageBitmap(bitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An OK result with no data intent leaves no image to use, so the user
                            // is asked to try again.
                            Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        regName = findViewById(R.id.reg_name_editText);
        usernameAvailabilityText = findViewById(R.id.availability_txt);
        regEmail = findViewById(R.id.reg_email_editText);
        // Binding the phone field to ccp lets getFullNumberWithPlus and isValidFullNumber combine
        // the typed digits with the selected country code.
        ccp = findViewById(R.id.ccp);
        regPhone = findViewById(R.id.reg_phone_editText);
        regPasPassword = findViewById(R.id.reg_pas_pass_editText);
        regPasPasswordConfirm = findViewById(R.id.reg_pas_pass_confirm_editText);
        regCountryPicker = findViewById(R.id.country_picker);
        regSubmitBtn = findViewById(R.id.reg_submit);
        profileImg = findViewById(R.id.profile_img);
        TextView profileImgChangeTxt = findViewById(R.id.profile_image_change_txt);

        // mRootRef points at the database root and is used for the Users write; mAuth is
        // reassigned again in onResume.
        mRootRef = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();


        //disable confirm passcode field
        regPasPasswordConfirm.setFocusable(false);
        //spinner
        pB = findViewById(R.id.registration_progress);


        //register country code carrier picker
        ccp.registerCarrierNumberEditText(regPhone);


        //click image to select from gallery
        profileImg.setOnClickListener(view -> {
            //check for permission to read external storage
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissionRequest = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // Request code 200 is matched in onRequestPermissionsResult, which opens the
                // picker once the permission is granted.
                ActivityCompat.requestPermissions(this, permissionRequest, 200);
            } else {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                profileImgResultLauncher.launch(Intent.createChooser(galleryIntent, "Select Profile Image"));
            }
        });
        // Same permission check and picker launch as the image click, so tapping either the image
        // or the change text has the same effect.
        profileImgChangeTxt.setOnClickListener(view -> {
            //check for permission to read external storage
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissionRequest = {Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissionRequest, 200);
            } else {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                profileImgResultLauncher.launch(Intent.createChooser(galleryIntent, "Select Profile Image"));
            }
        });


        //listener to check if username is available when users are typing
        regName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming and lower-casing matches the lower-cased stored list, so "Alice "
                // becomes "alice" and counts as taken if "alice" is stored.
                String username = s.toString().trim().toLowerCase();
                if (!TextUtils.isEmpty(username)) {
                    usernameAvailabilityText.setVisibility(View.VISIBLE);
                    // A linear search of the list loaded at start-up; no database query is made
                    // while typing.
                    boolean isExisting = storedUsernames.contains(username);
                    //validate username with usernames in database
                    if (isExisting) {
                        isUsernameTaken = true;
                        usernameAvailabilityText.setText(getString(R.string.username_taken));
                        usernameAvailabilityText.setTextColor(ContextCompat.getColor(registration_screen_2.this, R.color.colorAccent));
                    } else {
                        isUsernameTaken = false;
                        usernameAvailabilityText.setText(getString(R.string.username_available));
                        usernameAvailabilityText.setTextColor(ContextCompat.getColor(registration_screen_2.this, R.color.colorGreen));
                    }
                } else {
                    // An empty field hides the label but leaves isUsernameTaken as it was; submit
                    // still rejects the empty name through its own empty check.
                    usernameAvailabilityText.setVisibility(View.GONE);
                }
            }
        });

        //disable copy and paste for passcodes
        regPasPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Returning false stops the selection action mode from starting, so no cut, copy
                // or paste menu appears for this field.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Emptying the menu as well ensures that no clipboard items remain if the mode is
                // prepared anyway.
                menu.clear();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        regPasPasswordConfirm.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Same blocking of the selection menu as on the main passcode field.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                menu.clear();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        //confirm passcode is not readable when a new passcode is set
        //listener for watching changes to main passcode and clearing confirm edit text field on changing main passcode
        regPasPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //clear confirm edit text field and prevent it from taking focus when main passcode changes
                regPasPasswordConfirm.getText().clear();
                //error for password if shorter than eight characters
                String typedPass = regPasPassword.getText().toString();
                // With "abc1234" (7 characters) the short-passcode error is shown and the confirm
                // field is locked; one more character reaches 8 and unlocks it.
                if (typedPass.length() < 8) {
                    if (TextUtils.isEmpty(typedPass)) {
                        regPasPassword.setError(getString(R.string.empty_password));
                    } else {
                        regPasPassword.setError(getString(R.string.password_short));
                    }
                    //disable confirm password access if main password is not valid
                    regPasPasswordConfirm.setFocusable(false);
                    // This assignment runs after the confirm field was cleared above, so it
                    // overrides whatever the confirm watcher set during that clear.
                    isErrorSet = true;
                } else {
                    isErrorSet = false;
                    // Focusable-in-touch-mode also makes the field focusable, undoing the
                    // setFocusable(false) applied at start and on short passcodes.
                    regPasPasswordConfirm.setFocusableInTouchMode(true);
                }

            }
        });

        //listener for watching changes to confirm passcode edit text field
        regPasPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The comparison uses the untrimmed texts of both fields, while submit later trims
                // them.
                String typedPass = regPasPassword.getText().toString();
                String typedConfirmPass = regPasPasswordConfirm.getText().toString();
                // An empty confirmation and a mismatch both set the error flag; only an exact
                // match clears it.
                if (TextUtils.isEmpty(typedConfirmPass)) {
                    regPasPasswordConfirm.setError(getString(R.string.empty_password_confirm));
                    isErrorSet = true;
                } else if (!typedConfirmPass.equals(typedPass)) {
                    regPasPasswordConfirm.setError(getString(R.string.password_not_match));
                    isErrorSet = true;
                } else {
                    isErrorSet = false;
                }
            }
        });


        // On any auth change the current user's profile is reloaded from the server; a null user
        // is only logged.
        authStateListener = firebaseAuth -> {
            FirebaseUser firebaseUser = mAuth.getCurrentUser();
            if (firebaseUser != null) {
                firebaseUser.reload();
            } else {
                Log.d("authState", "auth state changed to null");
            }
        };


        // Reads all fields, checks empty and format rules directly, and falls back on the watcher
        // flags for passcode length, match and username availability.
        regSubmitBtn.setOnClickListener(view -> {

            String username = regName.getText().toString().trim();
            String email = regEmail.getText().toString().trim();
            String phoneNumber = regPhone.getText().toString().trim();
            // Uses the number held by ccp, so it already includes the country code and leading
            // plus sign.
            String fullPhoneNumber = ccp.getFullNumberWithPlus();
            String pass = regPasPassword.getText().toString().trim();
            String confirmPass = regPasPasswordConfirm.getText().toString().trim();
            String country = regCountryPicker.getSelectedCountryName();
            //validate input fields
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()
                    || TextUtils.isEmpty(phoneNumber) || !ccp.isValidFullNumber() || TextUtils.isEmpty(pass) || TextUtils.isEmpty(confirmPass)) {
                // One toast covers every failed check; the per-field errors below show which
                // inputs caused it.
                Toast.makeText(getApplicationContext(), getString(R.string.fill_in_details), Toast.LENGTH_SHORT).show();
                if (TextUtils.isEmpty(username)) {
                    regName.setError(getString(R.string.empty_field));
                }
                if (TextUtils.isEmpty(email)) {
                    regEmail.setError(getString(R.string.empty_field));
                }
                // The format error is only shown for a non-empty email so it does not replace the
                // empty-field error set just above.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() && !TextUtils.isEmpty(email)) {
                    regEmail.setError(getString(R.string.enter_valid_email));
                }
                // A number that is present but invalid for the selected country gets the same
                // full-number error as an empty one.
                if (TextUtils.isEmpty(phoneNumber) || !ccp.isValidFullNumber()) {
                    regPhone.setError(getString(R.string.enter_full_num));
                }
                if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(confirmPass)) {
                    if (TextUtils.isEmpty(pass)) {
                        regPasPassword.setError(getString(R.string.empty_password));
                    }
                    if (TextUtils.isEmpty(confirmPass)) {
                        regPasPasswordConfirm.setError(getString(R.string.empty_password_confirm));
                    }
                }
            } else if (!isErrorSet && !isUsernameTaken) {
                // Disabling the button blocks repeated submissions while the async chain runs;
                // each failure path enables it again.
                regSubmitBtn.setEnabled(false);
                // The confirm value is passed as the password; reaching here with isErrorSet false
                // means the last confirm check found it equal to the main field.
                registerPasUser(username, email, fullPhoneNumber, confirmPass, country);
            } else {
                // All fields are filled but a watcher flag blocks submission; only a taken
                // username gets its own field error.
                Toast.makeText(getApplicationContext(), getString(R.string.fill_in_details), Toast.LENGTH_SHORT).show();
                if (isUsernameTaken) {
                    regName.setError(getString(R.string.user_different_username));
                }
            }


        });

    }





    /**
     * Creates the auth account, then, with or without an image upload, writes the user map to
     * Users/<uid>, stores the ID token and opens MainActivity; every failure hides the spinner and
     * re-enables submit.
     */
    private void registerPasUser(String username, String email, String phone, String password, String country) {
        //get time and date, format time
        long currentTimeMillis = System.currentTimeMillis();
        // Both formats use the device locale, so joinDate is a display string that differs between
        // locales and is not meant for parsing.
        SimpleDateFormat datePattern = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        SimpleDateFormat timePattern = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        String time = timePattern.format(new Date(currentTimeMillis));
        String date = datePattern.format(new Date(currentTimeMillis));
        // Joined as "Day: " plus the dd/MM/yy date, then " - Hour: " plus the 12-hour time with
        // its AM/PM marker.
        String joinDate = "Day: " + date + " - Hour: " + time;//get time and date when a new user makes a registration attempt
        pB.setVisibility(View.VISIBLE);
        // Runs while an anonymous session may be signed in; on success the new email user becomes
        // the current user read below.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (firebaseUser != null) {
                            //upload profile image to firebase storage
                            if (selectedProfileImgUri != null) {
                                // The file goes to Users/<uid>/<current millis>.<extension>, so
                                // each upload gets a new name instead of replacing an earlier one.
                                StorageReference storageReference = FirebaseStorage.getInstance().getReference("Users")
                                        .child(firebaseUser.getUid()).child(System.currentTimeMillis() + "." + getFileExtension(selectedProfileImgUri));
                                storageReference.putFile(selectedProfileImgUri)
                                        .continueWithTask(uploadTask -> {
                                            if (!uploadTask.isSuccessful()) {
                                                if (uploadTask.getException() != null) {
                                                    throw uploadTask.getException();
                                                }
                                            }
                                            return storageReference.getDownloadUrl();
                                        }).addOnCompleteListener(task3 -> {
                                    //failures are handled by the failure listener
                                    if (!task3.isSuccessful()) {
                                        // A failed chain returns here without writing the record;
                                        // the spinner and button are reset by the failure listener
                                        // instead.
                                        return;
                                    }
                                    //get download url
                                    uploadedProfileImgUrl = Objects.requireNonNull(task3.getResult()).toString();
                                    //get current user's uid
                                    String uid = firebaseUser.getUid();

                                    //hash map to store user data
                                    HashMap<String, String> userDataMap = new HashMap<String, String>();
                                    // Both branches build the same keys; the WhatsApp fields start
                                    // empty and phoneCountryCode holds the country name selected
                                    // in ccp.
                                    userDataMap.put("username", username);
                                    userDataMap.put("email", email);
                                    userDataMap.put("phone", phone);
                                    userDataMap.put("phoneCountryCode", ccp.getSelectedCountryName());
                                    userDataMap.put("whatsAppNumber", "");
                                    userDataMap.put("whatsAppCountryCode", "");
                                    userDataMap.put("profileImageUrl", uploadedProfileImgUrl);
                                    userDataMap.put("country", country);
                                    // The passcode is stored in the record as the same plain
                                    // string that was passed to Firebase Auth.
                                    userDataMap.put("pasPassword", password);
                                    userDataMap.put("joinDate", joinDate);
                                    userDataMap.put("id", uid);

                                    //thread to save user's id token
                                    Thread fcmTokenThread = new Thread(() ->
                                            //retrieve the id token of the new user and store in database
                                            firebaseUser.getIdToken(false)
                                                    .addOnCompleteListener(task11 -> {
                                                        // The thread only starts getIdToken; the completion
                                                        // listener, added without an executor, runs on the
                                                        // main thread and is not awaited before navigation.
                                                        if (task11.isSuccessful()) {
                                                            String firebaseToken = Objects.requireNonNull(task11.getResult()).getToken();
                                                            // The token is written under tokens/<uid>, separate
                                                            // from the Users record.
                                                            FirebaseDatabase.getInstance().getReference("tokens").child(uid).setValue(firebaseToken);
                                                        } else Log.e("TAG", "Firebase Token task ended with error.");
                                                    }));
                                    //start the runnable thread
                                    fcmTokenThread.start();



                                    //set user data
                                    mRootRef.child("Users").child(uid).setValue(userDataMap).addOnCompleteListener(task121 -> {
                                        // A failed write is handled by the failure listener; this
                                        // branch runs only when the record is stored.
                                        if (task121.isSuccessful()) {
                                            // Set before finish so the onPause and onStop that
                                            // follow do not delete the newly registered user.
                                            isSubmitButtonClicked = true;
                                            usernameAvailabilityText.setVisibility(View.GONE);
                                            pB.setVisibility(View.INVISIBLE);
                                            Toast registrationSuccess = Toast.makeText(getApplicationContext(), getString(R.string.account_registered_success), Toast.LENGTH_SHORT);
                                            registrationSuccess.setGravity(Gravity.CENTER, 0, 0);
                                            registrationSuccess.show();
                                            //mark registration as completed in phone
                                            SharedPreferences registrationStatus = getSharedPreferences("registerCompletePrefs", MODE_PRIVATE);
                                            SharedPreferences.Editor sPEditor = registrationStatus.edit();
                                            // apply writes the flag to disk asynchronously, which
                                            // lets the screen move on without waiting.
                                            sPEditor.putBoolean("isRegistrationSuccessful", true).apply();


                                            Intent mainIntent = new Intent(this, MainActivity.class);
                                            // CLEAR_TASK with NEW_TASK-less start clears the
                                            // activities below, so back from MainActivity does not
                                            // return to registration.
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(mainIntent);
                                            finish();
                                        }
                                    }).addOnFailureListener(e -> {
                                        // Resets the UI so the user can submit again; the auth
                                        // account created above is not removed here.
                                        pB.setVisibility(View.INVISIBLE);
                                        regSubmitBtn.setEnabled(true);
                                        Toast.makeText(this, getString(R.string.something_went_wrong) + "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    });

                                }).addOnFailureListener(e -> {
                                    // Handles failures of the upload or download-URL steps,
                                    // showing the exception message after the generic text.
                                    pB.setVisibility(View.INVISIBLE);
                                    regSubmitBtn.setEnabled(true);
                                    Toast.makeText(this, getString(R.string.something_went_wrong) + "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                });
                            } else {
                                //get current user's uid
                                String uid = firebaseUser.getUid();

                                //hash map user data
                                HashMap<String, String> userDataMap = new HashMap<String, String>();
                                // No image was chosen, so the same map is written straight away
                                // with profileImageUrl left empty.
                                userDataMap.put("username", username);
                                userDataMap.put("email", email);
                                userDataMap.put("phone", phone);
                                userDataMap.put("phoneCountryCode", ccp.getSelectedCountryName());
                                userDataMap.put("whatsAppNumber", "");
                                userDataMap.put("whatsAppCountryCode", "");
                                userDataMap.put("profileImageUrl", uploadedProfileImgUrl);
                                userDataMap.put("country", country);
                                userDataMap.put("pasPassword", password);
                                userDataMap.put("joinDate", joinDate);
                                userDataMap.put("id", uid);


                                //thread to save user's id token
                                Thread fcmTokenThread = new Thread(() ->
                                        //retrieve the id token of the new user and store in database
                                        firebaseUser.getIdToken(false)
                                                .addOnCompleteListener(task11 -> {
                                                    if (task11.isSuccessful()) {
                                                        String firebaseToken = Objects.requireNonNull(task11.getResult()).getToken();
                                                        // Same token write as the image branch, keyed by the
                                                        // new user's uid.
                                                        FirebaseDatabase.getInstance().getReference("tokens").child(uid).setValue(firebaseToken);
                                                    } else Log.e("TAG", "Firebase Token task ended with error.");
                                                }));
                                //start the runnable thread
                                fcmTokenThread.start();


                                //set user data
                                mRootRef.child("Users").child(uid).setValue(userDataMap).addOnCompleteListener(task112 -> {
                                    // Success path mirrors the image branch: mark submitted, show
                                    // the centred toast, save the flag and open MainActivity.
                                    if (task112.isSuccessful()) {
                                        isSubmitButtonClicked = true;
                                        usernameAvailabilityText.setVisibility(View.GONE);
                                        pB.setVisibility(View.INVISIBLE);
                                        Toast registrationSuccess = Toast.makeText(getApplicationContext(), getString(R.string.account_registered_success), Toast.LENGTH_SHORT);
                                        registrationSuccess.setGravity(Gravity.CENTER, 0, 0);
                                        registrationSuccess.show();
                                        //mark registration as completed in phone
                                        SharedPreferences registrationStatus = getSharedPreferences("registerCompletePrefs", MODE_PRIVATE);
                                        SharedPreferences.Editor sPEditor = registrationStatus.edit();
                                        sPEditor.putBoolean("isRegistrationSuccessful", true).apply();


                                        Intent mainIntent = new Intent(this, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(mainIntent);
                                        finish();
                                    }
                                }).addOnFailureListener(e -> {
                                    // On a failed record write the user can resubmit; the spinner
                                    // is hidden and the button re-enabled.
                                    pB.setVisibility(View.INVISIBLE);
                                    regSubmitBtn.setEnabled(true);
                                    Toast.makeText(this, getString(R.string.something_went_wrong) + "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                });

                            }
                        }

                    } else {
                        // After a failed account creation an anonymous session is restored if none
                        // is signed in, matching what onResume keeps.
                        if (mAuth.getCurrentUser() == null) {
                            mAuth.signInAnonymously();
                        }
                        pB.setVisibility(View.INVISIBLE);
                        regSubmitBtn.setEnabled(true);
                        // The message is shown only when the task carries an exception; otherwise
                        // the spinner and button are still reset.
                        if (task.getException() != null) {
                            Toast.makeText(this, getString(R.string.registration_failed) + "  " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause so the listener is registered once per foreground
        // period.
        if (authStateListener != null) {
            mAuth.addAuthStateListener(authStateListener);
        }
        mAuth = FirebaseAuth.getInstance();
        // Keeps a signed-in anonymous user whenever the screen is shown, which the database reads
        // and writes on this screen then run under.
        if (mAuth.getCurrentUser() == null) {
            mAuth.signInAnonymously();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener added in onResume before the screen leaves the foreground.
        if (authStateListener != null) {
            mAuth.removeAuthStateListener(authStateListener);
        }
        //when this activity is closed without clicking the submit button, prevent firebase anonymous users account from remaining on database
        if (!isSubmitButtonClicked) {
            // This also runs when the image chooser covers the screen, deleting the anonymous
            // user; onResume then signs in anonymously again.
            if (mAuth.getCurrentUser() != null) {
                mAuth.getCurrentUser().delete();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        //when this activity is closed without clicking the submit button, prevent firebase anonymous users account from remaining on database
        if (!isSubmitButtonClicked) {
            // Repeats the deletion from onPause for stops that happen without a prior pause of the
            // same user.
            if (mAuth.getCurrentUser() != null) {
                mAuth.getCurrentUser().delete();
            }
        }
    }





    //hide keyboard when user clicks elsewhere in screen. Except the intended screen element.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial touch of a gesture is checked, so drags and lifts pass straight
        // through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() == null) {
                return super.dispatchTouchEvent(ev);
            }
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are compared with the field's on-screen rectangle, so a
                // tap anywhere outside the focused field hides the keyboard.
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.clearFocus();
                }
            }
        }
        // The touch is always passed on, so the tapped view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the code used by both image click listeners; other request codes are ignored.
        if (requestCode == 200){
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];
                int permissionResult = grantResults[i];
                // Permissions and results are parallel arrays, so index i pairs each name with its
                // grant result.
                if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    if (permissionResult == PackageManager.PERMISSION_GRANTED){
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        // Opening the picker here means the user's original tap takes effect once
                        // access is granted; a denial does nothing.
                        profileImgResultLauncher.launch(Intent.createChooser(galleryIntent, "Select Profile Image"));
                    }
                }
            }
        }
    }

    private String getFileExtension(Uri uri) {
        // The extension is looked up from the MIME type the content resolver reports for the URI,
        // not from the URI path.
        ContentResolver cR = getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        //returns file extension from the mime type of selected profile img
        return mime.getExtensionFromMimeType(cR.getType(uri));
    }






}
