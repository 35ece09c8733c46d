/*
 * Shows a member's main photo with username, online-status icon, gallery indicator and a dots
 * button. Every constructor inflates the child views once through init, and setFullProfile then
 * fills them from a FullProfile. Hidden or disabled profiles get a placeholder drawable and lose
 * the name, status and gallery views; any other profile has its photo loaded through Volley's
 * shared image loader. Clicks on the dots button go to an IDotsActionListener, and gallery clicks
 * open a gallery pager and may load an interstitial ad.
 */
package com.lannorio.android.fragments.profile.utils.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.fragments.ads.AdsInterstitialFragment;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.ProfileUtils;
import com.lannorio.android.utilities.UIHelper;
import com.lannorio.android.utilities.XMPPHelper;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.widgets.ClickEffectImageView;

import java.util.Random;

public class ProfilePhotoView extends RelativeLayout {
    static final String TAG = "ProfilePhotoView";

    public ProfilePhotoView(Context context) {
        super(context);
        init();
    }

    public ProfilePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfilePhotoView(Context context, AttributeSet attr,
            int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    /**
     * Child views found in init. mFullProfile keeps the last profile given to setFullProfile, and
     * the gallery click listener reads it later.
     */
    NetworkImageView mImgPhoto;
    TextView mTxtUsername;
    ClickEffectImageView mImgDots;
    FullProfile mFullProfile;
    ImageView mImgGallery;
    ImageView mImgOnlineStatus;

    /**
     * Inflating with this view as the attached parent makes the layout's children children of this
     * RelativeLayout, so findViewById finds them right after.
     */
    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_profile_photo, this, true);

        mImgPhoto = (NetworkImageView) findViewById(R.id.iv_photo);
        mTxtUsername = (TextView) findViewById(R.id.tv_profile_username);
        mImgDots = (ClickEffectImageView) findViewById(R.id.iv_profile_dots);
        mImgGallery = (ImageView) findViewById(R.id.iv_gallery_indicator);
        mImgOnlineStatus = (ImageView) findViewById(R.id.iv_online_status);
    }

    /**
     * The context must be a BaseActivity and a non-null listener must also be a BaseFragment,
     * because both are cast for the height calculation. The signed-in member's id must be
     * non-null, since equals is called on it.
     */
    public void setFullProfile(FullProfile fullProfile,
            final IDotsActionListener listener) {
        mFullProfile = fullProfile;
        // The dots button is gone when the profile belongs to the signed-in member and visible for
        // anyone else.
        mImgDots.setVisibility(OasisSession.getCurrentSession().getMemberId()
                .equals(fullProfile.getMemberId()) ? View.GONE : View.VISIBLE);
        mImgDots.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a null listener the click does nothing.
                if (listener != null) {
                    listener.onDotsClicked(mImgDots);
                }
            }
        });

        // Update profile photo height
        mImgPhoto.getLayoutParams().height = UIHelper
                .getProfileImageHeight((BaseActivity) getContext(),
                        (BaseFragment) listener);

        // Update Main Photo url
        boolean isProfileHidden = mFullProfile.isHidden()
                || mFullProfile.isDisabled();
        // Hidden profiles show a centred placeholder on a solid background. The height is worked
        // out again with no fragment, which overrides the height set just above.
        if (isProfileHidden) {
            mImgPhoto.setDefaultImageResId(R.drawable.hidden);
            mImgPhoto.setBackgroundResource(R.color.hidden_profile_background);
            mImgPhoto.setScaleType(ImageView.ScaleType.CENTER);
            mImgPhoto.getLayoutParams().height = UIHelper
                    .getProfileImageHeight((Activity) getContext(), null);
        } else {
            // FIT_XY stretches the loaded photo to the height computed above.
            mImgPhoto.setImageUrl(mFullProfile.getPrimary().getImageURL(),
                    VolleyClient.getInstance().getImageLoader());
            mImgPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (isProfileHidden) {
            mImgOnlineStatus.setVisibility(View.GONE);
            mTxtUsername.setVisibility(View.GONE);
            mImgGallery.setVisibility(View.GONE);
        } else {
            // A result of -1 means no status icon applies. The icon then keeps whatever image it
            // already had.
            int resId = XMPPHelper.resIdForProfileStatus(mFullProfile);
            if (resId != -1)
                mImgOnlineStatus.setImageResource(resId);
            mTxtUsername.setText(mFullProfile.getUsername());
            mImgGallery
                    .setVisibility(ProfileUtils.hasGallery(mFullProfile) ? View.VISIBLE
                            : View.GONE);
            // The gallery click handler is attached only when a link exists and its blockee flag
            // is false; otherwise no listener is set here.
            if (mFullProfile.getLink() != null
                    && !mFullProfile.getLink().getBlockee()) {
                mImgGallery.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NavigationHelper.openGalleryViewPagerActivity(
                                (Activity) getContext(),
                                mFullProfile.getMemberId(), 0);
                        // An ad is tried on about one gallery open in five: nextInt(5) returns 0
                        // to 4 and only 1 matches. It is never tried during a first-time-load
                        // session or when shouldShowAds is false.
                        if (!OasisSession.getCurrentSession()
                                .isFirstTimeLoadSession()
                                && OasisSession.shouldShowAds()
                                && new Random().nextInt(5) == 1) {
                            ((BaseActivity) getContext())
                                    .loadInterstitialAds(AdsInterstitialFragment.AdsInterstitialType.MATCH);
                        }
                    }
                });
            }
        }
    }

    /**
     * Gets the dots view itself, so the caller can anchor a menu to it.
     */
    public static interface IDotsActionListener {
        public void onDotsClicked(View anchor);
    }

    /**
     * The same value is used as the layout bottom margin and as bottom padding on the gallery
     * icon.
     */
    public void setBottomMarginOnImgGallery(int margin) {
        LayoutParams lp = (LayoutParams) mImgGallery.getLayoutParams();
        lp.bottomMargin = margin;
        mImgGallery.setPadding(0, 0, 0, margin);
    }
}
