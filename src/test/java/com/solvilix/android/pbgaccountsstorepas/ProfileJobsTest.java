/*
 * Drives the profile tab of MainActivity under Robolectric and checks what it shows and what it
 * writes to the database and to storage. Each test signs a user in, or stays a guest, and seeds
 * records with writeAccount or stored. It then opens the tab through openProfile and clicks its
 * views. Pending asynchronous work is run with TestSupport.idle or idleFor before each assertion.
 * Results are read back with TestSupport.valueAt and childKeys, and carousel rows are reached
 * through carouselItem, which lays the list out first so the rows exist.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.solvilix.android.pbgaccountsstorepas.Adapter.PbgMobileAccountStoreAdapter;
import com.solvilix.android.pbgaccountsstorepas.Adapter.ProfilePbgAccountsCarouselAdapter;
import com.solvilix.android.pbgaccountsstorepas.Fragments.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The profile tab: the user's name and picture, the own-accounts carousel, and deleting an own account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Before
    public void setUp() {
        // JUnit runs @Before methods ahead of every test, so each test starts from the shared
        // preparation in TestSupport.setUp.
        TestSupport.setUp();
    }

    /** A small file in the cache dir, as a picker would return it. */
    static Uri image(String name) {
        // The file goes in the application's cache directory and holds the text "image " plus the
        // name, so each name gives a distinct, non-empty file, and calling again with the same
        // name overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("image " + name).getBytes());
        } catch (IOException e) {
            // An IOException is rethrown unchecked so callers need not declare it, and the test
            // fails at this point.
            throw new RuntimeException(e);
        }
        // A file: URI is what the picker results in these tests carry, and later asserts turn such
        // URIs back into paths with Uri.getPath.
        return Uri.fromFile(file);
    }

    /** Puts a file in the Storage stand-in and returns its download URL. */
    static String stored(String path) {
        // A one-element array is used because the success lambda can only write to an effectively
        // final variable; url[0] stays null if no download URL arrives.
        String[] url = new String[1];
        // The local file name is the path with slashes turned into underscores, so "Pbg
        // Accounts/acc1/1.png" becomes the single name "Pbg Accounts_acc1_1.png" in the cache
        // directory.
        FirebaseStorage.getInstance().getReference(path).putFile(image(path.replace('/', '_')));
        // The upload has to finish before its download URL is asked for, hence the idle between
        // the two calls.
        TestSupport.idle();
        FirebaseStorage.getInstance().getReference(path).getDownloadUrl().addOnSuccessListener(u -> url[0] = u.toString());
        // Lets the success listener run before url[0] is read.
        TestSupport.idle();
        return url[0];
    }

    /** Writes an account record with the keys the sell screen writes. */
    static Map<String, Object> writeAccount(String id, String owner, String status, List<String> screenshots) {
        // Fills one map with the same keys a record from the sell screen carries, with fixed
        // values for everything but id, owner, status and screenshots.
        Map<String, Object> acc = new HashMap<>();
        acc.put("pbgAccountDatabaseId", id);
        acc.put("owner", owner);
        acc.put("pbgAccountId", "5123456789");
        acc.put("pbgAccountNickname", "Nick " + id);
        acc.put("confirmationStatus", status);
        acc.put("isAccountForSellOrExchange", "sell only");
        acc.put("finalPrice", "100");
        acc.put("currency", "USD");
        acc.put("rating", "Gold");
        acc.put("accountLevel", 40);
        acc.put("rpLevel", 50);
        acc.put("additionalDescription", "");
        acc.put("ownerWhatsApp", "+12015550123");
        acc.put("ownerAdditionalContactInfo", "");
        acc.put("screenshotsUrls", screenshots);
        // The thumbnail is the last screenshot, so screenshots must hold at least one entry; an
        // empty list throws IndexOutOfBoundsException here.
        acc.put("accountThumbnailUrl", screenshots.get(screenshots.size() - 1));
        acc.put("weaponsSkins", Arrays.asList("Glacier M416 - Lv.1 Basic Appearance"));
        acc.put("specialCharacters", Arrays.asList("Sara"));
        acc.put("rpPurchasedSeasons", Arrays.asList("Season 3"));
        // The whole map is written at Pbg Accounts/<id>, replacing any record with that id.
        FirebaseDatabase.getInstance().getReference("Pbg Accounts/" + id).setValue(acc);
        TestSupport.idle();
        return acc;
    }

    /** Starts MainActivity as the app does and taps the profile item of the bottom bar. */
    static MainActivity openProfile() {
        // Starts MainActivity through AppStartTest.startMain with an empty intent, as a normal
        // launch would.
        MainActivity main = AppStartTest.startMain(new Intent());
        // Child 0 of the bottom bar is the profile item; clicking it switches to the profile
        // fragment.
        main.spaceNavigationView.getChildAt(0).performClick();
        // Runs pending work so the fragment switch and its reads are done before the caller
        // inspects the tab.
        TestSupport.idleFor(1);
        return main;
    }

    /** The carousel's holder at a position, after the carousel has been laid out. */
    static ProfilePbgAccountsCarouselAdapter.ViewHolder carouselItem(MainActivity main, int position) {
        RecyclerView carousel = main.profileFragment.userPbgAccountsCarousel;
        // RecyclerView creates holders only during layout, so the carousel is measured and laid
        // out at a fixed 1080 by 800 first; without this, findViewHolderForAdapterPosition returns
        // null.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 1080, 800);
        TestSupport.idle();
        // Still null if the position does not fit in that area.
        return (ProfilePbgAccountsCarouselAdapter.ViewHolder) carousel.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void profileShowsTheUserAndStoresANewPicture() {
        // signIn returns the uid that keys the user's record under Users.
        String uid = TestSupport.signIn("Sam");
        MainActivity main = openProfile();
        ProfileFragment profile = main.profileFragment;

        assertTrue(profile.isVisible());
        assertEquals("Sam", profile.userName.getText().toString());
        // Before any picture is stored, the profile shows the drawable user_profile_img_3.
        assertEquals(R.drawable.user_profile_img_3, shadowOf(profile.userProfileImage.getDrawable()).getCreatedFromResId());

        // With the read permission already granted, the change button opens the picker at once and
        // no permission request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.profileImageChangeBtn.performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picked file comes back as the picker's result, and that result starts the upload.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image("me.png")));
        TestSupport.idle();

        String url = (String) TestSupport.valueAt("Users/" + uid + "/profileImageUrl");
        // The stored URL must lie under the user's own folder, and its path must be an existing
        // file.
        assertTrue(url, url.contains("/Users/" + uid + "/"));
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
        // The username survives the image URL write, so the update does not replace the whole user
        // record.
        assertEquals("Sam", TestSupport.valueAt("Users/" + uid + "/username"));

        profile.addPbgAccBtn.performClick();
        // For a signed-in user the add button starts sell_account_screen.
        assertEquals(sell_account_screen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The store button switches tabs: the store fragment becomes visible and the profile
        // fragment is hidden.
        profile.surfPasStoreBtn.performClick();
        TestSupport.idle();
        assertTrue(main.storeFragment.isVisible());
        assertTrue(profile.isHidden());
    }

    @Test
    public void grantingStorageAccessOpensThePictureChooser() {
        TestSupport.signIn("Sam");
        MainActivity main = openProfile();

        // Here the permission is not granted yet, so tapping the picture requests it. The grant is
        // then passed back through onRequestPermissionsResult with the request code the activity
        // used.
        main.profileFragment.userProfileImage.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        // Once access is granted, the picture chooser opens as an ACTION_CHOOSER intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aPictureUploadThatFailsAfterTheProfileIsClosedShowsItsError() {
        TestSupport.signIn("Sam");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test builds its own ActivityController instead of calling openProfile, so it can
        // later pause, stop and destroy the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        TestSupport.idleFor(6);
        MainActivity main = controller.get();
        main.spaceNavigationView.getChildAt(0).performClick();
        TestSupport.idleFor(1);

        main.profileFragment.profileImageChangeBtn.performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The returned URI names a file that is never created, so the upload fails.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.png"))));
        // The activity is destroyed before the failing upload reports back, and its error toast
        // must still appear afterwards.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.profile_img_update_failed)));
    }

    @Test
    public void aGuestWhoOffersAnAccountIsAskedToLogIn() {
        // No signIn here, so the profile is opened as a guest.
        MainActivity main = openProfile();
        main.profileFragment.addPbgAccBtn.performClick();

        // A guest is refused with the login_first toast, no activity starts, and the
        // picture-change button is gone.
        assertEquals(main.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.profileFragment.profileImageChangeBtn.getVisibility());
    }

    @Test
    public void carouselListsConfirmedOwnAccountsWithCountsAndLeadsToThemInTheStore() {
        String uid = TestSupport.signIn("Sam");
        // Of the three records, only acc1 is both owned by the user and confirmed, which is why
        // the carousel holds one item.
        writeAccount("acc1", uid, "confirmed", Arrays.asList("file:///a.png"));
        writeAccount("acc2", uid, "unconfirmed", Arrays.asList("file:///b.png"));
        writeAccount("acc3", "someoneElse", "confirmed", Arrays.asList("file:///c.png"));
        // Two interest entries and three comments under acc1 give the counts "2" and "3" on its
        // row.
        FirebaseDatabase.getInstance().getReference("Interests/acc1").setValue(Map.of("u1", true, "u2", true));
        FirebaseDatabase.getInstance().getReference("Comments/acc1").setValue(Map.of(
                "c1", Map.of("comment", "hi", "commentId", "c1"),
                "c2", Map.of("comment", "ho", "commentId", "c2"),
                "c3", Map.of("comment", "hu", "commentId", "c3")));
        MainActivity main = openProfile();

        assertEquals(1, main.profileFragment.profileCarouselAdapter.getItemCount());
        ProfilePbgAccountsCarouselAdapter.ViewHolder item = carouselItem(main, 0);
        assertEquals("Nick acc1", item.carouselPubAccNickname.getText().toString());
        assertEquals("2", item.interestsNumber.getText().toString());
        assertEquals("3", item.commentsNumber.getText().toString());

        // The arrow switches to the store tab without opening the comments popup.
        item.viewInStoreArrow.performClick();
        TestSupport.idleFor(3);
        assertTrue(main.storeFragment.isVisible());
        assertTrue(main.profileFragment.isHidden());
        RecyclerView store = main.storeFragment.getView().findViewById(R.id.pas_store_accounts_recycler_view);
        PbgMobileAccountStoreAdapter storeAdapter = (PbgMobileAccountStoreAdapter) store.getAdapter();
        assertFalse(storeAdapter.commentsPopup.isShowing());

        // Back on the profile, tapping the comments area of the same row opens the store with the
        // popup showing all three comments of acc1.
        main.spaceNavigationView.getChildAt(0).performClick();
        TestSupport.idle();
        carouselItem(main, 0).commentsLayout.performClick();
        TestSupport.idleFor(3);
        assertTrue(main.storeFragment.isVisible());
        assertTrue(storeAdapter.commentsPopup.isShowing());
        assertEquals(3, storeAdapter.mComments.size());
    }

    @Test
    public void aRowBoundToAnotherAccountShowsOnlyThatAccountsCounts() {
        String uid = TestSupport.signIn("Sam");
        writeAccount("acc1", uid, "confirmed", Arrays.asList("file:///a.png"));
        writeAccount("acc2", uid, "confirmed", Arrays.asList("file:///b.png"));
        MainActivity main = openProfile();

        ProfilePbgAccountsCarouselAdapter.ViewHolder row = carouselItem(main, 0);
        // As the RecyclerView does when it reuses the row for another position.
        main.profileFragment.profileCarouselAdapter.onBindViewHolder(row, 1);
        // A comment is added to acc1 after the rebind. The row now shows acc2, so its count must
        // stay "0".
        FirebaseDatabase.getInstance().getReference("Comments/acc1/c1").setValue(Map.of("comment", "hi", "commentId", "c1"));
        TestSupport.idle();
        assertEquals("Nick acc2", row.carouselPubAccNickname.getText().toString());
        assertEquals("0", row.commentsNumber.getText().toString());
    }

    @Test
    public void deletingAnOwnAccountAfterThePasswordMarksItAndClearsItsData() {
        String uid = TestSupport.signIn("Sam");
        // Both files really go into storage, so the test can check that deleting the account
        // removes them.
        String shot = stored("Pbg Accounts/acc1/1.png");
        String thumb = stored("Pbg Accounts/acc1/2.png");
        writeAccount("acc1", uid, "confirmed", Arrays.asList(shot, thumb));
        FirebaseDatabase.getInstance().getReference("Interests/acc1").setValue(Map.of("u1", true));
        FirebaseDatabase.getInstance().getReference("Comments/acc1/c1").setValue(Map.of("comment", "hi"));
        FirebaseDatabase.getInstance().getReference("Notifications/" + uid + "/acc1/n1").setValue(Map.of("type", "comment"));
        // A notification under another account, acc9, must survive, which shows the clearing is
        // limited to acc1.
        FirebaseDatabase.getInstance().getReference("Notifications/" + uid + "/acc9/n2").setValue(Map.of("type", "comment"));
        MainActivity main = openProfile();

        // The delete button first asks for confirmation, and its positive button leads to a
        // password prompt.
        carouselItem(main, 0).carouselpbgAccDelBtn.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = prompt.findViewById(R.id.pas_password_prompt_edit_txt);
        // A wrong password sets the wrong_password error on the field and leaves the record
        // confirmed.
        password.setText("wrong");
        prompt.findViewById(R.id.password_prompt_delete_btn).performClick();
        TestSupport.idleFor(5);
        assertEquals(main.getString(R.string.wrong_password), password.getError().toString());
        assertEquals("confirmed", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));

        // The prompt stays open, so the right password goes into the same field.
        password.setText(TestSupport.PAS_PASSWORD);
        prompt.findViewById(R.id.password_prompt_delete_btn).performClick();
        TestSupport.idleFor(5);

        // The record is marked toBeDeleted, not removed. Its screenshot files, interests, comments
        // and acc1 notifications are all removed.
        assertEquals("toBeDeleted", TestSupport.valueAt("Pbg Accounts/acc1/confirmationStatus"));
        assertFalse(new File(Uri.parse(shot).getPath()).exists());
        assertFalse(new File(Uri.parse(thumb).getPath()).exists());
        assertNull(TestSupport.valueAt("Interests/acc1"));
        assertNull(TestSupport.valueAt("Comments/acc1"));
        assertNull(TestSupport.valueAt("Notifications/" + uid + "/acc1"));
        assertNotNull(TestSupport.valueAt("Notifications/" + uid + "/acc9"));
        // Exactly one delete request is queued. It records the account, the owner's id and
        // country, and the status "not processed".
        List<String> requests = TestSupport.childKeys("Pubg Account Delete Requests");
        assertEquals(1, requests.size());
        String request = "Pubg Account Delete Requests/" + requests.get(0);
        assertEquals("acc1", TestSupport.valueAt(request + "/pubgAccountDatabaseId"));
        assertEquals(uid, TestSupport.valueAt(request + "/ownerId"));
        assertEquals("Sudan", TestSupport.valueAt(request + "/ownerCountry"));
        assertEquals("not processed", TestSupport.valueAt(request + "/status"));
        assertEquals(main.getString(R.string.pbg_delete_successful), ShadowToast.getTextOfLatestToast());
        // The carousel is emptied and the just_space_img view becomes visible.
        assertEquals(0, main.profileFragment.profileCarouselAdapter.getItemCount());
        assertEquals(View.VISIBLE, main.getWindow().getDecorView().findViewById(R.id.just_space_img).getVisibility());
    }
}
