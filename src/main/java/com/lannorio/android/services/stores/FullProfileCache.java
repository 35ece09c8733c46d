/*
 * Holds loaded FullProfile objects in a size-bounded LRU cache keyed by member id, shared through
 * one lazily created instance. Each put stamps the profile with the current time before storing
 * it. Lookups go by member id, or by username through a scan of the cached values.
 * getPreFetchingMemberIds uses the cache to pick which ids in a list still need loading.
 */
package com.lannorio.android.services.stores;

import android.app.ActivityManager;
import android.content.Context;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.utilities.LruCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FullProfileCache {

    private static final String TAG = FullProfileCache.class.getSimpleName();
    private static FullProfileCache INSTANCE;

    /**
     * Upper bound on how many uncached ids getPreFetchingMemberIds returns per call.
     */
    public static final int PRE_FETCH_NUM = 13;

    private ProfileLruCache mCache;

    private FullProfileCache() {
        ActivityManager activityManager =
                (ActivityManager) OasisApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        // Use 1/16th of the available memory for this memory cache.
        int cacheSize = 1024 * memClass / 16;
        mCache = new ProfileLruCache(cacheSize);
    }

    public static FullProfileCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE =  new FullProfileCache();
        }
        return INSTANCE;
    }

    public void put(FullProfile fullProfile) {
        // The stamp is set on every put, so putting the same profile again refreshes its cached
        // time.
        fullProfile.setCachedTime(System.currentTimeMillis());
        mCache.put(fullProfile.getMemberId(), fullProfile);
    }

    public void put(List<FullProfile> fullProfiles) {
        for (FullProfile fullProfile : fullProfiles) {
            put(fullProfile);
        }
    }

    public FullProfile get(String memberId) {
        return mCache.get(memberId);
    }

    public boolean contains(String memberId) {
        return mCache.get(memberId) != null;
    }

    public FullProfile getByLowercaseUsername(String lowercaseUsername) {
        return mCache.getByLowercaseUsername(lowercaseUsername);
    }

    public void clear() {
        mCache.evictAll();
    }

    /**
     * Walks from offset onward, skipping ids already cached, until PRE_FETCH_NUM ids are collected
     * or the list ends. With 15 ids and offset 10, only indices 10 to 14 are checked, so at most 5
     * ids come back; an offset at or past the end gives an empty list.
     */
    public static List<String> getPreFetchingMemberIds(
            List<String> memberIds, int offset) {

        List<String> preFetchingMemberIds = new ArrayList<>();
        int counter = 0;

        while (preFetchingMemberIds.size() < PRE_FETCH_NUM) {
            if ((counter + offset) >= memberIds.size()) {
                break;
            }

            String memberId = memberIds.get(counter + offset);

            if (!FullProfileCache.getInstance().contains(memberId)) {
                preFetchingMemberIds.add(memberIds.get(counter + offset));
            }
            counter++;
        }

        return preFetchingMemberIds;
    }

    private class ProfileLruCache extends LruCache<String, FullProfile> {
        public ProfileLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Matches usernames ignoring case by scanning every cached value while holding the cache
         * lock; a hit bumps hitCount and returns at once.
         */
        public FullProfile getByLowercaseUsername(String lowercaseUsername) {
            if (lowercaseUsername == null) {
                throw new NullPointerException("lowercaseUsername == null");
            }

            FullProfile mapValue;
            synchronized (this) {
                FullProfile temp = null;
                Collection<FullProfile> fullProfileCollection = this.map.values();
                for (FullProfile fullProfile : fullProfileCollection) {
                    if (fullProfile.getUsername().equalsIgnoreCase(lowercaseUsername)) {
                        temp = fullProfile;
                        break;
                    }
                }
                mapValue = temp;
                if (mapValue != null) {
                    hitCount++;
                    return mapValue;
                }
                missCount++;
            }

            // On a miss, create is called outside the lock with the username, but the result is
            // stored under its member id, so a result without a member id is not cached and null
            // is returned.
            FullProfile createdValue = create(lowercaseUsername);
            if (createdValue == null || createdValue.getMemberId() == null || createdValue.getMemberId().isEmpty()) {
                return null;
            }
            String key = createdValue.getMemberId();

            FullProfile previousValue;
            synchronized (this) {
                createCount++;
                // If an entry already sits under that member id, the earlier entry is kept and
                // returned, and entryRemoved is told about the discarded new value.
                previousValue = this.map.put(key, createdValue);

                if (previousValue != null) {
                    // There was a conflict so undo that last put
                    this.map.put(key, previousValue);
                } else {
                    size += safeSizeOf(key, createdValue);
                }
            }

            if (previousValue != null) {
                entryRemoved(false, key, createdValue, previousValue);
                return previousValue;
            } else {
                // Only a newly added entry grows size, so trimming is needed only on this branch.
                trimToSize(maxSize);
                return createdValue;
            }

        }
    }

}
