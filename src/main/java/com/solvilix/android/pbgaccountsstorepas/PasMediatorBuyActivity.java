/*
 * Runs a buyer through a mediated purchase of one listed account. The account id, listing type,
 * owner id and buyer id come from the launching Intent, and the code loads the mediator contact,
 * both user records and the listing from Firebase Realtime Database into string fields. The buyer
 * may update their phone or WhatsApp number. Pressing start checks internet access, agent
 * availability and whether someone else is already buying; if all clear, it writes a process
 * record and a summary record and marks the listing as in use. From then on, a listener on the
 * process record turns each statusOfTheProcess value into the five stage indicators and the
 * dialogs, and writes the final states back; onDestroy removes the persistent listeners.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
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

public class PasMediatorBuyActivity extends AppCompatActivity {

    /**
     * Every field here is filled by an asynchronous database callback and read later by the start
     * flow. Each starts as "", so a value whose fetch has not yet arrived goes into the process
     * record as an empty string rather than null.
     */
    private String desiredPbgMobileAccountDatabaseId = "", isDesiredPbgMobileAccountForSellOrExchangeOrBoth = "",
            ownerId = "", buyerId = "", buyerName = "", buyerEmail = "", previousBuyerPhoneNumber = "", previousBuyerWts = "", buyerCountry = "",
            ownerName = "", ownerEmail = "", ownerPhoneNumber = "", ownerWts = "", ownerCountry = "", finalPrice = "", purchaseProcessId = "",
            desiredPbgAccountOwnerWhatsApp = "", desiredPbgAccountOwnerAdditionalContactInfo = "",
            desiredPbgAccountAdditionalDescription = "", isPasAgentAvailableNow = "";
    /**
     * desiredPbgAccountNickname becomes the notification text in addNotification.
     * desiredPbgAccountConfirmationStatus is copied into the process record as it was when the
     * listing was last read.
     */
    public String desiredPbgAccountConfirmationStatus = "", desiredPbgAccountNickname = "";
    /**
     * Both defaults are replaced by the availability fetch on each start press. The limit is read
     * from "Second Contact Details", and the count is recomputed from zero each time.
     */
    private int numberOfAllowedSimultaneousPurchaseAndExchangeProcesses = 2, numberOfPurchaseAndExchangeProcessesNotProcessedYet = 0;
    /**
     * The stage indicators come in five matching triples of progress bar, result image and label:
     * owner confirmation, getting credentials, changing credentials, money confirmation and
     * sending credentials. A status branch sets all of them together, so the screen always shows
     * one consistent stage.
     */
    private ImageView confirmingOwnerImage, gettingPasswordImage, changingPasswordImage, confirmingMoneyImage, sendingPasswordImage;
    private TextView pasNumberTxt, buyerPhoneTxt, buyerWhatsappTxt, doNotMoveAwayTxt, doNotSendMoneyTxt, confirmingOwnerTxt, gettingPasswordTxt,
            changingPasswordTxt, confirmingMoneyTxt, sendingPasswordTxt;
    /**
     * Holds the listing's isSomeoneCurrentlyBuyingOrExchangingThisAccount value as text. Only the
     * exact string "true" blocks a purchase. If the key is missing on a later read, the value from
     * the previous read stays.
     */
    String isAnotherUserStartedPurchaseOrExchangeProcess = "";
    /**
     * The references are kept beside their listeners so onDestroy can detach exactly the listeners
     * it added. purchaseProcessStatusRef stays null until a process record has been written.
     */
    private DatabaseReference pbgAccountRef, pasRef, purchaseProcessStatusRef;
    private ProgressBar confirmingOwnerPB, gettingPasswordPB, changingPasswordPB, confirmingMoneyPB, sendingPasswordPB;
    /**
     * Becomes true only after the process record write succeeds. From then on, onBackPressed
     * reports the press to the database instead of simply closing the screen.
     */
    private boolean isPurchaseProcessStarted = false;
    private ScrollView mainScrollView;
    private Button buyerPhoneChangeCancelBtn, buyerWtsChangeCancelBtn, buyerPhoneUpdateBtn, buyerWtsUpdateBtn, startPurchaseProcessBtn;
    private RelativeLayout newPhoneLayout, newWtsLayout;
    private CountryCodePicker newPhoneCCP, newWhatsAppCCP;
    private EditText newPhoneEditTxt, newWtsEditTxt, whatIsThePaymentMethodEditTxt;
    private CheckBox confirmAllCheckBox;
    /**
     * These three are the persistent listeners that onDestroy removes. The other listeners in the
     * class are single-value reads, which detach after firing once.
     */
    private ValueEventListener pbgAccountListener, pasListener, purchaseProcessStatusListener;
    /**
     * Remembers the last status the process listener acted on. Without it, every write this screen
     * makes to the process node would replay the current stage, with its dialogs and database
     * writes.
     */
    private String lastHandledPurchaseProcessStatus = "";
    /**
     * One builder serves every fail branch. The process listener sets its message from the
     * record's failMessage on every snapshot, before any branch calls create().show().
     */
    private AlertDialog.Builder failMessageBuilder;
    public AdView adView;
    /**
     * The background thread in isInternetWorking writes this flag and the main thread reads it in
     * the delayed check. volatile makes the thread's write visible to the main thread.
     */
    public volatile boolean isInternetAccess = false;
    /**
     * Replaced on every call to isInternetWorking and handed to NoInternetAccess.afterCheck, which
     * receives the thread started by the most recent start press.
     */
    private Thread internetCheck; // the latest internet check


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below. Otherwise each lookup
        // returns null and the first use of a view throws.
        setContentView(R.layout.activity_pas_mediator_buy);

        adView = findViewById(R.id.mediator_buy_banner);
        mainScrollView = findViewById(R.id.main_scroll);
        pasNumberTxt = findViewById(R.id.pas_number_text_view);
        buyerPhoneTxt = findViewById(R.id.buyer_registered_phone_number_text_view);
        buyerWhatsappTxt = findViewById(R.id.buyer_whatsapp_number_text_view);
        doNotMoveAwayTxt = findViewById(R.id.do_not_move_txt);
        doNotSendMoneyTxt = findViewById(R.id.do_not_send_money_txt);
        buyerPhoneChangeCancelBtn = findViewById(R.id.phone_number_change_cancel_btn);
        buyerWtsChangeCancelBtn = findViewById(R.id.whatsapp_number_change_cancel_btn);
        newPhoneLayout = findViewById(R.id.new_phone_number_layout);
        newWtsLayout = findViewById(R.id.new_whatsapp_layout);
        newPhoneCCP = findViewById(R.id.phone_ccp);
        newPhoneEditTxt = findViewById(R.id.new_phone_number_edit_txt);
        newWhatsAppCCP = findViewById(R.id.whatsapp_ccp);
        newWtsEditTxt = findViewById(R.id.new_whatsapp_edit_txt);
        buyerPhoneUpdateBtn = findViewById(R.id.phone_number_update_btn);
        buyerWtsUpdateBtn = findViewById(R.id.whatsapp_update_btn);
        confirmAllCheckBox = findViewById(R.id.confirm_all_check_box);
        startPurchaseProcessBtn = findViewById(R.id.start_purchase_button);
        confirmingOwnerPB = findViewById(R.id.confirming_owner_progress_bar);
        gettingPasswordPB = findViewById(R.id.getting_password_progress_bar);
        changingPasswordPB = findViewById(R.id.changing_progress_bar);
        confirmingMoneyPB = findViewById(R.id.confirming_money_progress_bar);
        sendingPasswordPB = findViewById(R.id.sending_progress_bar);
        confirmingOwnerImage = findViewById(R.id.confirming_owner_image);
        gettingPasswordImage = findViewById(R.id.getting_password_image);
        changingPasswordImage = findViewById(R.id.changing_password_image);
        confirmingMoneyImage = findViewById(R.id.confirming_money_image);
        sendingPasswordImage = findViewById(R.id.sending_password_image);
        confirmingOwnerTxt = findViewById(R.id.contacting_txt);
        gettingPasswordTxt = findViewById(R.id.getting_password_txt);
        changingPasswordTxt = findViewById(R.id.changing_txt);
        confirmingMoneyTxt = findViewById(R.id.confirming_money_txt);
        sendingPasswordTxt = findViewById(R.id.sending_txt);
        whatIsThePaymentMethodEditTxt = findViewById(R.id.payment_method_edit_txt);

        // Links each picker to its number field, so getFullNumberWithPlus and isValidFullNumber
        // combine the selected country code with the digits typed there.
        newPhoneCCP.registerCarrierNumberEditText(newPhoneEditTxt);
        newWhatsAppCCP.registerCarrierNumberEditText(newWtsEditTxt);

        // The ads SDK starts with an empty completion callback, and the banner request is sent
        // right away without waiting for initialization to finish.
        MobileAds.initialize(this, initializationStatus -> {
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Every database path below is keyed by these extras. With no extras at all, nothing is
        // set up and the user is sent straight back to MainActivity.
        if (getIntent().getExtras() != null) {
            // These four strings key every later read and write: the listing under "Pbg Accounts",
            // the two users under "Users", and the process records.
            // isDesiredPbgMobileAccountForSellOrExchangeOrBoth chooses between the "sell only" and
            // "both" wording.
            desiredPbgMobileAccountDatabaseId = getIntent().getStringExtra("desiredPbgMobileAccountDatabaseId");
            isDesiredPbgMobileAccountForSellOrExchangeOrBoth = getIntent().getStringExtra("isDesiredPbgMobileAccountForSellOrExchangeOrBoth");
            ownerId = getIntent().getStringExtra("ownerId");
            buyerId = getIntent().getStringExtra("buyerId");

            // Getting the PAS mediator phone number
            pasRef = FirebaseDatabase.getInstance().getReference().child("PAS Contact Details");
            // A persistent listener. The mediator number shown on screen follows any later change
            // to mediatorPhone while the activity lives.
            pasListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // If mediatorPhone is absent, the text view keeps whatever the layout gave it.
                    if (dataSnapshot.child("mediatorPhone").getValue() != null) {
                        String pasNumber = dataSnapshot.child("mediatorPhone").getValue().toString();
                        pasNumberTxt.setText(pasNumber);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            };
            // Stays attached until onDestroy removes it through pasRef.
            pasRef.addValueEventListener(pasListener);

            // Getting the owner details
            FirebaseDatabase.getInstance().getReference().child("Users").child(ownerId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A single-value read. The owner fields are only shown to the mediator, by
                    // being copied into the process record when a purchase starts. If the user
                    // node is missing, they stay "".
                    User owner = snapshot.getValue(User.class);
                    if (owner != null) {
                        ownerName = owner.getUsername();
                        ownerEmail = owner.getEmail();
                        ownerPhoneNumber = owner.getPhone();
                        ownerWts = owner.getWhatsAppNumber();
                        ownerCountry = owner.getCountry();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });

            // Getting the buyer details
            FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // If the buyer record loads, it seeds previousBuyerPhoneNumber and
                    // previousBuyerWts. The update-button watchers compare against these two
                    // values, and the process record stores them.
                    User buyer = snapshot.getValue(User.class);
                    if (buyer != null) {
                        buyerName = buyer.getUsername();
                        buyerEmail = buyer.getEmail();
                        previousBuyerPhoneNumber = buyer.getPhone();
                        previousBuyerWts = buyer.getWhatsAppNumber();
                        buyerPhoneTxt.setText(previousBuyerPhoneNumber);
                        // A buyer with no WhatsApp number on record sees their phone number in the
                        // WhatsApp row. The same fallback is applied when buyerWhatsApp is written
                        // into the process record.
                        if (!TextUtils.isEmpty(previousBuyerWts)) {
                            buyerWhatsappTxt.setText(previousBuyerWts);
                        } else {
                            buyerWhatsappTxt.setText(previousBuyerPhoneNumber);
                        }
                        buyerCountry = buyer.getCountry();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            // Getting the desired account details
            pbgAccountRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId);
            // A persistent listener, so the price, contact fields and confirmation status are
            // refreshed whenever the listing changes. Example: getFinalPrice "50" and getCurrency
            // "USD" give finalPrice "50  USD", with two spaces.
            pbgAccountListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    PbgMobileAccount pbgMobileAccount = dataSnapshot.getValue(PbgMobileAccount.class);
                    if (pbgMobileAccount != null) {
                        finalPrice = pbgMobileAccount.getFinalPrice() + "  " + pbgMobileAccount.getCurrency();
                        desiredPbgAccountNickname = pbgMobileAccount.getPbgAccountNickname();
                        desiredPbgAccountOwnerWhatsApp = pbgMobileAccount.getOwnerWhatsApp();
                        desiredPbgAccountOwnerAdditionalContactInfo = pbgMobileAccount.getOwnerAdditionalContactInfo();
                        desiredPbgAccountAdditionalDescription = pbgMobileAccount.getAdditionalDescription();
                        // This status is stored in the process record as it was when the listing
                        // was last read, while this listener also keeps running. The listing's own
                        // confirmationStatus is overwritten with "inAPurchaseProcess" when the
                        // purchase starts.
                        desiredPbgAccountConfirmationStatus = pbgMobileAccount.getConfirmationStatus();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.something_went_wrong) + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            };
            pbgAccountRef.addValueEventListener(pbgAccountListener);

            // The update buttons stay disabled until a new number is entered
            buyerPhoneUpdateBtn.setEnabled(false);
            // The text watchers below are what turn these buttons on, and only once the field
            // holds a number that differs from the stored one.
            buyerWtsUpdateBtn.setEnabled(false);

            // The icon and title are fixed here, and the message is added later by the process
            // listener. Keeping one builder lets each fail branch show the latest failMessage.
            failMessageBuilder = new AlertDialog.Builder(this)
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.helmet))
                    .setTitle(getString(R.string.failed));


            // Open the new phone number layout
            buyerPhoneChangeCancelBtn.setOnClickListener(v -> {
                // The button's own label is the toggle state. If it reads the "change" string, the
                // input row opens and the label switches to cancel. Otherwise the field is
                // cleared, which through the watcher also disables the update button, and the row
                // closes.
                if (buyerPhoneChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                    newPhoneLayout.setVisibility(View.VISIBLE);
                    buyerPhoneChangeCancelBtn.setText(getString(R.string.cancel));
                    buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorBuyActivity.this, android.R.color.holo_red_light));
                } else {
                    newPhoneEditTxt.getText().clear();
                    newPhoneLayout.setVisibility(View.GONE);
                    buyerPhoneChangeCancelBtn.setText(getString(R.string.change));
                    buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorBuyActivity.this, R.color.button_click_text_color_selector));
                }
            });

            // Open the new WhatsApp layout
            buyerWtsChangeCancelBtn.setOnClickListener(v -> {
                // The same label-driven toggle as the phone row, applied to the WhatsApp row and
                // its own update button.
                if (buyerWtsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                    newWtsLayout.setVisibility(View.VISIBLE);
                    buyerWtsChangeCancelBtn.setText(getString(R.string.cancel));
                    buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorBuyActivity.this, android.R.color.holo_red_light));
                } else {
                    newWtsEditTxt.getText().clear();
                    newWtsLayout.setVisibility(View.GONE);
                    buyerWtsChangeCancelBtn.setText(getString(R.string.change));
                    buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorBuyActivity.this, R.color.button_click_text_color_selector));
                }
            });

            // Observing the new phone number edit text
            newPhoneEditTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The update button is on only when the field is not blank and the picker's
                    // full number differs from previousBuyerPhoneNumber. Retyping the stored
                    // number, with the same country, keeps it off.
                    buyerPhoneUpdateBtn.setEnabled(!s.toString().trim().isEmpty() && !newPhoneCCP.getFullNumberWithPlus().equals(previousBuyerPhoneNumber));
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Observing the new WhatsApp number edit text
            newWtsEditTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The same rule, applied against previousBuyerWts. When no WhatsApp number is
                    // stored, that value is "", so any non-blank entry enables the button.
                    buyerWtsUpdateBtn.setEnabled(!s.toString().trim().isEmpty() && !newWhatsAppCCP.getFullNumberWithPlus().equals(previousBuyerWts));
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Updating the new phone number in the database
            buyerPhoneUpdateBtn.setOnClickListener(v -> {
                // The full number is read before validation, but it is written only if
                // isValidFullNumber passes. An invalid number shows a field error and leaves the
                // database untouched.
                String newBuyerPhoneNumber = newPhoneCCP.getFullNumberWithPlus();
                if (!newPhoneCCP.isValidFullNumber()) {
                    newPhoneEditTxt.setError(getString(R.string.enter_full_num));
                    newPhoneEditTxt.requestFocus();
                } else {
                    ProgressDialog progressDialog = new ProgressDialog(PasMediatorBuyActivity.this);
                    // The dialog cannot be dismissed by the user, so no second update starts while
                    // one is running. Both the success and the failure listener close it.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.updating_phone));
                    progressDialog.show();
                    HashMap<String, Object> map = new HashMap<>();
                    // updateChildren touches only these two keys, so the rest of the buyer's user
                    // record is left as it is. phoneCountryCode stores the picker's selected
                    // country name.
                    map.put("phone", newBuyerPhoneNumber);
                    map.put("phoneCountryCode", newPhoneCCP.getSelectedCountryName());
                    FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId).updateChildren(map).addOnSuccessListener(unused -> {
                        // Updating previousBuyerPhoneNumber first keeps the watcher comparison and
                        // the buyerPhoneNumber written by a later purchase in step with the
                        // database.
                        previousBuyerPhoneNumber = newBuyerPhoneNumber;
                        buyerPhoneTxt.setText(newBuyerPhoneNumber);
                        newPhoneEditTxt.getText().clear();
                        // The field is cleared first, which runs the watcher, and then the button
                        // is disabled. Either way the button ends up off.
                        buyerPhoneUpdateBtn.setEnabled(false);
                        newPhoneLayout.setVisibility(View.GONE);
                        buyerPhoneChangeCancelBtn.setText(getString(R.string.change));
                        buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorBuyActivity.this, R.color.button_click_text_color_selector));
                        progressDialog.dismiss();
                        Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.phone_update_success), Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        // On failure only the dialog closes, so the input row stays open with the
                        // typed number for another try.
                        progressDialog.dismiss();
                        Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.phone_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            });

            // Updating the new WhatsApp number in the database
            buyerWtsUpdateBtn.setOnClickListener(v -> {
                // Mirrors the phone update, but writes whatsAppNumber and whatsAppCountryCode and
                // validates against the WhatsApp picker.
                String newBuyerWts = newWhatsAppCCP.getFullNumberWithPlus();
                if (!newWhatsAppCCP.isValidFullNumber()) {
                    newWtsEditTxt.setError(getString(R.string.enter_full_wts));
                    newWtsEditTxt.requestFocus();
                } else {
                    ProgressDialog progressDialog = new ProgressDialog(PasMediatorBuyActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.updating_whatsapp));
                    progressDialog.show();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("whatsAppNumber", newBuyerWts);
                    map.put("whatsAppCountryCode", newWhatsAppCCP.getSelectedCountryName());
                    FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId).updateChildren(map).addOnSuccessListener(unused -> {
                        // From here on previousBuyerWts is non-empty, so the process record's
                        // buyerWhatsApp uses this number rather than falling back to the phone.
                        previousBuyerWts = newBuyerWts;
                        buyerWhatsappTxt.setText(newBuyerWts);
                        newWtsEditTxt.getText().clear();
                        buyerWtsUpdateBtn.setEnabled(false);
                        newWtsLayout.setVisibility(View.GONE);
                        buyerWtsChangeCancelBtn.setText(getString(R.string.change));
                        buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorBuyActivity.this, R.color.button_click_text_color_selector));
                        progressDialog.dismiss();
                        Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.whatsapp_update_success), Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        // As with the phone, a failed write keeps the row open and reports the
                        // database message in a toast.
                        progressDialog.dismiss();
                        Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.whatsapp_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            });

            // Clearing the confirmation error once the box is checked
            confirmAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The start button puts an error on the box when it is unchecked. Checking it
                // removes that error, and unchecking leaves the box as it is.
                if (isChecked) {
                    confirmAllCheckBox.setError(null);
                }
            });

            // Make sure that all data is entered when start purchase button is clicked
            startPurchaseProcessBtn.setOnClickListener(v -> {

                // Checking for Internet connection
                isInternetWorking();

                // Removing the focus from the confirmation check box
                confirmAllCheckBox.setFocusableInTouchMode(false);
                // The internet check started just above runs in the background while the form is
                // validated. The delayed callback further down reads its result.
                confirmAllCheckBox.clearFocus();


                // Both a non-blank payment method and the checked box are required. Otherwise the
                // else branch reports each missing item separately and nothing is written.
                if (!TextUtils.isEmpty(whatIsThePaymentMethodEditTxt.getText().toString().trim()) && confirmAllCheckBox.isChecked()) {
                    // The user is ready to start the purchase process
                    // Checking if a PAS agent is available
                    ProgressDialog availablePasAgentDialog = new ProgressDialog(PasMediatorBuyActivity.this);
                    // Shown while the availability read and the fixed wait run. Each branch of the
                    // delayed callback dismisses it.
                    availablePasAgentDialog.setCancelable(false);
                    availablePasAgentDialog.setMessage(getString(R.string.checking_online_pas_agent_for_buy));
                    availablePasAgentDialog.show();

                    // One read of the whole "Second Contact Details" node supplies three things:
                    // the availability flag, the allowed number of simultaneous processes, and
                    // every process summary for counting.
                    FirebaseDatabase.getInstance().getReference().child("Second Contact Details").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // If the flag is missing, isPasAgentAvailableNow keeps its previous
                            // value. On a first press that is "". The delayed check treats "" like
                            // "busy", because only "available" passes and only "unavailable" gets
                            // its own message.
                            if (snapshot.child("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses").getValue() != null) {
                                isPasAgentAvailableNow = Objects.requireNonNull(snapshot.child("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses").getValue()).toString();
                            }
                            // The stored value is turned into text and then parsed. For example, a
                            // stored 3 becomes "3" and then 3.
                            numberOfAllowedSimultaneousPurchaseAndExchangeProcesses = Integer.parseInt(String.valueOf(snapshot.child("numberOfAllowedSimultaneousPurchaseAndExchangeProcesses").getValue()));
                            // Counting the processes under the PubgAccountsPurchaseAndExchangeProcesses node that are not processed yet by the PAS mediator
                            numberOfPurchaseAndExchangeProcessesNotProcessedYet = 0;
                            // The counter was just reset to zero, so repeated start presses do not
                            // build on older counts. Example: summaries marked "not yet",
                            // "completed" and "not yet" give a count of 2.
                            for (DataSnapshot snapshot1 : snapshot.child("PubgAccountsPurchaseAndExchangeProcesses").getChildren()) {
                                if (snapshot1 != null) {
                                    if (snapshot1.child("isProcessingCompletedByPasMediator").getValue() != null && snapshot1.child("isProcessingCompletedByPasMediator").getValue().toString().equals("not yet")) {
                                        numberOfPurchaseAndExchangeProcessesNotProcessedYet += 1;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // A cancelled read closes the dialog and shows a toast. The delayed
                            // check was scheduled separately and still runs later with whatever
                            // values the fields hold.
                            availablePasAgentDialog.dismiss();
                            Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.process_cancelled), Toast.LENGTH_SHORT).show();

                        }
                    });

                    // Handler for stalling because of fetching of data takes time
                    NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                        // The runnable is passed the thread from isInternetWorking, a Handler and
                        // a 5000 ms wait. It relies on the availability read above having filled
                        // isPasAgentAvailableNow by the time it runs.
                        if(!isInternetAccess) {
                            availablePasAgentDialog.dismiss();
                            startActivity(new Intent(getApplicationContext(), NoInternetAccess.class));
                        } else {
                            // There are three outcomes. "available" goes on to the per-account
                            // check, "unavailable" shows the agents-unavailable message, and any
                            // other value, "busy" or "" included, shows the busy message.
                            if (!isPasAgentAvailableNow.equals("available")) {
                                availablePasAgentDialog.dismiss();
                                // No PAS agent available for handling purchase and exchange processes
                                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                alert.setIcon(R.drawable.helmet);
                                if (isPasAgentAvailableNow.equals("unavailable")) {
                                    alert.setTitle(getString(R.string.no_available_pas_agent));
                                    alert.setMessage(getString(R.string.pas_agents_unavailable_try_later));
                                } else {
                                    alert.setTitle(getString(R.string.pas_agents_busy));
                                    alert.setMessage(getString(R.string.pas_agents_busy_try_later));
                                }
                                alert.create().show();
                            } else {
                                availablePasAgentDialog.dismiss();
                                Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.pas_agent_available_for_buy), Toast.LENGTH_LONG).show();
                                // Checking for the major change in the database (isSomeoneCurrentlyBuyingOrExchangingThisAccount)
                                ProgressDialog checkingDialog = new ProgressDialog(PasMediatorBuyActivity.this);
                                checkingDialog.setCancelable(false);
                                // Only "sell only" and "both" set a message. Any other listing
                                // type shows the dialog with no text.
                                if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("sell only")) {
                                    checkingDialog.setMessage(getString(R.string.checking_another_user_buying));
                                }
                                if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("both")) {
                                    checkingDialog.setMessage(getString(R.string.checking_another_user_buying_or_exchanging));
                                }
                                checkingDialog.show();
                                // A fresh single read of the listing, separate from the persistent
                                // listener. This way the in-use flag is checked as it stands at
                                // this moment.
                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // A missing key leaves the previously read value in place.
                                        // Before any read, that value is "", which counts as not
                                        // in use.
                                        if (snapshot.child("isSomeoneCurrentlyBuyingOrExchangingThisAccount").getValue() != null) {
                                            isAnotherUserStartedPurchaseOrExchangeProcess = Objects.requireNonNull(snapshot.child("isSomeoneCurrentlyBuyingOrExchangingThisAccount").getValue()).toString();
                                        }

                                        // The decision waits a fixed 5000 ms after the read
                                        // arrives, during which the checking dialog stays on
                                        // screen.
                                        new Handler().postDelayed(() -> {
                                            // Only the exact string "true" blocks the purchase.
                                            // The dialog text then depends on the listing type,
                                            // just like the checking message above.
                                            if (isAnotherUserStartedPurchaseOrExchangeProcess.equals("true")) {
                                                checkingDialog.dismiss();
                                                AlertDialog.Builder builderAlert = new AlertDialog.Builder(PasMediatorBuyActivity.this);
                                                builderAlert.setTitle(getString(R.string.account_not_available_for_purchase));
                                                if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("sell only")) {
                                                    builderAlert.setMessage(getString(R.string.another_user_started_purchase));
                                                }
                                                if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("both")) {
                                                    builderAlert.setMessage(getString(R.string.another_user_started_purchase_or_exchange));
                                                }
                                                builderAlert.setIcon(R.drawable.helmet);
                                                builderAlert.create().show();
                                            } else {
                                                // From here the form is frozen so the numbers and
                                                // payment method cannot change while the record is
                                                // written. The failure listener gives these controls
                                                // back if the write fails.
                                                checkingDialog.dismiss();
                                                // Disable all forms and layouts

                                                buyerPhoneChangeCancelBtn.setEnabled(false);
                                                newPhoneLayout.setVisibility(View.GONE);
                                                buyerWtsChangeCancelBtn.setEnabled(false);
                                                newWtsLayout.setVisibility(View.GONE);
                                                whatIsThePaymentMethodEditTxt.setEnabled(false);
                                                confirmAllCheckBox.setEnabled(false);

                                                ProgressDialog dialog = new ProgressDialog(PasMediatorBuyActivity.this);
                                                dialog.setCancelable(false);
                                                dialog.setMessage(getString(R.string.starting_purchase_process));
                                                // This dialog spans the record write and is
                                                // dismissed 3000 ms after it succeeds, or at once if
                                                // it fails.
                                                dialog.show();

                                                // Changing confirmationStatus to "inAPurchaseProcess" in the database
                                                HashMap<String, Object> inAPurchaseProcessMap = new HashMap<>();
                                                // The listing is flagged first, without waiting for
                                                // the write to finish. The failure path sets
                                                // confirmationStatus back to "confirmed".
                                                inAPurchaseProcessMap.put("confirmationStatus", "inAPurchaseProcess");
                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).updateChildren(inAPurchaseProcessMap);

                                                // Uploading data to "Pbg Accounts Purchase Exchange Processes" in the database
                                                DatabaseReference purchaseReference = FirebaseDatabase.getInstance().getReference("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId);
                                                // push() creates a unique key on the client, without
                                                // a network round trip. The key is then used as the
                                                // child name for setValue.
                                                purchaseProcessId = purchaseReference.push().getKey();

                                                // Getting the current date and time and concatenate them
                                                long currentTimeInMillis = System.currentTimeMillis();
                                                // Both parts are formatted from the same millisecond
                                                // value, so the date and the time always agree. The
                                                // default locale decides the digits and the AM/PM
                                                // marker. addNotification uses English instead.
                                                String currentDate = "Day: " + new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(currentTimeInMillis));
                                                String currentTime = "Hour: " + new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date(currentTimeInMillis));
                                                String processStartDate = currentDate + " - " + currentTime;

                                                // The process record carries everything the mediator
                                                // side needs. The string flags below begin the
                                                // protocol: statusOfTheProcess and
                                                // sendTheUserBackToMainActivity are read back by
                                                // this screen's listener, and the other flags are
                                                // updated by later button presses or completion
                                                // branches.
                                                HashMap<String, Object> map = new HashMap<>();
                                                map.put("processType", "buy");
                                                map.put("processStartDate", processStartDate);
                                                map.put("desiredPbgAccountDatabaseId", desiredPbgMobileAccountDatabaseId);
                                                map.put("desiredPbgAccountConfirmationStatus", desiredPbgAccountConfirmationStatus);
                                                map.put("ownerName", ownerName);
                                                map.put("buyerName", buyerName);
                                                map.put("ownerEmail", ownerEmail);
                                                map.put("buyerEmail", buyerEmail);
                                                map.put("ownerCountry", ownerCountry);
                                                map.put("buyerCountry", buyerCountry);
                                                map.put("ownerPhoneNumber", ownerPhoneNumber);
                                                map.put("buyerPhoneNumber", previousBuyerPhoneNumber);
                                                map.put("ownerWhatsApp", ownerWts);
                                                // Mirrors the on-screen fallback, so the mediator is
                                                // given the phone number as the WhatsApp contact
                                                // when the buyer has none.
                                                if(TextUtils.isEmpty(previousBuyerWts)) {
                                                    map.put("buyerWhatsApp", previousBuyerPhoneNumber);
                                                } else {
                                                    map.put("buyerWhatsApp", previousBuyerWts);
                                                }
                                                map.put("ownerId", ownerId);
                                                map.put("buyerId", buyerId);
                                                map.put("pbgAccountFinalPrice", finalPrice);
                                                map.put("pbgAccountWhatsApp", desiredPbgAccountOwnerWhatsApp);
                                                map.put("pbgAccountAdditionalContactInfo", desiredPbgAccountOwnerAdditionalContactInfo);
                                                map.put("pbgAccountAdditionalDescription", desiredPbgAccountAdditionalDescription);
                                                map.put("paymentMethod", whatIsThePaymentMethodEditTxt.getText().toString().trim());
                                                // Holds "failed" until the mediator side replaces
                                                // it. The listener copies whatever is there into the
                                                // fail dialog's message.
                                                map.put("failMessage", "failed");
                                                map.put("didTheUserPressTheBackButton", "no");
                                                // The initial status matches none of the listener's
                                                // branches, so the first snapshot only records it as
                                                // the last handled status.
                                                map.put("statusOfTheProcess", "just started");
                                                map.put("isProcessingCompletedByPasMediator", "not yet");
                                                map.put("sendTheUserBackToMainActivity", "no");
                                                map.put("iSentOwnerMoneyButtonClicked", "no");
                                                map.put("successDialogOKButtonClicked", "no");
                                                map.put("processId", purchaseProcessId);

                                                // setValue replaces the whole child with this map.
                                                // Everything in the success listener runs only after
                                                // the database accepts it, including the in-use
                                                // flag, the summary and the status listener.
                                                purchaseReference.child(purchaseProcessId).setValue(map).addOnSuccessListener(unused -> {
                                                    isPurchaseProcessStarted = true;
                                                    // Changing isSomeoneCurrentlyBuyingOrExchangingThisAccount to "true" in "Pbg Accounts" in the database
                                                    HashMap<String, Object> mapUsed = new HashMap<>();
                                                    // Writes the in-use flag that other buyers read
                                                    // during the per-account check. A concurrent starter
                                                    // blocks on it once this write lands.
                                                    mapUsed.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "true");
                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).updateChildren(mapUsed);
                                                    // Checking if further purchase and exchange processes can be handled
                                                    if ((numberOfPurchaseAndExchangeProcessesNotProcessedYet + 1) >= numberOfAllowedSimultaneousPurchaseAndExchangeProcesses) {
                                                        // Changing isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses to "busy" in "Second Contact Details" in the database
                                                        HashMap<String, Object> map1 = new HashMap<>();
                                                        map1.put("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "busy");
                                                        FirebaseDatabase.getInstance().getReference().child("Second Contact Details").updateChildren(map1);
                                                    }
                                                    // Uploading data to "Second Contact Details" in the database
                                                    HashMap<String, Object> secondInformationPurchaseProcessMap = new HashMap<>();
                                                    // This summary is what the availability count reads,
                                                    // both on later start presses and in the completion
                                                    // branches. It is created as "not yet" so it counts
                                                    // as pending.
                                                    secondInformationPurchaseProcessMap.put("processType", "buy");
                                                    secondInformationPurchaseProcessMap.put("statusOfTheProcess", "just started");
                                                    secondInformationPurchaseProcessMap.put("isProcessingCompletedByPasMediator", "not yet");
                                                    FirebaseDatabase.getInstance().getReference().child("Second Contact Details").child("PubgAccountsPurchaseAndExchangeProcesses").child(purchaseProcessId).setValue(secondInformationPurchaseProcessMap);
                                                    // Stalling the progress bar
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.dismiss();
                                                        }
                                                    }, 3000);
                                                    // Disabling the "startPurchaseProcessBtn"
                                                    startPurchaseProcessBtn.setEnabled(false);
                                                    // Making the warning texts visible (doNotMoveAwayTxt, doNotSendMoneyTxt)
                                                    doNotMoveAwayTxt.setVisibility(View.VISIBLE);
                                                    doNotSendMoneyTxt.setVisibility(View.VISIBLE);
                                                    // Making the currently busy progress bar visible
                                                    confirmingOwnerPB.setVisibility(View.VISIBLE);
                                                    // The first stage's bar and label are turned on now.
                                                    // The status listener moves the indicators on from
                                                    // here.
                                                    confirmingOwnerTxt.setEnabled(true);
                                                    // Observing the process status in the database and showing the suitable stage
                                                    purchaseProcessStatusRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId).child(purchaseProcessId);
                                                    // A persistent listener. It fires once with the
                                                    // current record, then on every change to any key in
                                                    // it.
                                                    purchaseProcessStatusListener = new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot1) {
                                                            // All three keys were written when the record was
                                                            // created. requireNonNull throws if one of them is
                                                            // absent from a snapshot.
                                                            String purchaseProcessStatus = Objects.requireNonNull(snapshot1.child("statusOfTheProcess").getValue()).toString();
                                                            String resetApp = Objects.requireNonNull(snapshot1.child("sendTheUserBackToMainActivity").getValue()).toString();
                                                            String failMessage = Objects.requireNonNull(snapshot1.child("failMessage").getValue()).toString();
                                                            // The message is refreshed on every snapshot, so a
                                                            // fail branch further down always shows the current
                                                            // failMessage.
                                                            failMessageBuilder.setMessage(failMessage);
                                                            // Sending the user back to the main activity when requested
                                                            if (resetApp.equals("send")) {
                                                                startActivity(new Intent(PasMediatorBuyActivity.this, MainActivity.class));
                                                                finishAffinity();
                                                            }
                                                            // This screen's own writes to the process node bring the same status again; each status is handled once
                                                            if (purchaseProcessStatus.equals(lastHandledPurchaseProcessStatus)) {
                                                                return;
                                                            }
                                                            // The status is stored before any branch runs. A
                                                            // later snapshot caused by this screen's own writes
                                                            // then returns early at the check above.
                                                            lastHandledPurchaseProcessStatus = purchaseProcessStatus;
                                                            // Confirming Owner Stage
                                                            if (purchaseProcessStatus.equals("confirmedOwner")) {
                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                confirmingOwnerTxt.setEnabled(true);
                                                                // The Owner got the buyer request and confirmed the desired account. Now we need to get the credentials from the owner
                                                                // Making the "gettingPasswordPB" visible. This stage is Credentials Stage (getting stage)
                                                                gettingPasswordPB.setVisibility(View.VISIBLE);
                                                                gettingPasswordImage.setVisibility(View.INVISIBLE);
                                                                gettingPasswordTxt.setEnabled(true);
                                                                // Waiting of changingPasswordPB to stall
                                                                changingPasswordPB.setVisibility(View.INVISIBLE);
                                                                changingPasswordImage.setVisibility(View.INVISIBLE);
                                                                changingPasswordTxt.setEnabled(false);
                                                                // Waiting of confirmingMoneyPB to stall
                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyTxt.setEnabled(false);
                                                                // Waiting of sendingPasswordPB to stall
                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                sendingPasswordTxt.setEnabled(false);
                                                            }
                                                            // The owner declined. Stage one gets a cross, the
                                                            // listing is released, the process is marked
                                                            // completed in both records, and then the pending
                                                            // count is redone to see whether the agent can be
                                                            // marked available again.
                                                            if (purchaseProcessStatus.equals("didntConfirmOwner")) {
                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                confirmingOwnerTxt.setEnabled(true);
                                                                // Make the desired account available for purchase again and show a fail dialog
                                                                HashMap<String, Object> map2 = new HashMap<>();
                                                                // Setting confirmationStatus back to "confirmed" and
                                                                // clearing the in-use flag puts the listing back on
                                                                // offer for other buyers.
                                                                map2.put("confirmationStatus", "confirmed");
                                                                map2.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "false");
                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).updateChildren(map2);
                                                                HashMap<String, Object> map3 = new HashMap<>();
                                                                // Writing to the process node fires this listener
                                                                // again with the same status. The deduplication
                                                                // check makes that second call return early.
                                                                map3.put("isProcessingCompletedByPasMediator", "completed");
                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId).child(purchaseProcessId).updateChildren(map3);
                                                                HashMap<String, Object> secondInformationDidntConfirmOwnerMap = new HashMap<>();
                                                                secondInformationDidntConfirmOwnerMap.put("statusOfTheProcess", "didntConfirmOwner");
                                                                secondInformationDidntConfirmOwnerMap.put("isProcessingCompletedByPasMediator", "completed");
                                                                // The recount runs only after the summary update
                                                                // succeeds, so this process is already "completed"
                                                                // and is left out. Example: a limit of 2 with 1
                                                                // other pending gives 1 < 2, so the flag becomes
                                                                // "available".
                                                                FirebaseDatabase.getInstance().getReference().child("Second Contact Details").child("PubgAccountsPurchaseAndExchangeProcesses").child(purchaseProcessId).updateChildren(secondInformationDidntConfirmOwnerMap).addOnSuccessListener(unused1 -> FirebaseDatabase.getInstance().getReference().child("Second Contact Details").addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                        int counter = 0;
                                                                        for (DataSnapshot snapshot1 : snapshot.child("PubgAccountsPurchaseAndExchangeProcesses").getChildren()) {
                                                                            if (snapshot1 != null) {
                                                                                if (snapshot1.child("isProcessingCompletedByPasMediator").getValue() != null && snapshot1.child("isProcessingCompletedByPasMediator").getValue().toString().equals("not yet")) {
                                                                                    counter++;
                                                                                }
                                                                            }
                                                                        }
                                                                        // The comparison uses the limit fetched at start. If
                                                                        // the count is still at or above it, the flag is
                                                                        // left as it is.
                                                                        if (counter < numberOfAllowedSimultaneousPurchaseAndExchangeProcesses) {
                                                                            // Changing isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses to "available" in "Second Contact Details" in the database
                                                                            HashMap<String, Object> map3 = new HashMap<>();
                                                                            map3.put("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "available");
                                                                            FirebaseDatabase.getInstance().getReference().child("Second Contact Details").updateChildren(map3);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                    }
                                                                }));
                                                                // The shared fail dialog is shown with the
                                                                // failMessage taken from this same snapshot.
                                                                failMessageBuilder.create().show();
                                                            }
                                                            // The credentials were obtained. Stages one and two
                                                            // get check marks and stage three shows progress.
                                                            // Every stage is set explicitly, so the screen is
                                                            // correct even if earlier statuses were skipped.
                                                            if (purchaseProcessStatus.equals("gotCredentials")) {
                                                                // Making the currently busy progress bar visible (changingPasswordPB)
                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                confirmingOwnerTxt.setEnabled(true);
                                                                gettingPasswordPB.setVisibility(View.INVISIBLE);
                                                                gettingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                gettingPasswordImage.setVisibility(View.VISIBLE);
                                                                gettingPasswordTxt.setEnabled(true);
                                                                changingPasswordPB.setVisibility(View.VISIBLE);
                                                                changingPasswordImage.setVisibility(View.INVISIBLE);
                                                                changingPasswordTxt.setEnabled(true);
                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyTxt.setEnabled(false);
                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                sendingPasswordTxt.setEnabled(false);
                                                            }
                                                            // The credentials were not obtained. Only stage
                                                            // two's indicator changes to a cross before the fail
                                                            // dialog. This branch writes nothing to the
                                                            // database.
                                                            if (purchaseProcessStatus.equals("didntGetCredentials")) {
                                                                gettingPasswordPB.setVisibility(View.INVISIBLE);
                                                                gettingPasswordImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                gettingPasswordImage.setVisibility(View.VISIBLE);
                                                                gettingPasswordTxt.setEnabled(true);
                                                                // Showing a fail dialog
                                                                failMessageBuilder.create().show();
                                                            }
                                                            // The credentials were changed. The first three
                                                            // stages get check marks, and a dialog the user
                                                            // cannot dismiss asks them to send the payment.
                                                            if (purchaseProcessStatus.equals("changedCredentials")) {
                                                                // Marking the finished stages before the money stage
                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                confirmingOwnerTxt.setEnabled(true);
                                                                gettingPasswordPB.setVisibility(View.INVISIBLE);
                                                                gettingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                gettingPasswordImage.setVisibility(View.VISIBLE);
                                                                gettingPasswordTxt.setEnabled(true);
                                                                changingPasswordPB.setVisibility(View.INVISIBLE);
                                                                changingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                changingPasswordImage.setVisibility(View.VISIBLE);
                                                                changingPasswordTxt.setEnabled(true);
                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyTxt.setEnabled(false);
                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                sendingPasswordTxt.setEnabled(false);
                                                                // The account credentials were changed. Now, the user needs to send the owner the money
                                                                // Send the money, and when finished, click on the "money sent" button
                                                                AlertDialog.Builder sendTheMoneyBuilder = new AlertDialog.Builder(PasMediatorBuyActivity.this);
                                                                sendTheMoneyBuilder.setIcon(ContextCompat.getDrawable(PasMediatorBuyActivity.this, R.drawable.helmet));
                                                                sendTheMoneyBuilder.setTitle(getString(R.string.send_the_money));
                                                                sendTheMoneyBuilder.setMessage(getString(R.string.credentials_changed));
                                                                sendTheMoneyBuilder.setCancelable(false);
                                                                // The positive button is the only way to close that
                                                                // dialog. It writes iSentOwnerMoneyButtonClicked as
                                                                // "clicked" and starts the money stage's progress
                                                                // bar.
                                                                sendTheMoneyBuilder.setPositiveButton(getString(R.string.sent_owner_money), (dialog1, which) -> {
                                                                    // Uploading data to "Pbg Accounts Purchase Exchange Processes" in the database
                                                                    HashMap<String, Object> map2 = new HashMap<>();
                                                                    map2.put("iSentOwnerMoneyButtonClicked", "clicked");
                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId).child(purchaseProcessId).updateChildren(map2);
                                                                    // Making the currently busy progress bar visible (confirmingMoneyPB)
                                                                    confirmingMoneyPB.setVisibility(View.VISIBLE);
                                                                    confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                    confirmingMoneyTxt.setEnabled(true);
                                                                });
                                                                sendTheMoneyBuilder.create().show();
                                                            }
                                                            // The mediator has confirmed the payment. The first
                                                            // four stages get check marks, and the last stage
                                                            // shows progress while the new credentials are sent.
                                                            if (purchaseProcessStatus.equals("confirmedMoney")) {
                                                                // Making the currently busy progress bar visible (sendingPasswordPB)
                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                confirmingOwnerTxt.setEnabled(true);
                                                                gettingPasswordPB.setVisibility(View.INVISIBLE);
                                                                gettingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                gettingPasswordImage.setVisibility(View.VISIBLE);
                                                                gettingPasswordTxt.setEnabled(true);
                                                                changingPasswordPB.setVisibility(View.INVISIBLE);
                                                                changingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                changingPasswordImage.setVisibility(View.VISIBLE);
                                                                changingPasswordTxt.setEnabled(true);
                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingMoneyImage.setVisibility(View.VISIBLE);
                                                                confirmingMoneyTxt.setEnabled(true);
                                                                sendingPasswordPB.setVisibility(View.VISIBLE);
                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                sendingPasswordTxt.setEnabled(true);
                                                            }
                                                            // The payment was not confirmed. Stage four changes
                                                            // to a cross, and the shared fail dialog follows
                                                            // with no database writes.
                                                            if (purchaseProcessStatus.equals("didntConfirmMoney")) {
                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                confirmingMoneyImage.setVisibility(View.VISIBLE);
                                                                confirmingMoneyTxt.setEnabled(true);
                                                                // Showing a fail dialog
                                                                failMessageBuilder.create().show();
                                                            }
                                                            // This is the successful end state. All five stages
                                                            // get check marks, the listing becomes "sold", the
                                                            // process is marked completed in both records,
                                                            // availability is recounted, and a success dialog
                                                            // closes the flow.
                                                            if (purchaseProcessStatus.equals("sentNewCredentials")) {
                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                confirmingOwnerTxt.setEnabled(true);
                                                                gettingPasswordPB.setVisibility(View.INVISIBLE);
                                                                gettingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                gettingPasswordImage.setVisibility(View.VISIBLE);
                                                                gettingPasswordTxt.setEnabled(true);
                                                                changingPasswordPB.setVisibility(View.INVISIBLE);
                                                                changingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                changingPasswordImage.setVisibility(View.VISIBLE);
                                                                changingPasswordTxt.setEnabled(true);
                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                confirmingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                confirmingMoneyImage.setVisibility(View.VISIBLE);
                                                                confirmingMoneyTxt.setEnabled(true);
                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                sendingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                sendingPasswordImage.setVisibility(View.VISIBLE);
                                                                sendingPasswordTxt.setEnabled(true);
                                                                HashMap<String, Object> map2 = new HashMap<>();
                                                                // Only confirmationStatus changes. The in-use flag
                                                                // is left as "true", and "sold" keeps the listing
                                                                // from being offered again.
                                                                map2.put("confirmationStatus", "sold");
                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).updateChildren(map2);
                                                                HashMap<String, Object> map3 = new HashMap<>();
                                                                map3.put("isProcessingCompletedByPasMediator", "completed");
                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId).child(purchaseProcessId).updateChildren(map3);
                                                                HashMap<String, Object> secondInformationSentNewCredentialsMap = new HashMap<>();
                                                                secondInformationSentNewCredentialsMap.put("statusOfTheProcess", "sentNewCredentials");
                                                                secondInformationSentNewCredentialsMap.put("isProcessingCompletedByPasMediator", "completed");
                                                                // The same recount as the declined-owner branch. It
                                                                // runs after the summary update succeeds, and marks
                                                                // the agent "available" when the pending count falls
                                                                // below the limit.
                                                                FirebaseDatabase.getInstance().getReference().child("Second Contact Details").child("PubgAccountsPurchaseAndExchangeProcesses").child(purchaseProcessId).updateChildren(secondInformationSentNewCredentialsMap).addOnSuccessListener(unused1 -> FirebaseDatabase.getInstance().getReference().child("Second Contact Details").addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                        int counter = 0;
                                                                        for (DataSnapshot snapshot1 : snapshot.child("PubgAccountsPurchaseAndExchangeProcesses").getChildren()) {
                                                                            if (snapshot1 != null) {
                                                                                if (snapshot1.child("isProcessingCompletedByPasMediator").getValue() != null && snapshot1.child("isProcessingCompletedByPasMediator").getValue().toString().equals("not yet")) {
                                                                                    counter++;
                                                                                }
                                                                            }
                                                                        }
                                                                        if (counter < numberOfAllowedSimultaneousPurchaseAndExchangeProcesses) {
                                                                            // Changing isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses to "available" in "Second Contact Details" in the database
                                                                            HashMap<String, Object> map3 = new HashMap<>();
                                                                            map3.put("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "available");
                                                                            FirebaseDatabase.getInstance().getReference().child("Second Contact Details").updateChildren(map3);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                    }
                                                                }));
                                                                // Showing the success message
                                                                AlertDialog.Builder successMsg = new AlertDialog.Builder(PasMediatorBuyActivity.this);
                                                                successMsg.setIcon(ContextCompat.getDrawable(PasMediatorBuyActivity.this, R.drawable.helmet));
                                                                successMsg.setTitle(getString(R.string.success_msg));
                                                                successMsg.setMessage(getString(R.string.credentials_sent));
                                                                // The OK press is recorded on the process node
                                                                // before the user is returned to MainActivity and
                                                                // the task's activities are finished.
                                                                successMsg.setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
                                                                    // Changing successDialogOKButtonClicked to "clicked" in "Pbg Accounts Purchase Exchange Processes" in the database
                                                                    HashMap<String, Object> map4 = new HashMap<>();
                                                                    map4.put("successDialogOKButtonClicked", "clicked");
                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId).child(purchaseProcessId).updateChildren(map4);
                                                                    // Return to the MainActivity
                                                                    startActivity(new Intent(PasMediatorBuyActivity.this, MainActivity.class));
                                                                    finishAffinity();
                                                                });
                                                                successMsg.create().show();
                                                            }
                                                            // Sending failed. Stage five changes to a cross and
                                                            // the shared fail dialog is shown, with no database
                                                            // writes.
                                                            if (purchaseProcessStatus.equals("didntSendNewCredentials")) {
                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                sendingPasswordImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                sendingPasswordImage.setVisibility(View.VISIBLE);
                                                                sendingPasswordTxt.setEnabled(true);
                                                                failMessageBuilder.create().show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                                            // A cancelled listener only shows a toast. The stage
                                                            // indicators stay as they last were.
                                                            Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.something_went_wrong) + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    };
                                                    // The listener is attached only after a successful
                                                    // start, and onDestroy detaches it. The owner is
                                                    // then sent a notification whose notifier is the
                                                    // buyer.
                                                    purchaseProcessStatusRef.addValueEventListener(purchaseProcessStatusListener);
                                                    // Adding a notification in the database
                                                    addNotification(ownerId, buyerId, desiredPbgMobileAccountDatabaseId);
                                                    // Stalling the screen so the user could see the progress bar
                                                    new Handler().postDelayed(() -> {
                                                        // Scrolling to the bottom
                                                        mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                                    }, 2000);
                                                }).addOnFailureListener(e -> {
                                                    // The process record was not written, so no process
                                                    // exists. The listing's status is set back and the
                                                    // form controls are enabled again, so the buyer can
                                                    // retry.
                                                    dialog.dismiss();
                                                    // No process was started, so the account is offered again and the forms are given back
                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).child("confirmationStatus").setValue("confirmed");
                                                    buyerPhoneChangeCancelBtn.setEnabled(true);
                                                    buyerWtsChangeCancelBtn.setEnabled(true);
                                                    whatIsThePaymentMethodEditTxt.setEnabled(true);
                                                    confirmAllCheckBox.setEnabled(true);
                                                    Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.purchase_process_details_not_uploaded) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                });
                                            }
                                        }, 5000);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        // If the per-account read is cancelled, the checking
                                        // dialog closes and the form stays as it was before the
                                        // press.
                                        checkingDialog.dismiss();
                                        Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }, 5000);
                } else {
                    // Both checks run independently, so one press can show errors on the payment
                    // field and on the check box together.
                    if (TextUtils.isEmpty(whatIsThePaymentMethodEditTxt.getText().toString().trim())) {
                        Toast.makeText(PasMediatorBuyActivity.this, R.string.complete_missing_details, Toast.LENGTH_SHORT).show();
                        whatIsThePaymentMethodEditTxt.setError(getString(R.string.empty_field));
                    }
                    if (!confirmAllCheckBox.isChecked()) {
                        Toast.makeText(PasMediatorBuyActivity.this, getString(R.string.confirm_all_above), Toast.LENGTH_SHORT).show();
                        confirmAllCheckBox.setError(getString(R.string.confirm_all_above));
                        // The box is made focusable again so its error can be shown. The next
                        // start press turns that off again before validating.
                        confirmAllCheckBox.setFocusableInTouchMode(true);
                    }
                }
            });
        } else {
            // Without extras no ids are available, so the screen gives way to MainActivity and
            // finishAffinity clears the task.
            startActivity(new Intent(PasMediatorBuyActivity.this, MainActivity.class));
            finishAffinity();
        }
    }

    /**
     * Writes one unread notification under "Notifications", keyed by the receiver and then the
     * account. The purchase flow passes the owner as receiver and the buyer as notifier.
     */
    public void addNotification(String receiverId, String notifierId, String pbgAccountDatabaseId) {
        long currentTimeInMillis = System.currentTimeMillis();
        // Formatting with English keeps the notification time in one fixed form on every device,
        // unlike the process start date, which uses the default locale.
        String currentDate = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date(currentTimeInMillis));
        String currentTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(currentTimeInMillis));
        String notificationTime = currentDate + " - " + currentTime;

        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Notifications").child(receiverId).child(pbgAccountDatabaseId);
        // push() gives a unique child key on the client. The write below happens only if a key was
        // produced.
        String notificationId = reference.push().getKey();
        HashMap<String, Object> map = new HashMap<>();
        map.put("notificationTime", notificationTime);
        map.put("notifierId", notifierId);
        map.put("receiverId", receiverId);
        map.put("notificationId", notificationId);
        map.put("pbgAccountDatabaseId", pbgAccountDatabaseId);
        // The nickname comes from the persistent listing listener, so it is "" if the listing had
        // not loaded when the purchase started.
        map.put("notificationText", desiredPbgAccountNickname);
        map.put("type", "purchase");
        map.put("isNotificationClicked", "not clicked");
        map.put("status", "not read");

        if (notificationId != null) {
            reference.child(notificationId).setValue(map);
        }
    }

    /**
     * On each finger-down touch, if an EditText has focus and the touch falls outside its
     * on-screen rectangle, the keyboard is hidden and focus is cleared. Example: a field covering
     * y 100–220 with a tap at y 500 hides the keyboard.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Make the keyboard disappear after the users clicks anywhere on the screen except the enter fields and other views made for input
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a focused EditText qualifies. Focus on a button, the check box or nothing at
            // all leaves the keyboard as it is.
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                // Raw screen coordinates are compared with the field's global visible rectangle,
                // so both use the same screen space even while the ScrollView is scrolled.
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // The window token of the focused view is used to request the hide.
                    // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.clearFocus();
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under the finger after
        // the keyboard is dismissed.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets isInternetAccess to true only if a background HTTP request to a public web page returns
     * status 200. Any IOException, or another status, leaves the flag false.
     */
    public void isInternetWorking() {
        // The flag is reset on the calling thread before the new check starts, so a true result
        // from an earlier press cannot carry over.
        isInternetAccess = false;
        internetCheck = new Thread(() -> {
            try {
                URL url = new URL("https://www.google.com");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 10000 ms. The fixed 5000 ms wait in the start flow may
                // therefore run before the connection attempt has finished.
                urlConnection.setConnectTimeout(10000);
                urlConnection.connect();
                // If the response code for the URL connection is 200 (just OK), it means that the device is connected to the internet
                if (urlConnection.getResponseCode() == 200) {
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // The thread is started here and not joined. Callers read its result through
        // isInternetAccess after their own wait.
        internetCheck.start();
    }

    /**
     * Before a process exists, back behaves normally. Afterwards, the press is written to the
     * process record and the user is moved to MainActivity with the task's activities finished.
     */
    @Override
    public void onBackPressed() {
        // Once the process has started, the back button press is reported and the user is sent to the main activity
        if (isPurchaseProcessStarted) {
            HashMap<String, Object> didTheUserPressTheBackButtonMap = new HashMap<>();
            didTheUserPressTheBackButtonMap.put("didTheUserPressTheBackButton", "pressed");
            // Only didTheUserPressTheBackButton is written here. The listing and summary records
            // are left for the mediator side to handle.
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes").child(desiredPbgMobileAccountDatabaseId).child(purchaseProcessId).updateChildren(didTheUserPressTheBackButtonMap);
            startActivity(new Intent(this, MainActivity.class));
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The three persistent listeners are detached here. The null checks matter because pasRef and
     * pbgAccountRef are set only when extras were present, and purchaseProcessStatusRef only after
     * a successful start.
     */
    @Override
    protected void onDestroy() {
        if (pasRef != null && pasListener != null) {
            pasRef.removeEventListener(pasListener);
        }
        if (pbgAccountRef != null && pbgAccountListener != null) {
            pbgAccountRef.removeEventListener(pbgAccountListener);
        }
        if (purchaseProcessStatusRef != null && purchaseProcessStatusListener != null) {
            purchaseProcessStatusRef.removeEventListener(purchaseProcessStatusListener);
        }
        super.onDestroy();
    }
}
