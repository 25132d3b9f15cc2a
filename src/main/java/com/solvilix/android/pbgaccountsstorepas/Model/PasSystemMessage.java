/*
 * Read-only holder for one message with four String fields; DataSnapshot.getValue fills it through
 * the empty constructor and getters, and nothing here can change a loaded message.
 */
package com.solvilix.android.pbgaccountsstorepas.Model;

/**
 * A message from PAS to one user, under PAS System Messages/&lt;uid&gt;.
 */
public class PasSystemMessage {
    private String messageSubject;
    private String messageText;
    private String messageTime;
    private String status;

    public PasSystemMessage() {

    }

    public String getMessageSubject() {
        return messageSubject;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public String getStatus() {
        return status;
    }
}
