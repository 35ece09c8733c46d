/*
 * Tracks sent likes as the inherited member ids plus a list of usernames that getUsernames
 * rebuilds from the XMPP roster on each call. The other methods look up or remove names in that
 * list, and removeUnusedFullProfiles trims a profile list down to the given names.
 */
package com.lannorio.android.services.stores;

import com.lannorio.android.models.FullProfile;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

//---------------------------------------------------
//
// For processing likeSent data
//
//---------------------------------------------------
public class LikeSentStore extends BaseStore {

    private List<String> usernames;
    private static LikeSentStore INSTANCE;

    private LikeSentStore() {
        super();
        usernames = new ArrayList<>();
    }

    public static LikeSentStore getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LikeSentStore();
        }
        return INSTANCE;
    }

    @Override
    public void clear() {
        super.clear();
        usernames.clear();
    }

    public boolean contains(String searchUsername) {
        return usernames.contains(searchUsername);
    }

    public void removeUsernameByJid(String jid) {
        String searchUsername = jid.substring(0, jid.indexOf("@"));
        removeUsername(searchUsername);
    }

    /**
     * Stops right after removing the first match, because continuing the for-each over a list just
     * modified would throw ConcurrentModificationException.
     */
    public void removeUsername(String searchUsername) {
        for (String username : usernames) {
            if (username.equals(searchUsername)) {
                usernames.remove(username);
                break;
            }
        }
    }

    /**
     * Clears and refills the list on each call, keeping only roster entries of type none whose
     * status is SUBSCRIPTION_PENDING and whose name before '@' is in the contacts map. Returns the
     * live list, which stays empty when there is no roster.
     */
    public List<String> getUsernames() {
        usernames.clear();

        if (OasisXmppRoster.getInstance().getRoster() != null) {
            Collection<RosterEntry> entries = OasisXmppRoster.getInstance().getRoster().getEntries();
            for (RosterEntry entry : entries) {
                if (entry.getType() == RosterPacket.ItemType.none
                        && entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {

                    String user = entry.getUser();
                    String username = user.substring(0, user.indexOf("@"));
                    if (OasisXmppRoster.getInstance().getContactsMap().containsKey(username)) {
                        Contact contact = OasisXmppRoster.getInstance().getContactsMap().get(username);
                        // Adds the contact's own username, not the jid prefix used as the map key.
                        usernames.add(contact.getUserName());
                    }
                }
            }
        }

        return usernames;
    }

    /**
     * Compares each profile's lowercased username, so the list must hold lowercase names for
     * profiles to be kept.
     */
    public static void removeUnusedFullProfiles(List<FullProfile> existingProfiles, List<String> usernames) {
        Iterator<FullProfile> iterator = existingProfiles.iterator();
        while (iterator.hasNext()) {
            FullProfile existingProfile = iterator.next();
            if (!usernames.contains(existingProfile.getUsername().toLowerCase())) {
                iterator.remove();
            }
        }
    }

}
