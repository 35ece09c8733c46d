package com.lannorio.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps OasisApplication.isForeground current: true while one of the app's activities is started.
 */
class AppForegroundCheck implements Application.ActivityLifecycleCallbacks {

    private int mStarted;

    static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new AppForegroundCheck());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
        OasisApplication.isForeground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted--;
        OasisApplication.isForeground = mStarted > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
