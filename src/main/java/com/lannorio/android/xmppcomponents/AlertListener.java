package com.lannorio.android.xmppcomponents;

public interface AlertListener {
	/**
	 * Called when an alert arrives.
	 */
	void receiveAlert();
}
