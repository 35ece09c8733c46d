/*
 * Builds the rows of one profile-edit or search section from a list of typed item descriptors and
 * keeps those descriptors in step with what the user does. Items are added to the last section.
 * getView then inflates one row per item by matching its type tag. It binds listeners that write
 * choices back into the item, into the shared params map or into SearchHelper, and sets each
 * item's hasChanged by comparing with the value it had when the row was built. Title rows can
 * collapse every row after the first and report this to an optional delegate, and country lists
 * call checkLocation to refresh the linked region item's keys and values from SignUpService.
 */
package com.lannorio.android.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import com.lannorio.android.R;
import com.lannorio.android.models.signup.LocationCheck;
import com.lannorio.android.models.signup.Region;
import com.lannorio.android.services.SignUpService;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.AgeDialogue;
import com.lannorio.android.widgets.SingleMultipleSelectionList;
import com.lannorio.android.widgets.TransgenderDialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProfileEditListItem {
	
	/**
	 * Type tags matched with equals against each item's mType in getView; an item whose tag
	 * matches none of them gets no row.
	 */
	public static String PROFILE_TEXT = "oasis.profile.item.text";
	public static String PROFILE_AGE = "oasis.profile.item.age";
	public static String PROFILE_INTEREST = "oasis.profile.item.interest";
	public static String PROFILE_TRANSGENDER = "oasis.profile.item.transgender";
	public static String PROFILE_CHECKBOX = "oasis.profile.item.checkbox";
	public static String PROFILE_CHECKBOX_LEFT = "oasis.profile.item.checkbox.left";
	public static String PROFILE_CHECKBOX_LEFT_LINE = "oasis.profile.item.checkbox.left.line";
	public static String PROFILE_LIST = "oasis.profile.item.list";
	public static String PROFILE_LIST_WITH_REGION = "oasis.profile.item.list.with.region";
	public static String PROFILE_LIST_ARRAY = "oasis.profile.item.list_array";
	public static String PROFILE_TITLE = "oasis.profile.item.title";
	public static String PROFILE_BACKGROUND_SPACE = "oasis.profile.item.backspace";
	public static String PROFILE_BLUE_TITLE = "oasis.profile.item.titleblue";
	/**
	 * Container for the rows built by the latest getView call; toggleProfileEditListItem hides or
	 * shows its children, so it can run only after getView has set this field.
	 */
	private LinearLayout detailRow;
	/**
	 * Sections of items; every constructor puts one empty section here, and both add methods
	 * target the last section.
	 */
	public ArrayList<DetailItem> items;
	/**
	 * When true, titles whose item is marked expandable show a toggle, and getView ends by
	 * collapsing every row below the first one.
	 */
	private boolean isExpandable;
	private Context mContext;
	/**
	 * Told of a title toggle: receives false when the toggle becomes checked and the rows are
	 * hidden, and true when it is unchecked and they are shown again.
	 */
	public interface ProfileEditListItemDelegate {
		public void profileEditListItemExpanded(boolean isCollapsed);
	}
	private ProfileEditListItemDelegate mProfileEditListItemDelegate;
	/**
	 * -1 until the country dialog is opened. It then holds the country in params at opening, so a
	 * dismissal without a new country is not treated as a change.
	 */
	private int currentCountryId = -1;

	public ProfileEditListItem(Context context,  String sectionName) {
		this(context, sectionName, false);
	}

	/**
	 * Starts with a single section named sectionName holding no items, so addItemToSection has a
	 * target straight away.
	 */
	public ProfileEditListItem(Context context,  String sectionName, boolean isExpandable) {
		super();
		this.mContext =context;
		this.isExpandable = isExpandable;
		items = new ArrayList<DetailItem>();
		DetailItem item = new DetailItem();
		item.sectionName = sectionName;
		item.values = new ArrayList<DetailItemOne>();
		items.add(item);
	}
	
	/**
	 * Passing a delegate always turns expandable on.
	 */
	public ProfileEditListItem(Context context, String sectionName, ProfileEditListItemDelegate delegate) {
		this(context,sectionName,true);
		this.mProfileEditListItemDelegate = delegate;
	}

	
	/**
	 * Appends to the last section; if the section list has been emptied the item is dropped
	 * without notice.
	 */
	public void addItemToSection(DetailItemOne itemOne) {
		if (items.size() == 0)
			return;
		items.get(items.size()-1).values.add(itemOne);
	}
	/**
	 * Inserts at pos in the last section; pos must lie between 0 and the section's size, or the
	 * list throws.
	 */
	public void addItemToSection(DetailItemOne itemOne, int pos) {
		if (items.size() == 0)
			return;
		items.get(items.size()-1).values.add(pos,itemOne);
	}
	/**
	 * Looks in the section at index sectionId, which must exist. Returns the index found by
	 * lastIndexOf before the item is removed with remove, or -1 when the item is absent or there
	 * are no sections.
	 */
	public int removeItemFromSection(DetailItemOne itemOne,  int sectionId) {
		if (items.size() == 0)
			return -1;
		List<DetailItemOne> item = items.get(sectionId).values;
		if (item.contains(itemOne)) {
			int pos = item.lastIndexOf(itemOne);
			item.remove(itemOne);
			return pos;
		}
		return -1;
	}
	
	public void setExpandable(boolean isExpandable) {
		this.isExpandable = isExpandable;
	}

	public boolean getExpandable() {
		return this.isExpandable;
	}
	
	/**
	 * Inflates a fresh container and walks every section's items in order, adding one row per
	 * recognised type. The rows read from and write to params, which the caller owns and which the
	 * listeners keep using after this returns. Text and checkbox rows store their widget in the
	 * item's mControl. Because detailRow is replaced on each call, toggling acts only on the
	 * newest view. Each type expects its own item fields to be set, for example mParameter_name
	 * for list and checkbox rows.
	 */
	public View getView(final Activity activity, final Map<String, Object> params) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View retView = inflater.inflate(R.layout.item_profile_detail, null);
		detailRow = (LinearLayout)retView.findViewById(R.id.profile_detail_row);
		for(int i = 0; i < items.size(); i++) {
			DetailItem section = items.get(i);
			for(int j = 0; j < section.values.size(); j++){
				View profileRow;
				final DetailItemOne item = section.values.get(j);
				if(item.mType.equals(ProfileEditListItem.PROFILE_TITLE)){
					profileRow = inflater.inflate(R.layout.item_profile_detail_title, null);
					TextView title = (TextView)profileRow.findViewById(R.id.title);
					title.setText(item.mValue);
					final ToggleButton toggleButton = (ToggleButton)profileRow.findViewById(R.id.expand);
					// The toggle is shown only when both this section and the title item allow
					// expanding; otherwise it is hidden and gets no listener.
					if(isExpandable && item.mIsExpandable){
						toggleButton.setVisibility(View.VISIBLE);
						toggleButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The button's checked state has already flipped when onClick
								// runs, so checked means the rows below the title are now hidden
								// and the delegate hears false.
								if(toggleButton.isChecked()){
									toggleProfileEditListItem(true);
									if(mProfileEditListItemDelegate!=null)
										mProfileEditListItemDelegate.profileEditListItemExpanded(false);

								}else{
									toggleProfileEditListItem(false);
									if(mProfileEditListItemDelegate!=null)
										mProfileEditListItemDelegate.profileEditListItemExpanded(true);

								}
							}
						});
					}else{
						toggleButton.setVisibility(View.GONE);
					}
					// Tapping the title text acts as a tap on the toggle.
					title.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							toggleButton.performClick();
							
						}
					});
					detailRow.addView(profileRow);					
				}else if(item.mType.equals(ProfileEditListItem.PROFILE_BLUE_TITLE)){
					profileRow = inflater.inflate(R.layout.item_profile_detail_titleblue, null);
					TextView title = (TextView)profileRow.findViewById(R.id.titleblue);
					title.setText(item.mValue);
					final ToggleButton toggleButton = (ToggleButton)profileRow.findViewById(R.id.expand);
					if(isExpandable && item.mIsExpandable){
						toggleButton.setVisibility(View.VISIBLE);
						toggleButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(toggleButton.isChecked()){
									toggleProfileEditListItem(true);
									if(mProfileEditListItemDelegate!=null)
										mProfileEditListItemDelegate.profileEditListItemExpanded(false);

								}else{
									toggleProfileEditListItem(false);
									if(mProfileEditListItemDelegate!=null)
										mProfileEditListItemDelegate.profileEditListItemExpanded(true);

								}
							}
						});
					}else{
						toggleButton.setVisibility(View.GONE);
					}
					title.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							toggleButton.performClick();
							
						}
					});
					detailRow.addView(profileRow);					
				}else if(item.mType.equals(ProfileEditListItem.PROFILE_BACKGROUND_SPACE)){
					// Spacer row with no data or listeners.
					profileRow = inflater.inflate(R.layout.item_background_space, null);
					detailRow.addView(profileRow);
				}else if(item.mType.equals(ProfileEditListItem.PROFILE_TEXT)){
					profileRow = inflater.inflate(R.layout.item_profile_edit_text, null);
					final EditText valueText = (EditText)profileRow.findViewById(R.id.editText);
					// The field is filled from mValue with mHint as hint; edits are not copied
					// back into the item here, only the EditText is kept in mControl.
					valueText.setText(item.mValue);
					valueText.setHint(item.mHint);
					valueText.setPadding(10, 10, 10, 10);
					valueText.setBackgroundResource(R.drawable.drop_shadow);
					valueText.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent e) {
						if (v.getId() == R.id.editText) {
			                // Disallow the touch request for parent scroll on touch of child view
			                v.getParent().requestDisallowInterceptTouchEvent(true);
			                // Net effect: the parent may intercept on down and up, but is stopped
			                // for every other action such as moves; returning false leaves the
			                // EditText's own touch handling intact.
			                switch(e.getAction() & MotionEvent.ACTION_MASK){
			                case MotionEvent.ACTION_DOWN:
			                    // Allow the parent to intercept touch events once again.
			                    v.getParent().requestDisallowInterceptTouchEvent(false);
			                    break;

			                case MotionEvent.ACTION_UP:
			                    // Allow the parent to intercept touch events once again.
			                    v.getParent().requestDisallowInterceptTouchEvent(false);
			                    break;
			                }
			            }
			            return false;
					}
					});
					detailRow.addView(profileRow);
					items.get(i).values.get(j).mControl = valueText;
				}
				else if(item.mType.equals(ProfileEditListItem.PROFILE_AGE)){
					profileRow = inflater.inflate(R.layout.item_profile_edit_age, null);
					final TextView valueText=(TextView)profileRow.findViewById(R.id.textValue);
					// The label shows SearchHelper's stored range, not the item's, while the
					// dialog opens on item.mValue as minimum and item.value as maximum; both must
					// parse as integers or the click throws NumberFormatException.
					String orgMin = String.valueOf(SearchHelper.getInstance().get(SearchHelper.MIN_AGE_FIELD));
					String orgMax = String.valueOf(SearchHelper.getInstance().get(SearchHelper.MAX_AGE_FIELD));
					valueText.setText(orgMin + " " +  activity.getString(R.string.update_seeking_aged_and) + " " + orgMax);
					final String orgVal1 = orgMin;
					final String orgVal2 = orgMax;
					final TextView mValue = valueText;
					mValue.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final AgeDialogue ageDlg = new AgeDialogue(activity, R.style.AlertTheme, Integer.parseInt(item.mValue), Integer.parseInt(item.value), null);
							ageDlg.setOkOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// hasChanged compares the chosen pair with the SearchHelper
									// values captured when the row was built: a row opened at 18
									// and 40 stays unchanged if 18 and 40 are picked, and becomes
									// changed for 18 and 45. The new range is then written back to
									// SearchHelper.
									item.mValue = ageDlg.getMinValue() + "";
									item.value = ageDlg.getMaxValue() + "";
									if (item.mValue.equalsIgnoreCase(orgVal1) && item.value.equalsIgnoreCase(orgVal2)) {
										item.hasChanged = false;
									} else {
										item.hasChanged = true;
									}
									mValue.setText(ageDlg.getMinValue() +" "+ activity.getResources().getString(R.string.update_seeking_aged_and) +" "+ ageDlg.getMaxValue());
									SearchHelper.getInstance().put(SearchHelper.MIN_AGE_FIELD , ageDlg.getMinValue());
									SearchHelper.getInstance().put(SearchHelper.MAX_AGE_FIELD , ageDlg.getMaxValue());
									ageDlg.dismiss();
								}
							});
							ageDlg.show();
						}
					});
					detailRow.addView(profileRow);
				}
				else if(item.mType.equals(ProfileEditListItem.PROFILE_TRANSGENDER)){
					profileRow = inflater.inflate(R.layout.item_profile_edit_transgender, null);
					final TextView mTransText = (TextView)profileRow.findViewById(R.id.textValue);
					// An mValue of "1" shows the yes text and anything else shows not specified;
					// orgValue keeps the build-time value for change tracking, so mValue must not
					// be null.
					final String orgValue = item.mValue;
					if (item.mValue.equals("1")){
						mTransText.setText(activity.getResources().getString(R.string.deactivate_yes));
					}else{
						mTransText.setText(activity.getResources().getString(R.string.not_specified));
					}
					mTransText.setClickable(true);
					// Being focusable in touch mode makes the first tap give focus, and the dialog
					// opens from the focus listener, only on gaining focus, so taps while the text
					// already holds focus do not reopen it.
					mTransText.setFocusableInTouchMode(true);
					mTransText.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus)
								return;
							final TransgenderDialogue transgenderDialogue = new TransgenderDialogue(activity);
							transgenderDialogue.setOnYesListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Yes stores "1" and No stores "0"; a build-time value other
									// than those two makes either choice count as a change.
									item.mValue = "1";
									if (orgValue.equals("1")) {
										item.hasChanged = false;
									} else {
										item.hasChanged = true;
									}
									transgenderDialogue.dismiss();
									mTransText.setText(activity.getResources().getString(R.string.deactivate_yes));									
								}
							});
							transgenderDialogue.setOnNoListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									item.mValue = "0";
									if (orgValue.equals("0")) {
										item.hasChanged = false;
									} else {
										item.hasChanged = true;
									}
									transgenderDialogue.dismiss();
									mTransText.setText(activity.getResources().getString(R.string.not_specified));
								}
							});
							transgenderDialogue.show();
						}
					});
					detailRow.addView(profileRow);
				}
				else if(item.mType.equals(ProfileEditListItem.PROFILE_CHECKBOX)){
					// Right-hand checkbox checked when mValue is "1"; its listener only tracks
					// hasChanged against the initial state and touches neither params nor mValue.
					profileRow = inflater.inflate(R.layout.item_profile_edit_checkbox, null);
					final RelativeLayout layout = (RelativeLayout)profileRow.findViewById(R.id.itemRow);
					final TextView textView = (TextView)profileRow.findViewById(R.id.textView);
					final CheckBox mCheck = (CheckBox)profileRow.findViewById(R.id.checkbox);
					textView.setText(item.mLabel);
					mCheck.setChecked(item.mValue.equals("1") ? true:false);
					final boolean orgValue = mCheck.isChecked();
					mCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (mCheck.isChecked() == orgValue) {
								item.hasChanged = false;
							} else {
								item.hasChanged = true;
							}
						}
					});
					items.get(i).values.get(j).mControl = mCheck;
				
					detailRow.addView(profileRow);					
				} else if(item.mType.equals(ProfileEditListItem.PROFILE_CHECKBOX_LEFT_LINE)){
					profileRow = inflater.inflate(R.layout.item_search_checkbox_line, null);
					final RelativeLayout layout = (RelativeLayout)profileRow.findViewById(R.id.itemRow);
					final TextView textView = (TextView)profileRow.findViewById(R.id.textView);
					final CheckBox mCheck = (CheckBox)profileRow.findViewById(R.id.checkbox);
					textView.setText(item.mLabel);
					mCheck.setChecked("1".equals(item.mValue) || params.containsKey(item.mParameter_name)? true:false);
					final boolean orgValue = mCheck.isChecked();
					layout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCheck.setChecked(!mCheck.isChecked());
							if (mCheck.isChecked()) {
								params.put(item.mParameter_name, true);
							} else {
								params.remove(item.mParameter_name);
							}
							if (mCheck.isChecked() == orgValue) {
								item.hasChanged = false;
							} else {
								item.hasChanged = true;
							}
						}
					});
					
					items.get(i).values.get(j).mControl = mCheck;
				
					detailRow.addView(profileRow);					
				}else if(item.mType.equals(ProfileEditListItem.PROFILE_CHECKBOX_LEFT)){
					profileRow = inflater.inflate(R.layout.item_search_checkbox, null);
					final RelativeLayout layout = (RelativeLayout)profileRow.findViewById(R.id.itemRow);
					final TextView textView = (TextView)profileRow.findViewById(R.id.textView);
					final CheckBox mCheck = (CheckBox)profileRow.findViewById(R.id.checkbox);
					textView.setText(item.mLabel);
					mCheck.setChecked("1".equals(item.mValue) || params.containsKey(item.mParameter_name)? true:false);
					final boolean orgValue = mCheck.isChecked();
					// params is brought in line with the box while the row is built, so a box
					// checked only through mValue also adds its key.
					if (mCheck.isChecked()) {
						params.put(item.mParameter_name, true);
					} else {
						params.remove(item.mParameter_name);
					}
					// The click is bound to the whole inflated row, not the inner itemRow layout
					// used by the line variant.
					profileRow.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCheck.setChecked(!mCheck.isChecked());
							if (mCheck.isChecked()) {
								params.put(item.mParameter_name, true);
							} else {
								params.remove(item.mParameter_name);
							}
							if (mCheck.isChecked() == orgValue) {
								item.hasChanged = false;
							} else {
								item.hasChanged = true;
							}
						}
					});
					
					items.get(i).values.get(j).mControl = mCheck;
				
					detailRow.addView(profileRow);					
				}	

				else if(item.mType.equals(ProfileEditListItem.PROFILE_LIST) || item.mType.equals(ProfileEditListItem.PROFILE_LIST_WITH_REGION)){	
					profileRow = inflater.inflate(R.layout.item_profile_edit_list, null);
					TextView label = (TextView)profileRow.findViewById(R.id.label);
					label.setText(item.mLabel);
					TextView selections = (TextView)profileRow.findViewById(R.id.selected);
					// Single-selection lists show the lookup text for mValue in the dictionary
					// dictName, keeping the layout's default text when the lookup returns an empty
					// string; a secondLanguageId of "0" shows not specified instead.
					if (!item.isMultipleSelection) {
						if (item.mParameter_name.equals("secondLanguageId") && item.mValue.equals("0")) {
							selections.setText(mContext.getResources().getString(R.string.not_specified));
						} else {
							String txt = LookupHelper.getInstance().getValue(item.dictName, item.mValue);
							if (!txt.equals("")) {
								selections.setText(txt);
							}
						}
					} else {	
						if (params.containsKey(item.mParameter_name)) {
							// Multi-selection lists expect params to hold a List under
							// mParameter_name; its size replaces [NumberSelected], so three chosen
							// values show the template with 3.
							String text = mContext.getString(R.string.search_multiple_selected).replace("[NumberSelected]",String.valueOf(((List)params.get(item.mParameter_name)).size())); 
							selections.setText(text);
						}
					}

					// Only a build with no countryId yet in params loads regions for the item's
					// country and seeds params with mValue as a String; later builds keep the
					// country params already has. mValue must parse as an integer.
					if (item.mParameter_name.equals("countryId") && !params.containsKey("countryId")) {
						checkLocation(activity, Integer.valueOf(item.mValue), item.mRegionItem);
						params.put("countryId", item.mValue);
					}
					
					// Rows with no dictName get no click listener and are not added to the
					// container at all.
					if (item.dictName != null) { 	
						selections.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								SingleMultipleSelectionList dlg = new SingleMultipleSelectionList(mContext, item, params, selections);
								dlg.show();
								// Only the single-choice country list with a linked region item
								// watches for dismissal, recording the country held in params at
								// opening.
								if (item.mParameter_name.equals("countryId") && !item.isMultipleSelection && item.mRegionItem != null) {
									if (params.containsKey("countryId"))
										currentCountryId = Integer.valueOf(params.get("countryId").toString());
									dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {									
										@Override
										public void onDismiss(DialogInterface dialog) {
											// A new country sets mMaxDistanceItem visible only
											// when it equals the item's mCountryId, drops regionId
											// from params and reloads regions. Example: opening on
											// 5 and picking 7 with mCountryId 5 hides the distance
											// item; picking 5 again does nothing, as it matches
											// currentCountryId. mMaxDistanceItem must be set and
											// mCountryId must parse.
											if (params.containsKey("countryId")) {
												int newCountryId = Integer.valueOf(params.get("countryId").toString());
												if (newCountryId != currentCountryId) {
													if (newCountryId != Integer.parseInt(item.mCountryId)) {
														if (item.mMaxDistanceItem.isVisible){
															item.mMaxDistanceItem.isVisible = false;
														}
													} else {
														if (!item.mMaxDistanceItem.isVisible){
															item.mMaxDistanceItem.isVisible = true;
														}
													}
													params.remove("regionId");
													currentCountryId =  newCountryId;
													checkLocation(activity, currentCountryId, item.mRegionItem);
												}
											}
										}
									});
								}
							}
						});
						detailRow.addView(profileRow);
					}
				}
				else if(item.mType.equals(ProfileEditListItem.PROFILE_LIST_ARRAY)){
					// Items with isVisible false get no row, so a visibility change appears only
					// when getView runs again.
					if (item.isVisible) {
						profileRow = inflater.inflate(R.layout.item_profile_edit_list, null);
						TextView label = (TextView)profileRow.findViewById(R.id.label);
						label.setText(item.mLabel);
						// mKeys and mList are parallel: the label at the index of the matching key
						// is shown. A value in params overrides mValue, so keys [1,2] with labels
						// [A,B], mValue "1" and params holding 2 show B. mKeys must be set
						// whenever mList is and params has the key.
						if (!item.isMultipleSelection) {
							TextView selections = (TextView)profileRow.findViewById(R.id.selected);					
							int index;
							if (item.mKeys != null && item.mKeys.contains(item.mValue)) {
								index = item.mKeys.indexOf(item.mValue);
								selections.setText(item.mList.get(index));							
							}
						}
						// The row is added and made clickable only when mList is set.
						if(item.mList != null){
							final TextView selections = (TextView)profileRow.findViewById(R.id.selected);
							if (params.containsKey(item.mParameter_name)) {
								int index;
								if ( item.mKeys.contains(params.get(item.mParameter_name).toString())) {
									index = item.mKeys.indexOf(params.get(item.mParameter_name).toString());
									selections.setText(item.mList.get(index));							
								}
							}
							profileRow.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									SingleMultipleSelectionList dlg = new SingleMultipleSelectionList(mContext, item, params, selections);
									dlg.show();
								}
							});			
							detailRow.addView(profileRow);
						}
					}
				} 
				else if (item.mType.equals(ProfileEditListItem.PROFILE_INTEREST)) {
					profileRow = inflater.inflate(R.layout.item_profile_edit_interest, null);
					// predefinedInterests gathers the labels of the layout's checkboxes, and
					// isInit marks the set-up phase in which existing custom interests from mList
					// are drawn without being added to it again.
					final ArrayList<String> predefinedInterests = new ArrayList<String>();  
					final boolean[] isInit = new boolean[] { true };  // true while the existing interests are being filled in
					final LinearLayout additionalArea = (LinearLayout)profileRow.findViewById(R.id.customInterests); 
					final EditText text = (EditText) profileRow.findViewById(R.id.custom_interest_edit);
					text.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    			text.setSingleLine();
	    			text.setOnEditorActionListener( new OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// The Enter key or the IME done action adds the typed text just as the
							// add button does; returning false on every path still lets the editor
							// run its default handling.
							if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
								// Empty text, a label that already has a checkbox, or, once set-up
								// is over, a value already in mList is rejected.
								if (text.getText().length() == 0)
        		        			return false;
	        		        	if (predefinedInterests.contains(text.getText().toString()))
	        		        		return false;
	        		        	if (!isInit[0] && item.mList.contains(text.getText().toString()))
	        		        		return false;
	        		        	final View newInterest = inflater.inflate(R.layout.item_profile_edit_interest_custom, null);
	        		        	final TextView customInterest = (TextView) newInterest.findViewById(R.id.custom_interest_edit);
	        		        	customInterest.setText(text.getText());
	        		        	ImageButton remove = (ImageButton) newInterest.findViewById(R.id.btnRemove);
	        		        	// Removing a custom row also removes its text from mList; if that
	        		        	// text occurs more than once, only the first copy goes.
	        		        	remove.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										additionalArea.removeView(newInterest);
										item.mList.remove(customInterest.getText().toString());
										
									}
								});
	        		        	additionalArea.addView(newInterest);
	        		        	// During set-up the text came from mList, so it is not appended a
	        		        	// second time.
	        		        	if (!isInit[0])
	        		        		 item.mList.add(text.getText().toString());
	        		        	text.setText("");
							}
							return false;
						}
					});
					ImageButton addButton = (ImageButton)profileRow.findViewById(R.id.btnAdd);
					addButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
        		        	// Same checks as the editor action; an early return leaves the typed
        		        	// text in the field.
        		        	if (text.getText().length() == 0)
        		        		return;
        		        	if (predefinedInterests.contains(text.getText().toString()))
        		        		return;
        		        	if (!isInit[0] && item.mList.contains(text.getText().toString()))
        		        		return;
        		        	final View newInterest = inflater.inflate(R.layout.item_profile_edit_interest_custom, null);
        		        	final TextView customInterest = (TextView) newInterest.findViewById(R.id.custom_interest_edit);
        		        	customInterest.setText(text.getText());
        		        	ImageButton remove = (ImageButton) newInterest.findViewById(R.id.btnRemove);
        		        	remove.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									additionalArea.removeView(newInterest);
									item.mList.remove(customInterest.getText().toString());
								}
							});
        		        	additionalArea.addView(newInterest);
        		        	if (!isInit[0])
        		        		 item.mList.add(text.getText().toString());
        		        	text.setText("");
						}

					});
					
					LinearLayout layout = (LinearLayout) profileRow.findViewById(R.id.interests);
					// Each direct child of the interests layout is cast to ViewGroup, so the
					// layout must hold only groups. Checkboxes one level down are ticked when
					// their label is in mList, then add or remove that label on every click.
					for (int k = 0; k< layout.getChildCount(); k++){
						ViewGroup  vg = (ViewGroup) layout.getChildAt(k);
						for( int l=0; l< vg.getChildCount(); l++ ) {
				            View v = vg.getChildAt(l);
				            if (v instanceof CheckBox) {
				            	final CheckBox box = (CheckBox) v;
				            	String key = box.getText().toString();
				            	box.setChecked(item.mList.contains(key));
				            	// Filled before the replay loop below, so labels that already have
				            	// a checkbox are not drawn again as custom rows.
				            	predefinedInterests.add(key);
				            	box.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										CheckBox box = (CheckBox) v;
										if (!box.isChecked())
											item.mList.remove(box.getText().toString());
										else 
											item.mList.add(box.getText().toString());
									}
								});
				            }
						}
					}

					// Replays each mList entry through the add button while isInit is true:
					// entries matching a checkbox label are skipped, and the rest become removable
					// custom rows. For example, mList [Music, Chess] with a Music checkbox draws
					// one custom row, Chess.
					for (int k = 0; k<item.mList.size(); k++) {
						text.setText(item.mList.get(k));
						addButton.performClick();
					}
					text.setText("");

					// Ends set-up, so later additions are checked against mList and appended to
					// it.
					isInit[0] = false;
					detailRow.addView(profileRow);
				}
			}
		}
		// An expandable section therefore starts collapsed with only its first row showing,
		// whichever type that row has.
		toggleProfileEditListItem(isExpandable);
		return retView;
	}

	/**
	 * Index 0 is skipped so the first row in the container stays visible; true hides the rest with
	 * GONE and false shows them.
	 */
	private void toggleProfileEditListItem(boolean isCollapsed) {
			for(int k=1; k<detailRow.getChildCount(); k++){
				detailRow.getChildAt(k).setVisibility(isCollapsed?View.GONE:View.VISIBLE);
			}
	}
	
	/**
	 * Asks SignUpService about countryId and updates regionItem from the callback. A depth type of
	 * 0 leaves it untouched, 3 loads the regions, and any other value clears its keys and values
	 * if keys were set. regionItem must be non-null whenever the depth type can be non-zero.
	 */
	protected void checkLocation(final Activity activty, final int countryId,final DetailItemOne regionItem) {
		SignUpService.get(mContext).checkLocation(activty, countryId, new OasisSuccessResponseCallback<LocationCheck>() {
			@Override
			public void onSuccessResponse(LocationCheck response) {
				if (response.getCountryDepthTypeId() != 0) {
					if (response.getCountryDepthTypeId() == 3) {
						SignUpService.get(mContext).getRegions(activty, countryId, new OasisSuccessResponseCallback<List<Region>>() {
							@Override
							public void onSuccessResponse(List<Region> response) {
								// Builds parallel lists in response order, region ids as strings
								// for keys and region names for labels, so regions 12 and 15 give
								// keys [12,15].
								ArrayList<String> keys = new ArrayList<String>();  
								ArrayList<String> values = new ArrayList<String>();
								for (int i=0; i<response.size(); i++){
									keys.add(String.valueOf(response.get(i).getRegionId()));
									values.add(response.get(i).getRegionName());
								}
								regionItem.setMyKeysAndValues(keys,values);
							}
						}, null);
					}else {
						if (regionItem.mKeys!=null) {
							//reset it to null, so no key exists
							regionItem.setMyKeysAndValues(null,null);
						}
					}	
				}
			}
		}, null);
	}	
	
	/**
	 * One section: a name and the ordered items getView renders under it.
	 */
	public class DetailItem {
		public String sectionName;
		public List<DetailItemOne> values = new ArrayList<DetailItemOne>();
	}
}
