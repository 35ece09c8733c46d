/*
 * Drives the navigation drawer and screen changes. It builds the drawer's item list, renders each
 * row with a count badge or an icon, remembers the selected item and maps a tapped item to the
 * activity it launches. Static helpers open specific screens with the transition animation turned
 * off. They send forced account states (password reset, email verification or confirmation,
 * reactivation) to a forced screen and finish the caller. Logout broadcasts, restarts at home in a
 * fresh task and clears chat, notification, session and cache state. An item's itemTextRes is its
 * identity throughout: setupNavItemList sets it, and isCurrentClicked, gotoActivity and NavAdapter
 * switch or compare on it.
 */
package com.lannorio.android.utilities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.HomeActivity;
import com.lannorio.android.activities.postsession.ForcedActivity;
import com.lannorio.android.activities.postsession.ForcedPasswordResetActivity;
import com.lannorio.android.adfree.AdFreeActivity;
import com.lannorio.android.chat.ChatActivity;
import com.lannorio.android.chat.ConversationActivity;
import com.lannorio.android.contactus.ContactUsActivity;
import com.lannorio.android.events.subscription.LogoutCleanUpEvent;
import com.lannorio.android.likes.LikesViewPagerActivity;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.maybes.MaybesActivity;
import com.lannorio.android.models.member.Session;
import com.lannorio.android.nearby.NearByActivity;
import com.lannorio.android.search.SearchActivity;
import com.lannorio.android.services.stores.FullProfileCache;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.services.stores.LikeSentStore;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.services.stores.MaybesStore;
import com.lannorio.android.services.stores.ProfileViewCache;
import com.lannorio.android.services.stores.SearchStore;
import com.lannorio.android.settings.SettingsActivity;
import com.lannorio.android.shoutout.ShoutOutActivity;
import com.lannorio.android.singleprofile.GalleryPhotosActivity;
import com.lannorio.android.singleprofile.SingleProfileActivity;
import com.lannorio.android.updateprofile.UpdateProfileActivity;
import com.lannorio.android.utilities.DBHelper.ChatItemDaoHelper;
import com.lannorio.android.xmpp.OasisXmppChat;
import com.lannorio.android.xmpp.OasisXmppManager;
import com.lannorio.android.xmpp.OasisXmppRoster;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NavigationHelper {

    /**
     * Public static flag that logout resets to false; it is not read here.
     */
    public static boolean OPEN_WITH_NEW_ACTIVITY_NOTIFICATION = false;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NavigationHelper INSTANCE;

    /**
     * Holds a string resource id, compared against NavItem.itemTextRes; it starts with the matches
     * item selected.
     */
    int selectedTextRes = R.string.navigation_matches;

    private NavigationHelper() {

    }

    public static NavigationHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NavigationHelper();
        }
        return INSTANCE;
    }

    /**
     * For isCurrentClicked to report an item, the id passed must equal that item's itemTextRes.
     * gotoActivity does not call this, so callers update the selection themselves.
     */
    public void updateSelected(int selectedTextRes) {
        this.selectedTextRes = selectedTextRes;
    }

    public boolean isCurrentClicked(NavItem navItem) {
        return selectedTextRes == navItem.itemTextRes;
    }

    /**
     * Posts the launch on the activity's handler with a 200 ms delay instead of starting at once.
     * The item's text resource picks the activity class.
     */
    public void gotoActivity(final NavItem navItem, final BaseActivity baseActivity) {
        baseActivity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Class c = null;
                switch (navItem.itemTextRes) {
                    case R.string.navigation_matches:
                        c = MatchesActivity.class;
                        break;
                    case R.string.navigation_likes:
                        c = LikesViewPagerActivity.class;
                        break;
                    case R.string.navigation_nearby:
                        c = NearByActivity.class;
                        break;
                    case R.string.navigation_search:
                        c = SearchActivity.class;
                        break;
                    case R.string.navigation_shoutout:
                        c = ShoutOutActivity.class;
                        break;
                    case R.string.navigation_updateprofile:
                        c = UpdateProfileActivity.class;
                        break;
                    case R.string.navigation_settings:
                        c = SettingsActivity.class;
                        break;
                    case R.string.navigation_contactus:
                        c = ContactUsActivity.class;
                        break;
                    case R.string.contacts_chat:
                        c = ConversationActivity.class;
                        break;
                    case R.string.likes_my_maybes:
                        c = MaybesActivity.class;
                        break;
                    case R.string.navigation_adfree:
                        c = AdFreeActivity.class;
                        break;

                }
                // c stays null for any item id not listed above, and then nothing launches.
                if (c != null) {
                    startActivity(c, baseActivity);
                }
            }
        }, 200);
    }

    /**
     * SingleProfileActivity is routed through openSingleProfilePage with the username last stored
     * in SearchHelper. Every other class is started with a plain intent.
     * overridePendingTransition(0, 0) turns off the enter and exit animation here and in the
     * helpers below.
     */
    public static void startActivity(Class c, BaseActivity baseActivity) {
        if (c == SingleProfileActivity.class) {
            openSingleProfilePage(baseActivity, SearchHelper.getInstance().getSearchedUsername());
        } else {
            Intent i = new Intent(baseActivity, c);
            baseActivity.startActivity(i);
            baseActivity.overridePendingTransition(0, 0);
        }

    }

    public static void openSingleProfilePage(Activity pActivity, String pMemberId) {
        Intent i;
        // A null member id opens UpdateProfileActivity instead of a member's profile.
        if (pMemberId != null) {
            i = new Intent(pActivity, SingleProfileActivity.class);
            i.putExtra("EXTRA_MEMBER_ID", pMemberId);
        } else {
            i = new Intent(pActivity, UpdateProfileActivity.class);
        }
        pActivity.startActivity(i);
        pActivity.overridePendingTransition(0, 0);
    }

    /**
     * Passes the starting photo position and member id as extras for the gallery screen.
     */
    public static void openGalleryViewPagerActivity(Activity pActivity, String pMemberId, int pCurrentPos) {
        Intent i = new Intent(pActivity, GalleryPhotosActivity.class);
        i.putExtra("EXTRA_CURRENT_POS", pCurrentPos);
        i.putExtra("EXTRA_MEMBER_ID", pMemberId);
        pActivity.startActivity(i);
        pActivity.overridePendingTransition(0, 0);
    }

    public static void openUpdateProfileActivity(Activity activity) {
        Intent i = new Intent(activity, UpdateProfileActivity.class);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    public static void openLikes(Activity activity) {
        Intent intent = new Intent(activity, LikesViewPagerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void openNewSearch(Activity activity) {
        // Clears the stored searched username before opening search, so a later
        // SingleProfileActivity launch through startActivity falls back to UpdateProfileActivity
        // until a new username is stored.
        SearchHelper.getInstance().updateSearchedUsername(null);
        Intent i = new Intent(activity, SearchActivity.class);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    public static void openNearBy(Activity activity) {
        Intent i = new Intent(activity, NearByActivity.class);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    public static void openConversation(Activity activity) {
        // The activity must be a BaseActivity, or the cast throws ClassCastException.
        startActivity(ConversationActivity.class, (BaseActivity) activity);
    }

    public static void logout(Context context) {
        // The default logout treats the auth as invalid, so the token is invalidated, and marks
        // the logout as not auto-triggered.
        logout(context, true, false);
    }
    
    public static void openChat(Activity pActivity,String pChatJid) {
        // Removes the pending new-message entry for this jid before the chat opens.
        ConversationManager.getInstance().removeNewMessageByFullName(pChatJid);
        Intent iChat=new Intent(pActivity,ChatActivity.class);
        iChat.putExtra("EXTRA_USERNAME",pChatJid);
        pActivity.startActivity(iChat);
        pActivity.overridePendingTransition(0, 0);
    }

    /**
     * Finishes the calling activity so it is not left behind the reset screen. The username extra
     * is sent as an empty string.
     */
    static void onForcedPasswordResetRequired(Activity activity) {
        Intent i = new Intent(activity, ForcedPasswordResetActivity.class);
        i.putExtra("com.lannorio.android.EXTRA_USERNAME", "");
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Verification and confirmation share one path and differ only in the FORCED_TYPE extra passed
     * on.
     */
    static void onForcedEmailVerificationRequired(Activity activity, Session session) {
        handleUnverifiedOrBouncedEmail(activity, session, "com.lannorio.android.FORCED_VERIFICATION");
    }

    static void onForcedEmailConfirmRequired(Activity activity, Session session) {
        handleUnverifiedOrBouncedEmail(activity, session, "com.lannorio.android.FORCED_CONFIRM");
    }

    /**
     * Opens the forced screen in activate mode without touching the current session, then finishes
     * the caller.
     */
    static void onReactivateRequired(Activity activity, Session session) {
        Intent i = new Intent(activity, ForcedActivity.class);
        i.putExtra("com.lannorio.android.FORCED_TYPE", "com.lannorio.android.FORCED_ACTIVATE");
        i.putExtra("com.lannorio.android.EXTRA_USERNAME", "");
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Copies the login type and email from the server Session into the current OasisSession first,
     * so the forced screen and later steps can read them. The email is also passed as an extra.
     */
    private static void handleUnverifiedOrBouncedEmail(Activity activity, Session session,
                                                       String type) {
        OasisSession oasisSession = OasisSession.getCurrentSession();
        oasisSession.setLoginTypeId(session.getLoginTypeId());
        oasisSession.setEmailAddress(session.getEmailAddress());

        Intent intent = new Intent(activity, ForcedActivity.class);
        intent.putExtra("com.lannorio.android.FORCED_TYPE", type);
        intent.putExtra("com.lannorio.android.EXTRA_EMAIL", session.getEmailAddress());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Order matters here. Local receivers get the logout broadcast first. HomeActivity is started
     * with NEW_TASK|CLEAR_TASK, which drops the existing back stack, and NEW_TASK also allows
     * starting from a non-Activity context. Client-side state is then torn down: roster,
     * notifications, chat items, token, XMPP state, session and caches. The transition override is
     * applied only when the context is an Activity.
     */
    public static void logout(Context context, boolean isAuthInvalid, boolean autoTriggered) {
        Intent LogoutBroadcastIntent = new Intent("com.lannorio.android.broadcast.BROADCAST_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(LogoutBroadcastIntent);

        Intent i = new Intent(context, HomeActivity.class);
        i.putExtra("EXTRA_LOG_OUT", isAuthInvalid);
        i.putExtra("autologout", autoTriggered);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
        OasisXmppRoster.getInstance().clear();
        //Cancel notification manager
        NotificationManager mNotificationManager = (NotificationManager) OasisApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        //clean up all the components that need to be observer user logout event
        EventBus.getDefault().post(new LogoutCleanUpEvent());
        ChatItemDaoHelper.getInstance().deleteAll();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The last login username is read before the session is cleared; it is null if it was
        // never stored, and it is what invalidateToken receives.
        String lastLoginUsername = prefs.getString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", null);

        // log out the current user
        if (isAuthInvalid) {
            AccountUtils.invalidateToken(lastLoginUsername);
        }

        //clear the global object when logout
        OasisXmppChat.getInstance().getUnreadMessageUsernameSet().clear();
        OasisApplication.newGroups.clear();

        OasisXmppManager.getInstance().xmppRequestStateChange(1);

        //Clear the session
        OasisSession.getCurrentSession().clearSession();
        // Marks the next session load as a first load, and resets the join flag.
        OasisSession.FIRST_TIME_LOAD_SESSION = true;
        OPEN_WITH_NEW_ACTIVITY_NOTIFICATION = false;

        OasisApplication.isJoin = false;

        //clear cache when user log out
        FullProfileCache.getInstance().clear();
        SearchStore.get().clear();
        LikeSentStore.getInstance().clear();
        LikeReceiveStore.getInstance().clear();
        MaybesStore.get().clear();
        MatchesStore.get().clear();
        ProfileViewCache.getInstance().clear();
    }

    /**
     * Items are added in a fixed order: matches, likes, search, chat, optional shout-out, optional
     * ad-free, update profile, settings, contact us. That gives seven to nine items. Only the
     * search item gets a right icon.
     */
    public static List<NavItem> setupNavItemList() {
        List<NavItem> navItemList = new ArrayList<>();
        //Matches
        NavItem item1 = new NavItem();
        item1.leftIconRes = R.drawable.nav_matches;
        item1.itemTextRes = R.string.navigation_matches;
        navItemList.add(item1);
        //Likes
        NavItem item2 = new NavItem();
        item2.leftIconRes = R.drawable.nav_likes;
        item2.itemTextRes = R.string.navigation_likes;
        navItemList.add(item2);
        //Search
        NavItem item3 = new NavItem();
        item3.leftIconRes = R.drawable.nav_search;
        item3.rightIconRes = R.drawable.edit;
        item3.itemTextRes = R.string.navigation_search;
        navItemList.add(item3);
        //Chat
        NavItem item4 = new NavItem();
        item4.leftIconRes = R.drawable.nav_chat;
        item4.itemTextRes = R.string.contacts_chat;
        navItemList.add(item4);
        //ShoutOut
        if (OasisSession.getCurrentSession().getCurrentMember() != null
                && OasisSession.getCurrentSession().getCurrentMember().hasShoutOutButton()) {
            NavItem item5 = new NavItem();
            item5.leftIconRes = R.drawable.nav_shoutout;
            item5.itemTextRes = R.string.navigation_shoutout;
            navItemList.add(item5);
        }
        if (OasisSession.getCurrentSession().getCurrentMember() != null
                && OasisSession.getCurrentSession().getCurrentMember().hasAdFreeButton()) {
            //Adfree
            NavItem item6 = new NavItem();
            item6.leftIconRes = R.drawable.nav_adfree;
            item6.itemTextRes = R.string.navigation_adfree;
            navItemList.add(item6);
        }
        //UpdateProfile
        NavItem item7 = new NavItem();
        item7.leftIconRes = R.drawable.nav_profile;
        item7.itemTextRes = R.string.navigation_updateprofile;
        navItemList.add(item7);
        //Setting
        NavItem item8 = new NavItem();
        item8.leftIconRes = R.drawable.nav_settings;
        item8.itemTextRes = R.string.navigation_settings;
        navItemList.add(item8);
        //Contact Us
        final NavItem item9 = new NavItem();
        item9.leftIconRes = R.drawable.nav_contactus;
        item9.itemTextRes = R.string.navigation_contactus;
        navItemList.add(item9);

        return navItemList;
    }

    /**
     * itemTextRes doubles as the item's id and its label. A rightIconRes of 0 means no right icon.
     * rightText is overwritten by NavAdapter each time the row is drawn.
     */
    public static class NavItem {
        public int itemTextRes;
        int leftIconRes;
        int rightIconRes;
        public String rightText;
    }

    /**
     * Fills drawer rows and works out each badge from live store counts every time a row is drawn.
     */
    public static class NavAdapter extends ArrayAdapter<NavItem> {

        int mRes = 0;

        public NavAdapter(Context context, int resource,
                          List<NavItem> objects) {
            super(context, resource, objects);
            this.mRes = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a fresh one only when
            // convertView is null.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.row_navi_item, parent, false);
            }

            NavItem item = getItem(position);

            ImageView base = (ImageView) v.findViewById(R.id.left_icon);
            base.setImageResource(item.leftIconRes);

            TextView categoryView = (TextView) v.findViewById(R.id.item_textview);
            categoryView.setText(item.itemTextRes);

            TextView rightTextView = (TextView) v.findViewById(R.id.right_textview);
            ImageView rightIcon = (ImageView) v.findViewById(R.id.right_icon);
            // number stays 0 and rightInfo null for any item other than matches, likes and chat.
            int number = 0;
            String rightInfo = null;
            switch (item.itemTextRes) {
                case R.string.navigation_matches:
                    number = MatchesStore.get().getMemberIds().size();
                    // Matches counts above 199 are capped for display; for example, 250 members
                    // shows "199+" and 42 shows "42".
                    rightInfo = number > 199 ? "199+" : String.valueOf(number);
                    break;
                case R.string.navigation_likes:
                    number =  LikeReceiveStore.getInstance().getJids().size();
                    rightInfo = String.valueOf(number);
                    break;
                case R.string.contacts_chat:
                    number = OasisXmppRoster.ONLINE_COUNTER;
                    rightInfo = String.valueOf(number);
                    break;
            }
            // A zero count shows no text, and the right icon shows only for an item without text that has one.
            item.rightText = number == 0 ? null : rightInfo;

            // A badge text and the right icon are never shown together; the text takes precedence.
            if (item.rightText != null) {
                rightIcon.setVisibility(View.GONE);
                rightTextView.setVisibility(View.VISIBLE);
                rightTextView.setText(item.rightText);
            } else {
                rightTextView.setVisibility(View.GONE);
                if (item.rightIconRes != 0) {
                    rightIcon.setImageResource(item.rightIconRes);
                    rightIcon.setVisibility(View.VISIBLE);
                } else {
                    rightIcon.setVisibility(View.GONE);
                }
            }

            return v;
        }
    }
}
