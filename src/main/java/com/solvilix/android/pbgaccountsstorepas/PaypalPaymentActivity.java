/*
 * Shows a PayPal checkout screen for one account listing and records a payment session for it in
 * Firebase Realtime Database. onCreate reads three ids from the launching intent, attaches live
 * listeners to the buyer's and owner's user nodes, the chosen account node and a shared
 * contact-details node, and copies their values into fields and views that later writes reuse. The
 * buyer can replace the stored phone or WhatsApp number, then start a session: a background
 * internet probe, a check of the account's busy flag, a session node write, a busy flag write and
 * an owner notification happen in that order. The session's push key is kept in a field so the
 * PayPal transaction id can later be written under the same node, after which the listeners are
 * removed and the app goes back to the main activity.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;
import com.solvilix.android.pbgaccountsstorepas.Model.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * All state lives in fields because the anonymous listeners, watchers and handler callbacks run
 * later on the main thread and must share it. The profile and price strings start as empty strings
 * and are filled only when the first snapshot of each listener arrives, so a session started
 * before that stores the empty strings in the session record.
 */
public class PaypalPaymentActivity extends AppCompatActivity {

        /**
         * Scrolled fully down two seconds after a session is created, once the session layout has
         * been made visible.
         */
        private ScrollView mainScrollView;
        //The string below gets the value of the id string of the pbg account that is desired by a user
        private String desiredPbgMobileAccountDatabaseId = "";
        /**
         * pasNumberTxt shows the mediatorPhone child of the contact-details node; the two buyer
         * views are refreshed by the buyer's user listener each time that node changes, including
         * after this screen's own updates.
         */
        private TextView pasNumberTxt, buyerPhoneTxt, buyerWhatsAppTxt;
        /**
         * Each button toggles its edit row, and its current label is the only toggle state: it
         * shows the change string while the row is hidden and the cancel string while it is open.
         */
        private Button buyerPhoneChangeCancelBtn, buyerWtsChangeCancelBtn;
        /**
         * Hidden rows holding a country picker and a field for a replacement number; shown by the
         * change buttons and hidden again on cancel or after a successful update.
         */
        private RelativeLayout newPhoneLayout, newWtsLayout;
        /**
         * Linked to newPhoneEditTxt in onCreate, so getFullNumberWithPlus and isValidFullNumber
         * combine the selected country code with the typed digits.
         */
        private CountryCodePicker newPhoneCCP;
        private EditText newPhoneEditTxt, newWtsEditTxt;
        /**
         * Linked to newWtsEditTxt in the same way as the phone picker, so the WhatsApp number is
         * validated and read as one full international number.
         */
        private CountryCodePicker newWhatsAppCCP;
        /**
         * Disabled in onCreate and enabled only by the text watchers when the field is non-empty
         * and the full number differs from the stored one; every success path disables them again.
         */
        private Button buyerPhoneUpdateBtn, buyerWtsUpdateBtn;
        /**
         * Must be ticked before a session can start; ticking it clears the error that a rejected
         * start attempt put on it.
         */
        private CheckBox noMoneyReturnAgreeCheckbox;
        /**
         * Read trimmed when a session starts, checked against the platform email pattern, stored
         * in the session node, and disabled after a successful start so it cannot change
         * afterwards.
         */
        private EditText buyerPaypalEmailEditTxt;
        /**
         * Shows finalPriceUSD as built by the account listener.
         */
        private TextView desiredPbgAccountPriceTxt;
        /**
         * Disabled after a successful session write so one screen creates at most one session; it
         * stays enabled when the account turns out to be busy.
         */
        private Button paymentSessionStartBtn;
        /**
         * Made visible only after the session node has been written.
         */
        private LinearLayout paymentSessionLayout;
        /**
         * Shows the mediator's paypalEmail child, or an empty string when the node has none.
         */
        private TextView pasPaypalEmailTxt;
        /**
         * The send button uploads only when the trimmed text of transactionIdEditTxt is non-empty;
         * whitespace alone is rejected.
         */
        private EditText transactionIdEditTxt;
        private Button transactionIdSendBtn;

        //Owner and buyer ids passed with the intent
        private String ownerId = "";
        /**
         * Key of the buyer under Users; also stored in the session record and passed as the
         * notifier id when the owner is notified.
         */
        private String buyerId = "";


        /**
         * Each reference is paired with the listener at the same position on the next line; both
         * are kept as fields so the final dialog and onDestroy can detach them.
         */
        private DatabaseReference userRef, ownerRef, pbgAccountRef, pasDetailsRef;
        /**
         * Assigned only inside the extras branch of onCreate, so they stay null when the screen is
         * opened without extras, which the null checks in onDestroy allow for.
         */
        private ValueEventListener userListener, ownerListener, pbgAccountListener, pasDetailsListener;
        //Values fetched later from the database
        private String previousBuyerPhoneNumber = "";
        private String buyerCountry = "";
        /**
         * Built from the account's final price with "$ USD" appended, so a final price of 25
         * becomes "25$ USD"; the same display string is stored in the session record.
         */
        private String finalPriceUSD = "";
        /**
         * Read from the paypalEmail child of the account node rather than from the owner's user
         * node; stays empty while that child is absent.
         */
        private String pbgAccountOwnerPaypalEmail = "";
        /**
         * Copied from the owner's user node and stored in the session record; no view shows it.
         */
        private String ownerPhoneNumber = "";


        /**
         * A string flag: reset to "false" on every availability check and overwritten with the
         * text of the account's busy child; only the exact text "true" blocks a new session.
         */
        String isAnotherUserStartedPaymentSession = "";
        /**
         * The push key of the session created on this screen; empty until a session has been
         * started, and used as the node key when the transaction id is uploaded.
         */
        private String paymentSessionId = "";
        /**
         * Filled by the account listener and written as the notification text when the owner is
         * notified.
         */
        public String desiredPbgAccountNickname = "";




        /**
         * Volatile because the probe thread writes it and the main thread reads it later inside
         * the runnable given to NoInternetAccess.afterCheck; it is reset to false at the start of
         * each probe.
         */
        public volatile boolean isInternetAccess = false; //set by the internet check
        /**
         * Replaced by each call to isInternetWorking, so it always refers to the most recently
         * started probe thread.
         */
        private Thread internetCheck; // the latest internet check

        /**
         * These profile values are copied from the two user listeners and are used only to fill
         * the session record.
         */
        private String buyerName = "";
        private String buyerEmail = "";
        private String previousBuyerWts = "";
        private String ownerName = "";
        private String ownerEmail = "";
        private String ownerCountry = "";
        /**
         * Stored in the session record as the owner's WhatsApp value without any fallback, unlike
         * the buyer's value, which falls back to the phone number.
         */
        private String ownerWts = "";




        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be set before the findViewById lookups below, which return null
            // otherwise.
            setContentView(R.layout.activity_paypal_payment);

            mainScrollView = findViewById(R.id.paypal_page_scroll_view);

            pasNumberTxt = findViewById(R.id.pas_number_text_view);
            buyerPhoneTxt = findViewById(R.id.buyer_registered_phone_number_text_view);
            buyerWhatsAppTxt = findViewById(R.id.buyer_whatsapp_number_text_view);

            buyerPhoneChangeCancelBtn = findViewById(R.id.phone_number_change_cancel_btn);

            buyerWtsChangeCancelBtn = findViewById(R.id.whatsapp_number_change_cancel_btn);

            newPhoneLayout = findViewById(R.id.new_phone_number_layout);
            newWtsLayout = findViewById(R.id.new_whatsapp_layout);

            newPhoneCCP = findViewById(R.id.phone_ccp);
            newPhoneEditTxt = findViewById(R.id.new_phone_number_edit_txt);

            newWtsEditTxt = findViewById(R.id.new_whatsapp_edit_txt);
            newWhatsAppCCP = findViewById(R.id.whatsapp_ccp);
            // After registration the picker reads the digits typed into each field, which the
            // watchers and update buttons rely on when they ask the picker for the full number.
            newPhoneCCP.registerCarrierNumberEditText(newPhoneEditTxt);
            newWhatsAppCCP.registerCarrierNumberEditText(newWtsEditTxt);

            buyerPhoneUpdateBtn = findViewById(R.id.phone_number_update_btn);
            buyerWtsUpdateBtn = findViewById(R.id.whatsapp_update_btn);

            noMoneyReturnAgreeCheckbox = findViewById(R.id.money_never_returned_agree_check_box);
            buyerPaypalEmailEditTxt = findViewById(R.id.buyer_paypal_email_edit_txt);
            desiredPbgAccountPriceTxt = findViewById(R.id.desired_pbg_account_price_text_view);
            paymentSessionStartBtn = findViewById(R.id.payment_session_start_btn);
            paymentSessionLayout = findViewById(R.id.payment_session_start_layout);

            pasPaypalEmailTxt = findViewById(R.id.pas_paypal_email_text_view);

            transactionIdEditTxt = findViewById(R.id.transaction_id_edit_txt);
            transactionIdSendBtn = findViewById(R.id.transaction_id_confirm_and_send_btn);




            // Every listener and click handler is installed inside this branch, so without extras
            // the screen only redirects to the main activity.
            if (getIntent().getExtras()!=null) { //fetching values from intent

                //The Pbg account details related data (or strings)
                desiredPbgMobileAccountDatabaseId = getIntent().getStringExtra("desiredPbgMobileAccountDatabaseId");
                ownerId = getIntent().getStringExtra("ownerId");
                buyerId = getIntent().getStringExtra("buyerId");





                // addValueEventListener delivers the current node at once and again on every
                // change, so the shown numbers follow the stored profile, including the values
                // written by the update buttons below.
                userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId);
                userListener = userRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);

                        // A missing or empty node yields null, in which case the fields keep their
                        // previous values.
                        if(user!=null){
                            buyerName = user.getUsername();
                            previousBuyerPhoneNumber = user.getPhone();
                            buyerPhoneTxt.setText(previousBuyerPhoneNumber);
                            buyerCountry = user.getCountry();
                            buyerEmail = user.getEmail();
                            previousBuyerWts = user.getWhatsAppNumber();

                            //Users without a WhatsApp number get their phone number displayed instead
                            if(!TextUtils.isEmpty(previousBuyerWts)){
                                buyerWhatsAppTxt.setText(previousBuyerWts);
                            }else{
                                buyerWhatsAppTxt.setText(previousBuyerPhoneNumber);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // The database error message is appended directly to the localized prefix.
                        Toast.makeText(PaypalPaymentActivity.this, getString(R.string.something_went_wrong)+databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                // The owner's values are copied into fields for the session record only; no view
                // on this screen shows them.
                ownerRef = FirebaseDatabase.getInstance().getReference().child("Users").child(ownerId);
                ownerListener = ownerRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);

                        if(user!=null){
                            ownerName = user.getUsername();
                            ownerEmail = user.getEmail();
                            ownerPhoneNumber = user.getPhone();
                            ownerWts = user.getWhatsAppNumber();
                            ownerCountry = user.getCountry();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


                // The id from the intent selects the account node under Pbg Accounts; this
                // listener supplies the price, nickname and owner PayPal email.
                pbgAccountRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId);
                pbgAccountListener = pbgAccountRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        PbgMobileAccount pbgMobileAccount = dataSnapshot.getValue(PbgMobileAccount.class);
                        // Price and nickname are set only when the snapshot maps to the model; the
                        // email below is read independently of that check.
                        if(pbgMobileAccount!=null){

                            finalPriceUSD = pbgMobileAccount.getFinalPrice()+"$ USD"; //please note here the Dollar Sign Used
                            desiredPbgAccountPriceTxt.setText(finalPriceUSD);

                            desiredPbgAccountNickname = pbgMobileAccount.getPbgAccountNickname();
                        }



                        //The owner's paypal email is read directly from its child node
                        if(dataSnapshot.child("paypalEmail").getValue()!=null){
                            // The child value is converted with toString, so a non-string value
                            // stored there is kept as its text form.
                            pbgAccountOwnerPaypalEmail = Objects.requireNonNull(dataSnapshot.child("paypalEmail").getValue()).toString();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(PaypalPaymentActivity.this, getString(R.string.something_went_wrong)+databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });



                // A single shared node, not keyed by user or account, so every payment screen
                // reads the same mediator details.
                pasDetailsRef = FirebaseDatabase.getInstance().getReference().child("PAS Contact Details");
                pasDetailsListener = pasDetailsRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        //The mediator phone number is read directly from its child node
                        if(dataSnapshot.child("mediatorPhone").getValue()!=null){
                            // The phone text keeps its layout value until this child exists.
                            String mediatorPhoneNumber = Objects.requireNonNull(dataSnapshot.child("mediatorPhone").getValue()).toString();
                            pasNumberTxt.setText(mediatorPhoneNumber);
                        }


                        //A pas/mediator might not have a paypal email account, that's why i wrote this:
                        String mediatorPaypalEmail = "";

                        if(dataSnapshot.child("paypalEmail").getValue()!=null){
                            mediatorPaypalEmail = Objects.requireNonNull(dataSnapshot.child("paypalEmail").getValue()).toString();
                        }
                        // Setting the text even when the child is absent clears any email shown
                        // from an earlier snapshot.
                        pasPaypalEmailTxt.setText(mediatorPaypalEmail);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(PaypalPaymentActivity.this, getString(R.string.something_went_wrong)+databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });




                //disable the update btn by default
                buyerPhoneUpdateBtn.setEnabled(false);
                buyerWtsUpdateBtn.setEnabled(false);

                //To change phone number:
                buyerPhoneChangeCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // Press feedback: the clicked background is shown and the normal one
                        // restored 100 ms later by a handler on the main looper; the other buttons
                        // repeat this pattern.
                        view.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_clicked_background));
                        new android.os.Handler().postDelayed(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     view.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                                                                 }
                                                             }
                                ,100);



                        // The label is the toggle state; it is matched, ignoring case, against the
                        // English word and a literal Arabic label, and any other label, such as
                        // the cancel string, takes the else branch that closes the row.
                        if(buyerPhoneChangeCancelBtn.getText().toString().equalsIgnoreCase("change") || buyerPhoneChangeCancelBtn.getText().toString().equalsIgnoreCase("تعديل")){
                            newPhoneLayout.setVisibility(View.VISIBLE);
                            buyerPhoneChangeCancelBtn.setText(getString(R.string.cancel));
                            buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PaypalPaymentActivity.this, android.R.color.holo_red_light));
                        }else{
                            // Clearing the field fires the text watcher with empty text, which
                            // disables the update button and resets its background.
                            newPhoneEditTxt.getText().clear();
                            newPhoneLayout.setVisibility(View.GONE);
                            buyerPhoneChangeCancelBtn.setText(getString(R.string.change));
                            buyerPhoneChangeCancelBtn.setTextColor(getResources().getColor(R.color.colorBlack));
                        }



                    }
                });


                //To change WhatsApp number:
                buyerWtsChangeCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        view.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_clicked_background));
                        new android.os.Handler().postDelayed(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     view.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                                                                 }
                                                             }
                                ,100);


                        // Unlike the phone button, this compares the label with the localized
                        // change string resource, so the toggle follows whatever that resource
                        // holds.
                        if(buyerWtsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))){
                            newWtsLayout.setVisibility(View.VISIBLE);
                            buyerWtsChangeCancelBtn.setText(getString(R.string.cancel));
                            buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PaypalPaymentActivity.this, android.R.color.holo_red_light));
                        }else{
                            // As with the phone row, clearing the field makes the watcher disable
                            // the WhatsApp update button.
                            newWtsEditTxt.getText().clear();
                            newWtsLayout.setVisibility(View.GONE);
                            buyerWtsChangeCancelBtn.setText(getString(R.string.change));
                            buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PaypalPaymentActivity.this, R.color.colorBlack));
                        }
                    }
                });




                //1- on edit text field changes of the new number edit text:
                newPhoneEditTxt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        //The update btn is only enabled when the new phone differs from the old one
                        if((!s.toString().trim().isEmpty()) && (!newPhoneCCP.getFullNumberWithPlus().equals(previousBuyerPhoneNumber))){
                            buyerPhoneUpdateBtn.setEnabled(true);

                            buyerPhoneUpdateBtn.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                        }else{
                            buyerPhoneUpdateBtn.setEnabled(false);

                            //setting the update button's background again
                            buyerPhoneUpdateBtn.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_background));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });

                //And the same for the WhatsApp Field
                newWtsEditTxt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // previousBuyerWts is empty for buyers without a WhatsApp number, so for
                        // them any non-blank entry enables the button.
                        if((!s.toString().trim().isEmpty()) && (!newWhatsAppCCP.getFullNumberWithPlus().equals(previousBuyerWts))){
                            buyerWtsUpdateBtn.setEnabled(true);


                            buyerWtsUpdateBtn.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                        }else{
                            buyerWtsUpdateBtn.setEnabled(false);

                            //setting the update button's background again
                            buyerWtsUpdateBtn.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_background));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });
                //2- update phone number Function:
                buyerPhoneUpdateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        v.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_clicked_background));
                        new android.os.Handler().postDelayed(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     v.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                                                                 }
                                                             }
                                ,100);


                        //GET THE NEW BUYER PHONE NUMBER AS WELL, BEFORE OPERATING LOGIC:
                        final String newBuyerPhoneNumber = newPhoneCCP.getFullNumberWithPlus();


                        // Validation uses the selected country's rules; an invalid number only
                        // shows an error on the field and nothing is written.
                        if(!newPhoneCCP.isValidFullNumber()){
                            newPhoneEditTxt.setError(getString(R.string.enter_full_num));
                            newPhoneEditTxt.requestFocus();
                        }else{
                            // Not cancelable, so the screen is blocked until the success or
                            // failure callback dismisses it.
                            final ProgressDialog updatingPhoneNumberDialog = new ProgressDialog(PaypalPaymentActivity.this);
                            updatingPhoneNumberDialog.setCancelable(false);
                            updatingPhoneNumberDialog.setMessage(getString(R.string.updating_phone));
                            updatingPhoneNumberDialog.show();


                            // updateChildren writes only these two keys and leaves the rest of the
                            // profile as it is; the picker's selected country name is stored under
                            // phoneCountryCode.
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("phone", newBuyerPhoneNumber);
                            map.put("phoneCountryCode", newPhoneCCP.getSelectedCountryName());


                            FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId)
                                    .updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    //The new number becomes the previous one; its text view is refreshed by the database listener
                                    previousBuyerPhoneNumber = newBuyerPhoneNumber;

                                    // Clearing fires the watcher, which already disables the
                                    // button; the explicit calls below set the same state
                                    // directly.
                                    newPhoneEditTxt.getText().clear();
                                    buyerPhoneUpdateBtn.setEnabled(false);
                                    //setting the update button's background again
                                    buyerPhoneUpdateBtn.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_background));

                                    // Returns the row to the same collapsed state the cancel
                                    // branch produces.
                                    newPhoneLayout.setVisibility(View.GONE);
                                    buyerPhoneChangeCancelBtn.setText(getString(R.string.change));
                                    buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PaypalPaymentActivity.this, R.color.colorBlack));

                                    updatingPhoneNumberDialog.dismiss();
                                    Toast.makeText(PaypalPaymentActivity.this, getString(R.string.phone_update_success), Toast.LENGTH_SHORT).show();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // On failure the row stays open with the typed number, so the
                                    // buyer can retry with the same input.
                                    updatingPhoneNumberDialog.dismiss();
                                    Toast.makeText(PaypalPaymentActivity.this, getString(R.string.phone_not_updated)+e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                });
                //3- update WhatsApp number Function:
                buyerWtsUpdateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        view.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_clicked_background));
                        new android.os.Handler().postDelayed(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     view.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                                                                 }
                                                             }
                                ,100);



                        //GET THE NEW BUYER WhatsApp NUMBER AS WELL, BEFORE OPERATING LOGIC:
                        final String newBuyerWts = newWhatsAppCCP.getFullNumberWithPlus();


                        // Same validation as the phone update; an invalid number is flagged on the
                        // field and no write happens.
                        if(!newWhatsAppCCP.isValidFullNumber()){
                            newWtsEditTxt.setError(getString(R.string.enter_full_wts));
                            newWtsEditTxt.requestFocus();
                        }else{
                            final ProgressDialog updatingWhatsappNumberDialog = new ProgressDialog(PaypalPaymentActivity.this);
                            updatingWhatsappNumberDialog.setCancelable(false);
                            updatingWhatsappNumberDialog.setMessage(getString(R.string.updating_whatsapp));
                            updatingWhatsappNumberDialog.show();

                            // Only the two WhatsApp keys are written; the picker's selected
                            // country name goes under whatsAppCountryCode.
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("whatsAppNumber", newBuyerWts);
                            map.put("whatsAppCountryCode", newWhatsAppCCP.getSelectedCountryName());

                            FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId)
                                    .updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    //The new number becomes the previous one; its text view is refreshed by the database listener
                                    previousBuyerWts = newBuyerWts;

                                    newWtsEditTxt.getText().clear();
                                    buyerWtsUpdateBtn.setEnabled(false);
                                    //setting the update button's background again
                                    buyerWtsUpdateBtn.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_background));

                                    newWtsLayout.setVisibility(View.GONE);
                                    buyerWtsChangeCancelBtn.setText(getString(R.string.change));
                                    buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PaypalPaymentActivity.this, R.color.colorBlack));

                                    updatingWhatsappNumberDialog.dismiss();
                                    Toast.makeText(PaypalPaymentActivity.this, getString(R.string.whatsapp_update_success), Toast.LENGTH_SHORT).show();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The row stays open on failure, keeping the typed number for
                                    // another attempt.
                                    updatingWhatsappNumberDialog.dismiss();
                                    Toast.makeText(PaypalPaymentActivity.this, getString(R.string.whatsapp_not_updated)+e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });



                noMoneyReturnAgreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // Only ticking clears the error; unticking sets nothing until the next
                        // start attempt.
                        if(isChecked){
                            noMoneyReturnAgreeCheckbox.setError(null);
                        }
                    }
                });




                paymentSessionStartBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Check internet connection status:
                        isInternetWorking();


                        v.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_clicked_background));
                        new android.os.Handler().postDelayed(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     v.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                                                                 }
                                                             }
                                ,100);



                        // Created before validation but shown only when all checks pass.
                        final ProgressDialog startingSession = new ProgressDialog(PaypalPaymentActivity.this);
                        startingSession.setCancelable(false);
                        startingSession.setMessage(getString(R.string.starting_payment_session));

                        final String buyerPaypalEmail = buyerPaypalEmailEditTxt.getText().toString().trim();



                        //Preventing the checkbox from requesting focus
                        noMoneyReturnAgreeCheckbox.setFocusableInTouchMode(false);
                        noMoneyReturnAgreeCheckbox.clearFocus();


                        //The agreement must be checked and a valid paypal email entered
                        if(!noMoneyReturnAgreeCheckbox.isChecked() || TextUtils.isEmpty(buyerPaypalEmail) || !Patterns.EMAIL_ADDRESS.matcher(buyerPaypalEmail).matches()){
                            if(TextUtils.isEmpty(buyerPaypalEmail)){
                                Toast.makeText(PaypalPaymentActivity.this, getString(R.string.complete_missing_details), Toast.LENGTH_SHORT).show();
                                buyerPaypalEmailEditTxt.setError(getString(R.string.empty_field));
                            }
                            if(!Patterns.EMAIL_ADDRESS.matcher(buyerPaypalEmail).matches() && !TextUtils.isEmpty(buyerPaypalEmail)){
                                Toast.makeText(PaypalPaymentActivity.this, getString(R.string.enter_valid_paypal_email), Toast.LENGTH_SHORT).show();
                            }
                            if(!noMoneyReturnAgreeCheckbox.isChecked()){
                                Toast.makeText(PaypalPaymentActivity.this, getString(R.string.agree_and_confirm_above), Toast.LENGTH_SHORT).show();
                                noMoneyReturnAgreeCheckbox.setError(getString(R.string.agree_and_confirm_above));
                                //The checkbox gets its focus back
                                noMoneyReturnAgreeCheckbox.setFocusableInTouchMode(true);
                            }
                        } else {

                            startingSession.show();




                            //Give the background internet check time to finish before going on
                            Handler noInternetRefreshHandler = new Handler();
                            // The runnable receives the latest probe thread and a 4000 ms value;
                            // it decides solely from isInternetAccess, which is true only if that
                            // probe received HTTP 200.
                            NoInternetAccess.afterCheck(internetCheck, noInternetRefreshHandler, new Runnable() {
                                @Override
                                public void run() {

                                    if(!isInternetAccess){
                                        // Without access nothing is written; the no-internet
                                        // screen is opened and the progress dialog closed.
                                        startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                                        startingSession.dismiss();

                                    }else{
                                        //Before starting a payment session, the field 'isSomeoneCurrentlyBuyingOrExchangingThisAccount' must be checked: if 'true', the buyer is told the account is not available
                                        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId)
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                                                        // Reset on each read so a missing busy child counts
                                                        // as not busy and a "true" from an earlier tap
                                                        // cannot block this one.
                                                        isAnotherUserStartedPaymentSession = "false";

                                                        if(dataSnapshot.child("isSomeoneCurrentlyBuyingOrExchangingThisAccount").getValue()!=null){
                                                            isAnotherUserStartedPaymentSession = Objects.requireNonNull(dataSnapshot.child("isSomeoneCurrentlyBuyingOrExchangingThisAccount").getValue()).toString();
                                                        }

                                                        // The decision runs 1000 ms after the read; the flag
                                                        // is already set at this point, so the delay does
                                                        // not change which branch is taken.
                                                        new android.os.Handler().postDelayed(new Runnable() {
                                                                                                 @Override
                                                                                                 public void run() {


                                                                                                     if(isAnotherUserStartedPaymentSession.equals("true")){
                                                                                                         startingSession.dismiss();

                                                                                                         // Only a dialog is shown; the start button stays
                                                                                                         // enabled, so the buyer can try again later.
                                                                                                         AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaypalPaymentActivity.this);
                                                                                                         alertDialog.setTitle(getString(R.string.account_not_available_for_purchase));
                                                                                                         alertDialog.setMessage(getString(R.string.another_user_started_payment));
                                                                                                         alertDialog.setIcon(R.drawable.helmet);
                                                                                                         alertDialog.create().show();
                                                                                                     }else{


                                                                                                         //1) change the status of the account in the database:
                                                                                                         HashMap<String, Object> map = new HashMap<>();
                                                                                                         // The status write is started without waiting for
                                                                                                         // its result, before the session node exists.
                                                                                                         map.put("confirmationStatus", "inaPaymentSession");
                                                                                                         FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).updateChildren(map);


                                                                                                         //2) Create a Payment session node under the desired pbgAccount node/child:
                                                                                                         final DatabaseReference pbgAccountPaymentSessions = FirebaseDatabase.getInstance().getReference("Pbg Accounts Payment Sessions")
                                                                                                                 .child(desiredPbgMobileAccountDatabaseId);
                                                                                                         //getting the random key and saving it to a new string
                                                                                                         paymentSessionId = pbgAccountPaymentSessions.push().getKey();


                                                                                                         //The session start time is taken from the phone clock
                                                                                                         long paymentStartTimeStampInMillis = System.currentTimeMillis();

                                                                                                         String paymentStartTime = "Day: "+new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(paymentStartTimeStampInMillis))
                                                                                                                 +" - Hour: "+new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date(paymentStartTimeStampInMillis));


                                                                                                         //3) Put all the session values into a new hashMap:
                                                                                                         HashMap<String, Object> paymentSessionMap = new HashMap<>();
                                                                                                         paymentSessionMap.put("paymentSessionStartDate", paymentStartTime);
                                                                                                         paymentSessionMap.put("pbgAccountDatabaseId", desiredPbgMobileAccountDatabaseId);
                                                                                                         paymentSessionMap.put("ownerName", ownerName);
                                                                                                         paymentSessionMap.put("buyerName", buyerName);
                                                                                                         paymentSessionMap.put("ownerEmail", ownerEmail);
                                                                                                         paymentSessionMap.put("buyerEmail", buyerEmail);
                                                                                                         paymentSessionMap.put("pbgAccountBuyerCountry", buyerCountry);
                                                                                                         paymentSessionMap.put("pbgAccountOwnerCountry", ownerCountry);
                                                                                                         paymentSessionMap.put("pbgAccountOwnerId", ownerId);
                                                                                                         paymentSessionMap.put("pbgAccountOwnerPhoneNumber", ownerPhoneNumber);
                                                                                                         paymentSessionMap.put("pbgAccountBuyerId", buyerId);
                                                                                                         paymentSessionMap.put("pbgAccountBuyerPhoneNumber", previousBuyerPhoneNumber);
                                                                                                         paymentSessionMap.put("pbgAccountOwnerWhatsApp", ownerWts);

                                                                                                         //Buyers without a WhatsApp number get their phone number stored instead
                                                                                                         if(TextUtils.isEmpty(previousBuyerWts)){
                                                                                                             paymentSessionMap.put("pbgAccountBuyerWhatsApp", previousBuyerPhoneNumber);
                                                                                                         }else{
                                                                                                             paymentSessionMap.put("pbgAccountBuyerWhatsApp", previousBuyerWts);
                                                                                                         }

                                                                                                         paymentSessionMap.put("pbgAccountFinalPriceUSD", finalPriceUSD);
                                                                                                         paymentSessionMap.put("paymentMethod", "Paypal");
                                                                                                         paymentSessionMap.put("buyerPaypalEmailAddress", buyerPaypalEmail);
                                                                                                         paymentSessionMap.put("ownerPaypalEmailAddress", pbgAccountOwnerPaypalEmail);
                                                                                                         // These two start as fixed placeholders;
                                                                                                         // uploadPaypalTransactionIdToDatabase later replaces
                                                                                                         // the transaction id for this same key.
                                                                                                         paymentSessionMap.put("paypalPaymentTransactionId", "not uploaded");
                                                                                                         paymentSessionMap.put("statusOfTheSession", "just started");


                                                                                                         //4) final step: Create the session node with the new pushed key and set the hashmap to it
                                                                                                         pbgAccountPaymentSessions.child(paymentSessionId).setValue(paymentSessionMap)
                                                                                                                 .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                     @Override
                                                                                                                     public void onSuccess(Void aVoid) {


                                                                                                                         //Mark the account as currently being purchased
                                                                                                                         HashMap<String, Object> map2 = new HashMap<>();
                                                                                                                         map2.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "true");
                                                                                                                         FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).updateChildren(map2);


                                                                                                                         startingSession.dismiss();


                                                                                                                         // Disabling both keeps this screen from starting a
                                                                                                                         // second session and fixes the PayPal email already
                                                                                                                         // stored in the record.
                                                                                                                         paymentSessionStartBtn.setEnabled(false); //deactivating the 'start a session btn'
                                                                                                                         buyerPaypalEmailEditTxt.setEnabled(false); //locking edit text field of user email for safety
                                                                                                                         paymentSessionLayout.setVisibility(View.VISIBLE);
                                                                                                                         Toast toast = Toast.makeText(PaypalPaymentActivity.this, getString(R.string.payment_session_start_success), Toast.LENGTH_LONG);
                                                                                                                         toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                                                         toast.show();

                                                                                                                         //Notify the seller that a payment session has started
                                                                                                                         addNotification( ownerId, buyerId, desiredPbgMobileAccountDatabaseId);
                                                                                                                         // The scroll runs two seconds after the session
                                                                                                                         // layout has been made visible.
                                                                                                                         new Handler().postDelayed(new Runnable() {
                                                                                                                             @Override
                                                                                                                             public void run() {
                                                                                                                                 mainScrollView.fullScroll(View.FOCUS_DOWN);
                                                                                                                             }
                                                                                                                         }, 2000);

                                                                                                                     }
                                                                                                                 }).addOnFailureListener(new OnFailureListener() {
                                                                                                             @Override
                                                                                                             public void onFailure(@NonNull Exception e) {
                                                                                                                 // On failure the start button stays enabled, so the
                                                                                                                 // buyer can start the session again.
                                                                                                                 startingSession.dismiss();
                                                                                                                 Toast.makeText(PaypalPaymentActivity.this, getString(R.string.payment_session_info_not_uploaded)+e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                                                             }
                                                                                                         });
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                , 1000);
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        // A cancelled one-shot read ends the attempt with
                                                        // the dialog closed and a toast carrying the
                                                        // database message.
                                                        startingSession.dismiss();
                                                        Toast.makeText(PaypalPaymentActivity.this, getString(R.string.payment_sessions_check_failed)+databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                }
                            }, 4000);


                        }

                    }
                });





                transactionIdSendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        v.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.button_clicked_background));
                        new android.os.Handler().postDelayed(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     v.setBackground(ContextCompat.getDrawable(PaypalPaymentActivity.this, R.drawable.custom_buttons_and_text_background_2));
                                                                 }
                                                             }
                                ,100);


                        // Trimmed text is tested, so a field of spaces counts as empty and gets
                        // the error instead of an upload.
                        if(TextUtils.isEmpty(transactionIdEditTxt.getText().toString().trim())){
                            transactionIdEditTxt.setError(getString(R.string.enter_transaction_id));
                            transactionIdEditTxt.requestFocus();
                        }else{
                            uploadPaypalTransactionIdToDatabase();
                        }
                    }
                });





            }else{


                //Opened without extras: go back to the main activity
                startActivity(new Intent(PaypalPaymentActivity.this, MainActivity.class));
                finishAffinity();
            }
        }


        /**
         * Writes the trimmed transaction id into the session node created on this screen, under
         * Pbg Accounts Payment Sessions, then account id, then paymentSessionId; it depends on
         * that key having been set by a successful session start. On success a non-cancelable
         * dialog leads back to the main activity; on failure only a toast is shown.
         */
        private void uploadPaypalTransactionIdToDatabase() {


            final ProgressDialog uploadingScreenshotProofDialog = new ProgressDialog(PaypalPaymentActivity.this);
            uploadingScreenshotProofDialog.setCancelable(false);
            uploadingScreenshotProofDialog.setMessage(getString(R.string.sending_transaction_id));
            uploadingScreenshotProofDialog.show();

            final String buyerPaypalTransactionId = transactionIdEditTxt.getText().toString().trim();

            //The transaction id is saved under the current payment session
            HashMap<String, Object> map = new HashMap<>();
            // updateChildren replaces only this key, so the other session fields, including
            // statusOfTheSession, keep their values.
            map.put("paypalPaymentTransactionId", buyerPaypalTransactionId);

            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Payment Sessions").child(desiredPbgMobileAccountDatabaseId).child(paymentSessionId).updateChildren(map)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            uploadingScreenshotProofDialog.dismiss();
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaypalPaymentActivity.this);
                            alertDialog.setTitle(getString(R.string.now_wait_for_confirmation));
                            alertDialog.setMessage(getString(R.string.wait_confirmation_msg));
                            alertDialog.setIcon(R.drawable.helmet);
                            // Not cancelable, so the OK button is the only way out of this dialog.
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    //RIGHT TO THE MAIN ACTIVITY:
                                    //And here i must also remove the listeners of the database
                                    userRef.removeEventListener(userListener);
                                    ownerRef.removeEventListener(ownerListener);
                                    pbgAccountRef.removeEventListener(pbgAccountListener);
                                    pasDetailsRef.removeEventListener(pasDetailsListener);


                                    dialogInterface.dismiss();

                                    //Here i must save this information:
                                    SharedPreferences preferences = getSharedPreferences("mainActivityPrefs", MODE_PRIVATE);
                                    preferences.edit().putBoolean("isCalledFromPaymentActivity", true).apply();

                                    Intent intent = new Intent(PaypalPaymentActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finishAffinity();


                                }
                            });

                            alertDialog.create().show();


                            // The toast appears together with the dialog.
                            Toast.makeText(PaypalPaymentActivity.this, getString(R.string.transaction_id_successfully_sent), Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    // The screen stays open with the entered id, so the buyer can send it again.
                    uploadingScreenshotProofDialog.dismiss();
                    Toast.makeText(PaypalPaymentActivity.this, getString(R.string.transaction_id_send_failed)+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Only a press that starts while some view has focus is examined.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
                View v = getCurrentFocus();
                if ( v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    // The raw screen coordinates of the touch are compared with the focused
                    // field's visible rectangle; a press outside it hides the keyboard and clears
                    // the field's focus.
                    if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                        InputMethodManager imm = (InputMethodManager) this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        v.clearFocus();
                    }
                }
            }
            // The event is always passed on, so the tap still reaches its target after the
            // keyboard is hidden.
            return super.dispatchTouchEvent( ev );
        }













        /****************** Notifier and Receiver *****************************************************/
        public void addNotification (String receiverId, String notifierId, final String pbgAccountDatabaseId){


            // Builds one notification for receiverId under Notifications, then receiver id, then
            // account id, then a pushed key, and writes it without waiting for the result. The
            // time uses the English locale so its text does not depend on device language,
            // formatted as "dd/MM/yy - hh:mm a".
            long notificationTimeStamp = System.currentTimeMillis();
            String notificationTime = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date(notificationTimeStamp)) +" - "
                    +new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(notificationTimeStamp));



            //Add notification to the specific receiver's or user id node
            DatabaseReference notificationReference = FirebaseDatabase.getInstance().getReference("Notifications").child(receiverId).child(pbgAccountDatabaseId);

            // The pushed key is also stored inside the record as notificationId; the null check
            // below guards the write.
            String notificationId = notificationReference.push().getKey();

            HashMap<String, Object> notificationMap = new HashMap<>();

            notificationMap.put("notificationTime", notificationTime);
            notificationMap.put("notifierId", notifierId);
            notificationMap.put("receiverId", receiverId);
            notificationMap.put("notificationId",notificationId);
            notificationMap.put("pbgAccountDatabaseId", pbgAccountDatabaseId);
            // The text is the account nickname, which is an empty string if the account listener
            // has not delivered yet.
            notificationMap.put("notificationText", desiredPbgAccountNickname);

            // Each new notification starts with type "purchase" and both status fields set to
            // their unread values.
            notificationMap.put("type", "purchase");
            notificationMap.put("isNotificationClicked", "not clicked");
            notificationMap.put("status","not read");

            if (notificationId != null) {
                notificationReference.child(notificationId).setValue(notificationMap);
            }
        }





        //Method to check if there's internet connection available or not
        public void isInternetWorking(){

            // Reset before the new thread starts, so an older probe's success cannot carry over;
            // it stays false on any IOException, such as a connect timeout after 10000 ms, and on
            // any status other than 200.
            isInternetAccess = false;
            Thread isOnlineCheckThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The probe opens an HTTP connection to Google's home page; only the
                        // connect step has a timeout set here.
                        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.google.com").openConnection();
                        connection.setConnectTimeout(10000);
                        connection.connect();

                        if (connection.getResponseCode() == 200){
                            isInternetAccess = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            isOnlineCheckThread.start();
            // Assigned after start, on the same thread that later passes it to
            // NoInternetAccess.afterCheck.
            internetCheck = isOnlineCheckThread;

        }




        @Override
        protected void onDestroy() {
            // Each listener is removed only when both its reference and listener exist, which
            // holds only when onCreate took the extras branch.
            super.onDestroy();


            if(userRef!=null && userListener!=null){
                userRef.removeEventListener(userListener);
            }

            if(ownerRef!=null && ownerListener!=null){
                ownerRef.removeEventListener(ownerListener);
            }

            if(pbgAccountRef!=null && pbgAccountListener!=null){
                pbgAccountRef.removeEventListener(pbgAccountListener);
            }

            if(pasDetailsRef!=null && pasDetailsListener!=null){
                pasDetailsRef.removeEventListener(pasDetailsListener);
            }
        }
    }
