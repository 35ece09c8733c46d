/*
 * Receives the decoded result of a successful request, typed by T.
 */
package com.lannorio.android.webservice.callbacks;

public interface OasisSuccessResponseCallback<T> {
    void onSuccessResponse(T data);
}
