package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.IQ;

public class FetchOfflineIQ extends IQ {
	private String node;
	
	public FetchOfflineIQ(String node) {
		setType(IQ.Type.GET);
		this.node = node;
	}
	
	@Override
	public String getChildElementXML() {
		// The node is inserted without escaping. The action is "view".
		return "<offline xmlns='http://jabber.org/protocol/offline'>"
         		+ "<item action='view' node='"+node+"'/>"
				+ "</offline>";
	}
}
