/*
 * Records whether a like was sent and whether one was received, as two primitive flags that start
 * false.
 */
package com.lannorio.android.models.profile;

import java.io.Serializable;

public class ProfileLikes implements Serializable
{
    protected boolean sent;
    protected boolean received;

    public boolean getSent()
    {
        return sent;
    }

    public void setSent(boolean sent)
    {
        this.sent = sent;
    }

    public boolean getReceived()
    {
        return received;
    }

    public void setReceived(boolean received)
    {
        this.received = received;
    }
}
