// Stand-in for Firebase Auth's FirebaseUser, for this app's build and tests: one in-memory account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {
    final String uid;
    volatile String email;
    volatile String password;
    private volatile String idToken;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public Task<Void> reload() {
        return FirebaseAuth.run(() -> {
            checkExists();
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.run(() -> {
            checkExists();
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.accounts.remove(uid);
            if (auth.getCurrentUser() == this) auth.setCurrentUser(null);
            return null;
        });
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.run(() -> {
            checkExists();
            // The token is only the uid, a dot and a random UUID, not the signed JWT that Firebase
            // issues.
            if (forceRefresh || idToken == null) idToken = uid + "." + UUID.randomUUID();
            return new GetTokenResult(idToken);
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.run(() -> {
            checkExists();
            FirebaseUser other = FirebaseAuth.getInstance().findByEmail(newEmail);
            if (other != null && other != this) {
                throw new Exception("The email address is already in use by another account.");
            }
            email = newEmail;
            return null;
        });
    }

    /**
     * Firebase can fail this call, updateEmail and delete with
     * FirebaseAuthRecentLoginRequiredException after an old sign-in, and it rejects weak
     * passwords. This stub checks neither.
     */
    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.run(() -> {
            checkExists();
            password = newPassword;
            return null;
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkExists();
            if (email == null || !email.equalsIgnoreCase(credential.email)) {
                throw new Exception("The supplied credentials do not correspond to the signed-in user.");
            }
            if (!java.util.Objects.equals(password, credential.password)) {
                throw new Exception("The password is invalid for the user " + email + ".");
            }
            return null;
        });
    }

    private void checkExists() throws Exception {
        if (!FirebaseAuth.getInstance().accounts.containsKey(uid)) {
            throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
    }
}
