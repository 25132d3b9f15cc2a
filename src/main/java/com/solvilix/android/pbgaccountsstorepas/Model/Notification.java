/*
 * Plain data holder for one notification record, built by Firebase's DataSnapshot.getValue through
 * the empty constructor and read through the getters. Every field is a String, including the
 * clicked flag and the status, so callers compare stored text rather than booleans. Only the
 * clicked flag has a setter, so it is the one field code can change on a loaded instance.
 */
package com.solvilix.android.pbgaccountsstorepas.Model;

/**
 * A notification under Notifications/&lt;receiverId&gt;/&lt;pbgAccountDatabaseId&gt;/&lt;notificationId&gt;, as the store adapter writes it.
 */
public class Notification {
    private String notificationTime;
    private String notifierId;
    private String receiverId;
    private String notificationId;
    private String pbgAccountDatabaseId;
    private String notificationText;
    private String type;
    /**
     * Held as text, not a boolean, so the stored value must be a string for mapping to fill it.
     */
    private String isNotificationClicked;
    private String status;

    public Notification() {

    }

    public String getNotificationTime() {
        return notificationTime;
    }

    public String getNotifierId() {
        return notifierId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getPbgAccountDatabaseId() {
        return pbgAccountDatabaseId;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getType() {
        return type;
    }

    public String getIsNotificationClicked() {
        return isNotificationClicked;
    }

    public String getStatus() {
        return status;
    }

    public void setIsNotificationClicked(String isNotificationClicked) {
        this.isNotificationClicked = isNotificationClicked;
    }
}
