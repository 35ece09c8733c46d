package com.lannorio.android.xmpp;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.xmppcomponents.Contact;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class OasisPacketListener implements PacketListener {
	private static final String TAG = "OasisPacketListener";

	public static Set<Contact> set = Collections.synchronizedSet(new HashSet<Contact>());
	public static Set<Contact> offlineMessageSet = Collections.synchronizedSet(new HashSet<Contact>());
	
	@Override
	public void processPacket(Packet packet) {
		
		Message message = (Message)packet;
		
		if (message.getBody() != null) {

			// The sender id is the part of the from address before the first '@'; an address
			// without '@' is used whole.
			int atIndex = message.getFrom().indexOf("@");
			String fromId = atIndex < 0 ? message.getFrom() : message.getFrom().substring(0, atIndex);
			
			Map<String, Contact> map = OasisXmppRoster.getInstance(OasisApplication.ApplicationContext).getContactsMap();
				
			if (map.containsKey(fromId)) {
				
				Contact c = map.get(fromId);
				
				// Contacts already marked as talking get no notification here.
				if (!c.isTalking) {
					
					addContact(fromId);
					

                    // Posted even when addContact returned false because the contact was already
                    // in the set.
                    EventBus.getDefault().post(new NewMessageEvent(fromId, c.getThumbnailURL(), fromId+": " + message.getBody(), c.getJid(), new Date(), true));

				}
			}
		}
	}
	
	/**
	 * Posts a single NewMessageEvent(true), and only when at least one contact was newly added to
	 * set. Contacts already present still get their node list updated.
	 */
	public static void addContacts(Map<String, List<String>> nickNames) {
    	boolean isAdded = false;
    	
    	Map<String, Contact> map = OasisXmppRoster.getInstance(OasisApplication.ApplicationContext).getContactsMap();
    	
    	for (String nickName : nickNames.keySet()) {
    		
    		if (map.containsKey(nickName)) {
    			Contact c = map.get(nickName);
    			
    			if (!c.isTalking) {
    				if (set.add(c)) {
    					isAdded = true;
    				}
    				
    				// Membership in offlineMessageSet does not depend on whether the contact was
    				// already in set.
    				offlineMessageSet.add(c);
    				
    				c.setNode(nickNames.get(nickName));
    			}
    		}
    	}
    	
    	if (isAdded) {
    		EventBus.getDefault().post(new NewMessageEvent(true));
    	}
    }
	
    public static boolean addContact(String nickName) {
    	Map<String, Contact> map = OasisXmppRoster.getInstance(OasisApplication.ApplicationContext).getContactsMap();
    	
    	if (map.containsKey(nickName)) {
    		Contact c = map.get(nickName);
    		
    		if (!c.isTalking) {
    			return set.add(c);
    		}
    	}
		return false;
    }
    
    /**
     * Both sets are cleared for this contact, but the event fires only if it was in set.
     */
    public static void removeContact(Contact c) {
    	boolean isRemoved = set.remove(c);
    	
    	offlineMessageSet.remove(c);
    	
    	if (isRemoved) {
    		EventBus.getDefault().post(new NewMessageEvent(false));
    	}
    }
}
