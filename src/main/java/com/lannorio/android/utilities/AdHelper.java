/*
 * Builds ad-targeting requests for the Google Mobile Ads SDK from the member in the current
 * OasisSession, and maps screen paths to banner ad unit ids. Age and gender come from the member,
 * with defaults when data is missing, and are turned into a birthday and an AdRequest gender
 * constant for the builders. getAdRequest caches its result in a static field, while
 * getTempAdRequest builds a fresh AdRequest on each call.
 */
package com.lannorio.android.utilities;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.inmobi.InMobiAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.models.Member;

import java.util.Calendar;
import java.util.Date;

public class AdHelper {
    /**
     * Set by the first getAdRequest call and never reset here, so later changes to the current
     * member don't alter the cached targeting.
     */
    private static PublisherAdRequest AD_REQUEST;
    public static final int SHOW_AD_NUM = 12;

    public static int getAge(Member member) {
        // Members with no member object or no age are treated as 25.
        return (member == null || member.getAge() == null) ? 25 : member.getAge();
    }

    /**
     * Approximates a birthday by stepping the current date back by whole years; for example, age
     * 25 yields today's month and day 25 years ago.
     */
    public static Date getDobFromAge(int age) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTime();
    }

    public static int getGender(Member member) {
        int gender = AdRequest.GENDER_UNKNOWN;
        if (member != null && member.getGenderTypeId() != null) {
            // genderTypeId 2 maps to GENDER_MALE and any other non-null id maps to GENDER_FEMALE;
            // a null member or null id stays GENDER_UNKNOWN.
            gender =
                (member.getGenderTypeId() == 2) ? AdRequest.GENDER_MALE
                                                : AdRequest.GENDER_FEMALE;
        }
        return gender;
    }

    public static String getAdUnitId(Context context, String path) {
        String adUnitId = null;
        // Any path not listed yields null. A null path throws NullPointerException, because a
        // switch on a String calls hashCode.
        switch (path) {
        case "/like/received":
            adUnitId = context.getString(R.string.WhoILike_320x50);
            break;
        case "/like/sent":
            adUnitId = context.getString(R.string.WhoLikesMe_320x50);
            break;
        case "/search":
            adUnitId = context.getString(R.string.Search_320x50);
            break;
        case "/nearby":
        // Both nearby paths share one ad unit.
        case "/nearby-matches":
            adUnitId = context.getString(R.string.Nearby_320x50);
            break;
        case "/maybe":
            adUnitId = context.getString(R.string.MyMaybes_320x50);
            break;
        }
        return adUnitId;
    }

    public static PublisherAdRequest getAdRequest() {
        if (AD_REQUEST == null) {
            OasisSession session = OasisSession.getCurrentSession();
            Member currentMember = session.getCurrentMember();
            // Requires a current session; a member with no age gives a birthday 25 years back.
            Date dob = getDobFromAge(AdHelper.getAge(currentMember));
            int currentGender = AdHelper.getGender(currentMember);
            Bundle extras = new Bundle();
            extras.putString("AGE", "BETWEEN_25_AND_34");
            // Without a known gender, the cached request carries no gender, birthday or network
            // extras.
            if (currentGender == AdRequest.GENDER_UNKNOWN) {
                AD_REQUEST = new PublisherAdRequest
                                 .Builder().build();
                new AdRequest.Builder().build();
            } else {
                AD_REQUEST = new PublisherAdRequest
                                 .Builder()
                                 .setGender(currentGender)
                                 .setBirthday(dob)
                                 .addNetworkExtrasBundle(InMobiAdapter.class,
                                                         extras)
                                 .build();
            }
        }
        return AD_REQUEST;
    }

    public static AdRequest getTempAdRequest(){
        OasisSession session = OasisSession.getCurrentSession();
        Member currentMember = session.getCurrentMember();
        Date dob = getDobFromAge(AdHelper.getAge(currentMember));
        int currentGender = AdHelper.getGender(currentMember);
        Bundle extras = new Bundle();
        extras.putString("AGE", "BETWEEN_25_AND_34");
        // Each call reads the session afresh, so targeting follows the current member; the gender
        // passed may be GENDER_UNKNOWN here.
        return new
                AdRequest.Builder()
                .setGender(currentGender)
                .setBirthday(dob).build();
    }
}
