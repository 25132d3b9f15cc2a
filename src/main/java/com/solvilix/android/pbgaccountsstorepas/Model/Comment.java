/*
 * Holds one comment record: the author id, the text, its own id, the id of the account it belongs
 * to, and three lists describing mentioned accounts. It has a no-argument constructor and a
 * getter/setter pair for every field, which is the bean shape that reflection-based mappers fill.
 * No code here keeps the three mention lists at the same length or checks the index values.
 */
package com.solvilix.android.pbgaccountsstorepas.Model;

import java.util.List;

public class Comment {
    private String userId;
    private String comment;
    private String commentId;
    private String pubgAccountDatabaseId;
    private List<String> mentionedPubgAccountsDatabaseIds;
    private List<Integer> mentionedPubgAccountsStartIndexes;
    private List<Integer> mentionedPubgAccountsEndIndexes;

    /**
     * Leaves every field null, including the three lists, until the setters assign them.
     */
    public Comment() {

    }

    /**
     * The lists are stored by reference, not copied, so later changes made by the caller show up
     * through the getters.
     */
    public Comment(String userId, String comment, String commentId, String pubgAccountDatabaseId, List<String> mentionedPubgAccountsDatabaseIds,
                   List<Integer> mentionedPubgAccountsStartIndexes, List<Integer> mentionedPubgAccountsEndIndexes) {
        this.userId = userId;
        this.comment = comment;
        this.commentId = commentId;
        this.pubgAccountDatabaseId = pubgAccountDatabaseId;
        this.mentionedPubgAccountsDatabaseIds = mentionedPubgAccountsDatabaseIds;
        this.mentionedPubgAccountsStartIndexes = mentionedPubgAccountsStartIndexes;
        this.mentionedPubgAccountsEndIndexes = mentionedPubgAccountsEndIndexes;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getPubgAccountDatabaseId() {
        return pubgAccountDatabaseId;
    }

    public void setPubgAccountDatabaseId(String pubgAccountDatabaseId) {
        this.pubgAccountDatabaseId = pubgAccountDatabaseId;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this comment's state.
     */
    public List<String> getMentionedPubgAccountsDatabaseIds() {
        return mentionedPubgAccountsDatabaseIds;
    }

    public void setMentionedPubgAccountsDatabaseIds(List<String> mentionedPubgAccountsDatabaseIds) {
        this.mentionedPubgAccountsDatabaseIds = mentionedPubgAccountsDatabaseIds;
    }

    /**
     * Returns the same list instance that was passed in, which may be null if it was never set.
     */
    public List<Integer> getMentionedPubgAccountsStartIndexes() {
        return mentionedPubgAccountsStartIndexes;
    }

    public void setMentionedPubgAccountsStartIndexes(List<Integer> mentionedPubgAccountsStartIndexes) {
        this.mentionedPubgAccountsStartIndexes = mentionedPubgAccountsStartIndexes;
    }

    /**
     * Like the start-index list, this is handed out without a copy or a null check.
     */
    public List<Integer> getMentionedPubgAccountsEndIndexes() {
        return mentionedPubgAccountsEndIndexes;
    }

    public void setMentionedPubgAccountsEndIndexes(List<Integer> mentionedPubgAccountsEndIndexes) {
        this.mentionedPubgAccountsEndIndexes = mentionedPubgAccountsEndIndexes;
    }
}
