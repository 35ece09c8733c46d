/*
 * Holds the state returned for a member session: server addresses, account identity and
 * credentials, basic profile values, active products and a response code. Each field starts with a
 * non-null default, and the getters return the fields unchanged. The predicate methods at the end
 * read the response code, and each compares it against one fixed string, so at most one of them is
 * true for a given code.
 */
package com.lannorio.android.models.member;

import com.lannorio.android.models.payment.ActiveFeature;

public class Session
{
    private String directAddress = "";
    private String boshAddress = "";
    private String proxyAddress = "";

    private String emailAddress = "";
    private String jid = "";
    private String resource = "";

    private String username = "";
    private String password = "";

    private Integer memberId = 0;

    private Integer age = 0;
    /**
     * Both gender ids default to 1 rather than 0, unlike the other numeric fields.
     */
    private Integer genderTypeId = 1;
    private Integer seekingGenderTypeId = 1;

    private String location = "";
    private String imageURL = "";
    private String distanceUnit = "";

    private Integer loginTypeId = 0;

    private Boolean hasPhoto = false;
    private Boolean privatePhotos = false;

    private Integer nearbyCounter = 0;

    /**
     * Starts as an empty array, so a loop over getProducts() runs zero times until products are
     * supplied.
     */
    private ActiveFeature[] products = new ActiveFeature[0];

    private Boolean adfree = false;
    private Boolean shoutout = false;

    private String responseCode = "";

    public String getDirectAddress()
    {
        return directAddress;
    }
    public String getBoshAddress()
    {
        return boshAddress;
    }
    public String getProxyAddress()
    {
        return proxyAddress;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }
    public String getJid()
    {
        return jid;
    }
    public String getResource()
    {
        return resource;
    }

    public String getUsername()
    {
        return username;
    }
    public String getPassword()
    {
        return password;
    }

    public Integer getMemberId()
    {
        return memberId;
    }
    public Integer getAge()
    {
        return age;
    }
    public Integer getGenderTypeId()
    {
        return genderTypeId;
    }
    public Integer getSeekingGenderTypeId()
    {
        return seekingGenderTypeId;
    }

    public String getLocation()
    {
        return location;
    }
    public String getImageURL()
    {
        return imageURL;
    }
    public String getDistanceUnit()
    {
        return distanceUnit;
    }

    public Integer getLoginTypeId()
    {
        return loginTypeId;
    }

    public Boolean getHasPhoto()
    {
        return hasPhoto;
    }
    public Boolean getPrivatePhotos()
    {
        return privatePhotos;
    }

    public Integer getNearbyCounter()
    {
        return nearbyCounter;
    }

    public ActiveFeature[] getProducts()
    {
        return products;
    }

    /**
     * Returns the adfree field; the method name and the field name differ, which matters when
     * searching for uses.
     */
    public Boolean hasAddFreeBtn()
    {
        return adfree;
    }

    public Boolean hasShoutOutBtn()
    {
        return shoutout;
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    /**
     * Each predicate is an exact, case-sensitive match, so a code such as "Success" makes
     * isSuccess() false and leaves all the others false too.
     */
    public boolean isSuccess()
    {
        return responseCode.equals("success");
    }

    public boolean needsResetPassword()
    {
        return responseCode.equals("password-reset");
    }

    public boolean requiresVerification()
    {
        return responseCode.equals("verification-required");
    }

    public boolean needsConfirmEmail()
    {
        return responseCode.equals("email-confirmation");
    }

    public boolean requiresActivation()
    {
        return responseCode.equals("requires-activation");
    }
}
