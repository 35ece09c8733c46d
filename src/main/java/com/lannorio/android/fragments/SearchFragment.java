/*
 * Builds a search-criteria form for the signed-in member and runs a search with it. onCreateView
 * wires the Save button, then fetches the member's full profile. Only when the fetch succeeds does
 * initProfileInfo build two sections of DetailItemOne rows, a basic one and an expandable advanced
 * one. updateInfoPanel then renders them, building each section's view against the shared params
 * map. Save copies the age row's bounds into params, sends the map to SearchStore.Search, and
 * opens either a result or an empty-result fragment. Clear empties params and re-renders, so Save
 * and Clear depend on the profile having loaded first.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.adapters.DetailItemOne;
import com.lannorio.android.fragments.adapters.ProfileEditListItem;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.FullProfileStore;
import com.lannorio.android.services.SearchStore;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends OasisFragment {

    /**
     * Tag for the error log written when the profile fetch fails.
     */
    private final static String TAG = SearchFragment.class.getSimpleName();
    private Button save, clear;
    /**
     * Sections in display order: index 0 is the basic section, which updateRegionView re-renders
     * on its own, and index 1 is the advanced section.
     */
    private ArrayList<ProfileEditListItem> profileItems;
    private LinearLayout mInfoPanel;
    private View buttonsView;
    /**
     * The current member's id as a string, taken from the session and passed to
     * fetchFullProfileById.
     */
    private String mProfileId;
    /**
     * Passed to the advanced section's constructor; nothing in this class changes it from true.
     */
    private boolean isExpandable = true;
    /**
     * Null until the profile fetch succeeds; initProfileInfo and the Save handler both read it.
     */
    private FullProfile mFullProfile;
    private FullProfileStore mFullProfileStore;

    /**
     * Shared criteria map: every section's getView receives it, Save adds the age bounds to it,
     * Clear empties it, and Search receives it as-is.
     */
    private Map<String, Object> params = new HashMap<String, Object>();
    /**
     * The age-range row; Save reads mValue as the lower bound and value as the upper bound.
     */
    private DetailItemOne age;
    /**
     * Distance row, built in initProfileInfo and also handed to the country row so that row can
     * refer to it.
     */
    private DetailItemOne maxDistance;
    private int maxDistanceIndex;

    /**
     * Creates the fragment with no arguments; all of its state comes from the session and the
     * profile fetch.
     */
    public static SearchFragment newInstance() {
        SearchFragment f = new SearchFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, null);

        // The cast requires the host activity to be an ActionBarActivity; the title matches
        // getTitle.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.navigation_search));

        mProfileId = String.valueOf(OasisSession.getCurrentSession(getActivity()).getCurrentMember().getMemberId());
        mFullProfileStore = FullProfileStore.get(getActivity());

        mInfoPanel = (LinearLayout) v.findViewById(R.id.infoPanel);
        profileItems = new ArrayList<ProfileEditListItem>();

        buttonsView = v.findViewById(R.id.buttons);
        save = (Button) v.findViewById(R.id.save);
        clear = (Button) v.findViewById(R.id.reset);

        // Save reads the age and mFullProfile fields, which are only set after the profile fetch
        // succeeds.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchStore searchStore = SearchStore.get(getActivity());
                showProgress();
                // Example: a profile with no stored age range starts the row at 18–35, so the map
                // gets ageMin 18 and ageMax 35 unless the member changes them.
                params.put("ageMin", age.mValue);
                params.put("ageMax", age.value);
                // the distance range is dropped when searching outside the member's own country
                if (params.containsKey("countryId") && !params.get("countryId").toString().equals(mFullProfile.getCountryId().toString())) {
                    // The key stays removed from params after this search, until something puts it
                    // back.
                    params.remove("distanceRange");
                }
                // Only the size of the returned id list is checked here; the ids themselves are
                // not passed to the next fragment.
                searchStore.Search(params, new OasisSuccessResponseCallback<List<String>>() {
                    @Override
                    public void onSuccessResponse(List<String> Ids) {

                        hideProgress();
                        // A null or empty list shows EmptySearchResultFragment; one or more ids
                        // shows SearchResultFragment.
                        if (!(Ids == null) && Ids.size() > 0)
                            pushFragmentToStack(SearchResultFragment.newInstance());
                        else
                            pushFragmentToStack(EmptySearchResultFragment.newInstance());
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse errorResponse) {
                        // On failure the progress indicator is hidden and the form stays as it
                        // was.
                        hideProgress();
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });
            }
        });


        // Called after the Save listener is set; the form and the Clear listener only appear when
        // this fetch returns.
        getFullProfile(mProfileId);


        return v;
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_search);
    }

    /**
     * Shows progress while loading the member's full profile; on success it stores the profile,
     * builds and renders the form, reveals the buttons and attaches Clear; on failure it logs the
     * JSON error and only hides progress.
     */
    private void getFullProfile(String profileId) {

        showProgress();

        mFullProfileStore.fetchFullProfileById(profileId, new OasisSuccessResponseCallback<FullProfile>() {
            @Override
            public void onSuccessResponse(FullProfile profile) {

                // Must be stored before initProfileInfo, which reads the profile's age range and
                // country id.
                mFullProfile = profile;

                initProfileInfo();

                // The button bar is revealed only here, so it stays hidden if the fetch fails.
                buttonsView.setVisibility(View.VISIBLE);
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing params and then rebuilding every section view renders each row
                        // against an empty map.
                        params.clear();
                        updateInfoPanel();
                    }
                });

                hideProgress();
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


    /**
     * Builds both sections from scratch and renders them. It replaces the age and distance fields
     * with new rows on each call.
     */
    private void initProfileInfo() {

        // Emptying the list first keeps a repeated call from appending duplicate sections.
        profileItems.clear();
        ProfileEditListItem one = new ProfileEditListItem(getActivity(), "");
        DetailItemOne itemOne;

        age = new DetailItemOne();
        // Missing profile bounds fall back to 18 for the minimum and 35 for the maximum.
        age.Show_AgeBetween(getResources().getText(R.string.update_seeking_aged_between).toString(), mFullProfile.getAgeMin()==null?18:mFullProfile.getAgeMin(), mFullProfile.getAgeMax()==null?35:mFullProfile.getAgeMax());
        one.addItemToSection(age);

        // Unlike the other rows, the region row is built with a reference to this fragment. It
        // starts with no options, since its keys and values are null.
        DetailItemOne regionItem = new DetailItemOne(this);
        regionItem.Show_ListWithArray("regionId", getString(R.string.search_region), null, null, "");
        ArrayList<String> keysForRange = new ArrayList<String>();
        ArrayList<String> valuesForRange = new ArrayList<String>();
        // Distance choices come from the sorted SeekingRangeType lookup, with an "any" entry keyed
        // "0" in front. Example: two lookup entries give the keys "0", id1, id2, and the labels
        // are "any" followed by each entry's first "parts" element.
        ArrayList<JSONObject> array = GenericHelper.sortJson(LookupHelper.getInstance(getActivity()).getArray("SeekingRangeType"));
        keysForRange.add("0");
        valuesForRange.add(getString(R.string.search_any));
        try {
            for (int i = 0; i < array.size(); i++) {
                keysForRange.add(array.get(i).getString("id"));
                valuesForRange.add(array.get(i).getJSONArray("parts").get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        maxDistance = new DetailItemOne();
        maxDistance.Show_ListWithArray("distanceRange", getString(R.string.update_seeking_location), keysForRange, valuesForRange, null);
        itemOne = new DetailItemOne();
        // The country row starts on the profile's own country and receives the region and distance
        // rows it relates to.
        itemOne.Show_Country_List_With_Region("countryId", getString(R.string.search_country), "Country", String.valueOf(mFullProfile.getCountryId()), regionItem, maxDistance);
        // Added in the order country, region, distance, then the three checkbox filters.
        one.addItemToSection(itemOne);
        one.addItemToSection(regionItem);
        one.addItemToSection(maxDistance);

        itemOne = new DetailItemOne();
        itemOne.Show_CheckBox_On_left("hasPrimary", getString(R.string.search_filters_profile_photo), null);
        one.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.Show_CheckBox_On_left("onlineNow", getString(R.string.search_filters_online), null);
        one.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.Show_CheckBox_On_left("twoWayMatch", getString(R.string.search_filters_twoway), null);
        one.addItemToSection(itemOne);

        // The basic section becomes index 0 of profileItems.
        profileItems.add(one);

        // The advanced section is named "advancedcriteria" and built expandable; it opens with a
        // title row.
        ProfileEditListItem  two = new ProfileEditListItem(getActivity(), "advancedcriteria", isExpandable);

        itemOne = new DetailItemOne();
        itemOne.Show_Title(getResources().getText(R.string.search_advanced_criteria).toString());
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        // Each advanced list row is flagged multi-select before its options are loaded from the
        // named lookup.
        itemOne.setIsMultiple(true);
        itemOne.Show_List("relationshipStatusTypes", getString(R.string.update_profile_relationship_status), "MaritalStatusType", "");
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        // The (String) cast fixes the null argument's type for overload resolution.
        itemOne.Show_List("intentTypes", getString(R.string.update_seeking_intent), "IntentType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("nationalityTypes", getString(R.string.update_profile_nationality), "NationalityType", "");
        two.addItemToSection(itemOne);

        ArrayList<String> spokenLangArr = new ArrayList<String>();
        ArrayList<String> spokenLangIdArr = new ArrayList<String>();
        // Spoken languages are taken in lookup order without sorting, and have no "any" entry.
        JSONArray jsonArray = LookupHelper.getInstance(getActivity()).getArray("SpokenLanguageType");
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                String cId = jo.getString("id");
                // Ids and labels are appended together, so the same index in both lists refers to
                // the same language.
                String cName = jo.getJSONArray("parts").getString(0);
                spokenLangIdArr.add(cId);
                spokenLangArr.add(cName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_ListWithArray("spokenLanguages", getString(R.string.update_seeking_languages), spokenLangIdArr, spokenLangArr, null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("heightTypes", getString(R.string.update_profile_height), "HeightType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("bodyTypes", getString(R.string.update_profile_body_type), "BodyType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("ethnicityTypes", getString(R.string.update_profile_ethnicity), "EthnicityType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("hairTypes", getString(R.string.update_profile_hair_colour), "HairType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("eyeColorTypes", getString(R.string.update_profile_eye_colour), "EyesType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("marriageViewTypes", getString(R.string.update_profile_marriage), "MarriageViews", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("romanceTypes", getString(R.string.update_profile_romance), "Romance", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("sportsPracticeTypes", getString(R.string.update_profile_sports), "SportsPractise", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("occupationTypes", getString(R.string.update_profile_occupation), "OccupationType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("educationLevels", getString(R.string.update_profile_education_level), "EducationLevel", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("drinkingTypes", getString(R.string.update_profile_drinking_habits), "DrinkType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("smokeTypes", getString(R.string.update_profile_smoking_habits), "SmokeType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("foodTypes", getString(R.string.update_profile_food_preference), "FoodType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("haveChildrenTypes", getString(R.string.update_profile_have_children), "ChildHaveType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("wantChildrenTypes", getString(R.string.update_profile_want_children), "ChildWantType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("petHaveTypes", getString(R.string.update_profile_pets), "PetHaveType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("religionTypes", getString(R.string.update_profile_religion), "ReligionType", (String)null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.setIsMultiple(true);
        itemOne.Show_List("starSigns", getString(R.string.search_zodiac), "StarSignType", "");
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        // A literal "Filters" heading, not a string resource, that precedes the two exclusion
        // checkboxes.
        itemOne.Show_Title("Filters", false);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.Show_CheckBox_On_left("excludeMyLinks", getString(R.string.search_criteria_filter_previous_contacts), null);
        two.addItemToSection(itemOne);

        itemOne = new DetailItemOne();
        itemOne.Show_CheckBox_On_left("isNonTransgender", getString(R.string.search_criteria_filter_transgenders), null);
        two.addItemToSection(itemOne);

        // The advanced section becomes index 1 of profileItems.
        profileItems.add(two);

        updateInfoPanel();
    }

    /**
     * Rebuilds only the basic section's view against the current params and swaps it into panel
     * slot 0. This relies on the basic section's view sitting first in the panel, which
     * updateInfoPanel arranges when that view is not null.
     */
    public void updateRegionView() {

        View mAddView = profileItems.get(0).getView(getActivity(), params);
        mInfoPanel.removeViewAt(0);
        mInfoPanel.addView(mAddView, 0);
    }

    private void updateInfoPanel() {

        // Removes every child before re-adding, so repeated calls do not stack copies.
        mInfoPanel.removeAllViews();

        for (int i = 0; i < profileItems.size(); i++) {
            View mAddView = profileItems.get(i).getView(getActivity(), params);
            // Sections that return a null view are skipped, so a panel index can differ from its
            // profileItems index.
            if (mAddView != null) {
                mInfoPanel.addView(mAddView);
            }
        }
    }
}
