/*
 * Holds one device-data record as boxed, nullable fields, each with a plain getter and setter.
 * Boxed types (Integer, Double, Long) let a field stay null when it is not set, which the class
 * comment relies on to leave it out of the request. The property names must stay equal to the
 * names in Constants.MW_FIELDS, because shared data with those names is refused as a scope.
 * MobilewallaService fills one instance per start and hands it to the request dispatcher.
 */
package com.mw.data;

import com.mw.data.location.MwAddressBean;

import java.util.List;

/**
 * One request of device and tracking data, serialized with its property names (see
 * Constants.MW_FIELDS); unset fields are left out.
 */
public class MWDeviceData {

    /**
     * The advertising id
     */
    private String ifa;
    /**
     * Do not track: 1 when the user limits ad tracking
     */
    private Integer dnt;
    /**
     * The user agent
     */
    private String ua;
    /**
     * MobilewallaService fills this from NetworkConnection.getIPAddress(true).
     */
    private List<String> ip;
    private String make;
    private String model;
    private String deviceName;
    /**
     * MobilewallaService always sets this to "Android".
     */
    private String os;
    private String osv;
    /**
     * "Phone" or "Tablet"
     */
    private String deviceType;
    /**
     * Filled from DeviceData.getDisplayLanguages().
     */
    private List<String> languages;
    /**
     * Set only together with lon and geo, when MobilewallaService finds a last known location;
     * otherwise all three stay null and are left out.
     */
    private Double lat;
    private Double lon;
    private MwAddressBean geo;
    /**
     * When the data was collected, in milliseconds since the epoch
     */
    private Long timestamp;

    public String getIfa() {
        return ifa;
    }

    public void setIfa(final String ifa) {
        this.ifa = ifa;
    }

    public Integer getDnt() {
        return dnt;
    }

    public void setDnt(final Integer dnt) {
        this.dnt = dnt;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(final String ua) {
        this.ua = ua;
    }

    public List<String> getIp() {
        return ip;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in this
     * record.
     */
    public void setIp(final List<String> ip) {
        this.ip = ip;
    }

    public String getMake() {
        return make;
    }

    public void setMake(final String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOs() {
        return os;
    }

    public void setOs(final String os) {
        this.os = os;
    }

    public String getOsv() {
        return osv;
    }

    public void setOsv(final String osv) {
        this.osv = osv;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public void setLanguages(final List<String> languages) {
        this.languages = languages;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(final Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(final Double lon) {
        this.lon = lon;
    }

    public MwAddressBean getGeo() {
        return geo;
    }

    public void setGeo(final MwAddressBean geo) {
        this.geo = geo;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * MobilewallaService passes System.currentTimeMillis(), autoboxed to Long, as the last step
     * before it returns the record.
     */
    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }
}
