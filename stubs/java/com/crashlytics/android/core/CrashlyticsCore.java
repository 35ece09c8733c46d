// Stand-in for Crashlytics' CrashlyticsCore: keeps the "disabled" setting; it reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
