/*
 * Collects the entries of one profile-detail section and renders them into a vertical row of
 * views. Callers add entries with addNew, each tagged with one of the PROFILE_ type strings. They
 * fill pair or single-value entries afterwards with addOneToExisting, which always targets the
 * most recently added entry. getView then walks the entries in order, inflating a layout for each
 * kind, and returns null instead of a view when the section has nothing worth showing.
 */
package com.lannorio.android.fragments.adapters;

import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.R;
import com.lannorio.android.webservice.VolleyClient;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ProfileListItem {

	
	
	
	public static String PROFILE_TITLE="oasis.profile.item.title";
	public static String PROFILE_STRING="oasis.profile.item.string";
	public static String PROFILE_ITERATOR="oasis.profile.item.iterator";
	public static String PROFILE_PAIR="oasis.profile.item.pair";
	public static String PROFILE_ONE="oasis.profile.item.one";
	public static String PROFILE_PHOTO_CIRCLE="oasis.profile.item.photo.circle";
	public static String PROFILE_PADDING_STRING="oasis.profile.item.padding.string";
	public static String PROFILE_UNUSED="oasis.profile.item.unused";
	/**
	 * Entries in insertion order; getView draws them in this order, and addOneToExisting works on
	 * the last one.
	 */
	public ArrayList<DetailItem> items=new ArrayList<DetailItem>();
	
/**
 * One entry. For a known type, addNew stores exactly one pair whose first element is the type and
 * whose second is the data or a list to fill; an unknown type leaves the list empty.
 */
public class DetailItem{
	public List<Pair<String,Object>> values=new ArrayList<Pair<String,Object>>();
	
}
	
public void addNew(String type,String data){
	
	DetailItem item= new DetailItem();
	
	item.values=new ArrayList<Pair<String,Object>>();
			
	if(type.equals(PROFILE_TITLE)){
		
		Pair<String,Object> key=new Pair<String,Object>(type,data);
			
			item.values.add(key);
		
		
	}
	else if(type.equals(PROFILE_ITERATOR)){
		
		Pair<String,Object> key=new Pair<String,Object>(type,data);
			
			item.values.add(key);
		
		
	}
	else if(type.equals(PROFILE_STRING)||type.equals(PROFILE_PADDING_STRING)){
		
		Pair<String,Object> key=new Pair<String,Object>(type,data);
			
			item.values.add(key);
		
		
	}
	else if(type.equals(PROFILE_PAIR)){
		
		 // Pair and single-value entries ignore data and start with an empty list that
		 // addOneToExisting fills.
		 List<Pair<String, Object>> list= new ArrayList<Pair<String,Object>>();
			
		
	Pair<String,Object> key=new Pair<String,Object>(type,list);
		
		item.values.add(key);
		
		
	}
	else if(type.equals(PROFILE_ONE)){
		
		 ArrayList<String> list= new ArrayList<String>();
			
		
	Pair<String,Object> key=new Pair<String,Object>(type,list);
		
		item.values.add(key);
		
		
	}
	
	else if(type.equals(PROFILE_PHOTO_CIRCLE)){
		
	
	Pair<String,Object> key=new Pair<String,Object>(type,data);
		
		item.values.add(key);
		
		
	}
	else if(type.equals(PROFILE_UNUSED)){
		
		
	Pair<String,Object> key=new Pair<String,Object>(type,data);
		
		item.values.add(key);
		
		
	}
	this.items.add(item);
}
public void addOneToExisting(String keyName,String data){
	// Only the last entry is considered; items must not be empty and that entry must have a first
	// value, or get throws. Data that is null, empty or the text "null" is dropped, so it adds no
	// row.
	if(items.get(items.size()-1).values.get(0).first.equals(ProfileListItem.PROFILE_PAIR)){

		if(data!=null&& !data.equals("")&&!data.equals("null"))  {
			((List<Pair<String, Object>>)items.get(items.size()-1).values.get(0).second).add(new Pair<String,Object>(keyName, data));
		}
	

	}
	
	else if(items.get(items.size()-1).values.get(0).first.equals(ProfileListItem.PROFILE_ONE)){
		// For a single-value entry only the data is kept, and keyName is ignored.
		if(data!=null&& !data.equals("")&&!data.equals("null"))  {
			((ArrayList<String>)items.get(items.size()-1).values.get(0).second).add(data);
		}
		}
	
}
public View getView(Activity activity)
{
	LayoutInflater inflater = activity.getLayoutInflater();

	
	View myView=inflater.inflate(R.layout.item_profile_detail, null);
	
	LinearLayout rowView = (LinearLayout) myView.findViewById(R.id.profile_detail_row);
	// Fewer than two entries yields null rather than an empty section.
	if(items.size()<2)
	{
		return null;
		
	}
	// Set once a non-empty string entry has been drawn; after that, an empty pair or single-value
	// list no longer cancels the whole section.
	boolean hasPairData=false;
	for (int i=0;i<items.size();i++){
		DetailItem item=items.get(i);
		
		
		for(int j=0;j<item.values.size();j++)
		{
			
			String valueOfType=item.values.get(j).first;
			
			if(valueOfType.equals(ProfileListItem.PROFILE_TITLE)){
				// Titles equal to the about-me resource string are not drawn; every other title
				// gets its own title row.
				if(!item.values.get(j).second.toString().equals(activity.getResources().getString(R.string.update_profile_aboutme))){
				View myView2=inflater.inflate(R.layout.item_profile_detail_title, null);
				TextView titleView=(TextView) myView2.findViewById(R.id.title);
				titleView.setText(item.values.get(j).second.toString());
				rowView.addView(myView2);
				}
			}
			
			if(valueOfType.equals(ProfileListItem.PROFILE_STRING)||valueOfType.equals(ProfileListItem.PROFILE_PADDING_STRING)){
				View myView2=inflater.inflate(R.layout.item_profile_detail_desc, null);
				TextView txtView=(TextView) myView2.findViewById(R.id.txt_desc);
				if(item.values.get(j).second==null||item.values.get(j).second.toString().equals("")) {
				
					// An empty string entry cancels the section only when there are exactly two
					// entries, e.g. a title plus this string; with more entries it is simply
					// skipped.
					if(this.items.size()==2) {
						
						return null;
					}	
				}
					else 
					{
						txtView.setText(item.values.get(j).second.toString());	
						rowView.addView(myView2);
						hasPairData=true;
					}
				
			}
		
				
			if(valueOfType.equals(ProfileListItem.PROFILE_ITERATOR)){
				View myView2=inflater.inflate(R.layout.item_profile_detail_iterator, null);
				
				
				rowView.addView(myView2);
			}
			if(valueOfType.equals(ProfileListItem.PROFILE_PAIR)){
				
				List<Pair<String,Object>> iCare=(List<Pair<String,Object>>) item.values.get(j).second;
				// An empty pair list with no string drawn before it cancels the section; for
				// example, entries title then empty pair return null.
				if(iCare.size()==0 && !hasPairData) {
					
					return null;
					
				}
				String keyName;
				
				
			for(int k=0;k<iCare.size();k++)
				
				{
					
			
				keyName=(String) iCare.get(k).first;
				View myView2=inflater.inflate(R.layout.item_profile_detail_pair, null);
				
				TextView textView3=(TextView) myView2.findViewById(R.id.textKey);
				textView3.setText(keyName);
				
				
				TextView data=(TextView) myView2.findViewById(R.id.textValue);
				data.setText(iCare.get(k).second.toString());	
				if((iCare.get(k).second==null)||(iCare.get(k).second.toString()==""))
				{
					
				}else {
					rowView.addView(myView2);
				}
				
				
				} }
			if(valueOfType.equals(ProfileListItem.PROFILE_ONE)){
				
				ArrayList<String> relationships= (ArrayList<String>) item.values.get(j).second;
				if( relationships.size()==0 && !hasPairData) {
					
					return null;
					
				}
				for(int k=0;k<relationships.size();k++)
					
				{
				
				
					View myView2=inflater.inflate(R.layout.item_profile_detail_pair, null);
					TextView title=(TextView) myView2.findViewById(R.id.textKey);
					// Single-value rows reuse the pair layout with the key view hidden, so only
					// the value shows.
					title.setVisibility(View.GONE);
					
					
					TextView data=(TextView) myView2.findViewById(R.id.textValue);
					data.setText(relationships.get(k));
					rowView.addView(myView2);
			}
			}
			
			if(valueOfType.equals(ProfileListItem.PROFILE_PHOTO_CIRCLE))
			{
				View myView2=inflater.inflate(R.layout.item_profile_detail_photo, null);
				final String strUrl=item.values.get(j).second.toString();	
				final CircleImageView imageView=(CircleImageView) myView2.findViewById(R.id.imgCirclePhoto);
				
				ImageLoader mImageLoader=VolleyClient.getInstance().getImageLoader();
				// The image loads asynchronously through the shared Volley image loader; errors
				// are ignored, which leaves the view as inflated.
				mImageLoader.get(strUrl, new ImageLoader.ImageListener() {
				

		            @Override
		            public void onErrorResponse(VolleyError error) {
		               
		            }

		            @Override
		            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		                // The bitmap is set only when one is present and the response is for this
		                // URL. The loader can call back first with no bitmap before the download
		                // finishes.
		                if (response.getBitmap() != null && response.getRequestUrl().equals(strUrl)) {
		                    imageView.setImageBitmap(response.getBitmap());
		                }
		            }
		        }
				
		        );
				rowView.addView(myView2);
				
			}
			
			
			
		}
		
		
		
		
		
		
		
	}
	// Returns the outer inflated view, not rowView, so the caller gets the whole layout that
	// contains the rows.
	return myView;
	
	
}
	
}
