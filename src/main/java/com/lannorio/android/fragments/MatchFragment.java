/*
 * Matches list screen that reuses the mini-profile grid base class, pointing it at MatchesStore
 * and the "/matches" path with no extra parameters. Tapping a grid cell pushes a
 * MatchesCarouselFragment opened at that position. The carousel calls back into this fragment to
 * refresh the adapter or scroll the grid. When there are no matches, a custom empty overlay is
 * built once and cached in mEmptyView. Its links and icons route through onClick to the nearby or
 * search entries of MainActivity's left bar, and a clickable span opens profile editing.
 */
package com.lannorio.android.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.fragments.base.OasisMiniProfileFragment;
import com.lannorio.android.fragments.profile.MatchesCarouselFragment;
import com.lannorio.android.services.MatchesStore;
import com.lannorio.android.services.MiniProfileStore;

import java.util.Map;

public class MatchFragment extends OasisMiniProfileFragment implements OnClickListener {

	private final static String TAG = MatchFragment.class.getSimpleName();
	private final static String sPath = "/matches";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance is retained across configuration changes, so fields such as the
		// cached empty view survive rotation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "Item at position " + position + " clicked");
		// The callback keeps the grid in step with the carousel: refreshDataSet redraws cells from
		// the adapter, and scrollToItem moves the grid to the position the carousel reports.
		final MatchesCarouselFragment carouselFragment = MatchesCarouselFragment.newInstance(position);
		carouselFragment.setMiniProfileGridCallback(new MiniProfileGridCallback() {
			
			@Override
			public void refreshDataSet() {
				mMiniProfileAdaptor.notifyDataSetChanged();			
			}

			@Override
			public void scrollToItem(int position) {
				mGridView.smoothScrollToPosition(position);
			}
		});
		pushFragmentToStack(carouselFragment);
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_matches);
	}

	@Override
	protected MiniProfileStore getMiniProfileStore() {
		return MatchesStore.get(getActivity());
	}

	@Override
	protected String getPath() {
		return sPath;
	}

	/**
	 * No query parameters are sent for the matches request.
	 */
	@Override
	protected Map<String, Object> getParameters() {
		return null;
	}

	/**
	 * Returns null; this screen's empty state is the overlay inflated in getEmptyView.
	 */
	@Override
	protected String getEmptyText() {
		return null;
	}

	@Override
	protected View getEmptyView() {

		// The overlay is built only on the first call and reused afterwards, so listeners and
		// spans are attached once.
		if (mEmptyView == null) {
			mEmptyView = (View) getActivity().getLayoutInflater().inflate(
					R.layout.overlay_view_empty_matches, null);
			final TextView textcheckout = (TextView) mEmptyView.findViewById(R.id.checkout1);
			final TextView textnearby = (TextView) mEmptyView.findViewById(R.id.nearby);
			final ImageView tickicon=(ImageView) mEmptyView.findViewById(R.id.locationicon);
			textcheckout.setOnClickListener(this);
			textnearby.setOnClickListener(this);
			tickicon.setOnClickListener(this);
			final TextView textDoYourOwn = (TextView) mEmptyView.findViewById(R.id.doyourown1);
			final TextView textSearch = (TextView) mEmptyView.findViewById(R.id.search1);
			final ImageView searchicon=(ImageView) mEmptyView.findViewById(R.id.searchicon1);
			final TextView updatelink = (TextView) mEmptyView.findViewById(R.id.bottomtext);
			// Offsets 13 to 41 cover "update your seeking criteria": "You can also " is 13
			// characters and the phrase is 28, so 13 + 28 = 41. Editing this sentence means
			// recomputing both spans.
			SpannableString ss = new SpannableString("You can also update your seeking criteria so that we can try to find your"
					+ " more matches");
			
			// "update your seeking criteria" links to the profile editor
			ss.setSpan(new MyClickableSpan(), 13, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The same range is coloured dark blue; MyClickableSpan also applies this colour when
			// it draws.
			ss.setSpan(
				new ForegroundColorSpan(getActivity().getResources().getColor(R.color.oasis_title_dark_blue)), 
				13,
				41,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			updatelink.setText(ss);
			updatelink.setMovementMethod(LinkMovementMethod.getInstance());
			textDoYourOwn.setOnClickListener(this);
			textSearch.setOnClickListener(this);	
			searchicon.setOnClickListener(this);
			
			// MATCH_PARENT in both directions so the overlay fills its container.
			LinearLayout.LayoutParams linear_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

			mEmptyView.setLayoutParams(linear_param);
		}

		return mEmptyView;
	}

	/**
	 * Maps several view ids to a left-bar position: the nearby group goes to
	 * OasisApplication.myNearbyPosition, the search group to mySearchPosition, and any other id to
	 * -1.
	 */
	@Override
	public void onClick(View v) {
		int goId;
		switch(v.getId()) {
			case R.id.checkout1:
			case R.id.locationicon:
			case R.id.nearby:
			case R.id.checkout:
			case R.id.tickicon:
			case R.id.matches:
				goId = OasisApplication.myNearbyPosition;
				break;
			case R.id.doyourown1:
			case R.id.searchicon1:
			case R.id.search1:
			case R.id.doyourown:
			case R.id.searchicon:
			case R.id.search:
				goId = OasisApplication.mySearchPosition;
				break;
			default:
				goId = -1;
				break;
		}
		
		// Navigation happens only when the host is MainActivity and goId is positive, so the -1
		// default does nothing; a click on an unlisted view leaves the screen unchanged.
		if (getActivity() instanceof MainActivity && goId > 0) {
			((MainActivity) getActivity()).clickLeftBar(goId);
		}
	}


	/**
	 * Inner, non-static class so it can call the enclosing fragment's getActivity(); a click opens
	 * the left-bar entry at editProfilePosition.
	 */
	class MyClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View textView) {		
            ((MainActivity) getActivity()).clickLeftBar(OasisApplication.editProfilePosition);
        }
		
		/**
		 * The base call applies the default link styling, such as the underline; the colour is
		 * then overwritten so the link matches the dark-blue span.
		 */
		@Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getActivity().getResources().getColor(R.color.oasis_title_dark_blue));
        }
    }
}
