/*
 * Holds the AdsMediumSizeType enum of medium ad contexts.
 */
package com.lannorio.android.fragments.ads;

public class AdsMediumSizeFragment {
	
	public enum AdsMediumSizeType{
		MATCH,
		GALLERY;				
	}
}
