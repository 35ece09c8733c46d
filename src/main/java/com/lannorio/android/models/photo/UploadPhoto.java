/*
 * Holds the ids and image URL returned for an uploaded photo, with zero and empty defaults.
 */
package com.lannorio.android.models.photo;

public class UploadPhoto
{
    private String memberMediaGuid = "";
    private Integer memberMediaId = 0;
    private String imageURL = "";
    private Integer memberId = 0;


    public String getMemberMediaGuid()
    {
        return memberMediaGuid;
    }

    public Integer getMemberMediaId()
    {
        return memberMediaId;
    }

    public Integer getMemberId()
    {
        return memberId;
    }

    public String getImageURL()
    {
        return imageURL;
    }

    /**
     * The checks are plain substring tests: a URL containing ?width=200&height=100 passes, while
     * one with only width fails.
     */
    public boolean isImageUrlValid()
    {
        return !imageURL.isEmpty() && imageURL.contains("width") && imageURL.contains("height");
    }
}
