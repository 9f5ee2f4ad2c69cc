/*
 * Stand-in for the app's backend server (and its licence/billing server), which cannot be had here.
 * The app reaches it through the string resource HTTPSServerIP (http://127.0.0.1:<port>; the app's
 * doPostHttps/doPostHttpsUrl fall back to plain HTTP), POSTing JSON to HTTPSServerIP + path. A run and
 * the tests start it: start(port) from Java, or main(port) as its own process.
 *
 * Every answer is computed from the request and from what the server holds: accounts (email ->
 * password hash, userID, lock password), phones (phoneId -> device info, alias, email, uploaded settings and
 * other uploads, browsing log, alerts, purchases), and per phone a queue of commands that a run or test puts
 * in. As licence server it never grants: a registration with licenseCheck 1 is refused with "-8". As
 * billing server it answers unpaid, with no trial, unless a test called setPaid (or setTrialStart for a
 * trial). Answers are one-line JSON with responseCode ("0" = ok) and description.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    /** commandCode of the "no command" answer to /rest/command (the app's factory knows no such code). */
    public static final int NO_COMMAND = -1;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();   // lower-case email -> account
    private final Map<String, JSONObject> phones = new LinkedHashMap<>();     // phoneId -> phone
    private final Map<String, Deque<JSONObject>> queues = new HashMap<>();    // phoneId -> queued commands
    private final Map<String, List<JSONObject>> results = new HashMap<>();    // phoneId -> command results
    private final Map<String, List<JSONObject>> received = new HashMap<>();   // path -> request bodies
    private final Map<String, JSONObject> paid = new HashMap<>();             // phoneId/email/deviceID -> {productId, time}
    private final Map<String, Long> trialStart = new HashMap<>();             // deviceID (else phoneId) -> trial start a test set
    private final Set<String> reportedTrials = new HashSet<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    private final Random random = new Random();
    private long nextUser = 100001, nextPhone = 500001, nextCommandId = 1, nextAlertId = 1;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "BackendServer"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port (see port()). */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value HTTPSServerIP must have to reach this server. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("BackendServer listening on " + s.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- API for runs and tests

    /** Queues a command for a phone; dataJson is a JSON object/array text (or null for {}). Returns its commandId. */
    public long queueCommand(String phoneId, int commandCode, String dataJson) {
        try {
            Object data = dataJson == null || dataJson.trim().isEmpty() ? new JSONObject()
                    : dataJson.trim().startsWith("[") ? new JSONArray(dataJson) : new JSONObject(dataJson);
            return queueCommand(phoneId, new JSONObject().put("commandCode", commandCode).put("data", data));
        } catch (JSONException e) { throw new IllegalArgumentException("data is not JSON: " + dataJson, e); }
    }

    public long queueCommand(String phoneId, int commandCode, JSONObject data) {
        try {
            return queueCommand(phoneId, new JSONObject().put("commandCode", commandCode).put("data", data == null ? new JSONObject() : data));
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /** Queues a whole command object (commandCode required; other top-level fields, e.g. isSub, are delivered as given). */
    public synchronized long queueCommand(String phoneId, JSONObject command) {
        try {
            JSONObject c = copy(command);
            c.put("commandCode", c.getInt("commandCode"));
            long id = nextCommandId++;
            c.put("commandId", id).put("phoneId", phoneId);
            if (!c.has("data")) c.put("data", new JSONObject());
            if (!c.has("description")) c.put("description", "command " + c.getInt("commandCode"));
            queue(phoneId).add(c);
            return id;
        } catch (JSONException e) { throw new IllegalArgumentException("command needs an int commandCode", e); }
    }

    public synchronized int pendingCommands(String phoneId) { return queue(phoneId).size(); }

    /** Results the app posted back for commands (on /rest/command with a commandId, or /rest/phonesetting with referencecommandId). */
    public synchronized List<JSONObject> commandResults(String phoneId) { return copies(results.get(phoneId)); }

    /** Request bodies received on a path, in order (a body that is not JSON is kept as {"_unparsed": text}). */
    public synchronized List<JSONObject> received(String path) { return copies(received.get(path)); }

    public void setPaid(String phoneIdOrEmailOrDeviceId, boolean isPaid) { setPaid(phoneIdOrEmailOrDeviceId, isPaid, "single_annual_3499"); }

    public synchronized void setPaid(String phoneIdOrEmailOrDeviceId, boolean isPaid, String productId) {
        String k = key(phoneIdOrEmailOrDeviceId);
        try {
            if (isPaid) paid.put(k, new JSONObject().put("productId", productId).put("time", System.currentTimeMillis()));
            else paid.remove(k);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Moves a device's trial start (by deviceID, or by phoneId: then the phone's deviceId is used). */
    public synchronized void setTrialStart(String deviceIdOrPhoneId, long millis) {
        JSONObject p = phones.get(deviceIdOrPhoneId);
        trialStart.put(p != null && !p.optString("deviceId").isEmpty() ? p.optString("deviceId") : deviceIdOrPhoneId, millis);
    }

    /** Creates an account as /rest/register would (password in plain text; stored as the app's SHA-1 hex). Returns the userID. */
    public synchronized String addAccount(String email, String password) {
        try { return newAccount(email, sha1Hex(password)).getString("userID"); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Adds (or finds) the phone of an existing account for a device id. Returns the phoneId. */
    public synchronized String addPhone(String email, String deviceId) {
        JSONObject acc = accounts.get(key(email));
        if (acc == null) throw new IllegalArgumentException("no account " + email);
        try { return phoneOf(acc, deviceId == null ? "" : deviceId).getString("phoneId"); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public synchronized JSONObject account(String email) { JSONObject a = accounts.get(key(email)); return a == null ? null : copy(a); }

    /** The phone record: phoneId, userID, email, deviceId, alias, device fields, uploads{kind: data},
     *  browsingLog[], alerts[], purchases[], regId, appControlGroups[], appInventories[]. */
    public synchronized JSONObject phone(String phoneId) { JSONObject p = phones.get(phoneId); return p == null ? null : copy(p); }

    public synchronized List<String> phoneIds() { return new ArrayList<>(phones.keySet()); }

    /** The latest upload of a kind for a phone: "permissions", "phonesetting", "timelimits", "appcontrol", "webfilter". */
    public synchronized JSONObject upload(String phoneId, String kind) {
        JSONObject p = phones.get(phoneId);
        JSONObject u = p == null ? null : p.optJSONObject("uploads").optJSONObject(kind);
        return u == null ? null : copy(u);
    }

    public synchronized List<JSONObject> purchases() { return copies(purchases); }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { status = 405; out = answer("-1", "POST only"); } else {
                String text = read(ex.getRequestBody());
                JSONObject body = null;
                try { body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text); } catch (JSONException ignored) { }
                synchronized (this) {
                    received.computeIfAbsent(path, k -> new ArrayList<>()).add(body != null ? copy(body) : new JSONObject().put("_unparsed", text));
                    if (body == null) { status = 400; out = answer("2", "the body is not a JSON object"); }
                    else if ((out = route(path, body)) == null) { status = 404; out = answer("-1", "unknown path " + path); }
                }
            }
        } catch (Exception e) {
            status = 500;
            out = new JSONObject();
            try { out = answer("-1", "server error: " + e); } catch (JSONException ignored) { /* empty answer */ }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);   // one line: the app's reader stops at a blank line
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject route(String path, JSONObject b) throws JSONException {
        switch (path) {
            case "/rest/register": return register(b);
            case "/rest/command": return command(b);
            case "/rest/parent/appcontrol": return convertAppControl(b);
            case "/rest/webbrowsinglog": return browsingLog(b);
            case "/rest/permissions": return upload(b, "permissions", "permissions");
            case "/rest/phonesetting": return phoneSetting(b);
            case "/rest/timelimits": return upload(b, "timelimits", "data");
            case "/rest/appcontrol": return upload(b, "appcontrol", "data");
            case "/rest/webfilter": return upload(b, "webfilter", "data");
            case "/rest/alert": return alert(b);
            case "/rest/appversion": return appVersion(b);
            case "/rest/forgotpassword": return forgotPassword(b);
            case "/gcmregister": return gcmRegister(b);
            case "/addpurchasemonitorNew": return addPurchase(b);
            case "/checkPurchaseStatus": case "/mobilyCheckPurchaseStatus": return purchaseStatus(b);
            case "/stub/queue": // run control (for a server started by main): {phoneId, commandCode, data, ...}
                return answer("0", "queued").put("commandId", queueCommand(b.optString("phoneId"), without(b, "phoneId")));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- paths

    private JSONObject register(JSONObject b) throws JSONException {
        String email = b.optString("email", "").trim(), hash = b.optString("password", "");
        if (email.isEmpty() || hash.isEmpty()) return answer("2", "email and password are required");
        if (b.optInt("licenseCheck", 0) == 1) return answer("-8", " no licence is available for this device.");
        JSONObject acc = accounts.get(key(email));
        int mode = b.optInt("loginMode", acc == null ? 1 : 2);
        boolean created = false;
        if (acc == null) {
            if (mode == 2) return answer("5", "No account exists for " + email + ".");
            acc = newAccount(email, hash);
            created = true;
        } else if (!acc.getString("passwordHash").equalsIgnoreCase(hash)) {
            return answer("1", mode == 1 ? "An account exists under this email and the password does not match." : "Incorrect password.");
        }
        JSONObject p = phoneOf(acc, b.optString("deviceId", ""));
        for (String f : new String[] {"carrier", "manu", "model", "OS", "appCode", "version", "phoneNumber", "locale",
                "packageName", "channelName", "adId", "isDeviceOwnerApp", "utm_campaign", "utm_source", "utm_medium"}) if (b.has(f)) p.put(f, b.get(f));
        if (b.has("name")) p.put("alias", b.getString("name"));
        if (b.has("admin")) p.put("adminPhones", b.getString("admin"));
        p.put("lastLogin", System.currentTimeMillis());
        return answer("0", created ? "Account created" : "Logged in").put("userID", acc.getString("userID"))
                .put("phoneId", p.getString("phoneId")).put("lockPassword", acc.getString("lockPassword"))
                .put("email", acc.getString("email")).put("newAccount", created);
    }

    private JSONObject command(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        String id = p != null ? p.getString("phoneId") : b.optString("phoneId", "");
        Deque<JSONObject> q = queue(id);
        if (b.optLong("commandId", 0) > 0 || b.has("result")) {   // the app reports a command's outcome
            results(id).add(copy(b).put("receivedAt", System.currentTimeMillis()));
            return noCommand(id, "result of command " + b.optLong("commandId") + " recorded", !q.isEmpty());
        }
        if (q.isEmpty()) return p == null ? noCommand(id, "unknown phone", false).put("responseCode", "-1") : noCommand(id, "no command", false);
        JSONObject c = q.poll();
        c.put("responseCode", "0").put("nextCommand", !q.isEmpty());
        if (p != null) c.put("userID", p.getString("userID"));
        return c;
    }

    /** Converts the phone's uploaded per-app limits (uploads.appcontrol.apps, AppControlSetting fields) into app groups. */
    private JSONObject convertAppControl(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        if (p == null) return answer("-1", "unknown phone");
        JSONArray groups = p.optJSONArray("appControlGroups"), inv = p.optJSONArray("appInventories");
        if (groups == null && b.optBoolean("autoConvertData", false)) {
            JSONObject ac = p.getJSONObject("uploads").optJSONObject("appcontrol");
            JSONArray apps = ac == null ? null : ac.optJSONArray("apps");
            JSONArray slots = ac == null || ac.optJSONArray("timeSlots") == null ? new JSONArray() : ac.getJSONArray("timeSlots");
            Map<String, JSONObject> byKind = new LinkedHashMap<>();
            groups = new JSONArray();
            inv = new JSONArray();
            long base = System.currentTimeMillis();
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject a = apps.optJSONObject(i);
                if (a == null || a.optBoolean("alwaysBlocked")) continue;   // always-blocked apps stay out of groups
                int wd = Math.max(0, a.optInt("weekdayLimit", -1)), we = Math.max(0, a.optInt("weekendLimit", -1));
                boolean timed = a.optBoolean("timeLimited");   // blocked by the schedules (the time-limited toggle)
                if (!timed && wd == 0 && we == 0) continue;
                String kind = timed + "/" + wd + "/" + we;
                JSONObject g = byKind.get(kind);
                if (g == null) {
                    int n = byKind.size() + 1;
                    g = new JSONObject().put("id", String.valueOf(base + n)).put("name", (timed ? "Timed Block " : "Daily Limit ") + n)
                            .put("timeSlots", timed ? slots : new JSONArray()).put("weekDayUsageLimit", wd).put("weekEndUsageLimit", we);
                    byKind.put(kind, g);
                    groups.put(g);
                }
                inv.put(new JSONObject().put("label", a.optString("label", a.optString("packageName")))
                        .put("packageName", a.optString("packageName")).put("controlGroupId", g.getString("id")));
            }
            p.put("appControlGroups", groups).put("appInventories", inv);
        }
        if (groups == null) { groups = new JSONArray(); inv = new JSONArray(); }
        return answer("0", groups.length() + " app groups").put("phoneId", p.getString("phoneId"))
                .put("allAppControlGroups", groups).put("data", new JSONObject().put("appInventories", inv));
    }

    private JSONObject browsingLog(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        if (p == null) return answer("-1", "unknown phone");
        JSONArray data = b.optJSONArray("data"), log = p.getJSONArray("browsingLog");
        for (int i = 0; data != null && i < data.length(); i++) log.put(data.get(i));
        return answer("0", (data == null ? 0 : data.length()) + " log entries stored").put("phoneId", p.getString("phoneId"));
    }

    /** Stores an upload: an object's keys are merged into the phone's uploads[kind], an array is kept as its "apps"/"items". */
    private JSONObject upload(JSONObject b, String kind, String field) throws JSONException {
        JSONObject p = findPhone(b);
        if (p == null) return answer("-1", "unknown phone");
        JSONObject u = p.getJSONObject("uploads").optJSONObject(kind);
        if (u == null) p.getJSONObject("uploads").put(kind, u = new JSONObject());
        Object d = b.opt(field);
        if (d instanceof JSONArray) u.put("appcontrol".equals(kind) ? "apps" : "items", d);
        else {
            JSONObject o = d instanceof JSONObject ? (JSONObject) d : b;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); u.put(k, o.get(k)); }
        }
        u.put("updatedAt", System.currentTimeMillis());
        if ("appcontrol".equals(kind) && u.has("apps")) { p.remove("appControlGroups"); p.remove("appInventories"); }
        return answer("0", kind + " stored").put("phoneId", p.getString("phoneId"));
    }

    private JSONObject phoneSetting(JSONObject b) throws JSONException {
        JSONObject r = upload(b, "phonesetting", "data");
        if (!"0".equals(r.getString("responseCode"))) return r;
        JSONObject p = phones.get(r.getString("phoneId")), d = b.optJSONObject("data");
        if (d != null && !d.optString("userName").isEmpty()) p.put("email", d.getString("userName"));
        if (d != null && d.optLong("referencecommandId", 0) > 0) {
            results(p.getString("phoneId")).add(new JSONObject().put("commandId", d.getLong("referencecommandId"))
                    .put("code", b.opt("code")).put("data", copy(d)).put("receivedAt", System.currentTimeMillis()));
        }
        return r;
    }

    private JSONObject alert(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        if (p == null) return answer("-1", "unknown phone");
        long id = nextAlertId++;
        p.getJSONArray("alerts").put(copy(b).put("alertId", id).put("receivedAt", System.currentTimeMillis()));
        return answer("0", "alert " + b.optInt("alertType", b.optInt("type")) + " stored").put("alertId", id).put("phoneId", p.getString("phoneId"));
    }

    private JSONObject appVersion(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        if (p == null) return answer("-1", "unknown phone");
        JSONObject d = b.optJSONObject("data") != null ? b.getJSONObject("data") : b;
        if (d.has("appCode")) p.put("appCode", d.get("appCode"));
        if (d.has("version")) p.put("version", d.get("version"));
        return answer("0", "version " + p.optString("version") + " (" + p.optString("appCode") + ") recorded").put("phoneId", p.getString("phoneId"));
    }

    private JSONObject forgotPassword(JSONObject b) throws JSONException {
        String email = b.optString("email", b.optJSONObject("data") == null ? "" : b.getJSONObject("data").optString("email")).trim();
        JSONObject acc = accounts.get(key(email));
        if (acc == null) return answer("-1", "No account exists for " + email + ".");
        acc.put("resetRequests", acc.optInt("resetRequests") + 1);
        return answer("0", "A password reset email has been sent to " + acc.getString("email") + ".");
    }

    private JSONObject gcmRegister(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        if (p == null) return answer("-2", "phone not registered yet");
        p.put("regId", b.optString("regId"));
        return answer("0", "push id stored").put("phoneId", p.getString("phoneId"));
    }

    private JSONObject addPurchase(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b), rec = copy(b).put("receivedAt", System.currentTimeMillis());
        purchases.add(rec);
        if (p != null) p.getJSONArray("purchases").put(rec);
        return answer("0", "purchase " + b.optString("orderId") + " recorded");
    }

    private JSONObject purchaseStatus(JSONObject b) throws JSONException {
        JSONObject p = findPhone(b);
        String phoneId = p != null ? p.getString("phoneId") : b.optString("phoneId", "");
        String dev = b.optString("deviceID", p == null ? "" : p.optString("deviceId"));
        JSONObject sub = null;
        for (String k : new String[] {phoneId, b.optString("username"), dev, p == null ? "" : p.optString("email")}) {
            if (sub == null && k != null && !k.trim().isEmpty()) sub = paid.get(key(k));
        }
        JSONObject r = answer("0", sub != null ? "subscribed" : "not subscribed");
        if (sub != null) {
            return r.put("isSub", true).put("isNewTrail", false).put("isTrail", false).put("isTrailExp", false)
                    .put("productId", sub.getString("productId")).put("purchaseTimeMillis", sub.getLong("time"));
        }
        String tk = !dev.isEmpty() ? dev : phoneId;   // the trial belongs to the device
        if (!trialStart.containsKey(tk)) {            // no trial unless a test's own call started one
            return r.put("isSub", false).put("isNewTrail", false).put("isTrail", false).put("isTrailExp", false);
        }
        long now = System.currentTimeMillis();
        boolean first = reportedTrials.add(tk);
        int days;
        try { days = Integer.parseInt(b.optString("trialdays", "14").trim()); } catch (NumberFormatException e) { days = 14; }
        long left = trialStart.get(tk) + days * DAY - now;
        return r.put("isSub", false).put("isNewTrail", first).put("isTrail", left > 0).put("isTrailExp", left <= 0)
                .put("trialDaysLeft", left > 0 ? (int) ((left + DAY - 1) / DAY) : 0);
    }

    // ---------------------------------------------------------------- state helpers

    private JSONObject newAccount(String email, String hash) throws JSONException {
        if (accounts.containsKey(key(email))) throw new IllegalArgumentException("account exists: " + email);
        JSONObject a = new JSONObject().put("email", email.trim()).put("passwordHash", hash.toLowerCase(Locale.ROOT))
                .put("userID", String.valueOf(nextUser++)).put("lockPassword", String.format(Locale.ROOT, "%04d", random.nextInt(10000)))
                .put("created", System.currentTimeMillis());
        accounts.put(key(email), a);
        return a;
    }

    /** The account's phone for a device id, created with a new phoneId on first sight. */
    private JSONObject phoneOf(JSONObject acc, String deviceId) throws JSONException {
        String uid = acc.getString("userID");
        for (JSONObject p : phones.values()) if (uid.equals(p.getString("userID")) && deviceId.equals(p.optString("deviceId"))) return p;
        String id = String.valueOf(nextPhone++);
        JSONObject p = new JSONObject().put("phoneId", id).put("userID", uid).put("email", acc.getString("email"))
                .put("deviceId", deviceId).put("registered", System.currentTimeMillis())
                .put("uploads", new JSONObject()).put("browsingLog", new JSONArray()).put("alerts", new JSONArray())
                .put("purchases", new JSONArray());
        phones.put(id, p);
        return p;
    }

    /** The phone a request is about: phoneId, else userID (the app sometimes sends the phoneId there, else an
     *  account's userID: its latest phone), else deviceId/deviceID/phoneNumber matched against device ids. */
    private JSONObject findPhone(JSONObject b) {
        String id = b.optString("phoneId", ""), uid = b.optString("userID", "");
        if (phones.containsKey(id)) return phones.get(id);
        if (phones.containsKey(uid)) return phones.get(uid);
        JSONObject found = null;
        for (JSONObject p : phones.values()) if (!uid.isEmpty() && uid.equals(p.optString("userID"))) found = p;
        if (found != null) return found;
        for (String f : new String[] {"deviceId", "deviceID", "phoneNumber"}) {
            String v = b.optString(f, "");
            for (JSONObject p : phones.values()) if (!v.isEmpty() && v.equals(p.optString("deviceId"))) found = p;
            if (found != null) return found;
        }
        return null;
    }

    private Deque<JSONObject> queue(String phoneId) { return queues.computeIfAbsent(phoneId, k -> new ArrayDeque<>()); }

    private List<JSONObject> results(String phoneId) { return results.computeIfAbsent(phoneId, k -> new ArrayList<>()); }

    private static JSONObject noCommand(String phoneId, String description, boolean more) throws JSONException {
        return answer("0", description).put("commandCode", NO_COMMAND).put("nextCommand", more).put("phoneId", phoneId);
    }

    private static JSONObject answer(String code, String description) throws JSONException {
        return new JSONObject().put("responseCode", code).put("description", description);
    }

    private static String key(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject without(JSONObject o, String name) { JSONObject c = copy(o); c.remove(name); return c; }

    private static List<JSONObject> copies(List<JSONObject> l) {
        List<JSONObject> out = new ArrayList<>();
        if (l != null) for (JSONObject o : l) out.add(copy(o));
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** As the app's HashHelper.sha1Hex: SHA-1 of the ISO-8859-1 bytes, lower-case hex. */
    static String sha1Hex(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
