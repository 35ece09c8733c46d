/*
 * Holds a signup location check: a skip flag, two numeric type ids and a country code. The fields
 * have package access and no setters, so they can only be read from outside this package.
 */
package com.lannorio.android.models.signup;

public class LocationCheck {
    Boolean joinSkip;
    Integer countryDepthTypeId;
    Integer placeDisplayTypeId;
    String countryCode;

    /**
     * Defaults are false, zero and an empty string rather than null, so the getters return
     * non-null values until a field is assigned otherwise.
     */
    public LocationCheck() {
        this.joinSkip = false;
        this.countryDepthTypeId = 0;
        this.placeDisplayTypeId = 0;
        this.countryCode = "";
    }

    public Boolean getJoinSkip() {
        return joinSkip;
    }

    public Integer getCountryDepthTypeId() {
        return countryDepthTypeId;
    }

    public Integer getPlaceDisplayTypeId() {
        return placeDisplayTypeId;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
