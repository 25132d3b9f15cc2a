// Stand-in for Firebase Auth's FirebaseAuth, for this app's build and tests: accounts kept in memory, one store per process.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    /** The process's application: a new one (a new process, as each Robolectric test is) starts a new store. */
    private static Object instanceApp;

    /** Every live account by uid; email accounts and anonymous ones alike. */
    final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth();
            instanceApp = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Failures here and in the sign-in methods are plain Exceptions carrying only a message, where
     * Firebase Auth fails with FirebaseAuthException subclasses such as
     * FirebaseAuthUserCollisionException or FirebaseAuthInvalidCredentialsException. This stub
     * also sets no minimum password length, while Firebase rejects passwords shorter than six
     * characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return run(() -> {
            if (findByEmail(email) != null) {
                throw new Exception("The email address is already in use by another account.");
            }
            FirebaseUser user = newAccount(email, password);
            setCurrentUser(user);
            return new AuthResult(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return run(() -> {
            FirebaseUser user = findByEmail(email);
            if (user == null) {
                throw new Exception("There is no user record corresponding to this email: " + email);
            }
            if (!java.util.Objects.equals(user.password, password)) {
                throw new Exception("The password is invalid for the user " + email + ".");
            }
            setCurrentUser(user);
            return new AuthResult(user);
        });
    }

    public Task<AuthResult> signInAnonymously() {
        return run(() -> {
            FirebaseUser user = currentUser != null && currentUser.email == null ? currentUser : newAccount(null, null);
            setCurrentUser(user);
            return new AuthResult(user);
        });
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(() -> { if (listeners.contains(listener)) listener.onAuthStateChanged(this); });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private FirebaseUser newAccount(String email, String password) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(user.uid, user);
        return user;
    }

    void setCurrentUser(FirebaseUser user) {
        FirebaseUser before = currentUser;
        currentUser = user;
        if (before != user) {
            for (AuthStateListener l : new ArrayList<>(listeners)) post(() -> l.onAuthStateChanged(this));
        }
    }

    /** Runs the work on the main looper and completes the task there with its result or exception. */
    static <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
