/*
 * Gives fragments a set of loading-state helpers that all forward to the OasisWebServiceStore
 * returned by the subclass, so that store holds the loading flags, paging, scroll position and
 * last load time. A load is bracketed by fragmentDidStartLoading before the request and one of the
 * finish methods after it.
 */
package com.lannorio.android.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannorio.android.services.stores.OasisWebServiceStore;

import java.util.Date;

public abstract class OasisWebServiceFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public abstract OasisWebServiceStore getWebServiceStore();

    protected boolean isLoading() {
        return getWebServiceStore().isLoading();
    }

    protected boolean hasLoaded() {
        return getWebServiceStore().hasLoaded();
    }

    protected void fragmentDidStartLoading() {
        fragmentDidStartLoading(false);
    }

    /**
     * Shows the progress indicator only on request, then marks the store as loading.
     */
    protected void fragmentDidStartLoading(boolean showProgress) {
        if (showProgress)
            showProgress();

        getWebServiceStore().didStartLoading();
    }

    /**
     * Hides the progress indicator in all cases before recording the outcome in the store.
     */
    protected void fragmentDidFinishLoadingWithSuccessFlag(boolean success) {
        hideProgress();
        getWebServiceStore().didFinishLoading(success);
    }

    protected void fragmentDidFinishLoadingWithSuccessAndEmptyResultSetFlags(boolean success, boolean emptyResultSet) {
        hideProgress();
        getWebServiceStore().didFinishLoading(success, emptyResultSet);
    }

    protected boolean hasNextPage() {
        return getWebServiceStore().hasNextPage();
    }

    protected boolean shouldLoad() {
        return getWebServiceStore().shouldLoad();
    }

    protected boolean shouldReload() {
        return getWebServiceStore().shouldReload();
    }

    public int getCurrentPosition() {
        return getWebServiceStore().getCurrentPosition();
    }

    public void setCurrentPosition(int position) {
        getWebServiceStore().setCurrentPosition(position);
    }

    public Date getLastLoadTime() {
        return getWebServiceStore().getLastLoadTime();
    }
}
