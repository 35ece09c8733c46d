/*
 * Holds three feature switches, each defaulting to false with a getter and setter. The setters
 * accept null and the getters return the Boolean as stored, so a null that was set comes back as
 * null.
 */
package com.lannorio.android.models.general;

public class ReleaseSwitch {

	public ReleaseSwitch() {
	}

	public Boolean getReadReceipt() {
		return readReceipt;
	}

	public void setReadReceipt(Boolean readReceipt) {
		this.readReceipt = readReceipt;
	}

	public Boolean getSendPhoto() {
		return sendPhoto;
	}

	public void setSendPhoto(Boolean sendPhoto) {
		this.sendPhoto = sendPhoto;
	}

	public Boolean getFakeNewContactEnabled() {
		return fakeNewContactEnabled;
	}

	public void setFakeNewContactEnabled(Boolean fakeNewContactEnabled) {
		this.fakeNewContactEnabled = fakeNewContactEnabled;
	}

	private Boolean readReceipt = false;
	private Boolean sendPhoto = false;
	Boolean fakeNewContactEnabled = false;

}
