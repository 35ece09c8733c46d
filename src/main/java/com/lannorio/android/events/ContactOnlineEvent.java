/*
 * Holds one Contact, set once by the constructor and read back through getContact.
 */
package com.lannorio.android.events;

import com.lannorio.android.xmppcomponents.Contact;

public class ContactOnlineEvent {
	private Contact contact;

	public ContactOnlineEvent (Contact contact){
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}
}
