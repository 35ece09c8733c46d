/*
 * Carries one OasisScrollView.SwipeDirection value, set by the constructor and read through
 * getDirection; the event has no other state.
 */
package com.lannorio.android.events;

import com.lannorio.android.widgets.OasisScrollView;

public class SwipeViewSwipeEvent {
	private OasisScrollView.SwipeDirection mDirection;

	public SwipeViewSwipeEvent (OasisScrollView.SwipeDirection direction){
		this.mDirection=direction;
	}

	public OasisScrollView.SwipeDirection getDirection() {
		return mDirection;
	}
}
