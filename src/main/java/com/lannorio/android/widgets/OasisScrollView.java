/*
 * Sticky scroll view that also reports horizontal swipes and its scroll position to a single
 * OasisScrollViewListener. It listens to its own touches: onInterceptTouchEvent and onTouch both
 * record the down point in shared fields, which the up event compares against. A swipe needs more
 * than 100 px of horizontal travel that also outweighs the vertical travel. onScrollChanged
 * reports each scroll offset and signals when the last child's bottom is reached.
 */
package com.lannorio.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;

public class OasisScrollView extends StickyScrollView implements View.OnTouchListener{

    private OasisScrollViewListener mScrollViewListener;
    private float mDownX, mDownY, mUpX, mUpY;

    public OasisScrollView(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public OasisScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public OasisScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                mUpX = ev.getX();
                mUpY = ev.getY();
                float deltaX = mUpX - mDownX;
                float deltaY = mUpY - mDownY;
                // On release, more than 5 px of sideways movement makes this view take the gesture
                // from its children.
                if (Math.abs(deltaX) > 5) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        // Zero when the viewport's bottom edge meets the last child's bottom: child top 0, bottom
        // 2000, height 800 and scrollY 1200 give 2000 - (800 + 1200 + 0) = 0.
        int diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));
        if (diff == 0 && mScrollViewListener != null) {
            mScrollViewListener.onScrollViewScrollToTheBottom();
        }
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollViewScroll(t);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Returning true consumes the down, so the view's own onTouchEvent does not
                // receive it.
                return true;
            case MotionEvent.ACTION_UP:
                mUpX = ev.getX();
                mUpY = ev.getY();
                float deltaX = mDownX - mUpX;
                float deltaY = mDownY - mUpY;
                // A positive deltaX means the finger moved left. For example, down at x 400 and up
                // at x 250 with 20 px of vertical travel gives deltaX 150, so LEFT is reported.
                if (Math.abs(deltaX) > 100 && Math.abs(deltaX) > Math.abs(deltaY)) {
                    SwipeDirection direction = SwipeDirection.LEFT;
                    if (deltaX < 0) {
                        direction = SwipeDirection.RIGHT;
                    }
                    if (mScrollViewListener != null) {
                        mScrollViewListener.onScrollViewSwipeHorizontally(direction);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    public OasisScrollViewListener getScrollViewListener() {
        return mScrollViewListener;
    }

    public void setScrollViewListener(OasisScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    public enum SwipeDirection {LEFT, RIGHT}

    public interface OasisScrollViewListener {
        void onScrollViewScrollToTheBottom();

        void onScrollViewScroll(int t);

        void onScrollViewSwipeHorizontally(SwipeDirection swipeDirection);
    }
}
