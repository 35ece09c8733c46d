/*
 * Loads the four push notification flags for this device's registration id and shows them as
 * checkbox rows under a title row, with a spacer before and after. A tap flips the row's checkbox
 * and the matching local flag, then calls onCheckChanged through reflection, which sends a single
 * name/enabled update to the server. If that update fails, the checkbox and flag are flipped back,
 * so the screen again matches the stored value. The settings array only seeds the rows when the
 * list is built; afterwards the row items and the four boolean fields carry the state.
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
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.adapters.SettingListAdapter;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.settings.GetPushNotifications;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationsFragment extends BaseFragment {
    private ArrayList<SettingListItem> mItems;
    private ListView mListView;
    private SettingListAdapter myAdpater;
    private String[] settingNames;
    /**
     * Initial checked state per toggle row, in settingNames order; read only by initListView.
     */
    private boolean[] settings;
    /**
     * Current value of each setting, flipped by toggleFlag; used to detect when all four are off.
     */
    private boolean newLikes;
    private boolean newContacts;
    private boolean offlineMessage;
    private boolean dailyAlert;
    /**
     * Registration id from the session, sent so the server returns this device's settings.
     */
    private String regid;

    private String TAG = PushNotificationsFragment.class.getSimpleName();

    // Setting keys in list order; list rows 2..5 map to indices 0..3 (after the spacer and title rows)
    private static final String[] PRIVACY_PARAMS = new String[] {
            "newLikes",
            "newContacts",
            "offlineMessage",
            "dailyAlert"
    };

    public PushNotificationsFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_profile_privacy, container, false);
        mListView = (ListView) view.findViewById(R.id.setting_list);
        // Labels must keep the order of PRIVACY_PARAMS and toggleFlag, since row position alone
        // selects the setting key.
        settingNames = new String[]{
                getString(R.string.navigation_likes), getString(R.string.notif_new_contact),
                getString(R.string.notif_new_messages), getString(R.string.notif_email_daily_alerts)
        };
        settings = new boolean[4];
        settings[0] = settings[1] = settings[2] = settings[3] = false;
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);

        setActionBarTitle(getTitle());

        getPushNotificationsSettings();

        OasisApplication.trackScreen("PushSettings");
        return view;
    }

    private void initListView() {
        mItems = new ArrayList<SettingListItem>();
        try {
            // Matches public onCheckChanged(boolean, int); getMethod finds public methods only,
            // and a mismatch throws NoSuchMethodException, which stops adding toggle rows while
            // the trailing spacer is still added.
            Class[] paramTypes = {boolean.class, int.class};
            // Row 0 is a spacer and row 1 the title, which is why toggle rows start at position 2.
            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, getString(R.string.settings_notifications_mobilepush)+" > "+getString(R.string.activity_updates)));
            for (int i = 0; i < settingNames.length; i++) {
                mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, settingNames[i], null, settings[i], PushNotificationsFragment.class.getMethod("onCheckChanged", paramTypes)));
            }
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

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Spacer and title rows ignore taps.
                if (mItems.get(position).Type == SettingListItem.NONE_ITEM
                        || mItems.get(position).Type == SettingListItem.TITLE_ITEM)
                    return;

                if (mItems.get(position).method != null) {
                    try {
                        // updateView flips isChecked first, so args carry the new value.
                        if (mItems.get(position).isPossibleCheck) {
                            updateView(position);
                            // Example: tapping row 3 while new contacts is on turns isChecked
                            // false, so the call sends name newContacts with enabled false;
                            // toggleFlag has already turned newContacts false by the time the
                            // request starts.
                            Object[] args = new Object[]{
                                    mItems.get(position).isChecked,
                                    position
                            };
                            toggleFlag(position);
                            mItems.get(position).method.invoke(PushNotificationsFragment.this, args);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.settings_notifications_title);
    }

    private void updateView(int pos) {
        // Adapter position is converted to an index among the visible rows; with row 1 first on
        // screen, position 3 is child 2.
        final View v = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());

        if (mItems.get(pos).isPossibleCheck) {
            mItems.get(pos).isChecked = !mItems.get(pos).isChecked;
            // An off-screen row keeps only the flipped state; the adapter shows it when it returns.
            if (v == null)
                return;
            CheckBox checkBoxItem = (CheckBox) v.findViewById(R.id.item_check);
            checkBoxItem.setChecked(mItems.get(pos).isChecked);
        }
    }

    /**
     * Flips the local flag of toggle row pos (2..5, in PRIVACY_PARAMS order); other rows have none.
     */
    private void toggleFlag(int pos) {
        switch (pos) {
            case 2:
                newLikes = !newLikes;
                break;
            case 3:
                newContacts = !newContacts;
                break;
            case 4:
                offlineMessage = !offlineMessage;
                break;
            case 5:
                dailyAlert = !dailyAlert;
                break;
            default:
                break;
        }
    }

    public void onCheckChanged(boolean ischeck, int pos) {
        updatePrivacy(ischeck, pos);
    }

    private void updatePrivacy(boolean ischeck, final int pos) {
        showProgress();
        final Map<String, String> params = new HashMap<String, String>();

        // pos must be 2 to 5, since pos - 2 indexes the four keys.
        params.put("name", PRIVACY_PARAMS[pos - 2]);
        params.put("enabled", Boolean.toString(ischeck));
        // toggleFlag has already run for this tap, so this checks the new state; the event is
        // logged when the request starts, whatever its outcome.
        if(!newLikes && !newContacts && !offlineMessage && !dailyAlert) {
            OasisApplication.trackAction("PushSettings", "all_gcm_off", "all gcm push type are turned off");
        }

        SettingsService.get().updatePrivacy(getActivity(), params, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                // On success the row and flag already hold the new value, so only the progress
                // indicator is cleared.
                hideProgress();

            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                // On failure the checkbox and the matching newLikes-style flag are flipped back.
                updateView(pos);
                toggleFlag(pos);
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    private void getPushNotificationsSettings() {
        showProgress();
        regid = OasisSession.getCurrentSession().getRegistrationId();
        SettingsService.get().getPushNotificationSettings(getActivity(), regid, new OasisSuccessResponseCallback<GetPushNotifications>() {
            @Override
            public void onSuccessResponse(GetPushNotifications response) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                // Server values replace both the flags and the seed array before the list is
                // rebuilt, so rows and flags agree.
                newLikes = response.getNewLikes();
                newContacts = response.getNewContacts();
                offlineMessage = response.getOfflineMessage();
                dailyAlert = response.getDailyAlert();
                settings[0] = newLikes;
                settings[1] = newContacts;
                settings[2] = offlineMessage;
                settings[3] = dailyAlert;
                // Rebuilding creates new items and a new adapter, replacing the rows built while
                // the request ran.
                initListView();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
        // Builds the list at once from the current seeds, all false on first load, so rows show
        // while the request is pending; the success callback rebuilds it with server values.
        initListView();
    }
}
