package backend;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One member as the stand-in stores it. Fields are public so tests can read what a job sent and
 * set up states (e.g. mustResetPassword, underReview) directly.
 * Gender ids: 1 = female, 2 = male. Seeking options of the join screens: 0 = man seeking a woman,
 * 1 = woman seeking a man, 2 = man seeking a man, 3 = woman seeking a woman.
 */
public class Member {

    public int id;
    public String username, password, email, siteCode, cultureCode;
    public int genderTypeId, seekingGenderTypeId;
    /** yyyy-MM-dd */
    public String dateOfBirth;
    public int countryId;
    public Integer regionId, placeId;
    public double latitude, longitude;
    /** Shared position (POST /roaming); null when roaming is off. */
    public Double roamLatitude, roamLongitude;

    public String aboutMeText = "", seekingText = "";
    public int ageMin = 18, ageMax = 99;
    /** Lookup SeekingRangeType id (0 = any distance). */
    public int maxDistance;
    /** Lookup SeekingRange id: 1 my country, 2 distance (maxDistance), 3 anywhere, 4 my region. */
    public int seekingRangeTypeId = 3;
    public boolean seekingMatchOnly, seekingNonTransgender, seekingSpokenLanguage, autoImageAccess;
    public boolean profileHidden, profileInternalOnly, underReview;
    public Integer intentTypeId;
    /** Keyed by the FullProfile "specifics" names (ethnicityTypeId, eyesTypeId, ...). */
    public Map<String, Integer> specifics = new LinkedHashMap<>();
    public List<Integer> spokenLanguages = new ArrayList<>();
    public List<String> interests = new ArrayList<>();
    public int dobChanges;

    /** Account states behind the session responseCode. */
    public boolean verified, mustResetPassword, mustConfirmEmail, suspended;
    public int cancelReasonId;
    /** 1 = direct, 3 = Facebook. */
    public int loginTypeId = 1;
    public String facebookToken;
    public String xmppPassword;
    public long lastActive, lastResendEmail;

    public Photo primary;
    public List<Photo> gallery = new ArrayList<>();

    public Map<String, String> emailNotifications = new LinkedHashMap<>();
    public Map<String, Boolean> alertSettings = new LinkedHashMap<>();
    public Map<String, Boolean> pushSettings = new LinkedHashMap<>();
    public Set<String> pushRegistrations = new LinkedHashSet<>();

    /** This member's links to others, by the other member's id. */
    public Map<Integer, Link> links = new HashMap<>();
    /** Alerts raised for this member (the JSON pushed through XMPP). */
    public List<JsonObject> alerts = new ArrayList<>();
    /** The alerts raised while the member was away, which the next /catchup sends. */
    public List<JsonObject> missedAlerts = new ArrayList<>();

    public String paymentToken, clientToken;
    /** The PayPal account of the stored payment method; null for a card. */
    public String paymentEmail;
    /** Who bills this member's shout-outs: 10 = Braintree, 11 = Fortumo (carrier billing: nothing is stored to charge). */
    public int paymentProviderId = 10;
    public int shoutStock;
    public long lastShoutOut;
    public List<JsonObject> purchases = new ArrayList<>();
    public List<JsonObject> shoutOuts = new ArrayList<>();

    /** What this member did to one other member. */
    public static class Link {
        public long likedAt;
        public String likeToken;
        /** The other member answered "not interested" to this member's like. */
        public boolean declined;
        public boolean maybe, nothanks, blocked, unblur;
        public long viewedAt;
    }

    /** A stored photo: primary, gallery or chat. */
    public static class Photo {
        public String guid, label = "", contentType = "image/jpeg";
        public int id, ownerId;
        public boolean isPrivate, chat;
        public byte[] data;
        public Set<Integer> likedBy = new LinkedHashSet<>();
    }

    Member() {
        for (String k : new String[]{"profileViews", "profileLikes", "likeReminders", "contactsOnline", "photoLikes", "suggestedMatches"})
            alertSettings.put(k, true);
        for (String k : new String[]{"newLikes", "offlineMessage", "newContacts", "system", "dailyAlert"})
            pushSettings.put(k, true);
        pushSettings.put("sleepEnabled", false);
        String[][] mail = {{"newMessages", "yes"}, {"dailyAlerts", "yes"}, {"newMatches", "1"}, {"newsLetter", "yes"},
                {"partners", "no"}, {"events", "no"}, {"contactAccepted", "yes"}, {"newLikes", "yes"}};
        for (String[] kv : mail) emailNotifications.put(kv[0], kv[1]);
    }

    public int age() {
        return Period.between(LocalDate.parse(dateOfBirth), LocalDate.now()).getYears();
    }

    public String jid() {
        return username.toLowerCase() + "@" + Xmpp.DOMAIN;
    }

    public boolean online() {
        return System.currentTimeMillis() - lastActive < 10 * 60 * 1000L;
    }

    public boolean hasPrivatePhotos() {
        for (Photo p : gallery) if (p.isPrivate) return true;
        return false;
    }

    public Link link(Member other) {
        Link l = links.get(other.id);
        if (l == null) links.put(other.id, l = new Link());
        return l;
    }

    /** A like of this member to the other that is still open (recorded, under 30 days, not declined). */
    public boolean likes(Member other) {
        Link l = links.get(other.id);
        return l != null && l.likedAt > 0 && !l.declined && System.currentTimeMillis() - l.likedAt < 30L * 24 * 3600 * 1000;
    }

    public boolean blocks(Member other) {
        Link l = links.get(other.id);
        return l != null && l.blocked;
    }

    public String location() {
        Places.Place p = placeId == null ? null : Places.place(placeId);
        Places.Region r = regionId == null ? null : Places.region(regionId);
        Places.Country c = Places.country(countryId);
        if (p != null) return p.name + ", " + Places.region(p.regionId).name;
        if (r != null) return r.name + ", " + c.name;
        return c == null ? "" : c.name;
    }

    public int specific(String key) {
        Integer v = specifics.get(key);
        return v == null ? 0 : v;
    }
}
