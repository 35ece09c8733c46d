// Stand-in for the InMobi SDK: takes the log level and does nothing else.
package com.inmobi.sdk;

public final class InMobiSdk {
    public enum LogLevel {
        DEBUG
    }

    public static void setLogLevel(LogLevel level) {
    }
}
