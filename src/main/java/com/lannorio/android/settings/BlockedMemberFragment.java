/*
 * Lists the members the user has blocked; swiping a row away unblocks that member, and tapping a
 * row opens their profile. Every onResume asks MiniMemberStore for the blocked ids, and if there
 * are any, page 1 of mini members is fetched and replaces the contents of members. buildList then
 * refreshes either the list or the empty text, and because it also hides the spinner, every fetch
 * path ends in it. The members list is shared state: the adapter is built on it, so swipe
 * removals, the page reload and updateListAfterUnblock all change what the adapter shows.
 */
package com.lannorio.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.profile.ProfileSingleFragment;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.services.stores.MiniMemberStore;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.helpers.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class BlockedMemberFragment extends BaseFragment {

    private static final String TAG = BlockedMemberFragment.class.getSimpleName();
    private TextView mTxtEmpty;

    private ListView mLstBlocked;
    private BlockedMemberAdaptor mAdapter;
    /**
     * ArrayAdapter keeps the list it is given as its data, so a change made here or through
     * mAdapter is the same change.
     */
    private List<MiniMember> members = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings_blocked_members, container, false);
        mTxtEmpty = (TextView) root.findViewById(R.id.tv_empty_list);
        mLstBlocked = (ListView) root.findViewById(R.id.settings_blocked_list_view);

        final SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(mLstBlocked, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            // Every row can be swiped away.
            public boolean canDismiss(int position) {
                return true;
            }

            // Positions arrive highest first, so removing one never shifts a later one: for [4,
            // 1], index 4 goes first and index 1 still names the same member. The member is read
            // from members before mAdapter.remove because both refer to the same list.
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    MiniMember member = members.get(position);
                    // The unblock request is sent without waiting for a result, so the row goes
                    // away locally whatever the server answers.
                    unblockMemberWithId(member.getMemberId());
                    mAdapter.remove(mAdapter.getItem(position));
                }
                // Runs once after all removals, refreshing the view and showing the empty text if
                // the last row went.
                buildList();
            }

            public void onClick(String actionId) {
            }
        });
        mLstBlocked.setOnTouchListener(listener);
        mLstBlocked.setOnScrollListener(listener.makeScrollListener());
        mLstBlocked.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes members directly because the adapter shows that list in
                // order. Setting the target fragment lets the pushed profile screen reach this
                // fragment through getTargetFragment.
                ProfileSingleFragment frag = ProfileSingleFragment.newInstance(members.get(position).getMemberId());
                frag.setTargetFragment(BlockedMemberFragment.this, 0);
                pushFragmentToStack(frag);
            }
        });
        OasisApplication.trackScreen("BlockedMembers");
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null only before the first buildList, so the spinner appears on the first
        // load only; later resumes refresh without it.
        if (mAdapter == null)
            showProgress();

        // Runs on every resume, and loadBlockedMemberAtPage replaces the contents of members with
        // the fetched page, so coming back to this screen refreshes the list.
        getBlockedMemberIdList();
    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.setting_page_title);
    }

    /* ********************************************************************************************
     * Blocked Member REST API
     ********************************************************************************************/
    private void getBlockedMemberIdList() {
        MiniMemberStore.get(getActivity()).fetchBlockedMemberIds(getActivity(), new OasisSuccessResponseCallback<List<String>>() {
            @Override
            public void onSuccessResponse(List<String> idList) {
                // The ids only decide whether to load members. With none, or on error, the view is
                // rebuilt from members as it stands, which also hides the spinner.
                if (idList.size() == 0) {
                    buildList();
                } else {
                    loadBlockedMemberAtPage(1);
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse response) {
                buildList();
            }
        });
    }

    private void loadBlockedMemberAtPage(int page) {
        // Only page 1 is ever requested from here.
        MiniMemberStore.get(getActivity()).fetchMiniMembers(getActivity(), page, new OasisSuccessResponseCallback<List<MiniMember>>() {
            @Override
            public void onSuccessResponse(List<MiniMember> response) {
                // Clearing before adding makes the fetched page replace the held list; a null or
                // empty page leaves it empty, so buildList shows the empty text.
                members.clear();
                if (response != null && !response.isEmpty()) {
                    members.addAll(response);
                }
                buildList();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            // On failure the list is rebuilt from what is already held, which also hides the
            // spinner from onResume.
            @Override
            public void onErrorResponse(OasisErrorResponse response) {
                buildList();
            }
        });
    }

    private void unblockMemberWithId(String id) {
        // Only the store is told; removing the row is left to the caller.
        MiniMemberStore.get(getActivity()).removeBlockedMember(getActivity(), id);
    }

    public void updateListAfterUnblock(String removedMemberId) {
        // Removes the first member with that id. The break right after the remove matters, because
        // continuing a for-each loop over a list that has just changed can throw
        // ConcurrentModificationException. An id not in the list changes nothing, and buildList
        // still runs.
        for (MiniMember member : members) {
            if (member.getMemberId().equals(removedMemberId)) {
                members.remove(member);
                break;
            }
        }
        buildList();
    }

    /* ********************************************************************************************
     * Blocked List View
     ********************************************************************************************/
    private void buildList() {
        hideProgress();
        // The first call binds the adapter to members; later calls only notify it, since it
        // already holds the changed list.
        if (mAdapter == null) {
            mAdapter = new BlockedMemberAdaptor(members);
            mLstBlocked.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        // Exactly one of the empty text and the list is visible at a time.
        mTxtEmpty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        mLstBlocked.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class BlockedMemberAdaptor extends ArrayAdapter<MiniMember> {

        public BlockedMemberAdaptor(List<MiniMember> blockedList) {
            super(getActivity(), 0, blockedList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.row_settings_blocked_member, parent, false);
            }

            MiniMember member = getItem(position);

            TextView titleTextView = (TextView) convertView.findViewById(R.id.row_settings_blocked_text_view);
            titleTextView.setText(member.getUsername());

            final ImageView memberIV = (ImageView) convertView.findViewById(R.id.row_settings_blocked_image_view);
            final String imageURL = member.getImageURL();
            // Clearing the image stops a recycled row from showing the previous member's photo
            // while the new one loads.
            memberIV.setImageDrawable(null);
            memberIV.setTag(imageURL);
            // The ImageView is tagged with the URL this row should show; if the row view is
            // recycled before the load finishes, the late bitmap is ignored.
            VolleyClient.getInstance().getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader may call onResponse at once with no bitmap when the
                    // image is not cached, then again once it loads, so a null bitmap is skipped.
                    // The tag is compared by reference to the URL string captured for this row.
                    if (response.getBitmap() != null && memberIV.getTag() == imageURL)
                        memberIV.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load is only logged, so the row keeps the blank image set above.
                    Log.e(TAG, "Image Load Error: " + error.getMessage());
                }
            });

            return convertView;
        }
    }
}
