package com.lannorio.android.xmppcomponents;

import org.jivesoftware.smack.packet.IQ;

public class ResultIQ extends IQ {
	public ResultIQ() {
		setType(IQ.Type.RESULT);
	}

	@Override
	public String getChildElementXML() {
		// A null return means the result IQ carries no child element.
		return null;
	}

}
