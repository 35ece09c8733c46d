/*
 * Shows a member's photos as a swipeable carousel, with a caption, a like count and a like button
 * for each photo. onCreate resolves the profile from FullProfileCache or from the serialized
 * arguments, and decides whether the viewer owns the gallery. onCreateView builds one flat list of
 * primary, public and private photos. The pager adapter and the overlay views both read that list
 * by position. onPageSelected keeps mCurrentIndex in step with the pager, and the like flow uses
 * that index to update the Photo at once, then reconciles it with the server reply.
 */
package com.lannorio.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ads.AdsInterstitialFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.photo.LikePhoto;
import com.lannorio.android.models.profile.Link;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts only on page selection from its own ViewPager; the scroll callbacks below are empty.
 */
public class ProfileGalleryCarouseFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private final static String TAG = ProfileGalleryCarouseFragment.class.getSimpleName();

    private final static String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    private final static String EXTRA_CAROUSEL_CURRENT_INDEX = "EXTRA_CAROUSEL_CURRENT_INDEX";
    private final static String EXTRA_CAROUSEL_CURRENT_PROFILE = "EXTRA_CAROUSEL_CURRENT_PROFILE";

    /**
     * Replaces the "[width]x[height]" placeholder in each carousel photo URL, so every page asks
     * for a 600x600 image.
     */
    private final static String GALLERY_PHOTO_SIZE = "600x600";

    /**
     * Mutually exclusive "like" and "liked" controls; onPageSelected picks one per page and the
     * like flow flips them.
     */
    private View mLikeButtonFull, mLikedButtonFull;

    private Button mSkipButton;
    private TextView mIndexTextView, mCaptionTextView, mLikesCountTextView;

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private FullProfile mFullProfile;
    /**
     * Built by setupPhotoList; its positions are the pager positions, so page i, the index label
     * and the like button all refer to mPhotoList.get(i).
     */
    private List<Photo> mPhotoList;

    /**
     * Prefixes the member id, e.g. "42" gives "PROFILE_GALLERY_FRAGMENT_TAG_42", so each member id
     * yields a distinct tag.
     */
    public static String getFragmentTag(String id) {
        return "PROFILE_GALLERY_FRAGMENT_TAG_" + id;
    }

    /**
     * Position of the visible photo: it starts at the argument index and is overwritten on every
     * page selection.
     */
    private int mCurrentIndex;
    /**
     * True when the profile belongs to the signed-in member; then both like controls stay hidden
     * on every page.
     */
    private boolean mIsMyPhotoGallery = false;
    private View adsLayout;

    /**
     * Carries only the member id, so onCreate has to find the profile in FullProfileCache.
     */
    public static ProfileGalleryCarouseFragment newInstance(int currentPhotoIndex, String memberId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CAROUSEL_CURRENT_INDEX, currentPhotoIndex);
        args.putString(EXTRA_MEMBER_ID, memberId);
        ProfileGalleryCarouseFragment fragment = new ProfileGalleryCarouseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries the whole profile, serialized, for onCreate to use when the cache lookup gives null.
     */
    public static ProfileGalleryCarouseFragment newInstance(int currentPhotoIndex, FullProfile fullProfile) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CAROUSEL_CURRENT_INDEX, currentPhotoIndex);
        args.putSerializable(EXTRA_CAROUSEL_CURRENT_PROFILE, fullProfile);
        ProfileGalleryCarouseFragment fragment = new ProfileGalleryCarouseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // extract parameters
        if (args != null) {
            mCurrentIndex = getArguments().getInt(EXTRA_CAROUSEL_CURRENT_INDEX, 0);
            String memberId = args.getString(EXTRA_MEMBER_ID);

            // The cache is tried first; when it yields null, the profile serialized by the second
            // factory is used instead.
            mFullProfile = FullProfileCache.getInstance().get(memberId);
            if(mFullProfile == null)
                mFullProfile = (FullProfile) getArguments().getSerializable(EXTRA_CAROUSEL_CURRENT_PROFILE);

            // With no signed-in member the flag keeps its default false, so the like controls are
            // shown.
            Member member = OasisSession.getCurrentSession().getCurrentMember();
            if (member != null) {
                // The member's id is converted with toString to compare it with the profile's
                // String id; equal ids mark the viewer's own gallery.
                mIsMyPhotoGallery = mFullProfile.getMemberId().equals(member.getMemberId().toString());
            }
        } else {
            mCurrentIndex = 0;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_gallery_carousel, container, false);

        mIndexTextView = (TextView) v.findViewById(R.id.gallery_photo_index);
        mCaptionTextView = (TextView) v.findViewById(R.id.gallery_photo_caption);
        mLikesCountTextView = (TextView) v.findViewById(R.id.gallery_photo_likes_count_text_view);

        mSkipButton = (Button) v.findViewById(R.id.skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward; ViewPager clamps the item to the adapter range, so on
                // the last photo the pager stays where it is.
                mViewPager.setCurrentItem(mCurrentIndex + 1);
            }
        });

        View like = v.findViewById(R.id.gallery_like_button);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLikeButtonFull.setVisibility(View.GONE);
                mLikedButtonFull.setVisibility(View.VISIBLE);

                // we will not wait for the server to refresh because we can assume that if it got to
                // this point, everything is in order. :P
                Photo photo = mPhotoList.get(mCurrentIndex);
                // The photo was taken at mCurrentIndex, which onPageSelected keeps equal to the
                // visible page; the server reply may later revert the buttons.
                likePhoto(photo);
            }
        });

        mLikeButtonFull = v.findViewById(R.id.gallery_like_button_full);
        mLikedButtonFull = v.findViewById(R.id.gallery_liked_button_full);
        adsLayout = v.findViewById(R.id.skiplayout);

        // Must run before the adapter is created, because getCount and getItem read mPhotoList.
        setupPhotoList();

        mViewPager = (ViewPager) v.findViewById(R.id.gallery_view_pager);
        // The child fragment manager binds the page fragments to this fragment's lifecycle rather
        // than the activity's.
        mPagerAdapter = new GalleryPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentIndex);
        mViewPager.setOnPageChangeListener(this);
        // Called by hand because the listener is attached only after the initial page is set,
        // so the first selection is counted exactly once.
        onPageSelected(mCurrentIndex);

        OasisApplication.trackScreen("GalleryCarousel");

        return v;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(final int i) {
        // Stored first, so the skip button and the like flow act on the page just selected.
        mCurrentIndex = i;

        //show ads
        if (!OasisSession.getCurrentSession().isFirstTimeLoadSession() && OasisSession.shouldShowAds()) {
            // The counter is static and shared, and it only counts when ads apply and this is not
            // the session's first load. Every 12th counted selection requests an interstitial:
            // going from 11 to 12 gives 12 % 12 == 0 and loads one, while 13 to 23 load none.
            SettingsHelper.sSWIPE_COUNTER++;
            if (SettingsHelper.sSWIPE_COUNTER % 12 == 0) {
                ((BaseActivity) getActivity()).loadInterstitialAds(AdsInterstitialFragment.AdsInterstitialType.GALLERY);
            }
        }

        // reset visibility
        mLikesCountTextView.setVisibility(View.VISIBLE);
        // Defaults are restored before the checks for this photo, because all pages share these
        // views and they still hold the previous photo's state.
        mLikeButtonFull.setVisibility(View.VISIBLE);
        mCaptionTextView.setVisibility(View.VISIBLE);
        adsLayout.setVisibility(View.GONE);
        // The + operators run left to right, so the index is incremented as a number before
        // concatenation: index 2 of 5 photos shows "3/5".
        mIndexTextView.setText(mCurrentIndex + 1 + "/" + mPhotoList.size());

        Photo photo = mPhotoList.get(i);
        // A caption is shown only for non-empty text, converted through GenericHelper; otherwise
        // the view is removed from the layout.
        if (photo.getMediaText() != null && photo.getMediaText().length() > 0) {
            mCaptionTextView.setText(GenericHelper.getConvertedString(photo.getMediaText()));
            mCaptionTextView.setVisibility(View.VISIBLE);
        } else {
            mCaptionTextView.setVisibility(View.GONE);
        }

        if (photo.getLikeCount() == null) {
            // INVISIBLE rather than GONE keeps the space of the count in the layout when no count
            // is known.
            mLikesCountTextView.setVisibility(View.INVISIBLE);
        } else {
            // Exactly one like uses the singular string; any other count, 0 included, replaces
            // "[qty]" in the plural string, so 7 shows "7".
            if (photo.getLikeCount() == 1) {
                mLikesCountTextView.setText(R.string.like_photo_has1);
            } else {
                String rawText = getResources().getString(R.string.like_photo_hasmany);
                mLikesCountTextView.setText(rawText.replace("[qty]", String.valueOf(photo.getLikeCount())));
            }
            mLikesCountTextView.setVisibility(View.VISIBLE);
        }

        // On the member's own gallery neither control is shown, whatever hasLiked reports.
        if (mIsMyPhotoGallery) {
            mLikeButtonFull.setVisibility(View.GONE);
            mLikedButtonFull.setVisibility(View.GONE);
        } else {
            if (photo.hasLiked()) {
                mLikeButtonFull.setVisibility(View.GONE);
                mLikedButtonFull.setVisibility(View.VISIBLE);
            } else {
                mLikeButtonFull.setVisibility(View.VISIBLE);
                mLikedButtonFull.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void setupPhotoList() {
        // A new list is built on each call, in the order primary photo, public gallery, private
        // gallery, and the pager shows them in that order.
        mPhotoList = new ArrayList<Photo>();

        // add primary photo
        if (mFullProfile.getHasPrimary()) {
            Photo photo = mFullProfile.getPrimary();
            // Pattern.quote makes the brackets literal, so the first "[width]x[height]" becomes
            // 600x600; the result is written back through setImageURL onto the Photo the profile
            // returned.
            photo.setImageURL(photo.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), GALLERY_PHOTO_SIZE));
            mPhotoList.add(photo);
        }

        // add public gallery
        if (mFullProfile.getPublicGallery().size() > 0) {
            for (Photo photo : mFullProfile.getPublicGallery()) {
                photo.setImageURL(photo.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), GALLERY_PHOTO_SIZE));
                mPhotoList.add(photo);
            }
        }

        // add private photo
        Link link = mFullProfile.getLink();
        // && binds tighter than ||, so this reads link == null || (hasPrivatePhotos && non-empty
        // private gallery). With no link the private gallery is walked whatever its size; with a
        // link its photos are added only when the link flags private photos and the gallery has
        // some.
        if (link == null || link.getHasPrivatePhotos() && mFullProfile.getPrivateGallery().size() > 0) {
            for (Photo photo : mFullProfile.getPrivateGallery()) {
                photo.setImageURL(photo.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), GALLERY_PHOTO_SIZE));
                mPhotoList.add(photo);
            }
        }
    }

    private void likePhoto(final Photo photo) {
        // The request names the profile's member and the photo's media id; both callbacks check
        // isAdded before touching views or resources.
        FullProfileService.getInstance().likePhoto(getActivity(), mFullProfile.getMemberId(), photo.getMemberMediaId(), new OasisSuccessResponseCallback<LikePhoto>() {
            @Override
            public void onSuccessResponse(LikePhoto response) {
                if (isAdded()) {
                    photo.setLiked(true);
                    // The server's updated count replaces the local one, so the Photo stays
                    // accurate even if the user has already swiped away.
                    photo.setLikeCount(response.getUpdatedCount());
                    // An identity check: if another page is now visible, the shared count view
                    // belongs to that photo, so only the model is updated and onPageSelected shows
                    // the new count on return.
                    if (photo != mPhotoList.get(mCurrentIndex)) {
                        return;
                    }
                    if (photo.getLikeCount() == 1) {
                        mLikesCountTextView.setText(R.string.like_photo_has1);
                    } else {
                        String rawText = getResources().getString(R.string.like_photo_hasmany);
                        mLikesCountTextView.setText(rawText.replace("[qty]", String.valueOf(photo.getLikeCount())));
                    }
                    // A photo that had no count (its view INVISIBLE) gets the count shown now.
                    if(mLikesCountTextView.getVisibility() == View.INVISIBLE) {
                        mLikesCountTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (isAdded()) {
                    if (error != null) {
                        // For the already-liked reply the liked control stays, the Photo is marked
                        // liked and a themed dialog with no title explains it. Any other error
                        // restores the like control, and a null error changes nothing.
                        if (error.getMessage().equals("like_photo_already")) {
                            photo.setLiked(true);
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertTheme));
                            builder.setMessage(getString(R.string.like_photo_already));
                            builder.setPositiveButton(R.string.ok_button, null);
                            Dialog dialog = builder.create();
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.show();
                        } else {
                            mLikedButtonFull.setVisibility(View.GONE);
                            mLikeButtonFull.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return true;
            }

        });
    }

    /**
     * getItem creates a new ProfileGalleryPhotoFragment for each position from mPhotoList. As a
     * state adapter it may destroy off-screen pages and keep only their saved state.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {


        /**
         * Constructor of <code>FragmentStatePagerAdapter</code>
         *
         * @param fm a <code>FragmentManager</code> for interacting with fragments
         *           associated with this adapter.
         */
        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ProfileGalleryPhotoFragment.newInstance(mPhotoList.get(position));
        }

        @Override
        public int getCount() {
            return mPhotoList.size();
        }
    }
}
