/*
 * Shows up to three action buttons for a profile, chosen from the viewer's relationship status,
 * and reports the tapped button's action string to a listener. updateStatus resets the buttons to
 * the default trio, applies the layout for the status, adjusts it for hidden or disabled profiles,
 * and then installs a touch handler on each button. Each button carries its action as its view
 * tag. A tap counts only when the finger stays inside this layout from down to up. The listener is
 * then called 200 ms later with whatever tag the button holds at that moment.
 */
package com.lannorio.android.utilities.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannorio.android.R;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.utilities.Log;

public class ProfileActionButtonsView extends LinearLayout {
	private static final String TAG = "ProfileActionButtonsView";

	// ColorSchema
	private static int BG_GREEN = R.drawable.background_action_buttons_green;
	private static int BG_BLUE = R.drawable.background_action_buttons_blue;
	private static int BG_YELLOW = R.drawable.background_action_buttons_yellow;

	// Action Icons
	private static int IMG_MAYBE = R.drawable.maybe;
	private static int IMG_LIKE = R.drawable.yes;
	private static int IMG_DISLIKE = R.drawable.no;
	private static int IMG_UNDO = R.drawable.profile_undo;
	private static int IMG_CHAT = R.drawable.profile_chat;

	// Controls
	private ImageView mImgLeft;
	private ImageView mImgRight;
	private ImageView mImgCenter;

	// Parameter
	private IActionListener mListener;
	/**
	 * Last status passed to updateStatus; it stays -1 until the first call.
	 */
	private int mStatus = -1;

	// <editor-fold defaultstate="collapsed" desc="Custom Constructor">
	public ProfileActionButtonsView(Context context) {
		super(context);

		init();
	}

	public ProfileActionButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ProfileActionButtonsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	// </editor-fold>

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_profile_action_buttons, this, true);

		mImgLeft = (ImageView)view.findViewById(R.id.iv_left);
		mImgRight = (ImageView)view.findViewById(R.id.iv_right);
		mImgCenter = (ImageView)view.findViewById(R.id.iv_center);
	}

	// <editor-fold defaultstate="collapsed" desc="Properties">

	public interface IActionListener{
		void onClick(String action);
	}

	/**
	 * Setting the listener also restores the default three buttons, undoing any earlier status
	 * layout.
	 */
	public void setListener(IActionListener listener) {
		this.mListener = listener;
		reset();
	}

	public int getStatus() {
		return this.mStatus;
	}

	public void updateStatus(int status, FullProfile profile) {
		Log.e(TAG, "The updated status is:" + status);
		this.mStatus = status;
		// Resetting first makes every button visible and clickable again. This matters because the
		// branches below only touch the buttons they change.
		this.reset();

        // The branches are tested in order and exactly one applies. Any status not listed falls to
        // the default not-interested, maybe and like trio.
        if (status == FullProfile.STATUS_SHE_IS_CONTACT) {
            hide(mImgLeft, mImgRight);
            set(mImgCenter, BG_GREEN, IMG_CHAT, "ACTION_CHAT");
        } else if (status == FullProfile.STATUS_YOU_LIKED_HER) {
            hide(mImgLeft, mImgRight);
            set(mImgCenter, BG_GREEN, IMG_UNDO, "ACTION_CANCEL_LIKE");
        } else if (status == FullProfile.STATUS_YOU_ARE_NOT_INTERESTED_IN_HER) {
            hide(mImgLeft, mImgRight);
            set(mImgCenter, BG_BLUE, IMG_UNDO, "ACTION_CHANGE_MIND");
        } else if (status == FullProfile.STATUS_YOU_SAID_MAYBE) {
            hide(mImgCenter);
            set(mImgLeft, BG_BLUE, IMG_DISLIKE, "ACTION_NOT_INTERESTED");
            set(mImgRight, BG_GREEN, IMG_LIKE, "ACTION_LIKE");
        } else if (status == FullProfile.STATUS_SHE_LIKED_YOU_AND_YOU_SAID_MAYBE) {
            hide(mImgCenter);
            set(mImgLeft, BG_BLUE, IMG_DISLIKE, "ACTION_REJECT");
            set(mImgRight, BG_GREEN, IMG_LIKE, "ACTION_ACCEPT");
        } else if (status == FullProfile.STATUS_SHE_LIKED_YOU) {
            set(mImgLeft, BG_BLUE, IMG_DISLIKE, "ACTION_REJECT");
            set(mImgCenter, BG_YELLOW, IMG_MAYBE, "ACTION_MAYBE");
            set(mImgRight, BG_GREEN, IMG_LIKE, "ACTION_ACCEPT");
        } else {
            set(mImgLeft, BG_BLUE, IMG_DISLIKE, "ACTION_NOT_INTERESTED");
            set(mImgCenter, BG_YELLOW, IMG_MAYBE, "ACTION_MAYBE");
            set(mImgRight, BG_GREEN, IMG_LIKE, "ACTION_LIKE");
        }

		// For a hidden or disabled profile whose like was received, left and right become reject
		// and accept, and the centre maybe shows only if no maybe was sent yet. Otherwise only the
		// right button is hidden. Either way this overrides the status layout above.
		if (profile.isHidden() || profile.isDisabled()) {
			if (LikeReceiveStore.getInstance().containsJid(profile.getJid())) {
				set(mImgLeft, BG_BLUE, IMG_DISLIKE, "ACTION_REJECT");
				set(mImgRight, BG_GREEN, IMG_LIKE, "ACTION_ACCEPT");
				if (profile.getLink().getMaybeSent()) {
					hide(mImgCenter);
				} else {
					set(mImgCenter, BG_YELLOW, IMG_MAYBE, "ACTION_MAYBE");
				}
			} else {
				hide(mImgRight);
			}
		}

		// Touch handlers are replaced on every update. A hidden button still gets one but cannot
		// receive touches while it is gone.
		buttonOnTouch(mImgRight);
		buttonOnTouch(mImgCenter);
		buttonOnTouch(mImgLeft);
	}

	private View.OnClickListener mActionButtonOnClickListener = new OnClickListener() {
        @Override
		public void onClick(View v) {
			onButtonClicked(v);
		}
	};

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Events">
	private void onButtonClicked(View view) {
		final View v = view;
		// The tag is read when the 200 ms delay ends, so an updateStatus in between changes which
		// action is sent. A missing or non-string tag sends nothing.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Object tag = v.getTag();
				if (tag instanceof String) {
					String action = (String) v.getTag();
					if (mListener != null) {
						mListener.onClick(action);
					}
				}
			}
		}, 200L);
	}
	// </editor-fold>

	public void reset() {
		set(mImgLeft, BG_BLUE, IMG_DISLIKE, "ACTION_NOT_INTERESTED");
		set(mImgCenter, BG_YELLOW, IMG_MAYBE, "ACTION_MAYBE");
		set(mImgRight, BG_GREEN, IMG_LIKE, "ACTION_LIKE");
	}

	/**
	 * Sets icon, background and action tag, and makes the button visible and clickable again even
	 * if an earlier call hid it.
	 */
	private static void set(ImageView btn, int bgResource, int imgResource, String tag) {
		btn.setImageResource(imgResource);
		btn.setBackgroundResource(bgResource);
		btn.setClickable(true);
		btn.setTag(tag);
		btn.setVisibility(View.VISIBLE);
	}

	private static void hide(ImageView ... views) {
		if (views != null) {
			for (ImageView view : views) {
				view.setVisibility(View.GONE);
			}
		}
	}

	private void buttonOnTouch(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			// Per-button gesture state. It is set once the touch leaves the hit area or is
			// cancelled, and cleared on each new down.
			boolean m_bOutOf;
			Rect rect;

            @Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						m_bOutOf = false;
						if (v.getParent() != null) {
							// Calls this layout's own method, so its parents do not take over the
							// gesture.
							requestDisallowInterceptTouchEvent(true);
						}

						int[] location = new int[2];
						ProfileActionButtonsView.this.getLocationInWindow(location);
						// Hit area is this whole layout in window coordinates; its width and
						// height are added to its window position.
						rect = new Rect(
								location[0],
								location[1],
								location[0] + ProfileActionButtonsView.this.getWidth(),
								location[1] + ProfileActionButtonsView.this.getHeight());
						break;
					}

					// A cancelled gesture never fires.
					case MotionEvent.ACTION_CANCEL: {
						m_bOutOf = true;
						break;
					}

					case MotionEvent.ACTION_UP: {
						// A tap fires only if no move or cancel marked the gesture as out and the
						// release point lies in the hit area.
						if (!m_bOutOf && rect != null && rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
							onButtonClicked(v);
						}

						break;
					}

					case MotionEvent.ACTION_MOVE: {
						if (m_bOutOf) {
							// Once the touch is out, moves are no longer checked, so returning to
							// the area does not revive the tap.
							return false;
						}

						if (rect != null && !rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
							m_bOutOf = true;
						}

						break;
					}
				}

				// Never consumes the event, so the button's own touch handling still runs.
				return false;
			}
		});
	}
}
