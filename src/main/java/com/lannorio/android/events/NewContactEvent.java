/*
 * Carries one jid string, set by the constructor and read through getJid.
 */
package com.lannorio.android.events;

public class NewContactEvent {
    private String mJid;

    public NewContactEvent(String jid) {
        this.mJid = jid;
    }

    public String getJid() {
        return mJid;
    }
}
