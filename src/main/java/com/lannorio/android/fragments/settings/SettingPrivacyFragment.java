/*
 * Shows a privacy settings screen whose rows are built only after the server's privacy settings
 * arrive. onCreateView asks for those settings, and the success handler copies four flags into
 * fields and then calls initListView. Each checkable row carries a reflected public handler that
 * the click listener calls with the row's new checked state and its position. Toggles flip the row
 * first and then send the change to the server. On failure the row is flipped back, and for the
 * four privacy flags revertPrivacyField restores the matching field from the row.
 */
package com.lannorio.android.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.adapters.SettingListAdapter;
import com.lannorio.android.fragments.adapters.SettingListItem;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.services.SettingsService;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.GPSUtility;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPrivacyFragment extends OasisFragment{

	private String TAG = "SettingPrivacyFragment";


	/**
	 * Index in this list equals the ListView position, so the click listener, updateView and
	 * revertPrivacyField all look rows up by the same position.
	 */
	private ArrayList<SettingListItem> mItems;
	private SettingListAdapter myAdpater;
	private ListView mListView;
	private SimpleAlert mAlert;

	/**
	 * These four defaults are shown only if the server reply lacks the keys. updatePrivacySettings
	 * always sends all four together, so each must hold its current value before any request.
	 */
	boolean profileHidden = false;
	boolean privateImageAccess  = true;
	boolean profileInternalOnly = true;
	boolean seekingMatchOnly = false;

	// ====================================================================
	// View life cycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout params on the root are not taken from the
		// container.
		View v = inflater.inflate(R.layout.fragment_setting_profile_privacy, null);
		mListView = (ListView) v.findViewById(R.id.setting_list);

		// The list is not filled here: initListView runs only from the success callback, so after
		// a failed fetch the list stays empty.
		getPrivacySettings();
		
		return v;
	}

	@SuppressWarnings("rawtypes")
	private void initListView() {
		// Init Settings
		
		mItems = new ArrayList<SettingListItem>();
		
		try {
			// Toggle handlers are looked up as (boolean, int) by exact name through getMethod,
			// which finds only public methods. Renaming a handler or changing its signature throws
			// NoSuchMethodException and also breaks the name checks in revertPrivacyField.
			Class[] parameterTypes = new Class[2];
			parameterTypes[0] = Boolean.TYPE;
			parameterTypes[1] = Integer.TYPE;
			
			// Rows are added in display order. Inserting a row shifts every later position passed
			// to the handlers.
			mItems.add(new SettingListItem());
			mItems.add(new SettingListItem(getActivity(),SettingListItem.TITLE_ITEM, R.string.profileandprivacy_title));
			// The location row's initial state comes from the session, not from the fetched
			// privacy object.
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.profileprivacy_sharelocation,
					R.string.profileprivacy_sharelocation_details,
					OasisSession.getCurrentSession(getActivity()).isShareLocationFlag(),
					SettingPrivacyFragment.class.getMethod("onChangeShareLocation", parameterTypes)));
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.profileprivacy_profilepublic,
					GenericHelper.replaceSiteName(getString(R.string.profileprivacy_profilepublic_details)),
					profileInternalOnly,
					SettingPrivacyFragment.class.getMethod("onPublicyVisible", parameterTypes)));
			
			mItems.add(new SettingListItem());
			mItems.add(new SettingListItem(getActivity(),SettingListItem.TITLE_ITEM, R.string.privategallery_title));
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.privategallery_autoshare,
					R.string.privategallery_autoshare_details,
					privateImageAccess,
					SettingPrivacyFragment.class.getMethod("onSharePhoto", parameterTypes)));
			
			mItems.add(new SettingListItem());
			mItems.add(new SettingListItem(getActivity(),SettingListItem.TITLE_ITEM, R.string.contactfilters_title));
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.contactfilters_matchesonly,
					R.string.contactfilters_matchesonly_details,
					seekingMatchOnly,
					SettingPrivacyFragment.class.getMethod("onMatchOnly", parameterTypes)));
			// This handler takes no parameters, so it can only be called through the listener's
			// no-argument branch.
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.contactfilters_blockedmembers,
					R.string.contactfilters_blockedmembers_details,
					SettingPrivacyFragment.class.getMethod("onBlockedMembers")));
			
			// Profile privacy - Deactivation
			mItems.add(new SettingListItem());
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.TITLE_ITEM,
					R.string.profile_deactivation_title));
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.profile_deactivation_hideprofile,
					R.string.profile_deactivation_hideprofile_details,
					profileHidden,
					SettingPrivacyFragment.class.getMethod("onHideProfile", parameterTypes)));
			mItems.add(new SettingListItem(getActivity(), 
					SettingListItem.CONTENT_ITEM,
					R.string.profile_deactivation_deactivateaccount,
					GenericHelper.replaceSiteName(getString(R.string.profile_deactivation_deactivateaccount_details)),
					SettingPrivacyFragment.class.getMethod("onDeactiveAccount")));
		} catch (NoSuchMethodException e) {
			// A failed lookup skips every row after it in this block, but the trailing item and
			// the adapter are still set up.
			e.printStackTrace();
		}
		
		mItems.add(new SettingListItem());
		
		// List View
		
		myAdpater = new SettingListAdapter(getActivity(), mItems);
		// Dividers are hidden and view caching is turned off for this list.
		mListView.setDividerHeight(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(myAdpater);

		mListView.setAnimationCacheEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		mListView.setAlwaysDrawnWithCacheEnabled(false);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows of type NONE_ITEM and TITLE_ITEM ignore clicks.
				if (mItems.get(position).Type != SettingListItem.NONE_ITEM &&
						mItems.get(position).Type != SettingListItem.TITLE_ITEM) {
					if (mItems.get(position).isPossibleCheck) {
						// The toggle happens before invoke, so the handler receives the new state.
						// Example: clicking an unchecked row sets isChecked to true, and the
						// handler gets true.
						updateView(position);
					}
					if (mItems.get(position).method != null) {
						try {
							if (mItems.get(position).isPossibleCheck) {
								// The Boolean and Integer are unboxed by reflection to match the
								// (boolean, int) signature.
								Object parameters[] = new Object[2];  
								parameters[0] = mItems.get(position).isChecked;
								parameters[1] = position;
								mItems.get(position).method.invoke(SettingPrivacyFragment.this, parameters);
							} else {
								mItems.get(position).method.invoke(SettingPrivacyFragment.this);
							}
						} catch (IllegalAccessException e) {
							// Reflection failures are only printed, and the row stays toggled.
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					} 
				}
			}	 
		});
	}
	

	@Override
	public String getTitle() {
		return OasisApplication.getAppContext().getString(R.string.setting_page_title);
	}

	// ====================================================================
	// Adjust View
	private void updateView(int p) {
		// getChildAt takes an index relative to the first visible row. For example, p=7 with first
		// visible 3 gives child 4. A row off screen yields null.
		View v = mListView.getChildAt(p - mListView.getFirstVisiblePosition());
		// Toggling is its own inverse, which is why callers use a second call to roll back.
		mItems.get(p).isChecked = !mItems.get(p).isChecked;
		// The model is always toggled; the checkbox only when the row is on screen.
		if (v != null) {
			CheckBox item_check = (CheckBox)v.findViewById(R.id.item_check);
			item_check.setChecked(mItems.get(p).isChecked);
		}
	}

	// ====================================================================
	// Implementation for Each item.
	public void onChangeShareLocation(final boolean locationValue, final int pos) {
		// Send your location
		showProgress();
		// In the disable branch the map is sent empty.
		Map<String,String> params = new HashMap<String,String>();
		if (locationValue) {
			// Coordinates are sent as decimal strings built by concatenation.
			params.put("latitude", ""+ GPSUtility.getLatitude(getActivity()));
			params.put("longitude", ""+ GPSUtility.getLongitude(getActivity()));
			// Enable roaming
			SettingsService.get(getActivity()).sendGPS(params, new OasisSuccessResponseCallback<String>() {

				@Override
				public void onSuccessResponse(String response) {
					Log.d(TAG, response);
					hideProgress();
					// The session and preferences change only after the server accepts, so a
					// failed request leaves them as they were.
					updateNearbyFlag(locationValue);
				}
			}, new OasisErrorResponseCallback() {

				@Override
				public void onErrorResponse(OasisErrorResponse errorResponse) {
					Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
					hideProgress();
					
					// Roll back
					updateView(pos);
				}

				@Override
				public boolean hasMyOwnPopUp() {
					return false;
				}
			});
		} else {
			SettingsService.get(getActivity()).disalbeRoaming(params, new OasisSuccessResponseCallback<String>() {

				@Override
				public void onSuccessResponse(String response) {
					Log.d(TAG, response);
					hideProgress();
					updateNearbyFlag(locationValue);
				}
			}, new OasisErrorResponseCallback() {

				@Override
				public void onErrorResponse(OasisErrorResponse errorResponse) {
					Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
					hideProgress();
					
					// Roll back
					updateView(pos);
				}

				@Override
				public boolean hasMyOwnPopUp() {
					return false;
				}
			});
		}
	}
	
	/**
	 * The parameter is the row's new checked state. The field is set before sending because the
	 * request reads all four fields.
	 */
	public void onPublicyVisible(boolean locationValue, int pos) {
		profileInternalOnly = locationValue;
		updatePrivacySettings(pos);
	}
	
	public void onSharePhoto(boolean locationValue, int pos) {
		privateImageAccess = locationValue;
		updatePrivacySettings(pos);
	}

	public void onMatchOnly(boolean locationValue, int pos) {
		seekingMatchOnly = locationValue;
		updatePrivacySettings(pos);
	}

	public void onBlockedMembers() {
		pushFragmentToStack(new BlockedMemberFragment());
	}

	/**
	 * The row is already checked when the dialog appears. OK sends the change, while Cancel flips
	 * the row back without any request. Unchecking skips the confirmation and sends at once.
	 */
	public void onHideProfile(boolean locationValue, final int pos) {
		
        if (locationValue) {
        	
        	AlertDialogHelper.showDialog(getActivity(), getString(R.string.profileprivacy_hideprofile_confirm), 
        			getString(R.string.ok_button), getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
    			
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			profileHidden = true;
        	    	updatePrivacySettings(pos);
        		}
    		}, new DialogInterface.OnClickListener() {
    			
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			profileHidden = false;
        			updateView(pos);
        		}
    		});
		} else {
			// Reached only on uncheck, so the field follows the row.
			profileHidden = false;
	    	updatePrivacySettings(pos);
		}
	}
	
	public void onDeactiveAccount() {
		// The dialog uses a custom layout. Both buttons are wired after show, using views taken
		// from that same inflated layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_fb_setting, null);
        TextView titleTxtView = (TextView) view.findViewById(R.id.title);
        TextView firstTxtView = (TextView) view.findViewById(R.id.alert_message);
        builder.setView(view);
        final AlertDialog alert = builder.create();
        titleTxtView.setText(R.string.deactivate_title);
        firstTxtView.setText(GenericHelper.replaceSiteName(getString(R.string.deactivate_message)));
        alert.show();
        
		// Text sizes are given in dp and converted to pixels for AbsoluteSizeSpan.
		int bsize = (int) GenericHelper.dp2Pixel(18);
		int ssize = (int) GenericHelper.dp2Pixel(16);
		
        
		Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
        Spannable span = new SpannableString(getString(R.string.deactivate_no) + "\n" + getString(R.string.deactivate_no_sub));
		// The first line gets the larger size and the text after the newline gets the smaller one.
		// The +1 skips the newline. Example: with a 2-character first line, the large span covers
		// 0..2 and the small span starts at 3.
		span.setSpan(new AbsoluteSizeSpan(bsize), 0, getString(R.string.deactivate_no).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new AbsoluteSizeSpan(ssize), getString(R.string.deactivate_no).length()+1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelBtn.setText(span);

        // Button 2
        Button disconnectBtn = (Button) view.findViewById(R.id.btn_disconnect);

        Spannable span1 = new SpannableString(getString(R.string.deactivate_yes) + "\n" + getString(R.string.deactivate_yes_sub));
		// On this button only the second line is resized, so the first line keeps the button's
		// default size.
		span1.setSpan(new AbsoluteSizeSpan(ssize), getString(R.string.deactivate_yes).length()+1, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disconnectBtn.setText(span1);
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.setOnDismissListener(null);
		        alert.dismiss();
				// Move to next step
		        Fragment fragment = null;
		        try {
					// newInstance needs an accessible no-argument constructor. Exceptions are only
					// printed.
					fragment = (Fragment) AccountDeactivateFragment.class.newInstance();
		        } catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
		        pushFragmentToStack(fragment);
			}
		});
	}

	// ====================================================================
	// Support 

	private void updateNearbyFlag(boolean value) {
		// The flag is stored in both the session and the default SharedPreferences under the
		// member's username.
		OasisSession.getCurrentSession(getActivity()).setShareLocationFlag(value);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(OasisSession.getCurrentSession(getActivity())
				.getCurrentMember().getUsername(), value);
		// commit writes synchronously on the calling thread.
		edit.commit();
	}


	private void getPrivacySettings() {
		showProgress();
		SettingsService.get(getActivity()).getPrivacySettings(new OasisSuccessResponseCallback<JSONObject>() {

			@Override
			public void onSuccessResponse(JSONObject jsonObject) {
				Log.d(TAG, jsonObject.toString());
				// A detached fragment has no activity for initListView.
				if (!isAdded()) return;
				hideProgress();
				try {
					JSONObject privacy = jsonObject.getJSONObject("privacy");
					
					// Keys are read in order. If one is missing, fields read earlier keep their
					// new values, later ones keep their old ones, and the list is still built.
					profileHidden = privacy.getBoolean("profileHidden");
					privateImageAccess = privacy.getBoolean("autoImageAccess");
					profileInternalOnly = privacy.getBoolean("profileInternalOnly");
					seekingMatchOnly = privacy.getBoolean("seekingMatchOnly");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Init List
				initListView();
			}
		}, new OasisErrorResponseCallback() {

			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				// The progress indicator is hidden but the list is never built, leaving the screen
				// empty.
				Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
				hideProgress();
			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

	/**
	 * pos is kept only for rollback. The request itself carries the four fields, not the row.
	 */
	private void updatePrivacySettings(final int pos) {
		showProgress();
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("autoImageAccess", privateImageAccess);
		params.put("profileHidden", profileHidden);
		params.put("profileInternalOnly", profileInternalOnly);
		params.put("seekingMatchOnly", seekingMatchOnly);
		
		SettingsService.get(getActivity()).updatePrivacySettings(params, new OasisSuccessResponseCallback<JSONObject>() {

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
				
				// Roll back
				updateView(pos);
				revertPrivacyField(pos);
			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

	/**
	 * Maps the row's handler name back to its field. Rows whose handler matches none of the four
	 * names leave all fields unchanged.
	 */
	private void revertPrivacyField(int pos) {
		boolean value = mItems.get(pos).isChecked;
		String name = mItems.get(pos).method.getName();
		if ("onPublicyVisible".equals(name)) {
			profileInternalOnly = value;
		} else if ("onSharePhoto".equals(name)) {
			privateImageAccess = value;
		} else if ("onMatchOnly".equals(name)) {
			seekingMatchOnly = value;
		} else if ("onHideProfile".equals(name)) {
			profileHidden = value;
		}
	}
}
