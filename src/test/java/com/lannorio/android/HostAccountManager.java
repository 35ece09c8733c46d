package com.lannorio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * AccountManager as the host runs it (robolectric.properties): Robolectric's, plus
 * updateCredentials, which the login screen calls for an account already stored. On a device that
 * call goes to the app's authenticator, which asks nothing and never answers; so here too nothing
 * happens.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
                                                             Activity activity, AccountManagerCallback<Bundle> callback,
                                                             Handler handler) {
        return null;
    }

    @Resetter
    public static void reset() {
        ShadowAccountManager.reset();
    }
}
