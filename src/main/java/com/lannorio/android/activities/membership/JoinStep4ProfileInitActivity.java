/*
 * Runs one step of account sign-up: it loads the member's full profile, builds an editable form
 * from it, sends the edited values back, and then hands control to LoginAccountManager.
 * getFullProfile fetches the profile, and on success initProfileInfo builds the
 * ProfileEditListItem sections and renders them through updateInfoPanel. The save button and the
 * skip menu button both call saveProfile, which copies control values into the shared params map
 * before updateProfile posts that map. mFullProfile must be loaded before initProfileInfo runs,
 * and a progress dialog covers both network calls.
 */
package com.lannorio.android.activities.membership;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.adapters.DetailItemOne;
import com.lannorio.android.fragments.adapters.ProfileEditListItem;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.services.utils.ErrorHandlingUtils;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LoginAccountManager;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinStep4ProfileInitActivity extends PreLoginBaseAcitivity {
	private static final String TAG = JoinStep4ProfileInitActivity.class.getSimpleName();
	private LinearLayout mInfoPanel;
	/**
	 * Null until the first showProgress call. After that it holds the latest dialog, which is
	 * replaced only when no dialog is currently showing.
	 */
	private ProgressDialog mProgressDialog = null;
	private String mProfileId;
	private FullProfile mFullProfile;
	private FullProfileService mFullProfileService;
	LinearLayout fullSection;
	/**
	 * Ordered form sections. The same order sets both the on-screen order in updateInfoPanel and
	 * the walk order in saveProfile.
	 */
	private ArrayList<ProfileEditListItem> profileItems;
	/**
	 * Never changed in this class, so every section except About Me is built as expandable.
	 */
	private boolean isExpandable = true;
	/**
	 * Kept so that closing the skip alert can put focus back on the About Me EditText.
	 */
	private DetailItemOne aboutMeItem;
	/**
	 * Request body for the update call. Entries outlive a single save, so a key stays until it is
	 * overwritten; the interest keys are the only ones saveProfile removes.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		mFullProfileService = FullProfileService.getInstance();
		setContentView(R.layout.fragment_init_profile);
		fullSection = (LinearLayout) findViewById(R.id.fullSection);
		mInfoPanel = (LinearLayout) findViewById(R.id.infoPanel);
		Button saveButton = (Button) findViewById(R.id.save_button);
		// A plain save passes false, so an empty About Me text raises the skip alert instead of
		// saving.
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveProfile(false);
			}
		});
		profileItems = new ArrayList<ProfileEditListItem>();

		mProfileId = OasisApplication.memberId;
		getFullProfile(mProfileId);
		OasisApplication.trackScreen("JoinStep4ProfileDetails");
	}

	private void getFullProfile(String profileId) {
		// The progress dialog stays up until one of the two callbacks hides it.
		showProgress();
		mFullProfileService.fetchFullProfileById(this, profileId,
				new OasisSuccessResponseCallback<FullProfile>() {

					@Override
					public void onSuccessResponse(FullProfile t) {
						// The isFinishing check keeps the callback from building views for an
						// activity that is closing.
						if (isFinishing()) {
							return;
						}
						mFullProfile = t;
						initProfileInfo();
						hideProgress();
					}

				}, new OasisErrorResponseCallback() {

					@Override
					public void onErrorResponse(OasisErrorResponse error) {
						if (isFinishing()) {
							return;
						}
						hideProgress();
					}

					// Returns false here, while the update call's error callback returns true and
					// shows its own SimpleAlert.
					@Override
					public boolean hasMyOwnPopUp() {
						return false;
					}
				});
	}

	/**
	 * The skip button lives in the menu item's action view, so its click listener has to be wired
	 * after setActionView inflates R.layout.button_skip.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.skip, menu);
		MenuItem item = menu.findItem(R.id.skipmenuitem);
		MenuItemCompat.setActionView(item, R.layout.button_skip);

		Button skipButton = (Button) MenuItemCompat.getActionView(item)
				.findViewById(R.id.skip);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing true lets the save go ahead even when About Me is empty.
				saveProfile(true);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the form from mFullProfile. The sections are About Me, identity, appearance,
	 * lifestyle, interests and looking-for, and each starts with a title item. Show_List is called
	 * with a parameter name, a label, a lookup name and an initial value. Clearing profileItems
	 * first means a repeat call replaces the sections rather than appending to them.
	 */
	private void initProfileInfo() {
		profileItems.clear();
		ProfileEditListItem about = new ProfileEditListItem(this,
				"aboutme");
		DetailItemOne aboutItemTitle = new DetailItemOne();
		aboutItemTitle
				.Show_Title(getResources().getText(R.string.update_profile_aboutme)
						.toString());
		about.addItemToSection(aboutItemTitle);
		DetailItemOne aboutItemContent = new DetailItemOne();
		aboutMeItem = aboutItemContent;
		aboutItemContent.Show_Text(
				"aboutMeText",
				getResources().getText(R.string.update_profile_describe)
						.toString(), "");
		about.addItemToSection(aboutItemContent);
		profileItems.add(about);

		ProfileEditListItem identity = new ProfileEditListItem(this,
				"myidentity", isExpandable);
		DetailItemOne identityTitle = new DetailItemOne();
		identityTitle
				.Show_Title(getResources().getText(
						R.string.update_profile_myidentity).toString());
		identity.addItemToSection(identityTitle);

		DetailItemOne relationshipStatus = new DetailItemOne();
		relationshipStatus.Show_List("maritalStatusTypeId",
				getString(R.string.update_profile_relationship_status),
				"MaritalStatusType", "");
		identity.addItemToSection(relationshipStatus);

		DetailItemOne nationality = new DetailItemOne();
		nationality.Show_List("nationalityTypeId",
				getString(R.string.update_profile_nationality),
				"NationalityType", "");
		identity.addItemToSection(nationality);

		DetailItemOne firstLanguage = new DetailItemOne();
		// Preselects the profile's first spoken language. get(0) throws IndexOutOfBoundsException
		// if the language list is empty.
		firstLanguage.Show_List(
				"firstLanguageId",
				getString(R.string.update_profile_first_language),
				"SpokenLanguageType", (Integer) mFullProfile.getSpecifics()
						.getSpokenLanguages().get(0));
		// Both language defaults go into params here, so they are present in the request even
		// before any save-time collection runs.
		params.put("firstLanguageId", mFullProfile.getSpecifics()
				.getSpokenLanguages().get(0));
		identity.addItemToSection(firstLanguage);

		DetailItemOne secondLanguage = new DetailItemOne();
		secondLanguage.Show_List(
				"secondLanguageId",
				getString(R.string.update_profile_second_language),
				"SpokenLanguageType", "0");
		params.put("secondLanguageId", "0");
		identity.addItemToSection(secondLanguage);

		DetailItemOne transgender = new DetailItemOne();
		// Starts at "0". saveProfile copies mValue for this item type.
		transgender.Show_TransGenderAlert("transgenderId", "0");
		identity.addItemToSection(transgender);

		profileItems.add(identity);

		ProfileEditListItem myAppearance = new ProfileEditListItem(this,
				"myappearance", isExpandable);
		DetailItemOne Appearance = new DetailItemOne();
		Appearance
				.Show_Title(getResources().getText(R.string.update_profile_myappearance)
						.toString());
		myAppearance.addItemToSection(Appearance);

		DetailItemOne height = new DetailItemOne();
		// A null initial value means these lists start with no preselected value, unlike the
		// language lists above.
		height.Show_List("heightTypeId",
				getString(R.string.update_profile_height), "HeightType",
				(String) null);
		myAppearance.addItemToSection(height);

		DetailItemOne bodytype = new DetailItemOne();
		bodytype.Show_List("bodyTypeId",
				getString(R.string.update_profile_body_type), "BodyType",
				(String) null);
		myAppearance.addItemToSection(bodytype);

		DetailItemOne ethnicity = new DetailItemOne();
		ethnicity.Show_List("ethnicityTypeId",
				getString(R.string.update_profile_ethnicity), "EthnicityType",
				(String) null);
		myAppearance.addItemToSection(ethnicity);

		DetailItemOne eyecolour = new DetailItemOne();
		eyecolour.Show_List("eyesTypeId",
				getString(R.string.update_profile_eye_colour), "EyesType",
				(String) null);
		myAppearance.addItemToSection(eyecolour);

		DetailItemOne hairColour = new DetailItemOne();
		hairColour.Show_List("hairTypeId",
				getString(R.string.update_profile_hair_colour), "HairType",
				(String) null);
		myAppearance.addItemToSection(hairColour);

		profileItems.add(myAppearance);

		ProfileEditListItem myLifeStyle = new ProfileEditListItem(this,
				"mylifestyle", isExpandable);
		DetailItemOne Lifestyle = new DetailItemOne();
		Lifestyle
				.Show_Title(getResources().getText(R.string.update_profile_mylifestyle)
						.toString());
		myLifeStyle.addItemToSection(Lifestyle);

		DetailItemOne intent = new DetailItemOne();
		intent.Show_List("intentTypeId",
				getString(R.string.update_seeking_intent), "IntentType",
				(String) null);
		myLifeStyle.addItemToSection(intent);

		DetailItemOne marriageViews = new DetailItemOne();
		marriageViews.Show_List("marriageViewTypeId",
				getString(R.string.update_profile_marriage), "MarriageViews",
				(String) null);
		myLifeStyle.addItemToSection(marriageViews);

		DetailItemOne romance = new DetailItemOne();
		romance.Show_List("romanceTypeId",
				getString(R.string.update_profile_romance), "Romance",
				(String) null);
		myLifeStyle.addItemToSection(romance);

		DetailItemOne sports = new DetailItemOne();
		sports.Show_List("sportsPracticeTypeId",
				getString(R.string.update_profile_sports), "SportsPractise",
				(String) null);
		myLifeStyle.addItemToSection(sports);

		DetailItemOne occupation = new DetailItemOne();
		occupation.Show_List("occupationTypeId",
				getString(R.string.update_profile_occupation), "OccupationType",
				(String) null);
		myLifeStyle.addItemToSection(occupation);

		DetailItemOne education = new DetailItemOne();
		education.Show_List("educationLevelTypeId",
				getString(R.string.update_profile_education_level), "EducationLevel",
				(String) null);
		myLifeStyle.addItemToSection(education);

		DetailItemOne drinking = new DetailItemOne();
		drinking.Show_List("drinkTypeId",
				getString(R.string.update_profile_drinking_habits), "DrinkType",
				(String) null);
		myLifeStyle.addItemToSection(drinking);

		DetailItemOne smoking = new DetailItemOne();
		smoking.Show_List("smokeTypeId",
				getString(R.string.update_profile_smoking_habits), "SmokeType",
				(String) null);
		myLifeStyle.addItemToSection(smoking);

		DetailItemOne dietary = new DetailItemOne();
		dietary.Show_List("foodTypeId",
				getString(R.string.update_profile_food_preference), "FoodType",
				(String) null);
		myLifeStyle.addItemToSection(dietary);

		DetailItemOne haveChildren = new DetailItemOne();
		haveChildren.Show_List("childHaveTypeId",
				getString(R.string.update_profile_have_children), "ChildHaveType",
				(String) null);
		myLifeStyle.addItemToSection(haveChildren);

		DetailItemOne wantChildren = new DetailItemOne();
		wantChildren.Show_List("childWantTypeId",
				getString(R.string.update_profile_want_children), "ChildWantType",
				(String) null);
		myLifeStyle.addItemToSection(wantChildren);

		DetailItemOne pets = new DetailItemOne();
		pets.Show_List("petHaveTypeId", getString(R.string.update_profile_pets),
				"PetHaveType", (String) null);
		myLifeStyle.addItemToSection(pets);

		DetailItemOne religion = new DetailItemOne();
		religion.Show_List("religionTypeId",
				getString(R.string.update_profile_religion), "ReligionType",
				(String) null);
		myLifeStyle.addItemToSection(religion);

		profileItems.add(myLifeStyle);
		// Interests

		ProfileEditListItem interests = new ProfileEditListItem(this,
				"interests", isExpandable);
		DetailItemOne myInterestsTitle = new DetailItemOne();
		myInterestsTitle
				.Show_Title(getResources().getText(
						R.string.update_profile_myinterests).toString());
		interests.addItemToSection(myInterestsTitle);

		DetailItemOne myInterests = new DetailItemOne();
		myInterests.Show_Interest(null);
		interests.addItemToSection(myInterests);

		profileItems.add(interests);

		ProfileEditListItem seekings = new ProfileEditListItem(this,
				"lookingfor", isExpandable);
		DetailItemOne lookingForTitle = new DetailItemOne();
		lookingForTitle
				.Show_Title(getResources().getText(R.string.update_seeking_lookingfor)
						.toString());
		seekings.addItemToSection(lookingForTitle);

		DetailItemOne seekingsText = new DetailItemOne();
		seekingsText.Show_Text(
				"seekingText",
				getResources()
						.getText(R.string.update_seeking_lookingfor_describe).toString(), "");
		seekings.addItemToSection(seekingsText);

		DetailItemOne seekingGender = new DetailItemOne();

		// Labels and values are paired by index, so "men" maps to "2" and "women" maps to "1".
		ArrayList<String> stat = new ArrayList<String>();
		stat.add(getString(R.string.update_seeking_men));
		stat.add(getString(R.string.update_seeking_women));

		ArrayList<String> statVal = new ArrayList<String>();
		statVal.add("2");
		statVal.add("1");

		// The preselection uses toString on the profile's seeking gender id, so a null id throws
		// NullPointerException.
		seekingGender.Show_ListWithArray("seekingGenderTypeId",
				getString(R.string.update_seeking_gender), statVal, stat,
				mFullProfile.getSeekingGenderTypeId().toString());
		seekings.addItemToSection(seekingGender);

		DetailItemOne seekingAge = new DetailItemOne();
		// Default range of 18 to 32. saveProfile reads mValue as ageMin and value as ageMax.
		seekingAge.Show_AgeBetween(getResources()
				.getText(R.string.update_seeking_aged_between).toString(), 18, 32);
		seekings.addItemToSection(seekingAge);

		ArrayList<String> statkey = new ArrayList<String>();
		ArrayList<String> statvalue = new ArrayList<String>();
		// Distance choices start with the sorted SeekingRangeType entries, keyed "D" plus the
		// entry id and labelled with the first element of its "parts" array. For example, ids 50
		// and 10 produce the keys D10 and D50, in that order.
		ArrayList<JSONObject> range = sortJson(LookupHelper.getInstance().getArray(
				"SeekingRangeType"));
		// A JSONException ends the loop early, and only the entries read before it are kept.
		try {
			for (int i = 0; i < range.size(); i++) {
				statkey.add("D" + ((JSONObject) range.get(i)).getString("id"));
				statvalue
						.add(((JSONObject) range.get(i)).getJSONArray("parts").get(0)
								.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// After the lookup-driven entries come two fixed choices: key "1", labelled with the
		// profile's country name, and key "3", labelled from the SeekingRange lookup.
		statkey.add("1");
		statvalue
				.add(LookupHelper.getInstance().getCountryContent(
						mFullProfile.getCountryId() + ""));
		statkey.add("3");
		statvalue.add(LookupHelper.getInstance().getValue("SeekingRange", "3"));

		DetailItemOne maxDistance = new DetailItemOne();
		maxDistance.Show_ListWithArray("maxDistance",
				getString(R.string.update_seeking_location), statkey, statvalue,
				mFullProfile.getSeekingRangeDistance());
		seekings.addItemToSection(maxDistance);

		// Joins the profile's spoken languages with the localized "or" word. Two languages A and B
		// become "A or B", and an empty list gives "".
		String display = "";
		for (int i = 0; i < mFullProfile.getSpecifics().getSpokenLanguages().size(); i++) {
			if (i > 0) {
				display = display + " " + getString(R.string.update_seeking_languages_or)
						+ " ";
			}
			display = display
					+ GenericHelper.getValueFromLookup("SpokenLanguageType",
							((Integer) mFullProfile.getSpecifics().getSpokenLanguages().get(i)).intValue());
		}
		// The "any language" choice maps to "false" and the joined-language choice maps to "true".
		// The preselection uses toString on the profile's seekingSpokenLanguage value.
		stat = new ArrayList<String>();
		stat.add(getString(R.string.update_seeking_languages_any));
		stat.add(display);
		statVal = new ArrayList<String>();
		statVal.add("false");
		statVal.add("true");
		DetailItemOne seekingSpokenLanguage = new DetailItemOne();
		seekingSpokenLanguage.Show_ListWithArray("seekingSpokenLanguage",
				getString(R.string.update_seeking_languages), statVal, stat,
				mFullProfile.getSeekingSpokenLanguage().toString());

		seekings.addItemToSection(seekingSpokenLanguage);

		DetailItemOne seekingNonTransgendersAlert = new DetailItemOne();
		// Both checkboxes start with a null initial value. Their checked state is read back as a
		// boolean in saveProfile.
		seekingNonTransgendersAlert.Show_CheckBox("seekingNonTransgender",
				getString(R.string.update_seeking_no_transgenders), null);
		seekings.addItemToSection(seekingNonTransgendersAlert);

		DetailItemOne seekingMatchesOnly = new DetailItemOne();
		seekingMatchesOnly.Show_CheckBox("seekingMatchOnly",
				getString(R.string.update_seeking_matches_only), null);
		seekings.addItemToSection(seekingMatchesOnly);
		profileItems.add(seekings);

		updateInfoPanel();
		// The section is shown only after all its views are added.
		fullSection.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the panel and then adds each section's view, so calling this again never duplicates
	 * views. Each section receives the shared params map, and any section that returns a null view
	 * is left out.
	 */
	private void updateInfoPanel() {
		mInfoPanel.removeAllViews();
		for (int i = 0; i < profileItems.size(); i++) {
			final View v = profileItems.get(i).getView(this, params);
			if (v != null) {
				mInfoPanel.addView(v);
			}
		}
	}

	/**
	 * The override does not call super, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		// back is disabled on this step
	}

	/**
	 * Gives two ways out. Dismissing the alert returns focus to the About Me field so it can be
	 * filled in. Pressing skip dismisses the alert and posts params as already collected by
	 * saveProfile.
	 */
	private void showSkipAlert() {
		final SimpleAlert alert = new SimpleAlert(this, true);
		alert.setTitle(R.string.update_profile_skip_incomplete_title);
		alert.setMessage(R.string.update_profile_skip_incomplete_msg);
		alert.setButtonText(R.string.update_profile_skip_incomplete_complete);
		alert.setSkipButtonText(R.string.update_profile_skip_incomplete_skip);
		alert.show();

		// The listeners are attached right after show(). The dismiss handler casts
		// aboutMeItem.mControl to EditText, which assumes initProfileInfo has already run.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				alert.dismiss();
				((EditText) aboutMeItem.mControl).requestFocus();
			}
		});

		alert.setOnSkipListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				updateProfile();
			}
		});
	}

	/**
	 * Walks every section, then each of its DetailItems, then each DetailItemOne inside, and
	 * writes a params entry according to mType. Checkbox items give a boolean, transgender items
	 * give mValue, text items give the raw text, the age item gives ageMin and ageMax, and the
	 * interest item gives numbered interest keys. Other item types are not read here. Only after
	 * the walk does it decide between the skip alert and the update call.
	 */
	private void saveProfile(boolean isSkipping) {
		boolean aboutMeEdited = true;
		for (int i = 0; i < profileItems.size(); i++) {
			for (int j = 0; j < profileItems.get(i).items.size(); j++) {
				ProfileEditListItem.DetailItem section = profileItems.get(i).items.get(j);
				for (int k = 0; k < section.values.size(); k++) {
					DetailItemOne k_item = section.values.get(k);
					// The type checks call equals on mType, so an item with a null mType throws
					// NullPointerException.
					if (k_item.mType.equals(ProfileEditListItem.PROFILE_CHECKBOX)) {
						params.put(k_item.mParameter_name,
								((CheckBox) k_item.mControl).isChecked());
					} else {
						if (k_item.mType.equals(ProfileEditListItem.PROFILE_TRANSGENDER)) {
							params.put(k_item.mParameter_name, k_item.mValue);
						} else {
							if (k_item.mType.equals(ProfileEditListItem.PROFILE_TEXT)) {
								if (k_item.mParameter_name.equals("aboutMeText")) {
									// Whitespace-only text counts as empty, but the untrimmed text
									// is still what goes into params.
									if (((EditText) k_item.mControl).getText().toString()
											.trim().equals("")) {
										aboutMeEdited = false;
									}
								}
								params.put(k_item.mParameter_name,
										((EditText) k_item.mControl).getText().toString());
							} else {
								if (k_item.mType.equals(ProfileEditListItem.PROFILE_AGE)) {
									params.put("ageMin", k_item.mValue);
									params.put("ageMax", k_item.value);
								} else {
									if (k_item.mType
											.equals(ProfileEditListItem.PROFILE_INTEREST)) {
										// Sends at most 20 interests, keyed interest1 to
										// interest20. Keys beyond the current list size are
										// removed. If a previous save sent 5 interests and the
										// list now holds 3, then interest4 and interest5 are
										// dropped.
										for (int c = 0; c < 20; c++) {
											if (c < k_item.mList.size()) {
												params.put("interest" + (c + 1), k_item.mList.get(c));
											} else if (params.containsKey("interest" + (c + 1))) {
												params.remove("interest" + (c + 1));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The alert appears only on a plain save with empty About Me. A skip with empty About Me
		// goes straight to the update.
		if (!aboutMeEdited && !isSkipping) {
			showSkipAlert();
			return;
		}
		updateProfile();
	}

	/**
	 * Posts params. On success it moves on to the next step. On failure it shows the message that
	 * ErrorHandlingUtils builds in a SimpleAlert and stays on this screen, so the user can retry
	 * with the same params.
	 */
	private void updateProfile() {
		showProgress();
		mFullProfileService.updateProfile(this, params,
				new OasisSuccessResponseCallback<JSONObject>() {

					@Override
					public void onSuccessResponse(JSONObject obj) {
						if (isFinishing()) {
							return;
						}
						hideProgress();
						gotoNextStep();
					}
				}, new OasisErrorResponseCallback() {

					@Override
					public void onErrorResponse(OasisErrorResponse error) {
						if (isFinishing()) {
							return;
						}
						hideProgress();
						String errorMessage = ErrorHandlingUtils.getErrorUpdateProfile(
								error, JoinStep4ProfileInitActivity.this);
						SimpleAlert alert = new SimpleAlert(JoinStep4ProfileInitActivity.this);
						alert.setMessage(errorMessage);
						alert.setButtonText(R.string.ok_button);
						alert.show();
					}

					@Override
					public boolean hasMyOwnPopUp() {
						return true;
					}
				});
	}

	/**
	 * Calls start(false) on LoginAccountManager to continue after sign-up. This activity does not
	 * finish itself here.
	 */
	private void gotoNextStep() {
		LoginAccountManager.getInstance(this).start(false);
	}

	/**
	 * Copies the array into a list, skipping any element that is not a JSON object, and sorts it
	 * by numeric id in ascending order. An id that is not numeric makes parseInt throw
	 * NumberFormatException, which this method does not catch.
	 */
	private ArrayList<JSONObject> sortJson(JSONArray jsonArray) {
		ArrayList<JSONObject> dataStorage = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				dataStorage.add(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Collections.sort(dataStorage, new Comparator<JSONObject>() {

			// Equal ids return -1 rather than 0. A key that is missing from either object returns
			// 0.
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				try {
					return Integer.parseInt(lhs.getString("id")) > Integer.parseInt(rhs
							.getString("id")) ? 1 : -1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return 0;
			}
		});
		return dataStorage;
	}

	/**
	 * Returning false keeps the home key out of this screen.
	 */
	@Override
	protected boolean hasHomeKey() {
		return false;
	}

	/**
	 * Any exception from dismiss is swallowed, for example when the window is already gone. The
	 * field is not cleared, because showProgress decides what to do from isShowing.
	 */
	@Override
	public synchronized void hideProgress() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void showProgress() {
		// A dialog that is already showing is reused, so overlapping calls do not stack dialogs.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			return;
		}

		mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		// Not cancelable, so the spinner stays until hideProgress runs.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}
}
