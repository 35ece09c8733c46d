/*
 * Holds a signup place: its id, region id and both names, all as read-only strings. Every field
 * starts as an empty string, so the getters do not return null by default.
 */
package com.lannorio.android.models.signup;

public class Place {
    String placeId;
    String regionId;
    String placeName;
    String regionName;

    public Place() {
        this.placeId = "";
        this.regionId = "";
        this.placeName = "";
        this.regionName = "";
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getRegionName() {
        return regionName;
    }
}
