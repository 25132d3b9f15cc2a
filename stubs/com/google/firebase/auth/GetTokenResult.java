// Stand-in for Firebase Auth's GetTokenResult, for this app's build and tests: an account's current id token.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
