/*
 * Binds FullProfile objects to grid cells showing a photo, online status, age and name, and
 * distance, and picks an ad unit id based on which list the adapter serves. The constructor works
 * out one cell height from the screen width, and getView applies it to every cell. Hidden or
 * disabled profiles get a placeholder image and the hidden background, with no status, name or
 * distance. Cells are recycled through a ViewHolder kept in the view's tag, so each branch sets
 * every view's state again rather than relying on layout defaults.
 */
package com.lannorio.android.fragments.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.utilities.ProfileHelper;
import com.lannorio.android.utilities.ProfileUtils;
import com.lannorio.android.utilities.ScreenUtils;
import com.lannorio.android.utilities.XMPPHelper;
import com.lannorio.android.webservice.VolleyClient;

import java.util.List;

public class MiniProfileAdaptor extends ArrayAdapter<FullProfile> {

    @SuppressWarnings("unused")
	private static final String TAG = "MiniProfileAdaptor";

    private int mHeight;

    /**
     * Which list the adapter serves; only getAdUnitId reads it.
     */
    public enum AdaptorType {
        NEARBY_MATCHES, NEARBY, SEARCH, LIKEME, LIKEYOU, MAYBE, DEFAULT;
    }

    private AdaptorType type;

    public MiniProfileAdaptor(Context context, List<FullProfile> objects, AdaptorType type) {
        super(context, 0, objects);

        this.type = type;

        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.default_padding);
        // Two columns leave three paddings: left, middle and right. For example, a 1080 px screen
        // with 16 px padding gives 1032, so each column is 516 px wide.
        int width = ScreenUtils.getScreenWidth() - padding * 3;
        // Integer division runs before the multiply, so a width of 516 gives a height of 774, and
        // an odd width such as 517 also gives 774.
        int itemWidth = width / 2;

        // 2:3 ratio for width:height
        mHeight = itemWidth / 2 * 3;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            view = inflater.inflate(R.layout.subview_profile, parent, false);

            holder.mImgProfile = (NetworkImageView) view.findViewById(R.id.mini_profile_image_view);

            holder.mTxtDistance = (TextView) view.findViewById(R.id.tv_distance);
            holder.mTxtAgeName = (TextView) view.findViewById(R.id.tv_age_n_name);

            holder.mImgOnlineStatus = (ImageView) view.findViewById(R.id.iv_online_status);
            holder.mLayoutBottom = view.findViewById(R.id.layout_subview_bottom);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        FullProfile profile = getItem(position);

        // if the profile is not available
        boolean b = profile.isHidden() || profile.isDisabled();

        // the NetworkImageView constructor's 3rd parameter of default resource takes only resource id and doesn't take drawable.
        // hence the workaround below
        holder.mImgProfile.setDefaultImageResId(R.drawable.loading);
        // Zero means no error image, and setting it on every bind overrides whatever an earlier
        // profile left on this recycled view.
        holder.mImgProfile.setErrorImageResId(0);

        int hidden = R.color.hidden_profile_background;
        if (b) {
            // show hide image here
            holder.mImgProfile.setImageUrl(null, null);
            // With the URL cleared above, the hidden placeholder becomes the default image,
            // centred on the hidden-profile colour.
            holder.mImgProfile.setDefaultImageResId(R.drawable.hidden_small);
            holder.mImgProfile.setBackgroundResource(hidden);
            holder.mImgProfile.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            // show photo here
            holder.mImgProfile.setImageUrl(profile.getPrimary().getImageURL(), VolleyClient.getInstance().getImageLoader());
            // Background and scale type are reset because a recycled cell may last have shown a
            // hidden profile.
            holder.mImgProfile.setBackgroundResource(0);
            holder.mImgProfile.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Every cell gets the height computed in the constructor, so all cells share it whatever
        // the image size.
        holder.mImgProfile.getLayoutParams().height = mHeight;

        // show online status
        if (b) {
            holder.mImgOnlineStatus.setVisibility(View.GONE);
        } else {
            holder.mImgOnlineStatus.setVisibility(View.VISIBLE);

            int resId = XMPPHelper.resIdForProfileStatus(profile);
            // A result of -1 from the helper means no status icon applies, so the icon is hidden
            // even for a visible profile.
            if (resId == -1) {
                holder.mImgOnlineStatus.setVisibility(View.GONE);
            } else {
                holder.mImgOnlineStatus.setVisibility(View.VISIBLE);
                holder.mImgOnlineStatus.setImageResource(resId);
            }

        }

        holder.mLayoutBottom.setBackgroundResource(b ? hidden : R.drawable.bg_strip);

        // show screen name and its age
        if (b) {
            holder.mTxtAgeName.setVisibility(View.GONE);
        } else {
            holder.mTxtAgeName.setVisibility(View.VISIBLE);
            // The gallery icon sits left of the text only when the profile has a gallery; 0
            // removes a drawable left over from an earlier row.
            holder.mTxtAgeName.setCompoundDrawablesWithIntrinsicBounds(ProfileUtils.hasGallery(profile) ? R.drawable.photogallery_gv
                    : 0, 0, 0, 0);
            holder.mTxtAgeName.setText(profile.getAge() + ", " + profile.getUsername());
        }

        // show distance
        if (b) {
            holder.mTxtDistance.setVisibility(View.GONE);
        } else {
            holder.mTxtDistance.setVisibility(View.VISIBLE);

            String distance = ProfileHelper.getDistance(profile);
            holder.mTxtDistance.setText(distance);
            // The left icon appears only when isRoamingDistance is true; 0 clears it otherwise.
            holder.mTxtDistance.setCompoundDrawablesWithIntrinsicBounds(profile.isRoamingDistance() ? R.drawable.nearby_gv : 0, 0, 0, 0);
        }
        
        return view;
    }

    public String getAdUnitId() {
        String id = null;
        // NEARBY and NEARBY_MATCHES share one unit id, and DEFAULT matches no case, so id stays
        // null for it.
        switch (type) {
            case LIKEYOU:
                id = getContext().getString(R.string.WhoILike_320x50);
                break;
            case LIKEME:
                id = getContext().getString(R.string.WhoLikesMe_320x50);
                break;
            case SEARCH:
                id = getContext().getString(R.string.Search_320x50);
                break;
            case NEARBY:
            case NEARBY_MATCHES:
                id = getContext().getString(R.string.Nearby_320x50);
                break;
            case MAYBE:
                id = getContext().getString(R.string.MyMaybes_320x50);
                break;
        }
        return id;
    }

    /**
     * Caches the child views found once at inflation, so recycled cells skip findViewById.
     */
    private static class ViewHolder {
        NetworkImageView mImgProfile;

        TextView mTxtDistance;
        TextView mTxtAgeName;

        ImageView mImgOnlineStatus;

        View mLayoutBottom;

    }

}
