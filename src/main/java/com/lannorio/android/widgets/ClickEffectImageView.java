/*
 * ImageView that darkens its drawable with a translucent black filter while pressed. It calls
 * performClick on release only if the finger stayed within the view's bounds. Each touch gesture
 * resets the out-of-bounds flag on ACTION_DOWN, and ACTION_MOVE sets it once the finger leaves.
 * ACTION_UP checks the flag.
 */
package com.lannorio.android.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ClickEffectImageView extends ImageView {

	boolean m_bOutOf = false;
	private Rect rect;
	public ClickEffectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN: 
				if( getDrawable() != null )
				{
					// SRC_ATOP tints only the drawable's own pixels. rect stores the bounds in
					// parent coordinates.
					getDrawable().setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
					invalidate();
					rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
					m_bOutOf = false;
				}
				// Down is consumed even without a drawable, so this view keeps receiving the
				// gesture.
				return true; 
			case MotionEvent.ACTION_UP: 
				if( getDrawable() != null )
				{
					getDrawable().clearColorFilter();
					invalidate();
					if( !m_bOutOf )
					{
						performClick();
					}
				}
				return true; 
			case MotionEvent.ACTION_CANCEL:
				if( getDrawable() != null )
				{
					getDrawable().clearColorFilter();
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if( m_bOutOf )
				{
					return false;
				}
				if( getDrawable() != null )
				{
					// Event coordinates are relative to the view, so adding getLeft and getTop
					// puts them in the same parent coordinates as rect. Once outside, later moves
					// return false and ACTION_UP skips the click.
					if( !rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()) )
					{
						getDrawable().clearColorFilter();
						invalidate();
						m_bOutOf = true;
					}
				}
				return true;
		}
		return false; 
	}
}
