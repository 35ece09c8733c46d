/*
 * Shows LocationItem entries as rows of place name above region name, reading straight from the
 * list handed to the constructor.
 */
package com.lannorio.android.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannorio.android.R;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter
{
	/**
	 * Held by reference, so changes the caller makes to this list appear here after
	 * notifyDataSetChanged.
	 */
	ArrayList<LocationItem> myItem ;
    Context context;
    int layout;
    LayoutInflater inflater;
    
	public LocationAdapter(Context context, int layout,ArrayList<LocationItem> myItem) {
		 this.context = context;
		 inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 this.myItem = myItem;
		 this.layout = layout;
	}

	@Override
	public int getCount() {
		return myItem.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Items are not exposed through getItem or getItemId; callers index their own list by
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
    public int getViewTypeCount() {
		
        return 1;
    }
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)
	{
		// A fresh cell is inflated on every call and convertView is never reused.
		View cell = inflater.inflate(R.layout.alert_location_cell, parent, false);
		
		TextView placeName = (TextView)cell.findViewById(R.id.placeName);
		placeName.setText(myItem.get(pos).placeName);
		
		TextView regionName = (TextView)cell.findViewById(R.id.regionName);
		regionName.setText(myItem.get(pos).regionName);
		
		return cell;
	}
}
