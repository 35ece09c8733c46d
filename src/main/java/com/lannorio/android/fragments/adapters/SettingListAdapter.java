/*
 * Renders a list of SettingListItem rows, picking a layout for each row from the item's Type code
 * and filling in its title, subtitle, image, warning styling and checkbox from the item's fields.
 * The list passed in is used directly as the data, so count and position lookups read it as it is
 * at that moment.
 */
package com.lannorio.android.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<SettingListItem> myItem;
		Context context;
		
		/**
		 * The inflater is fetched once from the Context's layout inflater service and reused for
		 * every row.
		 */
		public SettingListAdapter(Context context, ArrayList<SettingListItem> myItem){
			super();
			this.context = context;
	        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.myItem = myItem;
		}

		@Override
		public int getCount() { 
			return myItem.size();
		} 
		 
		@Override 
		public Object getItem(int postion) {
			return myItem.get(postion);
		}
		 
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an id names a slot rather than a particular item.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				// The Type is matched against the five SettingListItem constants; each branch
				// inflates its own layout with attachToRoot false, so the parent's layout params
				// are applied without attaching the row.
				SettingListItem item = myItem.get(position);
				 
				if(item.Type ==SettingListItem.NONE_ITEM){
					view = inflater.inflate(R.layout.item_empty, parent, false);
				}else if(item.Type ==SettingListItem.TITLE_ITEM){
					view = inflater.inflate(R.layout.item_composer_header, parent, false);
					
					TextView titleView= (TextView) view.findViewById(R.id.header);
					titleView.setText(item.title);
				}else if(item.Type ==SettingListItem.CONTENT_ITEM){
					view = inflater.inflate(R.layout.item_setting, parent, false);
					TextView titleView= (TextView) view.findViewById(R.id.title);
					titleView.setText(item.title);
					
					TextView desView=(TextView) view.findViewById(R.id.subtitle);	
					
					// A warning row gets the pink background and a visible warning image. Other
					// rows are reset to opaque white with the image gone.
					if(item.hasWarning){
						view.findViewById(R.id.rowLayout).setBackgroundColor(context.getResources().getColor(R.color.oasis_pink));
						view.findViewById(R.id.img).setVisibility(View.VISIBLE);						
					}else{
						view.findViewById(R.id.rowLayout).setBackgroundColor(0xFFFFFFFF);						
						view.findViewById(R.id.img).setVisibility(View.GONE);						
					}
					// An empty detail counts as absent here, so "" hides the subtitle just as null
					// does.
					if (item.detail == null || item.detail.compareTo("") == 0) {
						desView.setVisibility(View.GONE);						
					} else {
						desView.setText(item.detail);
					}
					
					ImageView imgView=(ImageView) view.findViewById(R.id.facebookImgView);	
					
					// An imgID of 0 means no image, so the image view is removed from layout.
					if(item.imgID == 0){
						imgView.setVisibility(View.GONE);
					}else{
						imgView.setImageResource(item.imgID);
					}
					
					// The checkbox is only shown and set when isPossibleCheck is true. Otherwise
					// its visibility stays as the item_setting layout defines it.
					if(item.isPossibleCheck){
						CheckBox cb = (CheckBox)view.findViewById(R.id.item_check);
						cb.setVisibility(View.VISIBLE);
						cb.setChecked(item.isChecked);
					}
				}else if(item.Type == SettingListItem.CONTENT_ITEM2){
					view = inflater.inflate(R.layout.item_setting_simple, parent, false);				
					TextView titleView= (TextView) view.findViewById(R.id.title);
					titleView.setText(item.title);					
				}else if(item.Type == SettingListItem.CONTENT_ITEM3){
					view = inflater.inflate(R.layout.item_setting_nocheck, parent, false);
					TextView titleView= (TextView) view.findViewById(R.id.title);
					titleView.setText(item.title);
					TextView contentView= (TextView) view.findViewById(R.id.subtitle);
					// Unlike CONTENT_ITEM, only null hides the subtitle here; an empty string
					// leaves it visible with empty text.
					if(item.detail!=null){
						contentView.setVisibility(View.VISIBLE);
						contentView.setText(item.detail);
					}else{
						contentView.setVisibility(View.GONE);						
					}									
				}
				return view;
		}
	}
