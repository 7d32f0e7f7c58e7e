/*
 * Null-tolerant helpers that read names, flags and usernames from a user object, with fallbacks
 * for missing names.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserObject {

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && user.self;
    }

    /**
     * Joins first and last with a space and trims, so a missing part leaves no stray space; e.g.
     * first Ann and last null gives Ann. When both are empty, the phone with a leading plus is
     * used, else the empty string.
     */
    public static String getUserName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String first = user.first_name != null ? user.first_name : "";
        String last = user.last_name != null ? user.last_name : "";
        String name = (first + " " + last).trim();
        return name.isEmpty() && user.phone != null ? "+" + user.phone : name;
    }

    public static String getPublicUsername(TLRPC.User user) {
        return user != null ? user.username : null;
    }

    public static boolean isBotForumWithEditableTopics(TLRPC.User user) {
        return user != null && user.bot && user.bot_forum_topics_editable;
    }

    public static String getFirstName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        // An empty first name falls back to the full name, which may be the phone or empty.
        return user.first_name != null && !user.first_name.isEmpty() ? user.first_name : getUserName(user);
    }

    // The service notifications account and the replies bot.
    public static boolean isService(long userId) {
        return userId == 333000 || userId == 777000 || userId == 42777;
    }

    // The first name, or the whole name when there is no first name.
    public static String getForcedFirstName(TLRPC.User user) {
        return getFirstName(user);
    }

    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user.deleted;
    }
}
