/*
 * Holds the current search filters in an in-memory map on a lazily created singleton, plus the
 * last searched username. init() wipes only the "Search" shared preferences and leaves the map
 * alone, while clear() resets the map and the username. get() fills in the default age bounds.
 */
package com.lannorio.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannorio.android.OasisApplication;

import java.util.HashMap;
import java.util.Map;

public class SearchHelper {
    static final String TAG = "SearchHelper";
    static SearchHelper INSTANCE;
    Map<String, Object> params = new HashMap<>();
    private String username;
    public static String COUNTRY_ID_FIELD = "countryId";
    public static String MIN_AGE_FIELD = "ageMin";
    public static String MAX_AGE_FIELD = "ageMax";
    public static final int DEFAULT_SEARCH_MIN_AGE = 18;
    public static final int DEFAULT_SEARCH_MAX_AGE = 35;

    SearchHelper() {
    }

    /**
     * Created on first call with no locking, so every caller shares one instance and one params
     * map.
     */
    public static SearchHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SearchHelper();
        }
        return INSTANCE;
    }

    public void init() {
        Context context = OasisApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("Search", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public Object put(String key, Object value) {
        return params.put(key, value);
    }

    public void putAll(Map<String, Object> searchParam) {
        params.putAll(searchParam);
    }

    public Object get(String key) {
        Object result = params.get(key);
        // A missing value, or a String value that parses to 0, falls back to a default for the age
        // keys only: ageMin "0" gives 18, and a missing ageMax gives 35. Other keys return null as
        // stored. Any String value reaching the parse must be numeric, and an Integer 0 is
        // returned unchanged.
        if (result == null || (result instanceof String && Integer.parseInt((String) result) == 0)) {
            if (key.equals(MIN_AGE_FIELD)) {
                result = DEFAULT_SEARCH_MIN_AGE;
            }
            if (key.equals(MAX_AGE_FIELD)) {
                result = DEFAULT_SEARCH_MAX_AGE;
            }
        }
        return result;
    }

    public void clear() {
        params.clear();
        username = null;
    }

    /**
     * Returns the live map, so changes made by the caller change the stored filters.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void updateSearchedUsername(String username) {
        this.username = username;
    }

    public String getSearchedUsername() {
        return username;
    }
}
