/*
 * Lets the user drag a ListView row sideways and dismiss it. ACTION_DOWN finds the row under the
 * finger and asks canDismiss; once the horizontal movement passes the touch slop, the row follows
 * the finger and the list's own gesture is cancelled. On release the row slides off if it moved
 * more than half the list width, otherwise back to place. The listener from makeScrollListener
 * must be set on the same list for swiping to pause during scrolls.
 */
package com.lannorio.android.widgets.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a list row sideways past half its width to dismiss it; the callbacks decide which rows may
 * go and remove them.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels the finger must move before a drag counts as a swipe.
     */
    private final int mSlop;
    private final long mAnimationTime;
    private float mDownX;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private boolean mSwiping;
    private boolean mPaused;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void onClick(String actionId);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Pauses swiping while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only finger-driven scrolling pauses swiping; a fling or idle state resumes it.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mPaused) {
                    return false;
                }
                mDownX = event.getRawX();
                // Raw X is kept for the delta because the row moves under the finger; the
                // view-relative point is used only to find the row.
                mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                mDownView = null;
                if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                    // Child index is the adapter position minus the first visible one; rows that
                    // may not be dismissed leave mDownView null, so later moves are ignored.
                    mDownView = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
                }
                // Returning false lets the list still handle taps and vertical scrolls.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownView == null || mPaused) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // Stops parents from intercepting, and the copied CANCEL event makes the list
                    // drop its own gesture, such as the pressed row or a pending click.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDownView != null && mSwiping) {
                    final View downView = mDownView;
                    final int position = mDownPosition;
                    float delta = event.getRawX() - mDownX;
                    // Only a lift dismisses; a cancelled gesture always slides back. For example,
                    // a list 1080 wide and delta -600 exceeds 540, so the row slides to -1080.
                    boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(delta) > mListView.getWidth() / 2;
                    downView.animate().translationX(dismiss ? Math.signum(delta) * mListView.getWidth() : 0)
                            .setDuration(mAnimationTime)
                            .setListener(!dismiss ? null : new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Resets the translation before reporting, because the row
                                    // view is reused by the list for other items.
                                    downView.setTranslationX(0);
                                    mCallbacks.onDismiss(mListView, new int[]{position});
                                }
                            });
                }
                // Cleared for every up or cancel, swiped or not, so the next gesture starts fresh.
                mDownView = null;
                mSwiping = false;
                break;
        }
        return false;
    }
}
