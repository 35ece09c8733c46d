/*
 * Lazily created single mini-profile store configured with the MAYBE adaptor type. Unlike the
 * other stores, it registers no event handlers, so nothing in this class clears it on logout.
 */
package com.lannorio.android.services;

import android.content.Context;

import com.lannorio.android.fragments.adapters.MiniProfileAdaptor;

public class MaybesStore extends MiniProfileStore {
    private static MaybesStore sMaybesStore;

    private MaybesStore(Context appContext) {
        super(appContext, MiniProfileAdaptor.AdaptorType.MAYBE);
    }

    public static MaybesStore get(Context context) {
        if (sMaybesStore == null) {
            sMaybesStore = new MaybesStore(context);
        }
        return sMaybesStore;
    }

}
