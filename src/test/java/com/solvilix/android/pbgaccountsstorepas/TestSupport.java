package com.solvilix.android.pbgaccountsstorepas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test-side helpers: the host's parts that Robolectric leaves out (Picasso's provider, the media
 * player's decoder), a stand-in for the network that the app's internet check opens, and reads of
 * the database stand-in. Each
 * test is a new process to the stand-ins, so it starts with the server's data and nobody signed in.
 */
public final class TestSupport {

    private static boolean networkInstalled;

    private TestSupport() {
    }

    /** Installs the host parts and the network; call it first in each test. */
    public static void setUp() {
        installNetwork();
        setOnline(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solvilix.android.pbgaccountsstorepas.com.squareup.picasso");
        clearSnackbarQueue();
    }

    /**
     * Starts the test with no snackbar current. The material library's SnackbarManager outlives
     * the main looper that Robolectric resets; a snackbar left current by an earlier test would
     * make the next one wait in its queue, where it is only weakly held and can be collected.
     */
    private static void clearSnackbarQueue() {
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every https request answers 200, or fails while the network is switched off. */
    private static synchronized void installNetwork() {
        if (networkInstalled || System.getProperty("test.network.installed") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() throws IOException {
                        if (Boolean.getBoolean("test.network.offline")) {
                            throw new IOException("offline");
                        }
                    }

                    @Override
                    public int getResponseCode() throws IOException {
                        connect();
                        return HTTP_OK;
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        connect();
                        return new ByteArrayInputStream(new byte[0]);
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
        System.setProperty("test.network.installed", "true");
        networkInstalled = true;
    }

    public static void setOnline(boolean online) {
        System.setProperty("test.network.offline", String.valueOf(!online));
    }

    /** Runs what the main looper has now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads (the internet check) finish, then runs the delayed steps. */
    public static void idleFor(int seconds) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The PAS password of the users that signIn makes. */
    public static final String PAS_PASSWORD = "password123";

    /** Writes a value through the database stand-in and lets it land. */
    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** The text of a TextView of the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a view of the screen and lets what it starts run. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Writes "Users/<uid>" with the keys that registration_screen_2 writes. */
    public static void writeUser(String uid, String username, String phone, String whatsApp) {
        Map<String, Object> user = new HashMap<>();
        user.put("username", username);
        user.put("email", username + "@example.com");
        user.put("phone", phone);
        user.put("phoneCountryCode", "Sudan");
        user.put("whatsAppNumber", whatsApp);
        user.put("whatsAppCountryCode", "");
        user.put("profileImageUrl", "");
        user.put("country", "Sudan");
        user.put("pasPassword", PAS_PASSWORD);
        user.put("joinDate", "Day: 01/12/26 - Hour: 10:00:00 AM");
        user.put("id", uid);
        write("Users/" + uid, user);
    }

    /** A signed-up user with its Users record, past the app's login gate (the registration flag). */
    public static String signIn(String username) {
        String uid = signUp(PAS_PASSWORD);
        writeUser(uid, username, "+249912345678", "");
        RuntimeEnvironment.getApplication().getSharedPreferences("registerCompletePrefs", 0)
                .edit().putBoolean("isRegistrationSuccessful", true).apply();
        return uid;
    }

    /** Signs up a new user through Auth and returns its uid; the caller writes its Users record. */
    public static String signUp(String password) {
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The keys of a node's children, read through the database stand-in. */
    public static List<String> childKeys(String path) {
        List<String> keys = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    keys.add(child.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return keys;
    }

    /** The value stored at a path, read through the database stand-in. */
    public static Object valueAt(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }
}
