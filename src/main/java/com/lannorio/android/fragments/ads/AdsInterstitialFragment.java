/*
 * Holds the AdsInterstitialType enum of interstitial ad contexts.
 */
package com.lannorio.android.fragments.ads;

public class AdsInterstitialFragment{
	
	public enum AdsInterstitialType{
		MATCH,
		GALLERY,
		FULL_PROFILE;		
	}
}
