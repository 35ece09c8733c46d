package com.mw.bin;

import java.util.Map;

/**
 * Data a partner shares about the user, under the partner's name.
 */
public class ExtensionData {

    /**
     * The partner name
     */
    private String name;
    /**
     * The shared keys and values
     */
    private Map<String, String> data;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(final Map<String, String> data) {
        this.data = data;
    }
}
