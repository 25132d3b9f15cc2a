// Stand-in for Firebase Realtime Database, for this app's build and tests: a failed read (this stand-in never cancels).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
