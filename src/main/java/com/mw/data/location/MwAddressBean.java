/*
 * Holds the city, state, country code and postal code of an address as plain strings with a getter
 * and setter each; it is carried as the geo field of MWDeviceData, and any field may stay null.
 */
package com.mw.data.location;

/**
 * The address found for the device's location.
 */
public class MwAddressBean {

    private String city;
    private String state;
    /**
     * The ISO country code
     */
    private String country;
    /**
     * A string, so postal codes with leading zeros or letters keep their exact form.
     */
    private String zip;

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(final String zip) {
        this.zip = zip;
    }
}
