/*
 * Abstract base for objects that build one row View; subclasses read the activity given to
 * setActivity when getView runs.
 */
package com.lannorio.android.widgets.helpers;

import android.content.Context;
import android.view.View;

import com.lannorio.android.xmppcomponents.OasisActivity;

public abstract class BaseViewCreator {

    protected OasisActivity activity;

    public abstract View getView(Context context);

    public void setActivity(OasisActivity activity) {
        this.activity = activity;
    }

}
