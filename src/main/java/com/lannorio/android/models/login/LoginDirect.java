/*
 * Carries a login token and member id, both starting as empty strings.
 */
package com.lannorio.android.models.login;

public class LoginDirect
{
    String token = "";
    String memberId = "";

    public String getToken()
    {
        return token;
    }
    public String getMemberId()
    {
        return memberId;
    }
}
