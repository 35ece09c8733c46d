package com.lannorio.android.xmpp.listeners;

import android.util.Log;

import com.lannorio.android.xmpp.OasisXmppRoster;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class OasisIQSetPacketListener implements PacketListener {
    private final static String TAG = "OasisIQSetPacketListener";

    private OasisXmppRoster mRoster;
    
    public OasisIQSetPacketListener (OasisXmppRoster roster) {
    	mRoster = roster;
    }
    
	@Override
	public void processPacket(Packet packet) {
		Log.d(TAG, "message received: " + packet.toXML());
		
		if (packet instanceof RosterPacket) {
			RosterPacket rosterPacket = (RosterPacket)packet;
			
			if (rosterPacket.getRosterItemCount() > 0) {
				
				for (RosterPacket.Item item : rosterPacket.getRosterItems()) {
					
					// Only items of roster type "to" are handled; each one is passed to the roster
					// as an unsubscribe presence.
					if (item.getItemType() != null && item.getItemType() == RosterPacket.ItemType.to) {
						
						item.getName();
						String jid = item.getUser();
						Presence unsubPresence = new Presence(Presence.Type.unsubscribe);
						// The item's jid is set as the sender so the roster treats the presence as
						// if that contact had sent it.
						unsubPresence.setFrom(jid);
						
						mRoster.presenceChanged(unsubPresence);
					}
				}
			}
		}
	}

}
