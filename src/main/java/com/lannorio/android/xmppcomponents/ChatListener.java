package com.lannorio.android.xmppcomponents;

import java.util.List;

public interface ChatListener {
	void receiveMessage(String from, String body);
	void composingMessage();
	/**
	 * Receives the items parsed from an archive IQ.
	 */
	void receiveArchiveMessages(List<ArchiveIQ.Item> items);
}
