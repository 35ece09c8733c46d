/*
 * Hosts a navigation drawer that swaps the fragment in R.id.mainLayout and keeps the action bar in
 * step with the fragment back stack. Drawer rows come from setupNavigationItemList as groups of
 * NavigationItem, shown by NavigationListAdapter, and a row tap reaches onChildClick, which
 * instantiates the row's fragment class and replaces the main content after emptying the back
 * stack. mCurrentSectionIndex and mCurrentRowIndex record the selected row and drive both
 * repeat-tap suppression and options-menu visibility. Back and Up navigation hand the current
 * fragment's mTParams to the fragment beneath it, and a local logout broadcast or the logout row
 * ends in the subclass's logout().
 */
package com.lannorio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ChatFragment;
import com.lannorio.android.fragments.ContactFragment;
import com.lannorio.android.fragments.ContactUsFragment;
import com.lannorio.android.fragments.EditProfileFragment;
import com.lannorio.android.fragments.MaybesFragment;
import com.lannorio.android.fragments.NearbyFragment;
import com.lannorio.android.fragments.ProfileFragment;
import com.lannorio.android.fragments.SearchResultFragment;
import com.lannorio.android.fragments.SlideFragmentContainer;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.fragments.likes.LikesFragment;
import com.lannorio.android.fragments.profile.MatchesCarouselFragment;
import com.lannorio.android.fragments.settings.AccountFragment;
import com.lannorio.android.services.NearbyStore;
import com.lannorio.android.services.SearchStore;
import com.lannorio.android.systemservices.OasisXmppService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OasisActionBarActivity extends ActionBarActivity implements ExpandableListView.OnChildClickListener {
    private static final String TAG = OasisActionBarActivity.class.getSimpleName();
    /**
     * One drawer row; itemText is a string resource id, and clazz must be a fragment class with a
     * public no-argument constructor because rows are built with newInstance().
     */
    protected class NavigationItem {
        public Drawable leftIcon;
        public int itemText;
        public Class<?> clazz;
        /**
         * Badge text on the right of the row, such as a count; ignored when rightIcon is set,
         * since getChildView checks rightIcon first.
         */
        public String rightText;
        public Drawable rightIcon;
    }

    /**
     * Adapts the two-level item list to the drawer; the outer list index is the group and the
     * inner index the child, and every group is expanded in onCreate so all rows show as one flat
     * list.
     */
    protected class NavigationListAdapter extends BaseExpandableListAdapter {

        /**
         * Held by reference, so edits to the items (badge text) appear after notifyDataSetChanged
         * without rebuilding the adapter.
         */
        private List<List<NavigationItem>> mItems;
        private Context mContext;

        public NavigationListAdapter(Context context, List<List<NavigationItem>> items) {
            mItems = items;
            mContext = context;
        }

        @Override
        public int getGroupCount() {
            return mItems.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mItems.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return "" + groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mItems.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, so two rows in different groups share a child id;
            // hasStableIds returns false to match.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String group = (String) getGroup(groupPosition);

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_navi_header, null);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.row_layout);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            NavigationItem item = (NavigationItem) getChild(groupPosition, childPosition);
            // Rows are recycled, so every branch below sets both right-hand views' visibility
            // explicitly; skipping one would leave a stale badge or icon from an earlier row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_navi_item, null);
            }
            ImageView leftIcon = (ImageView) convertView.findViewById(R.id.left_icon);
            leftIcon.setImageDrawable(item.leftIcon);
            TextView itemTextView = (TextView) convertView.findViewById(R.id.item_textview);
            itemTextView.setText(item.itemText);
            TextView rightTextView = (TextView) convertView.findViewById(R.id.right_textview);
            ImageView rightIcon = (ImageView) convertView.findViewById(R.id.right_icon);
            // The right icon wins over right text; with neither set, both views are hidden.
            if (item.rightIcon != null) {
                rightTextView.setVisibility(View.GONE);
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageDrawable(item.rightIcon);

                // Only the search row's right icon gets a click handler, which starts a fresh
                // search instead of reopening earlier results.
                if (item.itemText == R.string.navigation_search) {
                    //update the "search" right icon click behavior.
                    rightIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sets the flag before the simulated click so onChildClick builds a
                            // new search fragment rather than showing stored results.
                            newSearch = true;
                            // mySearchPosition is a flat list position counting the group header,
                            // which is why onChildClick compares the child index with
                            // mySearchPosition - 1; with the header at position 0, child 5 of
                            // group 0 sits at flat position 6.
                            mExpandableListView.performItemClick(
                                    mExpandableListView.getChildAt(OasisApplication.mySearchPosition),
                                    OasisApplication.mySearchPosition,
                                    mExpandableListView.getItemIdAtPosition(OasisApplication.mySearchPosition));

                        }
                    });
                }
            } else if (item.rightText != null) {
                rightIcon.setVisibility(View.GONE);
                rightTextView.setVisibility(View.VISIBLE);
                rightTextView.setText(item.rightText);
            } else {
                rightTextView.setVisibility(View.GONE);
                rightIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    protected DrawerLayout mDrawerLayout;
    protected ExpandableListView mExpandableListView;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected NavigationListAdapter naviAdapter;
    protected String oldTitle;
    /**
     * Set when a fresh search is requested and cleared in onChildClick once consumed; while set,
     * tapping the already selected search row still rebuilds it.
     */
    private boolean newSearch = false;

    protected List<List<NavigationItem>> mNavigationItemList;
    protected NavigationItem mDefaultNavItem;
    /**
     * Group and child of the selected drawer row; starting at 0 and 1 matches mDefaultNavItem, and
     * showDefaultFragmentByAdd resets them to the same pair.
     */
    protected int mCurrentSectionIndex = 0;
    protected int mCurrentRowIndex = 1;

    protected int mRecvLikesCount = 0;
    /**
     * When true, onPrepareOptionsMenu leaves the menu items untouched; set for one drawer row in
     * onChildClick and cleared on every back press that does not just close the drawer.
     */
    protected boolean hideMenu = false;

    /**
     * Time in milliseconds of the last nearby refresh started from the drawer, used to throttle
     * refreshes to one per minute.
     */
    private long lastNearbyRequest = 0;

    /**
     * Keeps the drawer icon or Up arrow in line with the back stack whenever fragments are pushed
     * or popped.
     */
    protected FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Log.e(TAG,"Fragments Back Stack count "+getSupportFragmentManager().getBackStackEntryCount());
            setActionBarArrowDependingOnFragmentsBackStack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // navigation item configuration
        mNavigationItemList = setupNavigationItemList();
        // Default row is group 0, row 1; with the base list from setupNavigationItemList that is
        // the matches carousel.
        mDefaultNavItem = mNavigationItemList.get(mCurrentSectionIndex).get(mCurrentRowIndex);

        //set layout
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.draw_layout);
        mExpandableListView = (ExpandableListView) findViewById(R.id.navigation_menu_list);

        // Set the adapter for the list view
        naviAdapter = new NavigationListAdapter(this, mNavigationItemList);
        mExpandableListView.setAdapter(naviAdapter);
        mExpandableListView.setOnChildClickListener(this);
        // Consuming group clicks stops the user from collapsing a section, so the flat positions
        // used for mySearchPosition and myNearbyPosition stay valid.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        for (int i = 0; i < mNavigationItemList.size(); i++) {
            mExpandableListView.expandGroup(i);
        }

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Solid colour drawable used as the action bar background.
        ColorDrawable cd = new ColorDrawable( 0xffffffff );
        getSupportActionBar().setBackgroundDrawable(cd);

        //action bar title text color change
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView titleTextView = (TextView) findViewById(titleId);
        titleTextView.setTextColor(getResources().getColor(R.color.oasis_blue));

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
                0, /* "open drawer" description */
                0 /* "close drawer" description */
                ) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Saves the visible screen title so it can be put back when the drawer closes or a
                // row is chosen; the bar shows the app name while the drawer is open.
                oldTitle = getSupportActionBar().getTitle().toString();
                getSupportActionBar().setTitle(getString(R.string.app_name));

                // While the drawer is open the drawer icon always shows, even with a back stack;
                // onDrawerClosed recomputes it.
                mDrawerToggle.setDrawerIndicatorEnabled(true);

                long currtime = System.currentTimeMillis();
                // Refreshes the nearby count only when a location is known and more than 60 * 1000
                // = 60000 ms have passed since the last request; the timestamp is taken before the
                // request, so a failed request still blocks retries for a minute.
                if (OasisApplication.currLocation != null && currtime-lastNearbyRequest > 60 * 1000) {
                    lastNearbyRequest = currtime;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("latitude", OasisApplication.currLocation.getLatitude());
                    params.put("longitude", OasisApplication.currLocation.getLongitude());
                    final NearbyStore nearbyStore = NearbyStore.get(OasisActionBarActivity.this);
                    nearbyStore.fetchMemberIdList( "/nearby" ,  params, new OasisSuccessResponseCallback<List<String>>() {
                        @Override
                        public void onSuccessResponse(List<String> response) {
                            int currNearbyCounts = OasisSession.getCurrentSession(OasisActionBarActivity.this).getCurrentMember().getNearbyCounter();
                            // Only a changed count touches the session and the list; the badge is
                            // cleared instead of showing 0, matching updateBadge.
                            if (currNearbyCounts != response.size()) {
                                OasisSession.getCurrentSession(OasisActionBarActivity.this).getCurrentMember().setNearbyCounter(response.size());
                                // myNearbyPosition is a flat list position, so subtracting 1 for
                                // the group header gives the child index in group 0.
                                mNavigationItemList.get(0).get(OasisApplication.myNearbyPosition-1).rightText = response.size() > 0 ? String.valueOf(response.size()) : null;
                                updateNaviItemsAdapter();
                            }
                        }
                    },new OasisErrorResponseCallback() {
                        @Override
                        public void onErrorResponse(OasisErrorResponse errorResponse) {
                        }

                        @Override
                        public boolean hasMyOwnPopUp() {
                            return true;
                        }
                    });
                }
            }
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (oldTitle != null) {
                    getSupportActionBar().setTitle(oldTitle);
                    oldTitle = null;
                }

                // Recomputes the indicator because onDrawerOpened forced the drawer icon on even
                // when the back stack is not empty.
                OasisApplication.showNavigationBar = false;
                setActionBarArrowDependingOnFragmentsBackStack();

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
                // The carousel's tutorial waits for the drawer to close so it is not hidden behind
                // it.
                if(fragment instanceof MatchesCarouselFragment) {
                    ((MatchesCarouselFragment)fragment).showTutorialIfNecessary();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Removed again in onDestroy, together with the logout receiver registered below.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // Sets the initial icon, since the listener only fires on later back stack changes.
        setActionBarArrowDependingOnFragmentsBackStack();

        // register broadcast receiver
        IntentFilter logoutIntentFilter = new IntentFilter(
                "com.lannorio.android.broadcast.BROADCAST_LOGOUT");
        LocalBroadcastManager.getInstance(OasisActionBarActivity.this)
        .registerReceiver(mLogoutBroadcastReceiver, logoutIntentFilter);

        // Force the overflow menu in the action bar, even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            // Ignore
        }
    }

    /**
     * Redraws drawer rows after their badge fields change.
     */
    protected void updateNaviItemsAdapter() {
        if (naviAdapter != null) {
            naviAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(OasisActionBarActivity.this)
        .unregisterReceiver(mLogoutBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle claim the home button when it shows the drawer icon; other items go to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onSupportNavigateUp() {
    	FragmentManager manager = getSupportFragmentManager();
        // Treats the entry of getFragments() at index backEntryCount as the fragment that will be
        // shown after the pop; every entry read here must be an OasisFragment or the cast fails.
        OasisFragment fragment = (OasisFragment) manager.getFragments().get(manager.getBackStackEntryCount());
        if(fragment != null && fragment.getTitle() != null)
        	getSupportActionBar().setTitle(fragment.getTitle());
        int i=manager.getFragments().size()-1;
        fragment = null;

        // Scans from the end of the fragment list down to index backEntryCount + 1 and keeps the
        // last non-null entry as the fragment being left; with 3 entries and 1 back stack entry
        // only index 2 is checked.
        while (fragment == null && i>manager.getBackStackEntryCount()) {
        	fragment = (OasisFragment)manager.getFragments().get(i--);
        }

        //update title
        OasisFragment pre_fragment = (OasisFragment) manager.getFragments().get(manager.getBackStackEntryCount());
        if(pre_fragment != null && pre_fragment.getTitle() != null)
        	getSupportActionBar().setTitle(pre_fragment.getTitle());
        
    	// The uncovered fragment is given the leaving fragment's parameters and resumed again so
    	// it redraws for them.
    	if(pre_fragment != null && fragment != null && fragment.mTParams != null) {
        	pre_fragment.mTParams = fragment.mTParams;
    		pre_fragment.onResume();
    	}

        invalidateOptionsMenu();

        manager.popBackStack();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            if (oldTitle != null) {
                getSupportActionBar().setTitle(oldTitle);
                oldTitle = null;
            }
        } else {
            hideMenu = false;
            invalidateOptionsMenu();
            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() == 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
                if(fragment instanceof MatchesCarouselFragment) {
                    // back button will exit application if currently at MatchesCarouselFragment
                    moveTaskToBack(true);
                } else {
                    // false selects commitAllowingStateLoss, so returning to the default screen
                    // still works if state has already been saved.
                    showDefaultFragmentByAdd(false);
                }
            } else {
            	// Same index rule as onSupportNavigateUp: the entry at backEntryCount is taken as
            	// the fragment below, with the next entry as a fallback when that slot is null.
            	int backEntryCount = manager.getBackStackEntryCount();
            	
            	OasisFragment pre_fragment = (OasisFragment) manager.getFragments().get(backEntryCount);
            	if(pre_fragment == null && manager.getFragments().size() > backEntryCount+1)
                    pre_fragment =(OasisFragment) manager.getFragments().get(backEntryCount+1);
                
                // For returning to the correct user.
                int i=manager.getFragments().size()-1;
                OasisFragment currfragment = null;
                while (currfragment == null && i>manager.getBackStackEntryCount()) {
                	currfragment = (OasisFragment)manager.getFragments().get(i--);
                }
                if(pre_fragment != null) {
                	//update title
                	if(pre_fragment.getTitle() != null)
                		getSupportActionBar().setTitle(pre_fragment.getTitle());
                	//update user info
                	if(currfragment != null && currfragment.mTParams != null) {
                		// The pop runs before the parameters are copied, so the uncovered
                		// fragment's onResume call below uses the leaving fragment's mTParams.
                		super.onBackPressed();
                    	pre_fragment.mTParams = currfragment.mTParams;
                		pre_fragment.onResume();
                	} else {
                		super.onBackPressed();
                	}
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Resets the selection to group 0, row 1 and replaces the main content with a new instance of
     * the default row's fragment; addFlag picks a plain commit when true and
     * commitAllowingStateLoss when false.
     */
    public void showDefaultFragmentByAdd(boolean addFlag){
        try {
            mCurrentSectionIndex = 0;
            mCurrentRowIndex = 1;
            Fragment fragment = (Fragment) mDefaultNavItem.clazz.newInstance();
            // When reached from here the edit profile screen is made expandable, while opening it
            // from the drawer passes false.
            if (fragment instanceof EditProfileFragment) {
                ((EditProfileFragment)fragment).setExpandable(true);
            }
            FragmentManager fm = getSupportFragmentManager();
            if (addFlag) {
                fm.beginTransaction().replace(R.id.mainLayout, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            } else {
                fm.beginTransaction().replace(R.id.mainLayout, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The drawer icon shows only with an empty back stack; with one or more entries the toggle
     * shows the Up arrow and onSupportNavigateUp handles it.
     */
    private void setActionBarArrowDependingOnFragmentsBackStack() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount==0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!hideMenu) {
            MenuItem profile_item = menu.findItem(R.id.icon_profile);
            // Chat items show only when a ChatFragment fills the main layout.
            menu.setGroupVisible(R.id.group_chat,
                    getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof ChatFragment);
            MenuItem popup = menu.findItem(R.id.status);
            if (popup != null) {
                // The status item is visible only for group 0, row 0.
                if (mCurrentSectionIndex == 0 && mCurrentRowIndex == 0) {
                    popup.setVisible(true);
                } else {
                    popup.setVisible(false);
                }
            }
            // The profile item is hidden whenever both indices are zero or more, as after any
            // drawer selection; it shows when either index is -1 and neither is lower, so section
            // -1 with row 3 shows it and -2 hides it.
            if (mCurrentSectionIndex >= 0 && mCurrentRowIndex >= 0) {
                profile_item.setVisible(false);
            } else if (mCurrentSectionIndex >= -1 && mCurrentRowIndex >= -1) {
                profile_item.setVisible(true);
            } else {
                profile_item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the icons of the items in the overflow menu.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only the action bar overflow menu, and only when its class is named MenuBuilder, gets
        // the reflective call that turns on item icons.
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException e){
                    // A missing method is only logged and the menu opens without icons; any other
                    // reflection failure is rethrown unchecked.
                    Log.e(TAG, "onMenuOpened", e);
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Same as the search row's right icon: sets newSearch and simulates a tap on the search row so
     * onChildClick builds a fresh search screen.
     */
    public void newSearch() {
        newSearch = true;
        mExpandableListView.performItemClick(
                mExpandableListView.getChildAt(OasisApplication.mySearchPosition),
                OasisApplication.mySearchPosition,
                mExpandableListView.getItemIdAtPosition(OasisApplication.mySearchPosition));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Closing the drawer and restoring the saved title happen for every row, before the
        // fragment swap below.
        mDrawerLayout.closeDrawer(Gravity.START);

        if (oldTitle != null) {
            getSupportActionBar().setTitle(oldTitle);
            oldTitle = null;
        }
        // Group 1, child 3 asks for confirmation and only then calls logout(); it never changes
        // the selection or the fragment.
        if (groupPosition == 1 && childPosition == 3) {
            //do logout when click on "logout" menu item
            AlertDialogHelper.showDialog(this, getString(R.string.logout_confirm), getString(R.string.ok_button),
                    getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    }, null);
        } else {
            try {
                Fragment fragment;
                FragmentManager fm = getSupportFragmentManager();
                // Rebuilds only when another row is tapped; tapping the selected row again
                // rebuilds row 0,0 when the main content is not a ContactFragment, and any other
                // row only when newSearch is set. Otherwise the method returns early and the
                // current screen stays.
                if (mCurrentSectionIndex != groupPosition || mCurrentRowIndex != childPosition 
                    || (groupPosition == 0 && childPosition == 0 ? !(getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof ContactFragment) : newSearch)) {
                    oldTitle = null;
                    mCurrentSectionIndex = groupPosition;
                    mCurrentRowIndex = childPosition;

                    // Group 1, child 2 suppresses the options menu changes in
                    // onPrepareOptionsMenu; every other row turns them back on.
                    hideMenu = (groupPosition == 1 && childPosition == 2) ? true :  false;
                    invalidateOptionsMenu();

                    if (groupPosition == 0 && childPosition == OasisApplication.mySearchPosition-1) {
                        // search

                        if (newSearch) {
                            newSearch = false;
                            fragment = (Fragment) mNavigationItemList.get(groupPosition).get(childPosition).clazz
                                    .newInstance();
                        } else {
                            SearchStore searchStore = SearchStore.get(this);
                            // With stored search ids, a search by name opens the first id's
                            // profile and any other search opens the result list; with none, the
                            // row's fragment is created.
                            if (searchStore.getIdList() != null && searchStore.getIdList().size() > 0) {
                                if(SearchStore.isLastSearchByName){
                                    fragment = ProfileFragment.newInstance(searchStore.getIdList().get(0));
                                }
                                else{
                                    fragment = SearchResultFragment.newInstance();
                                }
                            } else {
                                fragment = (Fragment) mNavigationItemList.get(groupPosition).get(childPosition).clazz
                                        .newInstance();
                            }
                        }
                        getSupportActionBar().setTitle(R.string.navigation_search);
                    } else {
                        fragment = (Fragment) mNavigationItemList.get(groupPosition).get(childPosition).clazz
                                .newInstance();

                        // Each fragment type gets its setup before it is attached: the carousel
                        // checks its tutorial, contacts get the XMPP service from the subclass,
                        // and edit profile is not expandable.
                        if (fragment instanceof MatchesCarouselFragment) {
                            ((MatchesCarouselFragment)fragment).setShouldCheckTutorial(true);
                        } else if (fragment instanceof ContactFragment) {
                            ContactFragment cf = (ContactFragment) fragment;
                            cf.setXmppService(getXmppService());
                        } else if (fragment instanceof EditProfileFragment) {
                            ((EditProfileFragment)fragment).setExpandable(false);
                        }
                    }
                }
                else {
                    return true;
                }

                // Popping inclusively up to the id of the first entry removes every back stack
                // entry, so the new drawer screen always sits at the root and the drawer icon
                // returns.
                if (fm.getBackStackEntryCount() > 0) {
                    int stateId = fm.getBackStackEntryAt(0).getId();
                    // Popping immediately, before the replace transaction, keeps the pop from
                    // undoing the new fragment.
                    fm.popBackStackImmediate(stateId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                fm.beginTransaction()
                .replace(R.id.mainLayout, fragment)
                .commit();


            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public boolean isDrawerLayoutOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Builds the default drawer content: group 0 holds contacts, matches, likes, maybes, nearby
     * and search, and group 1 holds profile, settings and contact us. Subclasses may override it,
     * and the positions used in onChildClick, mySearchPosition and myNearbyPosition must match the
     * list returned.
     */
    protected List<List<NavigationItem>> setupNavigationItemList() {
        List<List<NavigationItem>> items = new ArrayList<List<NavigationItem>>();

        // Main menu
        List<NavigationItem> mainMenuItems = new ArrayList<NavigationItem>();

        // My Contacts
        NavigationItem myContactsItem = new NavigationItem();
        myContactsItem.leftIcon = getResources().getDrawable(R.drawable.icon_mycontacts);
        myContactsItem.itemText = R.string.navigation_contacts;
        myContactsItem.clazz = ContactFragment.class;
        mainMenuItems.add(myContactsItem);

        // Matches
        NavigationItem matchItem = new NavigationItem();
        matchItem.leftIcon = getResources().getDrawable(R.drawable.heart);
        matchItem.itemText = R.string.navigation_matches;
        matchItem.clazz = MatchesCarouselFragment.class;
        mainMenuItems.add(matchItem);

        // Likes Received
        NavigationItem likesItem = new NavigationItem();
        likesItem.leftIcon = getResources().getDrawable(R.drawable.tick);
        likesItem.itemText = R.string.navigation_likes;
        likesItem.clazz = LikesFragment.class;
        mainMenuItems.add(likesItem);

        // My Maybes
        NavigationItem maybeItem = new NavigationItem();
        maybeItem.leftIcon = getResources().getDrawable(R.drawable.main_navi_mymaybes);
        maybeItem.itemText = R.string.likes_my_maybes;
        maybeItem.clazz = MaybesFragment.class;
        mainMenuItems.add(maybeItem);

        // Nearby 
        NavigationItem nearbyItem = new NavigationItem();
        nearbyItem.leftIcon = getResources().getDrawable(R.drawable.icon_nearby);
        nearbyItem.itemText = R.string.navigation_nearby;
        nearbyItem.clazz = NearbyFragment.class;
        mainMenuItems.add(nearbyItem);

        // Search 
        NavigationItem searchItem = new NavigationItem();
        searchItem.leftIcon = getResources().getDrawable(R.drawable.icon_search);
        // Search is the only base row with a right icon, which getChildView wires to start a new
        // search.
        searchItem.rightIcon = getResources().getDrawable(R.drawable.pencil_60x60_withline);
        searchItem.itemText = R.string.navigation_search;
        searchItem.clazz = SlideFragmentContainer.class;
        mainMenuItems.add(searchItem);

        items.add(mainMenuItems);

        // Third section
        List<NavigationItem> thirdSectionItems = new ArrayList<NavigationItem>();
        // Update Profile
        NavigationItem myProfileItem = new NavigationItem();
        myProfileItem.leftIcon = getResources().getDrawable(R.drawable.icon_profile);
        myProfileItem.itemText = R.string.navigation_updateprofile;
        myProfileItem.clazz = EditProfileFragment.class;
        thirdSectionItems.add(myProfileItem);

        // Settings
        NavigationItem accountItem = new NavigationItem();
        accountItem.leftIcon = getResources().getDrawable(R.drawable.icon_setting);
        accountItem.itemText = R.string.navigation_settings;
        accountItem.clazz = AccountFragment.class;
        thirdSectionItems.add(accountItem);

        //Contact Us
        NavigationItem contactUsItem = new NavigationItem();
        contactUsItem.leftIcon = getResources().getDrawable(R.drawable.icon_contactus);
        contactUsItem.itemText = R.string.navigation_contactus;
        contactUsItem.clazz = ContactUsFragment.class;
        thirdSectionItems.add(contactUsItem);

        items.add(thirdSectionItems);

        return items;
    }

    /**
     * Shows count as badge text on the given row, clearing it for zero or negative counts, then
     * redraws the list.
     */
    protected void updateBadge(NavigationItem item, int count) {
        if (count > 0)
            item.rightText = String.valueOf(count);
        else
            item.rightText = null;

        if (naviAdapter != null)
            naviAdapter.notifyDataSetChanged();
    }

    /**
     * Called after the user confirms the logout row and on every logout broadcast.
     */
    protected abstract void logout();

    /**
     * Supplies the XMPP service handed to ContactFragment when the contacts row is opened.
     */
    protected abstract OasisXmppService getXmppService();

    /**
     * Receives the local logout broadcast registered in onCreate and unregistered in onDestroy.
     */
    protected BroadcastReceiver mLogoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };
}
