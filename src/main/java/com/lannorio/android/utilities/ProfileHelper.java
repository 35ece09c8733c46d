/*
 * Maps a profile callback path onto its matching store and formats distance text for a profile.
 * Each is* predicate compares the path exactly with one of the path constants.
 * getMiniProfileStoreByPath chains those predicates to pick a store singleton. getDistance reads
 * the current session member for the unit and the profile for the number, so a session must exist
 * before it is called.
 */
package com.lannorio.android.utilities;

import android.text.TextUtils;

import com.lannorio.android.OasisSession;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.Member;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.services.stores.LikeSentStore;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.services.stores.MaybesStore;
import com.lannorio.android.services.stores.NearbyStore;
import com.lannorio.android.services.stores.SearchStore;

public class ProfileHelper {
    public static final String SEARCH_PATH = "/search";
    public static final String NEAR_BY_PATH = "/nearby";
    public static final String MAYBE_PATH = "/maybe";
    public static final String LIKE_RECEIVED_PATH = "/like/received";
    public static final String LIKE_SENT_PATH = "/like/sent";
    public static final String MATCHES_PATH = "/nearby-matches";

    /**
     * Matching is exact and case-sensitive, so "/search/" or "/Search" gives false; the isEmpty
     * guard makes null return false, since calling equals on null would throw.
     */
    public static boolean isSearch(String profileCallbackPath) {
        return !TextUtils.isEmpty(profileCallbackPath) && profileCallbackPath.equals(SEARCH_PATH);
    }

    public static boolean isNearBy(String profileCallbackPath) {
        return !TextUtils.isEmpty(profileCallbackPath) && profileCallbackPath.equals(NEAR_BY_PATH);
    }

    public static boolean isMaybe(String profileCallbackPath) {
        return !TextUtils.isEmpty(profileCallbackPath) && profileCallbackPath.equals(MAYBE_PATH);
    }

    public static boolean isLikeReceived(String profileCallbackPath) {
        return !TextUtils.isEmpty(profileCallbackPath) && profileCallbackPath.equals(LIKE_RECEIVED_PATH);
    }

    public static boolean isLikeSent(String profileCallbackPath) {
        return !TextUtils.isEmpty(profileCallbackPath) && profileCallbackPath.equals(LIKE_SENT_PATH);
    }

    public static boolean isMatches(String profileCallbackPath) {
        return !TextUtils.isEmpty(profileCallbackPath) && profileCallbackPath.equals(MATCHES_PATH);
    }

    /**
     * The checks run in order and stop at the first match; a path that matches none, including
     * null or empty, returns null, so callers must handle a missing store.
     */
    public static BaseStore getMiniProfileStoreByPath(String profileCallbackPath){
        BaseStore miniProfileStore = null;
        if (ProfileHelper.isSearch(profileCallbackPath)){
            miniProfileStore = SearchStore.get();
        } else if(ProfileHelper.isNearBy(profileCallbackPath)){
            miniProfileStore = NearbyStore.get();
        } else if(ProfileHelper.isMaybe(profileCallbackPath)){
            miniProfileStore = MaybesStore.get();
        } else if(ProfileHelper.isLikeReceived(profileCallbackPath)){
            // Of the six stores, the like-received and like-sent stores are reached through
            // getInstance(), while the others use get().
            miniProfileStore = LikeReceiveStore.getInstance();
        } else if(ProfileHelper.isLikeSent(profileCallbackPath)){
            miniProfileStore = LikeSentStore.getInstance();
        } else if(ProfileHelper.isMatches(profileCallbackPath)){
            miniProfileStore = MatchesStore.get();
        }
        return miniProfileStore;
    }

    /**
     * A roaming profile uses its closest distance, and any other profile uses its static distance.
     * intValue() truncates toward zero, so 12.9 gives "12", and 0.7 gives 0, which shows as "<1".
     * The unit string is appended directly with no space.
     */
    public static String getDistance(FullProfile fullProfile) {
        Member member = OasisSession.getCurrentSession().getCurrentMember();
        // With no current member the unit is empty, so only the number is returned.
        String distanceUnit = member == null ? "" : member.getDistanceUnit();
        int distance;
        if (fullProfile.isRoamingDistance()) {
            distance = fullProfile.getClosestDistance().intValue();
        } else {
            distance = fullProfile.getStaticDistance().intValue();
        }
        return (distance <= 0 ? "<1" : String.valueOf(distance)) + distanceUnit;
    }
}
