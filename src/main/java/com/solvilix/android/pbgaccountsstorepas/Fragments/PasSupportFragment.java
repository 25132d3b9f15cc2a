/*
 * Shows the support contact details and, for signed-in users, a form to send a support ticket with
 * an optional screenshot. The contact details are read once from "PAS Contact Details" into three
 * strings; the copy icons put those strings on the clipboard. Picking a screenshot sets
 * problemScreenshotUri and isProblemScreenshotSelected, and the submit handler reads both later.
 * Submitting first starts isInternetWorking, then waits 5 seconds and reads the user record once.
 * It then writes the ticket under a new push key and, if a screenshot is pending, uploads it and
 * stores its download URL on the same ticket.
 */
package com.solvilix.android.pbgaccountsstorepas.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.solvilix.android.pbgaccountsstorepas.MainActivity;
import com.solvilix.android.pbgaccountsstorepas.Model.User;
import com.solvilix.android.pbgaccountsstorepas.NoInternetAccess;
import com.solvilix.android.pbgaccountsstorepas.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class PasSupportFragment extends Fragment{

    /**
     * Filled with the three contact strings once the single database read in onCreateView returns.
     */
    private TextView pasPhoneTxtView, pasEmailTxtView, pasWhatsappTxtView;

    /**
     * Empty until the contact read sets them; each copy icon does nothing while its string is
     * still empty.
     */
    private String supportEmail = "", supportPhone = "", supportWhatsapp = "";

    private EditText supportMessageEditTxt;
    private Button supportTicketSubmitBtn, problemScreenshotChooseBtn;
    private PhotoView problemScreenshotPhotoView;

    /**
     * Content URI returned by the picker. It is used for the preview and again at upload time, and
     * it only counts while isProblemScreenshotSelected is true.
     */
    private Uri problemScreenshotUri;
    /**
     * Boxed so it can stay null when no activity was attached in onCreateView; the ticket-layout
     * check treats null as not logged in.
     */
    private Boolean isRegistrationCompletedOrLoginSuccessful;
    /**
     * Rebuilt on each submit and attached as a single-value listener, so it fires once and is not
     * kept attached.
     */
    private ValueEventListener userListener;
    private OnBackPressedCallback callback;
    private DatabaseReference userRef;
    /**
     * Registered in onCreateView. It is launched both from the choose button and from
     * onRequestPermissionsResult once storage access is granted.
     */
    public ActivityResultLauncher<Intent> problemScreenshotResultLauncher;
    /**
     * Written by the background probe in isInternetWorking and read on the main thread after the
     * 5-second delay. Each probe resets it to false first and sets it to true on HTTP 200.
     */
    public volatile boolean isInternetAccess = false;
    private Thread internetCheck; // the latest internet check
    /**
     * Set by the picker result and cleared just before the upload starts, so a later ticket
     * carries no screenshot unless a new one is picked.
     */
    private boolean isProblemScreenshotSelected = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pas_support, container, false);
        ConstraintLayout parentConsLayout = view.findViewById(R.id.pas_support_constraint);

        // Getting bool value from shared preferences
        if(getActivity() != null) {
            // getBoolean returns false when the key was never written, so a fresh install shows no
            // ticket form.
            SharedPreferences registerSharedPreferences = getActivity().getSharedPreferences("registerCompletePrefs", Context.MODE_PRIVATE);
            isRegistrationCompletedOrLoginSuccessful = registerSharedPreferences.getBoolean("isRegistrationSuccessful", false);
        }

        // Setting the whole fragment layout direction to right-to-left for the Arabic locale
        if(getResources().getString(R.string.locale).equals("ar")){
            parentConsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }else{
            parentConsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Showing the screenshot picked by the user
        problemScreenshotResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK, such as the user backing out, is
                        // ignored and keeps the earlier screenshot.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (result.getData() != null && getActivity() != null) {
                                // The flag and the URI are set before decoding, so the upload uses
                                // the URI even if the preview cannot be shown.
                                isProblemScreenshotSelected = true;
                                problemScreenshotChooseBtn.setText(getString(R.string.choose_different_screenshot));
                                problemScreenshotPhotoView.setVisibility(View.VISIBLE);
                                problemScreenshotUri = result.getData().getData();
                                try {
                                    // BitmapFactory returns null for data it cannot decode, which
                                    // leaves the preview empty rather than throwing.
                                    Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(problemScreenshotUri));
                                    problemScreenshotPhotoView.setImageBitmap(bitmap);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // RESULT_OK arrived without an Intent, or the fragment is
                                // detached, so there is no URI to use.
                                Toast.makeText(getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        // Casting Views
        pasEmailTxtView = view.findViewById(R.id.pas_email_textView);
        pasPhoneTxtView = view.findViewById(R.id.pas_phone_textView);
        pasWhatsappTxtView = view.findViewById(R.id.pas_whatsapp_text_view);
        LinearLayout supportTicketLayout = view.findViewById(R.id.support_ticket_layout);
        supportMessageEditTxt = view.findViewById(R.id.support_problem_editText);
        supportTicketSubmitBtn = view.findViewById(R.id.submit_support_ticket_button);
        problemScreenshotPhotoView = view.findViewById(R.id.problem_screenshot_photo_view);
        problemScreenshotChooseBtn = view.findViewById(R.id.problem_screenshot_choose_btn);

        ImageView supportEmailCopyIcon = view.findViewById(R.id.email_copy);
        ImageView supportPhoneCopyIcon = view.findViewById(R.id.phone_copy);
        ImageView supportWhatsappCopyIcon = view.findViewById(R.id.whatsapp_copy);

        // Support Ticket Layout Visibility
        if (FirebaseAuth.getInstance().getCurrentUser() != null && isRegistrationCompletedOrLoginSuccessful != null && isRegistrationCompletedOrLoginSuccessful) {
            supportTicketLayout.setVisibility(View.VISIBLE);
        } else {
            supportTicketLayout.setVisibility(View.GONE);
        }

        // Getting our contact details from the database
        FirebaseDatabase.getInstance().getReference().child("PAS Contact Details").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.child("supportEmail").getValue() != null) {
                    supportEmail = Objects.requireNonNull(snapshot.child("supportEmail").getValue()).toString();
                }

                if (snapshot.child("supportPhone").getValue() != null) {
                    supportPhone = Objects.requireNonNull(snapshot.child("supportPhone").getValue()).toString();
                }

                if (snapshot.child("supportWhatsapp").getValue() != null) {
                    supportWhatsapp = Objects.requireNonNull(snapshot.child("supportWhatsapp").getValue()).toString();
                }

                pasEmailTxtView.setText(supportEmail);
                pasPhoneTxtView.setText(supportPhone);
                pasWhatsappTxtView.setText(supportWhatsapp);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //Cannot fetch our contact infos.
            }
        });

        // Copying our contact infos to clipboard
        supportEmailCopyIcon.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(supportEmail) && getContext() != null) {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData email = ClipData.newPlainText("pas_support_email", supportEmail);
                clipboardManager.setPrimaryClip(email);
                Toast.makeText(getContext(), getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();
            }
        });

        // Same pattern as the email copy, with its own clip label.
        supportPhoneCopyIcon.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(supportPhone) && getContext() != null) {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData phone = ClipData.newPlainText("pas_support_phone", supportPhone);
                clipboardManager.setPrimaryClip(phone);
                Toast.makeText(getContext(), getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();
            }
        });

        supportWhatsappCopyIcon.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(supportWhatsapp) && getContext() != null) {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData whatsapp = ClipData.newPlainText("pas_whatsapp", supportWhatsapp);
                clipboardManager.setPrimaryClip(whatsapp);
                Toast.makeText(getContext(), getString(R.string.copied_to_clip), Toast.LENGTH_SHORT).show();
            }
        });

        supportMessageEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Enabling the support ticket submit button only if the message text has at least 5 characters
                if (!s.toString().trim().isEmpty() && s.toString().trim().length() >= 5) {
                    supportTicketSubmitBtn.setEnabled(true);
                } else {
                    supportTicketSubmitBtn.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Opening the user image from the phone gallery
        problemScreenshotChooseBtn.setOnClickListener(v -> {
            if (getContext() != null && getActivity() != null) {
                //Check the permission
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //If permission is not granted then show a dialog to ask permission
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                } else {
                    // GET_CONTENT with an image MIME filter, wrapped in a chooser so the user
                    // picks the source app.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    problemScreenshotResultLauncher.launch(Intent.createChooser(intent, "Select Image"));
                }
            }
        });

        // Submitting the support ticket
        supportTicketSubmitBtn.setOnClickListener(v -> {
            // The current user is checked at click time; the ticket itself is written later, after
            // the delay and the user read.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && getContext() != null && getActivity() != null) {

                // Returns at once. The result appears in isInternetAccess only when the probe
                // thread finishes. Its connect timeout is 10 seconds, so the check below waits
                // past its 5 seconds for a probe that is still running.
                isInternetWorking();

                // The dialog cannot be cancelled by the user; the branches below dismiss it on no
                // internet, read cancel, write failure, upload failure and success.
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.setCancelable(false);
                pd.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.helmet));
                pd.setMessage(getString(R.string.submitting_support_ticket));
                pd.show();

                // Receives the probe thread, a Handler made on the main thread, the callback and a
                // 5000 ms delay.
                NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                    // The user left the screen during the delay: nothing is left to show or start
                    if (getContext() == null) return;
                    if (isInternetAccess) {

                        DatabaseReference supportTicketRef = FirebaseDatabase.getInstance().getReference("Support Tickets");
                        // push() builds a unique key on the client. That key names the ticket
                        // node, fills supportTicketId and names the screenshot folder in storage.
                        String supportTicketID = supportTicketRef.push().getKey();

                        userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        userListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                User user = snapshot.getValue(User.class);
                                if (user != null && supportTicketID != null) {
                                    String userCountry = user.getCountry();

                                    // Getting the message body from the Edit text
                                    String message = supportMessageEditTxt.getText().toString().trim();

                                    // Getting the support ticket date
                                    String supportTicketDate;
                                    long systemCurrentTime = System.currentTimeMillis();
                                    Date date = new Date(systemCurrentTime);

                                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                                    String dayDate = simpleDateFormat1.format(date);

                                    // hh is the 12-hour clock and a is the AM/PM marker in the
                                    // default locale. For example, 14:05:09 formats as "02:05:09
                                    // PM" in English.
                                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
                                    String hourDate = simpleDateFormat2.format(date);

                                    supportTicketDate = "Day: " + dayDate + " - " + "Hour: " + hourDate;

                                    // Initializing our support ticket as a hashmap
                                    HashMap<String, Object> supportTicketMap = new HashMap<>();
                                    supportTicketMap.put("supportTicketDate", supportTicketDate);
                                    supportTicketMap.put("userCountry", userCountry);
                                    supportTicketMap.put("supportTicketId", supportTicketID);
                                    supportTicketMap.put("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                    supportTicketMap.put("message", message);
                                    // Placeholder that stays on the ticket unless the screenshot
                                    // upload and the later updateChildren both succeed.
                                    supportTicketMap.put("problemScreenshotUrl", "not uploaded");
                                    supportTicketMap.put("replyStatus", "not replied to");

                                    // The ticket is written before any upload, so it still exists
                                    // with "not uploaded" if the screenshot upload then fails.
                                    supportTicketRef.child(supportTicketID).setValue(supportTicketMap).addOnSuccessListener(unused -> {
                                        if (getContext() == null) return;
                                        if (isProblemScreenshotSelected) {
                                            isProblemScreenshotSelected = false;

                                            // Uploading the optional screenshot to the storage
                                            StorageReference supportTicketScreenshotStorageRef = FirebaseStorage.getInstance().getReference("Support Tickets Screenshots").child(supportTicketID);

                                            // Named with the current millis plus the extension
                                            // taken from the URI's MIME type, for example a ".jpg"
                                            // file for "image/jpeg", inside the folder named after
                                            // the ticket key.
                                            StorageReference fileRef = supportTicketScreenshotStorageRef.child(System.currentTimeMillis() + "." + getFileExtension(problemScreenshotUri));
                                            // continueWithTask chains the upload into the
                                            // download-URL request. Rethrowing the upload's
                                            // exception makes the chained task fail, so the
                                            // failure listener below runs instead.
                                            fileRef.putFile(problemScreenshotUri).continueWithTask(task -> {
                                                if (!task.isSuccessful() && task.getException() != null) {
                                                    throw task.getException();
                                                }
                                                return fileRef.getDownloadUrl();
                                            }).addOnCompleteListener(task -> {
                                                // Failures are handled by the failure listener
                                                if (!task.isSuccessful()) {
                                                    return;
                                                }
                                                String problemScreenshotUrl = task.getResult().toString();

                                                HashMap<String, Object> problemScreenshotMap = new HashMap<>();
                                                problemScreenshotMap.put("problemScreenshotUrl", problemScreenshotUrl);

                                                // updateChildren only replaces problemScreenshotUrl
                                                // and leaves the other ticket fields as written. Its
                                                // result is not awaited before the form is reset.
                                                FirebaseDatabase.getInstance().getReference().child("Support Tickets").child(supportTicketID).updateChildren(problemScreenshotMap);
                                                // The user left the screen during the upload: the ticket is complete, nothing is left to show
                                                if (getContext() == null) return;

                                                pd.dismiss();

                                                // Resets the form to its empty state, including the
                                                // preview and the choose-button label that the
                                                // picker result changed.
                                                supportMessageEditTxt.getText().clear();
                                                problemScreenshotPhotoView.setVisibility(View.GONE);
                                                problemScreenshotChooseBtn.setText(getString(R.string.choose_screenshot));
                                                supportTicketSubmitBtn.setEnabled(false);

                                                new AlertDialog.Builder(getContext())
                                                        .setIcon(ContextCompat.getDrawable(getContext(), R.drawable.helmet))
                                                        .setTitle(getString(R.string.support_ticket_submitted))
                                                        .setMessage(getString(R.string.support_ticket_submit_successful))
                                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                                        .create().show();

                                            }).addOnFailureListener(e -> {
                                                if (getContext() == null) return;
                                                pd.dismiss();
                                                Toast.makeText(getContext(), getString(R.string.screenshot_upload_failure), Toast.LENGTH_SHORT).show();
                                            });
                                        } else {
                                            // No screenshot was pending, so only the message and
                                            // the submit button need resetting.
                                            pd.dismiss();

                                            supportMessageEditTxt.getText().clear();
                                            supportTicketSubmitBtn.setEnabled(false);

                                            new AlertDialog.Builder(getContext())
                                                    .setIcon(ContextCompat.getDrawable(getContext(), R.drawable.helmet))
                                                    .setTitle(getString(R.string.support_ticket_submitted))
                                                    .setMessage(getString(R.string.support_ticket_submit_successful))
                                                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                                    .create().show();
                                        }
                                    }).addOnFailureListener(e -> {
                                        if (getContext() == null) return;
                                        pd.dismiss();
                                        // The exception's message is appended directly after the
                                        // translated failure text.
                                        Toast.makeText(getContext(), getString(R.string.support_ticket_submit_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // The dialog closes with no message shown.
                                pd.dismiss();
                            }
                        };

                        // The callback reads the user record once, then builds and writes the
                        // ticket.
                        userRef.addListenerForSingleValueEvent(userListener);

                    } else {
                        // If the user does not have access to the internet, start the "No Internet Access" activity
                        startActivity(new Intent(getActivity(), NoInternetAccess.class));
                        // Reached when the probe has ended without a 200 response.
                        pd.dismiss();
                    }
                }, 5000);


            }

        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        problemScreenshotResultLauncher.launch(Intent.createChooser(intent, "Select Image"));
                    }
                }
            }
        }
    }

    // The below method is to get the image extension using the image uri
    private String getFileExtension(Uri uri) {
        // Needs an attached activity; its only caller, in the upload path, checks getContext()
        // first.
        ContentResolver cr = getActivity().getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // The resolver gives the URI's MIME type, for example "image/png", and MimeTypeMap maps it
        // to an extension such as "png".
        return mimeTypeMap.getExtensionFromMimeType(cr.getType(uri));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts enabled. onHiddenChanged toggles it when this fragment is hidden or shown.
        callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {

                if (getActivity() != null) {
                    // Returning to the profile fragment on back press
                    ((MainActivity) getActivity()).openProfileFragment();
                }
            }

        };
        // Tied to this fragment's lifecycle, so the dispatcher only uses it while the fragment is
        // started and drops it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    // Back returns to the profile only while this screen is shown, not while another one is.
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        callback.setEnabled(!hidden);
    }

    public void isInternetWorking() {
        // Reset before the thread starts, so a true left over from an earlier submit cannot count
        // for this one.
        isInternetAccess = false;
        Thread thread = new Thread(() -> {
            try {
                URL url = new URL("https://www.google.com");
                // Only a connect timeout is set. A response code of 200 sets the flag; any other
                // code or an IOException leaves it false.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isInternetAccess = true;

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.start();
        // Stored after start() so the submit handler can pass this probe thread to
        // NoInternetAccess.afterCheck.
        internetCheck = thread;
    }


}
