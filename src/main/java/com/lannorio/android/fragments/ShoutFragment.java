/*
 * Shows the shout-out screen from fragment_shout and supplies its title. It also holds background
 * tasks for XMPP roster contacts. LoadMemberInfoTask collects the contacts' usernames, fetches
 * basic member info for all of them in one request, and copies each returned member id and
 * thumbnail URL onto the matching Contact, then starts LoadThumbnailTask. LoadImageTask downloads
 * each contact's thumbnail into a Bitmap on the same Contact objects. The fragment is also a
 * scroll listener, and DetailAdapter renders title/value pairs into detail rows.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.OasisApplication;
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
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the scroll listener it resets some row views on every scroll callback; scroll-state changes
 * are ignored.
 */
public class ShoutFragment extends OasisFragment implements AbsListView.OnScrollListener{



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_shout, null);

        return v;
    }

    @Override
    public String getTitle() {
        // Uses the application context rather than the fragment's, so this does not need an
        // attached activity.
        return OasisApplication.getAppContext().getString(R.string.navigation_shoutout);
    }





    /**
     * Puts the settings icon on the left and empties the main text; the right-hand text and icon
     * are looked up but left unchanged.
     */
    private void setContent(View v){

        ImageView leftIcon = (ImageView) v.findViewById(R.id.left_icon);
        leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_setting));
        TextView textView = (TextView) v.findViewById(R.id.item_textview);
        textView.setText("");
        TextView rightTextView = (TextView) v.findViewById(R.id.right_textview);

        ImageView rightIcon = (ImageView) v.findViewById(R.id.right_icon);

    }

    /**
     * Enriches roster contacts with server data. The changes are made in place on the Contact
     * objects, so anything else holding them sees the new member id and thumbnail URL.
     */
    class LoadMemberInfoTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {

            List<Contact> contacts=OasisXmppRoster.getInstance().getContactList();
            List<String> userNames = new ArrayList<String>();
            Iterator<Contact> contactIterator = contacts.iterator();
            while(contactIterator.hasNext()){
                Contact contact = contactIterator.next();
                userNames.add(contact.getUserName());
            }
            // One request covers every roster username at once.
            HttpResponse response=WebServiceManager.getBasicMemberInfo(userNames);
            // With no response the task ends early; onPostExecute still runs and starts the
            // thumbnail task.
            if(response==null) return null;
            try {
                String json = EntityUtils.toString(response.getEntity());
                JSONObject jo = new JSONObject(json);
                JSONArray ja = jo.getJSONArray("members");
                // Each returned member is matched to the first contact with the same username.
                // Example: a member "anna" updates only the first roster contact named "anna",
                // because of the break. The cost is members times contacts.
                for(int i=0;i<ja.length();i++){
                    jo = ja.getJSONObject(i);
                    String userName=jo.getString("username");
                    String thumbnailURL=jo.getString("thumbnailURL");
                    String memberId=jo.getString("memberId");
                    // The iterator is recreated because the previous scan left it part-way or at
                    // the end.
                    contactIterator = contacts.iterator();
                    while(contactIterator.hasNext()){
                        Contact c = contactIterator.next();
                        if(c.getUserName().equals(userName)){
                            c.setMemberId(memberId);
                            c.setThumbnailURL(thumbnailURL);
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
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once doInBackground returns, chaining the thumbnail step after
            // the info step.
            new LoadThumbnailTask().execute();
        }
    }

    /**
     * Repeats LoadMemberInfoTask's lookup and contact update, but starts nothing when it finishes.
     */
    class LoadMatchesInfoTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {

            List<Contact> contacts=OasisXmppRoster.getInstance().getContactList();
            List<String> userNames = new ArrayList<String>();
            Iterator<Contact> contactIterator = contacts.iterator();
            while(contactIterator.hasNext()){
                Contact contact = contactIterator.next();
                userNames.add(contact.getUserName());
            }
            HttpResponse response=WebServiceManager.getBasicMemberInfo(userNames);
            if(response==null) return null;
            try {
                String json = EntityUtils.toString(response.getEntity());
                JSONObject jo = new JSONObject(json);
                JSONArray ja = jo.getJSONArray("members");
                for(int i=0;i<ja.length();i++){
                    jo = ja.getJSONObject(i);
                    String userName=jo.getString("username");
                    String thumbnailURL=jo.getString("thumbnailURL");
                    String memberId=jo.getString("memberId");
                    contactIterator = contacts.iterator();
                    while(contactIterator.hasNext()){
                        Contact c = contactIterator.next();
                        if(c.getUserName().equals(userName)){
                            c.setMemberId(memberId);
                            c.setThumbnailURL(thumbnailURL);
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
        protected void onPostExecute(Void aVoid) {

        }
    }

    class LoadThumbnailTask extends AsyncTask<Void, Void, Void>{
        /**
         * Downloads and decodes an image. Stream and connection are closed in nested finally
         * blocks, stream first. Any IOException, including a malformed URL, returns null, and
         * decodeStream also returns null for undecodable data.
         */
        private Bitmap getBitmapFromURL(String src) {
            try {
                Log.e("src",src);
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        return myBitmap;
                    } finally {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception",e.getMessage());
                return null;
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }


    /**
     * For each contact with a thumbnail URL, downloads the image onto the contact and publishes
     * progress once per download.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Void> {
        private Bitmap getBitmapFromURL(String src) {
            try {
                Log.e("src",src);
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        return myBitmap;
                    } finally {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception",e.getMessage());
                return null;
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            List<Contact> contacts=OasisXmppRoster.getInstance().getContactList();
            for(Contact c : contacts){
                // Contacts without a URL are skipped; a failed download stores a null thumbnail.
                if (c.getThumbnailURL() != null) {
                    c.setThumbnail(getBitmapFromURL(c.getThumbnailURL()));
                    publishProgress();
                }
            }
            return null;
        }


    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * findViewById returns the first matching view in the list's hierarchy. Each callback
     * therefore resets only that one row's left icon and text, not every visible row.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ImageView leftIcon = (ImageView) absListView.findViewById(R.id.left_icon);
        leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_setting));
        TextView textView = (TextView) absListView.findViewById(R.id.item_textview);
        textView.setText("");

        TextView rightTextView = (TextView) absListView.findViewById(R.id.right_textview);
        ImageView rightIcon = (ImageView) absListView.findViewById(R.id.right_icon);

    }


    /**
     * Adapter over title/value pairs. The first value of each pair goes to the title text and the
     * second to the value text of a profile_row_detail row.
     */
    private class DetailAdapter extends BaseAdapter
    {

        /**
         * Starts empty; getCount reports its size.
         */
        private List<Pair<String, String>> details = new ArrayList<Pair<String, String>>();

        public DetailAdapter(){
        }

        public int getCount()
        {
            return details.size();
        }

        public Object getItem(int position)
        {
            return details.get(position);
        }

        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // A recycled row is reused as-is, and a new one is inflated only when none is
            // supplied; both cases then get their texts overwritten.
            if (convertView == null)
            {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.profile_row_detail, null);
            }

            Pair<String, String> item = details.get(position);

            TextView titleTV = (TextView) v.findViewById(R.id.detail_title_textview);
            titleTV.setText(item.first);

            TextView valueTV = (TextView) v.findViewById(R.id.detail_value_textview);
            valueTV.setText(item.second);

            return v;
        }
    }

    }
