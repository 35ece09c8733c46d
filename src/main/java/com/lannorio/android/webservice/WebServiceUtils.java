/*
 * Static helpers for the web service. One Base64-encodes the stored API key, and one reports the
 * device's standard time-zone offset in hours. Three fill size templates in profile image URLs,
 * and one encodes a map as a URL query string. The URL helpers change the given objects in place,
 * replacing the first literal "[width]x[height]" with one of the size constants.
 */
package com.lannorio.android.webservice;

import android.util.Base64;

import com.lannorio.android.OasisSession;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.MiniMember;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class WebServiceUtils {
    private static final String TAG = WebServiceUtils.class.getSimpleName();

    /**
     * Sizes written into image URL templates, each as width "x" height in one string.
     */
    public static final String MINI_PROFILE_IMAGE_SIZE = "480x640";
    public static final String PRIMARY_PROFILE_IMAGE_SIZE = "240x360";
    public static final String PROFILE_THUMBNAIL_SIZE = "120x160";

    public static String getBase64EncodedBasicCredential(){
        String base64EncodedBasicCredential = null;
        try {
            byte[] basicAuthLoginPass = SettingsHelper.getAPIKey().getBytes("UTF-8");
            // NO_WRAP keeps line breaks out of the encoded text. The method returns null if the
            // UTF-8 conversion fails.
            base64EncodedBasicCredential = new String(android.util.Base64.encode(basicAuthLoginPass, android.util.Base64.NO_WRAP));

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e);
        }
        return base64EncodedBasicCredential;
    }

    /**
     * The default TimeZone Offset implementation returns offset in a millis format which has to be
     * changed into float hours.
     */
    public static float getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The raw offset leaves out daylight saving. For example, +5:30 is 19800000 ms, and
        // 19800000 / 3600000.0f = 5.5.
        return tz.getRawOffset() / 3600000.0f;
    }

    public static void fillImageSizeForFullProfiles(List<FullProfile> fullProfileList){
        for (FullProfile fullProfile : fullProfileList) {
            // && binds tighter than ||, so a profile is updated when it is both visible and
            // enabled, or when it is the current member's own profile, even if hidden or disabled.
            if(!fullProfile.isHidden() && !fullProfile.isDisabled() || fullProfile.getUsername().equalsIgnoreCase(OasisSession.getCurrentSession().getCurrentMember().getUsername())){
                Photo photo = fullProfile.getPrimary();
                if (photo != null) {
                    String size = MINI_PROFILE_IMAGE_SIZE;

                    // Pattern.quote makes the brackets match as plain text; only the first match
                    // is replaced.
                    photo.setImageURL(photo.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), size));
                }
            }
        }
    }

    public static void fillImageForFullProfile(FullProfile fullProfile){
        // Unlike the list version, this has no case for the current member, and it uses the
        // smaller primary size.
        if(!fullProfile.isHidden() && !fullProfile.isDisabled() && fullProfile.getPrimary() != null) {
            String size = PRIMARY_PROFILE_IMAGE_SIZE;
            String imgUrl = fullProfile.getPrimary().getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), size);
            fullProfile.getPrimary().setImageURL(imgUrl);
        }
    }

    public static void fillImageSizeForMiniMembers(List<MiniMember> miniMembers){
        for (MiniMember miniMember : miniMembers) {
            String size = PROFILE_THUMBNAIL_SIZE;
            // Every member is updated with no visibility check; each must have a non-null image
            // URL.
            String imgUrl = miniMember.getImageURL().replaceFirst(Pattern.quote("[width]x[height]"), size);
            miniMember.setImageURL(imgUrl);
        }
    }

    public static String generateUrlParametersFromMap(Map<String, String> params){
        if (params != null && params.size() > 0) {
            // Example: {age="18 30"} gives "?age=18+30". A null or empty map gives "". Several
            // keys are joined in the map's iteration order.
            StringBuilder urlParameters = new StringBuilder("?");
            for (String key : params.keySet()) {
                String parameterValue = params.get(key);
                urlParameters.append(key).append('=');
                try {
                    // If encoding fails, the key and "=" stay in the string with an empty value.
                    urlParameters.append(URLEncoder.encode(parameterValue, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                urlParameters.append('&');
            }
            // Removes the "&" left after the last pair.
            urlParameters.deleteCharAt(urlParameters.length()-1);
            return urlParameters.toString();
        }
        return "";
    }
}
