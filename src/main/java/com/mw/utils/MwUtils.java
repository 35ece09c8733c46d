package com.mw.utils;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class MwUtils {

    /**
     * Defines the constant for tag
     */
    public static final String TAG = "MwUtils";

    private MwUtils() {
    }

    /**
     * This method converts a bean or a map to a JSON object, leaving out null fields
     *
     * @param object the bean or map
     * @return the JSON object, or null if it cannot be converted
     */
    public static JSONObject getJSONObject(final Object object) {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            return new JSONObject(objectMapper.writeValueAsString(object));
        } catch (JsonProcessingException | JSONException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
