/*
 * Renders one member's mini-profile as a page in a profile carousel. The member id comes from the
 * arguments, onCreate looks it up in MatchesStore, and onCreateView fills the layout from that
 * MiniProfile. It shows status, name, gallery count, the primary photo loaded through Volley,
 * gender, age, location, distance in the current member's unit and about-me text. Tapping the
 * photo pushes a full ProfileFragment and passes on the parent carousel's action callback when the
 * parent is a ProfileCarouselFragment. If the id is not in the store, the layout is returned with
 * nothing filled in.
 */
package com.lannorio.android.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ProfileFragment;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.MatchesStore;
import com.lannorio.android.services.MiniProfileStore;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.XMPPHelper;
import com.lannorio.android.webservice.VolleyClient;

public class ProfileSwipeFragment extends OasisFragment {
    /**
     * Argument key under which newInstance stores the member id read back in onCreate.
     */
    public static final String EXTRA_SWIPE_PROFILE_ID = "com.lannorio.android.EXTRA_SWIPE_PROFILE_ID";

    private static final String TAG = ProfileSwipeFragment.class.getSimpleName();

    private ImageView mStatusImageView;
    private TextView mUsernameTextView;
    private ImageView mProfileImageView;
    private ImageView mGalleryPhotosImageView;
    private TextView mGalleryCounterTextView;
    private ImageView mGenderImageView;
    private TextView mAgeTextView;
    private TextView mLocationTextView;
    private TextView mDistanceTextView;
    private TextView mAboutMeTextView;

    private MiniProfileStore mMiniProfileStore;
    private MiniProfile mMiniProfile;

    public static ProfileSwipeFragment newInstance(String memberId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SWIPE_PROFILE_ID, memberId);

        ProfileSwipeFragment fragment = new ProfileSwipeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments to be set, as newInstance does; creating the fragment any other way
        // leaves getArguments null.
        String memberId = this.getArguments().getString(EXTRA_SWIPE_PROFILE_ID);

        // The lookup always uses MatchesStore, whatever carousel hosts this page.
        mMiniProfileStore = MatchesStore.get(this.getActivity());
        // Null when the store has no profile for this id; onCreateView then skips all binding.
        mMiniProfile = mMiniProfileStore.getMiniProfileById(memberId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_swipe, container, false);

        if (mMiniProfile != null) {
            mStatusImageView = (ImageView) view.findViewById(R.id.swipe_profile_status_image);
            mStatusImageView.setImageResource(XMPPHelper.resIdForProfileStatus(mMiniProfile.getOnlineStatus()));

            mUsernameTextView = (TextView) view.findViewById(R.id.swipe_profile_username_text_view);
            mUsernameTextView.setText(mMiniProfile.getUsername());

            mGalleryPhotosImageView = (ImageView) view.findViewById(R.id.swipe_profile_gallery_photo);
            mGalleryCounterTextView = (TextView) view.findViewById(R.id.swipe_profile_gallery_photo_counter);
            // With 3 public photos the icon shows with "3" next to it; with none both are
            // INVISIBLE, which keeps their layout space, unlike GONE.
            if (mMiniProfile.getPublicGallery().size() > 0) {
                mGalleryPhotosImageView.setVisibility(View.VISIBLE);
                mGalleryCounterTextView.setVisibility(View.VISIBLE);
                mGalleryCounterTextView.setText(String.valueOf(mMiniProfile.getPublicGallery().size()));
            } else {
                mGalleryPhotosImageView.setVisibility(View.INVISIBLE);
                mGalleryCounterTextView.setVisibility(View.INVISIBLE);
            }

            mProfileImageView = (ImageView) view.findViewById(R.id.swipe_profile_image_view);
            ImageLoader imageLoader = VolleyClient.getInstance(this.getActivity()).getImageLoader();
            // Volley can call onResponse right away from its cache and again once the network load
            // finishes.
            imageLoader.get(mMiniProfile.getPrimary().getImageURL(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // A null bitmap is skipped, and so is a response whose URL no longer matches
                    // the current primary image, so a stale load does not overwrite the photo.
                    if (imageContainer.getBitmap() != null && imageContainer.getRequestUrl().equals(mMiniProfile.getPrimary().getImageURL())) {
                        mProfileImageView.setImageBitmap(imageContainer.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Failures are only logged; the image view keeps whatever the layout shows by
                    // default.
                    Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
                }
            });
            mProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileFragment profileFragment = ProfileFragment.newInstance(mMiniProfile.getMemberId());
                    // Uses the activity's support fragment manager, so the full profile goes onto
                    // the activity-level stack, not this fragment's child manager.
                    FragmentManager fm = getParentFragment().getActivity().getSupportFragmentManager();
                    Fragment parentFragment = getParentFragment();
                    if (parentFragment != null && parentFragment instanceof ProfileCarouselFragment) {
                        ProfileCarouselFragment carouselFragment = (ProfileCarouselFragment) parentFragment;
                        // Sharing the carousel's callback lets actions taken in the full profile
                        // reach the carousel.
                        profileFragment.setProfileActionCallback(carouselFragment.getProfileActionCallback());
                    }
                    ProfileSwipeFragment.this.pushFragmentToStack(fm, profileFragment);
                }
            });

            mGenderImageView = (ImageView) view.findViewById(R.id.swipe_profile_gender);
            // Gender type 1 shows the female icon; any other value shows the male icon.
            mGenderImageView.setImageResource(mMiniProfile.getGenderTypeId() == 1 ? R.drawable.icons_female : R.drawable.icons_male);

            mAgeTextView = (TextView) view.findViewById(R.id.swipe_profile_age);
            mAgeTextView.setText(String.valueOf(mMiniProfile.getAge()));

            mLocationTextView = (TextView) view.findViewById(R.id.swipe_profile_location);
            mLocationTextView.setText(mMiniProfile.getLocation());

            mDistanceTextView = (TextView) view.findViewById(R.id.swipe_profile_distance);
            // The string "-1" marks an unknown distance and clears the text. For example "12" with
            // unit "km" shows "(12km)", with no space, and with no current member the unit is
            // empty, giving "(12)".
            if (!mMiniProfile.getStaticDistance().equals("-1")) {
                OasisSession session = OasisSession.getCurrentSession(this.getParentFragment().getActivity());
                Member member = session.getCurrentMember();
                String distanceUnit = member == null ? "" : member.getDistanceUnit();
                mDistanceTextView.setText("(" + mMiniProfile.getStaticDistance() + distanceUnit + ")");
            } else {
                mDistanceTextView.setText("");
            }


            mAboutMeTextView = (TextView) view.findViewById(R.id.swipe_profile_about_me);
            // The raw about-me text is passed through GenericHelper.getConvertedString before it
            // is shown.
            mAboutMeTextView.setText(GenericHelper.getConvertedString(mMiniProfile.getAboutMeText()));
        }

        return view;
    }

    @Override
    public String getTitle() {
        // Carousel pages have no title of their own.
        return null;
    }
}
