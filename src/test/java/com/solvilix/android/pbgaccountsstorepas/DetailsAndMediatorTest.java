/*
 * Robolectric tests of the account details screen and the two mediator screens it leads to, one
 * for buying and one for exchanging. Each test seeds the database through helpers that write
 * records with the app's keys, opens screens with start, which records every controller, and then
 * plays the mediator by writing process statuses before checking the screens and the database. The
 * screens chain: buyIntentFromDetails and exchangeIntentFromDetails drive a details screen to get
 * the intent that the purchase or exchange screen is then started with. tearDown unregisters the
 * details receivers and destroys every started screen.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static com.solvilix.android.pbgaccountsstorepas.TestSupport.text;
import static com.solvilix.android.pbgaccountsstorepas.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.widget.CarouselView;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DetailsAndMediatorTest {

    /**
     * Owner uid used for seeded listings and always passed as the pbgAccountOwnerId extra by
     * openDetails.
     */
    private static final String OWNER = "ownerUid1";
    /**
     * Node holding the agent's availability, process limit and per-process completion flags, as
     * the purchase tests read and write them.
     */
    private static final String AGENT_NODE = "Second Contact Details";
    /**
     * The trailing slash lets callers append an account id directly, as in PROCESSES + "acc1".
     */
    private static final String PROCESSES = "Pbg Accounts Purchase Exchange Processes/";

    /**
     * Every controller that start builds, in order, so tearDown can destroy all of them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * The screens are closed so that their broadcast receivers (kept by the broadcast manager,
     * which outlives a test) do not reach into the next test.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Only the details screen has these two receivers; the test unregisters them through
            // the screen's own fields before destroying it.
            if (controller.get() instanceof PbgAccountStoreDetailsActivity) {
                PbgAccountStoreDetailsActivity details = (PbgAccountStoreDetailsActivity) controller.get();
                LocalBroadcastManager.getInstance(details).unregisterReceiver(details.selectionsReceiver);
                LocalBroadcastManager.getInstance(details).unregisterReceiver(details.mentionPopupSelectionReceiver);
            }
            // Destroy runs for every started screen, including ones that are already finishing.
            controller.destroy();
        }
    }

    /**
     * Builds the screen and runs it up to resumed, records the controller for tearDown, then idles
     * so that database callbacks started during setup reach the screen before it is returned.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        TestSupport.idle();
        return controller.get();
    }

    // ---- data, written as registration_screen_2 and sell_account_screen write it ----

    private static void writeAccount(String id, String owner, String mode, String nickname) {
        // A full listing; tests change single children afterwards with write instead of adding
        // parameters here.
        Map<String, Object> acc = new HashMap<>();
        acc.put("pbgAccountDatabaseId", id);
        acc.put("owner", owner);
        acc.put("createdAtSeason", "Season 3");
        acc.put("rpPurchasedSeasons", Arrays.asList("S5", "S7"));
        acc.put("accountLevel", 70);
        acc.put("rpLevel", 100);
        acc.put("rating", "Ace");
        acc.put("pbgAccountId", "5123456789");
        acc.put("pbgAccountNickname", nickname);
        acc.put("weaponsSkins", Arrays.asList("Glacier M416 - Lv.3 Dynamic Snowflakes"));
        acc.put("specialCharacters", Arrays.asList("Sara", "Andy"));
        acc.put("screenshotsUrls", Arrays.asList("file:///shot1.png", "file:///shot2.png"));
        acc.put("accountThumbnailUrl", "file:///thumb.png");
        acc.put("isAccountForSellOrExchange", mode);
        // An exchange-only listing gets an empty price and currency; the other modes get 150 USD.
        acc.put("finalPrice", mode.equals("exchange only") ? "" : "150");
        acc.put("currency", mode.equals("exchange only") ? "" : "USD");
        acc.put("additionalDescription", "Maxed out");
        acc.put("ownerWhatsApp", "+249900000001");
        acc.put("ownerAdditionalContactInfo", "telegram @owner");
        acc.put("confirmationStatus", "confirmed");
        acc.put("publishDate", "01/12/26");
        // Stored as the text "false"; tests set it to the text "true" to mark the listing as taken
        // by another buyer.
        acc.put("isSomeoneCurrentlyBuyingOrExchangingThisAccount", "false");
        write("Pbg Accounts/" + id, acc);
    }

    /** Opens the details screen as a store item tap does. */
    private PbgAccountStoreDetailsActivity openDetails(String id) {
        // An explicit intent carrying the owner and listing ids, as the store's item tap sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PbgAccountStoreDetailsActivity.class);
        intent.putExtra("pbgAccountOwnerId", OWNER);
        intent.putExtra("pbgAccountDatabaseId", id);
        return start(PbgAccountStoreDetailsActivity.class, intent);
    }

    // ---- 1. details ----

    @Test
    public void detailsShowTheAccountAndCopyAndChat() {
        // Signed in as a user other than OWNER, so the screen treats the viewer as a possible
        // buyer.
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "+249900000002");
        writeAccount("acc1", OWNER, "sell only", "KingSlayer");

        PbgAccountStoreDetailsActivity a = openDetails("acc1");

        assertEquals("KingSlayer", text(a, R.id.nickname));
        // Price and currency are joined by two spaces.
        assertEquals("150  USD", text(a, R.id.store_item_price_txt_view));
        assertEquals("Season 3", text(a, R.id.creation_season_txt_view));
        assertEquals("5123456789", text(a, R.id.pbg_account_id_txt_view));
        assertEquals("70", text(a, R.id.acc_lvl_txt_view));
        assertEquals("100", text(a, R.id.rp_lvl_txt_view));
        assertEquals("Ace", text(a, R.id.rating_txt_view));
        // The list of seasons is shown joined with ", ".
        assertEquals("S5, S7", text(a, R.id.elite_rp_seasons_txt_view));
        assertEquals("theOwner", text(a, R.id.pbg_account_owner_username));
        // Carousel sizes match the seeded lists: two screenshots, one skin and two characters.
        assertEquals(2, ((CarouselView) a.findViewById(R.id.screenshots_carousel)).getAdapter().getItemCount());
        assertEquals(1, ((CarouselView) a.findViewById(R.id.weapons_skins_carousel)).getAdapter().getItemCount());
        assertEquals(2, ((CarouselView) a.findViewById(R.id.special_characters_carousel)).getAdapter().getItemCount());

        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copy button replaces the clipboard's primary clip, so each assertion sees only the
        // latest copy.
        a.findViewById(R.id.id_copy).performClick();
        assertEquals("5123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.description_copy).performClick();
        assertEquals("Maxed out", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.contact_info_copy).performClick();
        assertEquals("telegram @owner", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.chat_txt_btn).performClick();
        // The chat link is built from the listing's ownerWhatsApp, which wins over the WhatsApp
        // number in the owner's profile.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/+249900000001", chat.getDataString());
    }

    @Test
    public void interestAndCommentsWorkOnTheDetailsScreen() {
        String uid = TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        TestSupport.writeUser("friendUid", "friend", "+249900000008", "");
        writeAccount("acc1", OWNER, "both", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");

        // The first click stores true under Interests/acc1/<uid>, tags the star and shows a count
        // of 1; the second click removes the entry, and with its only child gone the whole acc1
        // node reads null.
        a.findViewById(R.id.interest_relative_layout).performClick();
        TestSupport.idle();
        assertEquals(true, TestSupport.valueAt("Interests/acc1/" + uid));
        assertEquals("interested", a.findViewById(R.id.interested_star).getTag());
        assertEquals("1", text(a, R.id.interests_counter_txt));
        a.findViewById(R.id.interest_relative_layout).performClick();
        TestSupport.idle();
        assertNull(TestSupport.valueAt("Interests/acc1"));

        a.findViewById(R.id.comment_relative_layout).performClick();
        // The comments open in a PopupWindow, found through the application's shadow rather than
        // through the activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View popupView = popup.getContentView();
        EditText field = popupView.findViewById(R.id.write_comment_edit_txt);
        field.setText("Nice account @f");
        mention(field, "r");
        // "@f" plus the typed "r" is replaced by " @friend ", spaces included, so a double space
        // follows "account".
        assertEquals("Nice account  @friend ", field.getText().toString());
        popupView.findViewById(R.id.comment_btn).performClick();
        TestSupport.idle();

        // The node was empty before, so its first child is the comment just sent.
        String commentId = TestSupport.childKeys("Comments/acc1").get(0);
        assertTrue(((String) TestSupport.valueAt("Comments/acc1/" + commentId + "/comment")).contains("Nice account"));
        assertEquals(uid, TestSupport.valueAt("Comments/acc1/" + commentId + "/userId"));
        // The counter text is the count, a space and the localized word for comments.
        assertEquals("1 " + a.getString(R.string.comments), ((TextView) popupView.findViewById(R.id.no_of_comments_txt)).getText().toString());
        // The owner gets a "comment" notification and the mentioned user a separate "mention" one,
        // each under their own uid and the listing id.
        String notificationId = TestSupport.childKeys("Notifications/" + OWNER + "/acc1").get(0);
        assertEquals("comment", TestSupport.valueAt("Notifications/" + OWNER + "/acc1/" + notificationId + "/type"));
        String mentionId = TestSupport.childKeys("Notifications/friendUid/acc1").get(0);
        assertEquals("mention", TestSupport.valueAt("Notifications/friendUid/acc1/" + mentionId + "/type"));
    }

    @Test
    public void detailsShowWhenTheOwnersUserRecordIsMissing() {
        // No writeUser for OWNER: the listing must show even though the owner's user record is
        // absent.
        TestSupport.signIn("buyer");
        writeAccount("acc1", OWNER, "sell only", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        assertEquals("KingSlayer", text(a, R.id.nickname));
    }

    @Test
    public void theOwnersProfileWhatsAppIsOfferedWhenTheListingHasNone() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "+249900000002");
        writeAccount("acc1", OWNER, "sell only", "KingSlayer");
        // Overrides one child after the full write, so the listing has no WhatsApp number and the
        // profile's number is used both for display and for the chat link.
        write("Pbg Accounts/acc1/ownerWhatsApp", "");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");

        assertEquals(View.VISIBLE, a.findViewById(R.id.whatsapp_layout).getVisibility());
        assertEquals("+249900000002", text(a, R.id.seller_whatsapp_text_view));
        a.findViewById(R.id.chat_txt_btn).performClick();
        assertEquals("https://wa.me/+249900000002", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void aUserMentionedAtTheStartOfACommentIsNotified() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        TestSupport.writeUser("friendUid", "friend", "+249900000008", "");
        writeAccount("acc1", OWNER, "both", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        View popupView = openComments(a);
        EditText field = popupView.findViewById(R.id.write_comment_edit_txt);
        // The mention sits at the very start of the text, with no word before the '@'.
        field.setText("@f");
        mention(field, "r");
        popupView.findViewById(R.id.comment_btn).performClick();
        TestSupport.idle();

        assertEquals(1, TestSupport.childKeys("Notifications/friendUid/acc1").size());
    }

    @Test
    public void editingTheSecondOfTwoMentionsKeepsTheFirst() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        TestSupport.writeUser("friendUid", "friend", "+249900000008", "");
        TestSupport.writeUser("otterUid", "otter", "+249900000007", "");
        writeAccount("acc1", OWNER, "both", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        View popupView = openComments(a);
        EditText field = popupView.findViewById(R.id.write_comment_edit_txt);
        field.setText("Hi @f");
        mention(field, "r");
        field.getText().append("and @o");
        mention(field, "t");
        // The caret goes three characters into "@otter", after "@ot", and the inserted x turns it
        // into "@otxter", which breaks that mention; the send then notifies only friend.
        field.setSelection(field.getText().toString().indexOf("@otter") + 3);
        field.getText().insert(field.getSelectionStart(), "x");
        popupView.findViewById(R.id.comment_btn).performClick();
        TestSupport.idle();

        assertEquals(1, TestSupport.childKeys("Notifications/friendUid/acc1").size());
        assertTrue(TestSupport.childKeys("Notifications/otterUid/acc1").isEmpty());
    }

    /** Opens the comments popup of the details screen and gives its content view. */
    private static View openComments(PbgAccountStoreDetailsActivity a) {
        a.findViewById(R.id.comment_relative_layout).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Types the last letter of an '@' word at the end of the comment and picks the first user offered. */
    private static void mention(EditText field, String letter) {
        // The caret is moved to the end first, so the appended letter lands at the caret where the
        // '@' word is being typed.
        field.setSelection(field.length());
        field.getText().append(letter);
        // Rows exist only after a layout pass, so the suggestion list is laid out before its first
        // holder is clicked.
        layOut(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.users_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
    }

    @Test
    public void aCommentTypedWhileTheAccountChangesIsSentAsTyped() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        writeAccount("acc1", OWNER, "sell only", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        View popupView = openComments(a);
        ((EditText) popupView.findViewById(R.id.write_comment_edit_txt)).setText("Still for sale?");

        // The listing changes while the popup is open; the comment must still be stored with the
        // text as typed.
        write("Pbg Accounts/acc1/isSomeoneCurrentlyBuyingOrExchangingThisAccount", "true");
        popupView.findViewById(R.id.comment_btn).performClick();
        TestSupport.idle();

        String commentId = TestSupport.childKeys("Comments/acc1").get(0);
        assertTrue(((String) TestSupport.valueAt("Comments/acc1/" + commentId + "/comment")).contains("Still for sale?"));
    }

    @Test
    public void showCommentsOpensTheCommentsAndNoExtrasGoesBackToMain() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        writeAccount("acc1", OWNER, "sell only", "KingSlayer");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PbgAccountStoreDetailsActivity.class);
        intent.putExtra("pbgAccountDatabaseId", "acc1");
        // The "show" value opens the comments popup at start without a click; no owner extra is
        // given in this intent.
        intent.putExtra("showComments", "show");
        start(PbgAccountStoreDetailsActivity.class, intent);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // A null intent makes the screen start MainActivity and finish.
        PbgAccountStoreDetailsActivity bare = start(PbgAccountStoreDetailsActivity.class, null);
        assertEquals(MainActivity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bare.isFinishing());
    }

    // ---- 2. buy ----

    /** The buyer's details screen: ticks the owner-contact box and taps the mediator button. */
    private Intent buyIntentFromDetails(String id) {
        PbgAccountStoreDetailsActivity a = openDetails(id);
        Button buy = a.findViewById(R.id.buy_through_mediator_btn);
        // The button starts disabled, and only ticking the owner-contact box enables it.
        assertFalse(buy.isEnabled());
        ((CheckBox) a.findViewById(R.id.owner_contact_confirm_chkbx)).setChecked(true);
        assertTrue(buy.isEnabled());
        buy.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void tickingTheOwnerContactBoxLetsTheBuyerOpenTheMediatorPurchase() {
        String uid = TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        writeAccount("acc1", OWNER, "both", "KingSlayer");

        Intent buy = buyIntentFromDetails("acc1");

        assertEquals(PasMediatorBuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("acc1", buy.getStringExtra("desiredPbgMobileAccountDatabaseId"));
        assertEquals("both", buy.getStringExtra("isDesiredPbgMobileAccountForSellOrExchangeOrBoth"));
        assertEquals(OWNER, buy.getStringExtra("ownerId"));
        // buyerId is the signed-in uid and ownerId the listing's owner.
        assertEquals(uid, buy.getStringExtra("buyerId"));
    }

    @Test
    public void theOwnerSeesNoBuySection() {
        String uid = TestSupport.signIn("owner");
        writeAccount("acc1", uid, "sell only", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        // The signed-in uid is the listing's owner, so the buy layout is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.buy_layout).getVisibility());
    }

    // ---- 3. exchange ----

    /** Ticks the box on the details screen and waits for the user's own accounts to be listed. */
    private static RecyclerView tickForExchange(PbgAccountStoreDetailsActivity a) {
        ((CheckBox) a.findViewById(R.id.owner_contact_confirm_chkbx)).setChecked(true);
        // Three seconds of simulated time let the query for the user's own accounts fill the list.
        TestSupport.idleFor(3);
        return a.findViewById(R.id.offered_accounts_recycler);
    }

    private Intent exchangeIntentFromDetails(PbgAccountStoreDetailsActivity a) {
        RecyclerView offered = tickForExchange(a);
        assertEquals(View.VISIBLE, offered.getVisibility());
        // The helper expects exactly one offered account, so callers seed one confirmed account of
        // the signed-in user.
        assertEquals(1, offered.getAdapter().getItemCount());
        layOut(offered);
        Button exchange = a.findViewById(R.id.buy_through_mediator_btn);
        // The button stays disabled until the radio button of an offered account is clicked.
        assertFalse(exchange.isEnabled());
        offered.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.offered_account_select_radio_btn).performClick();
        TestSupport.idle();
        assertTrue(exchange.isEnabled());
        exchange.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void choosingOneOfTheUsersAccountsOpensTheMediatorExchange() {
        String uid = TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        writeAccount("acc1", OWNER, "exchange only", "KingSlayer");
        writeAccount("mine", uid, "sell only", "MyAccount");
        writeAccount("mineUnconfirmed", uid, "sell only", "Pending");
        // Changed after the full write, so this own account must not be offered and the count of
        // one in the helper holds.
        write("Pbg Accounts/mineUnconfirmed/confirmationStatus", "unconfirmed");

        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        // An exchange-only listing shows a label in place of a price.
        assertEquals(a.getString(R.string.for_exchange_only), text(a, R.id.store_item_price_txt_view));
        Intent exchange = exchangeIntentFromDetails(a);

        assertEquals(PasMediatorExchangeActivity.class.getName(), exchange.getComponent().getClassName());
        assertEquals("acc1", exchange.getStringExtra("desiredPbgMobileAccountDatabaseId"));
        assertEquals("mine", exchange.getStringExtra("offeredPbgMobileAccountDatabaseId"));
        assertEquals(OWNER, exchange.getStringExtra("ownerId"));
        assertEquals(uid, exchange.getStringExtra("buyerId"));
    }

    @Test
    public void aUserWithoutAccountsIsOfferedToAddOneWhenExchangingOnABothListing() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        writeAccount("acc1", OWNER, "both", "KingSlayer");
        PbgAccountStoreDetailsActivity a = openDetails("acc1");
        ((RadioButton) a.findViewById(R.id.exchange_radio_btn)).setChecked(true);
        assertEquals(a.getString(R.string.exchange_through_mediator), text(a, R.id.buy_through_mediator_btn));

        tickForExchange(a);

        // With no own accounts, ticking the box shows a dialog offering to add one, and its
        // positive button opens sell_account_screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogShows(dialog, a.getString(R.string.you_can_add_account)));
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(sell_account_screen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Casts to the androidx AlertDialog, so it only works for dialogs of that class; the idle lets
     * the click's writes and callbacks land.
     */
    private static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        TestSupport.idle();
    }

    /** Lays a list out so that its rows exist. */
    private static RecyclerView layOut(RecyclerView list) {
        // Exactly 1000 px wide and at most 2000 px high, then laid out at the measured height,
        // which gives the first rows room to be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list;
    }

    private static boolean dialogShows(Dialog dialog, String wanted) {
        // True only if the dialog is showing and some TextView in its window holds exactly this
        // text.
        return dialog.isShowing() && viewShows(dialog.getWindow().getDecorView(), wanted);
    }

    /**
     * A depth-first search over the view tree; a match needs the whole text, not a substring.
     */
    private static boolean viewShows(View view, String wanted) {
        if (view instanceof TextView && wanted.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (viewShows(((ViewGroup) view).getChildAt(i), wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- 4. mediator purchase ----

    /** Fills the purchase form and starts it, then lets both 5 s checks run. */
    private static void startPurchase(PasMediatorBuyActivity m, String method, boolean confirm) {
        ((EditText) m.findViewById(R.id.payment_method_edit_txt)).setText(method);
        ((CheckBox) m.findViewById(R.id.confirm_all_check_box)).setChecked(confirm);
        m.findViewById(R.id.start_purchase_button).performClick();
        awaitInternetCheck(() -> m.isInternetAccess);
        TestSupport.idleFor(5);
        TestSupport.idleFor(5);
    }

    /** Waits for the screen's internet check thread (it answers from the test network stand-in). */
    private static void awaitInternetCheck(BooleanSupplier done) {
        // Polls every 20 ms for up to 500 tries, about ten seconds of real time, then asserts, so
        // a check that never finishes fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Writes the process status as the mediator would. */
    private static void mediatorSets(String accId, String processId, String status) {
        // The screens react to this status child; tests write the statuses in the order a mediator
        // would.
        write(PROCESSES + accId + "/" + processId + "/statusOfTheProcess", status);
    }

    /**
     * Seeds a sell-only listing with an owner profile and goes through the details screen, so the
     * purchase screen gets the same extras a real tap gives it.
     */
    private PasMediatorBuyActivity openPurchase() {
        TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "+249900000002");
        writeAccount("acc1", OWNER, "sell only", "KingSlayer");
        return start(PasMediatorBuyActivity.class, buyIntentFromDetails("acc1"));
    }

    @Test
    public void theMediatorPurchaseRunsUntilTheAccountIsSold() {
        PasMediatorBuyActivity m = openPurchase();
        String buyer = m.getIntent().getStringExtra("buyerId");
        assertEquals(TestSupport.valueAt("PAS Contact Details/mediatorPhone"), text(m, R.id.pas_number_text_view));
        assertEquals("+249912345678", text(m, R.id.buyer_whatsapp_number_text_view));

        // A limit of one process, so once this purchase starts the agent reads as busy.
        write(AGENT_NODE + "/numberOfAllowedSimultaneousPurchaseAndExchangeProcesses", 1);
        startPurchase(m, "Bankak", true);

        // The process id is the only push key under the listing's processes.
        String processId = TestSupport.childKeys(PROCESSES + "acc1").get(0);
        String process = PROCESSES + "acc1/" + processId + "/";
        assertEquals("busy", TestSupport.valueAt(AGENT_NODE + "/isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses"));
        assertEquals("buy", TestSupport.valueAt(process + "processType"));
        assertEquals("theOwner", TestSupport.valueAt(process + "ownerName"));
        assertEquals("buyer", TestSupport.valueAt(process + "buyerName"));
        // The price is saved as display text, price and currency joined by two spaces.
        assertEquals("150  USD", TestSupport.valueAt(process + "pbgAccountFinalPrice"));
        assertEquals("Bankak", TestSupport.valueAt(process + "paymentMethod"));
        // While the purchase runs, the listing's status and busy flag hold these texts.
        assertEquals("inAPurchaseProcess", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
        assertEquals("true", TestSupport.valueAt("Pbg Accounts/acc1/isSomeoneCurrentlyBuyingOrExchangingThisAccount"));
        String notificationId = TestSupport.childKeys("Notifications/" + OWNER + "/acc1").get(0);
        assertEquals("purchase", TestSupport.valueAt("Notifications/" + OWNER + "/acc1/" + notificationId + "/type"));
        assertEquals(buyer, TestSupport.valueAt("Notifications/" + OWNER + "/acc1/" + notificationId + "/notifierId"));

        // confirmedOwner shows the owner check image and the next progress bar; changedCredentials
        // shows a dialog whose positive button records the buyer's money click on the process.
        mediatorSets("acc1", processId, "confirmedOwner");
        assertEquals(View.VISIBLE, m.findViewById(R.id.confirming_owner_image).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.getting_password_progress_bar).getVisibility());
        mediatorSets("acc1", processId, "changedCredentials");
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), m.getString(R.string.credentials_changed)));
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("clicked", TestSupport.valueAt(process + "iSentOwnerMoneyButtonClicked"));
        mediatorSets("acc1", processId, "confirmedMoney");
        assertEquals(View.VISIBLE, m.findViewById(R.id.sending_progress_bar).getVisibility());

        // The last status marks the listing sold, completes the agent's entry for the process and
        // frees the agent; the success dialog's OK is recorded before the screen returns to
        // MainActivity.
        mediatorSets("acc1", processId, "sentNewCredentials");
        assertEquals("sold", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
        assertEquals("completed", TestSupport.valueAt(AGENT_NODE + "/PubgAccountsPurchaseAndExchangeProcesses/" + processId + "/isProcessingCompletedByPasMediator"));
        assertEquals("available", TestSupport.valueAt(AGENT_NODE + "/isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses"));
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), m.getString(R.string.credentials_sent)));
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("clicked", TestSupport.valueAt(process + "successDialogOKButtonClicked"));
        assertEquals(MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewWhatsAppNumberIsSavedOnTheBuyerAndAnInvalidOneShowsItsError() {
        PasMediatorBuyActivity m = openPurchase();
        String buyer = m.getIntent().getStringExtra("buyerId");
        // This button reveals the layout for entering a new number.
        m.findViewById(R.id.whatsapp_number_change_cancel_btn).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.new_whatsapp_layout).getVisibility());
        CountryCodePicker ccp = m.findViewById(R.id.whatsapp_ccp);
        EditText field = m.findViewById(R.id.new_whatsapp_edit_txt);

        // A number too short for the country is refused with an error on the field and nothing is
        // written.
        ccp.setFullNumber("+2499");
        m.findViewById(R.id.whatsapp_update_btn).performClick();
        assertEquals(m.getString(R.string.enter_full_wts), String.valueOf(field.getError()));

        // A full number is saved on the buyer's record and shown, and the input layout is hidden
        // again.
        ccp.setFullNumber("+249911112222");
        m.findViewById(R.id.whatsapp_update_btn).performClick();
        TestSupport.idle();
        assertEquals("+249911112222", TestSupport.valueAt("Users/" + buyer + "/whatsAppNumber"));
        assertEquals("+249911112222", text(m, R.id.buyer_whatsapp_number_text_view));
        assertEquals(View.GONE, m.findViewById(R.id.new_whatsapp_layout).getVisibility());
    }

    @Test
    public void aPurchaseIsRefusedWithoutItsDetailsOrAnAvailableAgentOrAFreeAccount() {
        PasMediatorBuyActivity m = openPurchase();
        // Five refused starts run one after another on the same screen: empty payment method,
        // unticked confirmation, agent unavailable, agent busy, and a listing already being
        // bought.
        startPurchase(m, "", true);
        assertEquals(m.getString(R.string.empty_field), String.valueOf(((EditText) m.findViewById(R.id.payment_method_edit_txt)).getError()));
        startPurchase(m, "Bankak", false);
        assertEquals(m.getString(R.string.confirm_all_above), String.valueOf(((CheckBox) m.findViewById(R.id.confirm_all_check_box)).getError()));

        write(AGENT_NODE + "/isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "unavailable");
        startPurchase(m, "Bankak", true);
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), m.getString(R.string.pas_agents_unavailable_try_later)));
        write(AGENT_NODE + "/isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "busy");
        startPurchase(m, "Bankak", true);
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), m.getString(R.string.pas_agents_busy_try_later)));
        write(AGENT_NODE + "/isPasAgentAvailableForHandlingPurchaseAndExchangeProcesses", "available");
        write("Pbg Accounts/acc1/isSomeoneCurrentlyBuyingOrExchangingThisAccount", "true");
        startPurchase(m, "Bankak", true);
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), m.getString(R.string.another_user_started_purchase)));

        // None of the refused starts wrote a process or changed the listing's status.
        assertNull(TestSupport.valueAt(PROCESSES + "acc1"));
        assertEquals("confirmed", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
    }

    @Test
    public void anOwnerWhoDoesNotConfirmEndsThePurchaseAndFreesTheAccount() {
        PasMediatorBuyActivity m = openPurchase();
        startPurchase(m, "Bankak", true);
        String processId = TestSupport.childKeys(PROCESSES + "acc1").get(0);
        // The fail message is written before the status, so it is there when the dialog shows.
        write(PROCESSES + "acc1/" + processId + "/failMessage", "The owner did not answer");

        // This status releases the listing: status back to confirmed, busy flag false and the
        // process completed.
        mediatorSets("acc1", processId, "didntConfirmOwner");

        assertEquals("confirmed", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
        assertEquals("false", TestSupport.valueAt("Pbg Accounts/acc1/isSomeoneCurrentlyBuyingOrExchangingThisAccount"));
        assertEquals("completed", TestSupport.valueAt(PROCESSES + "acc1/" + processId + "/isProcessingCompletedByPasMediator"));
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), "The owner did not answer"));
        // The screen goes back to MainActivity only once this child is written.
        write(PROCESSES + "acc1/" + processId + "/sendTheUserBackToMainActivity", "send");
        assertEquals(MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMoneySentButtonDoesNotBringItsDialogBack() {
        PasMediatorBuyActivity m = openPurchase();
        startPurchase(m, "Bankak", true);
        String processId = TestSupport.childKeys(PROCESSES + "acc1").get(0);
        mediatorSets("acc1", processId, "changedCredentials");
        // The click writes to the process node; that change must not open the dialog again.
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- 5. mediator exchange ----

    private PasMediatorExchangeActivity openExchange() {
        // Seeds an exchange-only listing and one own account, "mine", so exchangeIntentFromDetails
        // finds exactly one account to offer.
        String uid = TestSupport.signIn("buyer");
        TestSupport.writeUser(OWNER, "theOwner", "+249900000009", "");
        writeAccount("acc1", OWNER, "exchange only", "KingSlayer");
        writeAccount("mine", uid, "sell only", "MyAccount");
        return start(PasMediatorExchangeActivity.class, exchangeIntentFromDetails(openDetails("acc1")));
    }

    /**
     * A zero id skips that radio group and leaves it unchecked; the confirmation box is ticked on
     * every call.
     */
    private static void startExchange(PasMediatorExchangeActivity m, int paymentChoice, int whoPays, String method) {
        if (paymentChoice != 0) {
            ((RadioButton) m.findViewById(paymentChoice)).setChecked(true);
        }
        if (whoPays != 0) {
            ((RadioButton) m.findViewById(whoPays)).setChecked(true);
        }
        ((EditText) m.findViewById(R.id.payment_method_edit_txt)).setText(method);
        ((CheckBox) m.findViewById(R.id.confirm_all_check_box)).setChecked(true);
        m.findViewById(R.id.start_exchange_button).performClick();
        awaitInternetCheck(() -> m.isInternetAccess);
        TestSupport.idleFor(5);
        TestSupport.idleFor(5);
    }

    @Test
    public void theMediatorExchangeRunsUntilBothAccountsAreExchanged() {
        PasMediatorExchangeActivity m = openExchange();
        // No payment: the payer choice is left unset and the method empty.
        startExchange(m, R.id.no_payment_radio_btn, 0, "");

        String processId = TestSupport.childKeys(PROCESSES + "acc1").get(0);
        String process = PROCESSES + "acc1/" + processId + "/";
        assertEquals("exchange", TestSupport.valueAt(process + "processType"));
        assertEquals("mine", TestSupport.valueAt(process + "offeredPbgAccountDatabaseId"));
        assertEquals("no", TestSupport.valueAt(process + "isThereAnyPaymentInvolved"));
        // Both accounts, the listing and the offered one, enter the exchange status.
        assertEquals("inAnExchangeProcess", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
        assertEquals("inAnExchangeProcess", TestSupport.valueAt("Pbg Accounts/mine/confirmationStatus"));
        String notificationId = TestSupport.childKeys("Notifications/" + OWNER + "/acc1").get(0);
        assertEquals("exchange", TestSupport.valueAt("Notifications/" + OWNER + "/acc1/" + notificationId + "/type"));

        mediatorSets("acc1", processId, "confirmedOwner");
        assertEquals(View.VISIBLE, m.findViewById(R.id.getting_credentials_progress_bar).getVisibility());
        mediatorSets("acc1", processId, "gotCredentials");
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("clicked", TestSupport.valueAt(process + "iSentMediatorCredentialsButtonClicked"));

        mediatorSets("acc1", processId, "sentNewCredentials");
        // Both accounts end as exchanged.
        assertEquals("exchanged", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
        assertEquals("exchanged", TestSupport.valueAt("Pbg Accounts/mine/confirmationStatus"));
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), m.getString(R.string.credentials_sent)));
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCredentialsSentButtonDoesNotBringItsDialogBack() {
        PasMediatorExchangeActivity m = openExchange();
        startExchange(m, R.id.no_payment_radio_btn, 0, "");
        String processId = TestSupport.childKeys(PROCESSES + "acc1").get(0);
        mediatorSets("acc1", processId, "gotCredentials");
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anExchangeNeedsItsPaymentChoicesAndRecordsWhoPays() {
        PasMediatorExchangeActivity m = openExchange();
        // Without a payment choice, then with yes but no payer, then with a payer but no method,
        // the exchange is refused each time and no process is written.
        startExchange(m, 0, 0, "");
        startExchange(m, R.id.yes_payment_radio_btn, 0, "");
        // Choosing yes reveals the group that asks who pays.
        assertEquals(View.VISIBLE, m.findViewById(R.id.which_one_will_pay_radio_group).getVisibility());
        startExchange(m, R.id.yes_payment_radio_btn, R.id.i_will_pay_radio_btn, "");
        // When the user pays, the layout for confirming that the owner received the money shows
        // and the owner-sending layout hides.
        assertEquals(View.VISIBLE, m.findViewById(R.id.confirming_owner_received_money_layout).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.owner_sending_money_layout).getVisibility());
        assertEquals(m.getString(R.string.empty_field), String.valueOf(((EditText) m.findViewById(R.id.payment_method_edit_txt)).getError()));
        assertNull(TestSupport.valueAt(PROCESSES + "acc1"));

        // When the owner pays the two layouts swap, and the process records "owner" and the
        // method.
        startExchange(m, R.id.yes_payment_radio_btn, R.id.owner_will_pay_radio_btn, "Bankak");
        assertEquals(View.GONE, m.findViewById(R.id.confirming_owner_received_money_layout).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.owner_sending_money_layout).getVisibility());
        String processId = TestSupport.childKeys(PROCESSES + "acc1").get(0);
        String process = PROCESSES + "acc1/" + processId + "/";
        assertEquals("owner", TestSupport.valueAt(process + "whoIsGoingToPay"));
        assertEquals("Bankak", TestSupport.valueAt(process + "paymentMethod"));

        // sentMoney asks whether the owner's money arrived; the positive button records "received"
        // on the process.
        mediatorSets("acc1", processId, "sentMoney");
        clickButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("received", TestSupport.valueAt(process + "didTheUserReceiveTheMoneyFromTheOwner"));
    }
}
