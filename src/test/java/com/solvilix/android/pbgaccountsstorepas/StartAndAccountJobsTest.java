/*
 * Drives the start, registration, login, main, settings and account-change screens under
 * Robolectric and checks what each screen starts, shows and writes to Firebase. Every test runs
 * from the shared TestSupport.setUp state and the static helpers below. Helpers create Auth
 * accounts with Users records, set the registration flag, feed the image picker a result and read
 * the next started intent. Most steps follow the same order: act on a view, run the main looper
 * with TestSupport.idle or idleFor so asynchronous callbacks run, then assert. The remote-config
 * system property is cleared after every test so one test's published version cannot reach the
 * next.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static com.solvilix.android.pbgaccountsstorepas.SellAccountJobsTest.type;
import static com.solvilix.android.pbgaccountsstorepas.TestSupport.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The jobs of the start, sign-in and account screens (issue 8), run from where the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountJobsTest {

    /**
     * The one password used for every account these tests create; it serves both as the Auth
     * password and as the pasPassword value the screens check against.
     */
    private static final String PW = TestSupport.PAS_PASSWORD;

    /**
     * Runs before each test so each test begins from the state TestSupport.setUp prepares.
     */
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * Tests set this property to stand for the published version code; clearing it here keeps a
     * value from leaking into later tests.
     */
    @After
    public void clearRemoteConfig() {
        System.clearProperty("remoteconfig.new_version_code");
    }

    // ---- helpers ----

    private static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** An Auth account (left signed in) with its Users record as registration_screen_2 writes it. */
    private static String registerUser(String username, String email) {
        // The current user is read only after the idle call, so the test relies on the create
        // having completed and left the new account signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PW);
        TestSupport.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record gets the username and a fixed phone number; its email field is written
        // separately on the next line.
        TestSupport.writeUser(uid, username, "+249911231234", "");
        TestSupport.write("Users/" + uid + "/email", email);
        return uid;
    }

    /**
     * Besides the account, this stores the same "isRegistrationSuccessful" flag that a finished
     * registration or login sets, so screens treat the user as logged in.
     */
    private static String loggedInUser(String username) {
        String uid = registerUser(username, newEmail());
        RuntimeEnvironment.getApplication().getSharedPreferences("registerCompletePrefs", 0)
                .edit().putBoolean("isRegistrationSuccessful", true).apply();
        return uid;
    }

    /**
     * Reads the flag with a default of false, so a missing entry counts as not registered.
     */
    private static boolean registrationFlag() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("registerCompletePrefs", 0)
                .getBoolean("isRegistrationSuccessful", false);
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so repeated calls walk through started
        // activities in order and return null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // The intent must not be null; a screen that started nothing fails here with an exception
        // rather than an assertion message.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field has no error set, which lets tests assertNull on fields
        // without an error.
        CharSequence e = ((EditText) activity.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The text of the snackbar on screen, once its show (or the dismissal of the one before) has run. */
    private static String snackbar(Activity activity) {
        // Advances the main looper by 500 ms so a queued snackbar show, or the dismissal of an
        // earlier snackbar, has run before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Object field(String path) {
        return TestSupport.valueAt(path);
    }

    /** Grants the storage permission, taps the picker and answers it with a new image file. */
    private static File pickImage(Activity activity, int id) throws Exception {
        // The file sits in the activity's cache directory; after the PNG data three extra bytes
        // are appended, and since assertStoredImage compares raw bytes, a stored copy only matches
        // if it keeps those bytes too.
        File image = File.createTempFile("pick", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.write(new byte[]{1, 2, 3});
        }
        // With the permission already granted, the tap goes on to the picker instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity, id);
        // The picker is started for a result; answering its intent with RESULT_OK and the file's
        // URI is how the activity receives the chosen image.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestSupport.idle();
        return image;
    }

    private static void assertStoredImage(File picked, Object url) throws Exception {
        // The stored URL must be a file URI whose file holds exactly the picked bytes; any other
        // scheme or changed content fails.
        Uri stored = Uri.parse((String) url);
        assertEquals("file", stored.getScheme());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(stored.getPath()).toPath()));
    }

    // ---- 2. registration_and_login_screen ----

    private static registration_and_login_screen startScreen() {
        // setup runs create, start and resume, so the screen is fully shown before the intro delay
        // is idled.
        registration_and_login_screen screen = Robolectric.buildActivity(registration_and_login_screen.class).setup().get();
        TestSupport.idleFor(5); // the intro shows the buttons
        return screen;
    }

    /**
     * Each button opens its screen only after the internet check; the five-second idle after each
     * click lets that check finish.
     */
    @Test
    public void registerAndLoginOpenTheirScreensOnceTheInternetCheckPasses() {
        registration_and_login_screen screen = startScreen();
        screen.regNewPasBtn.performClick();
        TestSupport.idleFor(5);
        assertOpens(registration_screen_2.class, next(screen));

        screen.loginPasAccount.performClick();
        TestSupport.idleFor(5);
        assertOpens(login_screen.class, next(screen));
    }

    @Test
    public void offlineBothButtonsOpenNoInternetAccess() {
        // With the device offline, the same two buttons lead to NoInternetAccess instead.
        TestSupport.setOnline(false);
        registration_and_login_screen screen = startScreen();
        screen.regNewPasBtn.performClick();
        TestSupport.idleFor(5);
        assertOpens(NoInternetAccess.class, next(screen));
        screen.loginPasAccount.performClick();
        TestSupport.idleFor(5);
        assertOpens(NoInternetAccess.class, next(screen));
    }

    @Test
    public void aNewerPublishedVersionOrTheStoredFlagShowsTheUpdateDialog() {
        // Per these assertions a published code of 15 is not newer and shows no dialog, while 16
        // is newer, shows the update dialog and stores isOldVersionDetected.
        System.setProperty("remoteconfig.new_version_code", "15");
        Robolectric.buildActivity(registration_and_login_screen.class).setup();
        TestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());

        System.setProperty("remoteconfig.new_version_code", "16");
        registration_and_login_screen screen = Robolectric.buildActivity(registration_and_login_screen.class).setup().get();
        TestSupport.idle();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(screen.getString(R.string.pas_update_msg), dialogMessage(update));
        assertTrue(screen.getSharedPreferences("appVersionUpdatePrefs", 0).getBoolean("isOldVersionDetected", false));

        // With no published code and only create run, the dialog still appears, so it comes from
        // the stored flag alone, before any fetch.
        System.clearProperty("remoteconfig.new_version_code");
        ShadowDialog.reset();
        screen = Robolectric.buildActivity(registration_and_login_screen.class).create().get();
        assertEquals(screen.getString(R.string.pas_update_msg), dialogMessage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theDialogOfAStoredOldVersionLeavesOnceTheFetchFindsThisVersionCurrent() {
        // commit writes the flag at once, so the activity built on the next line already reads it
        // as true.
        SharedPreferences.Editor flag = RuntimeEnvironment.getApplication().getSharedPreferences("appVersionUpdatePrefs", 0).edit();
        flag.putBoolean("isOldVersionDetected", true).commit();
        Robolectric.buildActivity(registration_and_login_screen.class).setup();
        TestSupport.idle();
        // The flag shows the dialog at start; with no newer code published, the fetch then
        // dismisses it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The flag is set again because the previous run cleared the dismissed state; MainActivity
        // is checked for the same dismissal.
        flag.putBoolean("isOldVersionDetected", true).commit();
        ShadowDialog.reset();
        MainActivity main = AppStartTest.startMain(new Intent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- 3. registration_screen_2 ----

    private static registration_screen_2 startRegistration() {
        registration_screen_2 reg = Robolectric.buildActivity(registration_screen_2.class).setup().get();
        TestSupport.idle();
        return reg;
    }

    /**
     * The phone picker is set to US and the country picker to SD, so the phone below becomes
     * "+12015550123" and the stored country "Sudan".
     */
    private static void fillRegistration(registration_screen_2 reg, String username, String email) {
        type(reg, R.id.reg_name_editText, username);
        type(reg, R.id.reg_email_editText, email);
        reg.ccp.setCountryForNameCode("US");
        reg.regCountryPicker.setCountryForNameCode("SD");
        type(reg, R.id.reg_phone_editText, "2015550123");
        type(reg, R.id.reg_pas_pass_editText, PW);
        type(reg, R.id.reg_pas_pass_confirm_editText, PW);
    }

    @Test
    public void validRegistrationCreatesTheAccountAndItsUsersRecord() {
        registration_screen_2 reg = startRegistration();
        String email = newEmail();
        fillRegistration(reg, "NewPlayer", email);
        // The assertions read the database directly after the click, so they rely on click running
        // the submit's asynchronous work.
        click(reg, R.id.reg_submit);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("NewPlayer", field("Users/" + uid + "/username"));
        assertEquals(email, field("Users/" + uid + "/email"));
        // The US code "+1" is put in front of the typed "2015550123".
        assertEquals("+12015550123", field("Users/" + uid + "/phone"));
        assertEquals(reg.ccp.getSelectedCountryName(), field("Users/" + uid + "/phoneCountryCode"));
        assertEquals("Sudan", field("Users/" + uid + "/country"));
        assertEquals(PW, field("Users/" + uid + "/pasPassword"));
        assertEquals(uid, field("Users/" + uid + "/id"));
        // A successful registration also sets the flag, opens MainActivity and finishes the
        // registration screen.
        assertTrue(registrationFlag());
        assertOpens(MainActivity.class, next(reg));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void aPickedProfileImageIsStoredAndBecomesTheProfileImageUrl() throws Exception {
        registration_screen_2 reg = startRegistration();
        // The image is picked before the form is filled, so submit uploads it and writes its URL
        // to profileImageUrl.
        File picked = pickImage(reg, R.id.profile_img);
        fillRegistration(reg, "Pictured", newEmail());
        click(reg, R.id.reg_submit);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertStoredImage(picked, field("Users/" + uid + "/profileImageUrl"));
        assertOpens(MainActivity.class, next(reg));
    }

    @Test
    public void theUsernameShowsAsTakenOrAvailable() {
        // The sign-out leaves an existing Users record with this name while the registration
        // screen starts with no account.
        registerUser("TakenName", newEmail());
        FirebaseAuth.getInstance().signOut();
        registration_screen_2 reg = startRegistration();

        // Lower-case "takenname" still reports the name as taken, so the availability check
        // ignores case.
        type(reg, R.id.reg_name_editText, "takenname");
        assertEquals(reg.getString(R.string.username_taken), reg.usernameAvailabilityText.getText().toString());
        fillRegistration(reg, "TakenName", newEmail());
        click(reg, R.id.reg_submit);
        // Submitting the taken name sets an error on the name field and starts no screen.
        assertEquals(reg.getString(R.string.user_different_username), error(reg, R.id.reg_name_editText));
        assertNull(next(reg));

        type(reg, R.id.reg_name_editText, "FreshName");
        assertEquals(reg.getString(R.string.username_available), reg.usernameAvailabilityText.getText().toString());
    }

    @Test
    public void shortEmptyOrUnequalPasswordsShowTheirErrors() {
        registration_screen_2 reg = startRegistration();
        type(reg, R.id.reg_pas_pass_editText, "short");
        // A password shorter than the minimum sets an error and keeps the confirm field from
        // taking focus until the password is valid.
        assertEquals(reg.getString(R.string.password_short), error(reg, R.id.reg_pas_pass_editText));
        assertFalse(reg.regPasPasswordConfirm.isFocusable());
        type(reg, R.id.reg_pas_pass_editText, "");
        assertEquals(reg.getString(R.string.empty_password), error(reg, R.id.reg_pas_pass_editText));

        // A valid password makes the confirm field focusable in touch mode again; after that, a
        // mismatch and an empty confirm each set their own error.
        type(reg, R.id.reg_pas_pass_editText, PW);
        assertTrue(reg.regPasPasswordConfirm.isFocusableInTouchMode());
        type(reg, R.id.reg_pas_pass_confirm_editText, "password124");
        assertEquals(reg.getString(R.string.password_not_match), error(reg, R.id.reg_pas_pass_confirm_editText));
        type(reg, R.id.reg_pas_pass_confirm_editText, "");
        assertEquals(reg.getString(R.string.empty_password_confirm), error(reg, R.id.reg_pas_pass_confirm_editText));
    }

    @Test
    public void anEmptyFieldOrABadEmailBlocksTheSubmit() {
        registration_screen_2 reg = startRegistration();
        // An empty name and an email without a valid form both fail, so one toast shows and each
        // field gets its own error.
        fillRegistration(reg, "", "not-an-email");
        click(reg, R.id.reg_submit);
        assertEquals(reg.getString(R.string.fill_in_details), ShadowToast.getTextOfLatestToast());
        assertEquals(reg.getString(R.string.empty_field), error(reg, R.id.reg_name_editText));
        assertEquals(reg.getString(R.string.enter_valid_email), error(reg, R.id.reg_email_editText));
        assertNull(next(reg));
    }

    @Test
    public void aRefusedRegistrationLetsTheUserSubmitAgain() {
        String email = newEmail();
        // The email already has an Auth account, so the new registration is refused by Auth.
        registerUser("First", email);
        FirebaseAuth.getInstance().signOut();
        registration_screen_2 reg = startRegistration();
        fillRegistration(reg, "Second", email);
        click(reg, R.id.reg_submit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(reg.getString(R.string.registration_failed)));
        // After the failure the submit button is enabled again and no screen opens, so the user
        // can retry.
        assertTrue(reg.findViewById(R.id.reg_submit).isEnabled());
        assertNull(next(reg));
    }

    @Test
    public void aFailedProfileImageUploadShowsItsErrorAndLetsTheUserSubmitAgain() throws Exception {
        registration_screen_2 reg = startRegistration();
        File picked = pickImage(reg, R.id.profile_img);
        // Deleting the picked file makes the profile image upload fail at submit time.
        assertTrue(picked.delete());
        fillRegistration(reg, "Unpictured", newEmail());
        click(reg, R.id.reg_submit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(reg.getString(R.string.something_went_wrong)));
        assertTrue(reg.findViewById(R.id.reg_submit).isEnabled());
        // The screen stays open and the button re-enabled after the upload error.
        assertFalse(reg.isFinishing());
    }

    // ---- 4. login_screen ----

    private static login_screen startLogin(String email, String password) {
        // Both fields are typed after the idle so the screen's start-up work has finished first.
        login_screen login = Robolectric.buildActivity(login_screen.class).setup().get();
        TestSupport.idle();
        type(login, R.id.login_pas_email, email);
        type(login, R.id.login_pas_password, password);
        return login;
    }

    @Test
    public void aRegisteredUserLogsInToMainActivity() {
        String email = newEmail();
        registerUser("Returning", email);
        FirebaseAuth.getInstance().signOut();
        login_screen login = startLogin(email, PW);
        click(login, R.id.login);

        // A login sets the same flag as a registration, opens MainActivity and finishes the login
        // screen.
        assertTrue(registrationFlag());
        assertOpens(MainActivity.class, next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void leavingTheLoginScreenWhileTheUsersRecordIsReadKeepsTheAccount() {
        String email = newEmail();
        String uid = registerUser("Hasty", email);
        FirebaseAuth.getInstance().signOut();
        ActivityController<login_screen> controller = Robolectric.buildActivity(login_screen.class).setup();
        TestSupport.idle();
        type(controller.get(), R.id.login_pas_email, email);
        type(controller.get(), R.id.login_pas_password, PW);
        controller.get().findViewById(R.id.login).performClick();
        // Tasks are run one at a time until Auth reports this uid, which stops right after the
        // sign-in completes and before the looper runs on.
        while (!uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the sign-in
        }
        boolean[] signInAnswered = {false};
        // A posted task goes behind everything already queued, so once this marker has run, the
        // sign-in listener, which requests the Users record, has also run.
        new Handler(Looper.getMainLooper()).post(() -> signInAnswered[0] = true);
        while (!signInAnswered[0]) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the sign-in's listener, which asks for the record
        }
        // The screen is paused while the record read is still pending; idling afterwards delivers
        // that read to a screen that has left.
        controller.pause();
        TestSupport.idle();

        FirebaseAuth.getInstance().signOut();
        // Signing in again with the same credentials must still work, so leaving during the read
        // keeps the account.
        assertTrue(signsIn(email, PW));
    }

    @Test
    public void aWrongPasswordOrAnEmailWithoutUsersRecordIsRefused() {
        String email = newEmail();
        registerUser("Known", email);
        FirebaseAuth.getInstance().signOut();
        // A wrong password gets the authentication-failed toast and opens nothing.
        login_screen login = startLogin(email, "wrongpass1");
        click(login, R.id.login);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.authentication_failed)));
        assertNull(next(login));

        String noRecord = newEmail();
        // This account exists in Auth but has no Users record.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(noRecord, PW);
        TestSupport.idle();
        FirebaseAuth.getInstance().signOut();
        type(login, R.id.login_pas_email, noRecord);
        type(login, R.id.login_pas_password, PW);
        click(login, R.id.login);
        // Auth accepts this account, but the missing record gives the email-not-found snackbar,
        // opens nothing and leaves the flag false.
        assertEquals(login.getString(R.string.email_not_found), snackbar(login));
        assertNull(next(login));
        assertFalse(registrationFlag());
    }

    @Test
    public void forgotPasswordWritesARequestForAKnownEmail() {
        String email = newEmail();
        String uid = registerUser("Forgetful", email);
        FirebaseAuth.getInstance().signOut();
        login_screen login = startLogin(email, "");
        click(login, R.id.forgot_password_btn);
        // The positive button of the confirmation dialog writes the request; the five-second idle
        // lets that write finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(5);

        assertRequest(uid, email);
    }

    private static void assertRequest(String uid, String email) {
        // Exactly one request must exist under this key.
        List<String> ids = TestSupport.childKeys("Forgotten PAS Password Requests");
        assertEquals(1, ids.size());
        String request = "Forgotten PAS Password Requests/" + ids.get(0);
        assertEquals(uid, field(request + "/userId"));
        assertEquals(email, field(request + "/userEmail"));
        assertEquals("Sudan", field(request + "/userCountry"));
        // The stored passwordRequestId must equal the request's own child key, and a new request's
        // status is "not processed".
        assertEquals(ids.get(0), field(request + "/passwordRequestId"));
        assertEquals("not processed", field(request + "/status"));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyOrUnknownEmail() {
        login_screen login = startLogin("", "");
        click(login, R.id.forgot_password_btn);
        // An empty email shows its snackbar and writes nothing.
        assertEquals(login.getString(R.string.enter_email_first), snackbar(login));

        // The first snackbar leaves (its LENGTH_SHORT and exit animation), so the next one shows at
        // once: one that waits in the material library's queue is only weakly held and can be collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        type(login, R.id.login_pas_email, newEmail());
        click(login, R.id.forgot_password_btn);
        assertEquals(login.getString(R.string.email_not_found), snackbar(login));
        // An unknown email gets a snackbar but no confirmation dialog, and no request is written.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(TestSupport.childKeys("Forgotten PAS Password Requests").isEmpty());
    }

    // ---- 5. MainActivity ----

    private static View barItem(MainActivity main, int index) {
        // The index counts only FrameLayout children of the bar, so other child views are skipped;
        // with children [other, frame, frame], index 1 returns the third child.
        ViewGroup bar = main.spaceNavigationView;
        int seen = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof FrameLayout && seen++ == index) return bar.getChildAt(i);
        }
        // Reached when the bar has fewer FrameLayout items than index + 1.
        throw new AssertionError("no item " + index);
    }

    private static TextView badge(MainActivity main, int index) {
        // The badge is taken to be the item's second child and to be a TextView.
        return (TextView) ((ViewGroup) barItem(main, index)).getChildAt(1);
    }

    @Test
    public void theDrawerShowsTheUserOpensSettingsAndLogsOut() {
        String uid = loggedInUser("DrawerUser");
        MainActivity main = AppStartTest.startMain(new Intent());
        // The drawer header shows the username from the user's Users record.
        TextView name = main.sideNavigation.getHeaderView(0).findViewById(R.id.sideNav_username);
        assertEquals("DrawerUser", name.getText().toString());

        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(R.id.drawer_nav_settings));
        Intent settings = next(main);
        assertOpens(AccountSettings.class, settings);
        // Settings is started with the current uid under "currentPasUserId".
        assertEquals(uid, settings.getStringExtra("currentPasUserId"));

        // Logout clears the flag and signs out at once, while the start screen opens only after a
        // delay, covered by idleFor(4).
        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(R.id.drawer_nav_logout));
        assertFalse(registrationFlag());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        TestSupport.idleFor(4);
        assertOpens(registration_and_login_screen.class, next(main));
    }

    @Test
    public void aGuestIsAskedToLogInForSettings() {
        // No account is created here, so MainActivity runs for a guest.
        MainActivity main = AppStartTest.startMain(new Intent());
        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(R.id.drawer_nav_settings));
        assertEquals(main.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertNull(next(main));
        TestSupport.idle();
        // The snackbar's action button is what sends the guest to the start screen.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertOpens(registration_and_login_screen.class, next(main));
    }

    /** A comment notification as the store adapter writes it. */
    private static void notify(String uid, String id, String status) {
        // The status value is what the badge counts: "not read" entries count toward the badge and
        // "read" ones do not.
        Map<String, Object> n = new HashMap<>();
        n.put("notificationTime", "01/01/24 - 10:00 AM");
        n.put("notifierId", uid);
        n.put("receiverId", uid);
        n.put("notificationId", id);
        n.put("pbgAccountDatabaseId", "acc1");
        n.put("notificationText", "Nick");
        n.put("type", "comment");
        n.put("isNotificationClicked", "not clicked");
        n.put("status", status);
        // The entry is stored under Notifications/<uid>/acc1/<id>, keyed by account and then by
        // notification id.
        FirebaseDatabase.getInstance().getReference("Notifications/" + uid + "/acc1/" + id).setValue(n);
    }

    @Test
    public void theBottomBarSwitchesTabsAndUnreadBadgesAreMarkedReadWhenTheirTabOpens() {
        String uid = loggedInUser("Reader");
        // One unread and one read notification give a badge of "1" on item 2; the two unread
        // messages give "2" on item 3.
        notify(uid, "n1", "not read");
        notify(uid, "n2", "read");
        for (String id : new String[]{"m1", "m2"}) {
            Map<String, Object> message = new HashMap<>();
            message.put("messageSubject", "Hello");
            message.put("messageText", "Welcome");
            message.put("messageTime", "01/01/24 - 10:00 AM");
            message.put("status", "not read");
            FirebaseDatabase.getInstance().getReference("PAS System Messages/" + uid + "/" + id).setValue(message);
        }
        MainActivity main = AppStartTest.startMain(new Intent());
        assertEquals("1", badge(main, 2).getText().toString());
        assertEquals(View.VISIBLE, badge(main, 2).getVisibility());
        assertEquals("2", badge(main, 3).getText().toString());

        // Opening the notifications tab hides the store fragment, marks the unread notification
        // read and hides its badge.
        barItem(main, 2).performClick();
        TestSupport.idle();
        assertTrue(main.notificationsFragment.isVisible());
        assertTrue(main.storeFragment.isHidden());
        assertEquals("read", field("Notifications/" + uid + "/acc1/n1/status"));
        assertEquals(View.GONE, badge(main, 2).getVisibility());

        // The messages tab then replaces the notifications tab and marks its messages read in the
        // same way.
        barItem(main, 3).performClick();
        TestSupport.idle();
        assertTrue(main.messagesFragment.isVisible());
        assertTrue(main.notificationsFragment.isHidden());
        assertEquals("read", field("PAS System Messages/" + uid + "/m2/status"));
        assertEquals(View.GONE, badge(main, 3).getVisibility());

        // The profile tab also keeps the toolbar visible.
        barItem(main, 0).performClick();
        TestSupport.idle();
        assertTrue(main.profileFragment.isVisible());
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
    }

    @Test
    public void badgeCountsOfEarlierResumesStopWhenMainActivityIsDestroyed() {
        String uid = loggedInUser("Resumer");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        TestSupport.idleFor(6);
        // The extra pause and resume make a second resume, so two rounds of badge listeners could
        // be active.
        controller.pause().resume();
        TestSupport.idleFor(4);
        MainActivity main = controller.pause().stop().destroy().get();

        // New unread data arriving after destroy must not show either badge, so listeners from
        // both resumes have stopped.
        notify(uid, "n1", "not read");
        FirebaseDatabase.getInstance().getReference("PAS System Messages/" + uid + "/m1/status").setValue("not read");
        TestSupport.idle();
        assertEquals(View.GONE, badge(main, 2).getVisibility());
        assertEquals(View.GONE, badge(main, 3).getVisibility());
    }

    @Test
    public void aRecreatedMainActivityShowsOnlyItsOwnStoreFragment() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        TestSupport.idleFor(6);
        // Opening the about item first changes the shown fragment before the activity is
        // recreated.
        controller.get().onNavigationItemSelected(controller.get().sideNavigation.getMenu().findItem(R.id.drawer_nav_about_pas));
        TestSupport.idle();
        MainActivity main = controller.recreate().get();
        TestSupport.idleFor(6);
        // After recreation the fragment manager holds only the new store fragment and no fragments
        // restored from the earlier instance.
        assertEquals(List.<Fragment>of(main.storeFragment), main.getSupportFragmentManager().getFragments());
        assertTrue(main.storeFragment.isVisible());
    }

    @Test
    public void theAccountUploadedExtraShowsItsDialog() {
        // The extra set to true makes MainActivity show the upload note dialog on start.
        MainActivity main = AppStartTest.startMain(new Intent().putExtra("account_uploaded_successfully", true));
        assertEquals(main.getString(R.string.account_upload_note), dialogMessage(ShadowDialog.getLatestDialog()));
    }

    // ---- 6. AccountSettings ----

    /** AccountSettings opened the way the drawer opens it. */
    private static AccountSettings startSettings() {
        // Reusing the intent the drawer started means the settings screen gets the same extras a
        // user's tap would pass.
        MainActivity main = AppStartTest.startMain(new Intent());
        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(R.id.drawer_nav_settings));
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class, next(main)).setup().get();
        TestSupport.idle();
        return settings;
    }

    /** Taps the button, types the PAS password into the prompt and confirms; returns the prompt's field. */
    private static EditText confirmPassword(AccountSettings settings, int button, String password) {
        click(settings, button);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is the most recent AlertDialog, so each call works on the prompt its own
        // button opened.
        EditText field = prompt.findViewById(R.id.pas_password_prompt_edit_txt);
        field.setText(password);
        prompt.findViewById(R.id.password_prompt_confirm_btn).performClick();
        // The five-second idle lets the password check finish before the caller reads the started
        // screen or the field's error.
        TestSupport.idleFor(5);
        return field;
    }

    @Test
    public void eachSettingsButtonOpensItsScreenWithTheRightPasPassword() {
        String uid = loggedInUser("Settler");
        AccountSettings settings = startSettings();
        assertEquals("Settler", ((TextView) settings.findViewById(R.id.username_text_view)).getText().toString());

        // The email screen also receives the confirmed password in "password", along with the uid.
        confirmPassword(settings, R.id.change_email_button, PW);
        Intent email = next(settings);
        assertOpens(UserEmailChangeActivity.class, email);
        assertEquals(uid, email.getStringExtra("userId"));
        assertEquals(PW, email.getStringExtra("password"));

        confirmPassword(settings, R.id.change_phone_number_button, PW);
        Intent phone = next(settings);
        assertOpens(UserPhoneNumberChangeActivity.class, phone);
        assertEquals(uid, phone.getStringExtra("userId"));

        confirmPassword(settings, R.id.change_pas_password_button, PW);
        Intent password = next(settings);
        assertOpens(UserPasPasswordChangeActivity.class, password);
        assertEquals(uid, password.getStringExtra("userId"));

        confirmPassword(settings, R.id.delete_pas_account_button, PW);
        Intent delete = next(settings);
        assertOpens(UserPasAccountDeleteActivity.class, delete);
        assertEquals(uid, delete.getStringExtra("userId"));
        // The delete screen also gets the user's country, read from the Users record.
        assertEquals("Sudan", delete.getStringExtra("userCountry"));
    }

    @Test
    public void eachSettingsButtonRefusesAnEmptyOrWrongPasPassword() {
        loggedInUser("Guarded");
        AccountSettings settings = startSettings();
        // The loop runs the same checks for each of the four buttons: an empty entry and a wrong
        // entry each set an error, and no screen opens.
        for (int button : new int[]{R.id.change_email_button, R.id.change_phone_number_button,
                R.id.change_pas_password_button, R.id.delete_pas_account_button}) {
            assertEquals(settings.getString(R.string.empty_field), confirmPassword(settings, button, "").getError().toString());
            assertEquals(settings.getString(R.string.wrong_password), confirmPassword(settings, button, "wrongpass1").getError().toString());
            assertNull(next(settings));
        }
    }

    @Test
    public void settingsForgotPasswordWritesItsRequest() {
        String uid = loggedInUser("Forgot");
        AccountSettings settings = startSettings();
        click(settings, R.id.forgot_password_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(5);
        // The expected email is read from the Users record, as the settings screen holds no email
        // field.
        assertRequest(uid, (String) field("Users/" + uid + "/email"));
    }

    @Test
    public void aNewProfilePictureIsStoredAndSetAsProfileImageUrl() throws Exception {
        String uid = loggedInUser("Picture");
        AccountSettings settings = startSettings();
        File picked = pickImage(settings, R.id.profile_image_change_btn);
        assertStoredImage(picked, field("Users/" + uid + "/profileImageUrl"));
    }

    // ---- 7. the change screens ----

    @Test
    public void aValidNewPhoneNumberUpdatesPhoneAndCountryAndAnInvalidOneIsRefused() {
        String uid = loggedInUser("Caller");
        UserPhoneNumberChangeActivity screen = Robolectric.buildActivity(UserPhoneNumberChangeActivity.class,
                new Intent().putExtra("userId", uid)).setup().get();
        TestSupport.idle();
        CountryCodePicker ccp = screen.findViewById(R.id.ccp);
        ccp.setCountryForNameCode("US");
        // "123" is too short for a US number, so it gets the full-number error and the stored
        // phone keeps its registered value.
        type(screen, R.id.new_phone_number_edit_text, "123");
        click(screen, R.id.phone_number_update_button);
        assertEquals(screen.getString(R.string.enter_full_num), error(screen, R.id.new_phone_number_edit_text));
        assertEquals("+249911231234", field("Users/" + uid + "/phone"));

        type(screen, R.id.new_phone_number_edit_text, "2015550123");
        click(screen, R.id.phone_number_update_button);
        // A valid number is stored with its country code, and the picker's country name goes into
        // phoneCountryCode.
        assertEquals("+12015550123", field("Users/" + uid + "/phone"));
        assertEquals(ccp.getSelectedCountryName(), field("Users/" + uid + "/phoneCountryCode"));
        assertEquals(screen.getString(R.string.phone_update_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEmailChangeUpdatesAuthAndUsersAndRefusesABadEmail() {
        String uid = loggedInUser("Mailer");
        UserEmailChangeActivity screen = Robolectric.buildActivity(UserEmailChangeActivity.class,
                new Intent().putExtra("userId", uid).putExtra("password", PW)).setup().get();
        TestSupport.idle();
        // A malformed email gets an error before any update is tried.
        type(screen, R.id.new_email_edit_text, "bad-email");
        click(screen, R.id.email_update_button);
        assertEquals(screen.getString(R.string.enter_valid_email), error(screen, R.id.new_email_edit_text));

        String changed = newEmail();
        type(screen, R.id.new_email_edit_text, changed);
        click(screen, R.id.email_update_button);
        assertEquals(changed, field("Users/" + uid + "/email"));
        assertEquals(screen.getString(R.string.email_update_success), ShadowToast.getTextOfLatestToast());
        FirebaseAuth.getInstance().signOut();
        // Signing in with the new email shows the change reached Auth as well as the Users record.
        assertTrue(signsIn(changed, PW));
    }

    private static boolean signsIn(String email, String password) {
        // Returns whether this attempt succeeded once idled; a failed attempt gives false instead
        // of throwing.
        com.google.android.gms.tasks.Task<?> task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        TestSupport.idle();
        return task.isSuccessful();
    }

    @Test
    public void thePasPasswordChangeUpdatesAuthAndUsersAndRefusesBadInput() {
        String uid = loggedInUser("Changer");
        String email = (String) field("Users/" + uid + "/email");
        UserPasPasswordChangeActivity screen = Robolectric.buildActivity(UserPasPasswordChangeActivity.class,
                new Intent().putExtra("userId", uid)).setup().get();
        // The checks follow a fixed order: empty password, too short, empty confirm, then
        // mismatch. Each click shows only the first error reached, and the stored password stays
        // unchanged until all pass.
        int pass = R.id.new_pas_password_edit_text, confirm = R.id.new_pas_password_confirm_edit_text;
        click(screen, R.id.pas_password_update_button);
        assertEquals(screen.getString(R.string.empty_password), error(screen, pass));
        type(screen, pass, "short");
        click(screen, R.id.pas_password_update_button);
        assertEquals(screen.getString(R.string.password_short), error(screen, pass));
        type(screen, pass, "newpassword1");
        click(screen, R.id.pas_password_update_button);
        assertEquals(screen.getString(R.string.empty_password_confirm), error(screen, confirm));
        type(screen, confirm, "newpassword2");
        click(screen, R.id.pas_password_update_button);
        assertEquals(screen.getString(R.string.password_not_match), error(screen, confirm));
        assertEquals(PW, field("Users/" + uid + "/pasPassword"));

        type(screen, confirm, "newpassword1");
        click(screen, R.id.pas_password_update_button);
        // The new password replaces pasPassword and works for an Auth sign-in with the same email.
        assertEquals("newpassword1", field("Users/" + uid + "/pasPassword"));
        FirebaseAuth.getInstance().signOut();
        assertTrue(signsIn(email, "newpassword1"));
    }

    @Test
    public void theAccountDeleteSendsItsRequestAndSignsOut() {
        String uid = loggedInUser("Leaver");
        UserPasAccountDeleteActivity screen = Robolectric.buildActivity(UserPasAccountDeleteActivity.class,
                new Intent().putExtra("userId", uid).putExtra("userCountry", "Sudan")).setup().get();
        click(screen, R.id.pas_account_delete_button);
        // Confirming the dialog writes one delete request with the uid and country from the
        // extras, clears the flag, signs out and opens the start screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        List<String> ids = TestSupport.childKeys("PAS Account Delete Requests");
        assertEquals(1, ids.size());
        assertEquals(uid, field("PAS Account Delete Requests/" + ids.get(0) + "/userId"));
        assertEquals("Sudan", field("PAS Account Delete Requests/" + ids.get(0) + "/userCountry"));
        assertFalse(registrationFlag());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertOpens(registration_and_login_screen.class, next(screen));
    }
}
