/*
 * Loads app settings once from a raw JSON resource into static fields and serves them through
 * getters. Each getter calls loadSettings() first if nothing has been loaded, so the first getter
 * call parses the file. Each key is optional; a missing key leaves its field unset, except
 * gcmSenderId, which is reset to null. A few getters combine stored values with the application's
 * locale string.
 */
package com.lannorio.android.utilities;

import android.content.Context;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsHelper {
    private static String CHAT_IMAGE_URL;
    private static String accountType;
    private static String APIKey;
    private static String appVersion;
    private static String siteCode;
    private static String environment;
    private static String termsURL;
    private static String privacyURL;
    private static String restAPIURL;
    private static String cultureCode;
    private static Map<String, String> supportedCultures = null;
    private static boolean hasAds = false;
    private static String gcmSenderId = null;
    private static String siteName;
    private static boolean isSettingsLoaded = false;
    /**
     * A public mutable counter that this class never reads or changes.
     */
    public static long sSWIPE_COUNTER = 0;

    public static void loadSettings() {
        // The flag is set at the end even when reading or parsing throws, so a failed load is not
        // retried and any fields not reached stay null.
        if (isSettingsLoaded)
            return;

        Context context = OasisApplication.getAppContext();
        InputStream inputStream = context.getResources().openRawResource(R.raw.settings);
        try {
            String settingJsonContent = convertStreamToString(inputStream);
            JSONObject jsonObject = new JSONObject(settingJsonContent);
            if (jsonObject.has("oasis")) {
                JSONObject clientInfoJSONObject = jsonObject.getJSONObject("oasis");
                if (clientInfoJSONObject.has("client") && clientInfoJSONObject.has("secret")) {
                    // The key is built as client + ":" + secret and is set only when both entries
                    // exist.
                    APIKey = clientInfoJSONObject.getString("client") + ":" + clientInfoJSONObject.getString("secret");

                }
                if (clientInfoJSONObject.has("version")) {
                    appVersion = clientInfoJSONObject.getString("version");
                }

            }
            if (jsonObject.has("siteName")) {
                siteName = jsonObject.getString("siteName");
            }
            if (jsonObject.has("termsURL")) {
                termsURL = jsonObject.getString("termsURL");
            }
            if (jsonObject.has("privacyURL")) {
                privacyURL = jsonObject.getString("privacyURL");
            }
            if (jsonObject.has("restAPI")) {
                restAPIURL = jsonObject.getString("restAPI");
            }
            if (jsonObject.has("siteCode")) {
                siteCode = jsonObject.getString("siteCode");
            }
            if (jsonObject.has("environment")) {
                environment = jsonObject.getString("environment");
            }
            if (jsonObject.has("cultureCode")) {
                cultureCode = jsonObject.getString("cultureCode");
            }
            if (jsonObject.has("accountType")) {
                accountType = jsonObject.getString("accountType");
            }

            if (jsonObject.has("chatImageUrl")) {
                CHAT_IMAGE_URL = jsonObject.getString("chatImageUrl");
            }

            if (jsonObject.has("supportedCultureCodes")) {
                // Builds a map from each entry's cultureCode to its siteName; a later duplicate
                // code overwrites an earlier one.
                supportedCultures = new HashMap<>();
                JSONArray jsonArray = jsonObject.getJSONArray("supportedCultureCodes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    supportedCultures.put(object.getString("cultureCode"), object.getString("siteName"));
                }
            }
            if (jsonObject.has("gcmSenderId")) {
                gcmSenderId = jsonObject.getString("gcmSenderId");
            } else {
                gcmSenderId = null;
            }
            if (jsonObject.has("adUnits")) {
                // Only the presence of the key matters; its contents are not read.
                hasAds = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {

            e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        isSettingsLoaded = true;
    }

    private static String convertStreamToString(InputStream is) throws IOException {
        // The "\\A" delimiter matches only at the start of input, so the whole stream comes back
        // as a single token. An empty stream gives "", which the JSON parser then rejects.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static Map<String, String> getSupportedCultures() {
        if (!isSettingsLoaded)
            loadSettings();
        return supportedCultures;
    }

    public static String getGcmSenderId() {
        if (!isSettingsLoaded)
            loadSettings();
        return gcmSenderId;
    }

    public static boolean hasAds() {
        if (!isSettingsLoaded)
            loadSettings();
        return hasAds;
    }

    public static String getAccountType() {
        if (!isSettingsLoaded)
            loadSettings();
        return accountType;
    }

    public static String getAPIKey() {
        if (!isSettingsLoaded)
            loadSettings();
        return APIKey;
    }

    public static String getAppVersion() {
        if (!isSettingsLoaded)
            loadSettings();
        return appVersion;
    }

    public static String getSiteName() {
        if (!isSettingsLoaded)
            loadSettings();
        // The site name comes from the supported-cultures map, not from the siteName key. The
        // locale's underscore becomes a hyphen, so "en_US" looks up "en-US"; an unknown locale
        // gives null.
        return supportedCultures.get(OasisApplication.localeString.replace("_", "-"));
    }

    public static String getSiteCode() {
        if (!isSettingsLoaded)
            loadSettings();
        return siteCode;
    }

    public static String getTermsURL() {
        if (!isSettingsLoaded)
            loadSettings();
        // The "[cultureCode]" placeholder gets the locale string as is, with its underscore kept.
        return termsURL.replace("[cultureCode]", OasisApplication.localeString);
    }

    public static String getPrivacyURL() {
        if (!isSettingsLoaded)
            loadSettings();
        return privacyURL.replace("[cultureCode]", OasisApplication.localeString);
    }

    public static String getChatImageUrl() {
        if (!isSettingsLoaded)
            loadSettings();
        return CHAT_IMAGE_URL;
    }

    public static String getRestAPIURL() {
        if (!isSettingsLoaded)
            loadSettings();
        return restAPIURL;
    }

    public static String getEnvironment() {
        if (!isSettingsLoaded)
            loadSettings();
        return environment;
    }

    public static String getDefaultCultureCode() {
        if (!isSettingsLoaded)
            loadSettings();
        return cultureCode;
    }

    public static String getLanguageCode() {
        // The checks run in order on substrings, so a code containing "en" always gives "en" even
        // if it contains another code too. "ja-jp" gives "jp", and anything unmatched, such as
        // "fr-fr", falls back to "zh".
        String cultureCode = getDefaultCultureCode().toLowerCase();
        if (cultureCode.contains("en")) return "en";
        if (cultureCode.contains("es")) return "es";
        if (cultureCode.contains("pt")) return "pt";
        if (cultureCode.contains("jp")) return "jp";
        return "zh";
    }

    /**
     * Both URLs carry a "[language-code]" placeholder for the caller to replace.
     */
    public static final String TUTORIAL_BASE_URL = "http://c1.sitecontent.example/androidapp/help_likes_[language-code].png";
    public static final String TUTORIAL_SWIPE_BASE_URL = "http://c1.sitecdn.example/androidapp/help_swipe_[language-code].png";

    public static final String TUTORIAL_PROFILE_ACTION_SHOWED_KEY = "TUTORIAL_PROFILE_ACTION_SHOWED_KEY";
    public static final String TUTORIAL_SWIPE_SHOWED_KEY = "TUTORIAL_SWIPE_SHOWED_KEY";
}
