/*
 * Shows the signed-in member's own profile and lets them add or change photos. onCreate takes the
 * member id from the session, and onCreateView binds the views and asks FullProfileStore for the
 * full profile. The success callback stores it in mFullProfile, and populateViewWithProfileInfo
 * then fills the header, builds the photo strip and builds the info sections, in that order. Photo
 * taps open the gallery carousel or the photo dialog. onActivityResult gets images back from the
 * camera or gallery, checks their size, and sends them to cropping or to gallery creation.
 */
package com.lannorio.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.fragments.adapters.ProfileListItem;
import com.lannorio.android.fragments.facebook.AbstractFacebookImageFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.services.FullProfileStore;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.xmpp.UserStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MyProfileFragment extends AbstractFacebookImageFragment
{
    /**
     * Request codes for choosing a new primary photo. onActivityResult sends images from these to
     * ClipPhotoFragment.
     */
    public static final int FROM_CAMERA = 4444;
    public static final int FROM_GALLERY = 3333;

    /**
     * Request codes for adding a gallery photo. onActivityResult sends images from these to
     * ProfileGalleryCreateFragment.
     */
    public static final int GALLERY_FROM_CAMERA = 6666;
    public static final int GALLERY_FROM_GALLERY = 5555;
    private static final String TAG = MyProfileFragment.class.getSimpleName();
    private ImageView mProfileImageView;
    private TextView mUsernameTextView;
    private TextView mGenderAgeTextView;
    private TextView mPlaceTextView;
    private TextView mRegionTextView;

    private LinearLayout mLinkStatusPanel;
    private LinearLayout mInfoPanel;
    /**
     * The member id as a string, set in onCreate and passed to every profile fetch.
     */
    private String mProfileId;
    /**
     * Stays null when the session has no member, and getFullProfile then does nothing.
     */
    private FullProfileStore mFullProfileStore;
    /**
     * Null until the first fetch succeeds; every draw method reads it, so they must run only after
     * onSuccessResponse.
     */
    private FullProfile mFullProfile;


    private ImageView editprofile;
    /**
     * The profile sections in display order, rebuilt by each initProfileInfo call and drawn by
     * updateInfoPanel.
     */
    private ArrayList<ProfileListItem> profileItems;

    private ImageView mUserStatus;
    private ImageView mMemberShip;

    /**
     * Lookup types for which key "1" is shown as a real value; for every other type,
     * getValueFromLookup shows key "1" as blank.
     */
    private Set<String> meaningfulOnes = new HashSet<String>() {{
        add("SpokenLanguageType");
        add("RelationshipType");
        add("StarSignType");
        add("Country");
        add("SeekingRange");
        add("MemberComplaintType");
        add("CancelationReason");
    }};

    LinearLayout mScrollPhotos;
    LinearLayout photoArea;

    /**
     * Thumbnail size, passed through GenericHelper.dp2Pixel in drawPhotos; imageHeight is not read
     * in this class.
     */
    int imageWidth = 80;
    int imageHeight = 80;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The profile can only be built when the session has a member with an id; otherwise the
        // user is logged out if the fragment is attached.
        Member currentMember = OasisSession.getCurrentSession(getActivity()).getCurrentMember();

        if (currentMember != null && currentMember.getMemberId() != null)
        {
            // Concatenating with "" turns the numeric id into the string key that
            // fetchFullProfileById takes.
            String token = currentMember.getMemberId() + "";
            mProfileId = token;

            mFullProfileStore = FullProfileStore.get(getActivity());
        }
        else
        {
            if ( isAdded() )
            {
                ((MainActivity)getActivity()).logout();
            }
        }
    }


    @Override
    public String getTitle()
    {
        return this.getString(R.string.profile_myprofile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Calls the superclass first, since it may rely on its own view setup before this fragment
        // inflates its layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        mProfileImageView = (ImageView) v.findViewById(R.id.thumb_imageview);

        mUsernameTextView = (TextView) v.findViewById(R.id.username_textview);
        mGenderAgeTextView = (TextView) v.findViewById(R.id.genderAge_textview);
        mPlaceTextView = (TextView) v.findViewById(R.id.place_textview);
        mRegionTextView = (TextView) v.findViewById(R.id.region_textview);

        mLinkStatusPanel = (LinearLayout) v.findViewById(R.id.my_profile_link_status_panel);
        mInfoPanel = (LinearLayout) v.findViewById(R.id.infoPanel);

        mScrollPhotos = (LinearLayout) v.findViewById(R.id.scrollPhotos);
        photoArea = (LinearLayout) v.findViewById(R.id.photoArea);

        mUserStatus = (ImageView) v.findViewById(R.id.icon_presence_status);
        editprofile = (ImageView) v.findViewById(R.id.editprofile);

        mMemberShip = (ImageView) v.findViewById(R.id.membership);


        editprofile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getActivity()).gotoEditProfile();
            }
        });

        // A fetch is started on every view creation, so coming back from the back stack reloads
        // the profile. The result arrives later in the success callback, not here.
        getFullProfile(mProfileId);


        // Without this, onPrepareOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);


        return v;
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Chat actions are hidden here and the profile item is shown; the item is looked up first
        // because the menu may not contain it.
        menu.setGroupVisible(R.id.group_chat,false);


        MenuItem editprofile =  menu.findItem(R.id.icon_profile);

        if (editprofile != null)
            editprofile.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Rebuilds the horizontal strip: one tappable thumbnail for each public photo, then a single
     * cell holding the private photo count. Each thumbnail opens the carousel at its own index.
     */
    private void drawPhotos()
    {
        // Clears old cells so that a refetch after "update" does not add to the strip twice.
        mScrollPhotos.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        int count = 0;
        // The square pixel size used both for the cell layout and for the width and height placed
        // in the image URL.
        final int w = (int) GenericHelper.dp2Pixel(imageWidth);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
        // This margin is in raw pixels, not passed through dp2Pixel.
        params.leftMargin = 10;

        int selPos;
        // The carousel puts the primary photo at index 0, so gallery indexes are shifted by one
        // when it exists. For example, with a primary and 3 public photos, the thumbnails open
        // indexes 1, 2 and 3, and the private cell opens 4.
        if (mFullProfile.getHasPrimary())
        {
            selPos = 1;
        }
        else
        {
            selPos = 0;
        }

        if (mFullProfile.getPublicGallery() != null && mFullProfile.getPublicGallery().size() > 0)
        {
            count += mFullProfile.getPublicGallery().size();

            for (int i = 0; i < mFullProfile.getPublicGallery().size(); i++)
            {
                View cellView = inflater.inflate(R.layout.subview_profile_cell, null);

                RelativeLayout cellLayout = (RelativeLayout)cellView.findViewById(R.id.cell_layout);
                cellLayout.setLayoutParams(params);

                final ImageView profileImageView = (ImageView) cellView.findViewById(R.id.profile_imagebutton);

                // A final copy of the index for this loop pass, so each click listener keeps its
                // own value.
                final int selPhoto = selPos + i;
                profileImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ProfileGalleryCarouseFragment fragment = ProfileGalleryCarouseFragment.newInstance(selPhoto, mFullProfile);
                        pushFragmentToStack(fragment);
                    }
                });


                ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();

                // The photo URL is a template whose "[width]" and "[height]" parts are both
                // replaced by w. If w is 160, for example, "[width]x[height]" becomes "160x160".
                String imgURL = ((Photo) mFullProfile.getPublicGallery().get(i)).getImageURL().replace("[width]", "" + w).replace("[height]", "" + w);

                imageLoader.get(imgURL, new ImageLoader.ImageListener()
                {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b)
                    {
                        // The listener can be called with no bitmap yet, so only a real bitmap
                        // replaces the current image.
                        if ( imageContainer.getBitmap() != null)
                        {
                            profileImageView.setImageBitmap(imageContainer.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
                    }
                });

                mScrollPhotos.addView(cellView);
            }
        }

        if (mFullProfile.getPrivateGallery() != null && mFullProfile.getPrivateGallery().size() > 0)
        {
            count += mFullProfile.getPrivateGallery().size();

            // Private photos are not shown one by one; a single cell shows their count and opens
            // the carousel at the first index after the public photos.
            View cellView = inflater.inflate(R.layout.subview_profile_private_cell, null);
            final int selPhoto = selPos + mFullProfile.getPublicGallery().size();

            cellView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ProfileGalleryCarouseFragment fragment = ProfileGalleryCarouseFragment.newInstance(selPhoto, mFullProfile);
                    pushFragmentToStack(fragment);
                }
            });

            RelativeLayout cellLayout = (RelativeLayout)cellView.findViewById(R.id.cell_layout);

            cellLayout.setLayoutParams(params);

            TextView countText = (TextView) cellView.findViewById(R.id.countText);

            countText.setText("" + mFullProfile.getPrivateGallery().size());

            mScrollPhotos.addView(cellView);
        }

        // Hides the photo area when neither gallery has any entries.
        if (count == 0)
        {
            photoArea.setVisibility(View.GONE);
        }
    }



    @Override
    public void onResume()
    {
        // mTParams holds one-shot instructions from whoever opened this fragment. "showDialog"
        // opens the photo chooser and "update" refetches the profile.
        if (mTParams != null)
        {
            if (mTParams.containsKey("showDialog"))
            {
                showPhotoDialog();
            }

            if (mTParams.containsKey("update"))
            {
                getFullProfile(mProfileId);
            }

            // Cleared after use so that a later resume does not show the dialog again or refetch
            // again.
            mTParams = null;
        }
        super.onResume();
    }

    /**
     * Builds the five info sections from mFullProfile in display order, then hands them to
     * updateInfoPanel. Most values are ids turned into text through LookupHelper.
     */
    private void initProfileInfo()
    {
        int i;
        String spokenLang = "";
        // Joins the spoken languages with newlines, with no leading newline. For example, two
        // languages give "A\nB". The same text is used under identity and, when enabled, under
        // seeking.
        for (i = 0 ; i< mFullProfile.getSpecifics().getSpokenLanguages().size(); i++)
        {
            if ( i > 0)
                spokenLang += "\n";

            spokenLang += getValueFromLookup("SpokenLanguageType", (String) mFullProfile.getSpecifics().getSpokenLanguages().get(i));
        }

        profileItems = new ArrayList<>();

        // About Me
        ProfileListItem aboutMe = new ProfileListItem();
        aboutMe.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_aboutme));
        aboutMe.addNew(ProfileListItem.PROFILE_STRING, GenericHelper.getConvertedString(mFullProfile.getAboutMeText()));

        profileItems.add(aboutMe);

        // My identity
        ProfileListItem myi = new ProfileListItem();
        myi.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_myidentity));
        // An empty PROFILE_PAIR entry is added first so that the addOneToExisting calls after it
        // have a pair entry to attach their label/value rows to.
        myi.addNew(ProfileListItem.PROFILE_PAIR, "");
        myi.addOneToExisting(getString(R.string.update_profile_relationship_status), getValueFromLookup("MaritalStatusType", mFullProfile.getSpecifics().getMaritalStatusTypeId()));
        // Nationality uses the lookup without the "1" filtering, so key "1" is still shown as text
        // here.
        myi.addOneToExisting(getString(R.string.update_profile_nationality), getValueNotSkipFromLookup("NationalityType", mFullProfile.getSpecifics().getNationalityTypeId()));

        myi.addOneToExisting(getString(R.string.update_seeking_languages), spokenLang);

        profileItems.add(myi);

        ProfileListItem mya = new ProfileListItem();
        mya.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_myappearance));
        mya.addNew(ProfileListItem.PROFILE_PAIR, "");
        mya.addOneToExisting(getString(R.string.update_profile_height), getValueFromLookup("HeightType", mFullProfile.getSpecifics().getHeightTypeId()));
        mya.addOneToExisting(getString(R.string.update_profile_body_type), getValueFromLookup("BodyType", mFullProfile.getSpecifics().getBodyTypeId()));
        mya.addOneToExisting(getString(R.string.update_profile_ethnicity), getValueFromLookup("EthnicityType", mFullProfile.getSpecifics().getEthnicityTypeId()));
        mya.addOneToExisting(getString(R.string.update_profile_eye_colour), getValueFromLookup("EyesType", mFullProfile.getSpecifics().getEyeTypeId()));
        mya.addOneToExisting(getString(R.string.update_profile_hair_colour), getValueFromLookup("HairType", mFullProfile.getSpecifics().getHairTypeId()));

        profileItems.add(mya);

        ProfileListItem myl = new ProfileListItem();
        myl.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_mylifestyle));
        myl.addNew(ProfileListItem.PROFILE_PAIR, "");
        // Intent is read from the profile itself rather than from getSpecifics, and is turned into
        // a string because the lookup takes string keys.
        myl.addOneToExisting(getString(R.string.update_seeking_intent), getValueFromLookup("IntentType", String.valueOf(mFullProfile.getIntentTypeId())));
        myl.addOneToExisting(getString(R.string.update_profile_marriage), getValueFromLookup("MarriageViews", mFullProfile.getSpecifics().getMarriageViewTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_romance), getValueFromLookup("Romance", mFullProfile.getSpecifics().getRomanceTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_sports), getValueFromLookup("SportsPractise", mFullProfile.getSpecifics().getSportsPracticeTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_occupation), getValueFromLookup("OccupationType", mFullProfile.getSpecifics().getOccupationTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_education_level), getValueFromLookup("EducationLevel", mFullProfile.getSpecifics().getEducationLevelId()));
        myl.addOneToExisting(getString(R.string.update_profile_drinking_habits), getValueFromLookup("DrinkType", mFullProfile.getSpecifics().getDrinkTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_smoking_habits), getValueFromLookup("SmokeType", mFullProfile.getSpecifics().getSmokeTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_food_preference), getValueFromLookup("FoodType", mFullProfile.getSpecifics().getFoodTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_have_children), getValueFromLookup("ChildHaveType", mFullProfile.getSpecifics().getChildHaveTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_want_children), getValueFromLookup("ChildWantType", mFullProfile.getSpecifics().getChildWantTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_pets), getValueFromLookup("PetHaveType", mFullProfile.getSpecifics().getPetHaveTypeId()));
        myl.addOneToExisting(getString(R.string.update_profile_religion), getValueFromLookup("ReligionType", mFullProfile.getSpecifics().getReligionTypeId()));
        myl.addOneToExisting(getString(R.string.search_zodiac), getValueFromLookup("StarSignType", mFullProfile.getSpecifics().getStarSignId()));

        profileItems.add(myl);

        // My interests
        ProfileListItem myi_ = new ProfileListItem();
        myi_.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_profile_myinterests));
        // A PROFILE_ONE entry holds single values; each interest is added with an empty label.
        myi_.addNew(ProfileListItem.PROFILE_ONE, "");

        for (i=0 ; i < mFullProfile.getInterests().size(); i++)
        {
            myi_.addOneToExisting("", (String) mFullProfile.getInterests().get(i));
        }

        profileItems.add(myi_);

        // What I'm looking for
        ProfileListItem seek = new ProfileListItem();
        seek.addNew(ProfileListItem.PROFILE_TITLE, getString(R.string.update_seeking_lookingfor));
        String seekingText = GenericHelper.getConvertedString(mFullProfile.getSeekingText());

        seek.addNew(ProfileListItem.PROFILE_STRING, seekingText);

        // The PROFILE_ITERATOR entry is added only when the seeking text has non-blank content, so
        // an empty text gets nothing between it and the pairs.
        if (seekingText != null && seekingText.trim().length() > 0)
        {
            seek.addNew(ProfileListItem.PROFILE_ITERATOR, "");
        }

        seek.addNew(ProfileListItem.PROFILE_PAIR, "");
        seek.addOneToExisting(getString(R.string.update_seeking_gender), mFullProfile.getSeekingGender());
        seek.addOneToExisting(getString(R.string.update_seeking_aged_between), mFullProfile.getAgeMin() + " " + getString(R.string.update_seeking_aged_and) + " " + mFullProfile.getAgeMax());

        // The spoken-language row is shown only when the profile asks for it.
        if ( mFullProfile.getSeekingSpokenLanguage() )
        {
            seek.addOneToExisting(getString(R.string.update_seeking_languages), spokenLang);
        }

        // The location row text depends on the seeking range type id. Ids 1 to 4 each read a
        // different source, and any other id leaves it empty.
        String strLocationValue = "";

        if (mFullProfile.getSeekingRangeTypeId().intValue() == 2)
        {
            strLocationValue = mFullProfile.getSeekingRangeDistance();
            // Values starting with "D" are looked up without their first character, in a km table
            // or a miles table chosen by the member's distance unit. For example, "D50" looks up
            // key "50". Other values are shown as they are.
            if (strLocationValue.startsWith("D"))
            {
                if(OasisSession.getCurrentSession(getActivity()).getCurrentMember().getDistanceUnit().equalsIgnoreCase("km"))
                    strLocationValue = getValueNotSkipFromLookup("SeekingRangeType", strLocationValue.substring(1));
                else
                    strLocationValue = getValueNotSkipFromLookup("SeekingRangeTypeMi", strLocationValue.substring(1));
            }
        }
        else if (mFullProfile.getSeekingRangeTypeId().intValue() == 4)
        {
            strLocationValue = mFullProfile.getRegionName();
        }
        else if (mFullProfile.getSeekingRangeTypeId().intValue() == 1)
        {
            strLocationValue = getValueNotSkipFromLookup("Country", mFullProfile.getCountryId());
        }
        else if (mFullProfile.getSeekingRangeTypeId().intValue() == 3)
        {
            // Type 3 has no value of its own, so the label for key 3 in the SeekingRange table is
            // shown.
            strLocationValue = getValueNotSkipFromLookup("SeekingRange", Integer.valueOf(3));
        }

        seek.addOneToExisting(getString(R.string.update_seeking_location), strLocationValue);

        profileItems.add(seek);

        updateInfoPanel();
    }



    /**
     * Replaces the panel's contents with each section's view. Sections whose getView returns null
     * are skipped.
     */
    private void updateInfoPanel()
    {
        mInfoPanel.removeAllViews();
        for (int i = 0 ; i < profileItems.size(); i++)
        {
            if (profileItems.get(i).getView(getActivity()) !=  null)
            {
                mInfoPanel.addView(profileItems.get(i).getView(getActivity()));
            }
        }
    }

    /**
     * Lookup that only blanks a null key; key "1" is looked up like any other. The Integer
     * overload converts the key with toString.
     */
    private String getValueNotSkipFromLookup(String type, Integer key)
    {
        return key == null ? "" : LookupHelper.getInstance(getActivity()).getValue(type, key.toString());
    }


    private String getValueNotSkipFromLookup(String type, String key)
    {
        return key == null ? "" : LookupHelper.getInstance(getActivity()).getValue(type, key);
    }


    /**
     * Lookup used for most profile fields. A null key gives "". Key "1" also gives "" unless the
     * type is in meaningfulOnes. So ("HeightType", "1") shows nothing, while ("StarSignType", "1")
     * is looked up.
     */
    private String getValueFromLookup(String type, String key)
    {
        return  key == null  ?
                "" :
                key.equals("1") && !meaningfulOnes.contains(type) ? "" : LookupHelper.getInstance(getActivity()).getValue(type, key);
    }


    @Override
    public void onDestroy()
    {
        if (mFullProfileStore != null)
        {
            // Cancels the store's outstanding requests when the fragment is destroyed. The store
            // is null when onCreate found no member.
            mFullProfileStore.cancelRequests();
        }
        super.onDestroy();
    }

    /**
     * Fetches the full profile asynchronously. On success it replaces mFullProfile and redraws
     * everything; on error it only logs the server's JSON error.
     */
    private void getFullProfile(String profileId)
    {
        if (mFullProfileStore == null)
        {
            return;
        }
        mFullProfileStore.fetchFullProfileById(profileId, new OasisSuccessResponseCallback<FullProfile>()
        {
            @Override
            public void onSuccessResponse(FullProfile payload)
            {
                mFullProfile = payload;
                populateViewWithProfileInfo();
            }
        }, new OasisErrorResponseCallback()
        {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse)
            {
                Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
            }

            @Override
            public boolean hasMyOwnPopUp()
            {
                // Returns false from the error callback's hasMyOwnPopUp.
                return false;
            }

        });
    }

    /**
     * Called from outside to update the presence icon when the member's status changes, after the
     * view has been created.
     */
    public void updateDot(UserStatus status)
    {
        mUserStatus.setImageResource(status.getResource());
    }

    private void populateViewWithProfileInfo()
    {
        // The presence icon starts from the application-wide status; updateDot changes it later.
        mUserStatus.setImageResource(OasisApplication.onlineStatus.getResource());

        // Tapping the main photo opens the carousel at index 0 when a primary photo exists,
        // matching the shift drawPhotos applies. Without a primary, tapping offers the photo
        // chooser instead.
        if (mFullProfile.getHasPrimary())
        {
            mProfileImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Go to the gallery
                    ProfileGalleryCarouseFragment fragment = ProfileGalleryCarouseFragment.newInstance(0, mFullProfile);
                    pushFragmentToStack(fragment);
                }
            });
        }
        else
        {
            mProfileImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Show pop up
                    showPhotoDialog();
                }
            });
        }

        if (mFullProfile.getHasPrimary())
        {
            ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();

            imageLoader.get(mFullProfile.getPrimary().getImageURL(), new ImageLoader.ImageListener()
            {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b)
                {
                    if ( imageContainer.getBitmap() != null)
                    {
                        mProfileImageView.setImageBitmap(imageContainer.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
                }
            });
        }
        else
        {
            // With no primary photo, a placeholder image is shown and the click listener above
            // opens the chooser.
            mProfileImageView.setImageResource(R.drawable.profile_edit);
        }

        mUsernameTextView.setText(GenericHelper.getConvertedString(mFullProfile.getUsername()));

        // Gender type id 1 shows the female label, and any other id shows the male label, followed
        // by a space and the age, e.g. id 1 and age 30 give the female label plus " 30".
        mGenderAgeTextView.setText((mFullProfile.getGenderTypeId().intValue() == 1 ? getString(R.string.profile_female) : getString(R.string.profile_male)) + " " + mFullProfile.getAge());

        mPlaceTextView.setText(GenericHelper.getConvertedString(mFullProfile.getPlaceName()));
        mRegionTextView.setText(GenericHelper.getConvertedString(mFullProfile.getRegionName()));

        populateLinkStatusMessages();

        // The membership badge is only ever made visible here.
        if ( mFullProfile.getHasMembership() ){
            mMemberShip.setVisibility(View.VISIBLE);
        }

        // Photos are drawn before the info sections; both read the same mFullProfile.
        drawPhotos();
        initProfileInfo();
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // The superclass gets the result first, before the request code is checked here.
        super.onActivityResult(requestCode, resultCode, data);

        Uri selectedImage = null;

        // Only OK results give an image. Camera codes take the URI from mCurrentPhotoPath, which
        // the camera wrote to, and gallery codes take the URI returned in the Intent.
        if (resultCode == Activity.RESULT_OK)
        {
            if ( requestCode == FROM_CAMERA || requestCode == GALLERY_FROM_CAMERA)
            {
                selectedImage = mCurrentPhotoPath;
            }
            else if ( requestCode == FROM_GALLERY || requestCode == GALLERY_FROM_GALLERY)
            {
                selectedImage = data.getData();
            }
        }

        if ( selectedImage != null )
        {
            // The decode fills outWidth and outHeight on these options. Only the bounds are
            // decoded, so no pixel data is loaded.
            BitmapFactory.Options dims = new BitmapFactory.Options();
            dims.inJustDecodeBounds = true;

            try
            {
                // The stream is opened only to read the bounds, and it is closed after the decode.
                InputStream is = getActivity().getContentResolver().openInputStream(selectedImage);
                Bitmap bmp =  BitmapFactory.decodeStream(is, null, dims);
                if (bmp != null)
                {
                    bmp.recycle();
                }
                is.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Images must be at least 360 px wide and 540 px tall. For example, a 400x500 image
            // fails on height and shows the too-small alert instead of continuing.
            if ( dims.outHeight < 540  || dims.outWidth < 360 )
            {
                SimpleAlert alert = new SimpleAlert(getActivity());
                alert.setMessage(getString(R.string.upload_photo_toosmall));
                alert.setButtonText(R.string.ok_button);
                alert.show();
            }
            else
            {
                // The request code pair decides the next step: a new primary photo goes to
                // cropping, and a gallery photo goes to the create screen.
                if (requestCode == FROM_CAMERA || requestCode == FROM_GALLERY)
                {
                    StartCroppingPhoto(selectedImage);
                }
                else if (requestCode == GALLERY_FROM_CAMERA || requestCode == GALLERY_FROM_GALLERY)
                {
                    // The second argument is the current total of private and public photos, e.g.
                    // 2 private plus 3 public gives 5.
                    ProfileGalleryCreateFragment profileGalleryCreateFragment = ProfileGalleryCreateFragment.newInstance(
                            selectedImage,
                            mFullProfile.getPrivateGallery().size() + mFullProfile.getPublicGallery().size());

                    pushFragmentToStack(profileGalleryCreateFragment);
                }
            }

        }
    }

    /**
     * Opens the crop screen for the chosen image URI by pushing it onto the fragment stack.
     */
    public void StartCroppingPhoto(Uri fileUri)
    {
        ClipPhotoFragment clipPhotoFragment = ClipPhotoFragment.newInstance(fileUri);
        pushFragmentToStack(clipPhotoFragment);
    }

    private void showPhotoDialog()
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back button close the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        ProfilePhotoDialogFragment newFragment = ProfilePhotoDialogFragment.newInstance(false, false);

        // Making this fragment the target lets the dialog report back to it using request code
        // 1001.
        newFragment.setTargetFragment(this, 1001);
        newFragment.show(ft, "dialog");
    }

    private void populateLinkStatusMessages()
    {
        // getActivity returns null once the fragment is detached, and a profile response can
        // arrive after that, so nothing is drawn without a context.
        Context myContext = getActivity();

        if (myContext != null)
        {
            // Clears earlier messages so that repeated loads do not stack duplicate status lines.
            mLinkStatusPanel.removeAllViewsInLayout();

            // A hidden profile gets a notice with a pink background and light blue text.
            if (mFullProfile.getHidden())
            {
                TextView hiddenTextView = instantiateStatusTextView(myContext, R.string.profile_message_profilehidden, getResources().getColor(R.color.oasis_pink), getResources().getColor(R.color.oasis_title_light_blue));
                mLinkStatusPanel.addView(hiddenTextView);
            }
        }
    }

    /**
     * Builds one full-width status line. The padding values are raw pixels, and the height wraps
     * the text.
     */
    private TextView instantiateStatusTextView(Context context, int strResId, int backgroundColor, int textColor)
    {
        TextView textView = new TextView(context);
        textView.setText(strResId);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.LEFT);

        textView.setPadding(10, 5, 10, 5);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);

        return textView;
    }
}
