/*
 * Read-only pair of a token and login type id, defaulting to an empty string and 0.
 */
package com.lannorio.android.models.facebook;

public class LinkResponse {
	String token = "";
	Integer loginTypeId = 0;

	public String getToken() {
		return token;
	}

	public Integer getLoginTypeId() {
		return loginTypeId;
	}
}
