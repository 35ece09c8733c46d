/*
 * Touch listener for one contact row that decides what a gesture meant only when the finger lifts,
 * comparing raw positions and time against those stored at ACTION_DOWN. A leftward drag of at
 * least the slop shows a delete button. A shorter release hides a showing button, or reports a
 * long press or a click through DismissCallbacks. Tapping the delete button reports a dismissal.
 * After each release the row animates back to mDownViewX.
 */
package com.lannorio.android.widgets.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.xmppcomponents.Contact;

public class SwipeDismissExpandableViewTouchListener implements View.OnTouchListener {
    public static final String TAG = SwipeDismissExpandableViewTouchListener.class
            .getSimpleName();

    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private long mAnimationTime;

    // Fixed properties
    private Contact mContact;
    private DismissCallbacks mCallbacks;
    /**
     * Starts at 1 so the first onTouch reads the view's width; any value under 2 counts as
     * unmeasured and is read again on the next touch.
     */
    private int mViewWidth = 1;

    // Transient properties
    private float mDownX;
    private float mDownY;
    private boolean mPaused;
    private View mDownView;
    private View mPendingDismiss = null;
    /**
     * Translation the row returns to on release; showActionButton and hideActionButton both reset
     * it to 0.
     */
    private float mDownViewX = 0;
    private Button mActionButton;
    private boolean mIsActionShowing;
    private Context mContext;
    private View mView;

    /**
     * Set from System.nanoTime() at ACTION_DOWN and compared with offset on release to tell a long
     * press from a click.
     */
    private long start;
    private long offset = 500000000; // 0.5 second, in nanoseconds

    public SwipeDismissExpandableViewTouchListener(View view, Contact contact, DismissCallbacks callbacks) {
        // Paging slop is already scaled to screen density, so the drag distance that shows the
        // button is the same physical length on every device.
        mSlop = ViewConfiguration.get(OasisApplication.ApplicationContext).getScaledPagingTouchSlop();
        // Short animation duration in milliseconds, used for the reset, cancel and collapse
        // animations.
        mAnimationTime = OasisApplication.ApplicationContext.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mContact = contact;
        mCallbacks = callbacks;
        mView = view;
        // Must follow the assignment of mView, because setupActionButton looks the button up
        // inside it.
        setupActionButton();
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss
     * gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        // Only ACTION_DOWN checks this flag; UP and CANCEL are handled even while paused.
        mPaused = !enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = view.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                // Find the row layout that was touched
                mDownView = view.findViewById(R.id.row_contact_layout);
                // If the row layout is absent, mDownX and mDownY keep their earlier values, so the
                // release deltas are measured from those.
                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                }

                // Recorded even when no row layout was found.
                start = System.nanoTime();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Example: down at x=400, up at x=300 gives deltaX=-100; with mSlop=50,
                // -deltaX=100 is at least 50, so the button shows. A CANCEL is measured the same
                // way.
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;

                // A leftward drag of at least mSlop pixels shows the remove button.
                if (-deltaX >= mSlop) {
                    Log.d(TAG, "show button");
                    showActionButton();
                } else {
                    Log.d(TAG, "hide button");
                    // A release while the action button shows hides it; click and long press
                    // need ACTION_UP and a horizontal drift under mSlop.
                    if (mIsActionShowing) {
                        hideActionButton();
                    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(deltaX) < mSlop) {
                        // Example: held 600 ms gives 600,000,000 ns, at least offset, so
                        // onLongPress fires. Held 200 ms with 5 px vertical drift fires onClick.
                        // Held 200 ms with 30 px vertical drift fires neither.
                        long finish = System.nanoTime();
                        long timeElapsed = finish - start;

                        if (timeElapsed >= offset) {
                            // Clears the timestamp after a long press so no stale start time is
                            // left.
                            start = 0;
                            mCallbacks.onLongPress(mContact, mView);
                        } else if (Math.abs(deltaY) <= 10f) {
                            mCallbacks.onClick(mContact);
                        }
                    }

                }

                // Reset view presentation
                if (mDownView != null) {
                    // setListener(null) removes any listener left on this view's shared animator
                    // by an earlier animation.
                    mDownView.animate()
                            .translationX(mDownViewX)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }

                // reset
                mDownX = 0;
                // Only mDownX is reset; mDownY keeps its value until the next ACTION_DOWN.
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves are ignored, so the row never follows the finger during the drag.
                break;
            }
        }
        // Consumes every event except an ACTION_DOWN while paused.
        return true;
    }

    private void setupActionButton() {
        mActionButton = (Button) mView.findViewById(R.id.delete_button);
        // mView.getWidth() is 0 before layout, so the width set here depends on whether the row
        // was measured before this constructor ran.
        mActionButton.setWidth(mView.getWidth() / 2);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the dismissal at once, without the collapse animation in performDismiss.
                dismiss();
            }
        });
    }

    private void showActionButton() {
        // onTouch reads this flag to decide whether the next short release hides the button
        // instead of reporting a click.
        mIsActionShowing = true;
        mActionButton.setVisibility(View.VISIBLE);
        mDownViewX = 0;
    }

    private void hideActionButton() {
        mIsActionShowing = false;
        mActionButton.setVisibility(View.GONE);
        mDownViewX = 0;
    }

    /**
     * Snaps the last touched row back to x=0 and hides the button; it does nothing if no row
     * layout was found on ACTION_DOWN.
     */
    private void cancelPrevActionButton() {
        if (mDownView != null) {
            mDownView.animate()
                    .translationX(0)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(null);

            hideActionButton();
        }
    }

    private void dismiss() {
        mCallbacks.onDismiss(mContact);
    }

    private void performDismiss(final View dismissView) {
        // Animate the dismissed view down to a height of 1 and fire the
        // dismiss callback when the animation has completed. This triggers
        // layout on each animation frame.

        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // Example: a 120 px row is resized on each frame from 120 down to 1, and its height is
        // then restored to 120 when the animation ends.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallbacks.onDismiss(mContact);

                // Reset view presentation
                mPendingDismiss.setTranslationX(0);
                // The height is restored after the callback so the view comes back at full size if
                // it is shown again.
                ViewGroup.LayoutParams lp = mPendingDismiss.getLayoutParams();
                lp.height = originalHeight;
                mPendingDismiss.setLayoutParams(lp);
                mPendingDismiss = null;
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Must be set before start() because the end listener reads mPendingDismiss.
        mPendingDismiss = dismissView;

        animator.start();
    }

    /**
     * The callback interface used by {@link SwipeDismissExpandableViewTouchListener} to inform its client
     * about clicks, long presses and dismissals of the contact.
     */
    public interface DismissCallbacks {
        /**
         * Called when the contact is dismissed.
         */
        void onDismiss(Contact contact);

        /**
         * Called on a release held under 0.5 s with under mSlop horizontal and at most 10 px
         * vertical drift.
         */
        void onClick(Contact contact);

        /**
         * Called on a release held at least 0.5 s; contactView is the row view passed to the
         * constructor.
         */
        void onLongPress(Contact contact, View contactView);
    }
}
