/*
 * Robolectric tests that open the support, about, social media and CEO contact screens of
 * MainActivity, from the side drawer or the store's social media strip. They check what each
 * screen shows, what it writes through TestSupport, which activities it starts and where back
 * navigation lands. Each test builds the activity, drives clicks on fragment views, then calls
 * TestSupport.idle or idleFor so queued work has run before it asserts. Shared helpers find views
 * inside a fragment, drain the queue of started intents and read the clipboard.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;


/** The drawer's support, about and social media screens, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() {
        // Runs TestSupport's shared setup before every test; the tests below read and write values
        // and sign in through the same helper.
        TestSupport.setUp();
    }

    /**
     * Starts MainActivity with an empty intent and selects the drawer item as if it were tapped.
     * It then idles so the fragment switch has finished before the caller reads main's fragment
     * fields.
     */
    private static MainActivity openFromDrawer(int itemId) {
        MainActivity main = AppStartTest.startMain(new Intent());
        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(itemId));
        TestSupport.idle();
        return main;
    }

    private static <T extends View> T view(Fragment fragment, int id) {
        // getView is null until the fragment has a view, so callers open the screen first. A view
        // of another type than the caller expects fails with ClassCastException at the assignment.
        return fragment.getView().findViewById(id);
    }

    /** The last activity started from the given one (older ones are dropped). */
    private static Intent lastStarted(Activity activity) {
        // Each call to getNextStartedActivity removes the head of Robolectric's queue, so this
        // empties it and returns null if nothing was started. Tests call it and discard the result
        // to clear intents from opening a screen.
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Takes the text of the primary clip's first item; it throws if nothing has been copied
        // yet.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void supportShowsTheContactDetailsAndCopiesEachOneButHidesTheTicketFormWhenSignedOut() {
        MainActivity main = openFromDrawer(R.id.drawer_nav_support);
        Fragment support = main.supportFragment;

        // Each row is a key under "PAS Contact Details", the id of the view showing it and the id
        // of its copy button. The ids are kept as strings so one String array holds all three, and
        // they are parsed back with Integer.parseInt.
        String[][] rows = {
                {"supportEmail", String.valueOf(R.id.pas_email_textView), String.valueOf(R.id.email_copy)},
                {"supportPhone", String.valueOf(R.id.pas_phone_textView), String.valueOf(R.id.phone_copy)},
                {"supportWhatsapp", String.valueOf(R.id.pas_whatsapp_text_view), String.valueOf(R.id.whatsapp_copy)}};
        for (String[] row : rows) {
            Object stored = TestSupport.valueAt("PAS Contact Details/" + row[0]);
            // The shown text, the copied clipboard text and the toast are checked for each row in
            // turn.
            assertEquals(stored, ((TextView) view(support, Integer.parseInt(row[1]))).getText().toString());
            view(support, Integer.parseInt(row[2])).performClick();
            assertEquals(stored, clip());
            assertEquals(main.getString(R.string.copied_to_clip), ShadowToast.getTextOfLatestToast());
        }
        // With no user signed in, the ticket form is hidden.
        assertEquals(View.GONE, view(support, R.id.support_ticket_layout).getVisibility());
    }

    @Test
    public void aSignedInUsersTicketIsWrittenWithTheirCountryAndThePickedScreenshot() throws Exception {
        String uid = TestSupport.signIn("player1");
        MainActivity main = openFromDrawer(R.id.drawer_nav_support);
        Fragment support = main.supportFragment;
        assertEquals(View.VISIBLE, view(support, R.id.support_ticket_layout).getVisibility());

        EditText message = view(support, R.id.support_problem_editText);
        View submit = view(support, R.id.submit_support_ticket_button);
        // A padded short message leaves submit disabled, while "The app crashes" enables it.
        message.setText(" abcd ");
        assertFalse(submit.isEnabled());
        message.setText("The app crashes");
        assertTrue(submit.isEnabled());

        // Writes a real 4x4 PNG to a temp file so the upload has bytes; its length is compared
        // with the stored copy further down.
        File png = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The storage read permission is granted before the click, and the test then expects the
        // chooser to be the next activity started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(support, R.id.problem_screenshot_choose_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the PNG's file Uri as the chooser result, as if the user had picked it.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TestSupport.idle();

        submit.performClick();
        // idleFor(6) lets the submit delay and the write finish before the store is read.
        TestSupport.idleFor(6);

        // Exactly one ticket exists under a generated key, which is reused to build every field
        // path.
        List<String> tickets = TestSupport.childKeys("Support Tickets");
        assertEquals(1, tickets.size());
        String path = "Support Tickets/" + tickets.get(0) + "/";
        assertEquals("Sudan", TestSupport.valueAt(path + "userCountry"));
        assertEquals(uid, TestSupport.valueAt(path + "userId"));
        assertEquals("The app crashes", TestSupport.valueAt(path + "message"));
        assertEquals("not replied to", TestSupport.valueAt(path + "replyStatus"));
        String url = (String) TestSupport.valueAt(path + "problemScreenshotUrl");
        // The screenshot URL is read as a file Uri; its path must sit under the ticket's own
        // screenshot folder. Its size must match the PNG's, and the URL is passed as the failure
        // message.
        File stored = new File(Uri.parse(url).getPath());
        assertTrue(url, stored.getPath().contains("Support Tickets Screenshots/" + tickets.get(0) + "/"));
        assertEquals(png.length(), stored.length());

        // On success a confirmation dialog appears and the message box is cleared.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.support_ticket_submitted), shadowOf(done).getTitle().toString());
        assertEquals("", message.getText().toString());
    }

    @Test
    public void submittingATicketOfflineOpensNoInternetAccessAndWritesNothing() {
        TestSupport.signIn("player1");
        MainActivity main = openFromDrawer(R.id.drawer_nav_support);
        ((EditText) view(main.supportFragment, R.id.support_problem_editText)).setText("The app crashes");
        // The network goes offline only after the text is set, so submit is enabled when clicked.
        TestSupport.setOnline(false);

        view(main.supportFragment, R.id.submit_support_ticket_button).performClick();
        TestSupport.idleFor(6);

        // Offline, the submit opens NoInternetAccess and nothing is written under "Support
        // Tickets".
        assertEquals(NoInternetAccess.class.getName(), lastStarted(main).getComponent().getClassName());
        assertTrue(TestSupport.childKeys("Support Tickets").isEmpty());
    }

    @Test
    public void leavingTheSupportScreenDuringTheSubmitDelayStartsNothing() {
        TestSupport.signIn("player1");
        // Built through a controller rather than startMain so the test can pause, stop and destroy
        // the activity itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        TestSupport.idleFor(6);
        MainActivity main = controller.get();
        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(R.id.drawer_nav_support));
        TestSupport.idle();
        ((EditText) view(main.supportFragment, R.id.support_problem_editText)).setText("The app crashes");
        TestSupport.setOnline(false);
        view(main.supportFragment, R.id.submit_support_ticket_button).performClick();
        // Drains intents started so far, so the final check sees only starts that happen after
        // destruction.
        lastStarted(main);

        // The activity is destroyed before the submit delay elapses, and no activity may be
        // started afterwards.
        controller.pause().stop().destroy();
        TestSupport.idleFor(6);
        assertEquals(null, lastStarted(main));
    }

    @Test
    public void aboutShowsTheEnglishHoursTextAndBackOpensTheProfile() {
        MainActivity main = openFromDrawer(R.id.drawer_nav_about_pas);
        TextView hours = view(main.aboutPasFragment, R.id.pas_agents_availability_time_txt);
        assertEquals(View.VISIBLE, hours.getVisibility());
        // Under the default locale the English hours text from the store is shown.
        assertEquals(TestSupport.valueAt("PAS Contact Details/pasAgentsOnlineTimeEnglishText"), hours.getText().toString());

        // Back from the about screen shows the profile and hides the about fragment.
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.profileFragment.isVisible());
        assertTrue(main.aboutPasFragment.isHidden());
    }

    @Test
    public void afterLeavingAboutBackOnTheStoreNoLongerOpensTheProfile() {
        MainActivity main = openFromDrawer(R.id.drawer_nav_about_pas);
        // Switching to the store after opening about means back no longer returns to the profile:
        // the store stays visible and the activity finishes.
        main.openStoreFragment();
        TestSupport.idle();
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.storeFragment.isVisible());
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "ar")
    public void aboutShowsTheArabicHoursTextUnderTheArabicLocale() {
        MainActivity main = openFromDrawer(R.id.drawer_nav_about_pas);
        TextView hours = view(main.aboutPasFragment, R.id.pas_agents_availability_time_txt);
        assertEquals(TestSupport.valueAt("PAS Contact Details/pasAgentsOnlineTimeArabicText"), hours.getText().toString());
    }

    @Test
    public void socialIconsOpenTheWebPagesWithoutTheAppsAndBackOpensTheProfile() {
        MainActivity main = openFromDrawer(R.id.drawer_nav_social_media);
        Fragment social = main.socialMediaFragment;
        // Clears intents started while opening the screen.
        lastStarted(main);

        // The icons and urls arrays are paired by index. With none of the apps installed, each
        // icon opens its web page with ACTION_VIEW.
        int[] icons = {R.id.facebook_img, R.id.instagram_img, R.id.twitter_img, R.id.tiktok_img};
        String[] urls = {"https://www.facebook.com/examplepas", "https://instagram.com/examplepas",
                "https://twitter.com/examplepas", "https://tiktok.com/@examplepas"};
        for (int i = 0; i < icons.length; i++) {
            view(social, icons[i]).performClick();
            Intent page = lastStarted(main);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(urls[i], page.getDataString());
        }

        // Back from social media opened from the drawer lands on the profile.
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.profileFragment.isVisible());
    }

    @Test
    public void theCeoCardKeepsShowingWhenOneOfItsDetailsIsRemoved() {
        MainActivity main = openFromDrawer(R.id.drawer_nav_contact_ceo);
        // The ceoEmail value is removed after the card is shown. The email field becomes empty
        // while the name is still shown.
        TestSupport.write("PAS Contact Details/ceoEmail", null);
        View card = main.contactPasCeoFragment.getView();
        assertEquals("", ((TextView) card.findViewById(R.id.ceo_email)).getText().toString());
        assertEquals(TestSupport.valueAt("PAS Contact Details/ceoName"), ((TextView) card.findViewById(R.id.ceo_name)).getText().toString());
    }

    @Test
    public void afterSocialMediaFromTheStoreBackOnTheProfileNoLongerOpensTheStore() {
        MainActivity main = AppStartTest.startMain(new Intent());
        // Social media is opened from the store's strip and then left for the profile, after which
        // back finishes the activity instead of returning to the store.
        main.storeFragment.getView().findViewById(R.id.social_media_layout).performClick();
        TestSupport.idle();
        main.openProfileFragment();
        TestSupport.idle();
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.profileFragment.isVisible());
        assertTrue(main.isFinishing());
    }

    @Test
    public void fromTheStoreStripTheIconsOpenTheInstalledAppsAndBackReturnsToTheStore() {
        // Each package is installed in the shadow package manager with an enabled ApplicationInfo
        // and a version code, so the screen sees the apps as present.
        String[] apps = {"com.facebook.katana", "com.instagram.android", "com.twitter.android", "com.zhiliaoapp.musically"};
        for (String app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.versionCode = 400000000;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        MainActivity main = AppStartTest.startMain(new Intent());
        main.storeFragment.getView().findViewById(R.id.social_media_layout).performClick();
        TestSupport.idle();
        Fragment social = main.socialMediaFragment;
        assertTrue(social.isVisible());
        lastStarted(main);

        int[] icons = {R.id.facebook_img, R.id.instagram_img, R.id.twitter_img, R.id.tiktok_img};
        // With the apps installed, Facebook, Instagram and Twitter open app links, while TikTok
        // still opens its web URL.
        String[] urls = {"fb://facewebmodal/f?href=https://www.facebook.com/examplepas", "http://instagram.com/_u/examplepas",
                "twitter://user?screen_name=examplepas", "https://tiktok.com/@examplepas"};
        for (int i = 0; i < icons.length; i++) {
            view(social, icons[i]).performClick();
            assertEquals(urls[i], lastStarted(main).getDataString());
        }

        // Opened from the store, back returns to the store and hides the social fragment.
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.storeFragment.isVisible());
        assertTrue(social.isHidden());
    }
}
