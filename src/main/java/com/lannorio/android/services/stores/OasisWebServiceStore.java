/*
 * Holds the loading and paging state shared by the data stores. A load is bracketed by
 * didStartLoading and didFinishLoading, and the flags these set tell callers whether to start
 * another. Subclasses supply hasNextPage.
 */
package com.lannorio.android.services.stores;

import java.util.Date;

/**
 * Base class for Oasis' data stores.
 */
public abstract class OasisWebServiceStore {
    protected boolean mIsLoading = false;
    protected boolean mHasLoaded = false;
    protected boolean mIsResultSetEmpty;
    protected boolean mShouldRefresh = false;
    protected int mCurrentPosition = 0;
    protected Date mLastLoadTime = null;

    protected OasisWebServiceStore() {}

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean hasLoaded() {
        return mHasLoaded;
    }

    /**
     * Both shouldLoad and shouldReload return true exactly when no load is in progress.
     */
    public boolean shouldLoad() {
        return !mIsLoading;
    }

    public boolean shouldReload() {
        return !mIsLoading;
    }

    public void didStartLoading() {
        mIsLoading = true;
        // hasLoaded stays false from the start of a load until didFinishLoading reports success.
        mHasLoaded = false;
    }

    public void didFinishLoading(boolean success) {
        // Treats the result set as non-empty.
        didFinishLoading(success, false);
    }

    public void didFinishLoading(boolean success, boolean isResulSetEmpty) {
        mIsLoading = false;
        mHasLoaded = success;
        mIsResultSetEmpty = isResulSetEmpty;
    }

    public boolean isResultSetEmpty() {
        return mIsResultSetEmpty;
    }

    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setLastLoadTime(Date time) {
        mLastLoadTime = time;
    }

    public Date getLastLoadTime() {
        return mLastLoadTime;
    }

    /**
     * @return True if this store can request another page of results.
     */
    public abstract boolean hasNextPage();
}
