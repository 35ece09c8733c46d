package com.lannorio.android.xmpp;

import com.lannorio.android.R;

public enum UserStatus{
	 
    Online(1), DND(2), Away(3), Invisible(4);
 
    private int value;
 
    private UserStatus(int value){
        this.value = value;
    }
    
    public int getValue() {
    	return this.value;
    }
    
    /**
     * Chooses by the numeric value rather than the constant, with green as the default for any
     * other value.
     */
    public int getResource() {
    	int resource = R.drawable.dot_green;
    	
    	switch(value) {
    	case 1:resource = R.drawable.dot_green;break;
    	case 2:resource = R.drawable.dot_red;break;
    	case 3:resource = R.drawable.dot_orange;break;
    	case 4:resource = R.drawable.dot_gray;break;
    	}
    	
    	return resource;
    }
}
