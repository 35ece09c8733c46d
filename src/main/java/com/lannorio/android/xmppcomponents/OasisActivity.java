/*
 * Holds one activity entry, a code plus its details, and turns it into display text and a view.
 * parse reads the "activities" array of a JSON object into instances that carry only a code and a
 * date; every other field keeps its default until a setter fills it. The constructor builds a
 * per-instance table from activity code to a message template with <font> markup. getMessage picks
 * the template for the current code and fills its bracketed tokens from the Substitute values.
 * getActivityView hands the instance to a view creator. Icon, Substitute, Link and Image are
 * inner, non-static classes, so creating one from outside needs an enclosing OasisActivity.
 */
package com.lannorio.android.xmppcomponents;

import android.content.Context;
import android.view.View;

import com.lannorio.android.widgets.helpers.BaseViewCreator;
import com.lannorio.android.widgets.helpers.GeneralViewCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OasisActivity {
    /**
     * Neither parse nor the constructor sets activityId, memberId or days, so each stays 0 until
     * its setter is called.
     */
    private int activityId;
    private String code;
    private int memberId;
    /**
     * Null until setDate is called; parse fills it from the entry's "date" string.
     */
    private Date date;
    private int days;

    /**
     * Maps an activity code to its message template; it is filled once in the constructor and read
     * only by getMessage.
     */
    private HashMap<String, String> messageTable;
    private HashMap<String, Integer> layoutTable;

    /**
     * All four are created in the constructor, so their getters return non-null objects unless a
     * setter replaces them with null.
     */
    private Icon icon;
    private Substitute substitute;
    private Link link;
    private List<Image> images;

    public class Icon {
        private String src;
        private int width;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    public class Substitute {
        /**
         * Every field starts as an empty string, which getMessage treats as "no value" and so
         * leaves the matching token in the template; a field set to null would make its isEmpty
         * check in getMessage throw.
         */
        private String qty = "";
        private String discount = "";
        private String reason = "";
        private String description = "";
        private String descriptionType = "";
        private String likePhoto = "";
        private String shoutOut = "";
        private String location = "";

        public String getQty() {
            return qty;
        }

        public void setQty(String qty) {
            this.qty = qty;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescriptionType() {
            return descriptionType;
        }

        public void setDescriptionType(String descriptionType) {
            this.descriptionType = descriptionType;
        }

        public String getLikePhoto() {
            return likePhoto;
        }

        public void setLikePhoto(String likePhoto) {
            this.likePhoto = likePhoto;
        }

        public String getShoutOut() {
            return shoutOut;
        }

        public void setShoutOut(String shoutOut) {
            this.shoutOut = shoutOut;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }
    }

    public class Link {
        private String page;
        private int memberId;

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public int getMemberId() {
            return memberId;
        }

        public void setMemberId(int memberId) {
            this.memberId = memberId;
        }
    }

    public class Image {
        private String src;
        private int width;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * Returns every entry read before the first failure. A missing field, a wrong type or an
     * unparsable date ends the loop, prints the stack trace and yields the partial list, which may
     * be empty; neither exception reaches the caller.
     */
    public static List<OasisActivity> parse(String text){
        List<OasisActivity> activityList = new ArrayList<>();

        try {
            JSONObject object = new JSONObject(text);
            // getJSONArray throws JSONException when "activities" is absent or not an array, so
            // such input gives an empty list.
            JSONArray array = object.getJSONArray("activities");
            for(int x=0; x<array.length(); x++){
                JSONObject activityObject = array.getJSONObject(x);
                // getString throws JSONException when "code" is missing, which drops this entry
                // and every entry after it.
                OasisActivity activity = new OasisActivity(activityObject.getString("code"));
                // "HH" is the 0-23 hour field, so a value such as "2015-03-01 14:05:00" is read
                // as given. A new formatter per entry avoids
                // sharing SimpleDateFormat, which is not thread-safe.
                activity.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(activityObject.getString("date")));
                // An entry is added only after both its code and its date were read, so the list
                // never holds a half-filled entry.
                activityList.add(activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return activityList;
    }

    /**
     * Each instance builds its own template table. code may be any string, but only the keys below
     * give getMessage a template.
     */
    public OasisActivity(String code) {
        this.code = code;
        this.substitute = new Substitute();
        this.icon = new Icon();
        this.link = new Link();
        this.images = new ArrayList<>();

        // The bracketed tokens are matched case-sensitively by getMessage, so "[qty]" and
        // "[Reason]" must stay spelled exactly as the replacements expect.
        messageTable = new HashMap<>();
        messageTable.put("ProfileView", "Someone viewed your profile.");
        messageTable.put("PrivateReceived", "<font color=#c01f49>[Username]</font> has given you access to their private photos.");
        messageTable.put("PrivateRemovedReceived", "<font color=#c01f49>[Username]</font> has removed your access to their private photos.");
        messageTable.put("OfflineMessage", "<font color=#c01f49>[Username]</font> sent you a message while you were offline.");
        messageTable.put("Received", "<font color=#c01f49>[Username]</font> from <font color=#c01f49>[Location]</font> would like to make contact with you.");
        messageTable.put("Rejected", "<font color=#c01f49>[Username]</font> has not accepted your request.");
        messageTable.put("ImageRejected", "Your image was not approved.");
        messageTable.put("ImageApproved", "Your image has been approved.");
        messageTable.put("DescriptionRejected", "Profile text is rejected.");
        messageTable.put("DescriptionApproved", "Profile text is approved.");
        messageTable.put("BroadcastPrimaryUpdate", "Broadcast primary image update.");
        messageTable.put("BroadcastGalleryUpdate", "<font color=#c01f49>[Username]</font> has uploaded new photos to their public gallery.");
        messageTable.put("BroadcastProfileUpdate", "<font color=#c01f49>[Username]</font> has updated their profile description.");
        messageTable.put("BroadcastPrivateUpdate", "<font color=#c01f49>[Username] </font>has uploaded new photos to their private gallery.");
        messageTable.put("InactiveRejected", "The contact request you sent to <font color=#c01f49>[Username]</font> has been removed because their account is no longer activity.");
        messageTable.put("AcceptedRequest", "You have accepted the Contact Request from <font color=#c01f49>[Username]</font>.");
        messageTable.put("Accepted", "<font color=#c01f49>[Username]</font> has accepted your contact request.");
        messageTable.put("Removed", "<font color=#c01f49>[Username]</font> has removed you from their contacts.");
        messageTable.put("RequestExpiredReceived", "The Contact Request you received from <font color=#c01f49>[Username]</font> has expired.");
        messageTable.put("Inactive", "<font color=#c01f49>[Username]</font> has been removed from your contacts because their account is no longer active.");
        messageTable.put("InactiveCancelled", "The contact request from <font color=#c01f49>[Username]</font> has been removed because their account is no longer active.");
        messageTable.put("ReceivedSpecial", "<font color=#c01f49>[Username]</font> from <font color=#c01f49>[Location]</font> sent you a personalised contact request! [Reason]");
        messageTable.put("MemberUpgrade", "Your membership has been upgraded.");
        messageTable.put("MemberUpgradeExpired", "Your membership upgrade has expired.");
        messageTable.put("ProfileViewOffline", "<font color=#c01f49>[Username]</font> from <font color=#c01f49>[Location]</font> viewed your profile while you were offline.");
        messageTable.put("PackPurchased", "Your membership has been upgraded.");
        messageTable.put("PackExpired", "Your gold membership has expired.");
        messageTable.put("ThemeUpdated", "Your profile theme has been updated.");
        messageTable.put("BroadcastThemeUpdated", "<font color=#c01f49>[Username]</font> has updated their profile theme.");
        messageTable.put("PackCancelled", "Your membership upgrade has been cancelled.");
        messageTable.put("ShoutOutSent", "You sent a Shout Out.");
        messageTable.put("ShoutOutReceived", "<font color=#c01f49>[Username]</font> from <font color=#c01f49>[Location]</font> sent a Shout Out.");
        messageTable.put("PhotoLike", "<font color=#c01f49>[Username]</font> likes your photo.");
        messageTable.put("SecretFlirtMatch", "You and <font color=#c01f49>[Username]</font> both sent each other a secret flirt.");
        messageTable.put("PackExpiredNoDiscount", "Your gold membership has expired. Renew your membership now.");
        messageTable.put("LikeProfileReceived", "<font color=#c01f49>[Username]</font> from <font color=#c01f49>[Location]</font> likes your profile.");
        messageTable.put("LikeProfileMatched", "You and <font color=#c01f49>[Username]</font> both like each others profile!");
        messageTable.put("ReceivedProfileLikes", "Over <font color=#c01f49>[qty]</font> members have indicated they like your profile!");
        messageTable.put("ShoutOutAward", "You have been awarded a free Shout Out.");

        layoutTable = new HashMap<>();
    }

    /**
     * Looks up the template for code and replaces each token whose Substitute value is non-empty;
     * an empty value leaves its token in place. [Username] is not among the replacements, so it
     * comes back unchanged. Example: code "ReceivedProfileLikes" with qty "50" gives "Over <font
     * color=#c01f49>50</font> members have indicated they like your profile!".
     */
    public String getMessage(){
        // A code missing from the table gives null here, and that null is returned as is when
        // every Substitute field is empty.
        String message = messageTable.get(this.code);

        // The replacements run in this order on the growing result, and String.replace changes
        // every occurrence. A value that holds a later token, such as a reason containing
        // "[Location]", therefore has that token filled as well.
        if(!substitute.getQty().isEmpty())
            message = message.replace("[qty]", substitute.getQty());
        if(!substitute.getDiscount().isEmpty())
            message = message.replace("[discount]", substitute.getDiscount());
        if(!substitute.getReason().isEmpty())
            message = message.replace("[Reason]", substitute.getReason());
        if(!substitute.getDescription().isEmpty())
            message = message.replace("[Description]", substitute.getDescription());
        if(!substitute.getDescriptionType().isEmpty())
            message = message.replace("[DescriptionType]", substitute.getDescriptionType());
        if(!substitute.getLikePhoto().isEmpty())
            message = message.replace("[LikePhoto]", substitute.getLikePhoto());
        if(!substitute.getShoutOut().isEmpty())
            message = message.replace("[ShoutOut]", substitute.getShoutOut());
        if(!substitute.getLocation().isEmpty())
            message = message.replace("[Location]", substitute.getLocation());

        return message;
    }

    /**
     * Builds a fresh GeneralViewCreator on each call, passes it this instance, then returns the
     * view it creates for the given context.
     */
    public View getActivityView(Context context){
        BaseViewCreator creator = new GeneralViewCreator();
        creator.setActivity(this);
        return creator.getView(context);
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public String getCode() {
        return code;
    }

    /**
     * A new code changes which template getMessage picks; the table itself stays as the
     * constructor built it.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Substitute getSubstitute() {
        return substitute;
    }

    public void setSubstitute(Substitute substitute) {
        this.substitute = substitute;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show here.
     */
    public void setImages(List<Image> images) {
        this.images = images;
    }
}
