/*
 * Robolectric tests for the payment-method chooser and the bank and PayPal screens it starts, all
 * running against the store that TestSupport prepares. setUp writes an owner, a buyer with a
 * country, and a confirmed account. chooseMethod runs the chooser with account, owner and buyer
 * extras and returns the intent it started. The screen tests then build their activity from that
 * intent, so each screen gets exactly what the chooser forwards. The PayPal tests open the screen
 * through openPaypal and drive it with startSession. They then read back the session, the account
 * flags and the owner's notification by path.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static com.solvilix.android.pbgaccountsstorepas.TestSupport.text;
import static com.solvilix.android.pbgaccountsstorepas.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The payment method chooser and the two payment screens it starts. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    private static final String ACCOUNT = "acc1";
    private static final String OWNER = "owner1";
    private static final String BUYER = "buyer1";
    /**
     * Sessions live under one node per account, with one child per session whose key is generated,
     * so tests find it through childKeys.
     */
    private static final String SESSIONS = "Pbg Accounts Payment Sessions/" + ACCOUNT;

    @Before
    public void setUp() {
        // Runs before any write so that the data below lands in the store TestSupport prepares.
        TestSupport.setUp();
        TestSupport.writeUser(OWNER, "seller", "+15550100020", "+15550100021");
        // The buyer gets an empty WhatsApp value. The PayPal screen is then expected to show the
        // registered phone in both the phone and the WhatsApp views.
        TestSupport.writeUser(BUYER, "buyer", "+15550100030", "");
        write("Users/" + BUYER + "/country", "Egypt");
        Map<String, Object> account = new HashMap<>();
        account.put("pbgAccountDatabaseId", ACCOUNT);
        account.put("owner", OWNER);
        account.put("pbgAccountNickname", "SniperKing");
        // Price and currency are stored as strings. The bank screen renders them as "120  USD"
        // with two spaces, and the PayPal screen as "120$ USD".
        account.put("finalPrice", "120");
        account.put("currency", "USD");
        account.put("paypalEmail", "seller.paypal@example.com");
        // Starts as "confirmed"; a started session changes it to "inaPaymentSession", and a
        // refused start must leave it as it is.
        account.put("confirmationStatus", "confirmed");
        write("Pbg Accounts/" + ACCOUNT, account);
    }

    /** Taps a button of the payment method chooser and returns the intent it starts. */
    private static Intent chooseMethod(int buttonId) {
        // These three extra keys are what the chooser reads; the first test checks that it
        // forwards them unchanged to whichever screen it starts.
        Intent extras = new Intent().putExtra("desiredPbgMobileAccountDatabaseId", ACCOUNT)
                .putExtra("ownerId", OWNER).putExtra("buyerId", BUYER);
        PaymentMethodChooseActivity chooser = Robolectric.buildActivity(PaymentMethodChooseActivity.class, extras).setup().get();
        chooser.findViewById(buttonId).performClick();
        // Returns the intent started by the click and removes it from the shadow's queue, or null
        // if the click started nothing.
        return shadowOf(chooser).getNextStartedActivity();
    }

    private static PaypalPaymentActivity openPaypal() {
        PaypalPaymentActivity paypal = Robolectric.buildActivity(PaypalPaymentActivity.class,
                chooseMethod(R.id.pay_through_paypal_btn)).setup().get();
        // Lets the screen's pending database reads finish so its text views are filled before the
        // caller asserts.
        TestSupport.idle();
        return paypal;
    }

    private static void startSession(PaypalPaymentActivity paypal, boolean tick, String email) {
        ((CheckBox) paypal.findViewById(R.id.money_never_returned_agree_check_box)).setChecked(tick);
        ((EditText) paypal.findViewById(R.id.buyer_paypal_email_edit_txt)).setText(email);
        paypal.findViewById(R.id.payment_session_start_btn).performClick();
        // Runs the work started by the click, for six units of idleFor, before the caller checks
        // toasts, dialogs or written data.
        TestSupport.idleFor(6);
    }

    @Test
    public void eachPaymentMethodButtonOpensItsScreenWithTheAccountOwnerAndBuyer() {
        // The two arrays are parallel: index i pairs a chooser button with the screen class it
        // must start.
        int[] buttons = {R.id.pay_through_sudanese_bank_btn, R.id.pay_through_paypal_btn};
        Class<?>[] screens = {SudaneseBankAppsPaymentActivity.class, PaypalPaymentActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Intent next = chooseMethod(buttons[i]);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(ACCOUNT, next.getStringExtra("desiredPbgMobileAccountDatabaseId"));
            assertEquals(OWNER, next.getStringExtra("ownerId"));
            assertEquals(BUYER, next.getStringExtra("buyerId"));
        }
    }

    @Test
    public void theSudaneseBankScreenShowsThePriceAndTheMediatorsPhone() {
        SudaneseBankAppsPaymentActivity bank = Robolectric.buildActivity(SudaneseBankAppsPaymentActivity.class,
                chooseMethod(R.id.pay_through_sudanese_bank_btn)).setup().get();
        TestSupport.idle();

        assertEquals("120  USD", text(bank, R.id.desired_pbg_account_price_text_view));
        // The expected mediator phone is read from the store, so the test follows whatever value
        // TestSupport wrote there.
        assertEquals(TestSupport.valueAt("PAS Contact Details/mediatorPhone"), text(bank, R.id.pas_number_text_view));
    }

    @Test
    public void aPaypalSessionIsWrittenAndItsTransactionIdSentThenTheAppReturnsToMain() {
        PaypalPaymentActivity paypal = openPaypal();
        // Both views show the registered phone because the buyer's WhatsApp value is empty.
        assertEquals("+15550100030", text(paypal, R.id.buyer_registered_phone_number_text_view));
        assertEquals("+15550100030", text(paypal, R.id.buyer_whatsapp_number_text_view));
        assertEquals("120$ USD", text(paypal, R.id.desired_pbg_account_price_text_view));
        assertEquals(TestSupport.valueAt("PAS Contact Details/mediatorPhone"), text(paypal, R.id.pas_number_text_view));
        assertEquals(TestSupport.valueAt("PAS Contact Details/paypalEmail"), text(paypal, R.id.pas_paypal_email_text_view));

        startSession(paypal, true, "buyer.paypal@example.com");

        // A single start must create exactly one session child.
        List<String> sessions = TestSupport.childKeys(SESSIONS);
        assertEquals(1, sessions.size());
        String session = SESSIONS + "/" + sessions.get(0) + "/";
        // The session copies names from both users, the buyer's country and contact, both PayPal
        // addresses and the price string in its PayPal form, and is marked "just started".
        assertEquals("seller", TestSupport.valueAt(session + "ownerName"));
        assertEquals("buyer", TestSupport.valueAt(session + "buyerName"));
        assertEquals("Egypt", TestSupport.valueAt(session + "pbgAccountBuyerCountry"));
        assertEquals("+15550100030", TestSupport.valueAt(session + "pbgAccountBuyerWhatsApp"));
        assertEquals("120$ USD", TestSupport.valueAt(session + "pbgAccountFinalPriceUSD"));
        assertEquals("buyer.paypal@example.com", TestSupport.valueAt(session + "buyerPaypalEmailAddress"));
        assertEquals("seller.paypal@example.com", TestSupport.valueAt(session + "ownerPaypalEmailAddress"));
        assertEquals("just started", TestSupport.valueAt(session + "statusOfTheSession"));
        // Starting a session also marks the account as busy; the busy flag is the string "true",
        // not a boolean.
        assertEquals("inaPaymentSession", TestSupport.valueAt("Pbg Accounts/" + ACCOUNT + "/confirmationStatus"));
        assertEquals("true", TestSupport.valueAt("Pbg Accounts/" + ACCOUNT + "/isSomeoneCurrentlyBuyingOrExchangingThisAccount"));
        // The owner is notified under Notifications/owner/account with exactly one entry, typed
        // "purchase", naming the buyer and carrying the account nickname as its text.
        List<String> notes = TestSupport.childKeys("Notifications/" + OWNER + "/" + ACCOUNT);
        assertEquals(1, notes.size());
        String note = "Notifications/" + OWNER + "/" + ACCOUNT + "/" + notes.get(0) + "/";
        assertEquals("purchase", TestSupport.valueAt(note + "type"));
        assertEquals(BUYER, TestSupport.valueAt(note + "notifierId"));
        assertEquals("SniperKing", TestSupport.valueAt(note + "notificationText"));
        assertEquals(View.VISIBLE, paypal.findViewById(R.id.payment_session_start_layout).getVisibility());

        ((EditText) paypal.findViewById(R.id.transaction_id_edit_txt)).setText("8XY12345AB");
        // Confirming the transaction id writes it into the same session child that was created
        // above.
        paypal.findViewById(R.id.transaction_id_confirm_and_send_btn).performClick();
        TestSupport.idle();
        assertEquals("8XY12345AB", TestSupport.valueAt(session + "paypalPaymentTransactionId"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(paypal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mainActivityPrefs", 0)
                .getBoolean("isCalledFromPaymentActivity", false));
    }

    @Test
    public void noSessionStartsWithoutTheTickWithABadEmailOrWhileAnotherBuyerPays() {
        PaypalPaymentActivity paypal = openPaypal();

        // Each refused attempt only shows a toast: first without the tick, then with an address
        // lacking a top-level domain; neither may create the sessions node.
        startSession(paypal, false, "buyer.paypal@example.com");
        assertEquals(paypal.getString(R.string.agree_and_confirm_above), ShadowToast.getTextOfLatestToast());
        startSession(paypal, true, "buyer.paypal@example");
        assertEquals(paypal.getString(R.string.enter_valid_paypal_email), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.valueAt(SESSIONS));

        // The busy flag is written after the screen opened, and the start click must still refuse.
        // The screen therefore has to see this value at or after the click, not only when it
        // loads.
        write("Pbg Accounts/" + ACCOUNT + "/isSomeoneCurrentlyBuyingOrExchangingThisAccount", "true");
        startSession(paypal, true, "buyer.paypal@example.com");
        // alertTitle is the AppCompat id of an AlertDialog's title view.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(paypal.getString(R.string.account_not_available_for_purchase), title.getText().toString());
        assertNull(TestSupport.valueAt(SESSIONS));
        // The refused start must not move the account out of "confirmed".
        assertEquals("confirmed", TestSupport.valueAt("Pbg Accounts/" + ACCOUNT + "/confirmationStatus"));
    }

    @Test
    public void aValidNewPhoneOrWhatsAppIsSavedOnTheBuyerAndAnInvalidOneShowsItsError() {
        PaypalPaymentActivity paypal = openPaypal();
        CountryCodePicker phoneCcp = paypal.findViewById(R.id.phone_ccp);
        CountryCodePicker whatsAppCcp = paypal.findViewById(R.id.whatsapp_ccp);
        EditText phone = paypal.findViewById(R.id.new_phone_number_edit_txt);
        EditText whatsApp = paypal.findViewById(R.id.new_whatsapp_edit_txt);

        // Clicking this button opens the new-number layout, which must happen before the update
        // button is used.
        paypal.findViewById(R.id.phone_number_change_cancel_btn).performClick();
        assertEquals(View.VISIBLE, paypal.findViewById(R.id.new_phone_number_layout).getVisibility());
        phoneCcp.setCountryForNameCode("US");
        // With the US picker, "20155" is too short: the field gets the enter_full_num error and
        // the stored phone stays as it was.
        phone.setText("20155");
        paypal.findViewById(R.id.phone_number_update_btn).performClick();
        assertEquals(paypal.getString(R.string.enter_full_num), phone.getError().toString());
        assertEquals("+15550100030", TestSupport.valueAt("Users/" + BUYER + "/phone"));

        // A full ten-digit national number with the US picker is saved as "+1" followed by the
        // digits, for example "+12015550123".
        phone.setText("2015550123");
        paypal.findViewById(R.id.phone_number_update_btn).performClick();
        TestSupport.idle();
        assertEquals("+12015550123", TestSupport.valueAt("Users/" + BUYER + "/phone"));
        // phoneCountryCode receives the picker's selected country name, not the dialing code.
        assertEquals(phoneCcp.getSelectedCountryName(), TestSupport.valueAt("Users/" + BUYER + "/phoneCountryCode"));
        assertEquals("+12015550123", text(paypal, R.id.buyer_registered_phone_number_text_view));
        // A successful update hides the new-number layout again.
        assertEquals(View.GONE, paypal.findViewById(R.id.new_phone_number_layout).getVisibility());

        paypal.findViewById(R.id.whatsapp_number_change_cancel_btn).performClick();
        // The WhatsApp section follows the same flow: it writes whatsAppNumber on the buyer and
        // refreshes its view.
        whatsAppCcp.setCountryForNameCode("US");
        whatsApp.setText("2015550124");
        paypal.findViewById(R.id.whatsapp_update_btn).performClick();
        TestSupport.idle();
        assertEquals("+12015550124", TestSupport.valueAt("Users/" + BUYER + "/whatsAppNumber"));
        assertEquals("+12015550124", text(paypal, R.id.buyer_whatsapp_number_text_view));
    }
}
