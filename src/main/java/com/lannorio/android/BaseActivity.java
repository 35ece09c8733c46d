package com.lannorio.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lannorio.android.events.LogoutNowEvent;
import com.lannorio.android.events.NewMessageEvent;
import com.lannorio.android.fragments.ads.AdsInterstitialFragment;
import com.lannorio.android.utilities.AdHelper;
import com.lannorio.android.utilities.AlertUtils;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.utilities.NotificationUtils;
import com.lannorio.android.utilities.views.AlertsPopUpView;

import de.greenrobot.event.EventBus;

/**
 * Base of the screens after login: the toolbar with the alerts popup, the navigation drawer built
 * by NavigationHelper, progress, and the local notifications for new messages. The pre-login
 * screens (PreLoginBaseAcitivity) lay out their own toolbar and use the handler and the menu.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Handler mHandler;
    protected DrawerLayout mDrawerLayout;
    protected Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationHelper.NavAdapter mNavAdapter;
    private DrawerInfoView mDrawerInfoView;
    private AlertsPopUpView mAlertsPopUpView;
    private TextView mAlertCountText;
    private Dialog mProgressDialog;
    private Dialog mAdDialog;
    private PublisherAdView mAdView;

    /**
     * The title shown in the toolbar, 0 for none.
     */
    protected int getTitleRes() {
        return 0;
    }

    protected boolean hasDrawerLayout() {
        return false;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
    }

    /**
     * Sets up the toolbar, the alerts button and the drawer found in the layout. The screens all
     * use activity_matches, which this sets first.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setupAlertsButton();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.draw_layout);
        if (hasDrawerLayout()) {
            setupDrawer();
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getTitleRes() != 0) {
            setActionBarTitle(getString(getTitleRes()));
        }
    }

    private void setupAlertsButton() {
        LinearLayout alertsButton = new LinearLayout(this);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon_speaker);
        alertsButton.addView(icon);
        mAlertCountText = new TextView(this);
        mAlertCountText.setTextColor(getResources().getColor(R.color.oasis_white));
        alertsButton.addView(mAlertCountText);
        mToolbar.addView(alertsButton, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
        mAlertsPopUpView = new AlertsPopUpView(this);
        alertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertsPopUpView.onAlertClicked(BaseActivity.this, mDrawerLayout, mToolbar);
                updateAlertCount();
            }
        });
    }

    private void setupDrawer() {
        ListView navList = (ListView) findViewById(R.id.navigation_menu_list);
        mDrawerInfoView = new DrawerInfoView(this);
        navList.addHeaderView(mDrawerInfoView);
        mNavAdapter = new NavigationHelper.NavAdapter(this, R.layout.row_navi_item,
                NavigationHelper.setupNavItemList());
        navList.setAdapter(mNavAdapter);
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(Gravity.START);
                NavigationHelper.NavItem item = (NavigationHelper.NavItem) parent.getItemAtPosition(position);
                if (item != null && !NavigationHelper.getInstance().isCurrentClicked(item)) {
                    NavigationHelper.getInstance().updateSelected(item.itemTextRes);
                    NavigationHelper.getInstance().gotoActivity(item, BaseActivity.this);
                }
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        NavigationHelper.getInstance().updateSelected(getTitleRes());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !hasDrawerLayout()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (mDrawerInfoView != null) {
            mDrawerInfoView.onResume();
            // back on the drawer's screen: its row is the current one again, so any other row opens
            NavigationHelper.getInstance().updateSelected(getTitleRes());
        }
        updateMessageField();
        if (mAlertsPopUpView != null) {
            // alerts pushed while no screen with the popup was in front, e.g. during the login
            AlertUtils.reloadAlerts();
            mAlertsPopUpView.updateView();
        }
        updateAlertCount();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdDialog != null && mAdDialog.isShowing()) {
            mAdDialog.dismiss();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * An alert pushed over XMPP: the popup and its count show it.
     */
    public void onEventMainThread(Alert alert) {
        AlertUtils.reloadAlerts();
        mAlertsPopUpView.updateView();
        updateAlertCount();
    }

    /**
     * A message from a contact whose chat is not open: a local notification, and the counts.
     */
    public void onEventMainThread(NewMessageEvent event) {
        if (event.userName != null) {
            NotificationUtils.getInstance().onReceiveNewMessage(event, event.imageUrl == null
                    ? null : NotificationUtils.generateImageUrlForNotification(event.imageUrl));
        }
        updateMessageField();
    }

    /**
     * The service no longer accepts the member's token (a 401): the member is logged out.
     */
    public void onEventMainThread(LogoutNowEvent event) {
        NavigationHelper.logout(this);
    }

    private void updateAlertCount() {
        // Only screens whose toolbar this set up have the alerts button (not the pre-login ones).
        if (mAlertCountText == null) {
            return;
        }
        int count = AlertUtils.getInstance().getNewAlertsCount();
        mAlertCountText.setText(count == 0 ? "" : String.valueOf(count));
    }

    /**
     * Refreshes the drawer's counts.
     */
    public void updateMessageField() {
        if (mNavAdapter != null) {
            mNavAdapter.notifyDataSetChanged();
        }
    }

    public void updateProfileImage() {
        if (mDrawerInfoView != null) {
            mDrawerInfoView.updateProfileImage();
        }
    }

    public void updateProfileImage(Bitmap photo) {
        if (mDrawerInfoView != null) {
            mDrawerInfoView.updateProfileImage(photo);
        }
    }

    /**
     * Shows the member's changed birthday or location in the drawer header.
     */
    public void updateBDorLocation() {
        if (mDrawerInfoView != null) {
            mDrawerInfoView.onResume();
        }
    }

    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new android.app.ProgressDialog(this, R.style.ProgressDialogTheme);
            mProgressDialog.setCancelable(false);
        }
        if (!mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showSnackBarWithMsg(String msg, int colorRes) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast.getView() != null) {
            toast.getView().setBackgroundColor(getResources().getColor(colorRes));
        }
        toast.show();
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Shows a full-screen ad for the placement once one has loaded, while ads are shown.
     */
    public void loadInterstitialAds(AdsInterstitialFragment.AdsInterstitialType type) {
        if (!OasisSession.getCurrentSession().shouldShowAds()) {
            return;
        }
        final PublisherAdView adView = new PublisherAdView(this);
        mAdView = adView;
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(getString(R.string.Profile_300x250));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!isFinishing()) {
                    Dialog dialog = new Dialog(BaseActivity.this);
                    dialog.setContentView(adView);
                    mAdDialog = dialog;
                    dialog.show();
                }
            }
        });
        adView.loadAd(AdHelper.getAdRequest());
    }
}
