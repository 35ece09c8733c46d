/*
 * Marker event with no fields or methods; its type alone is the message.
 */
package com.lannorio.android.events.subscription;

public class RefreshLikesEvent {
	
}
