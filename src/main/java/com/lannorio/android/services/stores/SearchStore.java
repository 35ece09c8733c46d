/*
 * Lazily created single instance that holds the parameter map of the last search; setSearchParams
 * replaces the map wholesale.
 */
package com.lannorio.android.services.stores;

import java.util.HashMap;
import java.util.Map;

/*
* Stores the parameters of the last search.
*/
public class SearchStore extends BaseStore {
    private static final String TAG = "SearchStore";

    private static SearchStore sFullSearchStore;

    private Map<String, Object> mCachedParams;

    /**
     * Public static flag shared by every caller; nothing in this class sets or resets it.
     */
    public static boolean IS_LAST_SEARCH_BY_USERNAME = false;

    private SearchStore() {
        mCachedParams = new HashMap<>();
    }

    public static SearchStore get() {
        if (sFullSearchStore == null) {
            sFullSearchStore = new SearchStore();
        }

        return sFullSearchStore;
    }

    public void setSearchParams(Map<String, Object> params) {
        // Stores the given map itself, so later changes by the caller show through
        // getSearchParams.
        mCachedParams = params;
    }

    public Map<String, Object> getSearchParams() {
        return mCachedParams;
    }
}
