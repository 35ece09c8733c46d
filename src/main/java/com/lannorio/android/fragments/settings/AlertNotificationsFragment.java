/*
 * Shows six alert-notification toggles, loads their on/off state from the settings service, and
 * sends the full set back each time one is toggled. onCreateView sets up the localized names and
 * starts the fetch. The list is built only when the fetch succeeds, after the settings array has
 * been rebuilt. A row tap flips its checkbox through updateView, then reflectively calls
 * onCheckChanged with the setting index, which stores the value and sends every setting. If that
 * send fails, the row is flipped back.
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
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertNotificationsFragment extends OasisFragment {
	private String TAG = "AlertNotificationFragment";
	private ListView mListView;
	private ArrayList<SettingListItem> mItems;
	private SettingListAdapter myAdpater;
	String[] settingNames;
	/**
	 * Indexed by local id 0–5, in the same order as settingNames.
	 */
	boolean[] settings = new boolean[6];
	/**
	 * Server ids in local-index order, matching the switch tables in getlocalId and getServerId.
	 */
	int[] ids = { 1, 3, 5, 6, 9, 2 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting_profile_privacy, null);
		mListView = (ListView) v.findViewById(R.id.setting_list);
		settingNames = new String[] { getString(R.string.notif_profile_views), getString(R.string.notif_profile_likes),
				getString(R.string.notif_like_reminder), getString(R.string.notif_contacts_online),
				getString(R.string.notif_photo_likes), getString(R.string.notif_suggested_matches) };
		setRetainInstance(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
		// If this fetch fails, initListView never runs and the list gets no adapter.
		getAlertNotificationsSettings();
		return v;
	}

	// set up the list view
	private void initListView() {
		// Rows are laid out as a spacer at 0, the title at 1, the six settings at 2–7 and a spacer
		// at 8, which is why the click handler subtracts 2.
		mItems = new ArrayList<SettingListItem>();
		try {
			Class[] parameterTypes = new Class[] { boolean.class, int.class };
			mItems.add(new SettingListItem());
			mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, getString(R.string.notifications_alerts)
					+ " > " + getString(R.string.activity_updates)));
			for (int i = 0; i < settingNames.length; i++) {
				// Each content row carries the reflective Method for onCheckChanged(boolean, int),
				// which the click handler invokes. If getMethod throws, the rest of the content
				// rows are skipped, but the trailing spacer and the adapter are still set up.
				mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, settingNames[i], null,
						settings[i], AlertNotificationsFragment.class.getMethod("onCheckChanged", parameterTypes)));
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
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// Spacer rows, the title row and rows without a method ignore taps.
				if (mItems.get(pos).Type != SettingListItem.NONE_ITEM
						&& mItems.get(pos).Type != SettingListItem.TITLE_ITEM && mItems.get(pos).method != null) {
					try {
						if (mItems.get(pos).isPossibleCheck) {
							// updateView flips isChecked first, so the value passed on is the new
							// state.
							updateView(pos);
							// setting index is the list position minus the leading spacer and title rows
							Object[] parameters = { mItems.get(pos).isChecked, pos - 2 };
							mItems.get(pos).method.invoke(AlertNotificationsFragment.this, parameters);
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

	/**
	 * Must stay public, because getMethod only finds public methods. For example, tapping list
	 * position 4 arrives here as pos 2, which is local id 2 and server id 5.
	 */
	public void onCheckChanged(boolean v, int pos) {
		settings[pos] = v;
		updateAlertNotificationSettings(pos);
	}

	@Override
	public String getTitle() {
		return OasisApplication.getAppContext().getString(R.string.settings_notifications_title);
	}

	// check and uncheck items in the sub settings
	private void updateView(int index) {

		// getChildAt takes an index relative to the first visible row. For example, list position
		// 5 with first visible position 3 gives child 2. A row that has scrolled off screen gives
		// null, and nothing is flipped.
		View v = mListView.getChildAt(index - mListView.getFirstVisiblePosition());

		if (v != null && mItems.get(index).isPossibleCheck) {
			mItems.get(index).isChecked = !(mItems.get(index).isChecked);
			CheckBox item_check = (CheckBox) v.findViewById(R.id.item_check);
			item_check.setChecked(mItems.get(index).isChecked);
		}
	}

	/**
	 * Maps a server id to a local index. Unknown ids give -1 so that callers skip them.
	 */
	private int getlocalId(int serverid) {
		switch (serverid) {
		case 1:
			return 0;
		case 3:
			return 1;
		case 5:
			return 2;
		case 6:
			return 3;
		case 9:
			return 4;
		case 2:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Inverse of getlocalId; returns -1 for indexes outside 0–5.
	 */
	private int getServerId(int localid) {
		switch (localid) {
		case 0:
			return 1;
		case 1:
			return 3;
		case 2:
			return 5;
		case 3:
			return 6;
		case 4:
			return 9;
		case 5:
			return 2;
		default:
			return -1;
		}
	}

	private void getAlertNotificationsSettings() {
		showProgress();
		SettingsService.get(getActivity()).getAlertNotificationSettings(
				new OasisSuccessResponseCallback<JSONObject>() {
					@Override
					public void onSuccessResponse(JSONObject jsonObject) {
						Log.d(TAG, jsonObject.toString());
						hideProgress();
						try {
							// "off" lists the server ids that are turned off, and every other
							// setting becomes on. For example, off ["3","9"] leaves only
							// settings[1] and settings[4] false. If "off" is missing, getJSONArray
							// throws before the fill and settings keeps its previous values.
							JSONArray offs = jsonObject.getJSONArray("off");
							Arrays.fill(settings, true);
							for (int i = 0; i < offs.length(); i++) {
								// Going through toString accepts ids sent either as JSON numbers
								// or as numeric strings.
								int index = getlocalId(Integer.parseInt(offs.get(i).toString()));
								if (index >= 0)
									settings[index] = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The list is built even after a parse error.
						initListView();
					}
				}, new OasisErrorResponseCallback() {
					@Override
					public void onErrorResponse(OasisErrorResponse errorResponse) {
						Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
						hideProgress();
					}

					@Override
					public boolean hasMyOwnPopUp() {
						return false;
					}
				});
	}

	private void updateAlertNotificationSettings(final int pos) {
		showProgress();
		Map<String, Object> params = new HashMap<String, Object>();
		// Sends every setting, not just the one that changed, each as a "serverId,bool" string.
		// For example, local 0 switched on becomes "1,true".
		JSONArray alerts = new JSONArray();
		for (int i = 0; i < settings.length; i++) {
			alerts.put(getServerId(i) + (settings[i] ? ",true" : ",false"));
		}
		params.put("alerts", alerts);
		SettingsService.get(getActivity()).updateAlertNotificationSettings(params,
				new OasisSuccessResponseCallback<JSONObject>() {
					@Override
					public void onSuccessResponse(JSONObject jsonObject) {
						Log.d(TAG, "Success");
						hideProgress();
					}
				}, new OasisErrorResponseCallback() {
					@Override
					public void onErrorResponse(OasisErrorResponse errorResponse) {
						Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
						hideProgress();
						// revert the toggled row; list position is the setting index plus the two header rows
						updateView(pos + 2);
						// Copies the reverted checkbox state back into settings so the array
						// matches what the list shows.
						settings[pos] = mItems.get(pos + 2).isChecked;
					}

					@Override
					public boolean hasMyOwnPopUp() {
						return false;
					}
				});
	}

}
