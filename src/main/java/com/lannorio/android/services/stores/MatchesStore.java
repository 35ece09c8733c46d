/*
 * Single shared store of match member ids, plus a public static SHOULD_UPDATE_MATCHES flag that
 * starts false.
 */
package com.lannorio.android.services.stores;

//---------------------------------------------------
//
// For processing match data
//
//---------------------------------------------------
public class MatchesStore extends BaseStore {

    public static boolean SHOULD_UPDATE_MATCHES = false;

    private static MatchesStore sMatchesStore;

    public static MatchesStore get() {
        if (sMatchesStore == null) {
            sMatchesStore = new MatchesStore();
        }
        return sMatchesStore;
    }

}
