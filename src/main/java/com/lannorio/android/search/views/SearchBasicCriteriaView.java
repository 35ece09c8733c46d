/*
 * Builds a search-criteria form with an age range, country, region, a distance range and three
 * checkboxes, and turns the user's choices into request parameters. All constructors inflate the
 * layout and bind the child views. setup then loads defaults from the search settings, the
 * session's country and the profile. updateCountry runs once at the end of setup and again
 * whenever the country changes; it asks the sign-up service how deep that country's location data
 * goes and shows either the region picker or the distance picker. getChangedParams reads the
 * current state, so it is only meaningful after setup.
 */
package com.lannorio.android.search.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.signup.LocationCheck;
import com.lannorio.android.models.signup.Region;
import com.lannorio.android.services.SignUpService;
import com.lannorio.android.updateprofile.views.utils.AgesChoiceListEditItem;
import com.lannorio.android.updateprofile.views.utils.SingleChoiceArrayListEditItem;
import com.lannorio.android.updateprofile.views.utils.SingleChoiceListEditItem;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBasicCriteriaView extends LinearLayout {

    private AgesChoiceListEditItem mViewSeekingAge;
    private SingleChoiceListEditItem mViewCountry;
    private SingleChoiceListEditItem mViewRegion;
    private SingleChoiceArrayListEditItem mViewSeekingLocation;
    private CheckBox mCheckBoxWithProfilePhoto;
    private CheckBox mCheckBoxOnlineNow;
    private CheckBox mCheckBoxTwoWayMatches;

    public SearchBasicCriteriaView(Context context) {
        super(context);
        init();
    }

    public SearchBasicCriteriaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchBasicCriteriaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this. The layout is inflated with attachToRoot set to true, so
     * the child views become children of this LinearLayout and findViewById can find them. Each
     * cast assumes the layout declares exactly these view types.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_search_basic, this, true);
        mViewSeekingAge = (AgesChoiceListEditItem) findViewById(R.id.view_search_age);
        mViewCountry = (SingleChoiceListEditItem) findViewById(R.id.view_search_countries);
        mViewRegion = (SingleChoiceListEditItem) findViewById(R.id.view_search_region);
        mViewSeekingLocation = (SingleChoiceArrayListEditItem) findViewById(R.id.view_search_location);
        mCheckBoxWithProfilePhoto = (CheckBox) findViewById(R.id.cb_with_profile_photo);
        mCheckBoxOnlineNow = (CheckBox) findViewById(R.id.cb_online_now);
        mCheckBoxTwoWayMatches = (CheckBox) findViewById(R.id.cb_two_way_matches);
    }

    /**
     * Clears each item's changed flag and then fills it with defaults. The age bounds come from
     * the SearchHelper singleton and are cast to int, so both stored values must be numeric.
     */
    public void setup(FullProfile profile){
        // Age
        mViewSeekingAge.resetChanged();
        mViewSeekingAge
                .setContent((int)SearchHelper.getInstance().get(SearchHelper.MIN_AGE_FIELD), (int) SearchHelper.getInstance().get(SearchHelper.MAX_AGE_FIELD));
        // Location/Country
        mViewCountry.resetChanged();
        mViewCountry.setParamKey("countryId", true);
        // The label is looked up by the session country id converted to a String. The id itself is
        // stored separately as the value, and getChangedParams sends that id rather than the
        // label.
        mViewCountry.setContent(LookupHelper.getCountryIdNameMap().get(String.valueOf(OasisSession.getCurrentSession().getCountryId())));
        mViewCountry.setValue(String.valueOf(OasisSession.getCurrentSession().getCountryId()));
        mViewCountry.setKeysAndNames(LookupHelper.getCountryIds(), LookupHelper.getCountryNames());
        // Selecting another country reruns the location check, so the region and distance pickers
        // follow the new choice.
        mViewCountry.setItemChangeListener(new IChangeListener() {
            @Override
            public void onItemChanged() {
                updateCountry();
            }
        });
        mViewRegion.resetChanged();
        mViewRegion.setParamKey("regionId", true);
        // Distance range
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        List<JSONObject> locations = GenericHelper.sortJson(LookupHelper.getInstance().getArray("SeekingRangeType"));
        keys.add("0");
        values.add(getContext().getString(R.string.search_any));
        // A JSONException stops the loop. The options added before the failure are kept and the
        // rest are skipped.
        try {
            for (int i = 0; i< locations.size(); i++){
                keys.add(locations.get(i).getString("id"));
                values.add(locations.get(i).getJSONArray("parts").get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mViewSeekingLocation.resetChanged();
        mViewSeekingLocation.setParamKey("distanceRange");
        mViewSeekingLocation.setList(keys, values);
        mViewSeekingLocation.setContent(getContext().getString(R.string.search_any));
        // with photo
        mCheckBoxWithProfilePhoto.setOnCheckedChangeListener(null);
        mCheckBoxWithProfilePhoto.setChecked(false);
        // view online users
        mCheckBoxOnlineNow.setOnCheckedChangeListener(null);
        mCheckBoxOnlineNow.setChecked(false);
        // two-way matches only
        mCheckBoxTwoWayMatches.setOnCheckedChangeListener(null);
        mCheckBoxTwoWayMatches.setChecked(profile.getSeekingMatchOnly());

        // Runs once here so the region and distance pickers match the initial country before the
        // user changes anything.
        updateCountry();
    }

    /**
     * Parses the country value as an int and sends it to checkLocation; the context must be an
     * Activity. Depth type 3 loads the regions, shows the region picker and hides the distance
     * picker. Depth 1 hides both. Any other nonzero depth shows the distance picker and hides the
     * region picker. Depth 0 leaves both as they were.
     */
    private void updateCountry() {
        //check location
        SignUpService.get(getContext()).checkLocation((Activity) getContext(), Integer.parseInt(mViewCountry.getValue()), new OasisSuccessResponseCallback<LocationCheck>() {
            @Override
            public void onSuccessResponse(LocationCheck response) {
                if (response.getCountryDepthTypeId() != 0) {
                    if (response.getCountryDepthTypeId() == 3) {
                        // get regions
                        SignUpService.get(getContext()).getRegions((Activity) getContext(), Integer.parseInt(mViewCountry.getValue()), new OasisSuccessResponseCallback<List<Region>>() {
                            @Override
                            public void onSuccessResponse(List<Region> response) {
                                // Each region id becomes a String key paired with its region name,
                                // in the order the service returns them.
                                ArrayList keys = new ArrayList<>();
                                ArrayList values = new ArrayList<>();
                                for (int i = 0; i< response.size(); i++){
                                    keys.add(String.valueOf(response.get(i).getRegionId()));
                                    values.add(response.get(i).getRegionName());
                                }
                                mViewRegion.setKeysAndNames(keys, values);
                                mViewRegion.setContent(getContext().getString(R.string.search_any));
                                mViewRegion.setVisibility(VISIBLE);
                                mViewSeekingLocation.setVisibility(GONE);
                                // The distance picker is hidden here, so its changed flag is also
                                // cleared.
                                mViewSeekingLocation.resetChanged();
                            }
                        }, null);
                    } else if (response.getCountryDepthTypeId() == 1) {
                        // nothing to display in adition
                        mViewRegion.setVisibility(GONE);
                        mViewRegion.resetChanged();
                        mViewSeekingLocation.setVisibility(GONE);
                        mViewSeekingLocation.resetChanged();
                    } else {
                        // state is the lower level
                        mViewSeekingLocation.setVisibility(VISIBLE);
                        mViewRegion.setVisibility(GONE);
                        mViewRegion.resetChanged();
                    }
                }
            }
        }, null);
    }

    /**
     * Country, distance and region are added only when their pickers are not empty, each under the
     * param key set in setup. The age item adds its own map. The three checkbox booleans are
     * always added under fixed keys, whatever their state.
     */
    public Map<String, Object> getChangedParams(){
        Map<String, Object> params = new HashMap<>();
        if(!mViewCountry.isEmpty()){
            params.put(mViewCountry.getParamKey(), mViewCountry.getValue());
        }
        params.putAll(mViewSeekingAge.getChangedParams());
        if (!mViewSeekingLocation.isEmpty()){
            params.put(mViewSeekingLocation.getParamKey(), mViewSeekingLocation.getValue());
        }
        if (!mViewRegion.isEmpty()){
            params.put(mViewRegion.getParamKey(), mViewRegion.getValue());
        }
        params.put("twoWayMatch", mCheckBoxTwoWayMatches.isChecked());
        params.put("hasPrimary", mCheckBoxWithProfilePhoto.isChecked());
        params.put("onlineNow", mCheckBoxOnlineNow.isChecked());
        return params;
    }

    /**
     * Callback the country picker uses to report a new selection.
     */
    public interface IChangeListener{
        public void onItemChanged();
    }
}
