/*
 * Holds a signature that Gson reads from JSON, checks its expiry against the clock and joins its
 * four parts into a query-style token.
 */
package com.lannorio.android.models.messenger;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Signature
{
    @SerializedName("Key-Pair-Id")
    private String mKeyPairId = "";
    @SerializedName("Expires")
    private String mExpires = "";
    @SerializedName("Signature")
    private String mSignature = "";
    @SerializedName("Policy")
    private String mPolicy = "";

    public boolean isExpired()
    {
        // An unset expiry is stored as "0", which counts as expired and then appears as Expires=0
        // in getToken().
        if (TextUtils.isEmpty(mExpires))
        {
            mExpires = "0";
        }

        // The expiry is compared as epoch milliseconds; a non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        return System.currentTimeMillis() > Long.parseLong(mExpires);
    }

    public String getToken()
    {
        String token = "Key-Pair-Id=" + mKeyPairId +
                    "&Expires=" + mExpires +
                    "&Signature=" + mSignature +
                    "&Policy=" + mPolicy;
        return token;
    }
}
