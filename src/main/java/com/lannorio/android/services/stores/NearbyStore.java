/*
 * Lazily created single instance of a store that declares no state or behaviour of its own.
 */
package com.lannorio.android.services.stores;

public class NearbyStore extends BaseStore {
    private static NearbyStore INSTANCE;
    private NearbyStore() {}

    public static NearbyStore get() {
        if (INSTANCE == null)
            INSTANCE = new NearbyStore();
        return INSTANCE;
    }
}
