/*
 * Lets a user replace the phone number stored in their record under the "Users" node of Firebase
 * Realtime Database. onCreate reads the user id from the launching intent and attaches a live
 * listener that keeps oldPhoneNumber and its text view in step with the stored value. It also
 * binds the country code picker to the edit text, so the picker can build the full international
 * number. The update button is enabled only while the typed text is non-blank and the picker's
 * full number differs from oldPhoneNumber. A click validates the number, then writes the phone and
 * the country name in one updateChildren call. The listener is detached in onStop and attached
 * again in onRestart.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.solvilix.android.pbgaccountsstorepas.Model.User;

import java.util.HashMap;

public class UserPhoneNumberChangeActivity extends AppCompatActivity {

    /**
     * Empty until onCreate reads the "userId" extra. It becomes the child key under "Users" for
     * both the read listener and the write, so it must be set before either runs.
     */
    private String currentUserId;
    /**
     * Mirrors the phone field of the user record. The text watcher compares it with the picker's
     * full number, so re-entering the current number leaves the button off.
     */
    private String oldPhoneNumber;
    private TextView oldPhoneNumberTextView;
    private CountryCodePicker ccp;
    private EditText newPhoneNumberEditText;
    private Button phoneNumberUpdateBtn;

    private DatabaseReference userRef; // the database reference for user data
    private ValueEventListener userListener; // the listener for user data changes

    /**
     * Both strings start empty, so the watcher's equals comparison and the user path have non-null
     * values before the intent or the database supply real ones.
     */
    public UserPhoneNumberChangeActivity() {
        currentUserId = "";
        oldPhoneNumber = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_phone_number_change);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        oldPhoneNumberTextView = findViewById(R.id.old_phone_number_text_view);
        ccp = findViewById(R.id.ccp);
        newPhoneNumberEditText = findViewById(R.id.new_phone_number_edit_text);
        phoneNumberUpdateBtn = findViewById(R.id.phone_number_update_button);

        // Binds the edit text to the picker, so getFullNumberWithPlus and isValidFullNumber
        // combine the typed digits with the selected country code.
        ccp.registerCarrierNumberEditText(newPhoneNumberEditText);

        // The extra is read only when the intent carries extras; otherwise currentUserId keeps its
        // empty default.
        if (getIntent().getExtras() != null) {
            currentUserId = getIntent().getStringExtra("userId");
        }

        //we always have to know the current user ID from database
        userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId);
        // A value listener fires once with the current data and again on every change to the
        // record. The shown old number therefore also updates right after this screen's own write
        // succeeds.
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //we going to cast value to User object
                User user = dataSnapshot.getValue(User.class);

                if (user != null) {
                    //show the current phone number to the user
                    oldPhoneNumber = user.getPhone();
                    oldPhoneNumberTextView.setText(oldPhoneNumber);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        userRef.addValueEventListener(userListener);

        // The button starts disabled, and only the text watcher below turns it on.
        phoneNumberUpdateBtn.setEnabled(false);

        newPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // For example, if the stored number is "+15551234567" and the user types the same
                // digits under the same country, both full numbers are equal and the button stays
                // off. A blank or spaces-only entry also keeps it off.
                phoneNumberUpdateBtn.setEnabled(!s.toString().trim().isEmpty() && !ccp.getFullNumberWithPlus().equals(oldPhoneNumber));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneNumberUpdateBtn.setOnClickListener(v -> {
            String fullPhoneNumber = ccp.getFullNumberWithPlus();

            // isValidFullNumber checks the number against the selected country's rules. A failure
            // shows an error on the field and moves focus back to it, and nothing is written.
            if (!ccp.isValidFullNumber()) {
                newPhoneNumberEditText.setError(getString(R.string.enter_full_num));
                newPhoneNumberEditText.requestFocus();
            } else {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.updating_phone));
                progressDialog.show();

                // updateChildren changes only these two keys and leaves the rest of the user
                // record as it is. The key phoneCountryCode receives the country's name.
                HashMap<String, Object> userMap = new HashMap<>();
                userMap.put("phone", fullPhoneNumber);
                userMap.put("phoneCountryCode", ccp.getSelectedCountryName());

                FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).updateChildren(userMap)
                        .addOnSuccessListener(aVoid -> {
                            progressDialog.dismiss();
                            // On success the field is cleared and the button turned off. The value
                            // listener then delivers the new number into oldPhoneNumber.
                            phoneNumberUpdateBtn.setEnabled(false);
                            newPhoneNumberEditText.getText().clear();
                            Toast.makeText(UserPhoneNumberChangeActivity.this, getString(R.string.phone_update_success), Toast.LENGTH_SHORT).show();
                        })
                        .addOnFailureListener(e -> {
                            progressDialog.dismiss();
                            // The failure message from the exception is appended directly after
                            // the localized text.
                            Toast.makeText(UserPhoneNumberChangeActivity.this, getString(R.string.phone_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }) ;

            }

        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch-down, if an EditText has focus and the touch lands outside its on-screen
        // bounds, the soft keyboard is hidden and focus is cleared. The event is still passed to
        // super, so the touched view receives it as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && v instanceof EditText) {
                Rect outRect = new Rect();
                // getGlobalVisibleRect and getRawX/getRawY both use screen coordinates, so the
                // touch point can be tested against the rectangle directly.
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
    }//here is the end of that KeyBoard hiding method for those specific text fields

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // perform the default back behavior
        // Returning true tells the action bar that the up navigation was handled.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // the listener removed in onStop follows the user data again
        userRef.addValueEventListener(userListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (userRef != null && userListener != null) {
            // to remove the listener when the activity is no longer in use
            userRef.removeEventListener(userListener);
        }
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
