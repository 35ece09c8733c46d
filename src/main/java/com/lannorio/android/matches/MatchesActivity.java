/*
 * Home screen for nearby matches. onCreate starts the MobilewallaService when a token is
 * configured, reads the launching intent's extras and routes any deep link or notification extra
 * to a profile or chat. It then adds MatchesFragment once and may open the navigation drawer on a
 * first-time session. onNewIntent repeats the parsing and routing for intents delivered to the
 * running activity. onPostCreate handles launches flagged by
 * NavigationHelper.OPEN_WITH_NEW_ACTIVITY_NOTIFICATION, opening chat or a profile after two
 * seconds.
 */
package com.lannorio.android.matches;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.mw.ads.MobilewallaService;
import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.services.MemberService;
import com.lannorio.android.utilities.AlertUtils;
import com.lannorio.android.utilities.DeepLinkingUtils;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.List;

public class MatchesActivity extends BaseActivity {
    private static final String TAG = MatchesActivity.class.getSimpleName();

    private String username;
    private String alertCode;
    private String memberId;

    /**
     * Absent extras leave these fields null, which onPostCreate checks before using them.
     */
    private void parseIntent(Intent intent) {
        username = intent.getStringExtra("username");
        alertCode = intent.getStringExtra("alert-code");
        memberId = intent.getStringExtra("memberId");
    }

    private void handleDeepLinking() {
        Intent intent = getIntent();
        if (intent != null) {
            // A pending deep link in the static DeepLinkingUtils.sUri takes priority over the
            // extras and is kept across intents until it is handled here.
            if (intent.getData() != null || DeepLinkingUtils.sUri != null) {
                // The intent's data is only copied in when no earlier link is still pending.
                if (DeepLinkingUtils.sUri == null) {
                    DeepLinkingUtils.sUri = getIntent().getData();
                }

                if (DeepLinkingUtils.sUri != null && DeepLinkingUtils.shouldOpenProfile()) {
                    final String username = DeepLinkingUtils.getMember();
                    // The pending link is cleared before the asynchronous lookup, so a later
                    // intent does not handle the same link again.
                    DeepLinkingUtils.sUri = null;
                    if (!TextUtils.isEmpty(username)) {
                        MemberService.get().getMemberByUsername(this, username,
                                new OasisSuccessResponseCallback<List<MiniMember>>() {
                                    @Override
                                    public void onSuccessResponse(List<MiniMember> results) {
                                        // An empty list means no member matched the username, so
                                        // no profile is opened.
                                        if (results.isEmpty()) {
                                            return;
                                        }
                                        final String memberId = results.get(0).getMemberId();
                                        NavigationHelper.openSingleProfilePage(MatchesActivity.this, memberId);
                                    }
                                }, null);
                    }
                }
            } else if (intent.hasExtra("memberId") && !NavigationHelper.OPEN_WITH_NEW_ACTIVITY_NOTIFICATION) {
                final String memberId = intent.getStringExtra("memberId");
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.openSingleProfilePage(MatchesActivity.this, memberId);
                    }
                }, 500);
            } else if (intent.hasExtra("jid")) {
                final String jid = intent.getStringExtra("jid");
                // The username is the part of the jid before '@'; for example "user42@host" gives
                // "user42".
                final String username = jid.substring(0, jid.indexOf("@"));
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.openChat(MatchesActivity.this, username);
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            parseIntent(intent);
            handleDeepLinking();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        String apiToken = getString(R.string.mobilewalla_api_token);
        // The ad service starts only when the token resource is not the literal "empty".
        if (!apiToken.equals("empty")) {
            Intent intent = new Intent(this, MobilewallaService.class);

            intent.putExtra("api_token", apiToken);
            intent.putExtra("host_name", getString(R.string.mobilewalla_hostname));
            intent.putExtra("partner_name", "oasis");
            startService(intent);
        }

        Intent intent = getIntent();
        if (intent != null) {
            parseIntent(intent);
            handleDeepLinking();
        }

        // Looking the fragment up by tag reuses one restored after recreation instead of stacking
        // a duplicate.
        MatchesFragment fragment = (MatchesFragment) getSupportFragmentManager().
                findFragmentByTag(MatchesFragment.FRAGMENT_TAG);
        if (null == fragment) {
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            fragment = MatchesFragment.getInstance();
            transaction.add(R.id.layout_fragment, fragment,
                    MatchesFragment.FRAGMENT_TAG);
            transaction.commit();
        }

        // The drawer opens 1.5 s later, and only if FIRST_TIME_LOAD_SESSION is still true when the
        // runnable runs, because the flag is checked again inside it.
        if (OasisSession.FIRST_TIME_LOAD_SESSION && null != mHandler) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OasisSession.FIRST_TIME_LOAD_SESSION)
                        mDrawerLayout.openDrawer(mDrawerLayout.findViewById(R.id.navigation_layout));
                }
            }, 1500);
        }
    }

    @Override
    protected boolean hasDrawerLayout() {
        return true;
    }

    @Override
    protected int getTitleRes() {
        return R.string.navigation_matches;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The flag is reset before posting, so a later onPostCreate does not repeat the
        // navigation. A chat alert code opens the chat with the username; otherwise a profile
        // opens only if a memberId was passed.
        if (NavigationHelper.OPEN_WITH_NEW_ACTIVITY_NOTIFICATION && username != null) {
            NavigationHelper.OPEN_WITH_NEW_ACTIVITY_NOTIFICATION = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (alertCode != null && AlertUtils.CHAT_ACTION.contains(alertCode)) {
                        NavigationHelper.openChat(MatchesActivity.this, username);
                    } else {
                        if (memberId != null)
                            NavigationHelper.openSingleProfilePage(MatchesActivity.this, memberId);
                    }
                }
            }, 2000);
        }
    }
}
