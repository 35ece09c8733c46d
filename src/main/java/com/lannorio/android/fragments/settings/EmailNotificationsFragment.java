/*
 * Shows the user's email notification settings as a list of checkable rows plus one interval row,
 * loads them through SettingsService, and sends them back after each change. onCreateView starts
 * the load, and the success callback parses the JSON into the boolean fields and newMatchInterval
 * before initListView builds the rows. Each row holds a reflective handler, either onCheckChanged
 * or showIntervalDialog, which the list click listener invokes. A change is applied to the row and
 * field first, and the full set of eight settings is posted. If the post fails, the error callback
 * flips the row and field back. The row positions used in onCheckChanged and the error switch must
 * match the order of adds in initListView.
 */
package com.lannorio.android.fragments.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.adapters.SettingListAdapter;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SingleSelectionList;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailNotificationsFragment extends OasisFragment {

    private ListView mListView;
    private SettingListAdapter myAdpater;
    private ArrayList<SettingListItem> mItems;
    private String[] intervals;
    private SingleSelectionList dialog;
    private SettingListItem intervalItem;

    /**
     * Holds one of the values in intervalValues, read from the server's "newMatches" field; 0
     * pairs with the last label in intervals.
     */
    int newMatchInterval;
    /**
     * The interval in effect before the latest dialog choice, restored if that update fails.
     */
    private int previousMatchInterval;
    /**
     * Each flag mirrors a "yes"/"no" string from the server and is tied to a fixed row position:
     * likes 2, contact 3, messages 4, daily alerts 5, newsletter 9, partners 10, events 11.
     */
    boolean dailyAlerts;
    boolean newMessages;
    boolean newLikes;
    boolean contactAccepted;
    boolean newsLetter;
    boolean partners;
    boolean events;

    private String TAG = "EmailNotificationFragment";
    /**
     * Indexed by dialog position and parallel to intervals, so position 1 sends 72;
     * getPositionFromInterval maps a value back to its position.
     */
    private int[] intervalValues = new int[] {24, 72, 168, 0};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting_profile_privacy, null);

        // The label order must stay aligned with intervalValues, because a dialog position indexes
        // both arrays.
        intervals = new String[]{ getString(R.string.notif_suggested_matches_daily),
                getString(R.string.notif_suggested_matches_3days),getString(R.string.notif_suggested_matches_weekly),
                getString(R.string.notif_suggested_matches_never)
        };
        mListView = (ListView) v.findViewById(R.id.setting_list);


        // Keeps the fetched fields and built views on this instance across configuration changes
        // instead of creating a new fragment.
        setRetainInstance(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getTitle());

        // The list gets no adapter until this request succeeds, so the screen stays empty if the
        // request fails.
        getEmailNotificationsSettings();

         return v;
    }

    /**
     * Builds the rows in a fixed order: 0 blank, 1 title, 2 to 5 activity toggles, 6 interval, 7
     * blank, 8 title, 9 to 11 announcement toggles, and 12 blank; the handlers look rows up by
     * these positions.
     */
    private void initListView() {
        mItems = new ArrayList<>();
        try {
            // Class.getMethod finds only public methods, so onCheckChanged and showIntervalDialog
            // must stay public and keep this signature.
            Class[] parameterTypes = {boolean.class,int.class};
            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, getString(R.string.notifications_email) + " > " + getString(R.string.activity_updates)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_profile_likes, null,
                    newLikes, EmailNotificationsFragment.class.getMethod("onCheckChanged", parameterTypes)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_new_contact, null,
                    contactAccepted, EmailNotificationsFragment.class.getMethod("onCheckChanged", parameterTypes)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_new_messages, null,
                    newMessages, EmailNotificationsFragment.class.getMethod("onCheckChanged", parameterTypes)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_email_daily_alerts, null,
                    dailyAlerts, EmailNotificationsFragment.class.getMethod("onCheckChanged",parameterTypes)));
            // The label comes from the current interval; for example, 72 gives position 1 and the
            // 3-day label, while 0 or any unlisted value gives the never label. The row is kept in
            // intervalItem so its detail can be updated later.
            mItems.add(intervalItem = new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_suggested_matches,
                    newMatchInterval==0? intervals[3]: intervals[getPositionFromInterval()],  EmailNotificationsFragment.class.getMethod("showIntervalDialog",null)));
            mItems.add(new SettingListItem());

            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, getString(R.string.notifications_email) + " > " + GenericHelper.replaceSiteName(getString(R.string.notifs_email_announcements))));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, getString(R.string.notifs_email_announcements_monthly_news), null,  newsLetter,EmailNotificationsFragment.class.getMethod("onCheckChanged", parameterTypes)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, getString(R.string.notifs_email_announcements_special_offers), null,  partners,EmailNotificationsFragment.class.getMethod("onCheckChanged", parameterTypes)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, getString(R.string.notifs_email_announcements_events), null,  events,EmailNotificationsFragment.class.getMethod("onCheckChanged",parameterTypes)));

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        mItems.add(new SettingListItem());
        myAdpater = new SettingListAdapter(getActivity(), mItems);
        mListView.setDividerHeight(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(myAdpater);

        mListView.setAnimationCacheEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.setAlwaysDrawnWithCacheEnabled(false);

        dialog = new SingleSelectionList(getActivity(), getString(R.string.notif_suggested_matches), intervals, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.setSelectedItem(position);
                dialog.dismiss();
                // The old value is saved before it is overwritten, so the error callback can
                // restore it. 6 is the interval row's position and tells the callbacks which row
                // to refresh or undo.
                previousMatchInterval = newMatchInterval;
                newMatchInterval = intervalValues[position];
                updateEmailNotificationSettings(6);
            }
        });

        // Preselects the dialog entry that matches the loaded interval.
        dialog.setSelectedItem(getPositionFromInterval());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Blank and title rows are ignored. A checkable row is toggled before its handler
                // runs, so onCheckChanged receives the new state and the row position. A
                // non-checkable row, here the interval row, has its method invoked with no
                // arguments.
                if (mItems.get(pos).Type != SettingListItem.NONE_ITEM && mItems.get(pos).Type != SettingListItem.TITLE_ITEM) {
                    if(mItems.get(pos).isPossibleCheck) updateView(pos);
                    if (mItems.get(pos).method != null) {
                        try {
                            if(mItems.get(pos).isPossibleCheck) {
                                Object args[] = {mItems.get(pos).isChecked,pos};
                                mItems.get(pos).method.invoke(EmailNotificationsFragment.this, args);
                            }
                            else
                                mItems.get(pos).method.invoke(EmailNotificationsFragment.this,  null);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public void showIntervalDialog(){
        dialog.show();
    }

    /**
     * Copies a row's new state into its field and posts it. For example, unchecking row 4 sets
     * newMessages to false and calls updateEmailNotificationSettings(4). Any position not listed
     * returns without sending anything.
     */
    public void onCheckChanged(boolean v, int pos) {
        switch(pos) {
            case 2 : newLikes = v; break;
            case 3: contactAccepted = v; break;
            case 4 :  newMessages = v; break;
            case 5 : dailyAlerts = v; break;
            case 9: newsLetter = v; break;
            case 10 : partners = v; break;
            case 11 : events = v; break;
            default: return;
        }
        updateEmailNotificationSettings(pos);

    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.settings_notifications_title);
    }

    private void updateView(int index) {
        // getChildAt takes an index among the visible rows, so the adapter position is offset by
        // the first visible position. For a row that is off screen, v is null and only the model
        // flag toggles.
        View v = mListView.getChildAt(index - mListView.getFirstVisiblePosition());
        // Toggles rather than sets, so a second call restores the row; the error callback relies
        // on this to undo a change. Calls for non-checkable rows return here and change nothing.
        if (!mItems.get(index).isPossibleCheck) return;
            mItems.get(index).isChecked = !mItems.get(index).isChecked;
            if (v == null) return;
            CheckBox item_check = (CheckBox) v.findViewById(R.id.item_check);
            item_check.setChecked(mItems.get(index).isChecked);

    }

    private void getEmailNotificationsSettings() {
        this.showProgress();
        SettingsService.get(getActivity()).getEmailNotificationSettings(new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                // A detached fragment has no activity for initListView.
                if (!isAdded()) return;
                EmailNotificationsFragment.this.hideProgress();
                try {
                    // The interval arrives as a string and is parsed to an int. If any key is
                    // missing, the fields after it keep their defaults, and the list is still
                    // built below.
                    newMatchInterval = Integer.parseInt(jsonObject.getString("newMatches"));
                    dailyAlerts = jsonObject.getString("dailyAlerts").equals("yes");
                    newMessages = jsonObject.getString("newMessages").equals("yes");
                    newLikes = jsonObject.getString("newLikes").equals("yes");
                    newsLetter = jsonObject.getString("newsLetter").equals("yes");
                    contactAccepted = jsonObject.getString("contactAccepted").equals("yes");
                    partners = jsonObject.getString("partners").equals("yes");
                    events = jsonObject.getString("events").equals("yes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after parsing, so each row's initial state reads the values that were just
                // loaded.
                initListView();

            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                // On a load error only the spinner is hidden; no rows are built.
                Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
                EmailNotificationsFragment.this.hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });

    }

    /**
     * Inverse of intervalValues: 24 gives 0, 72 gives 1 and 168 gives 2. Any other value,
     * including 0, falls through to 3.
     */
    private int getPositionFromInterval(){
        int i = 3;
        switch (newMatchInterval){
            case 24: i = 0; break;
            case 72: i = 1; break;
            case 168: i = 2; break;
            default: break;
        }
        return i;
    }

    /**
     * Sends the whole current state, not just the changed field. pos only selects what the
     * callbacks refresh or undo.
     */
    private void updateEmailNotificationSettings(final int pos) {
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("notifyMessages", newMessages? "yes" : "no");
        params.put("notifyMatches", newMatchInterval);
        params.put("notifyNewsletter", newsLetter? "yes" : "no");
        params.put("notifyPartners", partners? "yes" : "no");
        params.put("notifyEvents", events? "yes" : "no");
        params.put("notifyContactAccepted", contactAccepted ? "yes" : "no");
        params.put("notifyNewLikes", newLikes? "yes" : "no");
        params.put("notifyDailyAlerts", dailyAlerts? "yes" : "no");
        SettingsService.get(getActivity()).updateEmailNotificationSettings(params, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                Log.d(TAG, "Success");
                // Only the interval label waits for the server. Checkbox rows were already flipped
                // before the request.
                if (pos == 6) {
                    intervalItem.detail = intervals[getPositionFromInterval()];
                    myAdpater.notifyDataSetChanged();
                }
                EmailNotificationsFragment.this.hideProgress();

            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
                EmailNotificationsFragment.this.hideProgress();
                // Toggles the row again to undo the optimistic change, then sets the field back.
                // For pos 6 this toggles nothing, because that row is not checkable.
                EmailNotificationsFragment.this.updateView(pos);
                switch (pos) {
                    case 2: newLikes = !newLikes; break;
                    case 3: contactAccepted = !contactAccepted; break;
                    case 4: newMessages = !newMessages; break;
                    case 5: dailyAlerts = !dailyAlerts; break;
                    // Restores the saved interval and selects it again in the dialog. The row
                    // label was never changed, so it needs no refresh.
                    case 6: newMatchInterval = previousMatchInterval; dialog.setSelectedItem(getPositionFromInterval()); break;
                    case 9: newsLetter = !newsLetter; break;
                    case 10: partners = !partners; break;
                    case 11: events = !events; break;
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
}
