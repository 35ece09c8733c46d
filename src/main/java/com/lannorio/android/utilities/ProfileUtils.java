/*
 * Holds small profile checks: whether a gallery can be shown, whether a cached profile has passed
 * its 30-minute lifetime, and how a contact is removed from the conversation list, the XMPP
 * subscriptions and the chat history.
 */
package com.lannorio.android.utilities;

import com.lannorio.android.models.FullProfile;
import com.lannorio.android.xmpp.OasisSubscriptionHandler;
import com.lannorio.android.xmpp.OasisXmppChat;

public class ProfileUtils {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static long EXPIRE = 30 * 60 * 1000;

    public static boolean hasGallery(FullProfile fullProfile) {
        // A hidden or disabled profile never has a gallery. Private photos count only when the
        // link flag also allows them.
        if (!fullProfile.isHidden() && !fullProfile.isDisabled()) {
            return (fullProfile.getPublicGallery().size() != 0 || (fullProfile.getPrivateGallery().size() != 0 && fullProfile.getLink().getHasPrivatePhotos()));
        }
        return false;
    }
    public static boolean isExpired(FullProfile fullProfile) {
        // The comparison is strict, so a profile cached exactly 30 minutes ago is not yet expired.
        return System.currentTimeMillis() - fullProfile.getCachedTime() > EXPIRE;
    }

    public static void removeContact(String profileId, String username) {
        // The conversation is keyed by the lowercased username, while unsubscribing and clearing
        // history use the profile id.
        username = username.toLowerCase();
        ConversationManager.getInstance().removeConversation(username);
        OasisSubscriptionHandler.getInstance().unsubscribeToUser(profileId);
        OasisXmppChat.getInstance().clearChatHistory(profileId);
    }
}
