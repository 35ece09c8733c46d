/*
 * Lets the user pick a location by country and then, depending on the country, a region or a
 * place, and either saves it to the server or hands it back to the join flow. The chosen country
 * id comes in through the arguments and preselects the country spinner. A user change of country
 * calls checkLocation, whose response sets countryDepthTypeId. refreshViewByCountry then shows one
 * of three things: a region spinner for depth 3, a postcode search for depth 2 (findClicked leads
 * to showLocationLists or showTrySkipAlert), or nothing more for depth 1. mSelCountryPosition,
 * countryDepthTypeId and selLocationItem are shared across these callbacks. The Done button stays
 * disabled until one of those paths finishes a choice.
 */
package com.lannorio.android.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.activities.adapter.LocationAdapter;
import com.lannorio.android.activities.adapter.LocationItem;
import com.lannorio.android.activities.membership.JoinStep2Activity;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.signup.LocationCheck;
import com.lannorio.android.models.signup.Place;
import com.lannorio.android.models.signup.Region;
import com.lannorio.android.services.SignUpService;
import com.lannorio.android.updateprofile.EditProfileFragment;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.NoDefaultSpinner;
import com.lannorio.android.widgets.SimpleAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Arguments must be set before onCreate: EXTRA_COUNTRY as an int, and EXTRA_USERNAME, EXTRA_REGION
 * and EXTRA_PLACE as strings. getInstance does not add them, so the caller must attach a Bundle.
 */
public class LocationFragment extends BaseFragment {

    /**
     * Argument keys. The country is read with getInt and the other three with getString.
     */
    public static final String EXTRA_COUNTRY = "oasis.com.location.country";
    public static final String EXTRA_REGION = "oasis.com.location.region";
    public static final String EXTRA_PLACE = "oasis.com.location.place";
    public static final String EXTRA_USERNAME = "oasis.com.location.username";

    private static final String TAG = LocationFragment.class.getSimpleName();
    TextView mUserName;

    EditText country;
    EditText postcode;
    EditText regionedit;

    NoDefaultSpinner spinner;
    NoDefaultSpinner region_spinner;

    TextView placeText;
    TextView regionText;

    /**
     * Both hold the values from the most recent LocationCheck response. Depth 1 needs no further
     * choice, depth 2 uses the postcode search and depth 3 uses the region list. The display type
     * only picks the search field's hint.
     */
    int placeDisplayTypeId;
    int countryDepthTypeId;

    /**
     * Runs parallel to the region spinner's items: index i holds the id of the i-th region name,
     * so a spinner position maps straight to an id.
     */
    private int[] region_ids;

    private int selRegion;

    /**
     * Ordered country ids from LookupHelper. Spinner positions index into this list, and
     * mSelCountryPosition is the current index; it stays 0 when the incoming country id is not
     * found.
     */
    private List<String> mCountryIds;

    private int mSelCountryPosition;
    /**
     * The int argument in string form so it can be compared with the string ids; for example 44
     * becomes "44", and a missing key gives getInt's default 0, which becomes "0".
     */
    String currentCountryIdStr;
    /**
     * The current region or place choice. When it is null, only the country id is sent on Done.
     */
    LocationItem selLocationItem;
    /**
     * Set from the LocationCheck response and used only when handing the choice back to
     * JoinStep2Activity.
     */
    String countryCode;

    Button mBtnFind;
    TextView mTxtDone;
    LinearLayout btn_Done;

    LinearLayout region_area;
    RelativeLayout post_find_area;
    LinearLayout region_section;

    public static LocationFragment getInstance() {return new LocationFragment();}

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here; the value is kept as a string for matching in
        // onCreateView.
        currentCountryIdStr = String.valueOf(getArguments().getInt(EXTRA_COUNTRY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile_location, null);

        // User Name
        mUserName = (TextView) view.findViewById(R.id.username_textview);
        mUserName.setText(getArguments().getString(EXTRA_USERNAME));

        // PostCode info
        postcode = (EditText)view.findViewById(R.id.et_postcode);
        post_find_area = (RelativeLayout) view.findViewById(R.id.layout_postcode);
        post_find_area.setVisibility(View.INVISIBLE);

        region_area = (LinearLayout) view.findViewById(R.id.layout_result);
        placeText = (TextView) view.findViewById(R.id.tv_place_result);
        regionText = (TextView) view.findViewById(R.id.tv_region_result);

        // Load current place
        if(getArguments().getString(EXTRA_PLACE) != null) {
            try
            {
                String plText = getArguments().getString(EXTRA_PLACE);
                placeText.setText(plText);
            }
            catch (Exception e)
            {
                placeText.setText(getArguments().getString(EXTRA_PLACE));
            }
        }
        // Load current region
        if(getArguments().getString(EXTRA_REGION) != null) {
            try
            {
                String rgText = getArguments().getString(EXTRA_REGION);
                regionText.setText(rgText);
            }
            catch (Exception e)
            {
                regionText.setText(getArguments().getString(EXTRA_REGION));
            }

        }

        region_section = (LinearLayout) view.findViewById(R.id.layout_region_section);
        regionedit = (EditText)view.findViewById(R.id.et_region);

        // The edit text serves as the visible field and only opens the hidden region spinner.
        regionedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                region_spinner.performClick();
            }
        });

        region_spinner = (NoDefaultSpinner) view.findViewById(R.id.spinner_region);
        // Stays hidden until a depth-3 country has its regions loaded.
        region_section.setVisibility(View.GONE);

        mCountryIds = LookupHelper.getCountryIds();
        Map<String, String> countryMap = LookupHelper.getCountryIdNameMap();

        // Linear scan with no break, so if an id appeared twice the last match would win; with no
        // match the position keeps its default 0.
        for(int i = 0; i < mCountryIds.size(); i++) {
            if(mCountryIds.get(i).equals(currentCountryIdStr)) {
                mSelCountryPosition = i;
            }
        }

        List<String> countryNames = new ArrayList<>();
        // Names are added in the same order as mCountryIds, so a spinner position is also an index
        // into the id list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);

        for(int i =0; i < mCountryIds.size(); i++) {
            adapter.add(countryMap.get(mCountryIds.get(i)));
        }

        spinner = (NoDefaultSpinner)view.findViewById(R.id.spinner_country);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        country = (EditText)view.findViewById(R.id.et_select_country);

        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean selectionControl = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first onItemSelected after attaching the listener comes from the spinner's
                // own initial layout or the setSelection below, not from the user; it is swallowed
                // so opening the screen does not fire a location check. With no preselection the
                // first layout still reports item 0, which is dropped the same way.
                if (selectionControl) {
                    selectionControl = false;
                    return;
                }

                mSelCountryPosition = spinner.getSelectedItemPosition();
                String str = spinner.getSelectedItem().toString();
                country.setText(str);

                checkLocation();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                country.setText("");
            }
        });

        // A match at position 0 is not set again. Either way the first selection event is
        // swallowed, so opening the screen does not call checkLocation.
        if(mSelCountryPosition != 0)
            spinner.setSelection(mSelCountryPosition);

        mBtnFind = (Button)view.findViewById(R.id.btn_find_postcode);

        mBtnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findClicked();
            }
        });

        mTxtDone = (TextView)view.findViewById(R.id.tv_done);
        btn_Done = (LinearLayout) view.findViewById(R.id.btnDone);
        btn_Done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the join flow the choice goes back to the form instead of the profile.
                if (getActivity() instanceof JoinStep2Activity) {
                    ((JoinStep2Activity) getActivity()).onLocationChosen(mCountryIds.get(mSelCountryPosition), countryCode, selLocationItem);
                    return;
                }
                // mTParams holds names, which are cleared again on error, while the map below
                // holds the ids sent to the server.
                mTParams = new HashMap<String, String>();
                mTParams.put("countryId", mCountryIds.get(mSelCountryPosition));
                if(selLocationItem != null) {
                    mTParams.put("regionName", selLocationItem.regionName);
                    mTParams.put("placeName", selLocationItem.placeName);
                } else {
                    mTParams.put("regionName", "");
                    mTParams.put("placeName", "");
                }

                Map<String, String> map = new HashMap<>();

                map.put("countryId", mCountryIds.get(mSelCountryPosition));

                // With no region or place chosen, as after a depth-1 country, only countryId is
                // sent.
                if(selLocationItem != null) {
                    map.put("regionId", selLocationItem.regionId);
                    map.put("placeId", selLocationItem.placeId);
                }

                // Both callbacks hide the progress indicator again, once the isAdded check passes.
                showProgress();
                SignUpService.get(getActivity()).updateLocation(getActivity(), map, new OasisSuccessResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {

                        // The reply can arrive after the fragment is detached, when getActivity
                        // could be null; returning early avoids touching the views or the
                        // activity.
                        if(!isAdded()){
                            return;
                        }

                        hideProgress();
                        // Pass Data for updating Edit Profile Fragment
                        if(getTargetFragment() != null && getTargetFragment() instanceof EditProfileFragment) {
                            String c = mCountryIds.get(mSelCountryPosition);
                            String r = selLocationItem != null ? selLocationItem.regionName : "";
                            String p = selLocationItem != null ? selLocationItem.placeName : "";
                            ((EditProfileFragment)getTargetFragment()).updateLocation(c, r, p);
                        }
                        // Closes this screen only after the save succeeded; on error the user
                        // stays here to retry.
                        getActivity().onBackPressed();
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse response) {
                        if(!isAdded()){
                            return;
                        }
                        mTParams.clear();
                        hideProgress();
                        SimpleAlert alert = new SimpleAlert(getActivity());
                        // The server error codes "invalid" and "location_invalid" get their own
                        // messages; any other message falls back to the generic service error
                        // text.
                        if(response.getMessage().equals("invalid")) {
                            String lTxt = "INVALID";
                            alert.setMessage(lTxt);
                        } else if(response.getMessage().equals("location_invalid")) {
                            String lTxt = "LOCATION INVALID";
                            alert.setMessage(lTxt);
                        } else {
                            alert.setMessage(R.string.service_error);
                        }
                        alert.setButtonText(R.string.ok_button);
                        alert.show();
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return true;
                    }
                });
            }
        });

        setDoneButtonEnabled(false);

        return view;
    }

    /**
     * Asks the server how deep the selected country's location data goes and refreshes the screen
     * from the answer. No error callback is passed, so a failure leaves both input areas hidden
     * and Done disabled.
     */
    protected void checkLocation() {

        // Clears the previous country's search or region widgets at once, so they cannot be used
        // while the new check is pending.
        post_find_area.setVisibility(View.INVISIBLE);
        region_section.setVisibility(View.GONE);

        setDoneButtonEnabled(false);

        SignUpService.get(getActivity()).checkLocation(getActivity(), Integer.valueOf(mCountryIds.get(mSelCountryPosition)), new OasisSuccessResponseCallback<LocationCheck>() {
            @Override
            public void onSuccessResponse(LocationCheck response) {
                if(!isAdded()){
                    return;
                }
                hideProgress();
                // Depth 0 stops here, leaving countryCode and both type ids from the previous
                // country unchanged.
                if(response.getCountryDepthTypeId() == 0)
                    return;

                countryCode = response.getCountryCode();
                countryDepthTypeId = response.getCountryDepthTypeId();
                placeDisplayTypeId = response.getPlaceDisplayTypeId();

                refreshViewByCountry();
            }
        }, null);
    }

    /**
     * Branches on countryDepthTypeId set by checkLocation; it must run after that response, never
     * before.
     */
    private void refreshViewByCountry(){
        // Depth 3 fetches the region list, and showRegionLists fills the second spinner from it.
        if(countryDepthTypeId==3) {

            showProgress();
            SignUpService.get(getActivity()).getRegions(getActivity(), Integer.valueOf(mCountryIds.get(mSelCountryPosition)), new OasisSuccessResponseCallback<List<Region>>() {
                @Override
                public void onSuccessResponse(List<Region> response) {
                    if(!isAdded()){
                        return;
                    }
                    hideProgress();
                    showRegionLists(response);
                }
            }, null);

        } else {

            region_section.setVisibility(View.GONE);

            // Depth 1 completes the choice immediately. The country name goes into the region
            // slot, the place is blank and selLocationItem is cleared so only the country is sent.
            if(countryDepthTypeId == 1) {
                setDoneButtonEnabled(true);
                String str = spinner.getSelectedItem().toString();
                placeText.setText("");
                // For depth 1 the country name is shown in the region slot and the place is blank;
                // selLocationItem is cleared so only the country is sent.
                selLocationItem = null;
                regionText.setText(str);
                post_find_area.setVisibility(View.INVISIBLE);
            } else if(countryDepthTypeId == 2) {
                // Display types 20, 21 and 22 choose the hint; any other value keeps whatever hint
                // the field already had.
                if(placeDisplayTypeId == 20) {
                    postcode.setHint(R.string.setlocation_postcode);
                    postcode.setInputType(InputType.TYPE_CLASS_TEXT);
                } else if(placeDisplayTypeId == 21) {
                    postcode.setHint(R.string.setlocation_zipcode);
                    postcode.setInputType(InputType.TYPE_CLASS_TEXT);
                } else if(placeDisplayTypeId == 22) {
                    postcode.setHint(R.string.setlocation_city);
                    postcode.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Clears the previous search term so findClicked does not run with text from
                // another country.
                postcode.setText("");
                post_find_area.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void showRegionLists(final List<Region> regionList) {
        // Posts the widget updates to the UI thread whatever thread the service callback ran on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgress();
                post_find_area.setVisibility(View.INVISIBLE);
                region_section.setVisibility(View.VISIBLE);
                regionedit.setText("");

                // Rebuilt on each load, so ids from an earlier country never pair with the new
                // names.
                region_ids = new int[regionList.size()];

                List<String> regionNames = new ArrayList<>();

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, regionNames);

                for(int i = 0; i < regionList.size(); i++) {

                    region_ids[i] = regionList.get(i).getRegionId();
                    adapter.add(regionList.get(i).getRegionName());
                }

                region_spinner.setAdapter(adapter);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Each load installs a new listener with a fresh flag, so the first selection
                // event after every region load is ignored, just as the country spinner ignores
                // its first event.
                region_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    private boolean selectionControl = true;
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(selectionControl){
                            selectionControl = false;
                            return;
                        }

                        String str = region_spinner.getSelectedItem().toString();
                        regionedit.setText(str);

                        // The argument order is placeId, regionId, placeName, regionName, as at
                        // the place dialog below. Here only the region parts are filled: with
                        // region_ids {5, 8, 13}, position 2 gives regionId "13".
                        selLocationItem = new LocationItem("" , region_ids[region_spinner.getSelectedItemPosition()] + "", "", str);
                        placeText.setText("");
                        regionText.setText(str);
                        setDoneButtonEnabled(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        regionedit.setText("");
                    }
                });
            }
        });
    }

    /**
     * Shows the search results in a dialog. Tapping a row makes that place the selection, fills
     * both result texts, enables Done and dismisses the dialog.
     */
    private void showLocationLists(final List<Place> places) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
                final AlertDialog alert = builder.create();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.alert_location_list, null);

                alert.setView(view);

                // Items are added in the same order as places, so a row position in the list is
                // also an index into places.
                LocationItem item = null;
                ArrayList<LocationItem> arr = new ArrayList<>();
                for(int i=0; i<places.size(); i++) {

                    Place p = places.get(i);
                    item = new LocationItem(p.getPlaceId(), p.getRegionId(), p.getPlaceName(), p.getRegionName());
                    arr.add(item);
                }

                // Listview
                ListView listView = (ListView) view.findViewById(R.id.listlocation);
                LocationAdapter adapter = new LocationAdapter(getActivity(), R.layout.alert_location_cell, arr);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Place p = places.get(position);

                        selLocationItem = new LocationItem(p.getPlaceId(), p.getRegionId(), p.getPlaceName(), p.getRegionName());

                        placeText.setText(p.getPlaceName());
                        regionText.setText(p.getRegionName());

                        setDoneButtonEnabled(true);
                        alert.dismiss();

                    }
                });

                // Show PopUp
                alert.show();

            }
        });
    }

    /**
     * Called by the find button. It does nothing for empty input or when the country is not depth
     * 2; otherwise it searches and shows either the result list or, for an empty result or an
     * error, the try-again alert.
     */
    public void findClicked() {

        hideKeyboard();

        if(postcode.getText().toString().compareTo("") == 0) {
            return;
        }

        String str = postcode.getText().toString();

        if(countryDepthTypeId == 2) {

            hideProgress();
            showProgress();

            SignUpService.get(getActivity()).locationSearch(getActivity(), Integer.valueOf(mCountryIds.get(mSelCountryPosition)), str, new OasisSuccessResponseCallback<List<Place>>() {
                @Override
                public void onSuccessResponse(List<Place> response) {

                    if(!isAdded()){
                        return;
                    }
                    hideProgress();

                    // An empty list and a server error both end in the same alert, so the user
                    // sees no difference between them.
                    if(response.isEmpty()) {
                        showTrySkipAlert();
                    } else {
                        showLocationLists(response);
                    }
                }
            }, new OasisErrorResponseCallback() {
                @Override
                public void onErrorResponse(OasisErrorResponse response) {
                    if(!isAdded()){
                        return;
                    }
                    hideProgress();
                    showTrySkipAlert();
                }

                @Override
                public boolean hasMyOwnPopUp() {
                    return true;
                }
            });

        }
    }

    /**
     * Tells the user the search found nothing. The "[CountryName]" placeholder in the layout's
     * text is replaced with the text of the country field, which holds the name of the last
     * country the user picked.
     */
    protected void showTrySkipAlert() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 3);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.alert_location, null);
                TextView alertTxt = (TextView) view.findViewById(R.id.alert_message);
                alertTxt.setVisibility(View.GONE);

                TextView countryTxt = (TextView)view.findViewById(R.id.alert_country);
                builder.setView(view);
                final AlertDialog alert = builder.create();

                String lTxt = countryTxt.getText().toString();

                lTxt = lTxt.replace("[CountryName]", country.getText().toString());

                countryTxt.setText(lTxt);

                // This button also clears the search field so a new term can be typed; the other
                // button only closes the dialog.
                Button btnYes = (Button) view.findViewById(R.id.btn_cancel);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Close
                        postcode.setText("");
                        alert.cancel();
                    }
                });

                Button btnNo = (Button) view.findViewById(R.id.btn_disconnect);
                btnNo.setText(getString(R.string.cancel_button));
                btnNo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Close
                        alert.cancel();
                    }
                });

                // Show PopUp
                alert.show();
            }
        });
    }
/**
 * Changes the label colour and the clickable state together. mTxtDone and btn_Done must already be
 * bound, so this only works from the end of onCreateView onward.
 */
private void setDoneButtonEnabled(boolean enabled){
        mTxtDone.setTextColor(ContextCompat.getColor(getActivity(), enabled ? R.color.oasis_white : R.color.oasis_light_cyan));
        btn_Done.setEnabled(enabled);
        }
}
