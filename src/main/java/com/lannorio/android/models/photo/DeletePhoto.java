/*
 * Holds an image URL and accepts it only if it is non-empty and contains both the text width and
 * the text height.
 */
package com.lannorio.android.models.photo;

public class DeletePhoto
{
    private String imageURL = "";

    public String getImageURL()
    {
        return imageURL;
    }

    public boolean isImageUrlValid()
    {
        return !imageURL.isEmpty() && imageURL.contains("width") && imageURL.contains("height");
    }
}
