/*
 * Shows a horizontally paging carousel of full profiles, one ProfileSingleFragment per member id
 * in memberIds, starting at a given index and keyed by a path that chooses the store, the ad unit
 * and the matches-specific behaviour. After the view has been laid out it sizes the pager, fills
 * it or shows an empty overlay, and loads a banner ad when the session allows ads. Each page
 * selection updates mCurrentPosition and currentProfile, counts swipes toward an interstitial ad,
 * refreshes the likes info bar and prefetches profiles further ahead. Child pages report actions
 * back through the target-fragment callback, which updates the profile's link flags, tracks the
 * action and may advance to the next page.
 */
package com.lannorio.android.fragments.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.events.MaybeRemovedEvent;
import com.lannorio.android.fragments.ads.AdsInterstitialFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.fragments.profile.utils.ProfileActionManager;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.MiniProfile;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.services.stores.BaseStore;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.LikeSentStore;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.ProfileHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.utilities.UIHelper;
import com.lannorio.android.utilities.views.SingleProfileLikesInfoView;
import com.lannorio.android.utilities.views.TutorialView;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ProfileCarouselFragment extends BaseFragment  implements ViewPager.OnPageChangeListener , ProfileActionManager.IProfileActionListener {

    public static final String FRAGMENT_TAG                         = "FULL_PROFILE_FRAGMENT_TAG" ;
    public static final String EXTRA_CAROUSEL_CURRENT_INDEX         = "com.lannorio.android.EXTRA_CAROUSEL_CURRENT_INDEX";
    private static final String TAG                                 = "ProfileCarouselFragment";
    public static final String EXTRA_CAROUSEL_PATH                  = "com.lannorio.android.EXTRA_CAROUSEL_PATH";
    public static final String EXTRA_MEMBER_IDS                     = "com.lannorio.android.EXTRA_MEMBER_ID_LIST";

    protected int mCurrentPosition;
    protected View mEmptyView;

    private Handler                     mHandler = new Handler();
    private RelativeLayout              mAdsView;
    protected String                    mPath;
    private ViewPager                   mViewPager;
    private SingleProfileLikesInfoView  mViewProfileLikesInfo;
    private ProfileCarouseAdaptor       mPagerAdapter;
    private FullProfile                 currentProfile;
    private TutorialView                mViewTutorial;
    private AdRequest                   request;
    private AdView                      adView;
    private OasisMiniProfileFragment.MiniProfileGridCallback mMiniProfileGridCallback;
    protected List<String>              memberIds = new ArrayList<>();
    private boolean isPrefetching = false;
    private boolean mIsInitViaGrid = false;

    /**
     * memberIds must be an ArrayList at runtime because it is cast before being stored, and
     * onCreate reads it back with getStringArrayList.
     */
    public static ProfileCarouselFragment newInstance (int startIndex, String path, List<String> memberIds) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CAROUSEL_CURRENT_INDEX, startIndex);
        args.putString(EXTRA_CAROUSEL_PATH, path);
        args.putSerializable(EXTRA_MEMBER_IDS, (ArrayList)memberIds);
        ProfileCarouselFragment fragment = new ProfileCarouselFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so memberIds, mPath and
        // mCurrentPosition survive and onCreate does not run again to append the ids a second
        // time.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            // Any arguments, even a bundle without ids, mark the carousel as opened from a grid; a
            // missing id list becomes an empty one, which later leads to the empty overlay.
            mIsInitViaGrid = true;
            mCurrentPosition = getArguments().getInt(EXTRA_CAROUSEL_CURRENT_INDEX, 0);
            ArrayList<String> memberIds = getArguments().getStringArrayList(EXTRA_MEMBER_IDS);
            if (memberIds == null) memberIds = new ArrayList<>();

            this.memberIds.addAll(memberIds);
            mPath = args.getString(EXTRA_CAROUSEL_PATH);
        }

        // Inside MatchesActivity the carousel behaves as grid-opened even without arguments, so
        // generateViewByUpdatingProfile leaves the selected page to updateViewPager.
        if (getActivity() instanceof MatchesActivity)
            mIsInitViaGrid = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.fragment_profile_carousel, container, false);
        mViewPager = (ViewPager)view.findViewById(R.id.profile_view_pager);
        mViewProfileLikesInfo = (SingleProfileLikesInfoView)view.findViewById(R.id.view_likes_info);
        mViewTutorial = (TutorialView)view.findViewById(R.id.view_tutorial);
        mAdsView = (RelativeLayout)view.findViewById(R.id.adslayout);
        adView = new AdView(getActivity());
        adView.setTag("adsView");
        adView.setAdSize(AdSize.BANNER);
        // The ad unit is picked from the carousel path; the ad itself is only requested after
        // layout in onViewCreated, and only when ads are switched on.
        adView.setAdUnitId(AdHelper.getAdUnitId(getActivity(), getPath()));
        mAdsView.removeAllViews();
        mAdsView.addView(adView);
        request = AdHelper.getTempAdRequest();

        // show the tutorial if it's in Matches
        if (!TutorialView.isTutorialShown() && ProfileHelper.isMatches(getPath())) {
            mViewTutorial.show();
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // postpone services for a while, only proceed to other things once view is set
        final Handler h = getBaseActivity().getHandler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Polls every 75 ms until the view created here has been laid out with a non-zero
                // height, and stops once that view is destroyed or replaced. Page offsets and
                // image sizes below depend on measured dimensions.
                if (getView() != view)
                    return;
                // While the height is zero the same Runnable reposts itself, so this loop can run
                // many times before the body below executes once.
                if (view.getHeight() == 0) {
                    h.postDelayed(this, 75);
                    return;
                }

                // Passes this fragment to the helper, which computes the profile image height from
                // the now measured layout.
                UIHelper.getProfileImageHeight(getActivity(), ProfileCarouselFragment.this);
                int offset = UIHelper.getViewPagerOffset(getActivity());
                // Equal left and right padding lets neighbouring pages show at both sides of the
                // current one.
                mViewPager.setPadding(offset, 0, offset, 0);
                if (memberIds.isEmpty()) {
                    showEmptyView(true);
                    hideProgress();
                } else
                    generateViewByUpdatingProfile();

                // The banner is loaded only here, after layout; when ads are off the whole ad
                // container is hidden instead.
                if (OasisSession.shouldShowAds()) {
                    // If ads switch is ON
                    if (adView != null)
                        adView.loadAd(request);
                } else {
                    // If ads switch is OFF
                    mAdsView.setVisibility(View.GONE);
                }
            }

        }, 75);
    }


    @Override
    public String getTitle() {
        return getString(R.string.profile_title);
    }

    /**
     * The store is resolved from the path on every call, so it follows any change to mPath.
     */
    BaseStore getStore () {
        return ProfileHelper.getMiniProfileStoreByPath(getPath());
    }
    public String getPath() {
        return mPath;
    }

    /**
     * Builds the overlay lazily and caches it; because getEmptyText returns null here, this class
     * never gets an overlay unless a subclass supplies a text.
     */
    protected View getEmptyView () {
        if (mEmptyView == null) {
            String emptyText = getEmptyText();
            if (emptyText == null)
                return null;            //  No empty message is shown without a text

            mEmptyView = getActivity().getLayoutInflater().inflate(R.layout.overlay_view_generic_text, null);
            ((TextView)mEmptyView.findViewById(R.id.generic_overlay_text_view)).setText(emptyText);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mEmptyView.setLayoutParams(params);
        }
        return mEmptyView;
    }
    protected void showEmptyView (boolean visible) {
        if (getView() == null) return;

        RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.layoutRoot);
        View view = getEmptyView();
        if (view == null) return;

        if (visible) {
            // Removing first keeps the overlay from being added twice when it is already in the
            // layout, and re-adding it makes it the last child so it sits above the pager.
            layout.removeView(view);
            layout.addView(view);
            view.bringToFront();
        } else
            layout.removeView(view);
    }

    /**
     * Builds the adapter only when none exists (first layout, after onDestroyView, or after the
     * matches reset in onResume); otherwise it asks the existing adapter to rebuild its pages.
     */
    protected void updateViewPager () {
        if (mPagerAdapter == null) {
            mPagerAdapter = new ProfileCarouseAdaptor(getChildFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            // Removing before adding keeps this fragment registered only once as a page change
            // listener.
            mViewPager.removeOnPageChangeListener(this);
            mViewPager.addOnPageChangeListener(this);
            // Keeps two pages on each side alive, so the peeking neighbours are already built when
            // swiping.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setPageMargin(UIHelper.getProfileViewPagerGap());

            mViewPager.setCurrentItem(mCurrentPosition);
            // Selecting index 0 on a new pager does not change its current item, so the listener
            // is not called and the selection work is run by hand.
            if (mCurrentPosition == 0)
                onPageSelected(mCurrentPosition);
        } else
            mPagerAdapter.notifyDataSetChanged();
    }

    private void generateViewByUpdatingProfile() {
        updateViewPager();
        // Only carousels not opened from a grid re-apply mCurrentPosition here; grid-opened ones
        // got it when updateViewPager created the adapter.
        if (!mIsInitViaGrid) {
            mViewPager.setCurrentItem(mCurrentPosition);
            if (mCurrentPosition == 0)
                onPageSelected(mCurrentPosition);
        }
        showEmptyView(false);
        if (mMiniProfileGridCallback != null)
            mMiniProfileGridCallback.refreshDataSet();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) { }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    @Override
    public void onPageSelected(int position) {
        // position indexes memberIds, so the list must still hold that index when a page is
        // selected.
        mCurrentPosition = position;

        // Ads - it counts after viewing first profile
        if (!OasisSession.getCurrentSession().isFirstTimeLoadSession() && OasisSession.shouldShowAds()) {
            SettingsHelper.sSWIPE_COUNTER++;

            if (SettingsHelper.sSWIPE_COUNTER % AdHelper.SHOW_AD_NUM == 0) {
                ((BaseActivity) getActivity()).loadInterstitialAds(AdsInterstitialFragment.AdsInterstitialType.MATCH);
            }
        }

        // Reads only the cache, so currentProfile is null when the selected profile has not been
        // fetched yet, and then neither prefetch nor likes info update runs.
        currentProfile = FullProfileCache.getInstance().get(memberIds.get(position));

        // Tracking by Crashlytics
        CrashlyticsUtils.crashLog(memberIds.get(position) + " is selected");
        if (currentProfile == null)
            CrashlyticsUtils.crashLog(memberIds.get(position) + " is null");
        else {
            // Prefetch upcoming profiles unless a prefetch is already running
            if (!isPrefetching) {
                // Starts thirteen entries ahead, e.g. selecting position 4 prefetches from index
                // 17; isPrefetching keeps a second request from starting while one is in flight.
                fetchFullProfilesWithStartIndex(position + 13);
            }
            updateLikeInfo(currentProfile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

        // check for match
        if (ProfileHelper.isMatches(getPath()) && MatchesStore.SHOULD_UPDATE_MATCHES) {
            // clear old data
            MatchesStore.SHOULD_UPDATE_MATCHES = false;     // reset so we don't run every onResume
            // Starting over at index 0 with no adapter makes updateViewPager build a fresh adapter
            // over the reloaded matches list.
            mCurrentPosition = 0;
            mPagerAdapter = null;               // mPagerAdapter has to be cleared or getItem() won't be called from view pager
            memberIds.clear();

            // replace with new data
            memberIds.addAll(MatchesStore.get().getMemberIds());

            // show empty view if no member ids are available
            if (memberIds.isEmpty()) {
                // Detaching the adapter removes the pages of the old list before the empty overlay
                // is shown.
                mViewPager.setAdapter(null);
                showEmptyView(true);
                hideProgress();
            }else {
                generateViewByUpdatingProfile();
            }
        } else {
            // Outside a matches reload, currentProfile is re-read from the cache for the page on
            // screen, picking up any profile cached while the fragment was paused.
            ProfileSingleFragment singleFragment = getCurrentFragment();
            if (singleFragment != null && !TextUtils.isEmpty(singleFragment.getMemberId())) {
                currentProfile = FullProfileCache.getInstance().get(singleFragment.getMemberId());
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }
    @Override
    public void onDestroyView () {
        // The ad is destroyed and the adapter dropped with the view; because the instance is
        // retained, the next view creation builds a new adapter over the same memberIds.
        super.onDestroyView ();
        if (mAdsView != null)
            mAdsView.removeAllViews();
        if (adView != null)
            adView.destroy();
        mPagerAdapter = null;

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(this);
    }

    /**
     * Returns no parameters in this class.
     */
    protected Map<String, Object> getParameters() {
        return null;
    }

    @Override
    public void onAnimFinished(boolean isForward) {
        // Only a forward animation from a page that matches the current position moves the
        // carousel on.
        if (getCurrentFragment() == null || !isForward)
            return;

        // Waits 250 ms after the animation on this fragment's own handler before paging forward.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNextProfile();
            }
        }, 250);
    }

    @Override
    public void callbackWithSuccess(String action, MiniProfile miniProfile) {
        //noinspection IfCanBeSwitch
        if (action.equals("ACTION_NOT_INTERESTED")) {
            miniProfile.getLink().setNothanks(true);

            // Outside MatchesActivity the cached full profile gets the same no-thanks flag, so a
            // page rebuilt from the cache shows the new state.
            if (!(getActivity() instanceof MatchesActivity)) {
                FullProfile currentProfile = FullProfileCache.getInstance().get(miniProfile.getMemberId());
                if (currentProfile != null)
                    currentProfile.getLink().setNothanks(true);
            }
            // If this profile is a maybe-profile, when user click on nothanks button, it should update maybe page too
            if (miniProfile.getLink().getMaybeSent())
                updateMaybePage(miniProfile);

            OasisApplication.trackAction("Matches", "not_interested_sent", "send a not_interested");

        } else if (action.equals("ACTION_MAYBE")) {
            miniProfile.getLink().setMaybeSent(true);

            OasisApplication.trackAction("Matches", "maybe_sent", "send a maybe");

        } else if (action.equals("ACTION_LIKE")) {
            OasisApplication.trackAction("Matches", "like_sent", "send a like");

        } else if (action.equals("ACTION_CHANGE_MIND")) {
            miniProfile.getLink().setNothanks(false);
        } else if (action.equals("ACTION_CANCEL_LIKE")) {
            // Cancel Like
            LikeSentStore.getInstance().removeUsernameByJid(miniProfile.getJid());

            // Clear link expiration date time
            miniProfile.getLink().setExpire(null);
        } else if (action.equals("ACTION_UNBLOCK")) {
            miniProfile.getLink().setBlocker(false);
        } else if (action.equals("ACTION_ACCEPT")) {

            // Accepting and rejecting a like both clear the link expiry before tracking.
            miniProfile.getLink().setExpire(null);

            OasisApplication.trackAction("Matches", "like_accepted", "accept a like");
        } else if (action.equals("ACTION_REJECT")) {

            miniProfile.getLink().setExpire(null);

            OasisApplication.trackAction("Matches", "like_rejected", "reject a like");

            if (miniProfile.getLink().getMaybeSent())
                updateMaybePage(miniProfile);

        }
    }

    /**
     * Clears the maybe flag on the profile's link and posts a MaybeRemovedEvent with its member id
     * on the default EventBus for listeners of that list.
     */
    private void updateMaybePage (MiniProfile miniProfile) {
        // When user reject or nothanks a maybe-profile, remove the profile from maybe page
        miniProfile.getLink().setMaybeSent(false);
        MaybeRemovedEvent event = new MaybeRemovedEvent(miniProfile.getMemberId());
        EventBus.getDefault().post(event);
    }

    private void showNextProfile() {
        // Stops at the last page, e.g. with five ids and position 4 nothing happens; otherwise it
        // moves one page forward with a smooth scroll.
        if (mCurrentPosition + 1 < memberIds.size()) {
            mCurrentPosition++;
            mViewPager.setCurrentItem(mCurrentPosition, true);
        }
    }

    protected String getEmptyText() {
        return null;
    }

    /**
     * Only refreshes the likes bar when the given profile is the one on screen; without a cached
     * currentProfile it compares against the id at mCurrentPosition.
     */
    public void updateLikeInfo(FullProfile profile){
        String currentMemberId = currentProfile == null ? memberIds.get(mCurrentPosition) : currentProfile.getMemberId();
        if (currentMemberId.equals(profile.getMemberId()))
            mViewProfileLikesInfo.setup(profile);
    }

    //  Prefetches full profiles starting at the given index
    protected void fetchFullProfilesWithStartIndex(int startIndex) {
        // The ids to fetch are chosen by FullProfileCache from memberIds at startIndex; an empty
        // choice leaves isPrefetching false, so a later selection can try again.
        List<String> listMemberId = FullProfileCache.getPreFetchingMemberIds(memberIds, startIndex);
        if (listMemberId.isEmpty())
            return;

        // Set before the request and cleared in both the success and the error callback, so one
        // failed request does not block later prefetches.
        isPrefetching = true;
        MemberService.get().fetchFullProfiles(getActivity(), listMemberId, 0, new OasisSuccessResponseCallback<List<FullProfile>>() {
            @Override
            public void onSuccessResponse(List<FullProfile> profiles) {
                isPrefetching = false;
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public void onErrorResponse(OasisErrorResponse errorResponse) {
                isPrefetching = false;
            }

            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }
        });
    }

    //  Finds the child fragment showing the profile at the current position
    private ProfileSingleFragment getCurrentFragment() {
        // Pages are found by matching their member id with the id at mCurrentPosition instead of
        // by index; null entries in the list fail the instanceof check and are skipped.
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        // With no ids there is no current page, and this check also keeps memberIds.get from being
        // called on an empty list.
        if (allFragments == null || memberIds.isEmpty()) return null;

        for (Fragment fragment : allFragments) {
            if (fragment instanceof ProfileSingleFragment) {
                ProfileSingleFragment singleFragment = (ProfileSingleFragment) fragment;
                if (singleFragment.getMemberId().equals(memberIds.get(mCurrentPosition)))
                    return singleFragment;
            }
        }

        return null;
    }

    public FullProfile getCurrentProfile() {
        return currentProfile;
    }

    /* ********** Adapter ********** */
    private class ProfileCarouseAdaptor extends FragmentStatePagerAdapter {

        public ProfileCarouseAdaptor (FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from the member id and the carousel path, with this fragment as
            // target so the page's actions reach the listener methods above.
            ProfileSingleFragment fragment = ProfileSingleFragment.newInstance(memberIds.get(position), getPath());
            fragment.setTargetFragment(ProfileCarouselFragment.this, 0);         // Set target fragment for callback
            return fragment;
        }

        @Override
        public int getCount() { return memberIds.size(); }

        @Override
        public float getPageWidth(int position) {
            // peekingWidth is half the space the page leaves on the screen, e.g. screen 1080 and
            // page 900 give 90, and the result 900 / (1080 - 180) is 1.0; integer division can
            // make it slightly smaller, e.g. page 901 gives 89 and 901 / 902.
            int peekingWidth = (UIHelper.getScreenWidth(getActivity()) - UIHelper.getProfileViewPagerWidth(getActivity())) / 2;
            return UIHelper.getProfileViewPagerWidth(getActivity()) /  ((float) UIHelper.getScreenWidth(getActivity()) - peekingWidth * 2);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so a
            // changed memberIds list is always shown fresh.
            return POSITION_NONE;
        }

    }

}
