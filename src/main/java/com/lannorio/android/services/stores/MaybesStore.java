/*
 * Single shared store of member ids, created on the first get(), plus a helper that trims a
 * profile list in place to the profiles whose member id appears in the given list.
 */
package com.lannorio.android.services.stores;

import com.lannorio.android.models.FullProfile;

import java.util.Iterator;
import java.util.List;

public class MaybesStore extends BaseStore {

    private static MaybesStore INSTANCE;

    private MaybesStore() {
        super();
    }

    public static MaybesStore get() {
        if (INSTANCE == null) {
            INSTANCE = new MaybesStore();
        }
        return INSTANCE;
    }

    public static void removeUnusedFullProfiles(List<FullProfile> existingProfiles, List<String> memberIds) {
        Iterator<FullProfile> iterator = existingProfiles.iterator();
        while (iterator.hasNext()) {
            FullProfile existingProfile = iterator.next();
            if (!memberIds.contains(existingProfile.getMemberId())) {
                iterator.remove();
            }
        }
    }

}
