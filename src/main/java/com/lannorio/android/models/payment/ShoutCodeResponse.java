/*
 * Wraps a single encrypted string read from the JSON key encrypted; nothing here decodes it.
 */
package com.lannorio.android.models.payment;

import com.google.gson.annotations.SerializedName;

public class ShoutCodeResponse {
    @SerializedName("encrypted")
    String encrypted;

    public void setEncrypted(String value)
    {
        encrypted = value;
    }

    public String getEncrypted()
    {
        return encrypted;
    }
}
