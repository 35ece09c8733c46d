/*
 * Shows six on/off alert preferences backed by one GetAlertSettings object fetched from
 * SettingsService. onCreateView makes this fragment the listener of every checkbox and starts the
 * fetch. On success the object is stored and copied into the boxes. Each later toggle writes one
 * flag into that same object and sends the whole object back as an update. The fetch callback, the
 * box setup and the toggle handler all share that stored object, and toggles are acted on only
 * once the fetch has filled it.
 */
package com.lannorio.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.settings.GetAlertSettings;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

public class AlertNotificationsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AlertNotificationsFragment.class.getSimpleName();

    private TextView mTxtTitle;

    private CheckBox mChkProfileViews;
    private CheckBox mChkLikes;
    private CheckBox mChkLikeReminders;
    private CheckBox mChkContactsOnline;
    private CheckBox mChkPhotoLikes;
    private CheckBox mChkSuggestedMatches;

    private GetAlertSettings mSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_setting_notification_alerts, container, false);
        mTxtTitle = (TextView)mRootView.findViewById(R.id.tv_profile_privacy_title);
        // The heading joins two string resources with " > " between them instead of using a single
        // title string.
        String activityUpdates =  getString(R.string.notifications_alerts) + " > " + getString(R.string.activity_updates);
        mTxtTitle.setText(activityUpdates);

        mChkProfileViews = (CheckBox) mRootView.findViewById(R.id.checkbox_profile_views);
        mChkProfileViews.setOnCheckedChangeListener(this);
        mChkLikes = (CheckBox) mRootView.findViewById(R.id.checkbox_likes);
        mChkLikes.setOnCheckedChangeListener(this);
        mChkLikeReminders = (CheckBox) mRootView.findViewById(R.id.checkbox_like_reminders);
        mChkLikeReminders.setOnCheckedChangeListener(this);
        mChkContactsOnline = (CheckBox) mRootView.findViewById(R.id.checkbox_contacts_online);
        mChkContactsOnline.setOnCheckedChangeListener(this);

        mChkPhotoLikes = (CheckBox) mRootView.findViewById(R.id.checkbox_photo_likes);
        mChkPhotoLikes.setOnCheckedChangeListener(this);
        mChkSuggestedMatches = (CheckBox) mRootView.findViewById(R.id.checkbox_suggested_matches);
        mChkSuggestedMatches.setOnCheckedChangeListener(this);

        // Keeping the instance across configuration changes keeps mSettings, but onCreateView
        // still runs for each new view, so the settings are fetched again every time the view is
        // built.
        setRetainInstance(true);
        setActionBarTitle(getTitle());
        // The fetch is asynchronous, so the boxes keep their layout state until its success
        // callback runs initListView.
        getAlertNotificationsSettings();
        OasisApplication.trackScreen("AlertSettings");

        return mRootView;
    }

    /**
     * setChecked calls the listener only when a box's state actually changes, and mSettings is
     * already set here. So any box whose layout state differs from the fetched value goes through
     * onCheckedChanged and sends an update carrying the fetched values.
     */
    private void initListView() {
        mChkProfileViews.setChecked(mSettings.getProfileViews());
        mChkLikes.setChecked(mSettings.getProfileLikes());
        mChkLikeReminders.setChecked(mSettings.getLikeReminders());
        mChkContactsOnline.setChecked(mSettings.getContactsOnline());
        mChkPhotoLikes.setChecked(mSettings.getPhotoLikes());
        mChkSuggestedMatches.setChecked(mSettings.getSuggestedMatches());
    }

    @Override
    public String getTitle() {
        // Reads the string through the application context rather than the fragment, so no
        // attached activity is needed to build the title.
        return OasisApplication.getAppContext().getString(R.string.settings_notifications_title);
    }

    private void getAlertNotificationsSettings() {
        showProgress();
        SettingsService.get().getAlertNotificationSettings(getActivity(), new OasisSuccessResponseCallback<GetAlertSettings>() {
            @Override
            public void onSuccessResponse(GetAlertSettings settings) {
                // The response can arrive after the fragment has been removed; isAdded then skips
                // the spinner and the box updates, and a late success is dropped, leaving
                // mSettings unset.
                if (isAdded()) {
                    hideProgress();
                    mSettings = settings;
                    initListView();
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse response) {
                // On failure only the spinner is hidden and mSettings is left as it was.
                if (isAdded()) {
                    hideProgress();
                }
            }
        });
    }

    /**
     * mSettings is null until the first fetch succeeds, so a toggle made before that, or after a
     * failed fetch, is ignored here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mSettings == null) {
            return;
        }
        // Maps the view id to the matching flag. An id outside these six changes nothing but still
        // reaches the update request below.
        switch (buttonView.getId()) {
            case R.id.checkbox_profile_views:
                mSettings.setProfileViews(isChecked);
                break;
            case R.id.checkbox_likes:
                mSettings.setProfileLikes(isChecked);
                break;
            case R.id.checkbox_like_reminders:
                mSettings.setLikeReminders(isChecked);
                break;
            case R.id.checkbox_contacts_online:
                mSettings.setContactsOnline(isChecked);
                break;
            case R.id.checkbox_photo_likes:
                mSettings.setPhotoLikes(isChecked);
                break;
            case R.id.checkbox_suggested_matches:
                mSettings.setSuggestedMatches(isChecked);
                break;
        }

        // Sends the whole settings object rather than just the changed flag, so the server gets
        // every flag as currently held. The response is not read back into mSettings, and a
        // failure leaves the local change and the toggled box in place.
        showProgress();
        SettingsService.get().updateAlertNotificationSettings(getActivity(), mSettings, new OasisSuccessResponseCallback<GetAlertSettings>() {
            @Override
            public void onSuccessResponse(GetAlertSettings response) {
                if (!isAdded())
                    return;

                hideProgress();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse response) {
                if (!isAdded())
                    return;

                hideProgress();
            }
        });
    }
}
