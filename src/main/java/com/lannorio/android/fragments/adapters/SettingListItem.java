/*
 * Holds the data for one settings row: a Type code the adapter maps to a layout, an image resource
 * id where 0 means none, a title, an optional detail, a reflective Method and checkbox and warning
 * flags. The constructors differ in whether the title and detail come as plain strings or as
 * string resource ids. Resource ids are resolved through the given Context when the item is built.
 * Constructors that take an isChecked argument also set isPossibleCheck, which makes the adapter
 * show a checkbox.
 */
package com.lannorio.android.fragments.adapters;

import android.content.Context;

import java.lang.reflect.Method;

public class SettingListItem{
	/**
	 * Type codes compared in SettingListAdapter.getView: 0 empty row, 1 header, 2 full row with
	 * subtitle, image, warning and checkbox, 3 title only, 4 title with optional subtitle.
	 */
	public static int NONE_ITEM = 0;
	public static int TITLE_ITEM = 1;
	public static int CONTENT_ITEM = 2;
	public static int CONTENT_ITEM2 = 3;
	public static int CONTENT_ITEM3 = 4;
	
	public int Type; 
	/**
	 * A value of 0 makes the adapter hide the image view.
	 */
	int imgID;
	String title; 
	public String detail;
	public Method method;
	public boolean isPossibleCheck;
	public boolean isChecked;
	/**
	 * No constructor sets this flag, so it stays false until the public field is assigned.
	 */
	public boolean hasWarning;
	/**
	 * Fields keep their Java defaults here, so Type is 0 (NONE_ITEM) and title and detail are
	 * null.
	 */
	public SettingListItem(){
		new SettingListItem(NONE_ITEM, 0, null, null, null);
	}
	
//	constructor without context
	public SettingListItem(int argType, int imgID, String argTitle, String argDetail, Method method){
		this.Type = argType;
		this.imgID = imgID;
		this.title = argTitle;
		this.detail = argDetail;
		this.method = method;			
	}
//	constructor without context
	public SettingListItem(int argType, String argTitle, String argDetail, Method method){
		this.Type = argType;
		this.imgID = 0;
		this.title = argTitle;
		this.detail = argDetail;
		this.method = method;			
	}

	public SettingListItem(Context context, int argType, String argTitle){
		this.Type = argType;
		this.imgID = 0;
		this.detail = null;
		this.method = null;
		this.title = argTitle;			
	}
	/**
	 * The title text is looked up once here, so the stored string does not follow later resource
	 * or locale changes.
	 */
	public SettingListItem(Context context, int argType, int argTitleID){
		this.Type = argType;
		this.imgID = 0;
		this.detail = null;
		this.method = null;
		this.title = context.getResources().getString(argTitleID);			
	}
	public SettingListItem(Context context, int argType, int imgID, int argTitleID, String argDetail, Method method){
		this.Type = argType;
		this.imgID = imgID;
		this.detail = argDetail;
		this.method = method;
		this.title = context.getResources().getString(argTitleID);			
	}
	public SettingListItem(Context context, int argType, int argTitleID, String argDetail, Method method){
		this.Type = argType;
		this.imgID = 0;
		this.detail = argDetail;
		this.method = method;
		this.title = context.getResources().getString(argTitleID);			
	}
	public SettingListItem(Context context, int argType, String argTitle, String argDetail, Method method){
		this.Type = argType;
		this.imgID = 0;
		this.detail = argDetail;
		this.method = method;
		this.title = argTitle;
	}
	
	// title and detail are read from string resources
	public SettingListItem(Context context, int argType, int titleID, int detailID, Method method){
		this.Type = argType;
		this.imgID = 0;
		this.detail = context.getResources().getString(detailID);
		this.method = method;
		this.title = context.getResources().getString(titleID);		
	}
	
	// setup list with checkbox
	public SettingListItem(Context context, int argType, int titleID, int detailID, boolean isChecked, Method method){
		this.Type = argType;
		this.detail = context.getResources().getString(detailID);
		this.method = method;
		this.title = context.getResources().getString(titleID);		
		this.isPossibleCheck = true;
		this.isChecked = isChecked;
	}
	
	// setup list with checkbox
	public SettingListItem(Context context, int argType, int titleID, String detail, boolean isChecked, Method method){
		this.Type = argType;
		this.detail = detail;
		this.method = method;
		this.title = context.getResources().getString(titleID);		
		this.isPossibleCheck = true;
		this.isChecked = isChecked;
	}
	// setup list with checkbox
	public SettingListItem(Context context, int argType, String titleString, String detail, boolean isChecked, Method method){
		this.Type = argType;
		this.detail = detail;
		this.method = method;
		this.title = titleString;
		this.isPossibleCheck = true;
		this.isChecked = isChecked;
	}

}
