package com.lannorio.android.oauth2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands AccountManager the app's authenticator (res/xml/authenticator.xml names the account type).
 */
public class OasisAuthenticationService extends Service {

    private OasisAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new OasisAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
