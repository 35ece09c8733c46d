/*
 * Lets the user filter roster contacts by name from the action bar SearchView and open a chat with
 * a tapped result. When the view is created, loadRoster copies the roster's group-to-contacts map.
 * Each query change schedules a filter 300 ms later on mSearchHandler, which refills mGroupsResult
 * and mGroupedContactsResult, and buildList then shows them. The adapter is built once over those
 * two result collections, so filtering clears and refills them in place and only notifies the
 * adapter. A click on the background outside the list acts as back.
 */
package com.lannorio.android.fragments.conversation;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.chat.ChatFragment;
import com.lannorio.android.widgets.helpers.SwipeDismissExpandableViewTouchListener;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener {
    private ExpandableListView mLstContacts;
    private Map<String, List<Contact>> mGroupedContacts;
    private Map<String, List<Contact>> mGroupedContactsResult;
    private List<String> mGroupsResult;
    private ContactAdapter mAdapter;
    private SearchView mSearchView;
    private String mQueryText;
    public static final String TAG = "SearchContactsFragment";
    private View mRootView;

    public static SearchContactsFragment getInstance() {
        return new SearchContactsFragment();
    }

    /**
     * The result collections are created once and never replaced, because the adapter holds
     * references to these exact instances.
     */
    public SearchContactsFragment() {
        mGroupedContacts = new HashMap<String, List<Contact>>();
        mGroupsResult = new ArrayList<String>();
        mGroupedContactsResult = new HashMap<String, List<Contact>>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_contacts, container, false);
        mLstContacts = (ExpandableListView) rootView.findViewById(R.id.lv_contacts);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        loadRoster();
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Filter runs are posted here so that onDestroyView can remove any still pending.
     */
    private Handler mSearchHandler = new Handler();

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending filters are removed first, so none runs against a destroyed view. The listener
        // is detached before the query is cleared, so setQuery("") does not schedule a new filter.
        mSearchHandler.removeCallbacksAndMessages(null);
        mSearchView.setOnQueryTextListener(null);
        mSearchView.setQuery("", false);
        // reset options menu
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            // Each menu preparation rebinds mSearchView to the current action view and attaches
            // this fragment as its listener.
            mSearchView = (SearchView) menuItem.getActionView();
            setupSearchView();
        }
    }

    @Override
    protected void setupOptionsMenu() {
        setShowSearchContacts();
    }

    private void setupSearchView() {
        mSearchView.setIconified(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        if (isAdded()) {
            mSearchView.setQueryHint(getString(R.string.contacts_search));
        }
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Query changes are ignored while the fragment is being removed or is detached.
        if (isRemoving() || isDetached())
            return false;
        // Earlier posts are not cancelled. Typing "a" then "ab" quickly runs a filter for "a" and
        // then one for "ab", each 300 ms after its keystroke, and the last run decides what is
        // shown.
        mSearchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGroupedContactsResult.clear();
                mGroupsResult.clear();
                // An empty query leaves the results empty, so buildList hides the list and shows
                // the gray background.
                if (TextUtils.isEmpty(newText)) {
                    buildList();
                    return;
                }
                mRootView.setBackgroundResource(R.color.oasis_white);
                mQueryText = newText.toLowerCase();
                for (String groupName : mGroupedContacts.keySet()) {
                    List<Contact> contacts = new ArrayList<Contact>();
                    for (Contact contact : mGroupedContacts.get(groupName)) {
                        // Matching is a case-insensitive substring test: the query "An" matches
                        // "joanna". A duplicate within one group is skipped, but the same contact
                        // can appear under several groups.
                        if (contact.getUserName().toLowerCase().contains(mQueryText) && !contacts.contains(contact)) {
                            contacts.add(contact);
                            if (!mGroupsResult.contains(groupName)) {
                                mGroupsResult.add(groupName);
                            }
                        }
                    }
                    // A group name is added to mGroupsResult only when it has a match, so it stays
                    // in step with the keys put into mGroupedContactsResult.
                    if (!contacts.isEmpty()) {
                        mGroupedContactsResult.put(groupName, contacts);
                    }
                }
                buildList();
            }
        }, 300);
        return true;
    }

    private void loadRoster() {
        // When not connected, mGroupedContacts keeps its earlier content, which is empty the first
        // time, so a search then finds nothing.
        if (!OasisXmppManager.getInstance().isConnected()) {
            return;
        }
        OasisXmppRoster xmppRoster = OasisXmppRoster.getInstance();
        mGroupedContacts.clear();
        mGroupedContacts.putAll(xmppRoster.getGroupContactsMap());

    }

    private void buildList() {
        // With no results, the list is hidden and the background turns transparent gray; with
        // results, the list shows on white.
        mLstContacts.setVisibility(mGroupedContactsResult.isEmpty() ? View.GONE : View.VISIBLE);
        mRootView.setBackgroundResource(mGroupedContactsResult.isEmpty() ? R.color.oasis_transparent_gray
                : R.color.oasis_white);
        if (mAdapter == null) {
            SwipeDismissExpandableViewTouchListener.DismissCallbacks interactionListener = new SwipeDismissExpandableViewTouchListener.DismissCallbacks() {
                @Override
                public void onDismiss(Contact contact) {
                }

                @Override
                public void onClick(Contact contact) {
                    // The query listener is detached before the chat opens, so later query text
                    // changes no longer filter this list.
                    mSearchView.setOnQueryTextListener(null);
                    ChatFragment f = ChatFragment.getInstance(contact.getUserName().toLowerCase());
                    // The chat is added over mainLayout with the lowercased user name and put on
                    // the back stack, so back returns to the search.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainLayout, f, ChatFragment.TAG)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                @Override
                public void onLongPress(Contact contact, View anchorView) {
                }
            };
            mAdapter = new ContactAdapter(getActivity(), mGroupsResult, mGroupedContactsResult, null,
                    interactionListener, Integer.MAX_VALUE, null, null);

            mLstContacts.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Every group is expanded after each build, so all matches are visible without tapping a
        // header.
        for (int position = 0; position < mAdapter.getGroupCount(); position++) {
            mLstContacts.expandGroup(position);
        }
    }
}
