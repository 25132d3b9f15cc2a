/*
 * Data holder for a user record, filled by DataSnapshot.getValue through the empty constructor;
 * the email change screen reads getEmail from it to show the current address. Only the fields with
 * getters are visible to callers, so the country codes, password and join date stay internal to
 * the object.
 */
package com.solvilix.android.pbgaccountsstorepas.Model;

/**
 * A PAS user as stored under Users/&lt;uid&gt;; the fields carry the database keys that registration writes.
 */
public class User {
    private String username;
    private String email;
    private String phone;
    private String phoneCountryCode;
    private String whatsAppNumber;
    private String whatsAppCountryCode;
    private String profileImageUrl;
    private String country;
    private String pasPassword;
    private String joinDate;
    private String id;

    public User() {

    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getWhatsAppNumber() {
        return whatsAppNumber;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }
}
