package com.lannorio.android.models.payment;

import java.io.Serializable;

/**
 * A paid feature that is running for the member, e.g. code "AD_FREE" with the minutes it has
 * left (GET /braintree/activefeatures, and the products of the session).
 */
public class ActiveFeature implements Serializable
{
    private String code = "";
    private Integer leftMinutes = 0;

    public String getCode()
    {
        if (code == null)
            code = "";
        return code;
    }

    public int getLeftMinutes()
    {
        if (leftMinutes == null)
            leftMinutes = 0;
        return leftMinutes;
    }
}
