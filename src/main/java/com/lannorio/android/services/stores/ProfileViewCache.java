package com.lannorio.android.services.stores;

import java.util.HashSet;
import java.util.Set;

/**
 * ProfileViewCache is used to track which members profiles
 * this client has viewed in a session.
 */

public class ProfileViewCache {

    private static ProfileViewCache INSTANCE = null;
    private Set<String> memberIds;

    private ProfileViewCache() {
        memberIds = new HashSet<>();
    }

    /**
     * Lazily created singleton that lives until clear() is called or the process ends.
     */
    public static ProfileViewCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ProfileViewCache();
        }
        return INSTANCE;
    }

    /**
     * A null id is accepted, because HashSet allows one null element.
     */
    public void addId(String id) {
        this.memberIds.add(id);
    }

    public boolean contains(String id) {
        return this.memberIds.contains(id);
    }

    public void clear() {
        this.memberIds.clear();
    }
}
