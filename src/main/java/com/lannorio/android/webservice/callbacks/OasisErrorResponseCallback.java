/*
 * Receives the OasisErrorResponse of a failed request; hasMyOwnPopUp answers with a boolean the
 * caller can check.
 */
package com.lannorio.android.webservice.callbacks;

import com.lannorio.android.webservice.OasisErrorResponse;

public interface OasisErrorResponseCallback {
    boolean hasMyOwnPopUp();
    void onErrorResponse(OasisErrorResponse error);
}
