/*
 * Robolectric tests that drive MainActivity's store, search, comments, notifications and system
 * messages tabs. Each test seeds data by writing maps to database paths with put, account and
 * notification, then signs a user in or stays a guest, and starts the activity with startMain. It
 * then acts through performClick, long clicks and typed text, lets work run with TestSupport.idle
 * or frames, and asserts on views, adapter lists or values read back with TestSupport.valueAt and
 * childKeys. The row helpers find a row by its database id in the adapter's list and scroll it
 * into view, because RecyclerView only creates holders for laid-out positions.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.solvilix.android.pbgaccountsstorepas.Adapter.CommentAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.MentionPbgAccountAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.MentionUserAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.NotificationAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PasSystemMessageAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PbgMobileAccountSearchAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PbgMobileAccountStoreAdapter;
import com.solvilix.android.pbgaccountsstorepas.Model.Notification;
import com.solvilix.android.pbgaccountsstorepas.Model.PbgMobileAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The store, search, comments, notifications and system messages tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoreTabsTest {

    /**
     * The uid written as the owner of most seeded accounts. writeUser stores a user record under
     * it, so store rows can resolve an owner username.
     */
    private static final String OWNER = "owner-uid";

    @Before
    public void setUp() {
        // JUnit runs this before every test method, so each test starts from whatever state
        // TestSupport.setUp prepares.
        TestSupport.setUp();
    }

    // ---- data written through the database stand-in ----

    private static void put(String path, Object... keysAndValues) {
        // keysAndValues alternate key and value, so an odd count fails with
        // ArrayIndexOutOfBoundsException at i + 1, and a non-String key fails the cast. A later
        // duplicate key overwrites the earlier one because HashMap.put replaces it. For example
        // ("commentId", "c1", "comment", "Great account") gives {commentId=c1, comment=Great
        // account}.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // setValue writes the whole map as the node at path. The idle call after it lets the app's
        // listeners see the write before the test goes on.
        FirebaseDatabase.getInstance().getReference(path).setValue(map);
        TestSupport.idle();
    }

    /**
     * The defaults describe a listing for sale at 50 USD. The extra pairs in more come after the
     * defaults, so put applies them last and a repeated key replaces its default value. Search
     * tests use this to add weaponsSkins and specialCharacters lists.
     */
    private static void account(String id, String owner, String nickname, String status, String pbgAccountId, Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("pbgAccountDatabaseId", id, "owner", owner,
                "pbgAccountNickname", nickname, "pbgAccountId", pbgAccountId, "confirmationStatus", status,
                "isAccountForSellOrExchange", "sell only", "finalPrice", "50", "currency", "USD",
                "publishDate", "Day: 01/12/26 - Hour: 10:00:00 AM", "accountLevel", 60, "rating", "Crown"));
        fields.addAll(Arrays.asList(more));
        // The id is both the last path segment and the pbgAccountDatabaseId field, which is what
        // ids() later reads to find an account's position.
        put("Pbg Accounts/" + id, fields.toArray());
    }

    private static void notification(String receiver, String accountId, String id, String type, String text) {
        // The notifier is always "carl-uid" and every notification starts as "not read" and "not
        // clicked". The type field decides which text the notifications tab shows, and the tests
        // check "comment", "mention" and "purchase".
        put("Notifications/" + receiver + "/" + accountId + "/" + id, "notificationTime", "01/12/26 - 10:00 AM",
                "notifierId", "carl-uid", "receiverId", receiver, "notificationId", id, "pbgAccountDatabaseId", accountId,
                "notificationText", text, "type", type, "isNotificationClicked", "not clicked", "status", "not read");
    }

    // ---- the app's screens ----

    private static MainActivity startMain() {
        // setup() moves the activity through create, start and resume. idleFor(6) then lets
        // startup work run before any view or adapter is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        TestSupport.idleFor(6);
        return main;
    }

    /** Runs the looper for a second of frames: layouts, smooth scrolls and popups. */
    private static void frames() {
        // On the paused main looper this runs every task posted or delayed within the next second,
        // which covers layout passes, smooth scrolls and popup display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static RecyclerView storeList(MainActivity main) {
        // Requires storeFragment's view to exist. getView() returns null before the fragment has
        // created its view, and this call would then throw.
        return main.storeFragment.getView().findViewById(R.id.pas_store_accounts_recycler_view);
    }

    private static PbgMobileAccountStoreAdapter store(MainActivity main) {
        return (PbgMobileAccountStoreAdapter) storeList(main).getAdapter();
    }

    /**
     * Keeps the list order, so tests can compare the exact order of accounts an adapter holds.
     */
    private static List<String> ids(List<PbgMobileAccount> accounts) {
        List<String> ids = new ArrayList<>();
        for (PbgMobileAccount account : accounts) {
            ids.add(account.getPbgAccountDatabaseId());
        }
        return ids;
    }

    /** The store row of an account, scrolled into view. */
    private static PbgMobileAccountStoreAdapter.ViewHolder row(MainActivity main, String id) {
        // The position comes from the adapter's own list. The row is therefore found by database
        // id, not by where it happens to sit on screen.
        int position = ids(store(main).mPbgMobileAccounts).indexOf(id);
        // scrollToPosition only requests a scroll. frames() lets the layout pass run, because
        // until then findViewHolderForAdapterPosition can return null for a position that was off
        // screen.
        storeList(main).scrollToPosition(position);
        frames();
        return (PbgMobileAccountStoreAdapter.ViewHolder) storeList(main).findViewHolderForAdapterPosition(position);
    }

    private static boolean isShown(RecyclerView list, int position) {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Both ends are inclusive, and the layout manager's first and last visible positions also
        // count partly visible rows. With first 0 and last 1, position 1 is shown and position 2
        // is not.
        return layout.findFirstVisibleItemPosition() <= position && position <= layout.findLastVisibleItemPosition();
    }

    /** Types text at the cursor, one key at a time. */
    private static void type(EditText edit, String text) {
        // Each character is inserted separately, so text watchers fire once per key, as they would
        // when typing. Typing "@ma" is seen as "@", then "@m", then "@ma".
        for (char c : text.toCharArray()) {
            // Inserting at the cursor pushes the cursor after the new character, so the characters
            // keep their order. Math.max turns a selection start of -1, meaning no cursor, into
            // position 0.
            edit.getText().insert(Math.max(0, edit.getSelectionStart()), String.valueOf(c));
        }
        TestSupport.idle();
    }

    private static void send(PbgMobileAccountStoreAdapter store) {
        View sendButton = store.commentsPopup.getContentView().findViewById(R.id.comment_btn);
        // The enabled check comes before the click, so the test fails on a disabled send button
        // instead of relying on what performClick does with one.
        assertTrue(sendButton.isEnabled());
        sendButton.performClick();
        TestSupport.idle();
    }

    /** Picks the first user that the mention popup offers. */
    private static void pickFirstUser() {
        RecyclerView users = latestPopup().getContentView().findViewById(R.id.users_recycler);
        // frames() runs after the popup is found and before its rows are read, so the user list
        // has been laid out and position 0 has a holder.
        frames();
        users.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
    }

    private static PopupWindow latestPopup() {
        // This is the most recently shown popup in the application. Callers rely on the mention
        // list or comment prompt being the last popup opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> highlights(CharSequence text) {
        // The cast requires spanned text. A plain String with no highlight would fail here with
        // ClassCastException.
        Spanned spanned = (Spanned) text;
        List<String> out = new ArrayList<>();
        for (BackgroundColorSpan span : spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class)) {
            // Collects the characters under each BackgroundColorSpan with their original case.
            // Searching "max" in "MaxSniper" yields ["Max"].
            out.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
        }
        return out;
    }

    /** The single notification under Notifications/receiver/accountId. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyNotification(String receiver, String accountId) {
        Map<String, Object> group = (Map<String, Object>) TestSupport.valueAt("Notifications/" + receiver + "/" + accountId);
        // Fails unless exactly one notification sits under receiver/accountId. This catches both a
        // missing notification and a duplicate one.
        assertEquals(1, group.size());
        return (Map<String, Object>) group.values().iterator().next();
    }

    // ---- 1. store tab ----

    @Test
    public void storeListsConfirmedSoldAndExchangedAccountsWithTheSoldOverlayAndScrollsToTheEnds() {
        // Five accounts with five statuses. Only confirmed, sold and exchanged listings appear, so
        // the counter reads 3 and a4 (unconfirmed) and a5 (inAPurchaseProcess) stay hidden.
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        account("a2", OWNER, "Bravo", "sold", "5100002");
        account("a3", OWNER, "Charlie", "exchanged", "5100003");
        account("a4", OWNER, "Delta", "unconfirmed", "5100004");
        account("a5", OWNER, "Echo", "inAPurchaseProcess", "5100005");
        MainActivity main = startMain();

        // The counter text is the available_accounts string, a space, and the number of listed
        // accounts.
        assertEquals(main.getString(R.string.available_accounts) + " 3", text(main.storeFragment.getView(), R.id.accounts_counter));
        assertEquals(Arrays.asList("a1", "a2", "a3"), ids(store(main).mPbgMobileAccounts));
        PbgMobileAccountStoreAdapter.ViewHolder confirmed = row(main, "a1");
        // A confirmed row has no foreground overlay and an enabled details button. Sold and
        // exchanged rows get the sold_trans_4 overlay and a disabled button.
        assertNull(confirmed.carouselLayout.getForeground());
        assertTrue(confirmed.pbgAccountStoreDetailsBtn.isEnabled());
        for (String id : Arrays.asList("a2", "a3")) {
            PbgMobileAccountStoreAdapter.ViewHolder sold = row(main, id);
            assertEquals(R.drawable.sold_trans_4, shadowOf(sold.carouselLayout.getForeground()).getCreatedFromResId());
            assertFalse(sold.pbgAccountStoreDetailsBtn.isEnabled());
        }

        RecyclerView list = storeList(main);
        View bottomArrow = main.storeFragment.getView().findViewById(R.id.bottom_most_scroll_arrow);
        // The first press on the bottom arrow comes before any check. After that the checks pair
        // each arrow with the end of the list it brings into view.
        bottomArrow.performClick();
        frames();
        main.storeFragment.getView().findViewById(R.id.topmost_scroll_arrow).performClick();
        frames();
        // After the topmost_scroll_arrow click, the last position (2) is in view and position 0 is
        // not. The bottom_most_scroll_arrow click then shows position 0 and not position 2.
        assertTrue(isShown(list, 2));
        assertFalse(isShown(list, 0));
        bottomArrow.performClick();
        frames();
        assertTrue(isShown(list, 0));
        assertFalse(isShown(list, 2));
    }

    // ---- 2. interest ----

    @Test
    public void aTapOnTheStarAddsTheUsersInterestAndASecondTapRemovesIt() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        String uid = TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter.ViewHolder row = row(main, "a1");
        // With no Interests entries for a1, the counter layout starts hidden.
        assertEquals(View.GONE, row.interestsCounterLayout.getVisibility());

        row.interestLayout.performClick();
        TestSupport.idle();
        // The first tap writes true under Interests/a1/<uid>. The row then shows the count "1",
        // the "people interested" line and the "interested" star tag.
        assertEquals(true, TestSupport.valueAt("Interests/a1/" + uid));
        assertEquals("1", row.interestsCounterTxt.getText().toString());
        assertEquals(View.VISIBLE, row.interestsCounterLayout.getVisibility());
        assertEquals("1 " + main.getString(R.string.people_interested_in_buying), row.numberOfInterests.getText().toString());
        assertEquals("interested", row.interestedStar.getTag());

        row.interestLayout.performClick();
        TestSupport.idle();
        // The second tap removes the node, hides the counter again and resets the tag to
        // "interest". The same layout therefore toggles in both directions.
        assertNull(TestSupport.valueAt("Interests/a1/" + uid));
        assertEquals(View.GONE, row.interestsCounterLayout.getVisibility());
        assertEquals("interest", row.interestedStar.getTag());
    }

    @Test
    public void aStoreRowBoundToAnotherAccountShowsOnlyThatAccountsOwnerAndInterests() {
        // "gone-uid" owns a2 but has no user record, so a2 has no username to show.
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        account("a2", "gone-uid", "Bravo", "confirmed", "5100002");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        // One holder is created directly and bound first to a1, then to a2, the way RecyclerView
        // reuses a row during scrolling.
        PbgMobileAccountStoreAdapter.ViewHolder holder = store.onCreateViewHolder(storeList(main), 0);
        store.onBindViewHolder(holder, ids(store.mPbgMobileAccounts).indexOf("a1"));
        TestSupport.idle();
        store.onBindViewHolder(holder, ids(store.mPbgMobileAccounts).indexOf("a2"));
        TestSupport.idle();

        // An empty username proves that a1's owner name did not stay on the reused holder.
        assertEquals("", holder.pbgAccountStoreOwnerUsername.getText().toString());
        // An interest written for a1 after the holder was rebound to a2 must leave it unchanged.
        // The holder still shows a hidden counter and the "interest" tag.
        TestSupport.write("Interests/a1/bob-uid", true);
        assertEquals(View.GONE, holder.interestsCounterLayout.getVisibility());
        assertEquals("interest", holder.interestedStar.getTag());
    }

    // ---- 3. comments ----

    @Test
    public void aCommentWithAPickedMentionIsPostedAndNotifiesTheOwnerAndTheMentionedUser() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        TestSupport.writeUser("mariam-uid", "mariam", "+249900000001", "");
        TestSupport.writeUser("bob-uid", "bob", "+249900000001", "");
        account("a1", OWNER, "MaxSniper", "confirmed", "5123456");
        account("a2", OWNER, "Zed", "confirmed", "7000001");
        // One existing comment by the owner, so the popup opens with a count of 1 before carl
        // posts.
        put("Comments/a1/c1", "commentId", "c1", "comment", "Great account", "userId", OWNER, "pubgAccountDatabaseId", "a1");
        String carl = TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);

        // carl is signed in, so the comment tap opens the popup instead of showing the login
        // toast.
        row(main, "a1").commentLayout.performClick();
        TestSupport.idle();
        assertTrue(store.commentsPopup.isShowing());
        assertEquals("1 " + main.getString(R.string.comments), text(store.commentsPopup.getContentView(), R.id.no_of_comments_txt));
        assertEquals("Great account", store.commentAdapter.commentsList.get(0).getComment());

        // "@ma" opens the mention popup. It lists accounts whose nickname matches, so MaxSniper
        // appears and Zed does not, and users whose name matches, so mariam appears and bob and
        // owner do not.
        type(store.commentEditText, "Hi @ma");
        PopupWindow mentions = latestPopup();
        assertTrue(mentions.isShowing());
        RecyclerView accounts = mentions.getContentView().findViewById(R.id.pubg_accounts_recycler);
        RecyclerView users = mentions.getContentView().findViewById(R.id.users_recycler);
        assertEquals(Collections.singletonList("a1"), ids(((MentionPbgAccountAdapter) accounts.getAdapter()).mPbgAccounts));
        assertEquals(1, users.getAdapter().getItemCount());
        assertEquals("mariam", ((MentionUserAdapter) users.getAdapter()).mUsers.get(0).getUsername());
        frames();
        users.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
        // The exact text records how a picked mention is written in: an extra space before
        // "@mariam" and one after it, so typing can go on after the mention.
        assertEquals("Hi  @mariam ", store.commentEditText.getText().toString());
        assertFalse(mentions.isShowing());

        send(store);
        // carl's comment adds a second child under Comments/a1.
        assertEquals(2, TestSupport.childKeys("Comments/a1").size());
        // The owner gets one "comment" notification with carl as notifier and the account nickname
        // as text. mariam gets one "mention" notification for a1.
        Map<String, Object> toOwner = onlyNotification(OWNER, "a1");
        assertEquals("comment", toOwner.get("type"));
        assertEquals(carl, toOwner.get("notifierId"));
        assertEquals("MaxSniper", toOwner.get("notificationText"));
        assertEquals("mention", onlyNotification("mariam-uid", "a1").get("type"));
        // Only mariam-uid and owner-uid hold notifications in this order, so carl, the commenter,
        // is not notified.
        assertEquals(Arrays.asList("mariam-uid", OWNER), TestSupport.childKeys("Notifications"));
    }

    @Test
    public void aUserMentionedAtTheStartOfACommentIsNotified() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        TestSupport.writeUser("mariam-uid", "mariam", "+249900000001", "");
        account("a1", OWNER, "MaxSniper", "confirmed", "5123456");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        row(main, "a1").commentLayout.performClick();
        TestSupport.idle();

        // A mention with no text before the "@" must still open the mention list and notify the
        // picked user.
        type(store.commentEditText, "@ma");
        pickFirstUser();
        send(store);
        assertEquals("mention", onlyNotification("mariam-uid", "a1").get("type"));
    }

    @Test
    public void anEditInsideOneMentionKeepsTheOtherMention() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        TestSupport.writeUser("mariam-uid", "mariam", "+249900000001", "");
        TestSupport.writeUser("bob-uid", "bob", "+249900000001", "");
        account("a1", OWNER, "MaxSniper", "confirmed", "5123456");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        row(main, "a1").commentLayout.performClick();
        TestSupport.idle();
        // After two picks the text holds both mentions, and the cursor is still at the end, so
        // "@bo" is typed after the mariam mention.
        type(store.commentEditText, "Hi @ma");
        pickFirstUser();
        type(store.commentEditText, "@bo");
        pickFirstUser();

        // Puts the cursor three characters into "mariam", so typing "x" makes "marxiam".
        store.commentEditText.setSelection(store.commentEditText.getText().toString().indexOf("mariam") + 3);
        type(store.commentEditText, "x");
        send(store);
        // bob's mention survives the edit and is notified. No node exists under
        // Notifications/mariam-uid, so the edited mention no longer counts.
        assertEquals("mention", onlyNotification("bob-uid", "a1").get("type"));
        assertNull(TestSupport.valueAt("Notifications/mariam-uid"));
    }

    @Test
    public void aMentionRowBoundToAnAccountWithoutNicknameOrIdShowsNeitherOfThePreviousOnes() {
        Context context = RuntimeEnvironment.getApplication();
        PbgMobileAccount named = new PbgMobileAccount();
        named.setPbgAccountNickname("MaxSniper");
        named.setPbgAccountId("5123456");
        // Built without an activity: the second account has no nickname and no id at all.
        MentionPbgAccountAdapter adapter = new MentionPbgAccountAdapter(context, Arrays.asList(named, new PbgMobileAccount()));
        MentionPbgAccountAdapter.ViewHolder holder = adapter.onCreateViewHolder(new LinearLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // Binding the empty account into the holder used for MaxSniper must clear both text views
        // to "" rather than keep the earlier values.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", holder.pubgAccountNicknameTextView.getText().toString());
        assertEquals("", holder.pubgAccountIdTextView.getText().toString());
    }

    @Test
    public void anAccountWithoutANicknameLeavesTheMentionSearchAndTheSearchTabWorking() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "MaxSniper", "confirmed", "5123456");
        // a2 is stored with a null nickname, to check that matching code copes with a listing that
        // has no name.
        account("a2", OWNER, null, "confirmed", "7000001");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        row(main, "a1").commentLayout.performClick();
        TestSupport.idle();

        type(store.commentEditText, "Hi @ma");
        RecyclerView accounts = latestPopup().getContentView().findViewById(R.id.pubg_accounts_recycler);
        // The mention search still returns only a1, so the nameless a2 is skipped rather than
        // matched or causing a failure.
        assertEquals(Collections.singletonList("a1"), ids(((MentionPbgAccountAdapter) accounts.getAdapter()).mPbgAccounts));
        store.dismissCommentsPopup();
        // Navigation child 1 is the search tab. Its counter still reads 2, so the nameless account
        // is listed there.
        main.spaceNavigationView.getChildAt(1).performClick();
        frames();
        assertEquals(main.getString(R.string.available_accounts) + " 2", text(main.searchFragment.getView(), R.id.accounts_counter));
    }

    @Test
    public void aCommentRowBoundToAnotherCommentShowsOnlyItsOwnCommenter() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        put("Comments/a1/c1", "commentId", "c1", "comment", "Great account", "userId", OWNER, "pubgAccountDatabaseId", "a1");
        // c2's author "gone-uid" has no user record, so no username can be found for it.
        put("Comments/a1/c2", "commentId", "c2", "comment", "Still available?", "userId", "gone-uid", "pubgAccountDatabaseId", "a1");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        row(main, "a1").commentLayout.performClick();
        frames();

        CommentAdapter.ViewHolder holder = store.commentAdapter.onCreateViewHolder(store.commentsRecycler, 0);
        store.commentAdapter.onBindViewHolder(holder, 0);
        // The holder is bound to c1 and then to c2. It must show c2's text with an empty username,
        // so neither the owner's name nor a late lookup for c1 shows up on it.
        store.commentAdapter.onBindViewHolder(holder, 1);
        TestSupport.idle();
        assertEquals("Still available?", holder.comment.getText().toString());
        assertEquals("", holder.username.getText().toString());
    }

    @Test
    public void theOwnersOwnCommentNotifiesNobody() {
        // The owner is the signed-in user here and no separate user record is written for them.
        String owner = TestSupport.signIn("owner");
        account("a1", owner, "MaxSniper", "confirmed", "5123456");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);

        row(main, "a1").commentLayout.performClick();
        TestSupport.idle();
        type(store.commentEditText, "Still for sale");
        send(store);

        // The owner's own comment is stored, but no receiver appears under Notifications, so an
        // owner is not notified of their own comment.
        assertEquals(1, TestSupport.childKeys("Comments/a1").size());
        assertEquals(Collections.emptyList(), TestSupport.childKeys("Notifications"));
    }

    @Test
    public void anOpenCommentsPopupKeepsItsAccountsCommentsWhenAnotherAccountIsCommented() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        account("a2", OWNER, "Beta", "confirmed", "5100002");
        put("Comments/a1/c1", "commentId", "c1", "comment", "About Alpha", "userId", OWNER, "pubgAccountDatabaseId", "a1");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        // Binding a2's row first means a2's row exists before a1's popup opens.
        row(main, "a2");
        row(main, "a1").commentLayout.performClick();
        TestSupport.idle();

        // A comment arriving for a2 while a1's popup is open must not enter that popup. Its list
        // keeps only "About Alpha".
        put("Comments/a2/c2", "commentId", "c2", "comment", "About Beta", "userId", "bob-uid", "pubgAccountDatabaseId", "a2");
        assertTrue(store.commentsPopup.isShowing());
        assertEquals(1, store.commentAdapter.commentsList.size());
        assertEquals("About Alpha", store.commentAdapter.commentsList.get(0).getComment());
    }

    @Test
    public void aLongPressCopiesACommentAndOffersItsDeletionToItsAuthorOnly() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        String carl = TestSupport.signIn("carl");
        put("Comments/a1/c1", "commentId", "c1", "comment", "Great account", "userId", OWNER, "pubgAccountDatabaseId", "a1");
        // c2 is carl's own comment, written after signIn so its userId is carl's uid. The later
        // positions assume c1 sits at 0 and c2 at 1.
        put("Comments/a1/c2", "commentId", "c2", "comment", "Still available?", "userId", carl, "pubgAccountDatabaseId", "a1");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter store = store(main);
        row(main, "a1").commentLayout.performClick();
        frames();

        store.commentsRecycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        PopupWindow prompt = latestPopup();
        // The prompt for someone else's comment hides the delete option but still offers copy.
        assertEquals(View.GONE, prompt.getContentView().findViewById(R.id.delete_comment_txt).getVisibility());
        prompt.getContentView().findViewById(R.id.copy_comment_txt).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the comment text on the system clipboard and closes the prompt.
        assertEquals("Great account", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(prompt.isShowing());

        CommentAdapter.ViewHolder own = (CommentAdapter.ViewHolder) store.commentsRecycler.findViewHolderForAdapterPosition(1);
        own.itemView.performLongClick();
        View delete = latestPopup().getContentView().findViewById(R.id.delete_comment_txt);
        // For the signed-in author's own comment the delete option is visible. Tapping it removes
        // c2, leaving c1, and shows the comment_deleted toast.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.idle();
        assertEquals(Collections.singletonList("c1"), TestSupport.childKeys("Comments/a1"));
        assertEquals(main.getString(R.string.comment_deleted), ShadowToast.getTextOfLatestToast());
    }

    // ---- 4. details, and the guest's login prompt ----

    @Test
    public void theDetailsButtonOpensTheAccountsDetails() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        // Clearing earlier started activities makes getNextStartedActivity return the one launched
        // by this tap.
        shadowOf(main).clearNextStartedActivities();

        row(main, "a1").pbgAccountStoreDetailsBtn.performClick();
        TestSupport.idle();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(PbgAccountStoreDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives both the account's database id and its owner's uid as
        // extras.
        assertEquals("a1", details.getStringExtra("pbgAccountDatabaseId"));
        assertEquals(OWNER, details.getStringExtra("pbgAccountOwnerId"));
    }

    @Test
    public void aGuestIsAskedToLogInForCommentsAndDetails() {
        // Nobody signs in, so the activity runs as a guest.
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        MainActivity main = startMain();
        PbgMobileAccountStoreAdapter.ViewHolder row = row(main, "a1");
        shadowOf(main).clearNextStartedActivities();

        row.commentLayout.performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        // The guest gets the login_first toast and the comments popup is not shown.
        assertFalse(store(main).commentsPopup.isShowing());

        // Resetting the toasts means the next check can only pass on a toast shown by the details
        // tap.
        ShadowToast.reset();
        row.pbgAccountStoreDetailsBtn.performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        // The details tap started no activity for the guest.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- 5. search tab ----

    @Test
    public void searchNarrowsByNicknameOrSpecHighlightsTheMatchAndATapScrollsTheStoreToIt() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        // a1's skin and special character lists act as searchable specs. a3 is sold and a4
        // unconfirmed, which sets which listings the search can return.
        account("a1", OWNER, "MaxSniper", "confirmed", "5123456",
                "weaponsSkins", Collections.singletonList("Glacier M416 - Lv.3"), "specialCharacters", Collections.singletonList("Sara"));
        account("a2", OWNER, "Zed", "confirmed", "7000001", "weaponsSkins", Collections.singletonList("Fool M416"));
        account("a3", OWNER, "Maxi", "sold", "7000002");
        account("a4", OWNER, "Maxwell", "unconfirmed", "7000003");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        String target = "a1";
        // Records that a1 starts off screen in the store, so the final check shows that the search
        // tap scrolled the store to it.
        boolean shownBefore = isShown(storeList(main), ids(store(main).mPbgMobileAccounts).indexOf(target));

        main.spaceNavigationView.getChildAt(1).performClick();
        frames();
        assertTrue(main.searchFragment.isVisible());
        View root = main.searchFragment.getView();
        RecyclerView results = root.findViewById(R.id.pbg_accounts_recycler_view);
        PbgMobileAccountSearchAdapter adapter = (PbgMobileAccountSearchAdapter) results.getAdapter();
        // The search counter reads 3, a1 to a3. The unconfirmed a4 is left out, the same rule as
        // in the store list.
        assertEquals(main.getString(R.string.available_accounts) + " 3", text(root, R.id.accounts_counter));
        EditText searchBar = root.findViewById(R.id.pbg_accounts_search_edit_text);

        searchBar.setText("max");
        frames();
        // "max" matches nicknames without regard to case. MaxSniper and the sold Maxi match, and
        // Maxwell is absent because it is unconfirmed.
        assertEquals(Arrays.asList("a1", "a3"), ids(adapter.mpbgMobileAccounts));
        PbgMobileAccountSearchAdapter.ViewHolder first = (PbgMobileAccountSearchAdapter.ViewHolder) results.findViewHolderForAdapterPosition(0);
        assertEquals(Collections.singletonList("Max"), highlights(first.pbgAccountNickname.getText()));

        searchBar.setText("glacier");
        frames();
        assertEquals(Collections.singletonList("a1"), ids(adapter.mpbgMobileAccounts));
        first = (PbgMobileAccountSearchAdapter.ViewHolder) results.findViewHolderForAdapterPosition(0);
        // "glacier" matches only a1, through its "Glacier M416 - Lv.3" skin, and the highlight
        // covers "Glacier" in the specs text.
        assertEquals(Collections.singletonList("Glacier"), highlights(first.pbgAccountSpecs.getText()));

        first.mainItemLayout.performClick();
        TestSupport.idleFor(3);
        // Tapping the result switches back to the store tab and brings a1's row into view.
        assertTrue(main.storeFragment.isVisible());
        assertFalse(main.searchFragment.isVisible());
        assertFalse(shownBefore);
        assertTrue(isShown(storeList(main), ids(store(main).mPbgMobileAccounts).indexOf(target)));
    }

    @Test
    public void aSearchRowBoundToAnAccountWithoutAThumbnailDropsThePreviousOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "thumbnail.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 4x4 PNG into the cache directory, so the thumbnail URL points to a readable
            // local file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PbgMobileAccount pictured = new PbgMobileAccount();
        pictured.setConfirmationStatus("confirmed");
        pictured.setAccountThumbnailUrl(Uri.fromFile(picture).toString());
        PbgMobileAccount plain = new PbgMobileAccount();
        plain.setConfirmationStatus("confirmed");
        PbgMobileAccountSearchAdapter adapter = new PbgMobileAccountSearchAdapter(context, Arrays.asList(pictured, plain), new ArrayList<>(), new ArrayList<>());
        PbgMobileAccountSearchAdapter.ViewHolder holder = adapter.onCreateViewHolder(new LinearLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // Two rounds of idle time let the image load from the file URI finish before the drawable
        // is read.
        TestSupport.idleFor(1);
        TestSupport.idleFor(1);
        assertFalse(shadowOf(holder.pbgAccountThumbnail.getDrawable()).getCreatedFromResId() == R.drawable.helmet);

        adapter.onBindViewHolder(holder, 1);
        TestSupport.idleFor(1);
        // Rebinding to the account without a thumbnail URL must show the helmet placeholder
        // instead of the picture from the earlier binding.
        assertEquals(R.drawable.helmet, shadowOf(holder.pbgAccountThumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNewListingShowsInTheSearchListAfterASearchIsCleared() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "MaxSniper", "confirmed", "5123456");
        account("a2", OWNER, "Zed", "confirmed", "7000001");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        main.spaceNavigationView.getChildAt(1).performClick();
        frames();
        View root = main.searchFragment.getView();
        PbgMobileAccountSearchAdapter adapter = (PbgMobileAccountSearchAdapter) ((RecyclerView) root.findViewById(R.id.pbg_accounts_recycler_view)).getAdapter();
        EditText searchBar = root.findViewById(R.id.pbg_accounts_search_edit_text);
        searchBar.setText("max");
        // The search is set and then cleared before the new listing arrives.
        searchBar.setText("");
        frames();

        account("a3", OWNER, "Newcomer", "confirmed", "7000002");
        frames();
        assertEquals(main.getString(R.string.available_accounts) + " 3", text(root, R.id.accounts_counter));
        // After the clear, a3 written later still reaches the adapter's list and the counter. The
        // list therefore follows live data again instead of keeping a filtered copy.
        assertEquals(Arrays.asList("a1", "a2", "a3"), ids(adapter.mpbgMobileAccounts));
    }

    // ---- 6. notifications tab ----

    @Test
    public void notificationsShowEachTypeAndATapOpensTheAccountsComments() {
        String me = TestSupport.signIn("owner");
        TestSupport.writeUser("carl-uid", "carl", "+249900000001", "");
        account("a1", me, "MaxSniper", "confirmed", "5123456");
        // a2 is sold and has one comment, which the comments popup reached from the mention
        // notification later shows.
        account("a2", me, "OldOne", "sold", "7000001");
        put("Comments/a2/c1", "commentId", "c1", "comment", "Sold already?", "userId", "carl-uid", "pubgAccountDatabaseId", "a2");
        notification(me, "a1", "n1", "comment", "MaxSniper");
        notification(me, "a2", "n2", "mention", "OldOne");
        notification(me, "a1", "n3", "purchase", "MaxSniper");
        MainActivity main = startMain();
        shadowOf(main).clearNextStartedActivities();

        // Navigation child 3 is the notifications tab.
        main.spaceNavigationView.getChildAt(3).performClick();
        frames();
        View root = main.notificationsFragment.getView();
        RecyclerView list = root.findViewById(R.id.purchases_notifications_recycler_view);
        assertEquals(View.GONE, root.findViewById(R.id.no_notification_text).getVisibility());
        // Comment rows show the commented_on_pubg text with the nickname in parentheses, and the
        // notifier's username, looked up from carl's user record.
        assertEquals(main.getString(R.string.commented_on_pubg) + " (MaxSniper)", text(notificationRow(list, "n1"), R.id.notification_text));
        assertEquals("carl", text(notificationRow(list, "n1"), R.id.notifier_username));
        // Mention rows show only mentioned_you, without the nickname.
        assertEquals(main.getString(R.string.mentioned_you), text(notificationRow(list, "n2"), R.id.notification_text));
        // The expected purchase text ends with the mediator phone, read back from PAS Contact
        // Details/mediatorPhone, so it matches whatever value is stored there.
        assertEquals(main.getString(R.string.just_started_purchasing) + " (MaxSniper) " + main.getString(R.string.through_pas_mediator)
                + "\n" + TestSupport.valueAt("PAS Contact Details/mediatorPhone"), text(notificationRow(list, "n3"), R.id.notification_text));

        notificationRow(list, "n3").performLongClick();
        // A long press opens an AlertDialog. Its delete button removes n3 and shows the
        // notification_deleted toast, leaving n1 under a1.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.findViewById(R.id.delete_notification_btn).performClick();
        frames();
        assertEquals(Arrays.asList("n1"), TestSupport.childKeys("Notifications/" + me + "/a1"));
        assertEquals(main.getString(R.string.notification_deleted), ShadowToast.getTextOfLatestToast());

        notificationRow(list, "n1").performClick();
        TestSupport.idle();
        // Tapping n1 marks it "clicked" in the database and opens the details screen for a1 with
        // showComments set to "show".
        assertEquals("clicked", TestSupport.valueAt("Notifications/" + me + "/a1/n1/isNotificationClicked"));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(PbgAccountStoreDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("a1", details.getStringExtra("pbgAccountDatabaseId"));
        assertEquals("show", details.getStringExtra("showComments"));

        notificationRow(list, "n2").performClick();
        // Tapping n2, the mention on the sold a2, does not open details. It switches to the store
        // tab, shows a2's comments popup with its one comment and scrolls a2 into view.
        TestSupport.idleFor(3);
        assertTrue(main.storeFragment.isVisible());
        PbgMobileAccountStoreAdapter store = store(main);
        assertTrue(store.commentsPopup.isShowing());
        assertEquals("1 " + main.getString(R.string.comments), text(store.commentsPopup.getContentView(), R.id.no_of_comments_txt));
        assertTrue(isShown(storeList(main), ids(store.mPbgMobileAccounts).indexOf("a2")));
    }

    @Test
    public void aPurchaseNotificationBoundIntoACommentsRowHasNoClickAndNoUnreadBackground() {
        String me = TestSupport.signIn("owner");
        account("a1", me, "MaxSniper", "confirmed", "5123456");
        notification(me, "a1", "n1", "comment", "MaxSniper");
        // Both notifications sit under a1: a comment (n1) and a purchase (n3).
        notification(me, "a1", "n3", "purchase", "MaxSniper");
        MainActivity main = startMain();
        main.spaceNavigationView.getChildAt(3).performClick();
        frames();
        RecyclerView list = main.notificationsFragment.getView().findViewById(R.id.purchases_notifications_recycler_view);
        NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (Notification notification : adapter.notificationList) {
            ids.add(notification.getNotificationId());
        }
        NotificationAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // The holder is bound to the comment n1 and then reused for the purchase n3, as
        // RecyclerView does.
        adapter.onBindViewHolder(holder, ids.indexOf("n1"));
        adapter.onBindViewHolder(holder, ids.indexOf("n3"));
        TestSupport.idle();

        // The purchase binding leaves no background, so the unread background from n1 is not kept.
        assertNull(holder.itemView.getBackground());
        holder.itemView.performClick();
        TestSupport.idle();
        // n1 stays "not clicked", so the click handler set while bound to n1 does not act after
        // the holder is rebound to a purchase.
        assertEquals("not clicked", TestSupport.valueAt("Notifications/" + me + "/a1/n1/isNotificationClicked"));
    }

    private static View notificationRow(RecyclerView list, String notificationId) {
        // frames() runs first so the list is laid out before any holder is requested.
        frames();
        List<Notification> notifications = ((NotificationAdapter) list.getAdapter()).notificationList;
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).getNotificationId().equals(notificationId)) {
                // The holder is looked up by the notification's position in the adapter's list. A
                // row that is not laid out has no holder and would fail here with
                // NullPointerException.
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // No notification with that id is in the adapter's list.
        throw new AssertionError("no row for " + notificationId);
    }

    // ---- 7. system messages tab, and the guest's prompts ----

    @Test
    public void systemMessagesAreListedAndAnEmptyListShowsItsEmptyText() {
        // The message is written under the signed-in uid, which is the path the messages tab reads
        // for that user.
        String me = TestSupport.signIn("carl");
        put("PAS System Messages/" + me + "/m1", "messageSubject", "Welcome", "messageText", "Your account is confirmed",
                "messageTime", "01/12/26 - 10:00 AM", "status", "not read");
        MainActivity main = startMain();

        // Navigation child 4 is the system messages tab.
        main.spaceNavigationView.getChildAt(4).performClick();
        frames();
        View root = main.messagesFragment.getView();
        RecyclerView list = root.findViewById(R.id.pas_system_messages_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Welcome", ((PasSystemMessageAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).messageSubject.getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.no_system_message_text).getVisibility());

        // Removing the whole node for this user empties the list. The no_system_message_text view
        // then shows no_system_messages.
        FirebaseDatabase.getInstance().getReference("PAS System Messages/" + me).removeValue();
        frames();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_system_message_text).getVisibility());
        assertEquals(main.getString(R.string.no_system_messages), text(root, R.id.no_system_message_text));
    }

    @Test
    public void aGuestSeesTheLoginPromptOnTheNotificationsAndMessagesTabs() {
        // No signIn call, so both tabs are opened as a guest.
        MainActivity main = startMain();
        shadowOf(main).clearNextStartedActivities();

        main.spaceNavigationView.getChildAt(3).performClick();
        frames();
        View notifications = main.notificationsFragment.getView();
        assertEquals(main.getString(R.string.login_for_notification), text(notifications, R.id.no_notification_text));
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.no_notification_text).getVisibility());
        notifications.findViewById(R.id.login_btn).performClick();
        // On the notifications tab the guest sees login_for_notification, and its login button
        // starts registration_and_login_screen.
        assertEquals(registration_and_login_screen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.spaceNavigationView.getChildAt(4).performClick();
        frames();
        View messages = main.messagesFragment.getView();
        assertEquals(main.getString(R.string.login_for_messages), text(messages, R.id.no_system_message_text));
        // The messages tab shows login_for_messages and a visible login button of its own.
        assertEquals(View.VISIBLE, messages.findViewById(R.id.login_btn).getVisibility());
    }

    // ---- 8. another screen asks the store for an account's comments ----

    @Test
    public void aCommentPostedFromTheCommentsThatMainActivityShowsLandsUnderThatAccount() {
        TestSupport.writeUser(OWNER, "owner", "+249900000001", "");
        account("a1", OWNER, "Alpha", "confirmed", "5100001");
        account("a2", OWNER, "Bravo", "confirmed", "5100002");
        TestSupport.signIn("carl");
        MainActivity main = startMain();
        // Row 0 of the store has no holder when the call is made, so the method must work without
        // an existing row.
        assertNull(storeList(main).findViewHolderForAdapterPosition(0));

        // This public method is the entry point for showing an account's comments: it scrolls the
        // store to a1 and opens the comments popup.
        main.scrollToPubgAccountOnStoreFragmentAndShowCommentsPopup("a1");
        TestSupport.idleFor(3);
        PopupWindow comments = latestPopup();
        assertTrue(comments.isShowing());
        // The popup's views are reached through latestPopup rather than the adapter's fields, as
        // any caller of the method would reach them.
        type(comments.getContentView().findViewById(R.id.write_comment_edit_txt), "Price?");
        comments.getContentView().findViewById(R.id.comment_btn).performClick();
        TestSupport.idle();

        // Comments has only the a1 node, so the comment is filed under the account passed to the
        // method and not under another one.
        assertEquals(Collections.singletonList("a1"), TestSupport.childKeys("Comments"));
        Map<?, ?> comment = (Map<?, ?>) ((Map<?, ?>) TestSupport.valueAt("Comments/a1")).values().iterator().next();
        // The check is contains rather than equals, so extra text saved around the typed words
        // does not fail it.
        assertTrue(comment.get("comment").toString().contains("Price?"));
    }
}
