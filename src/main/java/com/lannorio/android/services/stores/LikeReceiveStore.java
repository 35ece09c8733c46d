/*
 * Tracks received likes as two lists: the inherited member ids and a synchronized list of jids,
 * and clear empties both. Removing a jid also removes the matching member id, found by taking the
 * part of the jid before '@' and looking it up in FullProfileCache by username.
 */
package com.lannorio.android.services.stores;

import com.lannorio.android.models.FullProfile;
import com.lannorio.android.xmpp.OasisXmppRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

//---------------------------------------------------
//
// For processing likeReceived data
//
//---------------------------------------------------
public class LikeReceiveStore extends BaseStore {

    private List<String> jids;
    private static LikeReceiveStore INSTANCE;

    private LikeReceiveStore() {
        super();
        jids = Collections.synchronizedList(new ArrayList<String>());

    }

    public static LikeReceiveStore getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LikeReceiveStore();
        }
        return INSTANCE;
    }

    @Override
    public void clear() {
        super.clear();
        jids.clear();
    }

    public List<String> getJids() {
        return jids;
    }

    /**
     * Skips jids already present; addFirst puts a new one at the front, otherwise it goes at the
     * end.
     */
    public void addJid(String jid, boolean addFirst) {
        if (!jids.contains(jid)) {
            if (addFirst) {
                jids.add(0, jid);
            } else {
                jids.add(jid);
            }
        }
    }

    public void removeJid(String jid) {
        jids.remove(jid);
        // The jid must contain '@', or substring throws; the member id is removed only when a
        // profile with that username is still cached.
        String searchUsername = jid.substring(0, jid.indexOf("@"));
        FullProfile fullProfile = FullProfileCache.getInstance().getByLowercaseUsername(searchUsername);
        if (fullProfile != null) {
            String memberId = fullProfile.getMemberId();
            memberIds.remove(memberId);
        }
    }

    public List<String> getLowerCaseUsernames() {
        return getLowerCaseUsernames(false);
    }

    /**
     * With isNewCopy false the live jid list is passed to the roster; true passes a snapshot, so
     * later changes to jids do not affect that call.
     */
    public List<String> getLowerCaseUsernames(boolean isNewCopy) {
        List<String> tempJids = new ArrayList<>();
        if (isNewCopy) {
            tempJids.addAll(jids);
        } else {
            tempJids = jids;
        }
        List<String> result = OasisXmppRoster.getNickNamesFromJids(tempJids);
        return result;
    }

    /**
     * Edits existingProfiles in place, dropping each profile whose jid is not in jids.
     */
    public static void removeUnusedFullProfiles(List<FullProfile> existingProfiles, List<String> jids) {
        Iterator<FullProfile> iterator = existingProfiles.iterator();
        while (iterator.hasNext()) {
            FullProfile existingProfile = iterator.next();
            if (!jids.contains(existingProfile.getJid())) {
                iterator.remove();
            }
        }
    }

    public boolean containsJid(String jid) {
        return jids.contains(jid);
    }

    
}
