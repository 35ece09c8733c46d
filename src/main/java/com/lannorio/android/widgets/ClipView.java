/*
 * Overlay that draws a crop frame. It darkens everything outside a centred rectangle, draws a
 * 1-pixel white border just outside it, and saves the rectangle's inner edges for getCropRegion.
 * The height is 5/8 of the view height, held between 540 and 1080 px, and the width is 2/3 of that
 * height. getCropRegion and the getMy* getters work out the same sizes when onDraw has not yet
 * stored them.
 */
package com.lannorio.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lannorio.android.R;

public class ClipView extends View {
	
	private int myHeight;
	private int myWidth;
	private int myCenterX;
	private int myCenterY;
	private int left;
	private int top;
	private int right;
	private int bottom;
	
	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		// Example: view height 1920 gives 1200, capped to 1080, so the width is 720. Height 800
		// gives 500, raised to 540, so the width is 360.
		int clipHeight = Math.min(Math.max((height * 5)/8, 540), 1080);
		int clipWidth = 2 * clipHeight / 3;
		Paint paint = new Paint();
		paint.setColor(0xAA000000);
		/*
		 * Darken the area around the clip rectangle:
		 * top (1), left (2), right (3) and bottom (4)
		 */
		canvas.drawRect(0, 0, width, (height - clipHeight)/2, paint);                          //(1)
		// The top and bottom bands cover the full width; the left and right bands cover only the
		// rectangle's height, so no area is darkened twice.
		canvas.drawRect(0, (height - clipHeight)/2, (width - clipWidth)/2, (height + clipHeight)/2, paint);                          //(2)
		canvas.drawRect((width + clipWidth)/2, (height - clipHeight)/2, width, (height + clipHeight)/2, paint); //(3)
		canvas.drawRect(0, (height + clipHeight)/2, width, height, paint); //(4)
		
		paint.setColor(this.getResources().getColor(R.color.oasis_white));
		/*
		 * Draw the white border
		 */
		canvas.drawRect((width - clipWidth)/2 - 1, (height - clipHeight)/2 - 1, (width + clipWidth)/2 + 1, (height - clipHeight)/2, paint); //(1)- top
		// Each border strip lies one pixel outside the clip rectangle, so the border does not
		// cover the area being cropped.
		canvas.drawRect((width - clipWidth)/2 - 1, (height - clipHeight)/2, (width - clipWidth)/2, (height + clipHeight)/2, paint); //(2)- left
		canvas.drawRect((width + clipWidth)/2, (height - clipHeight)/2, (width + clipWidth)/2 + 1, (height + clipHeight)/2, paint); //(3)- right
		canvas.drawRect((width - clipWidth)/2 - 1, (height + clipHeight)/2, (width + clipWidth)/2 + 1, (height + clipHeight)/2 + 1, paint); //(4)- bottom
		// Saved edges sit one pixel inside the rectangle. Example: a 1080x1920 view gives left
		// 181, top 421, right 899 and bottom 1499.
		this.left = ((width - clipWidth)/2) + 1;
		this.top = ((height - clipHeight)/2) + 1;
		this.right = ((width + clipWidth)/2) - 1;
		this.bottom = ((height + clipHeight)/2) - 1;
	}
	
	public int[] getCropRegion(){
		// A zero edge means onDraw has not yet run, so the same edges are worked out from the
		// current size.
		if( this.left == 0 || this.right == 0 || this.top == 0 || this.bottom == 0  ){
			int width = this.getWidth();
			int height = this.getHeight();
			int clipHeight = Math.min(Math.max((height * 5)/8, 540), 1080);
			int clipWidth = 2 * clipHeight / 3;
			this.left = ((width - clipWidth)/2) + 1;
			this.top = ((height - clipHeight)/2) + 1;
			this.right = ((width + clipWidth)/2) - 1;
			this.bottom = ((height + clipHeight)/2) - 1;
		}
		return new int[]{this.left, this.top, this.right, this.bottom};
	}
	
	public int getMyCenterX(){
		// Worked out from the current width on each call; the myCenterX field is not used.
		return this.getWidth()/2;
	}
	
	public int getMyCenterY(){
		return this.getHeight()/2;
	}
	
	/**
	 * 
	 * @return width of the clip rectangle, two thirds of its height
	 */
	public int getMyWidth(){
		// Worked out from the height on the first call that gives a non-zero result, then returned
		// from the cache even if the view is later resized.
		if( myWidth == 0 ){
			myWidth = 2 * Math.min(Math.max((this.getHeight() * 5)/8, 540), 1080) / 3;
			return myWidth;
		} else {
			return myWidth;
		}
	}
	
	public int getMyHeight(){
		if( myHeight == 0 ){
			
			// Same size formula as onDraw, cached in the same way as getMyWidth.
			myHeight = Math.min(Math.max((this.getHeight() * 5)/8, 540), 1080);
			return myHeight;
		} else {
			return myHeight;
		}
	}
}
