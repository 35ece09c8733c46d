/*
 * Sets up process-wide state when the app starts: third-party libraries, the analytics tracker,
 * StrictMode, the HTTPS socket factory and the UI locale. It also publishes the application
 * context through a static field. Most of the class is static helpers that other code calls later,
 * and these rely on onCreate having run first. Analytics events go through the shared tracker,
 * online and chat status are kept in the default SharedPreferences keyed by jid, and the alert
 * database session is created lazily. Nested socket classes wrap sockets from the default
 * HttpsURLConnection factory, so a request to enable only SSLv3 is rewritten to the other enabled
 * protocols.
 */
package com.lannorio.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.inmobi.sdk.InMobiSdk;
import com.lannorio.android.utilities.AccountUtils;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.DBHelper.DaoMaster;
import com.lannorio.android.utilities.DBHelper.DaoSession;
import com.lannorio.android.utilities.DelegateSSLSocket;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.utilities.ScreenUtils;
import com.lannorio.android.utilities.SearchHelper;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.xmpp.enums.OnlineStatus;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.danlew.android.joda.JodaTimeAndroid;

public class OasisApplication extends Application {
    /**
     * Set at the top of onCreate. Until then getAppContext returns null and getAlertDaoSession
     * returns null.
     */
    public static Context ApplicationContext;
    public static Location currLocation;
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    private static String chatMsg;
    public static String country;
    public static String packageName;
    /**
     * Online status is stored under this prefix plus the jid, for example "ONLINE_STATUS_"
     * followed by the jid. Chat status uses the bare jid as its key.
     */
    public static final String KEY_ONLINE_STATUS_PREFIX = "ONLINE_STATUS_";
    public static final String ANALYTICS_CATEGORY_SCREEN_VIEW = "view";
    public static final String ANALYTICS_CATEGORY_ACTION = "action";

    private static DaoSession alertDaoSession;
    private static SQLiteDatabase db;
    private static DaoMaster DAO_MASTER;
    private static final String ALERT_DB_NAME = "Alert";

    public static final int MAX_ALERTS_IN_DB = 200;
    public static final int MAX_ALERTS_TO_SHOW = 100;

    public static final int maxImageSize = 6;
    public static final int maxCropHeight = 1080;
    public static final int maxImageResolution = 1600;
    public static final int minImageWidth = 360;
    public static final int minImageHeight = 540;
    public static String localeString;

    public static String memberId;
    public static final int defaultPosition = 0;

    public static int myLikePosition = 2;
    public static int myContactsPosition = 6; // My Chats
    public static int myMatchesPosition = 1;
    public static int mySearchPosition = 5;
    public static boolean isJoin;

    public static long emailSentTime;

    // App foreground
    public static boolean isForeground;

    public static int editProfilePosition = 11;

    public static List<String> newGroups;
    public static int myNearbyPosition = 4;

    /**
     * Reads the versionCode of this app's own package, and returns 0 if the package manager cannot
     * find it.
     */
    public static int getVersion() {
        int version = 0;
        try {
            PackageInfo pinfo = getAppContext()
                    .getPackageManager()
                    .getPackageInfo(
                            getAppContext().getPackageName(), 0
                    );
            version = pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before everything else, so later steps in this method can use it, such as the
        // group name lookups and the getAppContext call.
        ApplicationContext = this;

        Fresco.initialize(this);

        JodaTimeAndroid.init(this);

        // App foreground
        AppForegroundCheck.init(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                LookupHelper.getInstance().loadLookUpJson();
            }
        }).run();

        // Crashlytics is started with reporting explicitly enabled before CrashlyticsUtils.init
        // and before the crashLog calls at the end of this method.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        CrashlyticsUtils.init();

        ScreenUtils.init();

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are queued locally and dispatched every 1800 seconds, which is 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker(R.xml.analytics_global_tracker);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        // Automatic per-activity screen hits are off; screens are reported through trackScreen
        // instead.
        tracker.enableAutoActivityTracking(false);

        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);

        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();

        // Starts from the current thread policy and only adds permission for disk writes plus
        // log-only penalties, so the policy's other rules stay as they were.
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder(old)
                        .permitDiskWrites()
                        .penaltyLog()
                        .build()
        );

        newGroups = new ArrayList<>();
        newGroups.add(ApplicationContext.getString(R.string.contacts_group_favorites));
        newGroups.add(ApplicationContext.getString(R.string.contacts_group_others));

        SearchHelper.getInstance().init();

        // The factory captures the previous default in its field initializer, which runs before
        // this setter, so it wraps the platform factory and not itself. The system property limits
        // HTTPS connections that read https.protocols to the three listed TLS versions.
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1");

        // Example: en_US becomes "en-us". An exact match in the supported cultures wins. Otherwise
        // the language part is tried, with "ja" turned into "jp", so ja_JP resolves to "jp". Only
        // when neither matches does the default culture code decide the locale below.
        String currLocaleString = getResources().getConfiguration().locale.toString().toLowerCase().replace("_", "-");
        String supportedLocaleString = SettingsHelper.getDefaultCultureCode().toLowerCase();

        if (SettingsHelper.getSupportedCultures().containsKey(currLocaleString)) {
            localeString = currLocaleString;
        } else if(SettingsHelper.getSupportedCultures().containsKey(currLocaleString.split("-")[0].replace("ja", "jp"))) {
            localeString = currLocaleString.split("-")[0].replace("ja", "jp");
        } else {
            // Chooses a locale from the default culture code: "zh-cn" gives simplified Chinese,
            // any other zh code gives traditional "zh-tw", es, ja, pt, de and fr get their own
            // locales, and anything else falls back to English. In this branch only, the locale
            // becomes the process default and is applied to the base context's resources.
            Locale locale = null;

            if (supportedLocaleString.startsWith("zh")) {
                if (supportedLocaleString.equals("zh-cn")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                    localeString = "zh-cn";
                } else {
                    locale = Locale.TRADITIONAL_CHINESE;
                    localeString = "zh-tw";
                }
            } else if (supportedLocaleString.startsWith("es")) {
                locale = new Locale("es", "ES");
                localeString = "es";
            } else if (supportedLocaleString.startsWith("ja")) {
                locale = Locale.JAPANESE;
                localeString = "jp";
            } else if (supportedLocaleString.startsWith("pt")) {
                locale = new Locale("pt", "PT");
                localeString = "pt";
            } else if (supportedLocaleString.startsWith("de")) {
                locale = Locale.GERMAN;
                localeString = "de";
            } else if (supportedLocaleString.startsWith("fr")) {
                locale = Locale.FRENCH;
                localeString = "fr";
            } else {
                locale = Locale.ENGLISH;
                localeString = "en";
            }

            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources()
                    .getConfiguration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        CrashlyticsUtils.crashLog("The last login username was: " + AccountUtils.getLastLoginUsername());

        packageName = getAppContext().getPackageName();
        CrashlyticsUtils.crashLog("Application context is generated");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs secondary dex files as the base context is attached, which happens before
        // onCreate, so classes in those files can load during startup.
        MultiDex.install(this);
    }

    /**
     * Sends an analytics event with the specified properties
     */
    public static void track(String screenName, String property, String category, String label) {
        if (screenName != null) {
            tracker.setScreenName(screenName);
        }
        // Parameters map to the event fields as follows: property is sent as the event category,
        // category as the action, and label as the label. A screen name set on the tracker stays
        // there for later hits.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(property)
                .setAction(category)
                .setLabel(label)
                .build());
    }

    public static void trackAction(String screenName, String property, String category) {
        // Sends "action" as the event category, property as the action and category as the label.
        track(screenName, ANALYTICS_CATEGORY_ACTION, property, category);
    }

    public static void trackScreen(String screenName) {
        // Sends "view" as the event category and the screen name as the action, with no label.
        track(screenName, ANALYTICS_CATEGORY_SCREEN_VIEW, screenName, null);
    }

    public static void trackCampaign(String screenName, String url) {
        if (screenName != null) {
            tracker.setScreenName(screenName);
        }

        // Sends a screen view hit whose campaign fields are parsed from the given URL.
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCampaignParamsFromUrl(url)
                .build());
    }


    public static String getChatMsg(boolean cur) {
        // With cur true the message gets a leading "*". If no message was set, string
        // concatenation gives "*null".
        if (cur)
            return "*" + chatMsg;

        return chatMsg;
    }

    public static void setChatMsg(String msg) {
        chatMsg = msg;
    }

    public static Context getAppContext() {
        return ApplicationContext;
    }

    public static boolean isAustralia() {
        final String countryCode = OasisSession.getCurrentSession().getCountryCode();
        // True when the session country code is AU, or when the resolved locale string is "en" or
        // "en-us".
        return countryCode.equalsIgnoreCase("AU")
                || localeString.equalsIgnoreCase("en")
                || localeString.equalsIgnoreCase("en-us");
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
    }

    //pass chat jid
    public static OnlineStatus getLastOnlineStatus(String jid) {
        int onlineStatusStored = PreferenceManager.getDefaultSharedPreferences(
                getAppContext()).getInt(KEY_ONLINE_STATUS_PREFIX + jid, -1);

        // A value of -1 means nothing was saved for this jid, so Online is the default.
        if (onlineStatusStored == -1) {
            return OnlineStatus.Online;
        }

        // The stored number is the status value from saveOnlineStatus, which is one more than the
        // index. For example, a stored 3 returns values()[2].
        return OnlineStatus.values()[onlineStatusStored - 1];
    }

    public static void saveOnlineStatus(String jid, OnlineStatus onlineStatus) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        // Stores getValue(), not the ordinal, which is why getLastOnlineStatus subtracts 1 when
        // reading.
        editor.putInt(KEY_ONLINE_STATUS_PREFIX + jid, onlineStatus.getValue());
        editor.apply();
    }

    public static String getLastChatStatus(String jid) {
        // Returns an empty string when nothing was saved for this jid.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationContext).getString(jid, "");
    }

    public static void saveChatStatus(String jid, String chatStatus) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationContext).edit();
        editor.putString(jid, chatStatus);
        editor.apply();
    }

    /**
     * Synchronized, so concurrent first calls create one session. Before the context is set it
     * returns null.
     */
    public static synchronized DaoSession getAlertDaoSession() {
        if (alertDaoSession == null && ApplicationContext != null) {
            if (DAO_MASTER == null) {
                // regular SQLite database
                DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ApplicationContext, ALERT_DB_NAME, null);
                db = helper.getWritableDatabase();

                DAO_MASTER = new DaoMaster(helper.getWritableDatabase());
            }

            // A new session is created only when none is cached, so every caller after the first
            // gets the same DaoSession.
            alertDaoSession = DAO_MASTER.newSession();
        }

        return alertDaoSession;
    }

    @Override
    public void finalize() throws Throwable {
        if (db != null) {
            db.close();
        }
        super.finalize();
    }

    /**
     * Delegates everything to the factory that was the default when this object was built, and
     * passes each created socket through makeSocketSafe.
     */
    private static class NoSSLv3Factory extends SSLSocketFactory {
        private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        private static Socket makeSocketSafe(Socket socket) {
            // Only SSL sockets are wrapped; a plain socket is returned unchanged.
            if (socket instanceof SSLSocket) {
                socket = new NoSSLv3SSLSocket((SSLSocket) socket);
            }
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return makeSocketSafe(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return makeSocketSafe(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return makeSocketSafe(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return makeSocketSafe(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return makeSocketSafe(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    /**
     * Wraps a delegate SSL socket, changing only setEnabledProtocols and, in its constructor,
     * turning on session tickets.
     */
    private static class NoSSLv3SSLSocket extends DelegateSSLSocket {
        private NoSSLv3SSLSocket(SSLSocket delegate) {
            super(delegate);

            // enable session tickets via reflection unless the socket is the harmony OpenSSL implementation
            if (!delegate.getClass().getCanonicalName().equals("org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl")) {
                // Any reflection failure is ignored, and the socket is used without session
                // tickets.
                try {
                    Method mt = delegate.getClass().getMethod("setUseSessionTickets", boolean.class);
                    if (mt != null) {
                        mt.invoke(delegate, true);
                    }
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                } catch (IllegalAccessException e) {
                }
            }
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            // Example: a call with ["SSLv3"] while the delegate has ["SSLv3", "TLSv1"] enabled
            // becomes ["TLSv1"]. If only one protocol is enabled, a warning is logged and that
            // list is passed through. Any other argument passes through unchanged.
            if (protocols != null && protocols.length == 1 && "SSLv3".equals(protocols[0])) {
                List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(delegate.getEnabledProtocols()));
                if (enabledProtocols.size() > 1) {
                    enabledProtocols.remove("SSLv3");
                } else {
                    Log.w("Application", "SSL stuck with protocol available for " + enabledProtocols);
                }
                protocols = enabledProtocols.toArray(new String[enabledProtocols.size()]);
            }

            super.setEnabledProtocols(protocols);
        }
    }
}
