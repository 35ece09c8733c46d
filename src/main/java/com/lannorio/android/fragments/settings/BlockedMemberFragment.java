/*
 * Lists the members the user has blocked, and a swipe on a row unblocks that member. The adapter
 * wraps the list object returned by MiniMemberStore. The load callbacks only notify the adapter
 * and never add rows themselves, so the rows come from that shared list. On a fresh start, the
 * store's cache is cleared and the blocked ids are fetched. If any ids come back, page 1 of member
 * details is loaded; an empty id list shows the empty-state view instead.
 */
package com.lannorio.android.fragments.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisWebServiceFragment;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.services.MiniMemberStore;
import com.lannorio.android.services.OasisWebServiceStore;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.helpers.SwipeDismissListViewTouchListener;

import java.util.List;

public class BlockedMemberFragment extends OasisWebServiceFragment {
	private static final String TAG = BlockedMemberFragment.class.getSimpleName();

	private List<MiniMember> mMiniMemberList;
	private ListView mBlockedListView;
	private View mEmptyListTextView;

	private BlockedMemberAdaptor mBlockedMemberAdaptor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Getting the most recent instance of the list of blocked members
		mMiniMemberList = MiniMemberStore.get(getActivity()).getMiniMemberList();
		mBlockedMemberAdaptor = new BlockedMemberAdaptor(mMiniMemberList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_blocked_members, container, false);
		mEmptyListTextView = view.findViewById(R.id.empty_blocked_member_list);
		mBlockedListView = (ListView) view.findViewById(R.id.settings_blocked_list_view);

		// Setting list view and adaptor for data
		mBlockedListView.setAdapter(mBlockedMemberAdaptor);

		// Setting onTouchListener
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mBlockedListView,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						// Every row can be swiped away.
						return true;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Positions arrive in descending order, so removing one does not shift the
						// positions still to be removed. For example, [5, 2] removes 5 and then 2.
						for (int position : reverseSortedPositions) {
							// Unblock the user that was swiped
							MiniMember member = mMiniMemberList.get(position);
							unblockMemberWithId(member.getMemberId());

							mBlockedMemberAdaptor.remove(mBlockedMemberAdaptor.getItem(position));
						}
						mBlockedMemberAdaptor.notifyDataSetChanged();
						// The empty view is shown here after the last row is swiped away, and
						// loadBlockedMemberAtPage hides it again.
						if (mBlockedMemberAdaptor.getCount() == 0) {
							mEmptyListTextView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onClick(String member_id) {
					}
				});
		mBlockedListView.setOnTouchListener(touchListener);
		mBlockedListView.setOnScrollListener(touchListener.makeScrollListener());

		// check for existing fragment instance
		if (savedInstanceState == null) {
			// Clears the store's cached members before the id fetch, so members from an earlier
			// load are not shown with the new ids.
			MiniMemberStore.get(getActivity()).clearMiniMemberCache();
			getBlockedMemberIdList();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the rows in case the store's list changed while the fragment was paused.
		mBlockedMemberAdaptor.notifyDataSetChanged();
	}

	@Override
	public String getTitle() {
		return OasisApplication.getAppContext().getString(R.string.setting_page_title);
	}

	@Override
	public OasisWebServiceStore getWebServiceStore() {
		return MiniMemberStore.get(getActivity());
	}

	private void getBlockedMemberIdList() {
		// The loading state ends in one of the callbacks: success with no ids, success loading the
		// page, or either error.
		fragmentDidStartLoading();
		MiniMemberStore.get(getActivity()).fetchBlockedMemberIds(new OasisSuccessResponseCallback<List<String>>() {
			@Override
			public void onSuccessResponse(List<String> idList) {

				// An empty id list shows the empty message and finishes loading.
				if (idList.size() == 0) {
					fragmentDidFinishLoadingWithSuccessFlag(true);
					mEmptyListTextView.setVisibility(View.VISIBLE);
				} else {
					// Only page 1 is requested here; the page number is passed straight through to
					// the store.
					loadBlockedMemberAtPage(1);
				}
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				fragmentDidFinishLoadingWithSuccessFlag(false);
			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

	private void loadBlockedMemberAtPage(final int page) {
		MiniMemberStore.get(getActivity()).fetchMiniMembers(page, new OasisSuccessResponseCallback<List<MiniMember>>() {
			@Override
			public void onSuccessResponse(List<MiniMember> miniMembers) {
				fragmentDidFinishLoadingWithSuccessFlag(true);
				// Hides the empty view if a previous swipe had shown it.
				if (mEmptyListTextView.getVisibility() == View.VISIBLE) {
					mEmptyListTextView.setVisibility(View.GONE);
				}

				mBlockedMemberAdaptor.notifyDataSetChanged();
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				fragmentDidFinishLoadingWithSuccessFlag(false);
			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

	private void unblockMemberWithId(String memberId) {
		MiniMemberStore.get(getActivity()).removeBlockedMember(memberId);
	}

	private class BlockedMemberAdaptor extends ArrayAdapter<MiniMember> {

		public BlockedMemberAdaptor(List<MiniMember> miniMembers) {
			// The layout resource is 0 because getView inflates its own row layout.
			super(getActivity(), 0, miniMembers);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// if we weren't given a view, inflate one
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_settings_blocked_member, null);
			}

			// Finding the member at index position
			MiniMember miniMember = getItem(position);

			// Loading views with information about a Member
			TextView usernameTV = (TextView) convertView.findViewById(R.id.row_settings_blocked_text_view);
			usernameTV.setText(miniMember.getUsername());

			// Set image
			final ImageView memberIV = (ImageView) convertView.findViewById(R.id.row_settings_blocked_image_view);
			// A recycled row may still hold an image request for a different member. Cancelling it
			// and clearing the drawable stop the old or late image from showing on this row.
			Object previousRequest = memberIV.getTag();
			if (previousRequest instanceof ImageLoader.ImageContainer) {
				((ImageLoader.ImageContainer) previousRequest).cancelRequest();
			}
			memberIV.setImageDrawable(null);
			ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
			memberIV.setTag(imageLoader.get(miniMember.getImageURL(), new ImageLoader.ImageListener() {

				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
					// Volley's ImageLoader can call onResponse at once with a null bitmap while
					// the image loads, then call it again with the bitmap, so the null case is
					// skipped.
					if (imageContainer.getBitmap() != null) {
						memberIV.setImageBitmap(imageContainer.getBitmap());
					}
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
				}
			}));

			return convertView;
		}
	}
}
