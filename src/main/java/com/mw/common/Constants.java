package com.mw.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the data SDK.
 */
public final class Constants {

    /**
     * The fields of the device data (MWDeviceData) sent with each request. Shared data is copied
     * into each request under its scope name, so these names are refused as scopes.
     */
    public static final List<String> MW_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "ifa", "dnt", "ua", "ip", "make", "model", "deviceName", "os", "osv", "deviceType",
            "languages", "lat", "lon", "geo", "timestamp"));

    /**
     * Path of the collection service, below the server's base address.
     */
    public static final String MW_COLLECT_PATH = "/mw/collect";

    private Constants() {
    }
}
