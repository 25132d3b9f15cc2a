package com.solvilix.android.pbgaccountsstorepas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// إعدادات الحساب
@SuppressWarnings("ALL")
public class AccountSettings extends AppCompatActivity {

    // Some basic global variables :
    // pbg accounts store user
    private User pasUser;
    // user id
    private String userId = "";
    // users reference
    private DatabaseReference userRef;
    // value event listener
    private ValueEventListener userListener;
    // profile image
    private CircleImageView profileImage;
    // username textview
    private TextView usernameTxt;
    // button for change profile image
    public Button profileImageChangeBtn;
    // Activity result launcher
    public ActivityResultLauncher<Intent> profileImgResultLauncher;

    // Some variables for the password confirmation process :
    // internet access flag
    public volatile boolean isInternetAccess = false;
    private Thread internetCheck; // the latest internet check
    // pas password
    private String userPasPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // check the extras
        if (getIntent().getExtras() != null) {
            // user id
            userId = getIntent().getStringExtra("currentPasUserId");
        }
        // get user data and load it
        userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // pbg accounts store user
                pasUser = snapshot.getValue(User.class);
                if (pasUser != null) {
                    // set the username
                    if (pasUser.getUsername() != null) {
                        usernameTxt.setText(pasUser.getUsername());
                    }
                    // pas password for confirmation
                    if (snapshot.child("pasPassword").getValue() != null) {
                        userPasPassword = (String) snapshot.child("pasPassword").getValue();
                    }
                    // check if there is a profile image
                    if (pasUser.getProfileImageUrl() != null && !TextUtils.isEmpty(pasUser.getProfileImageUrl())) {
                        // profile image
                        Picasso.get().load(pasUser.getProfileImageUrl()).placeholder(
                                R.drawable.user_profile_img_3).networkPolicy(
                                NetworkPolicy.OFFLINE).into(profileImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(pasUser.getProfileImageUrl()).placeholder(
                                        R.drawable.user_profile_img_3).into(profileImage);
                            }
                        });
                    } else {
                        profileImage.setImageResource(R.drawable.user_profile_img_3);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        userRef.addValueEventListener(userListener);

        // Activity result launcher for profile image choice
        profileImgResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // check the result
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // intent
                            Intent intent = result.getData();
                            if (intent != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
                                // chosen image uri
                                Uri chosenImageUri = intent.getData();
                                // convert the uri to bitmap so we can change the profile image view
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(chosenImageUri));
                                    // set the bitmap
                                    profileImage.setImageBitmap(bitmap);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if (chosenImageUri != null) {
                                    // get the firebase storage reference
                                    StorageReference pasProfileImagesReference = FirebaseStorage.getInstance().getReference(
                                            "Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(
                                            System.currentTimeMillis() + "." + getFileExtension(chosenImageUri));
                                    // add the image uri to image reference
                                    pasProfileImagesReference.putFile(chosenImageUri).continueWithTask(
                                            new Continuation() {
                                                @Override
                                                public Object then(@NonNull Task task) throws Exception {
                                                    if (!task.isSuccessful() && task.getException() != null) {
                                                        throw task.getException();
                                                    }
                                                    return pasProfileImagesReference.getDownloadUrl();
                                                }
                                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            // failures are reported by the failure listener
                                            if (!task.isSuccessful() || task.getResult() == null) {
                                                return;
                                            }
                                            String profileImageUrl = task.getResult().toString();
                                            HashMap<String, Object> userProfileImage = new HashMap<>();
                                            userProfileImage.put("profileImageUrl", profileImageUrl);
                                            FirebaseDatabase.getInstance().getReference().child("Users").child(
                                                    FirebaseAuth.getInstance().getCurrentUser().getUid()).updateChildren(
                                                    userProfileImage);
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // user message
                                            Toast.makeText(AccountSettings.this, getString(
                                                    R.string.profile_img_update_failed)
                                                    + "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );

        // views connection to xml objects
        // circle image view for the profile image
        profileImage = findViewById(R.id.profile_image);
        // Textview that has the username
        usernameTxt = findViewById(R.id.username_text_view);

        // buttons
        // button for changing the profile image
        profileImageChangeBtn = findViewById(R.id.profile_image_change_btn);
        // button for changing the email address
        Button changeEmailBtn = findViewById(R.id.change_email_button);
        // button for changing the phone number
        Button changePhoneBtn = findViewById(R.id.change_phone_number_button);
        // button for changing the pas password
        Button changePasPasswordBtn = findViewById(R.id.change_pas_password_button);
        // button for deleting the pbg accounts store account
        Button deletePasAccountBtn = findViewById(R.id.delete_pas_account_button);
        // button forgot password button
        TextView forgotPasswordBtn = findViewById(R.id.forgot_password_btn);

        // On clicks
        // profile image change btn click
        profileImageChangeBtn.setOnClickListener(view -> {
            int readPermission = ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
            } else {
                // file / external reading storage intent
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // choose images from files
                intent.setType("image/*");
                // choose this file with the chooser app
                profileImgResultLauncher.launch(Intent.createChooser(intent, "Select Profile Image"));
            }
        });

        // profile image click
        profileImage.setOnClickListener(view -> {
            int readPermission = ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
            } else {
                // file / external reading storage intent
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // choose images from files
                intent.setType("image/*");
                // choose this file with the chooser app
                profileImgResultLauncher.launch(Intent.createChooser(intent, "Select Profile Image"));
            }
        });

        // Change email button
        changeEmailBtn.setOnClickListener(view -> {
            // send a prompt so the user can enter his pbg accounts store password so we check
            View passwordPromptLayout = LayoutInflater.from(AccountSettings.this).inflate(
                    R.layout.enter_pas_password_prompt, null);
            // Alert Dialoguer
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountSettings.this);
            // set view
            alertDialogBuilder.setView(passwordPromptLayout);
            // view
            // pas password
            EditText pasPassword = passwordPromptLayout.findViewById(R.id.pas_password_prompt_edit_txt);
            // cancel btn
            Button cancelBtn = passwordPromptLayout.findViewById(R.id.password_prompt_cancel_btn);
            // confirm btn
            Button confirmBtn = passwordPromptLayout.findViewById(R.id.password_prompt_confirm_btn);
            alertDialogBuilder.setIcon(R.drawable.helmet)
                    .setTitle(getString(R.string.pas_password_confirmation))
                    .setMessage(getString(R.string.enter_pas_password_for_settings));
            // create the dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // confirm btn click
            confirmBtn.setOnClickListener(confirmBtnView -> {
                // internet check
                isInternetWorking();
                // password
                String password = pasPassword.getText().toString();
                // check if it is empty
                if (TextUtils.isEmpty(password)) {
                    pasPassword.setError(getString(R.string.empty_field));
                }
                // its ok
                else {
                    // progress dialog
                    ProgressDialog progressDialog = new ProgressDialog(AccountSettings.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.checking_password_match));
                    progressDialog.show();
                    // delay the matching function
                    NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                        // internet access
                        if (!isInternetAccess) {
                            // start no internet access activity
                            startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                            // close this dialog
                            progressDialog.dismiss();
                        } else {
                            // check pbg accounts store account pass password
                            if (password.equals(userPasPassword)) {
                                // close dialog
                                progressDialog.dismiss();
                                alertDialog.dismiss();
                                // intent
                                Intent intent = new Intent(AccountSettings.this, UserEmailChangeActivity.class);
                                intent.putExtra("userId", userId);
                                intent.putExtra("password", password);
                                startActivity(intent);
                            } else {
                                // close dialog
                                progressDialog.dismiss();
                                // set the error
                                pasPassword.setError(getString(R.string.wrong_password));
                            }
                        }
                    }, 4000);
                }
            });

            // cancel btn click
            cancelBtn.setOnClickListener(cancelBtnView -> alertDialog.dismiss());
        });

        // change Phone btn click
        changePhoneBtn.setOnClickListener(view -> {
            // send a prompt so the user can enter his pbg accounts store password so we check
            View passwordPromptLayout = LayoutInflater.from(AccountSettings.this).inflate(
                    R.layout.enter_pas_password_prompt, null);
            // Alert Dialoguer
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountSettings.this);
            // set view
            alertDialogBuilder.setView(passwordPromptLayout);
            // view
            // pas password
            EditText pasPassword = passwordPromptLayout.findViewById(R.id.pas_password_prompt_edit_txt);
            // cancel btn
            Button cancelBtn = passwordPromptLayout.findViewById(R.id.password_prompt_cancel_btn);
            // confirm btn
            Button confirmBtn = passwordPromptLayout.findViewById(R.id.password_prompt_confirm_btn);
            alertDialogBuilder.setIcon(R.drawable.helmet)
                    .setTitle(getString(R.string.pas_password_confirmation))
                    .setMessage(getString(R.string.enter_pas_password_for_settings));
            // create the dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // confirm btn click
            confirmBtn.setOnClickListener(confirmBtnView -> {
                // internet check
                isInternetWorking();
                // password
                String password = pasPassword.getText().toString();
                // check if it is empty
                if (TextUtils.isEmpty(password)) {
                    pasPassword.setError(getString(R.string.empty_field));
                }
                // its ok
                else {
                    // progress dialog
                    ProgressDialog progressDialog = new ProgressDialog(AccountSettings.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.checking_password_match));
                    progressDialog.show();
                    // delay the matching function
                    NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                        // internet access
                        if (!isInternetAccess) {
                            // start no internet access activity
                            startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                            // close this dialog
                            progressDialog.dismiss();
                        } else {
                            // check pbg accounts store account pass password
                            if (password.equals(userPasPassword)) {
                                // close dialog
                                progressDialog.dismiss();
                                alertDialog.dismiss();
                                // intent
                                Intent intent = new Intent(AccountSettings.this, UserPhoneNumberChangeActivity.class);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                            } else {
                                // close dialog
                                progressDialog.dismiss();
                                // set the error
                                pasPassword.setError(getString(R.string.wrong_password));
                            }
                        }
                    }, 4000);
                }
            });

            // cancel btn click
            cancelBtn.setOnClickListener(cancelBtnView -> alertDialog.dismiss());
        });

        // change pas password btn click
        changePasPasswordBtn.setOnClickListener(view -> {
            // send a prompt so the user can enter his pbg accounts store password so we check
            View passwordPromptLayout = LayoutInflater.from(AccountSettings.this).inflate(
                    R.layout.enter_pas_password_prompt, null);
            // Alert Dialoguer
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountSettings.this);
            // set view
            alertDialogBuilder.setView(passwordPromptLayout);
            // view
            // pas password
            EditText pasPassword = passwordPromptLayout.findViewById(R.id.pas_password_prompt_edit_txt);
            // cancel btn
            Button cancelBtn = passwordPromptLayout.findViewById(R.id.password_prompt_cancel_btn);
            // confirm btn
            Button confirmBtn = passwordPromptLayout.findViewById(R.id.password_prompt_confirm_btn);
            alertDialogBuilder.setIcon(R.drawable.helmet)
                    .setTitle(getString(R.string.pas_password_confirmation))
                    .setMessage(getString(R.string.enter_pas_password_for_settings));
            // create the dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // confirm btn click
            confirmBtn.setOnClickListener(confirmBtnView -> {
                // internet check
                isInternetWorking();
                // password
                String password = pasPassword.getText().toString();
                // check if it is empty
                if (TextUtils.isEmpty(password)) {
                    pasPassword.setError(getString(R.string.empty_field));
                }
                // its ok
                else {
                    // progress dialog
                    ProgressDialog progressDialog = new ProgressDialog(AccountSettings.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.checking_password_match));
                    progressDialog.show();
                    // delay the matching function
                    NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                        // internet access
                        if (!isInternetAccess) {
                            // start no internet access activity
                            startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                            // close this dialog
                            progressDialog.dismiss();
                        } else {
                            // check pbg accounts store account pass password
                            if (password.equals(userPasPassword)) {
                                // close dialog
                                progressDialog.dismiss();
                                alertDialog.dismiss();
                                // intent
                                Intent intent = new Intent(AccountSettings.this, UserPasPasswordChangeActivity.class);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                            } else {
                                // close dialog
                                progressDialog.dismiss();
                                // set the error
                                pasPassword.setError(getString(R.string.wrong_password));
                            }
                        }
                    }, 4000);
                }
            });

            // cancel btn click
            cancelBtn.setOnClickListener(cancelBtnView -> alertDialog.dismiss());
        });

        // delete account click
        deletePasAccountBtn.setOnClickListener(view -> {
            // send a prompt so the user can enter his pbg accounts store password so we check
            View passwordPromptLayout = LayoutInflater.from(AccountSettings.this).inflate(
                    R.layout.enter_pas_password_prompt, null);
            // Alert Dialoguer
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountSettings.this);
            // set view
            alertDialogBuilder.setView(passwordPromptLayout);
            // view
            // pas password
            EditText pasPassword = passwordPromptLayout.findViewById(R.id.pas_password_prompt_edit_txt);
            // cancel btn
            Button cancelBtn = passwordPromptLayout.findViewById(R.id.password_prompt_cancel_btn);
            // confirm btn
            Button confirmBtn = passwordPromptLayout.findViewById(R.id.password_prompt_confirm_btn);
            alertDialogBuilder.setIcon(R.drawable.helmet)
                    .setTitle(getString(R.string.pas_password_confirmation))
                    .setMessage(getString(R.string.enter_pas_password_for_settings));
            // create the dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // confirm btn click
            confirmBtn.setOnClickListener(confirmBtnView -> {
                // internet check
                isInternetWorking();
                // password
                String password = pasPassword.getText().toString();
                // check if it is empty
                if (TextUtils.isEmpty(password)) {
                    pasPassword.setError(getString(R.string.empty_field));
                }
                // its ok
                else {
                    // progress dialog
                    ProgressDialog progressDialog = new ProgressDialog(AccountSettings.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.checking_password_match));
                    progressDialog.show();
                    // delay the matching function
                    NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                        // internet access
                        if (!isInternetAccess) {
                            // start no internet access activity
                            startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                            // close this dialog
                            progressDialog.dismiss();
                        } else {
                            // check pbg accounts store account pass password
                            if (password.equals(userPasPassword)) {
                                // close dialog
                                progressDialog.dismiss();
                                alertDialog.dismiss();
                                // intent
                                Intent intent = new Intent(AccountSettings.this, UserPasAccountDeleteActivity.class);
                                intent.putExtra("userId", userId);
                                intent.putExtra("userCountry", pasUser.getCountry());
                                startActivity(intent);
                            } else {
                                // close dialog
                                progressDialog.dismiss();
                                // set the error
                                pasPassword.setError(getString(R.string.wrong_password));
                            }
                        }
                    }, 4000);
                }
            });

            // cancel btn click
            cancelBtn.setOnClickListener(cancelBtnView -> alertDialog.dismiss());
        });

        // Forgot password button click
        forgotPasswordBtn.setOnClickListener(view -> {
            // an alert builder so we explain to the user what is this i pas password retrieve
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountSettings.this);
            alertDialogBuilder.setTitle(getString(R.string.pas_password_retrieve));
            alertDialogBuilder.setIcon(ContextCompat.getDrawable(
                    AccountSettings.this, R.drawable.helmet));
            alertDialogBuilder.setMessage(getString(R.string.pas_password_retrieve_message));
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i)
                    -> dialogInterface.dismiss());
            alertDialogBuilder.setPositiveButton(getString(R.string.confirm), (dialogInterface, i) -> {
                // internet check
                isInternetWorking();
                // progress dialog
                ProgressDialog progressDialog = new ProgressDialog(AccountSettings.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.sending_pass_retrieve_request));
                progressDialog.show();
                // delay the function of sending request
                NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                    // no internet access
                    if (!isInternetAccess) {
                        // start the no internet access activity
                        startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                        // dismiss the dialog
                        progressDialog.dismiss();
                    }
                    // passed
                    else {
                        // database reference
                        DatabaseReference pasPasswordRequestReference
                                = FirebaseDatabase.getInstance().getReference(
                                "Forgotten PAS Password Requests");
                        String passwordRequestId = pasPasswordRequestReference.push().getKey();
                        long timeStamp = System.currentTimeMillis();
                        String requestDate = "Day: " + new SimpleDateFormat(
                                "dd/MM/yy", Locale.getDefault()).format(new Date(
                                timeStamp)) + " - Hour: " + new SimpleDateFormat("hh:mm:ss a",
                                Locale.getDefault()).format(new Date(timeStamp));
                        HashMap<String, Object> requestMap = new HashMap<>();
                        requestMap.put("userId", userId);
                        requestMap.put("passwordRequestId", passwordRequestId);
                        requestMap.put("requestDate", requestDate);
                        requestMap.put("userCountry", pasUser.getCountry());
                        requestMap.put("userEmail", pasUser.getEmail());
                        // not processed yet
                        requestMap.put("status", "not processed");
                        if (passwordRequestId != null) {
                            pasPasswordRequestReference.child(passwordRequestId).setValue(requestMap)
                                    .addOnSuccessListener(unused -> {
                                        // close the dialog
                                        progressDialog.dismiss();
                                        dialogInterface.dismiss();
                                        // alert dialog for success
                                        new AlertDialog.Builder(AccountSettings.this)
                                                .setTitle(getString(R.string.success_msg))
                                                .setIcon(ContextCompat.getDrawable(
                                                        AccountSettings.this,
                                                        R.drawable.helmet))
                                                .setMessage(getString(
                                                        R.string.password_forgot_request_completed
                                                ) + pasUser.getEmail() + "\n")
                                                .create().show();
                                    }).addOnFailureListener(e -> {
                                        // close the dialog
                                        progressDialog.dismiss();
                                        dialogInterface.dismiss();
                                        // error message
                                        Toast.makeText(AccountSettings.this, getString(
                                                R.string.something_went_wrong)
                                                + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    });
                        }
                    }
                }, 4000);
            });

            // create the alert dialoguer
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        });
    }

    // 'Up' arrow key listener
    @Override
    public boolean onSupportNavigateUp() {
        // go back
        onBackPressed();
        return true;
    }

    // check for internet access :
    public void isInternetWorking() {
        isInternetAccess = false;
        internetCheck = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://www.google.com").openConnection();
                connection.setConnectTimeout(10000);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        internetCheck.start();
    }

    // override permission granted function for READ_EXTERNAL_STORAGE
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantState = grantResults[i];
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                    if (grantState == PackageManager.PERMISSION_GRANTED) {
                        // file / external reading storage intent
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // choose images from files
                        intent.setType("image/*");
                        // choose this file with the chooser app
                        profileImgResultLauncher.launch(Intent.createChooser(intent, "Select Profile Image"));
                    }
            }
        }
    }

    // Function that retrieve the file extension of any image file
    private String getFileExtension(Uri uri) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
    }

    // Override onDestroy so we can remove the listener
    // Listener that is added in onCreate method :
    // value event listener
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userRef != null && userListener != null) {
            userRef.removeEventListener(userListener);
        }
    }

}
