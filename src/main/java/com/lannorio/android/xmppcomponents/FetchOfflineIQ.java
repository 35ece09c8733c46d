package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.IQ;

public class FetchOfflineIQ extends IQ {
	private String node;
	
	public FetchOfflineIQ(String node) {
		super("offline", "http://jabber.org/protocol/offline");
		setType(IQ.Type.get);
		this.node = node;
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// The node is inserted without escaping. The action is "view".
		xml.rightAngleBracket();
		xml.append("<item action='view' node='"+node+"'/>");
		return xml;
	}
}
