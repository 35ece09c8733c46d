/*
 * Drives a member's profile page the way a user does. It covers a like that reaches the other
 * member over XMPP and ends in a chat; maybe and not-interested; block, unblock and report; the
 * toast answers for likes the server refuses; and the upsell shown when likes are limited. Each
 * test opens a profile with openProfile and presses action buttons with tap, which waits for the
 * button to carry the expected action tag. Dots-menu items are picked with menu. State is set and
 * checked on the test backend's Member objects, and top reads whichever fragment fills the page's
 * fragment area.
 */
package com.lannorio.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.chat.ChatActivity;
import com.lannorio.android.fragments.ReportFragment;
import com.lannorio.android.fragments.postsession.ForcedUnlimitedLikesFragment;
import com.lannorio.android.services.stores.LikeReceiveStore;
import com.lannorio.android.settings.SettingsFragment;
import com.lannorio.android.singleprofile.SingleProfileActivity;
import com.lannorio.android.updateprofile.EditProfileFragment;
import com.lannorio.android.utilities.NavigationHelper;
import com.lannorio.android.xmpp.OasisXmppRoster;
import com.lannorio.android.xmpp.enums.XmppLinkStatus;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Member;

import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleProfileTest {

    @Test
    public void aLikeReachesTheOtherMemberWhoAcceptsIt() {
        Member me = TestSupport.newMember("plike", 2, 1, 30);
        Member her = TestSupport.newMember("pher", 1, 2, 28);
        // Gives me a private photo to share below.
        TestSupport.backend().addGalleryPhoto(me, "", true);
        SingleProfileActivity profile = openProfile(TestSupport.login(me), her);

        // scrolling the profile records the view once a session
        ScrollView scroll = (ScrollView) profile.findViewById(R.id.full_profile_scroll_view);
        scroll.scrollTo(0, 40);
        // The first scroll records a view, with a viewedAt time, in me's link to her.
        waitFor("the view", () -> me.links.get(her.id) != null && me.links.get(her.id).viewedAt > 0);
        // Cleared and scrolled again, so viewedAt still being 0 after the like shows the second
        // scroll recorded nothing.
        me.links.get(her.id).viewedAt = 0;
        scroll.scrollTo(0, 80);

        tap(profile, R.id.iv_right, "ACTION_LIKE");
        // The like also sends an XMPP subscribe, seen in the app's roster as SENT for her jid.
        waitFor("the subscribe presence", () -> OasisXmppRoster.getInstance().xmppLinkStatusForJid(her.jid()) == XmppLinkStatus.SENT);
        assertTrue(me.likes(her));
        assertEquals(0, me.links.get(her.id).viewedAt);
        // After a like the centre button offers to cancel it.
        assertEquals("ACTION_CANCEL_LIKE", profile.findViewById(R.id.iv_center).getTag());

        // his private photos: shared with her, then no longer
        TextView info = (TextView) profile.findViewById(R.id.txtInfoOther);
        menu(profile, R.id.full_profile_share_private);
        // Sharing shows a notice line, and unsharing hides it again.
        assertEquals(profile.getString(R.string.profile_message_privatesent), info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());
        menu(profile, R.id.full_profile_unshare_private);
        assertEquals(View.GONE, info.getVisibility());

        // she logs in: the like waits as a received one, with accept and reject on his profile
        NavigationHelper.logout(profile);
        // After the logout she logs in on the same app and opens me's profile.
        SingleProfileActivity his = openProfile(TestSupport.login(her), me);
        waitFor("the received like", () -> LikeReceiveStore.getInstance().containsJid(me.jid()));
        waitFor("accept and reject", () -> "ACTION_ACCEPT".equals(his.findViewById(R.id.iv_right).getTag()));
        assertEquals("ACTION_REJECT", his.findViewById(R.id.iv_left).getTag());
        tap(his, R.id.iv_right, "ACTION_ACCEPT");
        // Any roster type but none passes, so a one-way subscription is enough.
        waitFor("the contact on the server", () -> OasisXmppRoster.getInstance().getRoster().getEntry(me.jid()) != null
                && OasisXmppRoster.getInstance().getRoster().getEntry(me.jid()).getType() != RosterPacket.ItemType.none);
        waitFor("the chat button", () -> "ACTION_CHAT".equals(his.findViewById(R.id.iv_center).getTag()));
        tap(his, R.id.iv_center, "ACTION_CHAT");
        // The chat intent carries me's username as created, not lowercased.
        assertEquals(me.username, nextStarted(his, ChatActivity.class).getStringExtra("EXTRA_USERNAME"));
    }

    @Test
    public void maybeNotInterestedChangedMindBlockUnblockAndReport() {
        Member me = TestSupport.newMember("pact", 2, 1, 30);
        Member her = TestSupport.newMember("pshe", 1, 2, 28);
        SingleProfileActivity profile = openProfile(TestSupport.login(me), her);

        tap(profile, R.id.iv_center, "ACTION_MAYBE");
        // Each action is checked on me's link to her in the backend.
        waitFor("the maybe", () -> me.links.get(her.id) != null && me.links.get(her.id).maybe);
        tap(profile, R.id.iv_left, "ACTION_NOT_INTERESTED");
        waitFor("not interested", () -> me.links.get(her.id).nothanks);
        tap(profile, R.id.iv_center, "ACTION_CHANGE_MIND");
        waitFor("changed mind", () -> !me.links.get(her.id).nothanks);

        // Blocking asks first, and the latest alert's positive button confirms.
        menu(profile, R.id.full_profile_block);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the block", () -> me.blocks(her));
        // A blocked profile hides its action buttons.
        waitFor("no actions", () -> profile.findViewById(R.id.view_profile_action_buttons).getVisibility() == View.GONE);
        menu(profile, R.id.full_profile_unblock);
        waitFor("the unblock", () -> !me.blocks(her));

        menu(profile, R.id.full_profile_report);
        ReportFragment report = (ReportFragment) top(profile);
        View form = report.getView();
        form.findViewById(R.id.confirm).performClick();    // no reason picked: the reasons open, nothing is sent
        // The first confirm opened the reasons dialog, and position 1 is picked there.
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fillme);
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        ((EditText) form.findViewById(R.id.moreinfo)).setText("  fake photos  ");
        form.findViewById(R.id.confirm).performClick();
        // The newest report must name her, and the extra text must arrive trimmed.
        waitFor("the report", () -> !TestSupport.backend().reports.isEmpty()
                && TestSupport.backend().reports.get(TestSupport.backend().reports.size() - 1).get("reportedMemberId").getAsInt() == her.id);
        assertEquals("fake photos", TestSupport.backend().reports.get(TestSupport.backend().reports.size() - 1).get("furtherInfo").getAsString());
    }

    @Test
    public void likeAnswersShowWhatTheServerSaid() {
        Member me = TestSupport.newMember("pans", 2, 1, 30);
        Member her = TestSupport.newMember("pans", 1, 2, 28);
        SingleProfileActivity profile = openProfile(TestSupport.login(me), her);

        me.link(her).likedAt = System.currentTimeMillis();      // liked from another device
        // Each case sets one refusal on the backend's Member objects, tries a like, checks the
        // toast, then undoes the refusal so the next case stands alone.
        assertLikeAnswer(profile, R.string.action_response_like_already_sent);
        me.link(her).likedAt = 0;
        me.underReview = true;
        assertLikeAnswer(profile, R.string.action_response_under_review);
        me.underReview = false;
        her.profileHidden = true;
        assertLikeAnswer(profile, R.string.action_response_hidden);
        her.profileHidden = false;
        // This is her block of me, not mine of her.
        her.link(me).blocked = true;
        assertLikeAnswer(profile, R.string.action_response_blocked);
        // None of the refused tries recorded a like.
        assertFalse(me.likes(her));
    }

    @Test
    public void limitedLikesOpenTheUpsellWhoseStepsOpenSettingsAndTheProfileEditor() {
        // This member is created with createMember and its own arguments; the step counts below
        // show the profile has no photo and is empty.
        Member me = TestSupport.backend().createMember("plim" + System.nanoTime() % 100000000, TestSupport.PASSWORD, 2, 1, 30, 1001, false);
        Member her = TestSupport.newMember("plher", 1, 2, 28);
        // Ten links stamped liked now, keyed -1 to -10 so none is her id, count as likes already
        // sent.
        for (int i = 1; i <= 10; i++) {
            Member.Link sent = new Member.Link();
            sent.likedAt = System.currentTimeMillis();
            me.links.put(-i, sent);
        }
        SingleProfileActivity profile = openProfile(TestSupport.login(me), her);
        tap(profile, R.id.iv_right, "ACTION_LIKE");
        waitFor("the upsell", () -> top(profile) instanceof ForcedUnlimitedLikesFragment);
        // The upsell replaces the like, and none is recorded.
        assertFalse(me.likes(her));
        // no photo and an empty profile: two steps, the photo first
        ViewPager steps = (ViewPager) top(profile).getView().findViewById(R.id.viewpager);
        assertEquals(2, steps.getAdapter().getCount());
        // The photo step comes first, and its button opens the profile editor.
        steps.getChildAt(0).findViewById(R.id.button).performClick();
        waitFor("the profile editor", () -> top(profile) instanceof EditProfileFragment);

        // Changed on the backend before the profile is opened again from the old one.
        me.verified = false;
        SingleProfileActivity reopened = openProfile(profile, her);
        tap(reopened, R.id.iv_right, "ACTION_LIKE");
        waitFor("the upsell again", () -> top(reopened) instanceof ForcedUnlimitedLikesFragment);
        // unverified too: three steps, the e-mail first
        ViewPager again = (ViewPager) top(reopened).getView().findViewById(R.id.viewpager);
        assertEquals(3, again.getAdapter().getCount());
        again.getChildAt(0).findViewById(R.id.button).performClick();
        waitFor("the settings", () -> top(reopened) instanceof SettingsFragment);
    }

    private static void assertLikeAnswer(SingleProfileActivity profile, int message) {
        // Reset first so a toast left by an earlier case cannot match.
        ShadowToast.reset();
        tap(profile, R.id.iv_right, "ACTION_LIKE");
        // The resource text has its [/][/] markers removed before comparing, since the toast must
        // show it without them.
        String expected = profile.getString(message).replace("[/][/]", "");
        waitFor("the answer", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the like button to come back so the next case can tap it.
        waitFor("the like button back", () -> "ACTION_LIKE".equals(profile.findViewById(R.id.iv_right).getTag())
                && profile.findViewById(R.id.iv_right).getVisibility() == View.VISIBLE);
    }

    /** Opens the member's profile as the grids, alerts and notifications do. */
    static SingleProfileActivity openProfile(Activity from, Member member) {
        // Builds the profile activity from the intent NavigationHelper started, then waits until
        // the username shows and the right button has an action tag, so tap can run at once.
        NavigationHelper.openSingleProfilePage(from, String.valueOf(member.id));
        Intent intent = nextStarted(from, SingleProfileActivity.class);
        SingleProfileActivity profile = Robolectric.buildActivity(SingleProfileActivity.class, intent).setup().get();
        waitFor("the profile", () -> member.username.equals(
                ((TextView) profile.findViewById(R.id.tv_profile_username)).getText().toString())
                && profile.findViewById(R.id.iv_right).getTag() != null);
        return profile;
    }

    /** A finger's tap on the action button, once it carries the action. */
    static void tap(Activity activity, int id, String action) {
        // The tag names the action the button will run now; waiting for it and for visibility
        // keeps the tap off a button still being set up.
        View v = activity.findViewById(id);
        waitFor(action, () -> action.equals(v.getTag()) && v.getVisibility() == View.VISIBLE);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A real down and up at the view's centre in window coordinates runs the touch handling
        // rather than performClick; for example, a 100 by 40 view at (20, 300) is tapped at (70,
        // 320).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, and the final wait lets 250 ms of uptime pass before
        // returning.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the tap", () -> SystemClock.uptimeMillis() > t + 250);
    }

    /** Picks an item of the profile's dots menu. */
    private static void menu(Activity profile, int item) {
        profile.findViewById(R.id.iv_profile_dots).performClick();
        // The dots click opens a popup window, and the row is found by id in the latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View row = popup.getContentView().findViewById(item);
        // A hidden row fails the test instead of being clicked.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
    }

    private static Fragment top(SingleProfileActivity activity) {
        // Runs pending commits first so a fragment just added is found in layout_fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
    }
}
