/*
 * Holds a member's primary photo and three photo lists: a full gallery and its public and private
 * subsets, matched to each other by image URL. Removing a public or private photo by index also
 * removes the first full-gallery photo with the same URL.
 */
package com.lannorio.android.models.profile;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ProfileMedia implements Serializable
{
    private Photo primary;
    private List<Photo> fullGallery;
    private List<Photo> publicGallery;
    private List<Photo> privateGallery;

    public String getMemberMediaId(String imageUrl)
    {
        // Searches linearly by exact URL and returns the first match's id, or null when no photo
        // matches.
        for (Photo photo : fullGallery)
        {
            if (photo.getImageURL().equals(imageUrl))
                return photo.getMemberMediaId();
        }
        return null;
    }

    public Photo getPrimary()
    {
        return primary;
    }

    public void setPrimary(Photo primary)
    {
        this.primary = primary;
    }

    public List<Photo> getFullGallery()
    {
        return fullGallery;
    }
    public void setFullGallery(List<Photo> photos)
    {
        fullGallery = photos;
    }

    public List<Photo> getPublicGallery()
    {
        return publicGallery;
    }
    public void setPublicGallery(List<Photo> photos)
    {
        // Stores a synchronized wrapper backed by the passed list, so later changes through either
        // one show in both; the full gallery is stored unwrapped.
        publicGallery = Collections.synchronizedList(photos);
    }

    public List<Photo> getPrivateGallery()
    {
        return privateGallery;
    }
    public void setPrivateGallery(List<Photo> photos)
    {
        privateGallery = Collections.synchronizedList(photos);
    }

    public void removeGalleryPhoto(int index, boolean visibility)
    {
        // true selects the public gallery and false the private one; an index past the end does
        // nothing.
        if (visibility)
        {
            if (publicGallery != null && publicGallery.size() > index)
            {
                // The URL is read before the removal because removing first would shift the list,
                // and the get would then return the next photo or throw.
                removeFromFullGalleryPhoto(publicGallery.get(index).getImageURL());
                publicGallery.remove(index);
            }
        }
        else
        {
            if (privateGallery != null && privateGallery.size() > index)
            {
                removeFromFullGalleryPhoto(privateGallery.get(index).getImageURL());
                privateGallery.remove(index);
            }
        }
    }

    private void removeFromFullGalleryPhoto(String imageUrl)
    {
        if (imageUrl != null)
        {
            for (int i = 0; i < fullGallery.size(); i++)
            {
                if (fullGallery.get(i).getImageURL().equals(imageUrl))
                {
                    fullGallery.remove(i);
                    return;
                }
            }
        }
    }
}
