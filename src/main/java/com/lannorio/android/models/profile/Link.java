/*
 * Holds the relationship state between two members as a Serializable bean of plain getters and
 * setters. Every field is a boxed Boolean or a String with no initializer, so each getter returns
 * null until its setter is called or the value is filled in elsewhere.
 */
package com.lannorio.android.models.profile;

import java.io.Serializable;

public class Link implements Serializable
{
    /**
     * These Boolean fields can be null; using a getter's result directly in an if or with !
     * unboxes it and throws NullPointerException when it is null.
     */
    protected Boolean nothanks;
    protected Boolean blocker;
    protected Boolean blockee;
    protected Boolean givenPrivatePhotos;
    protected Boolean hasPrivatePhotos;
    protected Boolean maybeSent;
    protected String status;
    protected String expire;
    protected String shortexpire;
    protected Boolean match;
    protected Boolean hasNotes;
    /**
     * This id is kept as a String, not a number, so compare it with equals rather than ==.
     */
    protected String lastLinkActionTypeId;


    public Boolean getNothanks()
    {
        return nothanks;
    }

    public void setNothanks(Boolean nothanks)
    {
        this.nothanks = nothanks;
    }

    public Boolean getBlocker()
    {
        return blocker;
    }

    public void setBlocker(Boolean blocker)
    {
        this.blocker = blocker;
    }

    public Boolean getBlockee()
    {
        return blockee;
    }

    public void setBlockee(Boolean blockee)
    {
        this.blockee = blockee;
    }

    public Boolean getGivenPrivatePhotos()
    {
        return givenPrivatePhotos;
    }

    public void setGivenPrivatePhotos(Boolean givenPrivatePhotos)
    {
        this.givenPrivatePhotos = givenPrivatePhotos;
    }

    public Boolean getHasPrivatePhotos()
    {
        return hasPrivatePhotos;
    }

    public void setHasPrivatePhotos(Boolean hasPrivatePhotos)
    {
        this.hasPrivatePhotos = hasPrivatePhotos;
    }

    public Boolean getMaybeSent()
    {
        return maybeSent;
    }

    public void setMaybeSent(Boolean maybeSent)
    {
        this.maybeSent = maybeSent;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getExpire()
    {
        return expire;
    }

    public void setExpire(String expire)
    {
        this.expire = expire;
    }

    public String getShortexpire()
    {
        return shortexpire;
    }

    public void setShortexpire(String shortexpire)
    {
        this.shortexpire = shortexpire;
    }

    /**
     * isMatch and hasNotes return Boolean, not boolean, so the same null rule applies to them
     * despite their predicate-style names.
     */
    public Boolean isMatch()
    {
        return match;
    }

    public void setMatch(Boolean match)
    {
        this.match = match;
    }

    public Boolean hasNotes()
    {
        return hasNotes;
    }

    public void setHasNotes(Boolean hasNotes)
    {
        this.hasNotes = hasNotes;
    }

    public String getLastLinkActionTypeId()
    {
        return lastLinkActionTypeId;
    }

    public void setLastLinkActionTypeId(String lastLinkActionTypeId)
    {
        this.lastLinkActionTypeId = lastLinkActionTypeId;
    }
}
