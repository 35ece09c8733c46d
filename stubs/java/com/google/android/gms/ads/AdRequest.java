// Stand-in for Google Mobile Ads' AdRequest: keeps the targeting it is given; nothing is fetched.
package com.google.android.gms.ads;

import java.util.Date;

/**
 * Gender and birthday are stored but never read, unlike Google's AdRequest, which has getters for
 * them; no ad server receives it.
 */
public final class AdRequest {
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final int mGender;
    private final Date mBirthday;

    private AdRequest(Builder builder) {
        mGender = builder.mGender;
        mBirthday = builder.mBirthday;
    }

    public static final class Builder {
        private int mGender = GENDER_UNKNOWN;
        private Date mBirthday;

        public Builder setGender(int gender) {
            mGender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            mBirthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
