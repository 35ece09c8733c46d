package com.lannorio.android.services;

import java.util.Date;

/**
 * Loading state and saved viewing position shared by the paged stores.
 */
public abstract class OasisWebServiceStore {

    protected boolean mIsLoading = false;
    protected boolean mHasLoaded = false;

    // whether the last load returned an empty result set
    protected boolean mIsResultSetEmpty;

    protected boolean mShouldRefresh = false;

    // this stores the user's last viewing position
    protected int mCurrentPosition = 0;

    // this stores the last time the user successfully loaded data from server
    // will be updated together with mCurrentPosition when a call to replace data set returns
    protected Date mLastLoadTime = null;

    protected OasisWebServiceStore() {
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean hasLoaded() {
        return mHasLoaded;
    }

    /**
     * mHasLoaded is cleared here and set again only by didFinishLoading.
     */
    public void didStartLoading() {
        mIsLoading = true;

        // set this to false so that the UI knows we're refreshing
        mHasLoaded = false;
    }

    public void didFinishLoading(boolean isSuccessful) {
        didFinishLoading(isSuccessful, false);
    }

    /**
     * mHasLoaded ends true only after a successful load; the one-argument form treats the result
     * as non-empty.
     */
    public void didFinishLoading(boolean isSuccessful, boolean isResultSetEmpty) {
        mIsLoading = false;

        // can be either true or false
        mHasLoaded = isSuccessful;
        mIsResultSetEmpty = isResultSetEmpty;
    }

    public boolean isResultSetEmpty() {
        return mIsResultSetEmpty;
    }

    /**
     * @return true if more data needs to be loaded
     */
    public boolean shouldLoad() {
        // Both checks only stop overlapping loads; neither looks at hasNextPage.
        return (!mIsLoading);
    }

    /**
     * @return true if current data should be replaced.
     */
    public boolean shouldReload() {
        return (!mIsLoading);
    }

    public abstract boolean hasNextPage();

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.mCurrentPosition = currentPosition;
    }

    public Date getLastLoadTime() {
        return mLastLoadTime;
    }

    public void setLastLoadTime(Date mLastLoadTime) {
        this.mLastLoadTime = mLastLoadTime;
    }
}
