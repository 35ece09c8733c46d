/*
 * Loads a bundled JSON lookup table from a raw resource and answers queries that turn ids into
 * text. Each top-level key maps to an array of entries that have an "id" and a "parts" array, and
 * each lookup returns the first element of "parts". loadLookUpJson must run first: until it does
 * LOOK_UP_JSON is null, and of the methods that read it only getValue checks for that, returning
 * an empty string. Country ids, names and an id-to-name map are built lazily from the "Country"
 * entries, with a fixed set of preferred ids placed first, and cached in static collections.
 */
package com.lannorio.android.utilities;

import android.content.res.Resources;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookupHelper {

    /**
     * String constants for lookup type names, passed as the type or key argument of the methods
     * below.
     */
    public interface LIFE_STYLE_TYPE {
        public final static String drinking = "DrinkType";
        public final static String wantChildren = "ChildWantType";
        public final static String smoking = "SmokeType";
        public final static String haveChildren = "ChildHaveType";
        public final static String intention = "IntentType";
        public final static String foodPreference = "FoodType";
        public final static String education = "EducationLevel";
        public final static String marriageViews = "MarriageViews";
        public final static String religion = "ReligionType";
        public final static String havePet = "PetHaveType";
        public final static String occupation = "OccupationType";
        public final static String romance = "Romance";
        public final static String sports = "SportsPractise";
    }

    public interface APPEARANCE_TYPE {
        public final static String body = "BodyType";
        public final static String ethnicity = "EthnicityType";
        public final static String eyesColor = "EyesType";
        public final static String hairColor = "HairType";
        public final static String height = "HeightType";
    }

    public interface IDENTITY_TYPE_ID {
        public final static String firstLanguage = "firstLanguageId";
        public final static String secondLanguage = "secondLanguageId";
        public final static String nationality = "nationalityTypeId";
        public final static String relationship = "maritalStatusTypeId";
        public final static String transGender = "transgenderId";
    }

    public interface IDENTITY_TYPE {
        public final static String nationalityType = "NationalityType";
        public final static String spokenLanguageType = "SpokenLanguageType";
        public final static String maritalStatusType = "MaritalStatusType";
    }

    public static final String TEMPLATE_NOTIFICATION = "TemplateNotification";

    /**
     * The parsed table, shared statically by every instance; it stays null if loadLookUpJson was
     * never called or the first parse failed.
     */
    private static JSONObject LOOK_UP_JSON;

    /**
     * Types whose id "1" is a real entry; for every other type getValueWithValue treats "1" as no
     * value. The set is filled by an instance-initializer block in an anonymous HashSet subclass.
     */
    private static final Set<String> MEANINGFUL = new HashSet<String>() {
        {
            add(IDENTITY_TYPE.spokenLanguageType);
            add("RelationshipType");
            add("StarSignType");
            add("Country");
            add("SeekingRange");
            add("MemberComplaintType");
            add("CancelationReason");
        }
    };

    /**
     * Caches filled lazily by parseCountryIds. Each getter checks its own collection for
     * emptiness, so if the Country array has no entries, parsing is repeated on every call.
     */
    private static List<String> COUNTRY_IDS = new ArrayList<String>();

    private static List<String> COUNTRY_NAMES = new ArrayList<String>();

    private static Map<String, String> COUNTRY_ID_NAME_MAP = new HashMap<String, String>();

    private static LookupHelper instance;

    private LookupHelper() {
    }

    /**
     * The instance has no fields of its own, since all data lives in static fields, so every
     * instance sees the same table.
     */
    public static LookupHelper getInstance() {
        if (instance == null) {
            instance = new LookupHelper();
        }
        return instance;
    }

    /**
     * A JSONException is printed and leaves LOOK_UP_JSON as it was, which is null on a first call.
     */
    public void loadLookUpJson() {
        String lookup = getLookup();
        try {
            LOOK_UP_JSON = new JSONObject(lookup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the lookup json file into a string.
     */
    private String getLookup() {
        // Reads the whole raw resource in one read into a buffer sized by available(), decodes it
        // as UTF-8, and returns null if reading throws; the stream is closed in finally either
        // way.
        Resources res = OasisApplication.getAppContext().getResources();
        InputStream in_s = res.openRawResource(R.raw.lookups);
        String theString = "";
        try {
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            theString = new String(b, "UTF8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in_s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return theString;
    }

    /**
     * Gets the appropriate string value for a given id in the coordinating
     * type. Value "1" is skipped unless the type is a meaningful one.
     * 
     * @param type
     *            One of the constants defined.
     * @param value
     *            The id to translate.
     * @return The string value according to the look up json file.
     */

    public static String getValueWithValue(String type, int value) {
        return getValueWithValue(type, String.valueOf(value));
    }

    /**
     * For example, getValueWithValue("DrinkType", "1") returns "" without a lookup, while
     * getValueWithValue("Country", "1") looks up id 1 because Country is in MEANINGFUL. A null
     * value also gives "".
     */
    public static String getValueWithValue(String type, String value) {
        if (value == null)
            return "";
        if (value.equals("1")) {
            if (!MEANINGFUL.contains(type)) {
                return "";
            }
        }

        return getInstance().getValue(type, value);
    }

    /**
     * Like getValueWithValue, but id "1" is looked up for every type.
     */
    public static String getValueNotSkip(String type, String value) {
        if (value == null)
            return "";
        return getInstance().getValue(type, value);
    }

    public static String getValueNotSkip(String type, int value) {
        // The int form treats 0, not 1, as empty: a value of 0 returns "", and 1 is looked up
        // normally.
        if (value == 0)
            return "";
        return getInstance().getValue(type, String.valueOf(value));
    }

    /**
     * Looks up id "1" directly, without the MEANINGFUL check.
     */
    public static String getDefaultValue(String type) {
        return getInstance().getValue(type, "1");
    }

    public static List<String> getEntriesByKey(String key) {
        return getEntriesByKey(key, false);
    }

    public static List<String> getKeysByKey(String key) {
        return getKeysByKey(key, false);
    }

    /**
     * Returns the first part of each entry in file order, and with skipValue1 leaves out the entry
     * whose id is "1". The key must exist, since getArray returns null for an unknown key. A
     * JSONException stops the loop and returns what was collected so far.
     */
    public static List<String> getEntriesByKey(String key, boolean skipValue1) {
        JSONArray arr = getInstance().getArray(key);
        List<String> array = new ArrayList<String>(arr.length());
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                String parts = jsonObj.getJSONArray("parts").getString(0);
                if (skipValue1 && jsonObj.getString("id").equals("1")) {
                    continue;
                }
                array.add(parts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Walks the entries the same way but returns ids, so for the same key and flag its list lines
     * up index by index with getEntriesByKey.
     */
    public static List<String> getKeysByKey(String key, boolean skipValue1) {
        JSONArray arr = getInstance().getArray(key);
        List<String> array = new ArrayList<String>(arr.length());
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                String id = jsonObj.getString("id");
                if (skipValue1 && id.equals("1")) {
                    continue;
                }
                array.add(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Scans the type's array in order and compares ids as strings, so "01" does not match "1". A
     * missing type, a missing id or an unloaded table all give "".
     */
    public String getValue(String type, String id) {
        if (LOOK_UP_JSON != null) {
            try {
                JSONArray ja = LOOK_UP_JSON.getJSONArray(type);
                int i = 0;
                for (i = 0; i < ja.length(); i++) {
                    JSONObject jsonObj = ja.getJSONObject(i);
                    if (jsonObj.getString("id").equals(id)) {
                        return jsonObj.getJSONArray("parts").getString(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Gets an orderedDictionary (i.e. a json array) for a specific key in the
     * json file. This returns a JSONArray that contains JSONObjects where each
     * JSONObject in the Array has an id and parts array attribute. The
     * orderedDictionary will hold the order as defined in the json file. This
     * does not do any translation and assumes the caller will apply the
     * appropriate translation.
     * 
     * @param orderedDictionary
     *            One of the constants defined.
     * @return A JSONArray of JSONObjects where each JSONObject is made up of an
     *         id and parts array. or null.
     */
    public JSONArray getArray(String orderedDictionary) {
        try {
            // Returns null both for an absent key and for a key whose value is not an array, since
            // getJSONArray then throws.
            if (LOOK_UP_JSON.has(orderedDictionary)) {
                return LOOK_UP_JSON.getJSONArray(orderedDictionary);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an orderedDictionary of strings that only contain a single string
     * value only.
     * 
     * @param orderedDictionary
     *            One of the constants defined.
     */
    public Map<String, String> getOrderedDictionaryWithSingleValueOnly(
            String orderedDictionary) {
        try {
            if (LOOK_UP_JSON.has(orderedDictionary)) {
                JSONArray json = LOOK_UP_JSON.getJSONArray(orderedDictionary);
                // LinkedHashMap keeps file order; a repeated id keeps its first position but takes
                // the later entry's text.
                Map<String, String> od = new LinkedHashMap<String, String>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonObj = json.getJSONObject(i);
                    JSONArray arr = jsonObj.getJSONArray("parts");
                    String theKey = jsonObj.getString("id");
                    od.put(theKey, arr.getString(0));
                }
                return od;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getValue, a country id that is not found gives null rather than "".
     */
    public String getCountryContent(String id) {
        try {
            JSONArray json = LOOK_UP_JSON.getJSONArray("Country");
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObj = json.getJSONObject(i);
                if (jsonObj.getString("id").equals(id)) {
                    JSONArray arr = jsonObj.getJSONArray("parts");
                    return arr.getString(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONArray getCountryList() {
        try {
            if (LOOK_UP_JSON.has("Country")) {
                return LOOK_UP_JSON.getJSONArray("Country");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Puts preferred countries first, followed by every country, preferred ones included. If the
     * JSON holds ids 1, 11 and 12 and only 11 is preferred, COUNTRY_IDS becomes [11, 1, 11, 12],
     * and the map holds one entry per id. Ids must be numeric, because a NumberFormatException
     * from parseInt is not caught by the JSONException handler.
     */
    private static void parseCountryIds() {
        List<String> preferCountryIds = new ArrayList<String>();
        List<String> originalCountryIds = new ArrayList<String>();

        List<String> preferCountryNames = new ArrayList<String>();
        List<String> originalCountryNames = new ArrayList<String>();

        Map<String, String> preferCountryIdNamMap = new HashMap<String, String>();
        Map<String, String> originalCountryIdNamMap = new HashMap<String, String>();

        // Preferred countries are listed first, then all countries
        Integer[] countries = { 11, 14, 29, 40, 48, 50, 51, 59, 65, 70, 77, 96,
                154, 168, 171, 181, 194, 223, 228, 233, 251 };
        // The set gives fast membership tests; preferred entries keep the JSON file's order, not
        // the order of this array.
        Set<Integer> set = new HashSet<Integer>();
        set.addAll(Arrays.asList(countries));

        JSONArray array = getInstance().getCountryList();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.getString("id");
                String value = obj.getJSONArray("parts").getString(0);
                if (set.contains(Integer.parseInt(id))) {
                    preferCountryIds.add(id);
                    preferCountryIdNamMap.put(id, value);
                    preferCountryNames.add(value);
                }
                originalCountryIds.add(id);
                originalCountryIdNamMap.put(id, value);
                originalCountryNames.add(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Appends to the static collections rather than replacing them, which is why the getters
        // parse only when their collection is empty.
        COUNTRY_IDS.addAll(preferCountryIds);
        COUNTRY_IDS.addAll(originalCountryIds);

        COUNTRY_ID_NAME_MAP.putAll(preferCountryIdNamMap);
        COUNTRY_ID_NAME_MAP.putAll(originalCountryIdNamMap);

        COUNTRY_NAMES.addAll(preferCountryNames);
        COUNTRY_NAMES.addAll(originalCountryNames);
    }

    /**
     * Each getter parses on first use and returns the static collection itself, so a change made
     * by one caller is seen by every later caller.
     */
    public static List<String> getCountryIds() {
        if (COUNTRY_IDS.isEmpty()) {
            parseCountryIds();
        }
        return COUNTRY_IDS;
    }

    public static List<String> getCountryNames() {
        if (COUNTRY_NAMES.isEmpty()) {
            parseCountryIds();
        }
        return COUNTRY_NAMES;
    }

    public static Map<String, String> getCountryIdNameMap() {
        if (COUNTRY_ID_NAME_MAP.isEmpty()) {
            parseCountryIds();
        }
        return COUNTRY_ID_NAME_MAP;
    }
}
