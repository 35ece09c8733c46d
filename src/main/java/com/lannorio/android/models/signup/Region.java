/*
 * Holds a signup region's numeric id and name, defaulting to 0 and an empty string, with getters
 * only.
 */
package com.lannorio.android.models.signup;

public class Region {
    Integer regionId;
    String regionName;

    public Region() {
        this.regionId = 0;
        this.regionName = "";
    }

    public Integer getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }
}
