/*
 * Holds one image string for a message photo, empty by default.
 */
package com.lannorio.android.models.photo;

public class MessagePhoto
{
    private String image = "";

    public String getImage()
    {
        return image;
    }
}
