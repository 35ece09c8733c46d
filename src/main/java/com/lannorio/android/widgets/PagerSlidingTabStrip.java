/*
 * A tab strip for a ViewPager: a horizontally scrolling LinearLayout with one equal-width TextView
 * per adapter page. setViewPager builds the tabs and registers a page-change listener that stores
 * the current position and scroll offset. onDraw reads those two fields to paint a full-width
 * underline and an indicator bar that slides between tabs. The text size and colour are read only
 * while tabs are built, so their setters must be called before setViewPager to take effect.
 */
package com.lannorio.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab a page of a ViewPager, titled by the adapter's page titles; a tap selects the page and a
 * bar under the current tab follows the paging.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private LinearLayout mTabsContainer;
    private ViewPager mPager;
    private int mCurrentPosition;
    /**
     * Fraction (0..1) of the way from tab mCurrentPosition towards the next one, as reported by
     * ViewPager.onPageScrolled.
     */
    private float mCurrentOffset;
    private final Paint mPaint = new Paint();
    private int mIndicatorColor = 0xFF666666;
    /**
     * The indicator and underline heights are raw pixels; mTextSize is in sp.
     */
    private int mIndicatorHeight = 8;
    private int mUnderlineHeight = 2;
    private int mTextSize = 12;
    private int mTextColor = 0xFF666666;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the container to the strip's width so the weight-1 tabs share
        // it; without setWillNotDraw(false) onDraw would not be called.
        setFillViewport(true);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mCurrentPosition = position;
                mCurrentOffset = positionOffset;
                invalidate();
            }
        });
        // Clearing first lets a second call replace the tabs instead of appending to them.
        mTabsContainer.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tab.setTextColor(mTextColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the width.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Places the indicator on the pager's current page before any scroll event arrives.
        mCurrentPosition = pager.getCurrentItem();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tabs getChildAt would return null.
        if (mTabsContainer.getChildCount() == 0) {
            return;
        }
        int height = getHeight();
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves both edges proportionally towards the next tab, e.g. a tab at 0..100, next at
        // 100..200, offset 0.25 gives 25..125.
        if (mCurrentOffset > 0 && mCurrentPosition < mTabsContainer.getChildCount() - 1) {
            View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
            left += mCurrentOffset * (next.getLeft() - left);
            right += mCurrentOffset * (next.getRight() - right);
        }
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(getResources().getColor(resId));
    }

    public void setIndicatorHeight(int height) {
        mIndicatorHeight = height;
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        mUnderlineHeight = height;
        invalidate();
    }

    /**
     * Affects only tabs built by a later setViewPager call; existing tabs keep their size and
     * colour.
     */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextColorResource(int resId) {
        setTextColor(getResources().getColor(resId));
    }
}
