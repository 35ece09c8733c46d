/*
 * Builds fixed-width code strings from numeric profile attributes by joining a category prefix,
 * zero padding and the value, and maps Australian state names to fixed code strings. It also turns
 * an age into a year of birth from the current calendar year. It resolves a country id to an ISO
 * country code by looking up the country name and matching it against the locale's country display
 * names.
 */
package com.lannorio.android.utilities;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MobileWallaUtils {

    /**
     * Each getter below differs only in the prefix it passes; for example, prefix 1 with age 5
     * gives "1" + "0000" + "5" = "100005".
     */
    public static String getAgeValue(int age) {
        return generatingValueWithPrefix(1, age);
    }

    public static String getGender(int gender) {
        return generatingValueWithPrefix(2, gender);
    }

    public static String getMaritalStatus(int maritalStatus) {
        return generatingValueWithPrefix(3, maritalStatus);
    }

    public static String getEthnicity(int ethnicity) {
        return generatingValueWithPrefix(4, ethnicity);
    }
    
    public static String getChildrenHaveType(int typeId) {
        return generatingValueWithPrefix(5, typeId);
    }

    public static String getChildrenWantId(int typeId) {
        return generatingValueWithPrefix(6, typeId);
    }

    public static String getPetsHaveId(int typeId) {
        return generatingValueWithPrefix(7, typeId);
    }

    public static String getEducationId(int typeId) {
        return generatingValueWithPrefix(8, typeId);
    }

    public static String getOccupation(int typeId) {
        return generatingValueWithPrefix(9, typeId);
    }

    public static String getDrink(int typeId) {
        return generatingValueWithPrefix(11, typeId);
    }

    public static String getDiet(int typeId) {
        return generatingValueWithPrefix(12, typeId);
    }

    public static String getSmokeType(int smokeTypeId) {
        return generatingValueWithPrefix(15, smokeTypeId);
    }

    public static String getCountryValue(int value) {
        return generatingValueWithPrefix(13, value);
    }

    /**
     * Matching is exact and case-sensitive. Any unmatched name returns the empty string. A null
     * name makes the String switch throw NullPointerException.
     */
    public static String getState(String stateName) {
        String stateValue = "";
        switch (stateName) {
            case "Australia Capital Territory":
                stateValue = "140025";
                break;
            case "New South Wales":
                stateValue = "140026";
                break;
            case "Northern Territory":
                stateValue = "140027";
                break;
            case "Queensland":
                stateValue = "140028";
                break;
            case "South Australia":
                stateValue = "140029";
                break;
            case "Tasmania":
                stateValue = "140030";
                break;
            case "Victoria":
                stateValue = "140031";
                break;
            case "Western Australia":
                stateValue = "140032";
                break;
        }
        return stateValue;
    }

    // Builds a six-digit value: prefix, zero padding, then the value
    private static String generatingValueWithPrefix(int prefix, int value) {
        String result = "";

        String valueString = Integer.toString(value);
        String  prefixString = Integer.toString(prefix);

        // If the prefix and value together exceed six digits, the pad length drops below zero
        // and the format string stops being a valid width.
        int  padLength = 6- valueString.length();

        // The padding is six minus the digits of both parts. For example, prefix 11 with value 3
        // gives 6 - 1 - 2 = 3, so the result is "110003".
        padLength = padLength - prefixString.length();
        // Formatting 0 with "%0Nd" yields N zeros. The zero case is handled apart because "%00d"
        // is not a usable width; for example, prefix 1 with value 12345 gives "112345" with no
        // gap.
        String gap = padLength == 0 ? "" : String.format("%0"+padLength+"d", 0);
        result = prefixString + gap +  String.valueOf(value);
        return result;
    }

    /**
     * Subtracts the age from the current year in the default time zone; for example, age 30 in
     * year Y gives Y - 30.
     */
    public static int getYob(int age) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        return year - age;
    }
    
    public static String getCountryCode(int countryId) {
        // The id is passed as a string to LookupHelper's "Country" lookup, and the returned name
        // is converted to an ISO code.
        return convertCountryCode(LookupHelper.getValueWithValue("Country", String.valueOf(countryId)));
    }

    /**
     * Rebuilds the display-name-to-code map on every call. Display names come from the default
     * locale, so the lookup name must be in that same language. An unknown name returns null.
     */
    private static String convertCountryCode(String country) {
        String code;
        String[] isoCountries = Locale.getISOCountries();
        Map<String, String> countryCodes = new HashMap<>();
        for (String isoCountry : isoCountries) {
            code = isoCountry;
            isoCountry = new Locale("", isoCountry).getDisplayCountry();
            // If two codes share a display name, the later put overwrites the earlier one.
            countryCodes.put(isoCountry, code);
        }
        code = countryCodes.get(country);
        return code;
    }
}
