/*
 * Abstract base for the app's support-library fragments. It owns a spinner progress dialog that is
 * created in onCreate, released in onDestroyView and created again in onActivityCreated. It adds
 * or replaces fragments in the R.id.layout_fragment container and shows toasts and alert dialogs.
 * It sets the action bar title from getTitle and drives options menu visibility through boolean
 * flags that the setup methods write and onPrepareOptionsMenu applies. Timed progress hides are
 * posted to BaseActivity's shared handler with this fragment as the token, which lets
 * onDestroyView cancel them.
 */
package com.lannorio.android.fragments.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.R;
import com.lannorio.android.dialogs.GeneralAlertDialogFragment;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.Log;

import de.greenrobot.event.EventBus;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

	private ProgressDialog mProgressDialog;
	public Map<String, String> mTParams = null;
	
	/**
	 * Each menu flag controls one menu item or group in onPrepareOptionsMenu. The setupOptions and
	 * setShow methods overwrite most of them together, so the last call wins.
	 */
	private boolean mShowChatGroup;
	private boolean mShowStatus;
	private boolean mShowMsg;
	private boolean mShowProfile;
	private boolean mShowSearchRefine;
	private boolean mShowContactsMenu;
	protected boolean mShowViewMedia;
	protected boolean mShowSearchContacts;
	private boolean showDoneButton;
	
	/**
	 * lifecycle method onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Built against the current activity and cancelable, so the user can dismiss the spinner
		// with the back key.
		mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
		mProgressDialog.setCancelable(true);
		
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// Setup options menu
		setHasOptionsMenu(hasOptions());
		setupOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CrashlyticsUtils.crashLog(this, "onCreateView");
		// A null title leaves the action bar title unchanged. Setting it here repeats the title
		// each time the view is recreated.
		if (getTitle() != null) {
			setActionBarTitle(getTitle());
		}

		// The base Fragment returns null here, so subclasses with a layout must return their own
		// view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * A view made again after onDestroyView released the dialog gets a new one here, which every
	 * subclass passes through.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
	}

	/**
	 * lifecycle onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		CrashlyticsUtils.crashLog(this, "onResume");
	}

	/**
	 * lifecycle onDestroyView
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dismiss the dialog and release it
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		
		// Checked first so fragments that never registered with EventBus are skipped.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		
		// Clears this fragment's pending callbacks on the activity's shared handler, such as its
		// delayed hideProgress calls. Throws if the activity is not a BaseActivity,
		// since getBaseActivity returns null.
		getBaseActivity().getHandler().removeCallbacksAndMessages(this);
	}

	/**
	 * 
	 * Description: Push a fragment to a fragment stack
	 * 
	 * @param: Fragment
	 * @return: void
	 */
	public void pushFragmentToStack(Fragment fragment) {
		// A null fragment is ignored.
		if (fragment != null) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			
			// Push it into a stack
			pushFragmentToStack(fragmentManager, fragment);
		}
	}

	protected void pushFragmentToStackAndRemoveItself(Fragment fragment) {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// The current top back stack entry is popped synchronously before the add, so the new
		// fragment takes its place on the stack. With an empty stack nothing is popped.
		fragmentManager.popBackStackImmediate();

		// Push it into a stack
		pushFragmentToStack(fragmentManager, fragment);	
	}
	
	
	protected void pushFragmentToStack(FragmentManager fm, Fragment fragment) {
		// add keeps the fragment underneath alive, and addToBackStack(null) lets back remove the
		// new one. commitAllowingStateLoss commits even after state has been saved, but the
		// transaction may then be lost on restore.
		fm.beginTransaction().add(R.id.layout_fragment, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	protected void popAllStackAndPushFragment(FragmentManager fm, Fragment fragment) {

		// Popping the first entry inclusively clears the whole stack; for a stack A, B, C, entry 0
		// is A's transaction, so all three are popped.
		if (fm.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
			fm.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// Replaced without addToBackStack, so the new fragment becomes the root that back cannot
		// pop.
		fm.beginTransaction()
		.replace(R.id.layout_fragment, fragment)
		.commitAllowingStateLoss();					
		
	}

	/**
	 * Synchronized on the fragment, shared by direct callers and the delayed runnable from
	 * showProgress.
	 */
	public synchronized void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Description: Show progress for 10 seconds
	 * @return: void
	 */
	public void showProgress() {
		showProgress(10);
	}
	
	/**
	 * 
	 * Description: Show progress
	 * @param second: The number of second to display progress. Pass -1 to infinitely display progress
	 * @return: void
	 */
	public void showProgress(int second) {
		// Nothing happens if the dialog is already showing, so no second hide is scheduled. After
		// onDestroyView the dialog is null and the call does nothing.
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
			
			// schedule to hide progress
			if(second != -1) {
				if (isAdded() && this.getBaseActivity().getHandler() != null) {
					this.getBaseActivity().getHandler().postAtTime(new Runnable() {
						@Override
						public void run() {
							BaseFragment.this.hideProgress();
						}
					}, BaseFragment.this, SystemClock.uptimeMillis() + second * 1000L);
				}
			}
		}
	}
	
	public void showToastWithMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * Description: Show Alert dialog with a message and an Ok button
	 * @param message
	 * @param okListener: Click listener for Ok button
	 * @return: void
	 */
	public void showSimpleAlertDialog(String message, DialogInterface.OnClickListener okListener) {
		// Passes null for the negative text and listener, leaving only the OK action supplied.
		showAlertDialog(message, getString(R.string.ok_button), null, okListener, null);
	}

	/**
	 * 
	 * Description: Show Alert dialog
	 * @param message
	 * @param positive: String
	 * @param negative: String
	 * @param positiveLisener
	 * @param negativeListener
	 * @return: void
	 */
	public void showAlertDialog(String message, String positive, String negative,
			DialogInterface.OnClickListener positiveLisener, DialogInterface.OnClickListener negativeListener) {

		AlertDialogHelper.showDialog(getActivity(), message, positive, negative, positiveLisener,
				negativeListener);
	}
	
	/**
	 * 
	 * Description: Show GeneralAlertDialogFragment with a message and 2 buttons
	 * @param title
	 * @param message
	 * @param positiveTitle
	 * @param negativeTitle
	 * @param requestCode
	 * @return: void
	 */
	public void showGeneralAlertDialog(String title, String message,
									   String positiveTitle, String negativeTitle, int requestCode) {
		GeneralAlertDialogFragment dialog = GeneralAlertDialogFragment.newInstance(title, message, positiveTitle, negativeTitle);
		// The target fragment and request code let the dialog reach this fragment and report back
		// which request it answers.
		dialog.setTargetFragment(this, requestCode);
		dialog.show((getActivity()).getSupportFragmentManager(), "general_alert_dialog");
	}

	/**
	 * Description: Subclass can override this function to get callback from GeneralAlertDialogFragment
	 * @return: void
	 */
	public void doPositiveClick(int requestCode, int actionCode) {
		// By default a click is only logged.
		Log.d("general_alert_dialog", "yes");
	}

	/**
	 * Description: Subclass can override this function to get callback from GeneralAlertDialogFragment
	 * @return: void
	 */
	public void doNegativeClick(int requestCode, int actionCode) {
		Log.d("general_alert_dialog", "no");
	}
	
	/**
	 * Returning null leaves the action bar title unchanged.
	 */
	public abstract String getTitle();
	
	public void setActionBarTitle(int resourceId) {
		// Hosts that are not a BaseActivity are ignored.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setActionBarTitle(getString(resourceId));
		}
	}
	
	public void setActionBarTitle(String title) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setActionBarTitle(title);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Each item is only changed if the inflated menu contains it, so menus without some ids
		// are fine.
		MenuItem item = menu.findItem(R.id.icon_done);
		if(item != null) {
			item.setVisible(showDoneButton);
		}
		
		item = menu.findItem(R.id.icon_star);
		if(item != null) {
			item.setVisible(mShowStatus);
		}
		
		item = menu.findItem(R.id.icon_chat);
		if(item != null) {
			item.setVisible(mShowMsg);
		}
		
		item = menu.findItem(R.id.icon_profile);
		if(item != null) {
			item.setVisible(mShowProfile);
		}
		
		// The whole chat group is switched together. View media is only adjusted inside it when
		// the group is shown.
		menu.setGroupVisible(R.id.group_chat, mShowChatGroup);
		
		if(mShowChatGroup) {
			item = menu.findItem(R.id.icon_viewmedia);
			if(item != null) {
				item.setVisible(mShowViewMedia);
			}			
		}
		
		item = menu.findItem(R.id.search_refine);
		if(item != null) {
			item.setVisible(mShowSearchRefine);
		}
		
		// The order title follows the same flag as search refine, so the two always appear
		// together.
		item = menu.findItem(R.id.menu_order_title);
		if(item != null) {
			item.setVisible(mShowSearchRefine);
		}
		
		menu.setGroupVisible(R.id.group_contacts, mShowContactsMenu);
		

		item = menu.findItem(R.id.action_search);
		if(item != null) {
			item.setVisible(mShowSearchContacts);
		}
		
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Return false to keep the fragment out of the options menu.
	 */
	protected boolean hasOptions() {
		return true;
	}
	
	protected void setupOptionsMenu() {
		// Default flags: status and message items shown, everything else hidden.
		setupOptions(true, true, false, false, false);
	}

	protected void setupOptions(boolean showStatus, boolean showMsg, boolean showProfile,
			boolean showChatGroup, boolean showSearchRefine) {
		
		// This variant also resets the contacts menu, the search item and the done button to
		// hidden.
		mShowChatGroup = showChatGroup;
		mShowStatus = showStatus;
		mShowProfile = showProfile;
		mShowSearchRefine = showSearchRefine;
		mShowMsg = showMsg;
		mShowContactsMenu = false;
		mShowSearchContacts = false;
		showDoneButton = false;
	}
	
	protected void setupOptions(boolean showStatus, boolean showMsg, boolean showProfile,
			boolean showChatGroup, boolean showSearchRefine,
			boolean showContactsMenu) {

		mShowChatGroup = showChatGroup;
		mShowStatus = showStatus;
		mShowProfile = showProfile;
		mShowSearchRefine = showSearchRefine;
		mShowMsg = showMsg;
		mShowContactsMenu = showContactsMenu;
		mShowSearchContacts = false;
		showDoneButton = false;
	}
	
	
	protected void setShowSearchContacts() {

		// Exclusive mode: only the search item stays visible.
		mShowChatGroup = false;
		mShowStatus = false;
		mShowProfile = false;
		mShowSearchRefine = false;
		mShowMsg = false;
		mShowContactsMenu = false;
		mShowSearchContacts = true;
		showDoneButton = false;
	}
	
	protected void setShowDoneButton(boolean showDoneButtonIfTrue) {

		// Every other item and group is hidden; only the done button follows the argument.
		mShowChatGroup = false;
		mShowStatus = false;
		mShowProfile = false;
		mShowSearchRefine = false;
		mShowMsg = false;
		mShowContactsMenu = false;
		mShowSearchContacts = false;
		showDoneButton = showDoneButtonIfTrue;
	}

	protected void setShowDoneButton() {
		setShowDoneButton(true);
	}
	
	protected void setupShowContactsMenu(boolean isShow) {			

		// Only this flag changes, so call it after any setupOptions call it should not be
		// overwritten by. The change takes effect on the next onPrepareOptionsMenu.
		mShowContactsMenu = isShow;
	}	

	protected void showKeyboard(View view) {
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	protected void hideKeyboard() {
		// Does nothing when nothing has focus, since getCurrentFocus() is then null.
		View focused = getActivity().getCurrentFocus();
		if (focused != null) {
			hideKeyboard(focused);
		}
	}
	
	protected void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies its window token; it does not need to hold focus.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	protected void updateUnreadMessageCount() {

		// Skipped when the fragment is not attached. The instanceof check runs later on the UI
		// thread and reads the activity again then.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if(getActivity() instanceof BaseActivity) {
						((BaseActivity) getActivity()).updateMessageField();
					}
				}
			});
		}	
	}
	
	protected void setVisibilityViewMediaInChatGroup(boolean isShow) {
		// Only applied while the chat group is shown.
		mShowViewMedia = isShow;
	}

	public BaseActivity getBaseActivity() {
		if (getActivity() instanceof BaseActivity) {
			return (BaseActivity) getActivity();
		}
		// Callers that use the result without checking will throw under a host that is not a
		// BaseActivity.
		return null;
	}
}
