// Stand-in for Google Mobile Ads' DFP PublisherAdRequest: keeps the targeting it is given; nothing is fetched.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Gender, birthday and the per-adapter extras bundles are stored but never read, unlike Google's
 * class, which has getters for them; no request is ever sent.
 */
public final class PublisherAdRequest {
    private final int mGender;
    private final Date mBirthday;
    private final Map<Class<?>, Bundle> mNetworkExtras;

    private PublisherAdRequest(Builder builder) {
        mGender = builder.mGender;
        mBirthday = builder.mBirthday;
        mNetworkExtras = builder.mNetworkExtras;
    }

    public static final class Builder {
        private int mGender = AdRequest.GENDER_UNKNOWN;
        private Date mBirthday;
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder setGender(int gender) {
            mGender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            mBirthday = birthday;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            mNetworkExtras.put(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
