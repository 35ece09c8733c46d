/*
 * Builds the parameter object for a session request. getParams fills in the time zone offset, the
 * locale string, a fixed version and the verification flag. Latitude, longitude and nearbyQty keep
 * their defaults until the caller overwrites them.
 */
package com.lannorio.android.models.member;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.webservice.WebServiceUtils;

public class SessionRequest
{
    public String culture = "en";
    public Float timeZone = 0F;
    public String version = "";

    public Double latitude = 0d;
    public Double longitude = 0d;
    public Float nearbyQty = 100f;

    public Boolean skipVerification = Boolean.FALSE;

    public static SessionRequest getParams(boolean skipVerification)
    {
        SessionRequest params = new SessionRequest();
        params.timeZone = WebServiceUtils.getTimeZoneOffset();
        params.culture = OasisApplication.localeString;
        params.version = "1.0";
        params.skipVerification = skipVerification;

        return params;
    }
}
