/*
 * Holds one profile photo's media id, URL, caption text, type and status ids, like count, and
 * privacy and liked flags, as a Serializable bean. Most fields have no initializer and read as
 * null, while mediaTypeId, memberMediaStatusId and isPrivate start at zero or false.
 */
package com.lannorio.android.models.profile;

import java.io.Serializable;

public class Photo implements Serializable
{
    /**
     * The media id is a String here, unlike the Integer memberMediaId in the upload response.
     */
    protected String memberMediaId;
    protected String imageURL;
    protected String mediaText;
    protected Integer mediaTypeId = 0;
    protected String memberMediaGUID;
    protected String mediaData;
    protected Integer memberMediaStatusId = 0;
    /**
     * likeCount has no default, so getLikeCount() returns null until set; hasLiked is a primitive
     * and starts false.
     */
    protected Integer likeCount;
    protected Boolean isPrivate = false;
    protected boolean hasLiked;



    public String getMemberMediaId()
    {
        return memberMediaId;
    }

    public void setMemberMediaId(String memberMediaId)
    {
        this.memberMediaId = memberMediaId;
    }

    public String getImageURL()
    {
        return imageURL;
    }

    public void setImageURL(String imageURL)
    {
        this.imageURL = imageURL;
    }

    public String getMediaText()
    {
        return mediaText;
    }

    public void setMediaText(String mediaText)
    {
        this.mediaText = mediaText;
    }

    public Integer getMediaTypeId()
    {
        return mediaTypeId;
    }

    public void setMediaTypeId(Integer mediaTypeId)
    {
        this.mediaTypeId = mediaTypeId;
    }

    public String getMemberMediaGUID()
    {
        return memberMediaGUID;
    }

    public void setMemberMediaGUID(String memberMediaGUID)
    {
        this.memberMediaGUID = memberMediaGUID;
    }

    public String getMediaData()
    {
        return mediaData;
    }

    public void setMediaData(String mediaData)
    {
        this.mediaData = mediaData;
    }

    public Integer getMemberMediaStatusId()
    {
        return memberMediaStatusId;
    }

    public void setMemberMediaStatusId(Integer memberMediaStatusId)
    {
        this.memberMediaStatusId = memberMediaStatusId;
    }

    public Integer getLikeCount()
    {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount)
    {
        this.likeCount = likeCount;
    }

    public void setPrivate(boolean isPrivate)
    {
        this.isPrivate = isPrivate;
    }

    /**
     * Unboxes isPrivate; setPrivate takes a primitive, so this setter cannot store null.
     */
    public boolean getPrivate()
    {
        return isPrivate;
    }

    public boolean hasLiked() {
        return hasLiked;
    }

    public void setLiked(boolean liked) {
        hasLiked = liked;
    }
}
