/*
 * Each getter replaces a null field with a default of 0, an empty string or false and stores it,
 * so the int and boolean returns never unbox a null and the string is never null.
 */
package com.lannorio.android.models.general;

public class IpData {
	public int getCountryId() {
		if (countryId == null) {
			countryId = 0;
		}
		return countryId;
	}

	public String getCountryCode() {
		if (countryCode == null) {
			countryCode = "";
		}
		return countryCode;
	}

	public boolean restricted() {
		if (restricted == null) {
			restricted = false;
		}
		return restricted;
	}

	public boolean enableFacebook() {
		if (enableFacebook == null) {
			enableFacebook = false;
		}
		return enableFacebook;
	}

	private Integer countryId;
	private String countryCode;
	private Boolean restricted;
	private Boolean enableFacebook;
}
