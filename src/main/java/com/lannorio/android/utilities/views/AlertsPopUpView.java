/*
 * Shows the alert list in a PopupWindow dropped below a toolbar, with an empty-state text when
 * there are no alerts. init builds the popup around this layout and wires an adapter whose ad
 * views are collected into a set. onAlertClicked toggles the popup and marks new alerts as not new
 * in the database before showing it. Tapping a row dismisses the popup and routes by alert type
 * and code. Every dismissal destroys and forgets the collected ad views, while pauseAdsViews and
 * resumeAdsViews forward lifecycle calls to whatever ads remain. The alerts themselves come from
 * the AlertUtils singleton, which the click handler and the toggle both read.
 */
package com.lannorio.android.utilities.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.activities.adapter.AlertPopupListAdapter;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.AlertUtils;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.utilities.DBHelper.AlertDBHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.NavigationHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertsPopUpView extends FrameLayout {
    private static final String TAG  = "AlertsPopUpView";

    /**
     * Built once in init and reused for every showing; its content view is this layout itself.
     */
    private PopupWindow                 popup;
    private TextView                    mTxtEmptyAlert;
    private ListView                    mListViewAlerts;
    private AlertPopupListAdapter       alertPopupAdapter;
    /**
     * Ad views handed over by the adapter as rows create them. Because it is a set, an ad view
     * reported twice is held once. It is emptied on each dismissal.
     */
    private Set<PublisherAdView>        mAdsViews = new HashSet<>();

    public AlertsPopUpView(Context context) {
        super(context);
        init();
    }

    public AlertsPopUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlertsPopUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With attachToRoot true the inflater returns the root, so popupView is this view, now
        // holding the inflated layout as its child.
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_main, this, true);
        // Focusable true lets the popup take key events such as back while it is showing.
        popup = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        mListViewAlerts = (ListView)popupView.findViewById(R.id.message_listview);
        mTxtEmptyAlert = (TextView)popupView.findViewById(R.id.noalert);

        // This callback is the only way ad views created inside rows reach mAdsViews, so they can
        // be paused, resumed and destroyed from here.
        alertPopupAdapter = new AlertPopupListAdapter(getContext(), R.layout.row_popup_alert, new AlertPopupListAdapter.AlertListener() {
            @Override
            public void addIntoAdsViews(PublisherAdView adView) {
                mAdsViews.add(adView);
            }
        }, AdHelper.getAdRequest());

        mListViewAlerts.setAdapter(alertPopupAdapter);
        mListViewAlerts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first also runs the dismiss listener, so the ads are destroyed before
                // any navigation starts.
                popup.dismiss();
                // The row position indexes the shared alert list directly. The size check skips a
                // click whose position is no longer in that list.
                if (AlertUtils.getInstance().getAlerts().size() > position) {
                    Alert alert = AlertUtils.getInstance().getAlerts().get(position);
                    alert.setIsNew(false);
                    alert.setIsRead(true);
                    // Type 0 alerts are saved as read and then opened according to which code set
                    // holds their alert code. The sets are checked in order, so a code in several
                    // sets takes the first match, and a code in none is only saved. Type 3 is
                    // handed to AlertUtils. Other types change only in memory.
                    if (alert.getType() == 0) {
                        AlertDBHelper.getInstance().update(alert);
                        String alertCode = alert.getAlertCode();
                        if (AlertUtils.OTHER_PROFILE_ACTIONS.contains(alertCode)) {
                            // The casts here need this view's context to be an Activity.
                            NavigationHelper.openSingleProfilePage((Activity) getContext(), alert.getMemberId());
                        } else if (AlertUtils.MY_PROFILE_ACTIONS.contains(alertCode)) {
                            NavigationHelper.openSingleProfilePage((Activity)getContext(), null);
                        } else if (AlertUtils.WHO_LIKES_ME_ACTION.contains(alertCode)) {
                            NavigationHelper.openLikes((Activity)getContext());
                        } else if (AlertUtils.CHAT_ACTION.contains(alertCode)) {
                            NavigationHelper.openChat((Activity)getContext(), alert.getUserName());
                        }
                    } else if (alert.getType() == 3) {
                        AlertUtils.executeRSVPAdAlertCommand(alert, getContext());
                    }
                }
            }
        });

        // Every way the popup closes ends here, so ad views never outlive one showing.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                destroyAdsViews();
            }
        });
        popup.setFocusable(true);
        popup.setContentView(popupView);
        popup.setTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.oasis_blue_transparent)));
    }

    /**
     * Call after the shared alert list changes so the adapter redraws its rows.
     */
    public void updateView() {
        if (alertPopupAdapter != null) {
            alertPopupAdapter.notifyDataSetChanged();
        }
    }

    public PopupWindow getPopupWindow() {
        return this.popup;
    }

    /**
     * Acts as a toggle: a call while the popup is showing only dismisses it.
     */
    public void onAlertClicked(BaseActivity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        List<Alert> allAlerts = AlertUtils.getInstance().getAlerts();
        if (popup != null) {
            if (!popup.isShowing()) {
                if (allAlerts != null) {
                    // Only alerts that were still new are collected, so the database write is one
                    // batch of changed rows and is skipped when nothing changed. For example, 5
                    // alerts with 2 new give a batch of 2.
                    List<Alert> changeList = new ArrayList<Alert>();
                    for (Alert alert: allAlerts) {
                        if (alert.getIsNew()) {
                            alert.setIsNew(false);
                            changeList.add(alert);
                        }
                    }
                    if (changeList.size() > 0) {
                        AlertDBHelper.getInstance().batchUpdate(changeList);
                    }
                }

                // A null list is treated as empty: the text is shown and the list is hidden.
                if (allAlerts == null || allAlerts.size() == 0) {
                    mTxtEmptyAlert.setVisibility(View.VISIBLE);
                    mListViewAlerts.setVisibility(View.GONE);
                } else {
                    mTxtEmptyAlert.setVisibility(View.GONE);
                    mListViewAlerts.setVisibility(View.VISIBLE);
                }

                drawerLayout.closeDrawer(Gravity.START);
				// Drops the popup just under the toolbar, raised by 8dp so it overlaps the
				// toolbar's bottom edge.
				popup.showAsDropDown(toolbar, 0, -((int)GenericHelper.dp2Pixel(8)));
                activity.hideKeyboard();
                OasisApplication.trackScreen("Alerts");
            } else {
                popup.dismiss();
            }
        }
    }

    /**
     * Synchronized with pause and resume on this view's lock, so neither can iterate the set while
     * it is being cleared. After clearing, a later resume or pause has nothing to act on until
     * rows add new ads.
     */
    public synchronized void destroyAdsViews() {
        if (mAdsViews != null) {
            for (PublisherAdView view : mAdsViews) {
                if (view != null) {
                    view.destroy();
                }
            }
            mAdsViews.clear();
        }
    }

    public synchronized void resumeAdsViews() {
        if (mAdsViews != null) {
            for (PublisherAdView view : mAdsViews) {
                if (view != null) {
                    view.resume();
                }
            }
        }
    }

    public synchronized void pauseAdsViews() {
        if (mAdsViews != null) {
            for (PublisherAdView view : mAdsViews) {
                if (view != null) {
                    view.pause();
                }
            }
        }
    }
}
