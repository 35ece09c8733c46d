/*
 * Pairs a CloudFront base URL with its Signature, mapped from the cloudfrontURL and signature JSON
 * keys.
 */
package com.lannorio.android.models.messenger;

import com.google.gson.annotations.SerializedName;

public class SignatureWrapper
{
    @SerializedName("cloudfrontURL")
    public String mCloudFrontUrl;

    @SerializedName("signature")
    public Signature mSignature;
}
