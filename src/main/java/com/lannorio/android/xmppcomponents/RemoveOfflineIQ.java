package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.IQ;

public class RemoveOfflineIQ extends IQ{
	private String node;
	
	public RemoveOfflineIQ(String node) {
		setType(IQ.Type.GET);
		this.node = node;
	}
	
	@Override
	public String getChildElementXML() {
		// The action is "remove". The type is GET, the same as FetchOfflineIQ.
		return "<offline xmlns='http://jabber.org/protocol/offline'>"
         		+ "<item action='remove' node='"+node+"'/>"
				+ "</offline>";
	}
}
