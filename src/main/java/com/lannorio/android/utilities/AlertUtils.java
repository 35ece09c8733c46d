/*
 * Holds the in-memory list of alerts shown to the user and adds ad entries to it. reloadAlerts
 * replaces the list with the newest alerts from AlertDBHelper, capped at
 * OasisApplication.MAX_ALERTS_TO_SHOW. It then calls generateAlertWithAds, which inserts type-1 ad
 * placeholders, or a type -1 empty marker when there are no alerts. Separate helpers decide
 * whether a type-3 partner ad alert may be shown once a day, build it from the current member's
 * seeking gender and age, and open its command URI. convertContent turns the bracket markup in
 * alert text into styled text.
 */
package com.lannorio.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.models.Member;
import com.lannorio.android.utilities.DBHelper.Alert;
import com.lannorio.android.utilities.DBHelper.AlertDBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlertUtils {
    /**
     * Filled by an instance initializer on an anonymous HashSet subclass; the set is public and
     * stays mutable.
     */
    public static Set<String> OTHER_PROFILE_ACTIONS = new HashSet<String>() {
        {
            add("profile-like");
            add("like-matched");
            add("profile-view");
            add("shoutout");
            add("profile-photo-like");
            add("private-received");
            add("suggested-match");
            add("offline-shoutout");
            add("offline-profile-like-match");
            add("offline-profile-like");
            add("like-reminder");
            add("contact-online");
            add("contact-added");
            add("broadcast-theme-update");
            add("broadcast-profile-update");
            add("broadcast-private-update");
            add("broadcast-primary-update");
            add("broadcast-gallery-update");
            add("member-online");
        }
    };
    public static Set<String> MY_PROFILE_ACTIONS = new HashSet<String>() {
        {
            add("images-approved");
            add("images-rejected");
            add("profile-approved");
            add("profile-rejected");
        }
    };
    public static Set<String> WHO_LIKES_ME_ACTION = new HashSet<String>() {
        {
            add("multi-offline-profile-like");
        }
    };
    public static Set<String> CHAT_ACTION = new HashSet<String>() {
        {
            add("offline-message");
        }
    };
    /**
     * Created lazily by getInstance. The alerts list lives on this single instance, so every
     * static method reaches it through getInstance().
     */
    private static AlertUtils INSTANCE = null;
    private List<Alert> alerts = new ArrayList<Alert>();
    /**
     * Shared placeholder with type -1 that stands for an empty alert list; the same object is
     * reused on every empty reload.
     */
    public static Alert EMPTY_ALERT = new Alert();

    static {
        EMPTY_ALERT.setType(-1);
    }

    private AlertUtils() {
    }

    public static AlertUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AlertUtils();
        }
        return INSTANCE;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    /**
     * Counts every entry whose isNew flag is set, including inserted entries such as the type-3
     * alert, which is built with isNew true.
     */
    public int getNewAlertsCount(){
        int count = 0;
        for(Alert a : alerts){
            if(a.getIsNew())
                count++;
        }
        return count;
    }

    public static boolean shouldShowRSVPAd() {
        // Can return true only when OasisApplication.isAustralia() is true. The last-shown time is
        // stored under a key that includes the current member's username.
        if (OasisApplication.isAustralia()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OasisApplication.getAppContext());

            long lastCheck = sharedPrefs.getLong("com.lannorio.android.preference.LAST_RSVP_" + OasisSession.getCurrentSession().getCurrentMember().getUsername(), 0);
            // 24 * 1000 * 60 * 60 is 86,400,000 ms, one day. A missing key reads as 0, so a member
            // with no recorded time always qualifies.
            if ((System.currentTimeMillis() - lastCheck) > 24 * 1000 * 60 * 60) {
                return true;
            }
        }
        return false;
    }

    public static void reloadAlerts() {
        // The list object is cleared and refilled rather than replaced, so anyone holding the
        // reference from getAlerts sees the new contents.
        getInstance().alerts.clear();
        getInstance().alerts.addAll(AlertDBHelper.getInstance().getTheMostRecentAlertsOrderByTime(OasisApplication.MAX_ALERTS_TO_SHOW));
        generateAlertWithAds();
    }

    public static void generateAlertWithAds() {

        // An empty list gets only the placeholder and no ads, and the return skips the ad
        // insertion below.
        if (getInstance().alerts.isEmpty()) {
            getInstance().alerts.add(EMPTY_ALERT);
            return;
        }
        Iterator<Alert> alertIterator = getInstance().alerts.iterator();
        // Earlier ad placeholders (type 1) are removed first, so running this again does not stack
        // new ads on top of old ones.
        while (alertIterator.hasNext()) {
            Alert a = alertIterator.next();
            if (a.getType() == 1) {
                alertIterator.remove();
            }
        }

        // an ad goes before the 5th alert and before every 11th alert
        List<Alert> newAlerts = new ArrayList<>();
        for (int i = 0; i < getInstance().alerts.size(); i++) {
            // With 12 alerts, i = 4 and i = 10 match, so ads go before the 5th and 11th alerts and
            // the list grows to 14; with 25 alerts, i = 4, 10 and 21 match. Ads are inserted only
            // when SettingsHelper.hasAds() is true and no ad-free period is active.
            if (((i + 1) % 11 == 0 ||
                    (i + 1) == 5
            )
                    && SettingsHelper.hasAds() && !OasisSession.getCurrentSession().isAdFreeActive()) {
                Alert adAlert = new Alert();
                adAlert.setType(1);
                newAlerts.add(adAlert);
            }
            newAlerts.add(getInstance().alerts.get(i));
        }

        // The rebuilt list is copied back into the same list object, which keeps outside
        // references valid.
        getInstance().alerts.clear();
        getInstance().alerts.addAll(newAlerts);
    }

    public static Alert getRSVPAdAlert() {
        String url = "";
        String command = "";
        String content = "";
        Member currentMember = OasisSession.getCurrentSession().getCurrentMember();

        if (currentMember == null) {
            // A logged-in member is required because the alert is built from that member's seeking
            // gender, age, id and username.
            throw new IllegalStateException("The getRSVPAdAlert() method shouldn't be called when no user is logged in.");
        }

        // Seeking gender ids 2 and 1 each pick their own image, text and link for the age bands
        // 18–28, 29–39 and 40+. Any other id, or an age under 18, leaves url, content and command
        // as empty strings.
        if (currentMember.getSeekingGenderTypeId() == 2) {
            if (currentMember.getAge() >= 18 && currentMember.getAge() <= 28) {
                url = "https://static.media-cdn.example/assets/images3/thirdparty/rsvp/Banner_60x60px_M_20yr.jpg";
                content = "Great guys are waiting to meet you on RSVP.\nJoin today for free!";
                command = "http://ad.doubleclick.net/ddm/clk/288355278;115370935;r";
            } else if (currentMember.getAge() >= 29 && currentMember.getAge() <= 39) {
                url = "https://static.media-cdn.example/assets/images3/thirdparty/rsvp/Banner_60x60px_M_30yr.jpg";
                content = "Great guys are waiting to meet you on RSVP.\nJoin today for free!";
                command = "http://ad.doubleclick.net/ddm/clk/288355278;115370935;r";
            } else if (currentMember.getAge() >= 40) {
                url = "https://static.media-cdn.example/assets/images3/thirdparty/rsvp/Banner_60x60px_M_40yr.jpg";
                content = "With 500+ single men joining RSVP every day, what are you waiting for?\nJoin today!";
                command = "http://ad.doubleclick.net/ddm/clk/288355360;115368391;m";
            }
        } else if (currentMember.getSeekingGenderTypeId() == 1) {
            if (currentMember.getAge() >= 18 && currentMember.getAge() <= 28) {
                url = "https://static.media-cdn.example/assets/images3/thirdparty/rsvp/Banner_60x60px_20yr.jpg";
                content = "Meet great girls like this on RSVP.\nIt's free to join, search and gauge interest!";
                command = "http://ad.doubleclick.net/ddm/clk/288355368;115368394;x";
            } else if (currentMember.getAge() >= 29 && currentMember.getAge() <= 39) {
                url = "https://static.media-cdn.example/assets/images3/thirdparty/rsvp/Banner_60x60px_30yr.jpg";
                content = "Meet great girls like this on RSVP.\nIt's free to join, search and gauge interest!";
                command = "http://ad.doubleclick.net/ddm/clk/288355368;115368394;x";
            } else if (currentMember.getAge() >= 40) {
                url = "https://static.media-cdn.example/assets/images3/thirdparty/rsvp/Banner_60x60px_40yr.jpg";
                content = "With 500+ single ladies joining RSVP every day, what are you waiting for?\nJoin today!";
                command = "http://ad.doubleclick.net/ddm/clk/288355290;115369266;q";
            }
        }

        Alert alert = new Alert();
        // Type 3 marks this as the partner ad that executeRSVPAdAlertCommand acts on.
        alert.setType(3);
        alert.setThumbnailURL(url);
        alert.setCommand(command);
        alert.setContent(content);
        // The current time in milliseconds gives each built alert a new id, unless two alerts are
        // built in the same millisecond.
        alert.setId(System.currentTimeMillis());
        alert.setReceivedDate(new Date());
        alert.setMemberId(Integer.toString(currentMember.getMemberId()));
        alert.setUserName(currentMember.getUsername());
        alert.setAlertCode("RSVP ad");
        alert.setImageURL(url);
        alert.setOwnerId(Integer.toString(currentMember.getMemberId()));
        alert.setIsNew(true);

        return alert;
    }

    public static void executeRSVPAdAlertCommand(Alert a, Context context) {
        // Entries of any other type are ignored. A type-3 command is opened with ACTION_VIEW,
        // which lets the system pick an app that handles the URI.
        if (a.getType() == 3) {
            Intent launchRsvpIntent = new Intent(Intent.ACTION_VIEW);
            launchRsvpIntent.setData(Uri.parse(a.getCommand()));
            context.startActivity(launchRsvpIntent);
        }
    }

    public static Spanned convertContent(String english) {
        // Bracket tokens become font tags that Html.fromHtml then parses. For example,
        // "[user]name[enduser] likes you" renders "name" bold in one color followed by plain text,
        // and text inside [sub]…[endsub] gets a second color without bold. A null argument throws
        // NullPointerException.
        return Html.fromHtml(
                english.replace("[user]", "<font color=#1e3f62><b>")
                        .replace("[enduser]", "</b></font>")
                        .replace("[sub]", "<font color=#c01f49>")
                        .replace("[endsub]", "</font>"));
    }
}
