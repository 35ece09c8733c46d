/*
 * Describes one saved payment method, such as a card's last four digits and expiry or an account
 * email, with a non-null default for every field.
 */
package com.lannorio.android.models.payment;

import com.google.gson.annotations.SerializedName;

public class PaymentMethod
{
    private String imageUrl = "";
    private String last4 = "";
    private String expirationMonth = "";
    private String expirationYear = "";
    private String token = "";
    /**
     * The JSON key is default, which is a Java keyword, so the field needs a different name and
     * this annotation maps it.
     */
    @SerializedName("default")
    private Boolean isDefault = false;
    private String cardType = "";
    private String email = "";

    public String getImageUrl()
    {
        return imageUrl;
    }
    public String getLast4()
    {
        return last4;
    }
    public String getExpirationMonth()
    {
        return expirationMonth;
    }
    public String getExpirationYear()
    {
        return expirationYear;
    }
    public String getToken()
    {
        return token;
    }
    public Boolean getDefault()
    {
        return isDefault;
    }
    public String getCardType()
    {
        return cardType;
    }
    public String getEmail() {
        return email;
    }
}
