/*
 * Shows the profile privacy settings as a list of checkable and tappable rows, after first loading
 * the current values from the settings service. The four privacy flags live in fields, and the
 * list is built only when that load succeeds, so a failed load leaves the screen without rows. A
 * tap on a checkable row flips the row's stored state and checkbox, then reflectively calls the
 * row's handler with the new state and the row position. Location sharing goes through separate
 * GPS calls and is recorded in the session and shared preferences. The other handlers set one flag
 * and send all four together, and on error the row is flipped back and its flag reset to match.
 */
package com.lannorio.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.settings.GetPrivacySetting;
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

import org.json.JSONObject;

public class SettingPrivacyFragment extends BaseFragment {
    private String TAG = "SettingPrivacyFragment";
    /**
     * Rows in display order; the position given to the click listener and handlers indexes
     * straight into this list, and each row's isChecked is what the checkbox is drawn from and
     * what revertPrivacyField reads back.
     */
    private ArrayList<SettingListItem> mItems;
    private ListView mListView;
    private SettingListAdapter myAdpater;
    private SimpleAlert mAlert;
    /**
     * These four flags are overwritten from the fetched settings before initListView reads them
     * for the initial check states, and every update request sends all four.
     */
    boolean profileHidden = false;
    boolean privateImageAccess = true;
    boolean profileInternalOnly = true;
    boolean seekingMatchOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_profile_privacy, null);
        mListView = (ListView) view.findViewById(R.id.setting_list);
        // The fetch is asynchronous; the list view has no adapter until its success callback runs
        // initListView.
        getPrivacySettings();
        OasisApplication.trackScreen("PrivacySettings");
      	return view;
    }

    private void initListView() {

        mItems = new ArrayList<SettingListItem>();

        try {
            // Checkable items are invoked reflectively with (isChecked, position)
            Class[] args = new Class[2];
            args[0] = boolean.class;
            args[1] = int.class;

            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.profileandprivacy_title));
            // Unlike the other checkable rows, this one takes its initial state from the session
            // rather than the fetched privacy settings.
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.profileprivacy_sharelocation, R.string.profileprivacy_sharelocation_details, OasisSession.getCurrentSession().isShareLocationFlag(), SettingPrivacyFragment.class.getMethod("onChangeShareLocation", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.profileprivacy_profilepublic, GenericHelper.replaceSiteName(getString(R.string.profileprivacy_profilepublic_details)), profileInternalOnly, SettingPrivacyFragment.class.getMethod("onPublicyVisible", args)));
            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.privategallery_title));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.privategallery_autoshare, R.string.privategallery_autoshare_details, privateImageAccess, SettingPrivacyFragment.class.getMethod("onSharePhoto", args)));
            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.contactfilters_title));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.contactfilters_matchesonly, R.string.contactfilters_matchesonly_details, seekingMatchOnly, SettingPrivacyFragment.class.getMethod("onMatchOnly", args)));
            // The handler is looked up with no parameter types, so it can only be invoked with no
            // arguments, which the click listener does for rows that are not checkable.
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.contactfilters_blockedmembers, R.string.contactfilters_blockedmembers_details, SettingPrivacyFragment.class.getMethod("onBlockedMembers")));
            mItems.add(new SettingListItem());
            mItems.add(new SettingListItem(getActivity(), SettingListItem.TITLE_ITEM, R.string.profile_deactivation_title));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.profile_deactivation_hideprofile, R.string.profile_deactivation_hideprofile_details, profileHidden, SettingPrivacyFragment.class.getMethod("onHideProfile", args)));
            mItems.add(new SettingListItem(getActivity(), SettingListItem.CONTENT_ITEM, R.string.profile_deactivation_deactivateaccount, GenericHelper.replaceSiteName(getString(R.string.profile_deactivation_deactivateaccount_details)), SettingPrivacyFragment.class.getMethod("onDeactiveAccount")));

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        mItems.add(new SettingListItem());

        myAdpater = new SettingListAdapter(getActivity(), mItems);

        mListView.setDividerHeight(0);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(myAdpater);
        mListView.setAnimationCacheEnabled(false);
        mListView.setScrollingCacheEnabled(false);
        mListView.setAlwaysDrawnWithCacheEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Section headers and spacer rows ignore taps.
                if (mItems.get(pos).Type == SettingListItem.NONE_ITEM || mItems.get(pos).Type == SettingListItem.TITLE_ITEM) return;
                // The toggle happens before the handler runs, so args[0] below is the state the
                // user just chose; tapping an unchecked row passes true.
                if (mItems.get(pos).isPossibleCheck) updateView(pos);
                if (mItems.get(pos).method != null) {
                    try {
                        if (mItems.get(pos).isPossibleCheck) {
                            Object[] args = new Object[2];
                            args[0] = mItems.get(pos).isChecked;
                            args[1] = pos;
                            // The arguments match the (boolean, int) parameter types used with
                            // getMethod; anything the handler throws arrives wrapped in
                            // InvocationTargetException and is only printed.
                            mItems.get(pos).method.invoke(SettingPrivacyFragment.this, args);
                        } else {
                            mItems.get(pos).method.invoke(SettingPrivacyFragment.this);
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

    @Override
    public String getTitle() {
        return OasisApplication.getAppContext().getString(R.string.setting_page_title);
    }

    /**
     * Used for the user's tap and again to undo it after a failed request or a cancelled dialog,
     * since a second flip restores the value held before the tap.
     */
    private void updateView(int position) {

        // getChildAt indexes only the rows currently attached, so the adapter position is offset
        // by the first visible one; position 9 with first visible 6 is child 3, and a position
        // outside the visible range yields null.
        View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());

        // isChecked is always toggled. When the row is scrolled off screen, only the checkbox
        // update is skipped; the adapter shows the new state when the row comes back.
        mItems.get(position).isChecked = !mItems.get(position).isChecked;

        if (v == null) {
            return;
        }

        CheckBox checkbox = ((CheckBox) v.findViewById(R.id.item_check));
        checkbox.setChecked(mItems.get(position).isChecked);
    }

    /**
     * Enabling sends the current coordinates; disabling sends an empty parameter map to the other
     * endpoint. The session and preferences change only on success; on error the row is flipped
     * back, and no field needs resetting because this state is not held in the four flags.
     */
    public void onChangeShareLocation(final boolean selected, final int pos) {
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        if (selected) {
            params.put("latitude", "" + GPSUtility.getLatitude(getActivity()));
            params.put("longitude", "" + GPSUtility.getLongitude(getActivity()));
            SettingsService.get().sendGPS(getActivity(), params, new OasisSuccessResponseCallback<String>() {
                @Override
                public void onSuccessResponse(String object) {
                    // A response arriving after the fragment is detached is dropped without
                    // touching views or progress.
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();
                    updateNearbyFlag(selected);
                }
            }, new OasisErrorResponseCallback() {
                @Override
                public void onErrorResponse(OasisErrorResponse errorResponse) {
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();
                    updateView(pos);
                }

                @Override
                public boolean hasMyOwnPopUp() {
                    return false;
                }
            });
        } else {
            SettingsService.get().disalbeRoaming(getActivity(), params, new OasisSuccessResponseCallback<String>() {
                @Override
                public void onSuccessResponse(String object) {
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();
                    updateNearbyFlag(selected);
                }
            }, new OasisErrorResponseCallback() {
                @Override
                public void onErrorResponse(OasisErrorResponse errorResponse) {
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();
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
     * Each of these setters changes one field, then sends all four. On failure both the checkbox
     * and the field are reverted.
     */
    public void onPublicyVisible(final boolean selected, int position) {
        profileInternalOnly = selected;
        updatePrivacySettings(position);
    }

    public void onSharePhoto(final boolean selected, int position) {
        privateImageAccess = selected;
        updatePrivacySettings(position);
    }

    public void onMatchOnly(final boolean selected, int position) {
        seekingMatchOnly = selected;
        updatePrivacySettings(position);
    }

    public void onBlockedMembers() {
        pushFragmentToStack(new BlockedMemberFragment());
    }

    /**
     * Hiding needs confirmation: cancel flips the row back with no request, while OK sets the flag
     * and sends all four settings. Unhiding sends at once.
     */
    public void onHideProfile(final boolean hide, final int pos) {
        if (hide) {
            AlertDialogHelper.showDialog(getActivity(), getString(R.string.profileprivacy_hideprofile_confirm), getString(R.string.ok_button), getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            profileHidden = true;
                            updatePrivacySettings(pos);
                            OasisApplication.trackAction("PrivacySettings", "hide_profile", "hide profile");
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row was unchecked before the tap, so false is also the value it
                            // returns to.
                            profileHidden = false;
                            updateView(pos);
                        }
                    });
        } else {
            profileHidden = false;
            updatePrivacySettings(pos);
        }
    }

    /**
     * Builds a custom two-button dialog; the cancel button only dismisses it, and the other
     * dismisses it and opens AccountDeactivateFragment.
     */
    public void onDeactiveAccount() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.alert_fb_setting, null);
        TextView customTitle = (TextView) layout.findViewById(R.id.title);
        TextView customMessage = (TextView) layout.findViewById(R.id.alert_message);
        builder.setView(layout);
        final AlertDialog alert = builder.create();
        customTitle.setText(R.string.deactivate_title);
        customMessage.setText(GenericHelper.replaceSiteName(getString(R.string.deactivate_message)));
        alert.show();

        // AbsoluteSizeSpan(int) takes pixels, so the dp sizes are converted first.
        int fontSize = (int) GenericHelper.dp2Pixel(18);
        int fontSizeSmall = (int) GenericHelper.dp2Pixel(16);

        Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        Spannable myHint = new SpannableString(getString(R.string.deactivate_no) + "\n" + getString(R.string.deactivate_no_sub));
        // The first line gets the larger size and the rest the smaller one. If the first string
        // has length 2, the large span covers indexes 0 to 2, index 2 is the newline, and the
        // small span runs from 3 to the end.
        myHint.setSpan(new AbsoluteSizeSpan(fontSize), 0, getString(R.string.deactivate_no).length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        myHint.setSpan(new AbsoluteSizeSpan(fontSizeSmall), getString(R.string.deactivate_no).length() + 1, myHint.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        btn_cancel.setText(myHint);

        Button btn_disconnect = (Button) layout.findViewById(R.id.btn_disconnect);

        Spannable myHint2 = new SpannableString(getString(R.string.deactivate_yes) + "\n" + getString(R.string.deactivate_yes_sub));
        // Only the second line gets an explicit size here; the first line keeps the button's own
        // text size.
        myHint2.setSpan(new AbsoluteSizeSpan(fontSizeSmall), getString(R.string.deactivate_yes).length() + 1, myHint2.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        btn_disconnect.setText(myHint2);

        btn_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the listener cleared, no dismiss listener runs when the dialog is closed
                // for the switch to the deactivation screen.
                alert.setOnDismissListener(null);
                alert.dismiss();
                Fragment fragment = null;
                try {
                    // Created through its no-argument constructor; either reflective exception is
                    // only printed.
                    fragment = AccountDeactivateFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                pushFragmentToStack(fragment);
            }
        });
    }

    /**
     * Called only after the server accepts the change. The preference key is the current member's
     * username, so each member's choice is stored separately.
     */
    private void updateNearbyFlag(boolean flag) {
        OasisSession.getCurrentSession().setShareLocationFlag(flag);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean(OasisSession.getCurrentSession().getCurrentMember().getUsername(), flag);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private void getPrivacySettings() {
        showProgress();
        SettingsService.get().getPrivacySettings(getActivity(), new OasisSuccessResponseCallback<GetPrivacySetting>() {
            @Override
            public void onSuccessResponse(GetPrivacySetting object) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                // All four flags must be set before initListView, which reads them for the rows'
                // initial check states.
                profileHidden = object.getPrivacy().getProfileHidden();
                privateImageAccess = object.getPrivacy().getAutoImageAccess();
                profileInternalOnly = object.getPrivacy().getProfileInternalOnly();
                seekingMatchOnly = object.getPrivacy().getSeekingMatchOnly();
                initListView();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                // Only the progress is hidden; no list is built.
                hideProgress();
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    /**
     * Must run after updateView has flipped the row back: it copies the row's restored isChecked
     * into the flag that row controls, chosen by the handler's name. Checking auto-share turns
     * isChecked and privateImageAccess true; on failure updateView makes isChecked false and this
     * sets privateImageAccess to false. Rows with any other handler change nothing.
     */
    private void revertPrivacyField(int pos) {
        boolean value = mItems.get(pos).isChecked;
        String name = mItems.get(pos).method.getName();
        // These names must match the handler names looked up in initListView, or a failed request
        // leaves the flag unreset.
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

    /**
     * The current value of each of the four flags is sent as "true" or "false", whichever one
     * changed.
     */
    private void updatePrivacySettings(final int pos) {
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("autoImageAccess", Boolean.toString(privateImageAccess));
        params.put("profileHidden", Boolean.toString(profileHidden));
        params.put("profileInternalOnly", Boolean.toString(profileInternalOnly));
        params.put("seekingMatchOnly", Boolean.toString(seekingMatchOnly));
        SettingsService.get().updatePrivacySettings(getActivity(), params, new OasisSuccessResponseCallback<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject object) {
                if (!isAdded()) {
                    return;
                }
                // Nothing else to do: the flag and the checkbox already hold the new value.
                hideProgress();
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                // The checkbox is reverted, then the field that was changed is set back to match it.
                updateView(pos);
                revertPrivacyField(pos);
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }
}
