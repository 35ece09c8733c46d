/*
 * Binds alert rows in a popup list, picking per alert type between an ad banner, a message row, an
 * empty-state row and an RSVP ad row. getView recycles or inflates the row, caches its children in
 * a ViewHolder tag, then calls the per-type setup, which shares content, thumbnail and
 * relative-time helpers. Images load asynchronously through the shared Volley image loader. Each
 * holder remembers the URL it last asked for, so late responses meant for a recycled row's earlier
 * alert are dropped.
 */
package com.lannorio.android.activities.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lannorio.android.R;
import com.lannorio.android.utilities.AlertUtils;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.webservice.VolleyClient;

public class AlertPopupListAdapter extends ArrayAdapter<Alert>{

	private static final String TAG = AlertPopupListAdapter.class.getSimpleName();
	private PublisherAdRequest mAdRequest;
	/**
	 * Callback to the hosting activity.
	 */
	private AlertListener mListener;

	public interface AlertListener {
		/**
		 * Hands the loaded ad view over to the listener.
		 */
		void addIntoAdsViews(PublisherAdView adsView);
	}
	
	/**
	 * Rows are backed by the alert list AlertUtils returns here. The listener is called on every
	 * ad row bind, so it must be non-null whenever type-1 alerts exist.
	 */
	public AlertPopupListAdapter(Context context, int viewResourceId, AlertListener listener, PublisherAdRequest adRequest) {
		super(context, viewResourceId, AlertUtils.getInstance().getAlerts());
		this.mAdRequest = adRequest;
		this.mListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// Inflates only when no recycled view is offered; child lookups are done once and cached
		// in the tag so later binds skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_popup_alert, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.thumbImage = (ImageView) convertView.findViewById(R.id.photo_thumb);
			viewHolder.rightImage = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.content = (TextView) convertView.findViewById(R.id.message_textview);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time_textview);
			viewHolder.adsView = (PublisherAdView) convertView.findViewById(R.id.ads);
			viewHolder.nonAds = convertView.findViewById(R.id.noads);
			viewHolder.mLayoutRsvpAds = convertView.findViewById(R.id.layout_rsvp_ads);
			viewHolder.mImgRsvpAds = (ImageView) convertView.findViewById(R.id.iv_rsvp_ad);
			viewHolder.mTxtRsvpAds = (TextView) convertView.findViewById(R.id.tv_rsvp_ad);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Alert alert = getItem(position);

		// Unread alerts get the gray background and read ones white; the ad branch below later
		// replaces this.
		convertView.setBackgroundResource(alert.getIsRead()?R.color.oasis_white:R.color.oasis_light_gray2);
		
		// 1 = ad, 0 = message, -1 = no alerts, 3 = RSVP ad
		if(alert.getType() == 1){
			// Ad row: the banner is requested on every bind, recycled views included, and the view
			// goes to the host right after loadAd, so the host may receive the same view more than
			// once.
			viewHolder.adsView.setVisibility(View.VISIBLE);
			viewHolder.nonAds.setVisibility(View.GONE);
			viewHolder.mLayoutRsvpAds.setVisibility(View.GONE);
			viewHolder.adsView.loadAd(mAdRequest);
			mListener.addIntoAdsViews(viewHolder.adsView);
			// Must come after the read/unread background above, which color 0 (fully transparent)
			// overrides.
			convertView.setBackgroundColor(0);// transparent
			
		}
		else if(alert.getType() == 0){
			setupMessageAlert(viewHolder, alert);
		}
		else if (alert.getType() == -1){
			viewHolder.mLayoutRsvpAds.setVisibility(View.GONE);
			viewHolder.adsView.setVisibility(View.GONE);
			viewHolder.nonAds.setVisibility(View.VISIBLE);
			viewHolder.content.setText(getContext().getString(R.string.alerts_noalerts));
			viewHolder.thumbImage.setImageDrawable(null);
		}else if (alert.getType()==3) {
			setupRSVPAdView(viewHolder, alert);
		}
		
		return convertView;
	}
	
	/**
	 * Shows the RSVP ad layout and hides the other views.
	 */
	private void setupRSVPAdView(ViewHolder holder , Alert alert){
		holder.adsView.setVisibility(View.GONE);
		holder.mLayoutRsvpAds.setVisibility(View.VISIBLE);
		holder.nonAds.setVisibility(View.GONE);
		holder.time.setVisibility(View.GONE);
		holder.rightImage.setVisibility(View.GONE);
		
		setContent(holder.mTxtRsvpAds, alert);
		// The substitution is written back into the alert, so 75x75 sticks for later binds and
		// setThumbnail finds no [width] token left to turn into its 50x75 default.
		if (alert.getThumbnailURL().contains("[width]")){
			alert.setThumbnailURL(alert.getThumbnailURL().replace("[width]", "75").replace("[height]", "75"));
		}
		setThumbnail(holder.mImgRsvpAds, holder, alert);
	}
	
	/**
	 * Both images are cleared first so a recycled row never shows the previous alert's pictures
	 * while new ones load.
	 */
	private void setupMessageAlert(final ViewHolder viewHolder, final Alert alert){
		viewHolder.mLayoutRsvpAds.setVisibility(View.GONE);
		viewHolder.time.setVisibility(View.VISIBLE);
		viewHolder.adsView.setVisibility(View.GONE);
		viewHolder.nonAds.setVisibility(View.VISIBLE);
		viewHolder.thumbImage.setImageDrawable(null);
		viewHolder.rightImage.setImageDrawable(null);
				
		setContent(viewHolder.content, alert);
		
		// Same write-back into the alert as the RSVP row, but 50 wide by 75 high.
		if (alert.getThumbnailURL().contains("[width]")){
			alert.setThumbnailURL(alert.getThumbnailURL().replace("[width]", "50").replace("[height]", "75"));
		}
		setThumbnail(viewHolder.thumbImage, viewHolder, alert);
		setRightImage(viewHolder, alert);
		setTime(viewHolder, alert);
	}
	
	/**
	 * Shows the alert's age in the largest unit with a non-zero count; every unit truncates the
	 * same millisecond difference. E.g. 90,000 ms gives seconds 90, minutes 1, hours 0, days 0, so
	 * minute_ago is shown; 30 hours gives days 1, so yesterday is shown.
	 */
	private void setTime(final ViewHolder viewHolder, final Alert alert){
		long currentMilli = System.currentTimeMillis();
		long alertMilli = alert.getReceivedDate().getTime();
		
		long diff = currentMilli - alertMilli;
		
		long seconds = diff / 1000;
		long minutes = diff / (60 * 1000);
		long hours = diff / (60 * 60 * 1000);
		long days = diff / (24 * 60 * 60 * 1000);
		
		if(days > 0){
			if(days == 1)
				viewHolder.time.setText(getContext().getString(R.string.yesterday));
			else
				viewHolder.time.setText(getContext().getString(R.string.days_ago).replace("[time]", Long.toString(days)));
		}
		else if(hours > 0){
			if(hours == 1)
				viewHolder.time.setText(getContext().getString(R.string.hour_ago));
			else
				viewHolder.time.setText(getContext().getString(R.string.hours_ago).replace("[time]", Long.toString(hours)));
		}
		else if(minutes > 0){
			if(minutes == 1)
				viewHolder.time.setText(getContext().getString(R.string.minute_ago));
			else
				viewHolder.time.setText(getContext().getString(R.string.minutes_ago).replace("[time]", Long.toString(minutes)));
		}
		else if(seconds >= 0){
			// A difference of 0 or 1 second reads as just now. A received date later than the
			// clock makes the difference negative, and then no branch sets the text.
			if(seconds <= 1)
				viewHolder.time.setText(getContext().getString(R.string.just_now));
			else
				viewHolder.time.setText(getContext().getString(R.string.seconds_ago).replace("[time]", Long.toString(seconds)));
		}
			
	}
	
	private void setContent(final TextView content, final Alert alert){
		
		CharSequence temp = AlertUtils.convertContent(alert.getContent());
		content.setText(temp);
	}
	
	/**
	 * Falls back to the app logo on an empty or null URL. Any [width]/[height] tokens still
	 * present become 50 and 75 in a local copy only, not in the alert.
	 */
	private void setThumbnail(final ImageView imageView, final ViewHolder viewHolder, final Alert alert){
		String thumbUrl = alert.getThumbnailURL();
		
		if(!TextUtils.isEmpty(thumbUrl)){
			
			if (thumbUrl.contains("[width]")){
				thumbUrl = thumbUrl.replace("[width]", "50").replace("[height]", "75");
			}
			
			imageView.setImageDrawable(null);
			// Recorded before the request so the callback can check that this holder still wants
			// this image after the row has been recycled.
			viewHolder.imageUrl = thumbUrl;
			
			VolleyClient.getInstance().getImageLoader().get(thumbUrl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley may answer immediately with a cached bitmap, or with a null one
					// before the download ends; only a non-null bitmap whose URL matches the
					// holder's current URL, ignoring case, is applied.
					if(response.getBitmap() != null && viewHolder.imageUrl != null && response.getRequestUrl().equalsIgnoreCase(viewHolder.imageUrl)){
						imageView.setImageBitmap(response.getBitmap());
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Image Load Error: " + error.getMessage());
				}
			});
		}
		else {
			// Clearing the URL makes any pending response for this holder fail the match above.
			viewHolder.imageUrl = null;
			imageView.setImageResource(R.drawable.resizedlogo);
		}	
	}
	
	/**
	 * With no URL the right image is hidden; otherwise it stays cleared until a matching bitmap
	 * arrives, checked against its own rightImageUrl field.
	 */
	private void setRightImage(final ViewHolder viewHolder, final Alert alert){
		final String imageurl = alert.getImageURL();
		
		viewHolder.rightImage.setImageDrawable(null);
		
		if(!TextUtils.isEmpty(imageurl)){
			viewHolder.rightImageUrl = imageurl;
			
			VolleyClient.getInstance().getImageLoader().get(imageurl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if(response.getBitmap() != null && viewHolder.rightImageUrl != null && response.getRequestUrl().equalsIgnoreCase(viewHolder.rightImageUrl)){
						viewHolder.rightImage.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.rightImage.getLayoutParams();
						// Size follows the file-name suffix: 50x50.jpg gives 50 by 50 dp,
						// 40x60.jpg gives 40 by 60 dp; other suffixes keep whatever size the
						// recycled view's layout params already hold.
						if(imageurl.endsWith("50x50.jpg")){
							params.width = (int) GenericHelper.dp2Pixel(50);
							params.height = (int) GenericHelper.dp2Pixel(50);
						}
						else if(imageurl.endsWith("40x60.jpg")){
							params.width = (int) GenericHelper.dp2Pixel(40);
							params.height = (int) GenericHelper.dp2Pixel(60);
						}
						viewHolder.rightImage.setLayoutParams(params);
						viewHolder.rightImage.setImageBitmap(response.getBitmap());
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Image Load Error: " + error.getMessage());
				}
			});
		}
		else {
			viewHolder.rightImageUrl = null;
			viewHolder.rightImage.setVisibility(View.GONE);
		}
	}
	
	private static class ViewHolder {
		public ImageView thumbImage;
		public ImageView rightImage;
		public TextView content;
		public TextView time;
		public PublisherAdView adsView;
        public View nonAds;
        
        // RSVP ad views
        public View mLayoutRsvpAds;
        public ImageView mImgRsvpAds;//Thumbnail
        public TextView  mTxtRsvpAds;
        
        public String imageUrl; //To make sure it is loaded the intended image from network
        public String rightImageUrl;
	}
}
