package com.lannorio.android.utilities;

import com.lannorio.android.OasisApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small text, size and lookup helpers shared by the screens.
 */
public class GenericHelper {

    private static final Pattern HTML_ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

    /**
     * Converts dp to pixels for the current screen density.
     */
    public static float dp2Pixel(int dp) {
        return dp * OasisApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Puts the site name in place of the "[SiteName]" marker of a text.
     */
    public static String replaceSiteName(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("[SiteName]", SettingsHelper.getSiteName());
    }

    /**
     * The text of the lookup entry with this id, e.g. ("SpokenLanguageType", "2") gives
     * "Spanish"; "" when there is none.
     */
    public static String getValueFromLookup(String type, String id) {
        return LookupHelper.getInstance().getValue(type, id);
    }

    public static String getValueFromLookup(String type, int id) {
        return getValueFromLookup(type, String.valueOf(id));
    }

    /**
     * Text from the web services as it is shown: HTML entities such as "&amp;" or "&#39;" are
     * turned back into their characters. Null gives "".
     */
    public static String getConvertedString(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = HTML_ENTITY.matcher(text);
        StringBuffer converted = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else if (entity.equals("amp")) {
                replacement = "&";
            } else if (entity.equals("lt")) {
                replacement = "<";
            } else if (entity.equals("gt")) {
                replacement = ">";
            } else if (entity.equals("quot")) {
                replacement = "\"";
            } else if (entity.equals("apos")) {
                replacement = "'";
            } else {
                replacement = " ";
            }
            matcher.appendReplacement(converted, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(converted);
        return converted.toString();
    }

    /**
     * Age in whole years today of someone born on the given date; month is 0-based as in
     * Calendar.
     */
    public static int getAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        if (today.get(Calendar.MONTH) < month
                || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    /**
     * The lookup entries ordered by their numeric "id", e.g. distances 10, 25, 100 rather than
     * 10, 100, 25. Entries whose id is not a number go last. A null array gives an empty list.
     */
    public static ArrayList<JSONObject> sortJson(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                return Long.compare(idOf(first), idOf(second));
            }
        });
        return list;
    }

    /**
     * Alert text without its markers ([user], [enduser], [sub], [endsub]), as shown in a
     * notification.
     */
    public static String removeBlocks(String content) {
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\[(end)?(user|sub)\\]", "");
    }

    private static long idOf(JSONObject jsonObject) {
        try {
            return Long.parseLong(jsonObject.optString("id"));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
