/*
 * Runs on the IntentService worker thread to request full profiles for a list of member ids. It
 * first drops every id already held in the full-profile cache, so only the missing ones are
 * fetched.
 */
package com.lannorio.android.systemservices;

import android.app.IntentService;
import android.content.Intent;

import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.FullProfileCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrefetchFullProfilesIntentService extends IntentService {

    public static final String TAG = PrefetchFullProfilesIntentService.class.getSimpleName();
    public static final String EXTRA_IDS = "EXTRA.IDS";

    public PrefetchFullProfilesIntentService() {
        super(PrefetchFullProfilesIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as an empty list, so an intent without extras still reaches the fetch call, with
        // no ids.
        List<String> members = new ArrayList<>();
        if(intent.getExtras()!=null){
            members = intent.getStringArrayListExtra(EXTRA_IDS);
        }
        // keep only the profiles that are not in the cache yet. Remove them if they are.
        for(Iterator<String> iterator = members.iterator(); iterator.hasNext();){
            // Removing through the iterator avoids the ConcurrentModificationException that
            // list.remove would raise mid-loop; for example, ids [a, b, c] with b cached leave [a,
            // c].
            String profile = iterator.next();
            if(FullProfileCache.getInstance().contains(profile)){
                iterator.remove();
            }
        }
        MemberService.get().fetchFullProfiles(null, members,0,null,null);
    }
}
