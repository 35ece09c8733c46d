/*
 * Read-only holder whose string fields default to empty strings, while seekingOptions has no
 * default and can be null.
 */
package com.lannorio.android.models.facebook;

public class FacebookSession {
	private Integer[] seekingOptions;
	private String birthday = "";
	private String emailAddress = "";
	private String suggestedUsername = "";

	public Integer[] getSeekingOptions() {
		return seekingOptions;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getSuggestedUsername() {
		return suggestedUsername;
	}
}
