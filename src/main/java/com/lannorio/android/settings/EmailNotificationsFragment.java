/*
 * Loads the member's email notification preferences from SettingsService, turns each "yes"/"no"
 * field into a boolean, and only then builds the settings list. After that, every change sends the
 * full set of preferences back to the service. Each list row holds a reflective Method that the
 * click listener invokes: onCheckChanged(checked, position) for checkbox rows and
 * showIntervalDialog for the suggested-matches row. The positions that onCheckChanged switches on
 * must match the order in which initListView adds rows. The interval dialog converts between list
 * position and hours through intervals and intervalValues, which share index order.
 */
package com.lannorio.android.settings;

import android.os.Bundle;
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
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.settings.GetEmailNotificationSettings;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SingleSelectionList;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailNotificationsFragment extends BaseFragment {
    private String TAG = "EmailNotificationFragment";

    private ListView mListView;
    private ArrayList<SettingListItem> mItems;

    private SingleSelectionList dialog;
    private SettingListAdapter myAdpater;

    /**
     * Mirrors the server's yes/no flags; these stay false until the fetch succeeds, and
     * initListView reads them as the initial checkbox states.
     */
    boolean newMessages, dailyAlerts,
            partners, events, newsLetter,
            newLikes, contactAccepted;

    /**
     * Hours between suggested-match emails, as the service returns and expects it; 0 means never.
     */
    int newMatchInterval;

    /**
     * The interval in effect before the latest dialog choice, restored if that update fails.
     */
    private int previousMatchInterval;

    private String intervals[];
    /**
     * Index-aligned with intervals: dialog position 0 is 24 hours, 1 is 72, 2 is 168 and 3 is 0
     * (never).
     */
    private int[] intervalValues = {24, 72, 168, 0};

    /**
     * Kept so that a successful interval change can rewrite this row's detail text in place.
     */
    private SettingListItem intervalItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
        View ret = inflater.inflate(R.layout.fragment_setting_profile_privacy, null);

        // The order must match intervalValues and getPositionFromInterval, because all three are
        // indexed by the same dialog position.
        intervals = new String[]{getString(R.string.notif_suggested_matches_daily),
                getString(R.string.notif_suggested_matches_3days),
                getString(R.string.notif_suggested_matches_weekly),
                getString(R.string.notif_suggested_matches_never)};

        mListView = (ListView) ret.findViewById(R.id.setting_list);
        this.setRetainInstance(true);

        // The list is built only in the success callback, so a failed fetch leaves the screen
        // without rows.
        getEmailNotificationsSettings();

        setActionBarTitle(getTitle());

        OasisApplication.trackScreen("EmailSettings");
        return ret;
    }


    /**
     * Row indices are what onCheckChanged and the pos == 6 check rely on: 0 spacer, 1 title, 2
     * likes, 3 contact accepted, 4 messages, 5 daily alerts, 6 interval, 7 spacer, 8 title, 9
     * newsletter, 10 partners, 11 events, 12 spacer. Adding or reordering rows shifts these
     * numbers.
     */
    private void initListView() {
        mItems = new ArrayList<SettingListItem>();
        try {
            // getMethod needs the exact parameter types, so these must stay in step with
            // onCheckChanged(boolean, int), and the target must be public.
            Class[] args = {boolean.class, int.class};

            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, getString(R.string.notifications_email) + " > " + getString(R.string.activity_updates)));

            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_profile_likes, null, newLikes, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_new_contact, null, contactAccepted, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_new_messages, null, newMessages, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_email_daily_alerts, null, dailyAlerts, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));

            // Worked example: newMatchInterval 72 gives position 1, so the row shows intervals[1].
            // Any value outside 24/72/168 also maps to position 3, the same as 0.
            intervalItem = new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.notif_suggested_matches, newMatchInterval == 0 ? intervals[3] : intervals[getPositionFromInterval()], EmailNotificationsFragment.class.getMethod("showIntervalDialog"));
            mItems.add(intervalItem);

            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, getString(R.string.notifications_email) + " > " + GenericHelper.replaceSiteName(getString(R.string.notifs_email_announcements))));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, getString(R.string.notifs_email_announcements_monthly_news), null, newsLetter, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, getString(R.string.notifs_email_announcements_special_offers), null, partners, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, getString(R.string.notifs_email_announcements_events), null, events, EmailNotificationsFragment.class.getMethod("onCheckChanged", args)));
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

        // Choosing position 1, for example, sets newMatchInterval to 72 and sends an update tagged
        // 6, so the success callback refreshes the interval row's detail.
        dialog = new SingleSelectionList(getActivity(), getString(R.string.notif_suggested_matches), intervals, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                dialog.setSelectedItem(pos);
                dialog.dismiss();
                previousMatchInterval = newMatchInterval;
                newMatchInterval = intervalValues[pos];
                updateEmailNotificationSettings(6);
            }
        });

        // Preselects the stored interval so the dialog opens on the current choice.
        dialog.setSelectedItem(getPositionFromInterval());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Spacer and title rows ignore clicks.
                if (mItems.get(position).Type == SettingListItem.NONE_ITEM ||
                        mItems.get(position).Type == SettingListItem.TITLE_ITEM) {
                    return;
                }

                // The toggle happens before the method is invoked, so onCheckChanged receives the
                // new isChecked value.
                if (mItems.get(position).isPossibleCheck) {
                    updateView(position);
                }

                if (mItems.get(position).method != null) {
                    try {
                        if (mItems.get(position).isPossibleCheck) {
                            // The row position is passed as the int argument, and onCheckChanged
                            // uses it to decide which flag changed.
                            Object[] args = {mItems.get(position).isChecked, position};
                            mItems.get(position).method.invoke(EmailNotificationsFragment.this, args);
                        } else {
                            mItems.get(position).method.invoke(EmailNotificationsFragment.this);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void showIntervalDialog() {
        dialog.show();
    }

    /**
     * Maps a row position to its flag; any position not listed returns without sending a request.
     */
    public void onCheckChanged(boolean checked, int pos) {
        switch (pos) {
            case 2:
                newLikes = checked;
                break;
            case 3:
                contactAccepted = checked;
                break;
            case 4:
                newMessages = checked;
                break;
            case 5:
                dailyAlerts = checked;
                break;
            case 9:
                newsLetter = checked;
                break;
            case 10:
                partners = checked;
                break;
            case 11:
                events = checked;
                break;
            default:
                return;
        }
        // pos is passed on so the callbacks know which row started the request.
        updateEmailNotificationSettings(pos);
    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.settings_notifications_title);
    }


    /**
     * Converts the adapter position to a child index by subtracting the first visible position;
     * for example, position 9 with first visible 4 is child 5. A row that is off screen gives
     * null; its stored state is still flipped and the adapter shows it when the row returns.
     */
    private void updateView(int position) {
        View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());

        if (mItems.get(position).isPossibleCheck) {
            mItems.get(position).isChecked = !mItems.get(position).isChecked;
            if (v == null) return;
            CheckBox cbox = ((CheckBox) v.findViewById(R.id.item_check));
            cbox.setChecked(mItems.get(position).isChecked);
        }
    }

    private void getEmailNotificationsSettings() {
        showProgress();

        SettingsService.get().getEmailNotificationSettings(getActivity(), new OasisSuccessResponseCallback<GetEmailNotificationSettings>() {
            @Override
            public void onSuccessResponse(GetEmailNotificationSettings model) {
                // Skips the work if the fragment is no longer attached, so getString and
                // getActivity are not used on a detached fragment.
                if (!isAdded()) return;

                hideProgress();
                newMatchInterval = model.getNewMatches();
                // Only an exact "yes" counts as true; any other string gives false.
                dailyAlerts = model.getDailyAlerts().equals("yes") ? true : false;
                newMessages = model.getNewMessages().equals("yes") ? true : false;
                newLikes = model.getNewLikes().equals("yes") ? true : false;
                newsLetter = model.getNewsLetter().equals("yes") ? true : false;
                contactAccepted = model.getContactAccepted().equals("yes") ? true : false;

                partners = model.getPartners().equals("yes") ? true : false;
                events = model.getEvents().equals("yes") ? true : false;
                initListView();
            }

        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse response) {
                Log.e(TAG, response.getJsonErrorResponse().toString());
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }


    /**
     * Reverse of intervalValues: 168 returns 2, and any unrecognised value returns 3, the same as
     * never.
     */
    private int getPositionFromInterval() {
        // 24 - 1 day, 72 - 3 days, 168 - every week, 0 - never
        switch (newMatchInterval) {
            case 24:
                return 0;
            case 72:
                return 1;
            case 168:
                return 2;
            case 0:
                return 3;
            default:
                return 3;
        }
    }

    /**
     * Restores the field that the row at pos changed before a rejected update.
     */
    private void revertFlag(int pos) {
        switch (pos) {
            case 2: newLikes = !newLikes; break;
            case 3: contactAccepted = !contactAccepted; break;
            case 4: newMessages = !newMessages; break;
            case 5: dailyAlerts = !dailyAlerts; break;
            case 6: newMatchInterval = previousMatchInterval; break;
            case 9: newsLetter = !newsLetter; break;
            case 10: partners = !partners; break;
            case 11: events = !events; break;
        }
    }


    /**
     * Always sends every flag, not just the changed one, so the request reflects the whole current
     * state of the fields.
     */
    private void updateEmailNotificationSettings(final int pos) {
        showProgress();

        Map<String, Object> mAttributes = new HashMap<String, Object>();
        mAttributes.put("notifyMessages", newMessages ? "yes" : "no");
        // The interval is sent as an int, while every other attribute is sent as a "yes"/"no"
        // string.
        mAttributes.put("notifyMatches", newMatchInterval);
        mAttributes.put("notifyNewsletter", newsLetter ? "yes" : "no");
        mAttributes.put("notifyPartners", partners ? "yes" : "no");
        mAttributes.put("notifyEvents", events ? "yes" : "no");
        mAttributes.put("notifyContactAccepted", contactAccepted ? "yes" : "no");
        mAttributes.put("notifyNewLikes", newLikes ? "yes" : "no");
        mAttributes.put("notifyDailyAlerts", dailyAlerts ? "yes" : "no");


        SettingsService.get().updateEmailNotificationSettings(getActivity(), mAttributes, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject model) {
                if (!isAdded()) return;

                // Position 6 is the interval row, the only row whose text depends on a value
                // chosen outside the row itself.
                if (pos == 6) {
                    intervalItem.detail = intervals[getPositionFromInterval()];
                    myAdpater.notifyDataSetChanged();
                }

                hideProgress();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse response) {
                revertFlag(pos);
                if (!isAdded()) return;

                hideProgress();
                if (pos == 6) {
                    dialog.setSelectedItem(getPositionFromInterval());
                }
                // Calls updateView again to flip the row's check back, undoing the toggle made on
                // click; this only acts on checkbox rows.
                updateView(pos);
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
}
