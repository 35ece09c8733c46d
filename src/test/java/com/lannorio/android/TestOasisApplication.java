package com.lannorio.android;

import android.accounts.AccountManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;

import com.lannorio.android.utilities.AccountUtils;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric hosts it (found by its name): the host gives the installed package a
 * signing certificate and the device a location fix in Sydney, as a device does; its name service
 * knows no SRV records (so Smack connects to the service name itself and asks no outside DNS
 * server); and the backend stand-in runs.
 */
public class TestOasisApplication extends OasisApplication {

    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location sydney = new Location(provider);
            sydney.setLatitude(-33.87);
            sydney.setLongitude(151.21);
            shadowOf(lm).setLastKnownLocation(provider, sydney);
        }
        SmackConfiguration.getVersion();
        DNSUtil.setDNSResolver(name -> Collections.emptyList());
        TestSupport.backend();
        super.onCreate();
        shareAccounts(AccountUtils.getAccountManager(), AccountManager.get(this));
    }

    /**
     * Robolectric makes a new application for every test while the app's singletons keep the alert
     * database of the first open: a discarded application must not close it when collected.
     */
    @Override
    public void finalize() {
    }

    /**
     * Robolectric makes a new application, with a new AccountManager, for every test, while
     * AccountUtils keeps the one of the first for the whole process (one application a process on
     * a device): the host lets both hold the same accounts.
     */
    private static void shareAccounts(AccountManager kept, AccountManager current) {
        if (kept == current) {
            return;
        }
        Object from = Shadow.extract(current);
        Object to = Shadow.extract(kept);
        try {
            for (Field field : ShadowAccountManager.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
