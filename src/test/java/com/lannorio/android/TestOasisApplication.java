package com.lannorio.android;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric hosts it (found by its name): the host gives the installed package a
 * signing certificate, as a device does, and the backend stand-in runs.
 */
public class TestOasisApplication extends OasisApplication {

    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        TestSupport.backend();
        super.onCreate();
    }
}
