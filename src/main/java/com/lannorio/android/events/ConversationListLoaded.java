/*
 * A data-free marker whose class alone is the message to receivers.
 */
package com.lannorio.android.events;

public class ConversationListLoaded {
	
	public ConversationListLoaded(){
		
	}

}
