/*
 * Serializable holder for a chosen place with its region and country, plus a readable display form
 * built from whichever names are set.
 */
package com.lannorio.android.activities.adapter;

import com.lannorio.android.models.signup.Place;

import java.io.Serializable;

public class LocationItem implements Serializable{

	public String placeId;
	public String placeName;
	public String regionId;
	public String regionName;
	public String countryId;
	public String countryName;
	public String countryCode;
	
	public LocationItem(){}
	
	/**
	 * Arguments come as ids first, then names: placeId, regionId, placeName, regionName.
	 */
	public LocationItem(String placeId,String regionId,String placeName,String regionName )
	{
		this.placeId = placeId;
		this.regionId = regionId;
		this.placeName = placeName;
		this.regionName = regionName;
	}
	
	/**
	 * Copies only the place and region fields from the Place; all country fields stay null.
	 */
	public static LocationItem getLocationByPlace(Place newPlace) {
		
		LocationItem locationItem = new LocationItem();
		
		locationItem.placeId = newPlace.getPlaceId();
		locationItem.placeName = newPlace.getPlaceName();
		locationItem.regionId = newPlace.getRegionId();
		locationItem.regionName = newPlace.getRegionName();
		
		return locationItem;
	}
	
	@Override
	public String toString() {
		
		// Builds "place, region". With only a place set it ends in ", ", and the country name is
		// used only when nothing else was appended.
		StringBuilder string = new StringBuilder();
		
		if (placeName != null) {
			string.append(placeName);
			string.append(", ");
		}
		if (regionName != null) {
			string.append(regionName);
		}
		if (string.length() == 0 && countryName != null) {
			string.append(countryName);
		}
		
		return string.toString();
	};
}
