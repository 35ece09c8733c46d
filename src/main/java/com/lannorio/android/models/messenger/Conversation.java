/*
 * Models one chat conversation: partner, last content, time, unread flag, presence mode, thumbnail
 * and type, plus an ordering for conversation lists; compareTo relies on getStartDate filling in a
 * missing time.
 */
package com.lannorio.android.models.messenger;

import com.lannorio.android.fragments.chat.ChatUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

public class Conversation implements Comparable<Conversation>
{
    public static final String IMAGE_CONTENT = "[Picture]";
    private String mWith;

    private String mContent;
    private Date mStartTime;
    private boolean mHasNewMsg;
    private int mMode;
    private String mThumbnailUrl;
    private int mType;

    public void setType(int value)
    {
        mType = value;
    }

    public int getType()
    {
        return mType;
    }

    public void setContent(String content)
    {
        mContent = content;
    }

    public String getContent()
    {
        // Null content is replaced by an empty string, and that string is stored.
        if(mContent == null)
            mContent = "";

        return mContent;
    }

    public void setWith(String user)
    {
        mWith = user;
    }

    public String getWith()
    {
        return mWith;
    }

    public void setStartDate(Date date)
    {
        mStartTime = date;
    }

    public void updateDate()
    {
        mStartTime = new Date();
    }

    public Date getStartDate()
    {
        // A missing time becomes the moment of this first read and is kept, so sorting stamps any
        // undated entries.
        if(mStartTime == null)
            mStartTime = new Date();

        return mStartTime;
    }

    public void setHasNewMsg(boolean has)
    {
        mHasNewMsg = has;
    }

    public boolean hasNewMsg()
    {
        return mHasNewMsg;
    }

    public void setThumbnailUrl(String url)
    {
        mThumbnailUrl = url;
    }

    public String getThumbnailUrl()
    {
        return mThumbnailUrl;
    }

    public void setMode(Presence presence)
    {
        mMode = ChatUtils.getStatusModeByPresence(presence);
    }

    public void setMode(int mode)
    {
        mMode = mode;
    }

    // Unread conversations first, then newest first
    @Override
    public int compareTo(Conversation another)
    {
        // The same partner, ignoring case, compares equal before any other field is checked, so a
        // sorted set keeps only one of two such entries.
        if(another.mWith.equalsIgnoreCase(mWith))
            return 0;
        // Example: an unread entry from yesterday sorts before a read entry from today, because
        // the unread flag is checked before the negated date comparison.
        if (mHasNewMsg != another.mHasNewMsg)
            return mHasNewMsg ? -1 : 1;
        else
            return -getStartDate().compareTo(another.getStartDate());
    }
}
