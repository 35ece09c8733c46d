/*
 * News screen whose view is inflated from the profile matches layout and titled with the
 * news/events string. LoadMemberInfoTask collects contact usernames and walks a JSON "members"
 * array. It copies memberId and thumbnailURL onto the contact whose username matches, then starts
 * LoadThumbnailTask when it finishes. LoadImageTask downloads each contact's thumbnail over
 * HttpURLConnection and stores the decoded Bitmap on the contact. LoadMatchesInfoTask repeats the
 * member lookup with no follow-up step, DetailAdapter renders title/value pairs as detail rows,
 * and the scroll listener resets row icons and text.
 */
package com.lannorio.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.OasisFragment;
import com.lannorio.android.webservice.WebServiceManager;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmppcomponents.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends OasisFragment implements OnScrollListener{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No parent is passed to inflate, so the root's layout parameters are not resolved against
		// a container.
		View v = inflater.inflate(R.layout.fragment_profile_matches, null);
		return v;
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_newsevents);
	}

	/**
	 * Fills a row view with the settings icon on the left and an empty detail text.
	 */
	private void setContent(View v) {
		
		ImageView leftIcon = (ImageView) v.findViewById(R.id.left_icon);
		leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_setting));
		TextView detailTextView = (TextView) v.findViewById(R.id.item_textview);
		detailTextView.setText("");
		TextView rightTextView = (TextView) v.findViewById(R.id.right_textview);
		ImageView rightIcon = (ImageView) v.findViewById(R.id.right_icon);
	}

	/**
	 * Its doInBackground does no work and returns null, so running it only passes through the
	 * AsyncTask lifecycle.
	 */
	class LoadThumbnailTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Blocking download, meant for a worker thread: it connects, decodes the whole stream with
		 * BitmapFactory and returns the Bitmap. On any IOException it logs and returns null, and
		 * decodeStream also returns null for data it cannot decode.
		 */
		private Bitmap getBitmapFromURL(String src) {
			HttpURLConnection connection = null;
			InputStream input = null;
			try {
				Log.e("src", src);
				URL url = new URL(src);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				return myBitmap;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", e.getMessage());
				return null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
	}

	/**
	 * Does the member lookup on a worker thread; onPostExecute then starts LoadThumbnailTask on
	 * the UI thread, so thumbnail loading follows member info.
	 */
	class LoadMemberInfoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			List<Contact> mContacts = OasisXmppRoster.getInstance().getContactList();
			List<String> mUsernames = new ArrayList<String>();
			for (Contact contact : mContacts) {
				mUsernames.add(contact.getUserName());
			}
			HttpResponse response = WebServiceManager.getBasicMemberInfo(mUsernames);
			if (response == null) return null;
			try {
				String json = EntityUtils.toString(response.getEntity());
				JSONObject responseObject = new JSONObject(json);
				JSONArray members = responseObject.getJSONArray("members");
				for (int i = 0; i < members.length(); i++) {
					JSONObject member = members.getJSONObject(i);
					// All three keys are required; a missing one throws JSONException, caught
					// below, and the rest of the array is not processed.
					String username = member.getString("username");
					String thumbnailURL = member.getString("thumbnailURL");
					String memberId = member.getString("memberId");
					for (Contact contact : mContacts) {
						// Matching is by exact username, and the loop stops at the first match, so
						// with duplicate usernames only the first contact gets the id and URL; a
						// member with no matching contact is skipped.
						if (contact.getUserName().equals(username)) {
							contact.setMemberId(memberId);
							contact.setThumbnailURL(thumbnailURL);
							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			response.getStatusLine().getStatusCode();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			new LoadThumbnailTask().execute();
		}
	}

	class LoadImageTask extends AsyncTask<Void, Void, Void> {
		private Bitmap getBitmapFromURL(String src) {
			HttpURLConnection connection = null;
			InputStream input = null;
			try {
				Log.e("src", src);
				URL url = new URL(src);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				return myBitmap;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", e.getMessage());
				return null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * For each contact with a thumbnail URL, downloads one at a time, stores the Bitmap (null
		 * when the download fails) and calls publishProgress with no values, so a UI-thread
		 * progress hook can run after each image.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			List<Contact> mContacts = OasisXmppRoster.getInstance().getContactList();
			for (Contact contact : mContacts) {
				if (contact.getThumbnailURL() != null) {
					Bitmap bitmap = this.getBitmapFromURL(contact
							.getThumbnailURL());
					contact.setThumbnail(bitmap);
					this.publishProgress();
				}
			}
			return null;
		}
	}

	/**
	 * Same member lookup as LoadMemberInfoTask, but its onPostExecute is empty, so nothing runs
	 * after it.
	 */
	class LoadMatchesInfoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			List<Contact> mContacts = OasisXmppRoster.getInstance().getContactList();
			List<String> mUsernames = new ArrayList<String>();
			for (Contact contact : mContacts) {
				mUsernames.add(contact.getUserName());
			}
			HttpResponse response = WebServiceManager.getBasicMemberInfo(mUsernames);
			if (response == null) return null;
			try {
				String json = EntityUtils.toString(response.getEntity());
				JSONObject responseObject = new JSONObject(json);
				JSONArray members = responseObject.getJSONArray("members");
				for (int i = 0; i < members.length(); i++) {
					JSONObject member = members.getJSONObject(i);
					String username = member.getString("username");
					String thumbnailURL = member.getString("thumbnailURL");
					String memberId = member.getString("memberId");
					for (Contact contact : mContacts) {
						if (contact.getUserName().equals(username)) {
							contact.setMemberId(memberId);
							contact.setThumbnailURL(thumbnailURL);
							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			response.getStatusLine().getStatusCode();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Adapter over a list of title/value pairs that starts empty.
	 */
	private class DetailAdapter extends BaseAdapter {

		private List<Pair<String, String>> details;

		public DetailAdapter() {
			details = new ArrayList<Pair<String, String>>();
		}

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Recycles the convert view; a new profile_row_detail row is inflated only when none
			// is offered.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater
						.inflate(R.layout.profile_row_detail, null);
			}

			Pair<String, String> item = details.get(position);

			TextView titleTV = (TextView) view
					.findViewById(R.id.detail_title_textview);
			titleTV.setText(item.first);
			TextView valueTV = (TextView) view
					.findViewById(R.id.detail_value_textview);
			valueTV.setText(item.second);

			return view;
		}
	}

	/**
	 * Called repeatedly while the list scrolls; each time it finds the row widgets inside the list
	 * view and resets the left icon and the detail text.
	 */
	@Override
	public void onScroll(AbsListView vw, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		ImageView leftIcon = (ImageView) vw.findViewById(R.id.left_icon);
		leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_setting));
		TextView detailTextView = (TextView) vw.findViewById(R.id.item_textview);
		detailTextView.setText("");
		TextView rightTextView = (TextView) vw.findViewById(R.id.right_textview);
		ImageView rightIcon = (ImageView) vw.findViewById(R.id.right_icon);
	}

	/**
	 * No action on scroll-state changes; the method is here only to satisfy OnScrollListener.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		
	}

}
