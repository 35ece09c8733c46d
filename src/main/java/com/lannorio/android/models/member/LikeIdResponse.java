/*
 * Holds a linked member id and a username, which read as zero and empty until set.
 */
package com.lannorio.android.models.member;

public class LikeIdResponse
{
    Integer linkMemberId = 0;
    String username = "";

    public String getUsername()
    {
        return username;
    }

    public Integer getLinkMemberId()
    {
        return linkMemberId;
    }
}
