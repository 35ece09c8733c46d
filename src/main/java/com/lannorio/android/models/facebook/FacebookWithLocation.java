package com.lannorio.android.models.facebook;

import java.io.Serializable;

/**
 * Facebook sign-up prefill with the location found for it (GET /facebook-with-location). Passed
 * to JoinFacebookActivity as a Serializable extra.
 */
public class FacebookWithLocation implements Serializable {
	private Integer[] seekingOptions = new Integer[0];
	private String birthday = "";
	private String emailAddress = "";
	private String suggestedUsername = "";
	private String countryId = "";
	private String regionId = "";
	private String placeId = "";
	private String countryName;
	private String regionName;
	private String placeName;

	/**
	 * Never null: a missing list reads as empty.
	 */
	public Integer[] getSeekingOptions() {
		if (seekingOptions == null) seekingOptions = new Integer[0];
		return seekingOptions;
	}

	public String getBirthday() {
		if (birthday == null) birthday = "";
		return birthday;
	}

	public String getEmailAddress() {
		if (emailAddress == null) emailAddress = "";
		return emailAddress;
	}

	public String getSuggestedUsername() {
		return suggestedUsername;
	}

	public String getCountryId() {
		return countryId;
	}

	public String getRegionId() {
		return regionId;
	}

	public String getPlaceId() {
		return placeId;
	}

	/**
	 * The location as shown in the join form: "place, region", the region alone when there is
	 * no place, or the country name when neither is known.
	 */
	@Override
	public String toString() {
		StringBuilder string = new StringBuilder();
		if (placeName != null && !placeName.isEmpty()) {
			string.append(placeName);
			if (regionName != null && !regionName.isEmpty()) {
				string.append(", ");
			}
		}
		if (regionName != null) {
			string.append(regionName);
		}
		if (string.length() == 0 && countryName != null) {
			string.append(countryName);
		}
		return string.toString();
	}
}
