/*
 * Runs a local HTTP server that answers a JSON REST API from in-memory maps of members, bearer
 * tokens and photos, with no persistence between runs. Each request is matched against the route
 * list in the order `routes()` registered it, by method and path pattern. It is then authenticated
 * by client Basic credentials or a member bearer token, and handled while holding the server's
 * lock. A handler's return value becomes a JSON 200 answer. An `ApiError` becomes its status and
 * body, and any other exception becomes a 500 `InternalError`. Actions such as likes, profile
 * views and shout-outs store an alert on the recipient and push it through the `Xmpp` object.
 * `start()` keeps one server per port in the JVM by interrupting the keeper thread of any earlier
 * copy, and the public helpers let tests create members, photos and tokens directly.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * In-process stand-in for the app's REST service (base URL http://localhost:18080): one router
 * over an in-memory store. Every answer is computed from what was stored and what the request
 * sent; error bodies are {"code", "message"} as OasisErrorResponse and VolleyClient read them.
 * Alerts go to members through XMPP (see {@link Xmpp}); when that server is down REST still works.
 */
public class BackendServer {

    public static final String CLIENT_ID = "oasis-android", CLIENT_SECRET = "oasis-secret";
    public static final int DEFAULT_PORT = 18080;
    public static final int SHOUT_OUT_PRICE_ID = 101, AD_FREE_PRICE_ID = 201;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{2,19}");
    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    /** Seeking option index of the join screens -> {genderTypeId, seekingGenderTypeId}. */
    private static final int[][] SEEKING = {{2, 1}, {1, 2}, {2, 2}, {1, 1}};
    /** Likes a day for a member without a primary photo. */
    private static final int LIMITED_LIKES = 10;
    /** PUT /member/profile key -> FullProfile.specifics key (intentTypeId is read at top level). */
    private static final String[][] SPECIFIC_KEYS = {{"ethnicityTypeId", "ethnicityTypeId"},
            {"maritalStatusTypeId", "maritalStatusTypeId"}, {"marriageViewTypeId", "marriageViewTypeId"},
            {"religionTypeId", "religionTypeId"}, {"childWantTypeId", "childWantTypeId"}, {"childHaveTypeId", "childHaveTypeId"},
            {"foodTypeId", "foodTypeId"}, {"drinkTypeId", "drinkTypeId"}, {"hairTypeId", "hairTypeId"}, {"eyeTypeId", "eyesTypeId"},
            {"heightTypeId", "heightTypeId"}, {"petHaveTypeId", "petHaveTypeId"}, {"smokeTypeId", "smokeTypeId"},
            {"bodyTypeId", "bodyTypeId"}, {"starSignId", "starSignId"}, {"educationLevelTypeId", "educationLevelId"},
            {"occupationTypeId", "occupationTypeId"}, {"transgenderId", "transgenderId"}, {"nationalityTypeId", "nationalityTypeId"},
            {"romanceTypeId", "romanceTypeId"}, {"sportsPracticeTypeId", "sportsPracticeTypeId"}, {"intentTypeId", "intentTypeId"},
            {"firstLanguageId", "firstLanguageId"}, {"secondLanguageId", "secondLanguageId"}};
    /** GET /search list criterion -> specifics key. */
    private static final String[][] SEARCH_KEYS = {{"relationshipStatusTypes", "maritalStatusTypeId"},
            {"nationalityTypes", "nationalityTypeId"}, {"heightTypes", "heightTypeId"}, {"bodyTypes", "bodyTypeId"},
            {"ethnicityTypes", "ethnicityTypeId"}, {"eyeColorTypes", "eyesTypeId"}, {"hairTypes", "hairTypeId"},
            {"intentTypes", "intentTypeId"}, {"marriageViewTypes", "marriageViewTypeId"}, {"romanceTypes", "romanceTypeId"},
            {"sportsPracticeTypes", "sportsPracticeTypeId"}, {"occupationTypes", "occupationTypeId"},
            {"educationLevels", "educationLevelId"}, {"drinkingTypes", "drinkTypeId"}, {"smokeTypes", "smokeTypeId"},
            {"foodTypes", "foodTypeId"}, {"haveChildrenTypes", "childHaveTypeId"}, {"wantChildrenTypes", "childWantTypeId"},
            {"petHaveTypes", "petHaveTypeId"}, {"religionTypes", "religionTypeId"}, {"starSigns", "starSignId"}};

    private static BackendServer instance;

    enum Auth { NONE, CLIENT, MEMBER }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Auth auth;
        final Handler handler;

        Route(String method, String path, Auth auth, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.auth = auth; this.handler = handler;
        }
    }

    /** One request: path groups, query, JSON (or multipart) body and the member of the bearer token. */
    static final class Req {
        String method, base, token;
        Matcher m;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, byte[]> parts = new HashMap<>();
        byte[] raw = new byte[0];
        Member me;

        String p(int group) {
            return decode(m.group(group));
        }

        /** A body or query value as text; null when absent, empty or "null". */
        String s(String key) {
            JsonElement e = body.get(key);
            String v = e != null && e.isJsonPrimitive() ? e.getAsString() : query.get(key);
            return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
        }

        Integer i(String key) {
            return toInt(s(key));
        }

        Double d(String key) {
            try {
                return s(key) == null ? null : Double.valueOf(s(key));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        boolean b(String key) {
            return "true".equalsIgnoreCase(s(key));
        }
    }

    static final class Res {
        final int status;
        final byte[] body;
        final String type;

        Res(int status, byte[] body, String type) {
            this.status = status; this.body = body; this.type = type;
        }
    }

    /** An error answer: status plus the JSON body the app reads. */
    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            super(body.toString());
            this.status = status; this.body = body;
        }

        ApiError with(String key, JsonElement value) {
            body.add(key, value);
            return this;
        }
    }

    private static final Gson GSON = new Gson();
    final Xmpp xmpp = new Xmpp();
    public final int port;
    private final HttpServer http;
    private final Thread keeper;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];

    public final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Member.Photo> photos = new HashMap<>();
    final Set<String> usedNonces = new HashSet<>();
    /** Bodies of POST /contactus and /contactussecure (with memberId when signed in). */
    public final List<JsonObject> contactMessages = new ArrayList<>();
    public final List<JsonObject> reports = new ArrayList<>();
    /** Forgot-username/password requests (recorded; no mail is sent). */
    public final List<JsonObject> forgotRequests = new ArrayList<>();
    /** Bodies posted by the Mobilewalla SDK to /mw/collect. */
    public final List<String> mwPosts = new ArrayList<>();
    /** Codes of the countries where joining is closed (GET /ipdata answers restricted). */
    public final Set<String> restrictedCountries = Collections.synchronizedSet(new HashSet<>());
    /** When true every API call answers 503; when set, an older Accept-Version answers 400 InvalidVersion. */
    public volatile boolean unavailable;
    public volatile String minimumVersion;
    private int nextMemberId = 1001, nextPhotoId = 5001;

    private BackendServer(int port) throws IOException {
        this.port = port;
        random.nextBytes(signKey);
        routes();
        http = HttpServer.create(new InetSocketAddress(port), 50);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::exchange);
        http.start();
        // A thread any class loader can find by name: a second copy of this class (another
        // Robolectric sandbox) interrupts it to take the port over.
        keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                http.stop(0);
                ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
                xmpp.stop();
            }
        }, "backend-server-" + port);
        keeper.setDaemon(true);
        keeper.start();
        log("listening on port " + port);
    }

    /** Starts the stand-in on the port, or returns the one already running there in this JVM. */
    public static synchronized BackendServer start(int port) {
        if (instance != null && instance.port == port && instance.keeper.isAlive()) return instance;
        if (instance != null) instance.stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("backend-server-" + port)) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            return instance = new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot listen on port " + port, e);
        }
    }

    public static BackendServer get() {
        return instance;
    }

    public synchronized void stop() {
        keeper.interrupt();
        try {
            keeper.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (instance == this) instance = null;
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    static void log(String message) {
        System.err.println("[backend] " + message);
    }

    // ------------------------------------------------------------------ test helpers

    /**
     * Creates a verified member directly (as /member-withlocation would, XMPP account included).
     * placeId is one of the shipped places (e.g. 1001 Sydney, 1003 Melbourne, 2001 San Francisco,
     * 3001 London); gender and seeking use 1 = female, 2 = male.
     */
    public synchronized Member createMember(String username, String password, int genderTypeId, int seekingGenderTypeId,
                                            int age, int placeId, boolean withPhoto) {
        Places.Place p = Places.place(placeId);
        if (p == null) throw new IllegalArgumentException("unknown place " + placeId);
        Places.Region rg = Places.region(p.regionId);
        Member m = newMember(username, password, username.toLowerCase() + "@example.com", genderTypeId, seekingGenderTypeId,
                LocalDate.now().minusYears(age).minusDays(1).toString());
        locate(m, Places.country(rg.countryId), rg.id, p.id);
        m.verified = true;
        if (withPhoto) {
            m.primary = newPhoto(m, jpeg(), false);
        }
        return m;
    }

    /** Adds a gallery photo to the member as POST /photo/gallery does. */
    public synchronized Member.Photo addGalleryPhoto(Member m, String label, boolean isPrivate) {
        Member.Photo p = newPhoto(m, jpeg(), isPrivate);
        p.label = label;
        m.gallery.add(p);
        return p;
    }

    /** Logs the member in as /login/direct does and returns the bearer token. */
    public synchronized String tokenFor(Member m) {
        return issueToken(m);
    }

    public synchronized Member member(String usernameOrId) {
        return find(usernameOrId);
    }

    public synchronized JsonObject lastContactMessage() {
        return contactMessages.isEmpty() ? null : contactMessages.get(contactMessages.size() - 1);
    }

    public synchronized List<String> mwPosts() {
        return new ArrayList<>(mwPosts);
    }

    /**
     * Raises an alert the service's other jobs send (e.g. "images-approved" after moderation,
     * "offline-message" for a chat message missed, "multi-offline-profile-like" digests): stored
     * for /catchup and pushed through XMPP like the others.
     */
    public synchronized void sendAlert(Member to, Member from, String alertCode, String content) {
        alert(to, from, alertCode, null, content, null, "http://localhost:" + port);
    }

    /** Waits until the XMPP messages queued so far have been handed to the XMPP server. */
    public void flushXmpp() {
        xmpp.flush();
    }

    // ------------------------------------------------------------------ plumbing

    private void on(String method, String path, Auth auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = dispatch(ex);
        } catch (ApiError e) {
            res = json(e.status, e.body);
        } catch (Exception e) {
            log("error on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            res = json(500, obj("code", "InternalError", "message", String.valueOf(e.getMessage())));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res json(int status, JsonElement body) {
        return new Res(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Res dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath().trim();
        String method = ex.getRequestMethod();
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!route.method.equals(method) || !m.matches()) continue;
            if (route.auth != Auth.NONE) {
                if (unavailable) return json(503, obj("code", "ServiceUnavailable", "message", "service_unavailable"));
                String version = ex.getRequestHeaders().getFirst("Accept-Version");
                if (minimumVersion != null && (version == null || compareVersions(version, minimumVersion) < 0))
                    return json(400, obj("code", "InvalidVersion", "message", "version_not_supported"));
            }
            Req r = new Req();
            r.method = method;
            r.m = m;
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host == null ? "localhost:" + port : host);
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            try (InputStream in = ex.getRequestBody()) {
                r.raw = readAll(in);
            }
            parseBody(ex.getRequestHeaders().getFirst("Content-Type"), r);
            synchronized (this) {
                authenticate(ex.getRequestHeaders().getFirst("Authorization"), route.auth, r);
                Object out = route.handler.handle(r);
                if (out instanceof Res) return (Res) out;
                return json(200, out == null ? new JsonObject() : out instanceof JsonElement ? (JsonElement) out : GSON.toJsonTree(out));
            }
        }
        return json(404, obj("code", "ResourceNotFound", "message", method + " " + path + " does not exist"));
    }

    private void authenticate(String header, Auth auth, Req r) {
        if (auth == Auth.NONE) return;
        if (header != null && header.startsWith("Bearer ")) {
            r.token = header.substring(7).trim();
            Integer id = tokens.get(r.token);
            r.me = id == null ? null : members.get(id);
            if (r.me == null && auth == Auth.MEMBER) throw unauthorized("invalid_bearer_credentials");
        } else if (header != null && header.startsWith("Basic ")) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
            if (!credentials.equals(CLIENT_ID + ":" + CLIENT_SECRET)) throw unauthorized("client_credentials_required");
            if (auth == Auth.MEMBER) throw unauthorized("invalid_bearer_credentials");
        } else {
            throw unauthorized(auth == Auth.MEMBER ? "invalid_bearer_credentials" : "client_credentials_required");
        }
        if (r.me != null) r.me.lastActive = System.currentTimeMillis();
    }

    private static ApiError unauthorized(String message) {
        return new ApiError(401, obj("code", "InvalidCredentials", "message", message));
    }

    static ApiError bad(String message) {
        return new ApiError(400, obj("code", "BadRequest", "message", message));
    }

    static ApiError fail(int status, String code, String message) {
        return new ApiError(status, obj("code", code, "message", message));
    }

    private static ApiError notFound() {
        return fail(404, "NotFound", "member_not_found");
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonArray array(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o));
        return a;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(s.trim());
                return d == Math.rint(d) ? (int) d : null;
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            Integer p = i < x.length ? toInt(x[i]) : Integer.valueOf(0), q = i < y.length ? toInt(y[i]) : Integer.valueOf(0);
            int c = Integer.compare(p == null ? 0 : p, q == null ? 0 : q);
            if (c != 0) return c;
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** JSON bodies into r.body; multipart bodies into r.parts (text parts also into r.body). */
    private static void parseBody(String contentType, Req r) {
        if (r.raw.length == 0) return;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> form = new HashMap<>();
            parseQuery(new String(r.raw, StandardCharsets.UTF_8), form);
            for (Map.Entry<String, String> e : form.entrySet()) r.body.addProperty(e.getKey(), e.getValue());
            return;
        }
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!bm.find()) return;
            byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(r.raw, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2, next = indexOf(r.raw, delimiter, start);
                if (next < 0 || start > r.raw.length) break;
                int headersEnd = indexOf(r.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd > 0 && headersEnd < next) {
                    String headers = new String(r.raw, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                    Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                    byte[] data = Arrays.copyOfRange(r.raw, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                    if (nm.find()) {
                        r.parts.put(nm.group(1), data);
                        if (!headers.contains("filename=")) r.body.addProperty(nm.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                at = next;
            }
            return;
        }
        String text = new String(r.raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                r.body = new JsonParser().parse(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw bad("invalid");
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ store

    private Member find(String usernameOrId) {
        Integer id = toInt(usernameOrId);
        if (id != null && members.containsKey(id)) return members.get(id);
        for (Member m : members.values()) if (m.username.equalsIgnoreCase(usernameOrId)) return m;
        return null;
    }

    private Member byEmail(String email) {
        for (Member m : members.values()) if (email.equalsIgnoreCase(m.email)) return m;
        return null;
    }

    private Member byFacebook(String token) {
        for (Member m : members.values()) if (token.equals(m.facebookToken)) return m;
        return null;
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String issueToken(Member m) {
        String token = randomId(24);
        tokens.put(token, m.id);
        return token;
    }

    private Member newMember(String username, String password, String email, int gender, int seeking, String dob) {
        Member m = new Member();
        m.id = nextMemberId++;
        m.username = username;
        m.password = password;
        m.email = email;
        m.genderTypeId = gender;
        m.seekingGenderTypeId = seeking;
        m.dateOfBirth = dob;
        m.xmppPassword = Xmpp.password(username);
        members.put(m.id, m);
        xmpp.register(username, m.xmppPassword);
        return m;
    }

    /** Puts the member at the place, else the region, else the country; checks they belong together. */
    private static void locate(Member m, Places.Country c, Integer regionId, Integer placeId) {
        if (c == null) throw bad("location_invalid");
        Places.Place p = placeId == null ? null : Places.place(placeId);
        Places.Region rg = regionId == null ? null : Places.region(regionId);
        if (placeId != null && (p == null || Places.region(p.regionId).countryId != c.id)) throw bad("location_invalid");
        if (p != null && regionId != null && p.regionId != regionId) throw bad("location_invalid");
        if (p != null) rg = Places.region(p.regionId);
        if (regionId != null && (rg == null || rg.countryId != c.id)) throw bad("location_invalid");
        if ((c.depth == 2 && p == null) || (c.depth == 3 && rg == null)) throw bad("location_invalid");
        m.countryId = c.id;
        m.regionId = rg == null ? null : rg.id;
        m.placeId = p == null ? null : p.id;
        m.latitude = p != null ? p.lat : rg != null ? rg.lat : c.lat;
        m.longitude = p != null ? p.lon : rg != null ? rg.lon : c.lon;
    }

    private Member.Photo newPhoto(Member owner, byte[] data, boolean isPrivate) {
        Member.Photo p = new Member.Photo();
        p.guid = randomId(12);
        p.id = nextPhotoId++;
        p.ownerId = owner.id;
        p.isPrivate = isPrivate;
        p.data = data;
        photos.put(p.guid, p);
        return p;
    }

    /** A small JPEG for members created with a photo by the test helper. */
    private static byte[] jpeg() {
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String photoUrl(String base, Member.Photo p) {
        return p == null ? "" : base + "/media/photo/" + p.guid + "/[width]x[height].jpg";
    }

    /** The member's photo, else the template of the default picture for the member's gender. */
    private static String pictureUrl(String base, Member m) {
        return m.primary != null ? photoUrl(base, m.primary)
                : base + "/media/photo/" + (m.genderTypeId == 1 ? "female" : "male") + "_default_[width]x[height].jpg";
    }

    private static LocalDate date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ matching

    /** Could viewer see m in a list at all (not self, active, not hidden, no block either way). */
    private static boolean visible(Member viewer, Member m) {
        return m != viewer && !m.suspended && !m.profileHidden && !viewer.blocks(m) && !m.blocks(viewer);
    }

    /** The seeking rules both ways, plus the viewer's transgender preference. */
    private static boolean seeks(Member viewer, Member m) {
        return m.genderTypeId == viewer.seekingGenderTypeId && m.seekingGenderTypeId == viewer.genderTypeId
                && !(viewer.seekingNonTransgender && m.specific("transgenderId") == 1);
    }

    /** Closest of the static and roaming distances (km) between the two members. */
    private static double distance(Member a, Member b) {
        double best = Places.km(a.latitude, a.longitude, b.latitude, b.longitude);
        if (a.roamLatitude != null) best = Math.min(best, Places.km(a.roamLatitude, a.roamLongitude, b.latitude, b.longitude));
        if (b.roamLatitude != null) best = Math.min(best, Places.km(a.latitude, a.longitude, b.roamLatitude, b.roamLongitude));
        if (a.roamLatitude != null && b.roamLatitude != null)
            best = Math.min(best, Places.km(a.roamLatitude, a.roamLongitude, b.roamLatitude, b.roamLongitude));
        return best;
    }

    private static Set<Integer> languages(Member m) {
        Set<Integer> s = new HashSet<>();
        for (String k : new String[]{"firstLanguageId", "secondLanguageId"}) if (m.specific(k) > 0) s.add(m.specific(k));
        return s;
    }

    /** Does m meet what the seeker looks for (gender, age range, distance, spoken language). */
    private static boolean meets(Member seeker, Member m) {
        int age = m.age();
        double range = Places.rangeKm(seeker.maxDistance);
        Set<Integer> shared = languages(seeker);
        shared.retainAll(languages(m));
        return m.genderTypeId == seeker.seekingGenderTypeId && age >= seeker.ageMin && age <= seeker.ageMax
                && (range == 0 || distance(seeker, m) <= range) && (!seeker.seekingSpokenLanguage || !shared.isEmpty())
                && (seeker.seekingRangeTypeId != 1 || m.countryId == seeker.countryId)
                && (seeker.seekingRangeTypeId != 4 || Objects.equals(m.regionId, seeker.regionId));
    }

    private JsonObject match(Member viewer, Member m) {
        int age = m.age();
        double range = Places.rangeKm(viewer.maxDistance);
        Set<Integer> shared = languages(viewer);
        shared.retainAll(languages(m));
        boolean oneWay = meets(viewer, m);
        return obj("twoWay", oneWay && meets(m, viewer), "oneWay", oneWay, "gender", m.genderTypeId == viewer.seekingGenderTypeId,
                "seekingAge", age >= viewer.ageMin && age <= viewer.ageMax,
                "spokenLanguage", !viewer.seekingSpokenLanguage || !shared.isEmpty(),
                "location", range == 0 || distance(viewer, m) <= range);
    }

    /** Private photos of m are open to the viewer: the viewer is m, or m liked the viewer with auto access on. */
    private static boolean privateAccess(Member m, Member viewer) {
        return viewer != null && (viewer == m || (m.autoImageAccess && m.likes(viewer)));
    }

    private List<Member> sortedByDistance(List<Member> list, Member me, Double lat, Double lon) {
        final Member from = new Member();
        from.latitude = lat != null && lon != null ? lat : me.latitude;
        from.longitude = lat != null && lon != null ? lon : me.longitude;
        // a position sent with the request is where the member is now: an older roaming one no longer counts
        from.roamLatitude = lat != null && lon != null ? null : me.roamLatitude;
        from.roamLongitude = lat != null && lon != null ? null : me.roamLongitude;
        list.sort(Comparator.comparingDouble(m -> distance(from, m)));
        return list;
    }

    private static JsonObject ids(List<Member> list) {
        List<String> ids = new ArrayList<>();
        for (Member m : list) ids.add(String.valueOf(m.id));
        return obj("memberIds", ids);
    }

    // ------------------------------------------------------------------ JSON views

    private JsonObject photo(Member.Photo p, Member viewer, String base, boolean open) {
        return obj("memberMediaId", String.valueOf(p.id), "imageURL", open ? photoUrl(base, p) : "", "mediaText", p.label,
                "mediaTypeId", p == members.get(p.ownerId).primary ? 1 : 2, "memberMediaGUID", p.guid, "memberMediaStatusId", 1,
                "likeCount", p.likedBy.size(), "isPrivate", p.isPrivate, "hasLiked", viewer != null && p.likedBy.contains(viewer.id));
    }

    /** The MiniMember shape (/member/{ids}, /member/byusername). */
    private JsonObject mini(Member m, Member viewer, String base) {
        Member.Link mine = viewer == null ? null : viewer.links.get(m.id);
        return obj("memberId", String.valueOf(m.id), "username", m.username, "imageURL", photoUrl(base, m.primary), "jid", m.jid(),
                "unblurPhoto", mine != null && mine.unblur, "age", m.age(), "genderTypeId", m.genderTypeId, "location", m.location());
    }

    /** The FullProfile shape as the viewer sees m. */
    private JsonObject full(Member m, Member viewer, String base) {
        boolean self = viewer == m, open = privateAccess(m, viewer);
        Member.Link mine = self ? null : viewer.links.get(m.id), theirs = self ? null : m.links.get(viewer.id);
        List<JsonObject> publicGallery = new ArrayList<>(), privateGallery = new ArrayList<>(), fullGallery = new ArrayList<>();
        for (Member.Photo p : m.gallery) {
            JsonObject o = photo(p, viewer, base, !p.isPrivate || open);
            (p.isPrivate ? privateGallery : publicGallery).add(o);
            fullGallery.add(o);
        }
        JsonObject primary = m.primary == null ? obj("imageURL", pictureUrl(base, m), "mediaTypeId", 1, "memberMediaStatusId", 1,
                "likeCount", 0, "isPrivate", false, "hasLiked", false) : photo(m.primary, viewer, base, true);
        boolean iLike = !self && viewer.likes(m), theyLike = !self && m.likes(viewer);
        long left = iLike ? (viewer.link(m).likedAt + 30 * DAY - System.currentTimeMillis()) / DAY : 0;
        JsonObject match = self ? obj("twoWay", true, "oneWay", true, "gender", true, "seekingAge", true, "spokenLanguage", true, "location", true)
                : match(viewer, m);
        JsonObject link = obj("nothanks", mine != null && mine.nothanks, "blocker", mine != null && mine.blocked,
                "blockee", theirs != null && theirs.blocked, "givenPrivatePhotos", !self && privateAccess(viewer, m),
                "hasPrivatePhotos", open, "maybeSent", mine != null && mine.maybe,
                "status", iLike && theyLike ? "contact" : iLike ? "sent" : theyLike ? "received" : "none",
                "expire", iLike ? left + " days" : null, "shortexpire", iLike ? left + "d" : null,
                "match", match.get("twoWay").getAsBoolean(), "hasNotes", false, "lastLinkActionTypeId", null);
        Places.Place place = m.placeId == null ? null : Places.place(m.placeId);
        Places.Region region = m.regionId == null ? null : Places.region(m.regionId);
        JsonObject specifics = new JsonObject();
        for (String[] k : SPECIFIC_KEYS)
            if (!k[1].endsWith("LanguageId") && !k[1].equals("intentTypeId")) specifics.addProperty(k[1], m.specific(k[1]));
        specifics.add("spokenLanguages", array(new ArrayList<>(languagesInOrder(m))));
        double staticKm = round(Places.km(viewer.latitude, viewer.longitude, m.latitude, m.longitude));
        JsonObject o = obj("memberId", String.valueOf(m.id), "username", m.username, "genderTypeId", m.genderTypeId,
                "countryId", m.countryId, "cultureCode", m.cultureCode, "jid", m.jid(), "profileInternalOnly", m.profileInternalOnly,
                "hasMembership", false, "profileThemeId", 0, "age", m.age(), "placeName", place == null ? "" : place.name,
                "regionName", region == null ? "" : region.name, "location", m.location(), "distance", self ? 0 : staticKm,
                "roamingDistance", viewer.roamLatitude != null && m.roamLatitude != null && !self
                        ? round(Places.km(viewer.roamLatitude, viewer.roamLongitude, m.roamLatitude, m.roamLongitude)) : -1,
                "roamingToProfileDistance", viewer.roamLatitude != null && !self
                        ? round(Places.km(viewer.roamLatitude, viewer.roamLongitude, m.latitude, m.longitude)) : -1,
                "profileToRoamingDistance", m.roamLatitude != null && !self
                        ? round(Places.km(viewer.latitude, viewer.longitude, m.roamLatitude, m.roamLongitude)) : -1,
                "onlineStatus", m.online() ? "online" : "offline", "isOnline", m.online(), "aboutMeText", m.aboutMeText,
                "seekingText", m.seekingText, "seekingMatchOnly", m.seekingMatchOnly, "hasPrimary", m.primary != null,
                "primary", primary, "publicGallery", publicGallery, "privateGallery", privateGallery, "fullGallery", fullGallery,
                "media", obj("primary", primary, "fullGallery", fullGallery, "publicGallery", publicGallery, "privateGallery", privateGallery),
                "match", match, "link", link, "dateOfBirth", self ? m.dateOfBirth : "", "siteId", m.siteCode == null ? "" : m.siteCode,
                "disabled", m.suspended, "hidden", m.profileHidden, "underReview", m.underReview, "ageMin", m.ageMin, "ageMax", m.ageMax,
                "seekingGenderTypeId", m.seekingGenderTypeId, "seekingNonTransgender", m.seekingNonTransgender,
                "seekingSpokenLanguage", m.seekingSpokenLanguage, "seekingRangeDistance", m.seekingRangeTypeId == 2 ? "D" + m.maxDistance : "",
                "seekingRangeTypeId", m.seekingRangeTypeId, "intentTypeId", m.specific("intentTypeId"),
                "placeId", m.placeId == null ? null : String.valueOf(m.placeId), "regionId", m.regionId == null ? null : String.valueOf(m.regionId),
                "interests", m.interests, "aboutMeTextApprovalStatusId", 1, "seekingTextApprovalStatusId", 1, "specifics", specifics,
                "likes", obj("sent", iLike, "received", theyLike), "autoImageAccess", m.autoImageAccess);
        return o;
    }

    private static List<Integer> languagesInOrder(Member m) {
        List<Integer> l = new ArrayList<>();
        for (String k : new String[]{"firstLanguageId", "secondLanguageId"}) if (m.specific(k) > 0) l.add(m.specific(k));
        return l;
    }

    private static double round(double km) {
        return Math.round(km * 10) / 10.0;
    }

    // ------------------------------------------------------------------ alerts

    /** Stores an alert for the member (when its alert setting allows it) and pushes it through XMPP. */
    private void alert(Member to, Member from, String code, String setting, String content, String image, String base) {
        if (to == from || Boolean.FALSE.equals(to.alertSettings.get(setting))) return;
        JsonObject a = obj("command", "Alert", "content", content, "username", from.username, "alertCode", code,
                "memberId", String.valueOf(from.id));
        if (from.primary != null) a.addProperty("thumbnail", photoUrl(base, from.primary).replace("[width]x[height]", "120x160"));
        if (image != null) a.add("images", array(Collections.singletonList(image)));
        to.alerts.add(a);
        if (!to.online()) to.missedAlerts.add(a);
        xmpp.send(to.jid(), a.toString());
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // ---- members, login, session
        on("POST", "/member/validate", Auth.CLIENT, r -> {
            List<String> errors = new ArrayList<>();
            String suggestion = checkJoin(r, r.body.has("password"), errors);
            if (!errors.isEmpty()) throw joinError(errors, suggestion);
            return null;
        });
        on("POST", "/member-withlocation", Auth.CLIENT, r -> {
            List<String> errors = new ArrayList<>();
            String suggestion = checkJoin(r, true, errors);
            if (!errors.isEmpty()) throw joinError(errors, suggestion);
            Member m = join(r);
            m.password = r.s("password");
            m.verified = r.b("skipVerification");
            return obj("memberId", String.valueOf(m.id), "username", m.username);
        });
        on("GET", "/facebook-with-location", Auth.CLIENT, r -> {
            String token = r.s("accessToken");
            if (token == null) throw bad("invalid");
            Places.Country c = r.s("countryCode") == null ? null : Places.country(r.s("countryCode"));
            if (c == null) c = Places.COUNTRIES.get(0);
            // Facebook itself is not reachable here: no birthday, e-mail or seeking options are known
            return obj("countryId", String.valueOf(c.id), "countryName", c.name, "birthday", "", "emailAddress", "",
                    "seekingOptions", new int[0], "suggestedUsername", "");
        });
        on("POST", "/facebook-with-location", Auth.CLIENT, r -> {
            String token = r.s("accessToken");
            if (token == null || byFacebook(token) != null) throw bad("invalid");
            List<String> errors = new ArrayList<>();
            String suggestion = checkJoin(r, false, errors);
            if (r.s("dateOfBirth") == null) errors.add("dob_invalid");
            if (!errors.isEmpty()) throw joinError(errors, suggestion);
            Member m = join(r);
            m.loginTypeId = 3;
            m.facebookToken = token;
            m.verified = true;
            m.mustConfirmEmail = m.email == null;
            return obj("memberId", String.valueOf(m.id), "username", m.username);
        });
        on("POST", "/login/direct", Auth.CLIENT, r -> {
            String username = r.s("username"), password = r.s("password");
            Member m = username == null ? null : find(username);
            if (m == null || !m.username.equalsIgnoreCase(username)) throw unauthorized("invalid_username");
            if (m.password == null || !m.password.equals(password)) throw unauthorized("invalid_password");
            if (r.s("siteCode") != null && m.siteCode != null && !m.siteCode.equals(r.s("siteCode")))
                throw unauthorized("invalid_site").with("siteCode", GSON.toJsonTree(m.siteCode));
            return obj("token", issueToken(m), "memberId", String.valueOf(m.id));
        });
        on("POST", "/login/thirdparty", Auth.CLIENT, r -> {
            Member m = r.s("accessToken") == null ? null : byFacebook(r.s("accessToken"));
            if (m == null) throw unauthorized("thirdparty_notfound");
            return obj("token", issueToken(m), "memberId", String.valueOf(m.id));
        });
        on("POST", "/login/link", Auth.MEMBER, r -> {
            String token = r.s("accessToken");
            Member owner = token == null ? null : byFacebook(token);
            if (token == null || (owner != null && owner != r.me)) throw bad("invalid");
            r.me.facebookToken = token;
            r.me.loginTypeId = 3;
            return obj("token", r.token, "loginTypeId", r.me.loginTypeId);
        });
        on("POST", "/login/unlink", Auth.MEMBER, r -> {
            if (r.me.facebookToken == null || r.me.password == null) throw bad("invalid");
            r.me.facebookToken = null;
            r.me.loginTypeId = 1;
            return obj("token", r.token, "loginTypeId", r.me.loginTypeId);
        });
        on("POST", "/member/session", Auth.MEMBER, r -> session(r));
        on("PUT", "/member/password", Auth.MEMBER, r -> {
            String current = r.s("password"), next = r.s("newPass");
            boolean forced = r.me.mustResetPassword && current == null;
            if (!forced && r.me.password != null && !r.me.password.equals(current)) throw bad("password_incorrect");
            if (next == null || next.length() < 6 || next.length() > 40) throw bad("password_invalid");
            if (!next.equals(r.s("newPassConfirm"))) throw bad("password_mismatch");
            r.me.password = next;
            r.me.mustResetPassword = false;
            return null;
        });
        // the legacy form-encoded reset of a member whose password must be reset: no current password
        on("PUT", "/member/forced-password-reset", Auth.MEMBER, r -> {
            String next = r.s("newPass");
            if (!r.me.mustResetPassword) throw bad("invalid");
            if (next == null || next.length() < 6 || next.length() > 40) throw bad("password_invalid");
            if (!next.equals(r.s("newPassConfirm"))) throw bad("password_mismatch");
            r.me.password = next;
            r.me.mustResetPassword = false;
            return null;
        });
        on("PUT", "/member/suspend", Auth.MEMBER, r -> {
            List<String> errors = new ArrayList<>();
            Integer reason = r.i("cancelReasonId");
            if (reason == null || reason <= 0) errors.add("reason_invalid");
            if (r.me.password != null && !r.me.password.equals(r.s("password"))) errors.add("password_incorrect");
            if (!errors.isEmpty()) throw bad(String.join(",", errors));
            r.me.suspended = true;
            r.me.cancelReasonId = reason;
            return null;
        });
        on("PUT", "/member/activate", Auth.MEMBER, r -> {
            r.me.suspended = false;
            return null;
        });
        on("POST", "/roaming", Auth.MEMBER, r -> {
            Double lat = r.d("latitude"), lon = r.d("longitude");
            if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw bad("invalid");
            r.me.roamLatitude = lat;
            r.me.roamLongitude = lon;
            return null;
        });
        on("DELETE", "/roaming", Auth.MEMBER, r -> {
            r.me.roamLatitude = null;
            r.me.roamLongitude = null;
            return null;
        });

        // ---- profiles and photos
        on("GET", "/member/byusername/([^/]+)", Auth.MEMBER, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (String name : r.m.group(1).split(",")) {
                Member m = find(decode(name));
                if (m != null && m.username.equalsIgnoreCase(decode(name))) list.add(mini(m, r.me, r.base));
            }
            return obj("members", list);
        });
        on("PUT", "/member/profile/location", Auth.MEMBER, r -> {
            Places.Country c = r.i("countryId") == null ? null : Places.country(r.i("countryId"));
            if (c == null) throw bad("invalid");
            locate(r.me, c, r.i("regionId"), r.i("placeId"));
            return null;
        });
        on("PUT", "/member/profile", Auth.MEMBER, r -> {
            updateProfile(r.me, r);
            return null;
        });
        on("GET", "/member/([^/]+)/profile", Auth.MEMBER, r -> {
            Member m = find(r.p(1));
            if (m == null) throw notFound();
            return obj("profile", full(m, r.me, r.base));
        });
        on("GET", "/member/([^/]+)/profile/view", Auth.MEMBER, r -> {
            Member m = find(r.p(1));
            if (m == null) throw notFound();
            Member.Link l = r.me.link(m);
            long now = System.currentTimeMillis();
            if (m != r.me && now - l.viewedAt > 60 * MINUTE && !m.blocks(r.me))
                alert(m, r.me, "profile-view", "profileViews", "[user]" + r.me.username + "[enduser] viewed your profile", null, r.base);
            l.viewedAt = now;
            return null;
        });
        on("POST", "/member/([^/]+)/profile/report", Auth.MEMBER, r -> {
            Member m = find(r.p(1));
            if (m == null) throw notFound();
            Integer type = r.i("complaintTypeId");
            if (type == null || type <= 0) throw bad("invalid");
            reports.add(obj("memberId", r.me.id, "reportedMemberId", m.id, "complaintTypeId", type,
                    "furtherInfo", r.s("furtherInfo"), "time", System.currentTimeMillis()));
            return null;
        });
        on("POST", "/member/([^/]+)/profile/block", Auth.MEMBER, r -> block(r, true));
        on("DELETE", "/member/([^/]+)/profile/block", Auth.MEMBER, r -> block(r, false));
        on("POST", "/member/([^/]+)/profile/photo/([^/]+)/like", Auth.MEMBER, r -> {
            Member m = find(r.p(1));
            Member.Photo p = null;
            if (m != null) for (Member.Photo g : m.gallery) if (String.valueOf(g.id).equals(r.p(2))) p = g;
            if (m != null && m.primary != null && String.valueOf(m.primary.id).equals(r.p(2))) p = m.primary;
            if (p == null) throw fail(404, "NotFound", "photo_not_found");
            if (m == r.me || m.blocks(r.me) || (p.isPrivate && !privateAccess(m, r.me))) throw bad("invalid");
            if (!p.likedBy.add(r.me.id)) throw bad("like_photo_already");
            alert(m, r.me, "profile-photo-like", "photoLikes", "[user]" + r.me.username + "[enduser] liked your photo",
                    photoUrl(r.base, p), r.base);
            return obj("updatedCount", p.likedBy.size());
        });
        on("GET", "/member/([0-9,]+)", Auth.MEMBER, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (String id : r.m.group(1).split(",")) {
                Member m = id.isEmpty() ? null : members.get(toInt(id));
                if (m != null) list.add(mini(m, r.me, r.base));
            }
            return obj("members", list);
        });
        on("GET", "/results/fullprofile/([^/]+)", Auth.MEMBER, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (String id : r.m.group(1).split(",")) {
                Member m = id.isEmpty() ? null : find(decode(id));
                if (m != null) list.add(full(m, r.me, r.base));
            }
            return array(list);
        });
        on("POST", "/photo/primary", Auth.MEMBER, r -> {
            Member.Photo p = newPhoto(r.me, cropped(r), false);
            if (r.me.primary != null) photos.remove(r.me.primary.guid);
            r.me.primary = p;
            return uploaded(r, p);
        });
        on("DELETE", "/photo/primary", Auth.MEMBER, r -> {
            if (r.me.primary != null) photos.remove(r.me.primary.guid);
            r.me.primary = null;
            for (Member.Photo g : r.me.gallery) {
                if (!g.isPrivate) {
                    r.me.gallery.remove(g);
                    r.me.primary = g;
                    break;
                }
            }
            // with no public photo left, the template of the default picture for the member's gender
            return obj("imageURL", r.me.primary != null ? photoUrl(r.base, r.me.primary)
                    : r.base + "/media/photo/" + (r.me.genderTypeId == 1 ? "female" : "male") + "_default_[width]x[height].jpg");
        });
        on("POST", "/photo/gallery", Auth.MEMBER, r -> {
            Member.Photo p = newPhoto(r.me, image(r), "true".equalsIgnoreCase(r.s("private")));
            if (r.s("label") != null) p.label = r.s("label");
            r.me.gallery.add(p);
            return uploaded(r, p);
        });
        on("PUT", "/photo/gallery/([^/]+)", Auth.MEMBER, r -> {
            Member.Photo p = galleryPhoto(r);
            if (r.body.has("label")) p.label = r.s("label") == null ? "" : r.s("label");
            if (r.b("makePrivate")) p.isPrivate = true;
            if (r.b("makePublic")) p.isPrivate = false;
            return null;
        });
        on("DELETE", "/photo/gallery/([^/]+)", Auth.MEMBER, r -> {
            Member.Photo p = galleryPhoto(r);
            r.me.gallery.remove(p);
            photos.remove(p.guid);
            return null;
        });
        on("GET", "/media/photo/([^/]+)/[^/]+", Auth.NONE, r -> {
            Member.Photo p = photos.get(r.p(1));
            if (p == null || p.chat) return new Res(404, new byte[0], "text/plain");
            return new Res(200, p.data, p.contentType);
        });

        // ---- locations
        on("GET", "/location-check(-basic)?", Auth.CLIENT, r -> {
            Places.Country c = r.i("countryId") == null ? null : Places.country(r.i("countryId"));
            if (c == null) throw bad("invalid");
            return obj("joinSkip", c.depth == 1, "countryDepthTypeId", c.depth, "placeDisplayTypeId", c.placeDisplay, "countryCode", c.code);
        });
        on("GET", "/location-regions(-basic)?", Auth.CLIENT, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (Places.Region rg : Places.regions(r.i("countryId") == null ? 0 : r.i("countryId")))
                list.add(obj("regionId", rg.id, "regionName", rg.name));
            return obj("regions", list);
        });
        on("GET", "/location-search(-basic)?", Auth.CLIENT, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (Places.Place p : Places.search(r.i("countryId") == null ? 0 : r.i("countryId"), r.query.get("search")))
                list.add(obj("placeId", String.valueOf(p.id), "regionId", String.valueOf(p.regionId), "placeName", p.name,
                        "regionName", Places.region(p.regionId).name));
            return obj("places", list);
        });
        on("GET", "/ipdata", Auth.CLIENT, r -> {
            Places.Country c = r.me != null ? Places.country(r.me.countryId) : Places.COUNTRIES.get(0);
            return obj("countryId", c.id, "countryCode", c.code, "restricted", restrictedCountries.contains(c.code), "enableFacebook", true);
        });
        on("GET", "/release/android", Auth.CLIENT, r -> obj("readReceipt", true, "sendPhoto", true, "fakeNewContactEnabled", false));

        // ---- lists
        on("GET", "/nearby", Auth.MEMBER, r -> ids(nearby(r, false)));
        on("GET", "/nearby-matches", Auth.MEMBER, r -> ids(nearby(r, true)));
        on("GET", "/maybe", Auth.MEMBER, r -> {
            List<Member> list = new ArrayList<>();
            for (Member m : members.values()) {
                Member.Link l = r.me.links.get(m.id);
                if (l != null && l.maybe && visible(r.me, m) && (!r.b("primary") || m.primary != null) && (!r.b("online") || m.online()))
                    list.add(m);
            }
            return ids(sortedByDistance(list, r.me, r.d("latitude"), r.d("longitude")));
        });
        on("GET", "/blocked", Auth.MEMBER, r -> {
            List<Member> list = new ArrayList<>();
            for (Member m : members.values()) if (r.me.blocks(m)) list.add(m);
            return ids(list);
        });
        on("GET", "/search", Auth.MEMBER, r -> ids(search(r)));
        on("GET", "/search/byusername/([^/]+)", Auth.MEMBER, r -> {
            String name = r.p(1).toLowerCase(Locale.ROOT);
            List<Member> list = new ArrayList<>();
            for (Member m : members.values())
                if (visible(r.me, m) && m.username.toLowerCase(Locale.ROOT).contains(name)) list.add(m);
            list.sort(Comparator.comparing((Member m) -> !m.username.equalsIgnoreCase(name)).thenComparing(m -> m.username.toLowerCase()));
            return ids(list);
        });
        on("GET", "/like/received", Auth.MEMBER, r -> likeList(r, true));
        on("GET", "/like/sent", Auth.MEMBER, r -> likeList(r, false));

        // ---- actions
        on("GET", "/actions/subscribe", Auth.MEMBER, r -> subscribe(r));
        on("POST", "/actions/sendmaybe/([^/]+)", Auth.MEMBER, r -> {
            Member m = target(r);
            Member.Link l = r.me.link(m);
            if (l.maybe) throw bad("sentAlready");
            l.maybe = true;
            l.nothanks = false;
            return null;
        });
        on("POST", "/actions/notinterested/([^/]+)", Auth.MEMBER, r -> {
            Member m = target(r);
            Member.Link l = r.me.link(m);
            l.nothanks = true;
            l.maybe = false;
            if (m.links.containsKey(r.me.id)) m.links.get(r.me.id).declined = true;
            return null;
        });
        on("POST", "/actions/changedmind/([^/]+)", Auth.MEMBER, r -> {
            Member m = target(r);
            r.me.link(m).nothanks = false;
            if (m.links.containsKey(r.me.id)) m.links.get(r.me.id).declined = false;
            return null;
        });

        // ---- settings
        on("GET", "/settings/email", Auth.MEMBER, r -> obj("emailAddress", r.me.email == null ? "" : r.me.email,
                "emailAddressStatus", r.me.verified ? "ok" : "unverified"));
        on("PUT", "/settings/email", Auth.MEMBER, r -> {
            List<String> errors = new ArrayList<>();
            String password = r.s("password"), email = r.s("newEmail");
            if (r.me.password != null && password == null) errors.add("password_invalid");
            else if (r.me.password != null && !r.me.password.equals(password)) errors.add("password_incorrect");
            if (email == null || !EMAIL.matcher(email).matches()) errors.add("email_invalid");
            else if (byEmail(email) != null && byEmail(email) != r.me) errors.add("email_already_exist");
            if (!errors.isEmpty()) throw bad(String.join(",", errors));
            if (!email.equalsIgnoreCase(r.me.email)) r.me.verified = false;
            r.me.email = email;
            r.me.mustConfirmEmail = false;
            return null;
        });
        on("GET", "/settings/resendemail", Auth.MEMBER, r -> {
            long now = System.currentTimeMillis();
            if (r.me.verified) return obj("code", "alreadyverified");
            if (now - r.me.lastResendEmail < 10 * MINUTE) return obj("code", "alreadysent");
            r.me.lastResendEmail = now;
            return obj("code", "success");
        });
        on("GET", "/settings/privacy", Auth.MEMBER, r -> obj("code", "success", "privacy", obj("profileHidden", r.me.profileHidden,
                "underReview", r.me.underReview, "autoImageAccess", r.me.autoImageAccess,
                "profileInternalOnly", r.me.profileInternalOnly, "seekingMatchOnly", r.me.seekingMatchOnly)));
        on("PUT", "/settings/privacy", Auth.MEMBER, r -> {
            if (r.s("autoImageAccess") != null) r.me.autoImageAccess = r.b("autoImageAccess");
            if (r.s("profileHidden") != null) r.me.profileHidden = r.b("profileHidden");
            if (r.s("profileInternalOnly") != null) r.me.profileInternalOnly = r.b("profileInternalOnly");
            if (r.s("seekingMatchOnly") != null) r.me.seekingMatchOnly = r.b("seekingMatchOnly");
            return null;
        });
        on("GET", "/settings/notification", Auth.MEMBER, r -> {
            JsonObject o = obj("code", "success");
            for (Map.Entry<String, String> e : r.me.emailNotifications.entrySet())
                o.add(e.getKey(), e.getKey().equals("newMatches") ? GSON.toJsonTree(toInt(e.getValue())) : GSON.toJsonTree(e.getValue()));
            return o;
        });
        on("PUT", "/settings/notification", Auth.MEMBER, r -> {
            String[][] keys = {{"notifyMessages", "newMessages"}, {"notifyMatches", "newMatches"}, {"notifyNewsletter", "newsLetter"},
                    {"notifyPartners", "partners"}, {"notifyEvents", "events"}, {"notifyContactAccepted", "contactAccepted"},
                    {"notifyNewLikes", "newLikes"}, {"notifyDailyAlerts", "dailyAlerts"}};
            Map<String, String> next = new LinkedHashMap<>(r.me.emailNotifications);
            for (String[] k : keys) {
                String v = r.s(k[0]);
                if (v == null) continue;
                if (k[1].equals("newMatches") ? toInt(v) == null || toInt(v) < 0 : !v.equals("yes") && !v.equals("no")) throw bad("invalid");
                next.put(k[1], k[1].equals("newMatches") ? String.valueOf(toInt(v)) : v);
            }
            r.me.emailNotifications = next;
            return null;
        });
        on("GET", "/settings/alertjson", Auth.MEMBER, r -> alertSettings(r.me));
        on("PUT", "/settings/alertjson", Auth.MEMBER, r -> {
            for (String k : new ArrayList<>(r.me.alertSettings.keySet())) if (r.s(k) != null) r.me.alertSettings.put(k, r.b(k));
            return alertSettings(r.me);
        });
        on("GET", "/android/push", Auth.MEMBER, r -> {
            if (r.s("registrationId") != null) r.me.pushRegistrations.add(r.s("registrationId"));
            return obj("sleepEnabled", r.me.pushSettings.get("sleepEnabled"), "newLikes", r.me.pushSettings.get("newLikes"),
                    "offlineMessage", r.me.pushSettings.get("offlineMessage"), "newContacts", r.me.pushSettings.get("newContacts"),
                    "system", r.me.pushSettings.get("system"), "dailyAlert", r.me.pushSettings.get("dailyAlert"));
        });
        on("POST", "/android/push", Auth.MEMBER, r -> {
            if (r.s("registrationId") == null) throw bad("invalid");
            r.me.pushRegistrations.add(r.s("registrationId"));
            return null;
        });
        on("PUT", "/android/privacy", Auth.MEMBER, r -> {
            String name = r.s("name");
            if (name == null || !Arrays.asList("newLikes", "newContacts", "offlineMessage", "dailyAlert").contains(name)
                    || r.s("enabled") == null) throw bad("invalid");
            r.me.pushSettings.put(name, r.b("enabled"));
            return null;
        });
        on("POST", "/contactus", Auth.CLIENT, r -> contact(r));
        on("POST", "/contactussecure", Auth.MEMBER, r -> contact(r));
        on("POST", "/member/email-forgot-(username|password)", Auth.CLIENT, r -> {
            Member m = r.s("emailAddress") == null ? null : byEmail(r.s("emailAddress"));
            if (m == null) throw bad("invalid_email");
            if (m.password == null) throw bad("third_party_login");
            forgotRequests.add(obj("type", r.m.group(1), "emailAddress", m.email, "memberId", m.id, "time", System.currentTimeMillis()));
            return null;
        });
        on("GET", "/catchup", Auth.MEMBER, r -> {
            // only what the member missed while away: alerts raised while it was active came at once
            int count = r.me.missedAlerts.size();
            for (JsonObject a : r.me.missedAlerts) xmpp.send(r.me.jid(), a.toString());
            r.me.missedAlerts.clear();
            return obj("count", count);
        });

        // ---- messenger
        on("GET", "/messenger/sign", Auth.MEMBER, r -> {
            String expires = String.valueOf(System.currentTimeMillis() + DAY);
            String policy = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    obj("memberId", r.me.id, "expires", expires).toString().getBytes(StandardCharsets.UTF_8));
            return obj("cloudfrontURL", r.base + "/media", "signature", obj("Key-Pair-Id", "backend", "Expires", expires,
                    "Signature", sign(policy + "." + expires), "Policy", policy));
        });
        on("POST", "/messenger/photo", Auth.MEMBER, r -> {
            Member to = r.s("username") == null ? null : find(r.s("username"));
            if (to == null || to.blocks(r.me) || r.me.blocks(to)) throw bad("invalid");
            Member.Photo p = newPhoto(r.me, image(r), true);
            p.chat = true;
            return obj("image", "/chat/" + p.guid + "/[width]x[height].jpg");
        });
        on("PUT", "/messenger/blur/([^/]+)", Auth.MEMBER, r -> {
            Member m = target(r);
            if (r.s("unblurPhoto") == null) throw bad("invalid");
            r.me.link(m).unblur = r.b("unblurPhoto");
            return obj("image", "");
        });
        on("GET", "/media/chat/([^/]+)/[^/]+", Auth.NONE, r -> {
            Member.Photo p = photos.get(r.p(1));
            String policy = r.query.get("Policy"), expires = r.query.get("Expires");
            boolean signed = policy != null && expires != null && sign(policy + "." + expires).equals(r.query.get("Signature"))
                    && toLong(expires) > System.currentTimeMillis();
            if (!signed) return new Res(403, new byte[0], "text/plain");
            return p == null ? new Res(404, new byte[0], "text/plain") : new Res(200, p.data, p.contentType);
        });

        // ---- billing
        on("GET", "/braintree/shoutout", Auth.MEMBER, r -> obj("stock", r.me.shoutStock, "featurePrices", price(r.me, SHOUT_OUT_PRICE_ID)));
        on("GET", "/braintree/adfree", Auth.MEMBER, r -> obj("stock", 0, "featurePrices", price(r.me, AD_FREE_PRICE_ID)));
        on("GET", "/braintree/activefeatures", Auth.MEMBER, r -> activeFeatures(r.me));
        on("POST", "/braintree/purchase", Auth.MEMBER, r -> purchase(r));
        on("GET", "/braintree/customer", Auth.MEMBER, r -> obj("clientToken", clientToken(r.me),
                "paymentMethod", r.me.paymentToken == null ? null : paymentMethod(r.me)));
        on("POST", "/braintree/customer", Auth.MEMBER, r -> {
            String nonce = r.s("nonce");
            if (nonce == null || !usedNonces.add(nonce)) throw fail(400, "fail", "The payment method could not be verified.");
            r.me.paymentToken = "pm_" + randomId(9);
            r.me.paymentEmail = null;
            return paymentMethod(r.me);
        });
        on("DELETE", "/braintree/customer", Auth.MEMBER, r -> {
            if (r.me.paymentToken == null || !r.me.paymentToken.equals(r.s("token")))
                throw fail(400, "fail", "The payment method was not found.");
            r.me.paymentToken = null;
            return null;
        });

        // ---- Mobilewalla data SDK
        on("POST", "/mw/collect", Auth.NONE, r -> {
            mwPosts.add(new String(r.raw, StandardCharsets.UTF_8));
            return null;
        });
    }

    // ------------------------------------------------------------------ handlers

    /** Checks the join fields; full = the direct join (password, e-mail and birth date required). */
    private String checkJoin(Req r, boolean full, List<String> errors) {
        String suggestion = null;
        String username = r.s("username"), email = r.s("emailAddress"), dob = r.s("dateOfBirth");
        if (username == null || !USERNAME.matcher(username).matches()) errors.add("username_invalid");
        else if (find(username) != null && find(username).username.equalsIgnoreCase(username)) {
            errors.add("username_already_taken");
            for (int i = 1; suggestion == null; i++) if (find(username + i) == null) suggestion = username + i;
        }
        if (full || email != null) {
            if (email == null || !EMAIL.matcher(email).matches()) errors.add("email_invalid");
            else if (byEmail(email) != null) errors.add("email_already_exist");
        }
        if (full && (r.s("password") == null || r.s("password").length() < 6 || r.s("password").length() > 40)) errors.add("password_invalid");
        Integer seeking = r.i("seekingOption");
        if (seeking == null || seeking < 0 || seeking >= SEEKING.length) errors.add("seeking_invalid");
        if (full || dob != null) {
            LocalDate d = date(dob);
            if (d == null || !d.isBefore(LocalDate.now())) errors.add("dob_invalid");
            else if (Period.between(d, LocalDate.now()).getYears() < 18) errors.add("dob_underage");
        }
        return suggestion;
    }

    private ApiError joinError(List<String> errors, String suggestion) {
        ApiError e = bad(String.join(",", errors));
        return suggestion == null ? e : e.with("suggest", array(Collections.singletonList(suggestion)));
    }

    /** Creates the member of a checked join request at the location it names. */
    private Member join(Req r) {
        Places.Country c = r.s("countryCode") == null ? null : Places.country(r.s("countryCode"));
        Member probe = new Member();
        locate(probe, c, r.i("regionId"), r.i("placeId"));
        int[] gs = SEEKING[r.i("seekingOption")];
        Member m = newMember(r.s("username"), null, r.s("emailAddress"), gs[0], gs[1], date(r.s("dateOfBirth")).toString());
        locate(m, c, probe.regionId, probe.placeId);
        m.siteCode = r.s("siteCode");
        m.cultureCode = r.s("cultureCode");
        m.specifics.put("firstLanguageId", language(m.cultureCode));
        return m;
    }

    /** The SpokenLanguageType id of the culture code's language; English for any other. */
    private static int language(String cultureCode) {
        String code = cultureCode == null ? "" : cultureCode.toLowerCase(Locale.ROOT);
        int i = Arrays.asList("en", "es", "fr", "de", "it", "pt", "zh").indexOf(code.length() > 2 ? code.substring(0, 2) : code);
        return i < 0 ? 1 : i + 1;
    }

    private JsonObject session(Req r) {
        Member me = r.me;
        Double lat = r.d("latitude"), lon = r.d("longitude");
        if (lat != null && lon != null && (lat != 0 || lon != 0)) {
            me.roamLatitude = lat;
            me.roamLongitude = lon;
        }
        String code = me.suspended ? "requires-activation" : me.mustResetPassword ? "password-reset"
                : me.mustConfirmEmail ? "email-confirmation" : !me.verified && !r.b("skipVerification") ? "verification-required" : "success";
        return obj("directAddress", Xmpp.DOMAIN, "boshAddress", "", "proxyAddress", "", "emailAddress", me.email == null ? "" : me.email,
                "jid", me.jid(), "resource", "android", "username", me.username, "password", me.xmppPassword, "memberId", me.id,
                "age", me.age(), "genderTypeId", me.genderTypeId, "seekingGenderTypeId", me.seekingGenderTypeId,
                "location", me.location(), "imageURL", pictureUrl(r.base, me), "distanceUnit", "km",
                "loginTypeId", me.loginTypeId, "hasPhoto", me.primary != null, "privatePhotos", me.hasPrivatePhotos(),
                "nearbyCounter", nearby(r, false).size(), "products", activeFeatures(me),
                "adfree", price(me) != null, "shoutout", price(me) != null, "responseCode", code);
    }

    private void updateProfile(Member me, Req r) {
        // check everything first, then apply, so a rejected request changes nothing
        String dob = r.s("dateOfBirth");
        if (dob != null && !dob.equals(me.dateOfBirth)) {
            LocalDate d = date(dob);
            if (d == null || !d.isBefore(LocalDate.now())) throw bad("dob_invalid");
            if (Period.between(d, LocalDate.now()).getYears() < 18) throw bad("dob_underage");
            if (me.dobChanges > 0) throw bad("agechange_forbidden");
        }
        Integer ageMin = r.i("ageMin"), ageMax = r.i("ageMax");
        for (String k : new String[]{"ageMin", "ageMax"}) {
            if (r.s(k) != null && (r.i(k) == null || r.i(k) < 18 || r.i(k) > 99)) throw bad("age_invalid");
        }
        if ((ageMin != null ? ageMin : me.ageMin) > (ageMax != null ? ageMax : me.ageMax)) throw bad("agerange_invalid");
        if (r.s("seekingGenderTypeId") != null && !Arrays.asList(1, 2).contains(r.i("seekingGenderTypeId")))
            throw bad("seekinggender_invalid");
        // maxDistance is "D" + a SeekingRangeType id (a distance) or a SeekingRange id 1, 3 or 4
        String range = r.s("maxDistance");
        Integer km = range != null && range.startsWith("D") ? toInt(range.substring(1)) : null;
        if (range != null && (km == null ? !Arrays.asList("1", "3", "4").contains(range) : Places.rangeKm(km) == 0))
            throw bad("distance_invalid");
        for (String[] k : SPECIFIC_KEYS) if (r.s(k[0]) != null && (r.i(k[0]) == null || r.i(k[0]) < 0)) throw bad("invalid");

        if (dob != null && !dob.equals(me.dateOfBirth)) {
            me.dateOfBirth = date(dob).toString();
            me.dobChanges++;
        }
        if (ageMin != null) me.ageMin = ageMin;
        if (ageMax != null) me.ageMax = ageMax;
        if (r.s("seekingGenderTypeId") != null) me.seekingGenderTypeId = r.i("seekingGenderTypeId");
        if (range != null) {
            me.maxDistance = km == null ? 0 : km;
            me.seekingRangeTypeId = km == null ? toInt(range) : 2;
        }
        if (r.body.has("aboutMeText")) me.aboutMeText = r.s("aboutMeText") == null ? "" : r.s("aboutMeText");
        if (r.body.has("seekingText")) me.seekingText = r.s("seekingText") == null ? "" : r.s("seekingText");
        if (r.s("seekingSpokenLanguage") != null) me.seekingSpokenLanguage = r.b("seekingSpokenLanguage");
        if (r.s("seekingNonTransgender") != null) me.seekingNonTransgender = r.b("seekingNonTransgender");
        if (r.s("seekingMatchOnly") != null) me.seekingMatchOnly = r.b("seekingMatchOnly");
        if (r.s("autoImageAccess") != null) me.autoImageAccess = r.b("autoImageAccess");
        for (String[] k : SPECIFIC_KEYS) if (r.s(k[0]) != null) me.specifics.put(k[1], r.i(k[0]));
        TreeMap<Integer, String> interests = new TreeMap<>();
        for (String key : r.body.keySet()) {
            Integer n = key.startsWith("interest") ? toInt(key.substring(8)) : null;
            if (n != null && r.s(key) != null) interests.put(n, r.s(key));
        }
        if (!interests.isEmpty()) me.interests = new ArrayList<>(interests.values());
    }

    private Object block(Req r, boolean blocked) {
        Member m = find(r.p(1));
        if (m == null) throw notFound();
        if (m == r.me) throw bad("invalid");
        r.me.link(m).blocked = blocked;
        return null;
    }

    /** The member named by the first path group (an encoded username or an id). */
    private Member target(Req r) {
        Member m = find(r.p(1));
        if (m == null) throw notFound();
        if (m == r.me) throw bad("invalid");
        if (m.blocks(r.me) || r.me.blocks(m)) throw bad("blocked");
        return m;
    }

    private List<Member> nearby(Req r, boolean matchesOnly) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values())
            if (visible(r.me, m) && seeks(r.me, m) && (!matchesOnly || meets(r.me, m) && meets(m, r.me))) list.add(m);
        sortedByDistance(list, r.me, r.d("latitude"), r.d("longitude"));
        return list.size() > 100 ? new ArrayList<>(list.subList(0, 100)) : list;
    }

    private List<Member> search(Req r) {
        Member me = r.me;
        Integer country = r.i("countryId"), region = r.i("regionId"), ageMin = r.i("ageMin"), ageMax = r.i("ageMax");
        double range = Places.rangeKm(r.i("distanceRange") == null ? 0 : r.i("distanceRange"));
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) {
            if (!visible(me, m) || !seeks(me, m)) continue;
            if (country != null && m.countryId != country || region != null && !region.equals(m.regionId)) continue;
            if (ageMin != null && m.age() < ageMin || ageMax != null && m.age() > ageMax) continue;
            if (range > 0 && distance(me, m) > range) continue;
            if (r.b("twoWayMatch") && !(meets(me, m) && meets(m, me))) continue;
            if (r.b("hasPrimary") && m.primary == null || r.b("onlineNow") && !m.online()) continue;
            if (r.b("isNonTransgender") && m.specific("transgenderId") == 1) continue;
            Member.Link l = me.links.get(m.id);
            if (r.b("excludeMyLinks") && l != null && (l.likedAt > 0 || l.maybe || l.nothanks)) continue;
            boolean ok = true;
            for (String[] k : SEARCH_KEYS) {
                if (r.s(k[0]) == null) continue;
                Set<Integer> wanted = new HashSet<>();
                for (String v : r.s(k[0]).split(",")) if (toInt(v) != null) wanted.add(toInt(v));
                if (!wanted.isEmpty() && !wanted.contains(m.specific(k[1]))) ok = false;
            }
            if (ok) list.add(m);
        }
        return sortedByDistance(list, me, null, null);
    }

    private JsonObject likeList(Req r, boolean received) {
        Set<String> names = new HashSet<>();
        if (r.s("memberList") != null) for (String n : r.s("memberList").split(",")) names.add(n.trim().toLowerCase(Locale.ROOT));
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) {
            boolean liked = received ? m.likes(r.me) : r.me.likes(m);
            if (liked && !m.suspended && !r.me.blocks(m) && !m.blocks(r.me)
                    && (names.isEmpty() || names.contains(m.username.toLowerCase(Locale.ROOT)))) list.add(m);
        }
        list.sort(Comparator.comparingLong((Member m) -> received ? m.link(r.me).likedAt : r.me.link(m).likedAt).reversed());
        List<JsonObject> results = new ArrayList<>();
        for (Member m : list) results.add(obj("linkMemberId", m.id, "username", m.username));
        return obj("results", results);
    }

    /** GET /actions/subscribe: may the member like the user now; records the like and issues its token. */
    private JsonObject subscribe(Req r) {
        Member me = r.me, m = r.s("username") == null ? null : find(r.s("username"));
        if (m == null || m == me) throw notFound();
        long now = System.currentTimeMillis();
        int sentToday = 0;
        for (Member.Link l : me.links.values()) if (now - l.likedAt < DAY) sentToday++;
        int remaining = me.primary == null ? Math.max(0, LIMITED_LIKES - sentToday) : -1;
        JsonObject progress = obj("profileIncomplete", me.aboutMeText.isEmpty(), "unverified", !me.verified, "hasImage", me.primary != null);
        String code = me.blocks(m) || m.blocks(me) ? "blocked" : m.profileHidden || m.suspended ? "hidden" : me.underReview ? "underReview"
                : me.likes(m) ? "sentAlready" : remaining == 0 ? "incompleteProfile" : null;
        if (code != null)
            return obj("code", code, "allowContact", false, "requestsRemaining", remaining, "givePrivatePhotos", false,
                    "token", "", "expire", "", "incompleteProgress", progress);
        Member.Link l = me.link(m);
        l.likedAt = now;
        l.likeToken = randomId(18);
        l.declined = false;
        l.nothanks = false;
        if (m.likes(me)) {
            alert(m, me, "like-matched", "profileLikes", "[user]" + me.username + "[enduser] likes you too", null, r.base);
        } else {
            alert(m, me, "profile-like", "profileLikes", "[user]" + me.username + "[enduser] likes you", null, r.base);
        }
        return obj("code", "success", "allowContact", true, "requestsRemaining", remaining < 0 ? -1 : remaining - 1,
                "givePrivatePhotos", me.autoImageAccess, "token", l.likeToken, "expire", "30 days", "incompleteProgress", progress);
    }

    private JsonObject alertSettings(Member me) {
        JsonObject o = obj("code", "success");
        for (Map.Entry<String, Boolean> e : me.alertSettings.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private Object contact(Req r) {
        JsonObject message = r.body.deepCopy();
        if (r.me != null) message.addProperty("memberId", r.me.id);
        message.addProperty("time", System.currentTimeMillis());
        contactMessages.add(message);
        return null;
    }

    private byte[] image(Req r) {
        byte[] data = r.parts.get("image");
        if (data == null || data.length == 0) throw bad("invalid");
        return data;
    }

    /** The uploaded primary photo cut to imagecoords {x,y,w,h} when it is a readable image. */
    private byte[] cropped(Req r) {
        byte[] data = image(r);
        try {
            JsonObject c = r.s("imagecoords") == null ? null : new JsonParser().parse(r.s("imagecoords")).getAsJsonObject();
            BufferedImage img = c == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) return data;
            int x = c.get("x").getAsInt(), y = c.get("y").getAsInt(), w = c.get("w").getAsInt(), h = c.get("h").getAsInt();
            x = Math.max(0, Math.min(x, img.getWidth() - 1));
            y = Math.max(0, Math.min(y, img.getHeight() - 1));
            w = Math.max(1, Math.min(w, img.getWidth() - x));
            h = Math.max(1, Math.min(h, img.getHeight() - y));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img.getSubimage(x, y, w, h), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    private JsonObject uploaded(Req r, Member.Photo p) {
        return obj("memberMediaGuid", p.guid, "memberMediaId", p.id, "imageURL", photoUrl(r.base, p), "memberId", r.me.id);
    }

    private Member.Photo galleryPhoto(Req r) {
        for (Member.Photo p : r.me.gallery) if (String.valueOf(p.id).equals(r.p(1))) return p;
        throw fail(404, "NotFound", "photo_not_found");
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ billing

    /** The currency of the member's country; null where no feature is sold. */
    private static Places.Country price(Member me) {
        Places.Country c = Places.country(me.countryId);
        return c == null || c.currency == null ? null : c;
    }

    private JsonObject price(Member me, int featurePriceId) {
        Places.Country c = price(me);
        if (c == null || (featurePriceId != SHOUT_OUT_PRICE_ID && featurePriceId != AD_FREE_PRICE_ID))
            throw fail(400, "feature_price_empty", "feature_price_empty");
        boolean adFree = featurePriceId == AD_FREE_PRICE_ID;
        return obj("featurePriceId", featurePriceId, "featuredId", adFree ? 2 : 1, "code", adFree ? "AD_FREE" : "SHOUT_OUT",
                "name", adFree ? "Ad-free" : "Shout-out", "price", adFree ? 4.99 : 1.99, "symbol", c.symbol, "currencyId", c.currency,
                "paymentProviderId", adFree ? 10 : me.paymentProviderId, "hours", adFree ? 30 * 24 : 0, "quantity", 1, "recurring", false);
    }

    /** [{code, leftMinutes}] of the features bought and still running (ad-free: 30 days a purchase). */
    private JsonArray activeFeatures(Member me) {
        long until = 0;
        for (JsonObject p : me.purchases) {
            if ("AD_FREE".equals(p.get("code").getAsString())) until = Math.max(until, p.get("completedAt").getAsLong()) + 30 * DAY;
        }
        long left = (until - System.currentTimeMillis()) / MINUTE;
        JsonArray a = new JsonArray();
        if (left > 0) a.add(obj("code", "AD_FREE", "leftMinutes", left));
        return a;
    }

    private String clientToken(Member me) {
        if (me.clientToken == null)
            me.clientToken = Base64.getEncoder().encodeToString(obj("version", 2, "memberId", me.id, "authorizationFingerprint",
                    randomId(18)).toString().getBytes(StandardCharsets.UTF_8));
        return me.clientToken;
    }

    private JsonObject paymentMethod(Member me) {
        // the stand-in's nonces carry no card details: a generic card (or the PayPal account) is all that is known
        return obj("imageUrl", "", "last4", "", "expirationMonth", "", "expirationYear", "", "token", me.paymentToken,
                "default", true, "cardType", me.paymentEmail == null ? "Card" : "", "email", me.paymentEmail == null ? "" : me.paymentEmail);
    }

    private Object purchase(Req r) {
        Member me = r.me;
        Integer id = r.i("featurePriceId");
        JsonObject feature = price(me, id == null ? 0 : id);
        boolean shoutOut = id == SHOUT_OUT_PRICE_ID, activateNow = r.b("activateNow");
        long now = System.currentTimeMillis();
        if (shoutOut && activateNow && now - me.lastShoutOut < 60 * MINUTE)
            throw fail(400, "need_wait", "need_wait").with("minute", GSON.toJsonTree((60 * MINUTE - (now - me.lastShoutOut)) / MINUTE + 1));
        if (shoutOut && activateNow && me.shoutStock > 0) {
            me.shoutStock--;
            shout(r, r.s("shoutCode"));
            return obj("code", "success", "stock", me.shoutStock);
        }
        if (me.paymentToken == null || feature.get("paymentProviderId").getAsInt() != 10)
            throw fail(400, "payment_empty", "payment_empty").with("customer", obj("clientToken", clientToken(me)));
        me.purchases.add(obj("featurePriceId", id, "code", feature.get("code").getAsString(), "price", feature.get("price"),
                "currencyId", feature.get("currencyId"), "paymentToken", me.paymentToken, "completedAt", now));
        if (!shoutOut) {
            xmpp.send(me.jid(), obj("command", "AdFreeDone").toString());
        } else if (activateNow) {
            shout(r, r.s("shoutCode"));
        } else {
            me.shoutStock++;
        }
        return obj("code", "success", "stock", me.shoutStock);
    }

    /** Sends a shout-out: an alert to the members nearby who would see the sender. */
    private void shout(Req r, String shoutCode) {
        Member me = r.me;
        me.lastShoutOut = System.currentTimeMillis();
        me.shoutOuts.add(obj("shoutCode", shoutCode, "time", me.lastShoutOut));
        for (Member m : nearby(r, false))
            alert(m, me, "shoutout", "shoutout", "[user]" + me.username + "[enduser] [sub]" + (shoutCode == null ? "" : shoutCode) + "[endsub]",
                    null, r.base);
    }
}
