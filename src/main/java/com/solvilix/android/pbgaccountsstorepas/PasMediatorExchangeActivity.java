/*
 * Lets a buyer start a mediated swap of one listed account (the desired one) for another (the
 * offered one), then shows the mediator's progress as eight step rows, using Firebase Realtime
 * Database for every read and write. onCreate reads the intent extras, fills profile and account
 * caches from single reads and live listeners, and wires the form. The start button validates the
 * form, runs a background connectivity check, reads agent availability, re-checks the desired
 * account's busy flag and then writes the process record. A status listener on that record drives
 * the rows and dialogs, and onBackPressed and onDestroy depend on the stored flag, references and
 * listeners.
 */
package com.solvilix.android.pbgaccountsstorepas;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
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
 * Keeps the whole flow's state in fields because the start sequence is a chain of nested
 * asynchronous callbacks that all read and write the same instance. Most text fields start as
 * empty strings, so the equals() tests and map.put() calls below work before the database reads
 * arrive; a read can later replace one with whatever the model getter returns.
 */
public class PasMediatorExchangeActivity extends AppCompatActivity {
    /**
     * Public banner view, loaded once in onCreate with a default request.
     */
    public AdView adView;

    /**
     * Scrolled to the bottom two seconds after the process starts, so the step rows below the form
     * come into view.
     */
    private ScrollView mainScrollView;
    /**
     * pasNumberTxt follows the mediatorPhone value under "PAS Contact Details". The two buyer
     * fields show the buyer's stored phone and WhatsApp number, and the phone is shown in the
     * WhatsApp field when no WhatsApp number is stored.
     */
    private TextView pasNumberTxt, buyerPhoneTxt, buyerWhatsappTxt;
    /**
     * Both warnings stay hidden until the process record is written; doNotSendMoneyTxt is shown
     * only when the buyer chose to pay.
     */
    private TextView doNotMoveAwayTxt, doNotSendMoneyTxt;
    /**
     * The label of each change/cancel button is its state: the click handler compares the current
     * text with the change string to decide whether to open or close the matching new-number
     * layout.
     */
    private Button buyerPhoneChangeCancelBtn, buyerWtsChangeCancelBtn;
    private RelativeLayout newPhoneLayout, newWtsLayout;
    /**
     * Each picker is tied to its EditText in onCreate, so getFullNumberWithPlus() and
     * isValidFullNumber() combine the selected country code with the typed digits.
     */
    private CountryCodePicker newPhoneCCP, newWhatsAppCCP;
    private EditText newPhoneEditTxt, newWtsEditTxt;
    private Button buyerPhoneUpdateBtn, buyerWtsUpdateBtn, startExchangeProcessBtn;
    private CheckBox confirmAllCheckBox;
    /**
     * oneWillPay and nobodyWillPay answer whether money is involved; iWillPay and ownerWillPay,
     * inside whoWillPayRadioGroup, answer who pays and are only shown after oneWillPay is chosen.
     */
    private RadioButton oneWillPayRadioBtn, nobodyWillPayRadioBtn;
    private RadioButton iWillPayRadioBtn, ownerWillPayRadioBtn;
    private RadioGroup whoWillPayRadioGroup;
    private TextView whoWillPayTxt, whatPaymentMethodTxt;
    private EditText whatPaymentMethodEditTxt;
    /**
     * The eight step rows each use one progress bar, one image and one text, in this order:
     * confirming owner, getting credentials, confirming your credentials, requesting money, owner
     * sending money, changing email and password, confirming money, sending password. A waiting
     * row shows its spinner, a finished row shows a check or cross image, and its text is enabled
     * once the flow reaches it.
     */
    private ProgressBar confirmingOwnerPB, gettingCredentialsPB, confirmingYourCredentialsPB;
    private ProgressBar requestingMoneyPB, sendingMoneyPB, changingEmailPasswordPB;
    private ProgressBar confirmingMoneyPB, sendingPasswordPB;
    private ImageView confirmingOwnerImage, gettingCredentialsImage, confirmingYourCredentialsImage;
    private ImageView requestingMoneyImage, sendingMoneyImage, changingEmailPasswordImage;
    private ImageView confirmingMoneyImage, sendingPasswordImage;
    private TextView confirmingOwnerTxt, gettingCredentialsTxt, confirmingYourCredentialsTxt;
    private TextView requestingMoneyTxt, sendingMoneyTxt, changingEmailPasswordTxt;
    private TextView confirmingMoneyTxt, sendingPasswordTxt;
    /**
     * Containers for the payment-only rows: the two owner-money rows show only when the owner
     * pays, the confirming-received row only when the buyer pays, and all three hide when nobody
     * pays.
     */
    private RelativeLayout requestingOwnerSendYouMoneyLayout, ownerSendingYouMoneyLayout;
    private RelativeLayout confirmingOwnerReceivedYourMoneyLayout;
    /**
     * Key of the desired account under "Pbg Accounts". It is also the parent key under which the
     * process record is pushed in "Pbg Accounts Purchase Exchange Processes", so every later write
     * to the record needs both this and exchangeProcessId.
     */
    private String desiredPbgMobileAccountDatabaseId = "";
    /**
     * Only "exchange only" and "both" are compared. They choose the text of the checking dialog
     * and of the not-available dialog, and any other value leaves those dialogs without a message.
     */
    private String isDesiredPbgMobileAccountForSellOrExchangeOrBoth = "";
    private String offeredPbgMobileAccountDatabaseId = "";
    /**
     * Both ids are keys under "Users". Phone and WhatsApp updates are written to the buyerId
     * record, and addNotification sends to ownerId with buyerId as notifier.
     */
    private String ownerId = "";
    private String buyerId = "";
    /**
     * Written by the thread started in isInternetWorking and read on the main thread by the
     * follow-up passed to NoInternetAccess.afterCheck; volatile makes the background write visible
     * to that read.
     */
    public volatile boolean isInternetAccess = false;
    private Thread internetCheck; // the latest internet check
    /**
     * Copy of isSomeoneCurrentlyBuyingOrExchangingThisAccount from the desired account. Only the
     * exact string "true" blocks the start, and when the child is missing on a later read the
     * value from an earlier read is kept.
     */
    String isAnotherUserStartedPurchaseOrExchangeProcess = "";
    /**
     * Buyer and owner profile copies filled by the single reads in onCreate and copied into the
     * process record. previousBuyerPhoneNumber and previousBuyerWts are also the baselines the
     * text watchers compare new input with, and they are replaced after a successful update.
     */
    private String buyerName = "";
    private String buyerEmail = "";
    private String previousBuyerPhoneNumber = "";
    private String previousBuyerWts = "";
    private String buyerCountry = "";
    private String ownerName = "";
    private String ownerEmail = "";
    private String ownerPhoneNumber = "";
    private String ownerWts = "";
    private String ownerCountry = "";
    /**
     * Key from push() under the desired account's process list, reused as the key of the summary
     * entry under "Second Contact Details/PubgAccountsPurchaseAndExchangeProcesses". It stays
     * empty until the start succeeds, and onBackPressed only writes with it once
     * isExchangeProcessStarted is true.
     */
    private String exchangeProcessId = "";
    /**
     * The desired nickname becomes notificationText in addNotification; the offered one is only
     * cached.
     */
    public String desiredPbgAccountNickname = "";
    public String offeredPbgAccountNickname = "";
    /**
     * Stored so onDestroy can detach exactly the listeners that were attached. The two account
     * references are set only when the intent carries extras, and the status pair only after the
     * process record is written.
     */
    private DatabaseReference desiredPbgAccountRef, offeredPbgAccountRef;
    private ValueEventListener desiredPbgAccountListener, offeredPbgAccountListener;
    private DatabaseReference exchangeProcessStatusRef;
    private ValueEventListener exchangeProcessStatusListener;
    /**
     * Starts empty, so the first callback's "just started" status is taken once and matches none
     * of the branches. Only the previous handled status is compared, so a status that comes back
     * after a different one runs again: in the sequence requestedMoney, sentMoney, requestedMoney
     * the third one is handled anew.
     */
    private String lastHandledExchangeProcessStatus = "";
    /**
     * Filled as price, two spaces and currency: a final price of 20 with currency USD becomes "20
     * USD". The strings stay empty until the account listeners first deliver data.
     */
    private String desiredPbgAccountFinalPrice = "";
    private String offeredPbgAccountFinalPrice = "";
    private String desiredPbgAccountOwnerWhatsApp = "";
    private String offeredPbgAccountOwnerWhatsApp = "";
    private String desiredPbgAccountOwnerAdditionalContactInfo = "";
    private String offeredPbgAccountOwnerAdditionalContactInfo = "";
    private String desiredPbgAccountAdditionalDescription = "";
    private String offeredPbgAccountAdditionalDescription = "";
    /**
     * Each holds the account's confirmationStatus from its listener's latest callback. Those
     * callbacks are delivered on the main thread, so none can run inside the block that writes
     * "inAnExchangeProcess" and builds the record; the record therefore stores the status from
     * before that write.
     */
    private String desiredPbgAccountStatus = "";
    private String offeredPbgAccountStatus = "";
    /**
     * Set only in the success callback of the process record write; onBackPressed uses it to
     * choose between recording a back press and a plain back.
     */
    private boolean isExchangeProcessStarted = false;
    /**
     * "available" lets the start continue and "unavailable" shows the unavailable dialog. Every
     * other value, including the initial empty string when the read has not arrived yet, shows the
     * busy dialog.
     */
    private String isPasAgentAvailableNow = "";
    /**
     * Default 2 until the start button's read replaces it with the stored limit; the recounts
     * after a final status compare against whatever value that read left.
     */
    private int numberOfAllowedSimultaneousPurchaseAndExchangeProcesses = 2;
    /**
     * Unfinished entries counted at start time. The start marks the agent busy when this count
     * plus the new process reaches the limit: 1 unfinished with a limit of 2 gives 1 + 1 = 2 >= 2,
     * so the availability flag becomes "busy".
     */
    private int numberOfPurchaseAndExchangeProcessesNotProcessedYet = 0;
    /**
     * Built once with icon and title. Each status callback replaces its message with the record's
     * failMessage before any branch runs, so every failure dialog created afterwards shows the
     * latest text.
     */
    private AlertDialog.Builder failMessageBuilder;
    /**
     * Only "phone" selects the phone-call dialog at the gotCredentials step; any other value,
     * including empty, selects the WhatsApp-call dialog.
     */
    String mediatorCallsOnWhatsAppOrPhone = "";

    /**
     * Binds the views, starts the ad, and, when the intent has extras, sets up every read,
     * listener and click handler of the flow; an intent without extras sends the user to
     * MainActivity instead. Nothing here starts the process itself: every write that begins it
     * sits inside the start button handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, which return null
        // otherwise.
        setContentView(R.layout.activity_pas_mediator_exchange);

        adView = findViewById(R.id.mediator_exchange_banner);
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
        startExchangeProcessBtn = findViewById(R.id.start_exchange_button);
        confirmingOwnerPB = findViewById(R.id.confirming_owner_progress_bar);
        gettingCredentialsPB = findViewById(R.id.getting_credentials_progress_bar);
        confirmingYourCredentialsPB = findViewById(R.id.confirming_your_credentials_progress_bar);
        requestingMoneyPB = findViewById(R.id.requesting_owner_send_money_progress_bar);
        sendingMoneyPB = findViewById(R.id.owner_sending_money_progress_bar);
        changingEmailPasswordPB = findViewById(R.id.changing_email_password_progress_bar);
        confirmingMoneyPB = findViewById(R.id.confirming_owner_received_money_progress_bar);
        sendingPasswordPB = findViewById(R.id.sending_email_password_progress_bar);
        confirmingOwnerImage = findViewById(R.id.confirming_owner_image);
        gettingCredentialsImage = findViewById(R.id.getting_credentials_image);
        confirmingYourCredentialsImage = findViewById(R.id.confirming_your_credentials_image);
        requestingMoneyImage = findViewById(R.id.requesting_owner_send_money_image);
        sendingMoneyImage = findViewById(R.id.owner_sending_money_image);
        changingEmailPasswordImage = findViewById(R.id.changing_email_password_image);
        confirmingMoneyImage = findViewById(R.id.confirming_owner_received_money_image);
        sendingPasswordImage = findViewById(R.id.sending_email_password_image);
        confirmingOwnerTxt = findViewById(R.id.contacting_txt);
        gettingCredentialsTxt = findViewById(R.id.getting_credentials_txt);
        confirmingYourCredentialsTxt = findViewById(R.id.confirming_your_credentials_txt);
        requestingMoneyTxt = findViewById(R.id.requesting_owner_send_money_txt);
        sendingMoneyTxt = findViewById(R.id.owner_sending_money_txt);
        changingEmailPasswordTxt = findViewById(R.id.changing_email_password_txt);
        confirmingMoneyTxt = findViewById(R.id.confirming_owner_received_money_txt);
        sendingPasswordTxt = findViewById(R.id.sending_email_password_txt);
        nobodyWillPayRadioBtn = findViewById(R.id.no_payment_radio_btn);
        oneWillPayRadioBtn = findViewById(R.id.yes_payment_radio_btn);
        whoWillPayTxt = findViewById(R.id.which_one_will_pay_txt);
        whoWillPayRadioGroup = findViewById(R.id.which_one_will_pay_radio_group);
        iWillPayRadioBtn = findViewById(R.id.i_will_pay_radio_btn);
        ownerWillPayRadioBtn = findViewById(R.id.owner_will_pay_radio_btn);
        whatPaymentMethodTxt = findViewById(R.id.enter_payment_method_txt);
        whatPaymentMethodEditTxt = findViewById(R.id.payment_method_edit_txt);
        requestingOwnerSendYouMoneyLayout = findViewById(R.id.requesting_owner_send_money_layout);
        ownerSendingYouMoneyLayout = findViewById(R.id.owner_sending_money_layout);
        confirmingOwnerReceivedYourMoneyLayout = findViewById(R.id.confirming_owner_received_money_layout);
        // Linking each picker to its field is what lets the text watchers and update buttons below
        // read the combined full number rather than only the picker's country code.
        newPhoneCCP.registerCarrierNumberEditText(newPhoneEditTxt);
        newWhatsAppCCP.registerCarrierNumberEditText(newWtsEditTxt);

        //admob init
        MobileAds.initialize(PasMediatorExchangeActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //admob Banner
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner request is built and loaded right away; the initialization listener above is
        // empty, so loading does not wait for it.
        adView.loadAd(adRequest);

        // All wiring depends on the extras. Only the presence of an extras bundle is tested, and
        // the five values are then read by key below.
        if (getIntent().getExtras() != null) {
            // The extra keys match the field names.
            // isDesiredPbgMobileAccountForSellOrExchangeOrBoth is used only to pick dialog texts,
            // not to decide whether the exchange may go ahead.
            desiredPbgMobileAccountDatabaseId = getIntent().getStringExtra("desiredPbgMobileAccountDatabaseId");
            isDesiredPbgMobileAccountForSellOrExchangeOrBoth = getIntent().getStringExtra("isDesiredPbgMobileAccountForSellOrExchangeOrBoth");
            offeredPbgMobileAccountDatabaseId = getIntent().getStringExtra("offeredPbgMobileAccountDatabaseId");
            ownerId = getIntent().getStringExtra("ownerId");
            buyerId = getIntent().getStringExtra("buyerId");

            // A persistent listener, so the shown mediator number and the call type follow later
            // changes. Each child is applied only when present, which leaves the earlier value in
            // place when one is missing.
            FirebaseDatabase.getInstance().getReference().child("PAS Contact Details")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The null test comes first, so the requireNonNull on the same
                            // snapshot cannot fail here.
                            if (snapshot.child("mediatorPhone").getValue() != null) {
                                String mediatorPhone = Objects.requireNonNull(snapshot.child("mediatorPhone").getValue()).toString();
                                pasNumberTxt.setText(mediatorPhone);
                            }
                            if (snapshot.child("mediatorCallsOnWhatsAppOrPhone").getValue() != null) {
                                mediatorCallsOnWhatsAppOrPhone = snapshot.child("mediatorCallsOnWhatsAppOrPhone").getValue().toString();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

            // Single read of the owner's profile. If the node is missing, getValue returns null,
            // the owner fields stay empty strings, and they go into the process record that way; a
            // cancelled read is ignored.
            FirebaseDatabase.getInstance().getReference().child("Users").child(ownerId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // A snapshot with no data maps to null, which keeps the current field
                            // values.
                            User user = snapshot.getValue(User.class);
                            if (user != null) {
                                ownerName = user.getUsername();
                                ownerEmail = user.getEmail();
                                ownerPhoneNumber = user.getPhone();
                                ownerWts = user.getWhatsAppNumber();
                                ownerCountry = user.getCountry();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

            // Single read of the buyer's profile. Besides filling the fields, it sets the
            // displayed numbers and the baselines that the update buttons compare with.
            FirebaseDatabase.getInstance().getReference().child("Users").child(buyerId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            User user = snapshot.getValue(User.class);
                            if (user != null) {
                                buyerName = user.getUsername();
                                buyerEmail = user.getEmail();
                                previousBuyerPhoneNumber = user.getPhone();
                                previousBuyerWts = user.getWhatsAppNumber();
                                buyerPhoneTxt.setText(previousBuyerPhoneNumber);
                                // A buyer with no WhatsApp number stored sees the phone number in
                                // the WhatsApp field, matching the fallback used for buyerWhatsApp
                                // in the process record.
                                if (!TextUtils.isEmpty(previousBuyerWts)) {
                                    buyerWhatsappTxt.setText(previousBuyerWts);
                                } else {
                                    buyerWhatsappTxt.setText(previousBuyerPhoneNumber);
                                }
                                buyerCountry = user.getCountry();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // Unlike the owner read, a cancelled buyer read is reported with the
                            // database error message.
                            Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

            // Live listener on the desired account, so the cached price, contacts, description and
            // status stay current until the process record is built from them.
            desiredPbgAccountRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId);
            desiredPbgAccountListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    PbgMobileAccount desiredPbgAccount = snapshot.getValue(PbgMobileAccount.class);
                    if (desiredPbgAccount != null) {
                        desiredPbgAccountFinalPrice = desiredPbgAccount.getFinalPrice() + "  " + desiredPbgAccount.getCurrency();
                        desiredPbgAccountNickname = desiredPbgAccount.getPbgAccountNickname();
                        desiredPbgAccountOwnerWhatsApp = desiredPbgAccount.getOwnerWhatsApp();
                        desiredPbgAccountOwnerAdditionalContactInfo = desiredPbgAccount.getOwnerAdditionalContactInfo();
                        desiredPbgAccountAdditionalDescription = desiredPbgAccount.getAdditionalDescription();
                        desiredPbgAccountStatus = desiredPbgAccount.getConfirmationStatus();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            };
            // Attaching the listener delivers the current value once and then every change,
            // including the confirmationStatus writes this screen makes later.
            desiredPbgAccountRef.addValueEventListener(desiredPbgAccountListener);

            // Same caching for the offered account; its fields feed the offered-side keys of the
            // process record.
            offeredPbgAccountRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(offeredPbgMobileAccountDatabaseId);
            offeredPbgAccountListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    PbgMobileAccount offeredPbgAccount = snapshot.getValue(PbgMobileAccount.class);
                    if (offeredPbgAccount != null) {
                        offeredPbgAccountFinalPrice = offeredPbgAccount.getFinalPrice() + "  " + offeredPbgAccount.getCurrency();
                        offeredPbgAccountNickname = offeredPbgAccount.getPbgAccountNickname();
                        offeredPbgAccountOwnerWhatsApp = offeredPbgAccount.getOwnerWhatsApp();
                        offeredPbgAccountOwnerAdditionalContactInfo = offeredPbgAccount.getOwnerAdditionalContactInfo();
                        offeredPbgAccountAdditionalDescription = offeredPbgAccount.getAdditionalDescription();
                        offeredPbgAccountStatus = offeredPbgAccount.getConfirmationStatus();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            };
            offeredPbgAccountRef.addValueEventListener(offeredPbgAccountListener);

            // Both update buttons start disabled; only the text watchers below turn them on.
            buyerPhoneUpdateBtn.setEnabled(false);
            buyerWtsUpdateBtn.setEnabled(false);

            // Created only when extras exist. The status listener that uses it is registered later
            // inside this same branch, so it is never null there.
            failMessageBuilder = new AlertDialog.Builder(PasMediatorExchangeActivity.this).setIcon(ContextCompat.getDrawable(PasMediatorExchangeActivity.this, R.drawable.helmet)).setTitle(getString(R.string.failed));

            buyerPhoneChangeCancelBtn.setOnClickListener(v -> {
                // Comparing the label with the change string, ignoring case, picks the mode.
                // Opening shows the input layout and turns the button into a red cancel; closing
                // hides it and restores the change label and colour.
                if (buyerPhoneChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                    //change
                    newPhoneLayout.setVisibility(View.VISIBLE);
                    buyerPhoneChangeCancelBtn.setText(getString(R.string.cancel));
                    buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorExchangeActivity.this, android.R.color.holo_red_light));
                } else {
                    //cancel
                    newPhoneEditTxt.getText().clear();
                    // The field was cleared just above. That fires the text watcher with empty
                    // text, which disables the update button before the layout hides.
                    newPhoneLayout.setVisibility(View.GONE);
                    buyerPhoneChangeCancelBtn.setText(getString(R.string.change));
                    buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorExchangeActivity.this, R.color.button_click_text_color_selector));
                }
            });

            // Same open/close toggle for the WhatsApp field, driven by its own button label.
            buyerWtsChangeCancelBtn.setOnClickListener(v -> {
                if (buyerWtsChangeCancelBtn.getText().toString().equalsIgnoreCase(getString(R.string.change))) {
                    //change
                    newWtsLayout.setVisibility(View.VISIBLE);
                    buyerWtsChangeCancelBtn.setText(getString(R.string.cancel));
                    buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorExchangeActivity.this, android.R.color.holo_red_light));
                } else {
                    //cancel
                    newWtsEditTxt.getText().clear();
                    newWtsLayout.setVisibility(View.GONE);
                    buyerWtsChangeCancelBtn.setText(getString(R.string.change));
                    buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorExchangeActivity.this, R.color.button_click_text_color_selector));
                }
            });

            newPhoneEditTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The button is enabled only when the trimmed input is non-empty and the
                    // picker's full number differs from the stored phone, so retyping the current
                    // number leaves it disabled.
                    if (s.toString().trim().isEmpty()
                            || newPhoneCCP.getFullNumberWithPlus().equals(previousBuyerPhoneNumber)) {
                        buyerPhoneUpdateBtn.setEnabled(false);
                    } else {
                        buyerPhoneUpdateBtn.setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            newWtsEditTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same rule for WhatsApp, compared with the stored WhatsApp number; when
                    // previousBuyerWts is empty, any non-empty input enables the button.
                    if (s.toString().trim().isEmpty()
                            || newWhatsAppCCP.getFullNumberWithPlus().equals(previousBuyerWts)) {
                        buyerWtsUpdateBtn.setEnabled(false);
                    } else {
                        buyerWtsUpdateBtn.setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // An invalid number is rejected in the field with an error and focus. A valid one is
            // written to the buyer's record while a non-cancelable dialog blocks the screen.
            buyerPhoneUpdateBtn.setOnClickListener(v -> {
                String phone = newPhoneCCP.getFullNumberWithPlus();
                if (!newPhoneCCP.isValidFullNumber()) {
                    //not valid
                    newPhoneEditTxt.setError(getString(R.string.enter_full_num));
                    newPhoneEditTxt.requestFocus();
                } else {
                    //valid
                    ProgressDialog updatingPhonePd = new ProgressDialog(PasMediatorExchangeActivity.this);
                    // Non-cancelable, so the user cannot leave it while the write is pending; both
                    // the success and the failure listener dismiss it.
                    updatingPhonePd.setCancelable(false);
                    updatingPhonePd.setMessage(getString(R.string.updating_phone));
                    updatingPhonePd.show();

                    // Two keys are written: the number with its plus prefix, and the selected
                    // country's name under phoneCountryCode.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("phone", phone);
                    map.put("phoneCountryCode", newPhoneCCP.getSelectedCountryName());

                    // updateChildren changes only these two children and leaves the rest of the
                    // buyer's record as it is.
                    FirebaseDatabase.getInstance().getReference().child("Users")
                            .child(buyerId).updateChildren(map)
                            .addOnSuccessListener(unused -> {
                                // Replacing the baseline keeps the watcher and the later process
                                // record in step with the new number; the layout then closes as if
                                // cancel had been pressed.
                                previousBuyerPhoneNumber = phone;
                                buyerPhoneTxt.setText(phone);
                                // Clearing the field fires the watcher, and the explicit disable
                                // after it keeps the button off whatever the watcher decided.
                                newPhoneEditTxt.getText().clear();
                                buyerPhoneUpdateBtn.setEnabled(false);
                                newPhoneLayout.setVisibility(View.GONE);
                                buyerPhoneChangeCancelBtn.setText(getString(R.string.change));
                                buyerPhoneChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorExchangeActivity.this, R.color.button_click_text_color_selector));

                                updatingPhonePd.dismiss();
                                Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.phone_update_success), Toast.LENGTH_SHORT).show();
                            }).addOnFailureListener(e -> {
                                updatingPhonePd.dismiss();
                                Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.phone_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                }
            });

            // Mirror of the phone update for WhatsApp, writing whatsAppNumber and the country name
            // under whatsAppCountryCode.
            buyerWtsUpdateBtn.setOnClickListener(v -> {
                String whatsApp = newWhatsAppCCP.getFullNumberWithPlus();
                if (!newWhatsAppCCP.isValidFullNumber()) {
                    //not valid
                    newWtsEditTxt.setError(getString(R.string.enter_full_wts));
                    newWtsEditTxt.requestFocus();
                } else {
                    //valid
                    ProgressDialog updatingWhatsAppPd = new ProgressDialog(PasMediatorExchangeActivity.this);
                    updatingWhatsAppPd.setCancelable(false);
                    updatingWhatsAppPd.setMessage(getString(R.string.updating_whatsapp));
                    updatingWhatsAppPd.show();

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("whatsAppNumber", whatsApp);
                    map.put("whatsAppCountryCode", newWhatsAppCCP.getSelectedCountryName());

                    FirebaseDatabase.getInstance().getReference().child("Users")
                            .child(buyerId).updateChildren(map)
                            .addOnSuccessListener(unused -> {
                                // The new baseline is also what the process record's buyerWhatsApp
                                // will use, since it is now non-empty.
                                previousBuyerWts = whatsApp;
                                buyerWhatsappTxt.setText(whatsApp);
                                newWtsEditTxt.getText().clear();
                                buyerWtsUpdateBtn.setEnabled(false);
                                newWtsLayout.setVisibility(View.GONE);
                                buyerWtsChangeCancelBtn.setText(getString(R.string.change));
                                buyerWtsChangeCancelBtn.setTextColor(ContextCompat.getColor(PasMediatorExchangeActivity.this, R.color.button_click_text_color_selector));

                                updatingWhatsAppPd.dismiss();
                                Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.whatsapp_update_success), Toast.LENGTH_SHORT).show();
                            }).addOnFailureListener(e -> {
                                updatingWhatsAppPd.dismiss();
                                Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.whatsapp_not_updated) + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                }
            });

            // Choosing no payment clears both error marks and unchecks the who-pays group, so
            // switching back to payment requires a new choice. It also hides the method field and
            // all three money rows.
            nobodyWillPayRadioBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    // These errors come from a failed start attempt; answering either way removes
                    // the marks from both buttons.
                    nobodyWillPayRadioBtn.setError(null);
                    oneWillPayRadioBtn.setError(null);
                    whoWillPayTxt.setVisibility(View.GONE);
                    // clearCheck unchecks whichever payer option was set. Their listeners act only
                    // on checked events, so the unchecking itself changes nothing else.
                    whoWillPayRadioGroup.clearCheck();
                    whoWillPayRadioGroup.setVisibility(View.GONE);
                    whatPaymentMethodTxt.setVisibility(View.GONE);
                    whatPaymentMethodEditTxt.setVisibility(View.GONE);
                    requestingOwnerSendYouMoneyLayout.setVisibility(View.GONE);
                    ownerSendingYouMoneyLayout.setVisibility(View.GONE);
                    confirmingOwnerReceivedYourMoneyLayout.setVisibility(View.GONE);
                }
            });

            // Choosing payment only shows the who-pays group; the method field and the money rows
            // appear after one of its options is picked.
            oneWillPayRadioBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    nobodyWillPayRadioBtn.setError(null);
                    oneWillPayRadioBtn.setError(null);
                    whoWillPayTxt.setVisibility(View.VISIBLE);
                    whoWillPayRadioGroup.setVisibility(View.VISIBLE);
                }
            });

            // Buyer pays: the method field and the confirming-received row show, and the two
            // owner-money rows hide.
            iWillPayRadioBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    iWillPayRadioBtn.setError(null);
                    ownerWillPayRadioBtn.setError(null);
                    whatPaymentMethodTxt.setVisibility(View.VISIBLE);
                    whatPaymentMethodEditTxt.setVisibility(View.VISIBLE);
                    requestingOwnerSendYouMoneyLayout.setVisibility(View.GONE);
                    ownerSendingYouMoneyLayout.setVisibility(View.GONE);
                    confirmingOwnerReceivedYourMoneyLayout.setVisibility(View.VISIBLE);
                }
            });

            // Owner pays: the method field and the two owner-money rows show, and the
            // confirming-received row hides.
            ownerWillPayRadioBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    iWillPayRadioBtn.setError(null);
                    ownerWillPayRadioBtn.setError(null);
                    whatPaymentMethodTxt.setVisibility(View.VISIBLE);
                    whatPaymentMethodEditTxt.setVisibility(View.VISIBLE);
                    requestingOwnerSendYouMoneyLayout.setVisibility(View.VISIBLE);
                    ownerSendingYouMoneyLayout.setVisibility(View.VISIBLE);
                    confirmingOwnerReceivedYourMoneyLayout.setVisibility(View.GONE);
                }
            });

            // Checking the box removes the error set by a failed start attempt.
            confirmAllCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    confirmAllCheckBox.setError(null);
                }
            });

            // Starts the connectivity check first, so it runs while the form is checked and the
            // availability read is in flight; its result is read later by the afterCheck
            // follow-up.
            startExchangeProcessBtn.setOnClickListener(v -> {
                isInternetWorking();
                // Focusability in touch mode is reset on every click and turned back on only in
                // the unchecked-box branch below, where the checkbox error is set.
                confirmAllCheckBox.setFocusableInTouchMode(false);
                confirmAllCheckBox.clearFocus();
                // The start goes ahead only if a payment answer is chosen, a payer is chosen when
                // payment is involved, a method is entered when payment is involved, and the box
                // is checked. Each condition is tested again below, so every missing part gets its
                // own mark: no payment answer plus an unchecked box gives two toasts and two
                // errors.
                if ((!nobodyWillPayRadioBtn.isChecked() && !oneWillPayRadioBtn.isChecked())
                        || (oneWillPayRadioBtn.isChecked() && (!iWillPayRadioBtn.isChecked() && !ownerWillPayRadioBtn.isChecked()))
                        || (oneWillPayRadioBtn.isChecked() && TextUtils.isEmpty(whatPaymentMethodEditTxt.getText().toString().trim()))
                        || !confirmAllCheckBox.isChecked()) {
                    if (!nobodyWillPayRadioBtn.isChecked() && !oneWillPayRadioBtn.isChecked()) {
                        //neither selected
                        Toast.makeText(PasMediatorExchangeActivity.this, R.string.complete_missing_details, Toast.LENGTH_SHORT).show();
                        // An empty error string marks the buttons with the error icon but no
                        // message text.
                        nobodyWillPayRadioBtn.setError("");
                        oneWillPayRadioBtn.setError("");
                    }
                    if (oneWillPayRadioBtn.isChecked() && (!iWillPayRadioBtn.isChecked() && !ownerWillPayRadioBtn.isChecked())) {
                        Toast.makeText(PasMediatorExchangeActivity.this, R.string.complete_missing_details, Toast.LENGTH_SHORT).show();
                        iWillPayRadioBtn.setError("");
                        ownerWillPayRadioBtn.setError("");
                    }
                    // The method is required whichever side pays, and whitespace alone counts as
                    // empty because of the trim.
                    if (oneWillPayRadioBtn.isChecked() && TextUtils.isEmpty(whatPaymentMethodEditTxt.getText().toString().trim())) {
                        Toast.makeText(PasMediatorExchangeActivity.this, R.string.complete_missing_details, Toast.LENGTH_SHORT).show();
                        whatPaymentMethodEditTxt.setError(getString(R.string.empty_field));
                    }
                    // The checkbox error carries visible text, unlike the radio button marks
                    // above.
                    if (!confirmAllCheckBox.isChecked()) {
                        Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.confirm_all_above), Toast.LENGTH_SHORT).show();
                        confirmAllCheckBox.setError(getString(R.string.confirm_all_above));
                        confirmAllCheckBox.setFocusableInTouchMode(true);
                    }
                } else {
                    //checking for online pas agent
                    ProgressDialog checkingForOnlinePasAgent = new ProgressDialog(PasMediatorExchangeActivity.this);
                    checkingForOnlinePasAgent.setCancelable(false);
                    checkingForOnlinePasAgent.setMessage(getString(R.string.checking_online_pas_agent_for_exchange));
                    checkingForOnlinePasAgent.show();

                    // The single read of "Second Contact Details" fills isPasAgentAvailableNow,
                    // the allowed limit and the unfinished count. Nothing waits on it directly;
                    // the follow-up below reads those fields whenever it runs.
                    FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.child("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses").getValue() != null) {
                                        // The stored value is turned into text with toString, so
                                        // the comparisons below work on its string form.
                                        isPasAgentAvailableNow = Objects.requireNonNull(snapshot.child("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses").getValue()).toString();
                                    }
                                    // The limit is read through String.valueOf and parsed, so the
                                    // stored value may be a number or a numeric string.
                                    numberOfAllowedSimultaneousPurchaseAndExchangeProcesses = Integer.parseInt(String.valueOf(snapshot.child("numberOfAllowedSimultaneousPurchaseAndExchangeProcesses").getValue()));
                                    // Resetting before counting keeps repeated clicks from adding
                                    // to an earlier count.
                                    numberOfPurchaseAndExchangeProcessesNotProcessedYet = 0;
                                    // Counts summary entries whose
                                    // isProcessingCompletedByPasMediator is exactly "not yet";
                                    // entries without that child or with any other value are not
                                    // counted.
                                    for (DataSnapshot dataSnapshot : snapshot.child("PubgAccountsPurchaseAndExchangeProcesses").getChildren()) {
                                        if (dataSnapshot != null && dataSnapshot.child("isProcessingCompletedByPasMediator").getValue() != null && dataSnapshot.child("isProcessingCompletedByPasMediator").getValue().toString().equals("not yet")) {
                                            numberOfPurchaseAndExchangeProcessesNotProcessedYet++;
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    // A cancelled read only closes the dialog and shows a toast;
                                    // the afterCheck follow-up below still runs on its own
                                    // schedule.
                                    checkingForOnlinePasAgent.dismiss();
                                    Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.process_cancelled), Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Hands the newest check thread, a main-thread Handler and the follow-up to
                    // NoInternetAccess.afterCheck, with 5000 as the last argument. The follow-up
                    // reads isInternetAccess and isPasAgentAvailableNow, so both are only
                    // consulted when it runs.
                    NoInternetAccess.afterCheck(internetCheck, new Handler(), () -> {
                        // Without a working connection the dialog closes and the NoInternetAccess
                        // screen opens on top; this screen stays in the back stack.
                        if (!isInternetAccess) {
                            //no Internet
                            checkingForOnlinePasAgent.dismiss();
                            Intent internetIntent = new Intent(getApplicationContext(), NoInternetAccess.class);
                            startActivity(internetIntent);
                        } else {
                            // Anything other than "available" stops here with an information
                            // dialog and no writes.
                            if (!isPasAgentAvailableNow.equals("available")) {
                                // The checking dialog is closed before either message dialog is
                                // built.
                                checkingForOnlinePasAgent.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(PasMediatorExchangeActivity.this);
                                builder.setIcon(R.drawable.helmet);
                                // "unavailable" gets its own title and message; "busy", an empty
                                // value and any other text share the busy dialog.
                                if (isPasAgentAvailableNow.equals("unavailable")) {
                                    builder.setTitle(getString(R.string.no_available_pas_agent));
                                    builder.setMessage(getString(R.string.pas_agents_unavailable_try_later));
                                } else {
                                    builder.setTitle(getString(R.string.pas_agents_busy));
                                    builder.setMessage(getString(R.string.pas_agents_busy_try_later));
                                }
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                checkingForOnlinePasAgent.dismiss();
                                // The long toast tells the buyer an agent is free before the busy
                                // check on the account begins.
                                Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.pas_agent_available_for_exchange), Toast.LENGTH_LONG).show();

                                //checking for another buyer or another exchanger
                                ProgressDialog checkingForOtherBuyersExchangersDialog = new ProgressDialog(PasMediatorExchangeActivity.this);
                                checkingForOtherBuyersExchangersDialog.setCancelable(false);
                                // For values other than the two compared, the checking dialog
                                // shows with no message.
                                if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("exchange only")) {
                                    checkingForOtherBuyersExchangersDialog.setMessage(getString(R.string.checking_another_user_exchanging));
                                }
                                if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("both")) {
                                    checkingForOtherBuyersExchangersDialog.setMessage(getString(R.string.checking_another_user_buying_or_exchanging));
                                }
                                checkingForOtherBuyersExchangersDialog.show();

                                // The desired account is read again at this point, rather than
                                // taken from the live listener, to get its current busy flag.
                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                        .child(desiredPbgMobileAccountDatabaseId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                if (snapshot.child("isSomeoneCurrentlyBuyingOrExchangingThisAccount").getValue() != null) {
                                                    // The null test before it keeps requireNonNull from
                                                    // failing on this snapshot.
                                                    isAnotherUserStartedPurchaseOrExchangeProcess = Objects.requireNonNull(snapshot.child("isSomeoneCurrentlyBuyingOrExchangingThisAccount").getValue()).toString();
                                                }
                                                //handler
                                                new Handler().postDelayed(() -> {
                                                    // This check runs five seconds after the read
                                                    // arrives. Only "true" blocks, with the
                                                    // not-available dialog and no writes.
                                                    if (isAnotherUserStartedPurchaseOrExchangeProcess.equals("true")) {
                                                        // The checking dialog is closed in both branches
                                                        // before anything else is shown.
                                                        checkingForOtherBuyersExchangersDialog.dismiss();
                                                        AlertDialog.Builder notAvailableBuilder = new AlertDialog.Builder(PasMediatorExchangeActivity.this);
                                                        notAvailableBuilder.setTitle(getString(R.string.account_not_available_for_exchange));
                                                        if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("exchange only")) {
                                                            notAvailableBuilder.setMessage(getString(R.string.another_user_started_exchange));
                                                        }
                                                        if (isDesiredPbgMobileAccountForSellOrExchangeOrBoth.equals("both")) {
                                                            notAvailableBuilder.setMessage(getString(R.string.another_user_started_purchase_or_exchange));
                                                        }
                                                        notAvailableBuilder.setIcon(R.drawable.helmet);
                                                        notAvailableBuilder.create().show();
                                                    } else {
                                                        // Disabling the buyer's inputs before any write
                                                        // keeps the values copied into the record fixed;
                                                        // they are enabled again only in the failure
                                                        // listener of the record write.
                                                        checkingForOtherBuyersExchangersDialog.dismiss();

                                                        //starting process and disable buyer's choices
                                                        buyerPhoneChangeCancelBtn.setEnabled(false);
                                                        newPhoneLayout.setVisibility(View.GONE);
                                                        buyerWtsChangeCancelBtn.setEnabled(false);
                                                        newWtsLayout.setVisibility(View.GONE);
                                                        oneWillPayRadioBtn.setEnabled(false);
                                                        nobodyWillPayRadioBtn.setEnabled(false);
                                                        iWillPayRadioBtn.setEnabled(false);
                                                        ownerWillPayRadioBtn.setEnabled(false);
                                                        whatPaymentMethodEditTxt.setEnabled(false);
                                                        // All form inputs are now disabled; the start button
                                                        // itself stays enabled until the record write
                                                        // succeeds.
                                                        confirmAllCheckBox.setEnabled(false);

                                                        ProgressDialog startingProcess = new ProgressDialog(PasMediatorExchangeActivity.this);
                                                        startingProcess.setCancelable(false);
                                                        startingProcess.setMessage(getString(R.string.starting_exchange_process));
                                                        startingProcess.show();

                                                        HashMap<String, Object> map1 = new HashMap<>();
                                                        // Both accounts are marked "inAnExchangeProcess" at
                                                        // once, without waiting for the writes to finish and
                                                        // before the process record exists.
                                                        map1.put("confirmationStatus", "inAnExchangeProcess");

                                                        // The same single-key map goes to the offered
                                                        // account below, so the two accounts carry the same
                                                        // status.
                                                        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                .child(desiredPbgMobileAccountDatabaseId)
                                                                .updateChildren(map1);

                                                        FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                .child(offeredPbgMobileAccountDatabaseId)
                                                                .updateChildren(map1);

                                                        // push() makes a new unique key on the device
                                                        // without a network round trip, so exchangeProcessId
                                                        // is known before anything is written under it.
                                                        DatabaseReference dbRefProcess = FirebaseDatabase.getInstance().getReference("Pbg Accounts Purchase Exchange Processes")
                                                                .child(desiredPbgMobileAccountDatabaseId);
                                                        // Kept in a field because the status listener, every
                                                        // step dialog and onBackPressed write to this same
                                                        // record.
                                                        exchangeProcessId = dbRefProcess.push().getKey();

                                                        //start process date
                                                        long timeStampMillis = System.currentTimeMillis();
                                                        // The start date uses the device's default locale,
                                                        // while addNotification formats with English. The
                                                        // text has the shape "Day: dd/MM/yy - Hour: hh:mm:ss
                                                        // a".
                                                        String startDay = "Day: " + new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(timeStampMillis));
                                                        String startHour = "Hour: " + new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date(timeStampMillis));
                                                        String processStartDate = startDay + " - " + startHour;

                                                        // The record copies both parties' profiles and both
                                                        // accounts' cached fields as they stand at this
                                                        // moment, so anything that had not loaded yet is
                                                        // stored as an empty string.
                                                        HashMap<String, Object> map = new HashMap<>();
                                                        map.put("processType", "exchange");
                                                        map.put("processStartDate", processStartDate);
                                                        map.put("desiredPbgAccountDatabaseId", desiredPbgMobileAccountDatabaseId);
                                                        map.put("offeredPbgAccountDatabaseId", offeredPbgMobileAccountDatabaseId);
                                                        map.put("desiredPbgAccountConfirmationStatus", desiredPbgAccountStatus);
                                                        map.put("offeredPbgAccountConfirmationStatus", offeredPbgAccountStatus);
                                                        map.put("ownerName", ownerName);
                                                        map.put("buyerName", buyerName);
                                                        map.put("ownerEmail", ownerEmail);
                                                        map.put("buyerEmail", buyerEmail);
                                                        map.put("ownerCountry", ownerCountry);
                                                        map.put("buyerCountry", buyerCountry);
                                                        map.put("ownerPhoneNumber", ownerPhoneNumber);
                                                        map.put("buyerPhoneNumber", previousBuyerPhoneNumber);
                                                        map.put("ownerWhatsApp", ownerWts);
                                                        // Same fallback as the display: an empty stored
                                                        // WhatsApp number records the phone number instead.
                                                        if (TextUtils.isEmpty(previousBuyerWts)) {
                                                            map.put("buyerWhatsApp", previousBuyerPhoneNumber);
                                                        } else {
                                                            map.put("buyerWhatsApp", previousBuyerWts);
                                                        }
                                                        // ownerId and buyerId tie the record back to the two
                                                        // Users entries read above.
                                                        map.put("ownerId", ownerId);
                                                        map.put("buyerId", buyerId);
                                                        map.put("desiredPbgAccountFinalPrice", desiredPbgAccountFinalPrice);
                                                        map.put("offeredPbgAccountFinalPrice", offeredPbgAccountFinalPrice);
                                                        map.put("desiredPbgAccountWhatsApp", desiredPbgAccountOwnerWhatsApp);
                                                        map.put("offeredPbgAccountWhatsApp", offeredPbgAccountOwnerWhatsApp);
                                                        map.put("desiredPbgAccountAdditionalContactInfo", desiredPbgAccountOwnerAdditionalContactInfo);
                                                        map.put("offeredPbgAccountAdditionalContactInfo", offeredPbgAccountOwnerAdditionalContactInfo);
                                                        map.put("desiredPbgAccountAdditionalDescription", desiredPbgAccountAdditionalDescription);
                                                        map.put("offeredPbgAccountAdditionalDescription", offeredPbgAccountAdditionalDescription);
                                                        // Payment keys: with no payment,
                                                        // isThereAnyPaymentInvolved is "no". With payment it
                                                        // is "yes", plus the trimmed method, whoIsGoingToPay
                                                        // and one pending flag, iSentOwnerMoneyButtonClicked
                                                        // for a paying buyer or
                                                        // didTheUserReceiveTheMoneyFromTheOwner for a paying
                                                        // owner, which the later dialogs update.
                                                        if (nobodyWillPayRadioBtn.isChecked()) {
                                                            map.put("isThereAnyPaymentInvolved", "no");
                                                        }
                                                        if (oneWillPayRadioBtn.isChecked()) {
                                                            map.put("isThereAnyPaymentInvolved", "yes");
                                                            map.put("paymentMethod", whatPaymentMethodEditTxt.getText().toString().trim());
                                                            if (iWillPayRadioBtn.isChecked()) {
                                                                map.put("whoIsGoingToPay", "buyer");
                                                                map.put("iSentOwnerMoneyButtonClicked", "no");
                                                            }
                                                            if (ownerWillPayRadioBtn.isChecked()) {
                                                                map.put("whoIsGoingToPay", "owner");
                                                                map.put("didTheUserReceiveTheMoneyFromTheOwner", "no button clicked yet");
                                                            }
                                                        }
                                                        // The status listener reads statusOfTheProcess,
                                                        // sendTheUserBackToMainActivity and failMessage
                                                        // through requireNonNull, so all three get starting
                                                        // values here before the listener is attached.
                                                        map.put("failMessage", "failed");
                                                        map.put("didTheUserPressTheBackButton", "no");
                                                        map.put("statusOfTheProcess", "just started");
                                                        map.put("isProcessingCompletedByPasMediator", "not yet");
                                                        map.put("sendTheUserBackToMainActivity", "no");
                                                        map.put("iSentMediatorCredentialsButtonClicked", "no");
                                                        map.put("successDialogOKButtonClicked", "no");
                                                        // The key is also stored inside the record, so
                                                        // whoever reads the node alone still knows its id.
                                                        map.put("processId", exchangeProcessId);

                                                        // setValue writes the whole map as the new node;
                                                        // everything from the busy flags to the status
                                                        // listener happens only in this write's success
                                                        // callback.
                                                        dbRefProcess.child(exchangeProcessId).setValue(map)
                                                                .addOnSuccessListener(unused -> {
                                                                    // From here on, onBackPressed records a back press
                                                                    // instead of leaving normally.
                                                                    isExchangeProcessStarted = true;
                                                                    HashMap<String, Object> map2 = new HashMap<>();
                                                                    // The busy flag is set on both accounts only after
                                                                    // the record exists, so a failed start never leaves
                                                                    // them marked busy; the start check of any later
                                                                    // attempt reads this flag.
                                                                    map2.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "true");

                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                            .child(desiredPbgMobileAccountDatabaseId)
                                                                            .updateChildren(map2);

                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                            .child(offeredPbgMobileAccountDatabaseId)
                                                                            .updateChildren(map2);
                                                                    // The +1 counts this new process, which was not in
                                                                    // the count read at click time. With a limit of 2
                                                                    // and 0 unfinished, 1 >= 2 is false and availability
                                                                    // stays as it was.
                                                                    if ((numberOfPurchaseAndExchangeProcessesNotProcessedYet + 1) >= numberOfAllowedSimultaneousPurchaseAndExchangeProcesses) {
                                                                        HashMap<String, Object> map3 = new HashMap<>();
                                                                        map3.put("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "busy");
                                                                        FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                .updateChildren(map3);
                                                                    }

                                                                    // Summary entry under the same key. Its
                                                                    // isProcessingCompletedByPasMediator is what the
                                                                    // unfinished counts read, so this process counts
                                                                    // until a final status marks it completed.
                                                                    HashMap<String, Object> map4 = new HashMap<>();
                                                                    map4.put("processType", "exchange");
                                                                    map4.put("statusOfTheProcess", "just started");
                                                                    map4.put("isProcessingCompletedByPasMediator", "not yet");
                                                                    FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                            .child("PubgAccountsPurchaseAndExchangeProcesses")
                                                                            .child(exchangeProcessId).setValue(map4);

                                                                    // The starting dialog stays up for three more
                                                                    // seconds after the setup writes are issued.
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            startingProcess.dismiss();
                                                                        }
                                                                    }, 3000);

                                                                    //starting process
                                                                    startExchangeProcessBtn.setEnabled(false);
                                                                    // The start button was just disabled; now the
                                                                    // warnings and the first row's spinner show while
                                                                    // the first status is awaited.
                                                                    doNotMoveAwayTxt.setVisibility(View.VISIBLE);
                                                                    if (iWillPayRadioBtn.isChecked()) {
                                                                        doNotSendMoneyTxt.setVisibility(View.VISIBLE);
                                                                    }
                                                                    confirmingOwnerPB.setVisibility(View.VISIBLE);
                                                                    // Row one's text is enabled as the current step.
                                                                    confirmingOwnerTxt.setEnabled(true);

                                                                    //status process
                                                                    exchangeProcessStatusRef = FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                            .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId);
                                                                    // The listener fires with the current record as soon
                                                                    // as it is attached and again on every change,
                                                                    // including this screen's own flag writes from the
                                                                    // step dialogs.
                                                                    exchangeProcessStatusListener = new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                            String status = Objects.requireNonNull(snapshot.child("statusOfTheProcess").getValue()).toString();
                                                                            String sendUserBackToMain = Objects.requireNonNull(snapshot.child("sendTheUserBackToMainActivity").getValue()).toString();
                                                                            String failMessage = Objects.requireNonNull(snapshot.child("failMessage").getValue()).toString();
                                                                            // The message is refreshed on every callback, before
                                                                            // the duplicate-status test, so a failure dialog
                                                                            // shows the failMessage current when it opens.
                                                                            failMessageBuilder.setMessage(failMessage);
                                                                            //send to main activity
                                                                            if (sendUserBackToMain.equals("send")) {
                                                                                // "send" in sendTheUserBackToMainActivity leaves the
                                                                                // screen whatever the status. Because it is tested
                                                                                // before the duplicate check, it works even when
                                                                                // only this flag changed.
                                                                                startActivity(new Intent(PasMediatorExchangeActivity.this, MainActivity.class));
                                                                                finishAffinity();
                                                                            }
                                                                            //this screen's own writes to the process node bring the same status again; each status is handled once
                                                                            if (status.equals(lastHandledExchangeProcessStatus)) {
                                                                                return;
                                                                            }
                                                                            // Saved before any branch runs. Clicking the
                                                                            // gotCredentials dialog button writes
                                                                            // iSentMediatorCredentialsButtonClicked, the
                                                                            // listener fires again with gotCredentials still
                                                                            // set, and the early return keeps the dialog from
                                                                            // opening a second time.
                                                                            lastHandledExchangeProcessStatus = status;
                                                                            //steps
                                                                            if (status.equals("confirmedOwner")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsImage.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(false);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyTxt.setEnabled(false);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyTxt.setEnabled(false);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(false);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(false);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(false);
                                                                            }
                                                                            // The owner was not confirmed, so the process ends.
                                                                            // Both accounts go back to "confirmed" and not busy,
                                                                            // the record and its summary entry are marked
                                                                            // completed, availability may reopen, and the
                                                                            // failure dialog shows.
                                                                            if (status.equals("didntConfirmOwner")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);

                                                                                // Both keys go in one updateChildren per account, so
                                                                                // status and busy flag change together.
                                                                                HashMap<String, Object> map5 = new HashMap<>();
                                                                                map5.put("confirmationStatus", "confirmed");
                                                                                map5.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "false");

                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                        .child(desiredPbgMobileAccountDatabaseId)
                                                                                        .updateChildren(map5);

                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                        .child(offeredPbgMobileAccountDatabaseId)
                                                                                        .updateChildren(map5);

                                                                                // Marks the record itself completed, matching the
                                                                                // summary entry written next.
                                                                                HashMap<String, Object> map6 = new HashMap<>();
                                                                                map6.put("isProcessingCompletedByPasMediator", "completed");
                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                        .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                        .updateChildren(map6);

                                                                                // The recount waits for the summary write to
                                                                                // succeed, so this process already counts as
                                                                                // completed.
                                                                                HashMap<String, Object> map7 = new HashMap<>();
                                                                                map7.put("statusOfTheProcess", "didntConfirmOwner");
                                                                                map7.put("isProcessingCompletedByPasMediator", "completed");
                                                                                FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                        .child("PubgAccountsPurchaseAndExchangeProcesses")
                                                                                        .child(exchangeProcessId).updateChildren(map7)
                                                                                        .addOnSuccessListener(unused1 -> FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                    @Override
                                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                        // A fresh local count that hides the field of the
                                                                                                        // same name. It is compared with the limit read at
                                                                                                        // start: with a limit of 2 and one other unfinished
                                                                                                        // entry, 1 < 2, so the flag returns to "available";
                                                                                                        // with two others it stays as it is.
                                                                                                        int numberOfPurchaseAndExchangeProcessesNotProcessedYet = 0;
                                                                                                        for (DataSnapshot dataSnapshot : snapshot.child("PubgAccountsPurchaseAndExchangeProcesses").getChildren()) {
                                                                                                            if (dataSnapshot != null && dataSnapshot.child("isProcessingCompletedByPasMediator").getValue() != null && dataSnapshot.child("isProcessingCompletedByPasMediator").getValue().toString().equals("not yet")) {
                                                                                                                numberOfPurchaseAndExchangeProcessesNotProcessedYet++;
                                                                                                            }
                                                                                                        }
                                                                                                        // This recount only ever sets "available"; it never
                                                                                                        // writes "busy".
                                                                                                        if (numberOfPurchaseAndExchangeProcessesNotProcessedYet < numberOfAllowedSimultaneousPurchaseAndExchangeProcesses) {
                                                                                                            HashMap<String, Object> map8 = new HashMap<>();
                                                                                                            map8.put("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "available");
                                                                                                            FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                                                    .updateChildren(map8);
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                                                                    }
                                                                                                }));
                                                                                // The failure dialog opens at once, without waiting
                                                                                // for the writes above.
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // The mediator has the credentials: rows one and two
                                                                            // get checks, and later rows are reset. A
                                                                            // non-cancelable dialog then says a call is coming
                                                                            // by phone or WhatsApp, following
                                                                            // mediatorCallsOnWhatsAppOrPhone.
                                                                            if (status.equals("gotCredentials")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(false);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyTxt.setEnabled(false);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyTxt.setEnabled(false);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(false);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(false);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(false);

                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(PasMediatorExchangeActivity.this);
                                                                                builder.setIcon(R.drawable.helmet);
                                                                                // The comparison is case-sensitive, so only the
                                                                                // exact lowercase "phone" selects the phone texts.
                                                                                if (mediatorCallsOnWhatsAppOrPhone.equals("phone")) {
                                                                                    builder.setTitle(R.string.answer_phone_call);
                                                                                    builder.setMessage(R.string.now_pas_mediator_is_calling_phone);
                                                                                } else {
                                                                                    builder.setTitle(R.string.answer_whatsapp_call);
                                                                                    builder.setMessage(R.string.now_pas_mediator_is_calling_whatsapp);
                                                                                }
                                                                                // The only button records
                                                                                // iSentMediatorCredentialsButtonClicked and starts
                                                                                // row three's spinner; its write fires the listener
                                                                                // again with the same status, which the duplicate
                                                                                // test ignores.
                                                                                builder.setCancelable(false).setPositiveButton(R.string.i_sent_credentials, (dialogInterface, i) -> {
                                                                                            HashMap<String, Object> map5 = new HashMap<>();
                                                                                            map5.put("iSentMediatorCredentialsButtonClicked", "clicked");
                                                                                            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                                    .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                                    .updateChildren(map5);
                                                                                            confirmingYourCredentialsPB.setVisibility(View.VISIBLE);
                                                                                            confirmingYourCredentialsImage.setVisibility(View.INVISIBLE);
                                                                                            confirmingYourCredentialsTxt.setEnabled(true);
                                                                                        }
                                                                                ).create().show();
                                                                            }
                                                                            // Failure branches change only their own row and
                                                                            // show the failure dialog; other rows keep what the
                                                                            // earlier status left.
                                                                            if (status.equals("didntGetCredentials")) {
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                // No database writes here; the accounts stay marked
                                                                                // as in the process.
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // Rows one to three are done. The next spinner
                                                                            // depends on the payment choice: row four when the
                                                                            // owner pays, row six when nobody or the buyer pays.
                                                                            if (status.equals("confirmedCredentials")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyTxt.setEnabled(false);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyTxt.setEnabled(false);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(false);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(false);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(false);

                                                                                // The payment inputs are disabled but keep their
                                                                                // checked state, so the choice from the form still
                                                                                // decides the path here.
                                                                                if (ownerWillPayRadioBtn.isChecked()) {
                                                                                    requestingMoneyPB.setVisibility(View.VISIBLE);
                                                                                    requestingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                    requestingMoneyTxt.setEnabled(true);
                                                                                }
                                                                                // No payment and buyer-pays share the path that goes
                                                                                // straight to changing the email and password.
                                                                                if (nobodyWillPayRadioBtn.isChecked() || iWillPayRadioBtn.isChecked()) {
                                                                                    changingEmailPasswordPB.setVisibility(View.VISIBLE);
                                                                                    changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                    changingEmailPasswordTxt.setEnabled(true);
                                                                                }
                                                                            }
                                                                            // Same failure pattern for row three.
                                                                            if (status.equals("didntConfirmCredentials")) {
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // Rows one to four are done; row five spins while
                                                                            // the owner is sending money.
                                                                            if (status.equals("requestedMoney")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                requestingMoneyImage.setVisibility(View.VISIBLE);
                                                                                requestingMoneyTxt.setEnabled(true);
                                                                                sendingMoneyPB.setVisibility(View.VISIBLE);
                                                                                sendingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyTxt.setEnabled(true);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(false);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(false);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(false);
                                                                            }
                                                                            // Same failure pattern for row four.
                                                                            if (status.equals("didntRequestMoney")) {
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                requestingMoneyImage.setVisibility(View.VISIBLE);
                                                                                requestingMoneyTxt.setEnabled(true);
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // Rows one to five are done, and a non-cancelable
                                                                            // dialog asks whether the money arrived; the answer
                                                                            // is written to
                                                                            // didTheUserReceiveTheMoneyFromTheOwner.
                                                                            if (status.equals("sentMoney")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                requestingMoneyImage.setVisibility(View.VISIBLE);
                                                                                requestingMoneyTxt.setEnabled(true);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                sendingMoneyImage.setVisibility(View.VISIBLE);
                                                                                sendingMoneyTxt.setEnabled(true);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(false);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(false);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(false);

                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(PasMediatorExchangeActivity.this);
                                                                                builder.setIcon(R.drawable.helmet).setCancelable(false)
                                                                                        .setTitle(R.string.confirm_money_received)
                                                                                        .setMessage(R.string.by_now_owner_sent_money)
                                                                                        .setPositiveButton(R.string.yes_i_received_money, (dialogInterface, i) -> {
                                                                                                    // Yes records "received" and moves the spinner to
                                                                                                    // row six.
                                                                                                    HashMap<String, Object> map5 = new HashMap<>();
                                                                                                    map5.put("didTheUserReceiveTheMoneyFromTheOwner", "received");
                                                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                                            .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                                            .updateChildren(map5);
                                                                                                    changingEmailPasswordPB.setVisibility(View.VISIBLE);
                                                                                                    changingEmailPasswordImage.setVisibility(View.INVISIBLE);
                                                                                                    changingEmailPasswordTxt.setEnabled(true);
                                                                                                }
                                                                                        ).setNegativeButton(R.string.no_didnt_receive_money, (dialogInterface, i) -> {
                                                                                                    // No records "didnt receive" and puts the flow back
                                                                                                    // at row four, spinning, with row five cleared.
                                                                                                    HashMap<String, Object> map5 = new HashMap<>();
                                                                                                    map5.put("didTheUserReceiveTheMoneyFromTheOwner", "didnt receive");
                                                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                                            .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                                            .updateChildren(map5);
                                                                                                    requestingMoneyPB.setVisibility(View.VISIBLE);
                                                                                                    requestingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                                    requestingMoneyTxt.setEnabled(true);
                                                                                                    sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                                    sendingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                                    sendingMoneyTxt.setEnabled(false);
                                                                                                }
                                                                                        ).create().show();
                                                                            }
                                                                            // Same failure pattern for row five.
                                                                            if (status.equals("didntSendMoney")) {
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                sendingMoneyImage.setVisibility(View.VISIBLE);
                                                                                sendingMoneyTxt.setEnabled(true);
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // Rows one to six are done. A paying buyer next gets
                                                                            // a dialog asking to send the money; with no payment
                                                                            // or a paying owner, row eight starts directly.
                                                                            if (status.equals("changedCredentials")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                requestingMoneyImage.setVisibility(View.VISIBLE);
                                                                                requestingMoneyTxt.setEnabled(true);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                sendingMoneyImage.setVisibility(View.VISIBLE);
                                                                                sendingMoneyTxt.setEnabled(true);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                changingEmailPasswordImage.setVisibility(View.VISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(true);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(false);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(false);

                                                                                // The button records iSentOwnerMoneyButtonClicked
                                                                                // and starts row seven's spinner.
                                                                                if (iWillPayRadioBtn.isChecked()) {
                                                                                    new AlertDialog.Builder(PasMediatorExchangeActivity.this)
                                                                                            .setIcon(ContextCompat.getDrawable(PasMediatorExchangeActivity.this, R.drawable.helmet))
                                                                                            .setTitle(getString(R.string.send_the_money))
                                                                                            .setMessage(getString(R.string.credentials_changed))
                                                                                            .setCancelable(false)
                                                                                            .setPositiveButton(getString(R.string.sent_owner_money), (dialogInterface, i) -> {
                                                                                                HashMap<String, Object> map5 = new HashMap<>();
                                                                                                map5.put("iSentOwnerMoneyButtonClicked", "clicked");
                                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                                        .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                                        .updateChildren(map5);
                                                                                                confirmingMoneyPB.setVisibility(View.VISIBLE);
                                                                                                confirmingMoneyImage.setVisibility(View.INVISIBLE);
                                                                                                confirmingMoneyTxt.setEnabled(true);
                                                                                            }).create().show();
                                                                                }
                                                                                // Without buyer payment there is no money to
                                                                                // confirm, so row seven is skipped.
                                                                                if (nobodyWillPayRadioBtn.isChecked() || ownerWillPayRadioBtn.isChecked()) {
                                                                                    sendingPasswordPB.setVisibility(View.VISIBLE);
                                                                                    sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                    sendingPasswordTxt.setEnabled(true);
                                                                                }
                                                                            }
                                                                            // Same failure pattern for row six.
                                                                            if (status.equals("didntChangeCredentials")) {
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                changingEmailPasswordImage.setVisibility(View.VISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(true);
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // Rows one to seven are done; row eight spins while
                                                                            // the new credentials are sent.
                                                                            if (status.equals("confirmedMoney")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                requestingMoneyImage.setVisibility(View.VISIBLE);
                                                                                requestingMoneyTxt.setEnabled(true);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                sendingMoneyImage.setVisibility(View.VISIBLE);
                                                                                sendingMoneyTxt.setEnabled(true);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                changingEmailPasswordImage.setVisibility(View.VISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(true);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingMoneyImage.setVisibility(View.VISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(true);
                                                                                sendingPasswordPB.setVisibility(View.VISIBLE);
                                                                                sendingPasswordImage.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordTxt.setEnabled(true);
                                                                            }
                                                                            // Same failure pattern for row seven.
                                                                            if (status.equals("didntConfirmMoney")) {
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                confirmingMoneyImage.setVisibility(View.VISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(true);
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                            // Final success: all eight rows get checks, both
                                                                            // accounts are marked "exchanged", the record and
                                                                            // summary entry are completed, availability may
                                                                            // reopen, and a success dialog offers the way back.
                                                                            if (status.equals("sentNewCredentials")) {
                                                                                confirmingOwnerPB.setVisibility(View.INVISIBLE);
                                                                                confirmingOwnerImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingOwnerImage.setVisibility(View.VISIBLE);
                                                                                confirmingOwnerTxt.setEnabled(true);
                                                                                gettingCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                gettingCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                gettingCredentialsImage.setVisibility(View.VISIBLE);
                                                                                gettingCredentialsTxt.setEnabled(true);
                                                                                confirmingYourCredentialsPB.setVisibility(View.INVISIBLE);
                                                                                confirmingYourCredentialsImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingYourCredentialsImage.setVisibility(View.VISIBLE);
                                                                                confirmingYourCredentialsTxt.setEnabled(true);
                                                                                requestingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                requestingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                requestingMoneyImage.setVisibility(View.VISIBLE);
                                                                                requestingMoneyTxt.setEnabled(true);
                                                                                sendingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                sendingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                sendingMoneyImage.setVisibility(View.VISIBLE);
                                                                                sendingMoneyTxt.setEnabled(true);
                                                                                changingEmailPasswordPB.setVisibility(View.INVISIBLE);
                                                                                changingEmailPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                changingEmailPasswordImage.setVisibility(View.VISIBLE);
                                                                                changingEmailPasswordTxt.setEnabled(true);
                                                                                confirmingMoneyPB.setVisibility(View.INVISIBLE);
                                                                                confirmingMoneyImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                confirmingMoneyImage.setVisibility(View.VISIBLE);
                                                                                confirmingMoneyTxt.setEnabled(true);
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                                                                                sendingPasswordImage.setVisibility(View.VISIBLE);
                                                                                sendingPasswordTxt.setEnabled(true);

                                                                                // Only confirmationStatus changes on the two
                                                                                // accounts here.
                                                                                HashMap<String, Object> map5 = new HashMap<>();
                                                                                map5.put("confirmationStatus", "exchanged");

                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                        .child(desiredPbgMobileAccountDatabaseId)
                                                                                        .updateChildren(map5);

                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts")
                                                                                        .child(offeredPbgMobileAccountDatabaseId)
                                                                                        .updateChildren(map5);

                                                                                HashMap<String, Object> map6 = new HashMap<>();
                                                                                map6.put("isProcessingCompletedByPasMediator", "completed");
                                                                                // The record is marked completed, like the summary
                                                                                // entry written next.
                                                                                FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                        .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                        .updateChildren(map6);

                                                                                HashMap<String, Object> map7 = new HashMap<>();
                                                                                map7.put("statusOfTheProcess", "sentNewCredentials");
                                                                                map7.put("isProcessingCompletedByPasMediator", "completed");
                                                                                // As in the owner-failure branch, the recount runs
                                                                                // only after the summary write succeeds.
                                                                                FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                        .child("PubgAccountsPurchaseAndExchangeProcesses")
                                                                                        .child(exchangeProcessId).updateChildren(map7)
                                                                                        .addOnSuccessListener(unused1 -> FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                    @Override
                                                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                                                                        int numberOfPurchaseAndExchangeProcessesNotProcessedYet = 0;
                                                                                                        for (DataSnapshot dataSnapshot : snapshot.child("PubgAccountsPurchaseAndExchangeProcesses").getChildren()) {
                                                                                                            if (dataSnapshot != null && dataSnapshot.child("isProcessingCompletedByPasMediator").getValue() != null && dataSnapshot.child("isProcessingCompletedByPasMediator").getValue().toString().equals("not yet")) {
                                                                                                                numberOfPurchaseAndExchangeProcessesNotProcessedYet++;
                                                                                                            }
                                                                                                        }
                                                                                                        // Same threshold as the other recount: a count below
                                                                                                        // the start-time limit reopens availability.
                                                                                                        if (numberOfPurchaseAndExchangeProcessesNotProcessedYet < numberOfAllowedSimultaneousPurchaseAndExchangeProcesses) {
                                                                                                            HashMap<String, Object> map8 = new HashMap<>();
                                                                                                            map8.put("isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "available");
                                                                                                            FirebaseDatabase.getInstance().getReference().child("Second Contact Details")
                                                                                                                    .updateChildren(map8);
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                                                                    }
                                                                                                }));

                                                                                // This dialog does not call setCancelable(false), so
                                                                                // closing it without OK skips the
                                                                                // successDialogOKButtonClicked write and the return
                                                                                // to MainActivity.
                                                                                new AlertDialog.Builder(PasMediatorExchangeActivity.this)
                                                                                        .setIcon(ContextCompat.getDrawable(PasMediatorExchangeActivity.this, R.drawable.helmet))
                                                                                        .setTitle(getString(R.string.success_msg))
                                                                                        .setMessage(getString(R.string.credentials_sent))
                                                                                        .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                                                                                            // OK records the click and then clears the task back
                                                                                            // to MainActivity.
                                                                                            HashMap<String, Object> map8 = new HashMap<>();
                                                                                            map8.put("successDialogOKButtonClicked", "clicked");
                                                                                            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                                                                                                    .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                                                                                                    .updateChildren(map8);
                                                                                            startActivity(new Intent(PasMediatorExchangeActivity.this, MainActivity.class));
                                                                                            finishAffinity();
                                                                                        }).create().show();
                                                                            }
                                                                            // Same failure pattern for row eight.
                                                                            if (status.equals("didntSendNewCredentials")) {
                                                                                sendingPasswordPB.setVisibility(View.INVISIBLE);
                                                                                sendingPasswordImage.setImageResource(R.drawable.ic_baseline_close_24);
                                                                                sendingPasswordImage.setVisibility(View.VISIBLE);
                                                                                sendingPasswordTxt.setEnabled(true);
                                                                                failMessageBuilder.create().show();
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                                            // A cancelled status listener only shows a toast;
                                                                            // the rows stay where they were.
                                                                            Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    };
                                                                    // Attached after the record write succeeded, so the
                                                                    // first snapshot holds the values just written.
                                                                    exchangeProcessStatusRef.addValueEventListener(exchangeProcessStatusListener);
                                                                    // The owner gets a notification about the desired
                                                                    // account, with the buyer as notifier.
                                                                    addNotification(ownerId, buyerId, desiredPbgMobileAccountDatabaseId);
                                                                    // Scrolls after two seconds so the newly shown rows
                                                                    // are in view.
                                                                    new Handler().postDelayed(() -> {
                                                                        mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                                                    }, 2000);
                                                                })
                                                                .addOnFailureListener(e -> {
                                                                    // The start button is disabled only on the success
                                                                    // path, so after this failure it stays enabled for
                                                                    // another try.
                                                                    startingProcess.dismiss();
                                                                    //no process was started, so both accounts are offered again and the buyer's choices are given back
                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(desiredPbgMobileAccountDatabaseId).child("confirmationStatus").setValue("confirmed");
                                                                    FirebaseDatabase.getInstance().getReference().child("Pbg Accounts").child(offeredPbgMobileAccountDatabaseId).child("confirmationStatus").setValue("confirmed");
                                                                    buyerPhoneChangeCancelBtn.setEnabled(true);
                                                                    buyerWtsChangeCancelBtn.setEnabled(true);
                                                                    oneWillPayRadioBtn.setEnabled(true);
                                                                    nobodyWillPayRadioBtn.setEnabled(true);
                                                                    iWillPayRadioBtn.setEnabled(true);
                                                                    ownerWillPayRadioBtn.setEnabled(true);
                                                                    whatPaymentMethodEditTxt.setEnabled(true);
                                                                    confirmAllCheckBox.setEnabled(true);
                                                                    Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.exchange_process_details_not_uploaded) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                });
                                                    }

                                                }, 5000);
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {
                                                // Nothing has been disabled or written yet at this
                                                // point, so the form stays usable after the toast.
                                                checkingForOtherBuyersExchangersDialog.dismiss();
                                                Toast.makeText(PasMediatorExchangeActivity.this, getString(R.string.something_went_wrong) + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }, 5000); //handler
                }
            });

        } else {
            //return to main
            startActivity(new Intent(PasMediatorExchangeActivity.this, MainActivity.class));
            // finishAffinity closes this activity and those below it in the task, so back from
            // MainActivity does not return here.
            finishAffinity();
        }
    }

    /**
     * Writes a notification under Notifications, then the receiver, then the account, then a
     * pushed key. The text is the cached desiredPbgAccountNickname field, not a parameter, so it
     * is empty if the desired account had not loaded. The time is formatted in English as
     * "dd/MM/yy - hh:mm a".
     */
    public void addNotification(String receiverId, String notifierId, String pbgAccountDatabaseId) {
        long timeStampMillis = System.currentTimeMillis();
        String notificationTime = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date(timeStampMillis)) + " - " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(timeStampMillis));
        // The path nests receiver and then account, so one receiver's notifications are grouped
        // per account.
        DatabaseReference dbRefNotification = FirebaseDatabase.getInstance().getReference("Notifications").child(receiverId).child(pbgAccountDatabaseId);
        String notificationId = dbRefNotification.push().getKey();

        HashMap<String, Object> map = new HashMap<>();
        map.put("notificationTime", notificationTime);
        map.put("notifierId", notifierId);
        map.put("receiverId", receiverId);
        map.put("notificationId", notificationId);
        map.put("pbgAccountDatabaseId", pbgAccountDatabaseId);
        map.put("notificationText", desiredPbgAccountNickname);
        // The fixed type "exchange" and the two unread/unclicked flags are the starting state of
        // every notification written here.
        map.put("type", "exchange");
        map.put("isNotificationClicked", "not clicked");
        map.put("status", "not read");

        if (notificationId != null) {
            dbRefNotification.child(notificationId).setValue(map);
        }
    }

    /**
     * On a touch-down outside the focused EditText, hides the keyboard and clears focus. The event
     * is always passed on to super, so the tap still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, so moves and lifts pass straight through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // instanceof is false for a null focus, so the block is skipped when nothing has
            // focus.
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Resets the flag, then a background thread sets it true only when a GET to a fixed HTTPS
     * address answers 200. Any IOException, including a connect timeout after 10000 ms, leaves it
     * false. The thread is stored in internetCheck after it starts, so afterCheck gets the newest
     * one.
     */
    public void isInternetWorking() {
        // Resetting first keeps a true from an earlier click from carrying over to this attempt.
        isInternetAccess = false;
        Thread networkThread = new Thread(() -> {
            try {
                String link = "https://www.google.com";
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.connect();
                // Any response code other than 200 leaves the flag false.
                if (connection.getResponseCode() == 200) {
                    isInternetAccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        networkThread.start();
        internetCheck = networkThread;
    }

    /**
     * Before the start, back behaves normally. After it, the record gets
     * didTheUserPressTheBackButton set to "pressed", and the user is sent to MainActivity with the
     * task cleared, without waiting for the write.
     */
    @Override
    public void onBackPressed() {
        if (isExchangeProcessStarted) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("didTheUserPressTheBackButton", "pressed");
            FirebaseDatabase.getInstance().getReference().child("Pbg Accounts Purchase Exchange Processes")
                    .child(desiredPbgMobileAccountDatabaseId).child(exchangeProcessId)
                    .updateChildren(map);
            startActivity(new Intent(PasMediatorExchangeActivity.this, MainActivity.class));
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Detaches the three long-lived listeners; the null tests cover an intent without extras and a
     * process that never started.
     */
    @Override
    protected void onDestroy() {
        if (desiredPbgAccountRef != null && desiredPbgAccountListener != null) {
            desiredPbgAccountRef.removeEventListener(desiredPbgAccountListener);
        }
        if (offeredPbgAccountRef != null && offeredPbgAccountListener != null) {
            offeredPbgAccountRef.removeEventListener(offeredPbgAccountListener);
        }
        if (exchangeProcessStatusRef != null && exchangeProcessStatusListener != null) {
            exchangeProcessStatusRef.removeEventListener(exchangeProcessStatusListener);
        }
        // The parent's onDestroy runs after the listeners are detached.
        super.onDestroy();
    }
}
