/*
 * Splits XMPP JID strings into their parts and picks the status-dot drawable for a profile. Roster
 * contacts get a colour from their XMPP presence string, while other profiles show green only when
 * flagged online. A return of -1 means no drawable id is chosen.
 */
package com.lannorio.android.utilities;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.xmpp.OasisXmppRoster;

public class XMPPHelper {

    /**
     * Cuts at the first '/', so "user@host/phone" becomes "user@host". A JID without a resource,
     * or null, is returned unchanged.
     */
    public static String bareJidOfJid (String jid) {
        if (jid != null) {
            int slashLocation = jid.indexOf('/');
            if (slashLocation != -1) {
                jid = jid.substring(0,slashLocation);
            }
        }
        return jid;
    }

    public static String userOfJid (String jid) {
        if (jid != null) {
            // The JID must contain '@'; "user@host/phone" gives "user". Without '@', indexOf
            // returns -1 and substring throws.
            jid = jid.substring(0,jid.indexOf('@'));
        }
        return jid;
    }

    public static int resIdForProfileStatus(FullProfile originalProfile) {
        // Roster keys are looked up with the lowercased username, so the match ignores case.
        if (OasisXmppRoster.getInstance().getContactsMap().containsKey(originalProfile.getUsername().toLowerCase())) {
            if (originalProfile.getOnlineStatus() == null) {
                return -1;
            }
            return resIdForContactProfileStatus(originalProfile.getOnlineStatus());
        } else {
            return originalProfile.isOnline() ? R.drawable.dot_green : -1;
        }
    }

    public static int resIdForContactProfileStatus(String status) {
        // known statuses: "offline", "online", "away", "disturb", "dnd"; anything else shows orange
        int resId = 0;
        // The status must not be null, since equals is called on it. Both "disturb" and "dnd" map
        // to red.
        if (status.equals("offline")) {
            resId = R.drawable.dot_gray;
        } else if (status.equals("online")) {
            resId = R.drawable.dot_green;
        } else if (status.equals("away")) {
            resId = R.drawable.dot_orange;
        } else if (status.equals("disturb")) {
            resId = R.drawable.dot_red;
        } else if (status.equals("dnd")) {
            resId = R.drawable.dot_red;
        }
        else {
            resId = R.drawable.dot_orange;
        }
        return resId;
    }

}
