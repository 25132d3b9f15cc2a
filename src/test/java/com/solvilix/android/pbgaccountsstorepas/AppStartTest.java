/*
 * Robolectric tests of how the app reaches MainActivity: skipping the slides, letting them advance
 * by themselves, returning as a registered signed-in user, and opening the contact card from the
 * drawer. Each test begins from TestSupport.setUp. startMain idles six seconds of simulated time
 * before returning, so that MainActivity's delayed work has run before any assertion.
 */
package com.solvilix.android.pbgaccountsstorepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** Starts MainActivity with the intent that the previous screen sent, and lets its checks run. */
    static MainActivity startMain(Intent intent) {
        // setup drives create, start, resume and visible, so the views exist before the clock is
        // advanced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.idleFor(6);
        return main;
    }

    @Test
    public void skippingTheSlidesReachesMainActivityWithTheStoreTabShown() {
        splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
        splash.findViewById(R.id.skipBtn).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = startMain(next);
        assertTrue(main.storeFragment.isAdded());
        assertTrue(main.storeFragment.isVisible());
        // The toolbar is hidden while the store tab shows.
        assertEquals(View.GONE, main.toolbar.getVisibility());
        // No further activity was started, so MainActivity stays as the current screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void slidesAdvanceByThemselvesToMainActivity() {
        splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
        // 22 seconds of simulated clock in total, added up from the listed parts, after which
        // MainActivity must have been started without any click.
        TestSupport.idleFor(4 + 5 + 5 + 5 + 2 + 1);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aReturningUserGoesStraightToMainActivity() {
        TestSupport.signUp("password123");
        // A signed-up user plus a true registration flag is the returning-user state.
        RuntimeEnvironment.getApplication().getSharedPreferences("registerCompletePrefs", 0)
                .edit().putBoolean("isRegistrationSuccessful", true).apply();

        splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();

        // No idling before this check: the splash screen starts MainActivity during setup itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theDrawersContactItemShowsTheCeoCard() {
        MainActivity main = startMain(new Intent());
        // Calls the menu listener directly instead of opening the drawer, then idles so the
        // fragment transaction runs.
        main.onNavigationItemSelected(main.sideNavigation.getMenu().findItem(R.id.drawer_nav_contact_ceo));
        TestSupport.idle();

        assertTrue(main.contactPasCeoFragment.isVisible());
        assertTrue(main.storeFragment.isHidden());
        TextView ceoName = main.contactPasCeoFragment.getView().findViewById(R.id.ceo_name);
        // Compared with whatever TestSupport seeded at that path, so the test does not depend on a
        // fixed name.
        assertEquals(TestSupport.valueAt("PAS Contact Details/ceoName"), ceoName.getText().toString());
    }
}
