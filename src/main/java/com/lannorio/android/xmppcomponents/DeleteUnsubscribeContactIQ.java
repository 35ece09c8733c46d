package com.lannorio.android.xmppcomponents;

public class DeleteUnsubscribeContactIQ extends ActiveIQ{
	
	private String jid;
	
	public DeleteUnsubscribeContactIQ(String jid) {
		this.jid = jid;
	}
	
	@Override
	public String getChildElementXML() {
		// The jid is concatenated with no escaping, so a quote in it breaks the XML.
		String result = "<query xmlns='jabber:iq:roster'>"
		+"<item jid='"+jid+"' subscription='remove'/>"
		+"</query>";
		
		return result;
	}

}
