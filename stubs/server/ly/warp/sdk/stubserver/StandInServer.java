/*
 * Stand-in for the SDK's loyalty backend, for the tests and the example only (not the real service).
 * It follows the routes of the SDK's protocol (the README names them): device registration with signed headers, the
 * public context micro-apps, the authenticated (Bearer) actions of WarplyManager with tokens that
 * expire and refresh, the sign-in type account calls, and the campaign page loaded by WarpView.
 * It runs on the JDK's HttpServer on 127.0.0.1 and keeps its state in memory, seeded from seed.json
 * beside it; every action changes that state for real (redeeming a couponset makes a coupon, sharing
 * moves it, cards and addresses are stored, histories grow).
 *
 * Alone: java -cp <test-classes>:<android-all jar> ly.warp.sdk.stubserver.StandInServer [port]
 */
package ly.warp.sdk.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern MOBILE = Pattern.compile("^/api/mobile/v2/([^/]+)/(register|context)/?$");
    private static final Pattern OAUTH = Pattern.compile("^/oauth/([^/]+)/([^/]+)/?$");
    private static final Pattern SESSION = Pattern.compile("^/api/session/([^/]+)/?$");
    private static final Pattern GREEK_MOBILE = Pattern.compile("^69\\d{8}$");
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    private final HttpServer mHttp;
    private final SecureRandom mRandom = new SecureRandom();
    /** The seed plus what the actions add: devices, clients, tokens, sharings, OTPs, received data. */
    private JSONObject mState;
    /** "http://host:port" of the request being answered, for the campaign page links. */
    private String mBase = "";
    private int mFailRegistrations;

    private StandInServer(HttpServer http) {
        mHttp = http;
        reset();
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StandInServer server = new StandInServer(http);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
    }

    // ---------------------------------------------------------------------------------------------
    // Admin calls for tests and the example
    // ---------------------------------------------------------------------------------------------

    /** Puts the state back to the seed (devices, tokens and everything the actions changed go). */
    public synchronized void reset() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the classpath");
            mState = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            for (String key : new String[]{"devices", "clients", "access_tokens", "refresh_tokens", "auth_codes",
                    "sharings", "otps", "user_sessions", "received"}) {
                mState.put(key, new JSONObject());
            }
            mState.put("contacts", new JSONArray());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
        mFailRegistrations = 0;
    }

    /** A copy of the whole state (accounts with their coupons, cards, histories; devices; sharings; OTPs …). */
    public synchronized JSONObject state() {
        return copy(mState);
    }

    /** A copy of what the micro-app (or account endpoint, e.g. "login") last received, or null. */
    public synchronized JSONObject lastReceived(String mapp) {
        JSONObject data = mState.optJSONObject("received").optJSONObject(mapp);
        return data == null ? null : copy(data);
    }

    /** Makes every access token issued so far expire now; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        JSONObject tokens = mState.optJSONObject("access_tokens");
        for (Iterator<String> it = tokens.keys(); it.hasNext(); ) {
            put(tokens.optJSONObject(it.next()), "expires", 0L);
        }
    }

    /** Answers the next n registrations with HTTP 503, as an unreachable backend would. */
    public synchronized void failNextRegistrations(int n) {
        mFailRegistrations = n;
    }

    /** Publishes one more campaign (in the seed's keys), as the backend's operator would. */
    public synchronized void addCampaign(JSONObject campaign) {
        mState.optJSONArray("campaigns").put(campaign);
    }

    /** Changes one application setting (application_data), or drops it for null, as the backend's operator would. */
    public synchronized void setApplicationData(String key, Object value) {
        if (value == null) mState.optJSONObject("application_data").remove(key);
        else put(mState.optJSONObject("application_data"), key, value);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private static final class Answer {
        final int code;
        final String type;
        final String body;

        Answer(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer json(int code, JSONObject body) {
            return new Answer(code, "application/json", body.toString());
        }

        static Answer ok(JSONObject body) {
            return json(200, body);
        }

        static Answer error(int code, String message) {
            return json(code, obj("status", 0, "error", message));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                String host = ex.getRequestHeaders().getFirst("Host");
                mBase = "http://" + (host != null ? host : "127.0.0.1:" + port());
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders(), body);
            }
        } catch (JSONException e) {
            answer = Answer.error(400, "malformed JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Answer.error(500, String.valueOf(e));
        }
        byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.type + "; charset=utf-8");
        ex.sendResponseHeaders(answer.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer route(String method, String path, Headers headers, String text) throws JSONException {
        Matcher m;
        if ((m = SESSION.matcher(path)).matches() && "GET".equals(method)) {
            return sessionPage(m.group(1), headers);
        }
        boolean mobile = (m = MOBILE.matcher(path)).matches();
        if (!mobile && !(m = OAUTH.matcher(path)).matches()) {
            return Answer.error(404, "no route " + method + " " + path);
        }
        if (!mState.optString("app_uuid").equals(m.group(1))) {
            return Answer.error(404, "unknown app uuid " + m.group(1));
        }
        String endpoint = m.group(2);
        boolean get = "GET".equals(method);
        if (!get && !"POST".equals(method) || get && !(mobile && "context".equals(endpoint))) {
            return Answer.error(405, method + " not allowed on " + path);
        }
        JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        if (mobile && "register".equals(endpoint)) {
            return register(body);
        }
        // Signed headers: a device that sends a web id must sign with the api key issued to it.
        JSONObject device = null;
        String webId = headers.getFirst("loyalty-web-id");
        if (webId != null) {
            device = mState.optJSONObject("devices").optJSONObject(webId);
            String date = headers.getFirst("loyalty-date");
            String signature = headers.getFirst("loyalty-signature");
            if (device == null || date == null
                    || !sha256Hex(device.optString("api_key") + date).equals(signature)) {
                return Answer.error(403, "loyalty-web-id / loyalty-signature do not match a registered device");
            }
        }
        if (mobile) {
            // The public context belongs to a registered device.
            if (device == null) return Answer.error(403, "unsigned request: register the device first");
            return get ? Answer.ok(obj("status", 1, "context", contextOf(device))) : publicContext(device, body);
        }
        switch (endpoint) {
            case "context":
            case "password_change": {
                JSONObject account = bearer(headers);
                if (account == null) return Answer.error(401, "missing, unknown or expired access token");
                record(endpoint, body);
                return "context".equals(endpoint) ? authContext(account, device, body) : changePassword(account, body);
            }
            case "token":
                record(endpoint, body);
                return Answer.ok("authorization_code".equals(body.optString("grant_type"))
                        ? tokenFromCode(body) : refresh(body));
            case "login":
            case "register":
            case "verify_ticket":
            case "authorize":
            case "otp_request":
            case "otp_verify":
            case "password_reset":
                record(endpoint, body);
                return Answer.ok(accountAction(endpoint, body));
            default:
                return Answer.error(404, "no oauth endpoint " + endpoint);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Registration, signature, tokens
    // ---------------------------------------------------------------------------------------------

    private Answer register(JSONObject info) throws JSONException {
        if (mFailRegistrations > 0) {
            mFailRegistrations--;
            return Answer.error(503, "registration unavailable");
        }
        String webId = newId();
        String apiKey = newId() + newId();
        JSONObject context = obj("consumer_data", new JSONObject(), "tags", new JSONArray(),
                "device_status", copy(mState.optJSONObject("device_status")));
        mState.optJSONObject("devices").put(webId, obj("web_id", webId, "api_key", apiKey, "info", info, "context", context,
                "read", new JSONArray(), "registered", now()));
        record("register", info);
        return Answer.ok(obj("status", 1, "context", obj("web_id", webId, "api_key", apiKey)));
    }

    /** The signed-in account of a valid, unexpired Bearer token, or null. */
    private JSONObject bearer(Headers headers) throws JSONException {
        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        JSONObject token = mState.optJSONObject("access_tokens").optJSONObject(auth.substring(7).trim());
        if (token == null || token.optLong("expires") <= System.currentTimeMillis()) return null;
        return account(token.optString("account"));
    }

    /** Signs the account in with a new client and token pair: the "tokens" answer of the login-type calls. */
    private JSONObject signIn(JSONObject account) throws JSONException {
        String clientId = newId();
        String clientSecret = newId();
        mState.optJSONObject("clients").put(clientId, obj("client_secret", clientSecret, "account", account.optString("id")));
        JSONObject tokens = issueTokens(clientId, account.optString("id"));
        tokens.put("client_id", clientId);
        tokens.put("client_secret", clientSecret);
        return obj("status", 1, "tokens", tokens);
    }

    private JSONObject issueTokens(String clientId, String accountId) throws JSONException {
        String access = newId() + newId();
        String refresh = newId() + newId();
        mState.optJSONObject("access_tokens").put(access, obj("account", accountId, "client_id", clientId,
                "refresh_token", refresh, "expires", System.currentTimeMillis() + mState.optLong("token_lifetime_ms", 3600000L)));
        mState.optJSONObject("refresh_tokens").put(refresh, obj("account", accountId, "client_id", clientId, "access_token", access));
        return obj("access_token", access, "refresh_token", refresh);
    }

    /** grant_type refresh_token: the old pair is replaced by a new one. */
    private JSONObject refresh(JSONObject body) throws JSONException {
        JSONObject old = mState.optJSONObject("refresh_tokens").optJSONObject(body.optString("refresh_token"));
        JSONObject client = mState.optJSONObject("clients").optJSONObject(body.optString("client_id"));
        if (old == null || client == null || !old.optString("client_id").equals(body.optString("client_id"))
                || !client.optString("client_secret").equals(body.optString("client_secret"))) {
            return obj("status", 0, "error", "invalid refresh token or client");
        }
        mState.optJSONObject("refresh_tokens").remove(body.optString("refresh_token"));
        mState.optJSONObject("access_tokens").remove(old.optString("access_token"));
        JSONObject answer = issueTokens(old.optString("client_id"), old.optString("account"));
        answer.put("status", 1);
        return answer;
    }

    /** grant_type authorization_code: a code from "authorize", used once, for the client it was given to. */
    private JSONObject tokenFromCode(JSONObject body) throws JSONException {
        JSONObject code = mState.optJSONObject("auth_codes").optJSONObject(body.optString("code"));
        JSONObject client = mState.optJSONObject("clients").optJSONObject(body.optString("client_id"));
        if (code == null || client == null || !code.optString("client_id").equals(body.optString("client_id"))
                || !client.optString("client_secret").equals(body.optString("client_secret"))) {
            return obj("status", 0, "error", "invalid code or client");
        }
        mState.optJSONObject("auth_codes").remove(body.optString("code"));
        JSONObject tokens = issueTokens(body.optString("client_id"), code.optString("account"));
        tokens.put("client_id", body.optString("client_id"));
        tokens.put("client_secret", client.optString("client_secret"));
        return obj("status", 1, "tokens", tokens);
    }

    // ---------------------------------------------------------------------------------------------
    // Account endpoints (/oauth/{uuid}/login, register, …)
    // ---------------------------------------------------------------------------------------------

    private JSONObject accountAction(String endpoint, JSONObject body) throws JSONException {
        switch (endpoint) {
            case "login": {
                JSONObject account = account(body.optString("id"));
                if (account == null || !account.optString("password").equals(body.optString("password"))) {
                    return obj("status", 0, "msg", "wrong id or password");
                }
                return signIn(account);
            }
            case "register": {
                String id = body.optString("id");
                if (id.isEmpty() || body.optString("password").isEmpty()) return obj("status", 0, "msg", "id and password are needed");
                if (account(id) != null) return obj("status", 2, "msg", "the account exists");
                JSONObject consumer = obj("uuid", newId(), "image_url", "", "profile_metadata", new JSONObject());
                for (String key : new String[]{"first_name", "last_name", "email", "salutation", "msisdn", "nickname", "gender", "birthday"}) {
                    consumer.put(key, body.optString(key));
                }
                if (!body.optString("msisdn").isEmpty()) {
                    consumer.optJSONObject("profile_metadata").put("msisdnList", new JSONArray().put(body.optString("msisdn")));
                }
                if (body.optJSONObject("optin") != null) consumer.put("optin", body.optJSONObject("optin"));
                JSONObject account = obj("id", id, "password", body.optString("password"), "points", 0, "consumer", consumer);
                for (String list : new String[]{"coupons", "cards", "addresses", "points_history", "transactions", "orders", "steps", "events"}) {
                    account.put(list, new JSONArray());
                }
                mState.optJSONArray("accounts").put(account);
                return signIn(account);
            }
            case "verify_ticket": {
                for (JSONObject account : each(mState.optJSONArray("accounts"))) {
                    if (!body.optString("guid").isEmpty() && account.optString("guid").equals(body.optString("guid"))
                            && account.optString("ticket").equals(body.optString("ticket"))) {
                        return signIn(account);
                    }
                }
                return obj("status", 0, "msg", "unknown guid or ticket");
            }
            case "authorize": {
                JSONObject client = mState.optJSONObject("clients").optJSONObject(body.optString("client_id"));
                String idKey = body.optString("scope").split(" ")[0];
                JSONObject account = idKey.isEmpty() ? null : accountByIdOrField(body.optString(idKey), idKey);
                if (client == null || account == null || !"code".equals(body.optString("response_type"))) {
                    return obj("status", 0, "msg", "unknown client or user");
                }
                String code = newId();
                mState.optJSONObject("auth_codes").put(code, obj("account", account.optString("id"), "client_id", body.optString("client_id")));
                return obj("status", 1, "code", code, "client_id", body.optString("client_id"),
                        "client_secret", client.optString("client_secret"));
            }
            case "otp_request": {
                if (!GREEK_MOBILE.matcher(body.optString("msisdn")).matches()) return obj("status", 0, "msg", "not a mobile number");
                String otpUuid = newId();
                String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
                mState.optJSONObject("otps").put(otpUuid, obj("msisdn", body.optString("msisdn"), "code", code,
                        "scope", body.optString("scope"), "verified", false, "used", false));
                return obj("status", 1, "otp_uuid", otpUuid);
            }
            case "otp_verify": {
                JSONObject otp = mState.optJSONObject("otps").optJSONObject(body.optString("otp_uuid"));
                if (otp == null || otp.optBoolean("used") || !otp.optString("code").equals(body.optString("conf_code"))) {
                    return obj("status", 0, "msg", "wrong code");
                }
                JSONObject account = accountByMsisdn(otp.optString("msisdn"));
                if (account == null) return obj("status", 0, "msg", "no account with this number");
                String confToken = newId();
                otp.put("verified", true);
                otp.put("conf_token", confToken);
                JSONObject answer = signIn(account);
                answer.put("conf_token", confToken);
                return answer;
            }
            case "password_reset": {
                JSONObject otp = null;
                for (JSONObject candidate : values(mState.optJSONObject("otps"))) {
                    boolean byToken = !body.optString("conf_token").isEmpty() && body.optString("conf_token").equals(candidate.optString("conf_token"));
                    boolean byCode = candidate == mState.optJSONObject("otps").optJSONObject(body.optString("otp_uuid"))
                            && candidate.optString("code").equals(body.optString("conf_code"));
                    if (!candidate.optBoolean("used") && (byToken || byCode)) otp = candidate;
                }
                JSONObject account = otp == null ? null : accountByMsisdn(otp.optString("msisdn"));
                if (account == null || body.optString("new_password").isEmpty()) return obj("status", 0, "msg", "reset not confirmed");
                otp.put("used", true);
                account.put("password", body.optString("new_password"));
                return obj("status", 1);
            }
            default:
                return obj("status", 0);
        }
    }

    private Answer changePassword(JSONObject account, JSONObject body) throws JSONException {
        if (!account.optString("password").equals(body.optString("old_password")) || body.optString("new_password").isEmpty()) {
            return Answer.ok(obj("status", 2, "msg", "wrong old password"));
        }
        account.put("password", body.optString("new_password"));
        return Answer.ok(obj("status", 1));
    }

    // ---------------------------------------------------------------------------------------------
    // Public context (/api/mobile/v2/{uuid}/context/): the device's micro-apps
    // ---------------------------------------------------------------------------------------------

    private JSONObject contextOf(JSONObject device) throws JSONException {
        JSONObject context = copy(device.optJSONObject("context"));
        context.put("application_data", copy(mState.optJSONObject("application_data")));
        return context;
    }

    private Answer publicContext(JSONObject device, JSONObject body) throws JSONException {
        JSONObject answer = obj("status", 1, "context", new JSONObject());
        if (body.opt("action") instanceof String) {
            record("action", body);
            return publicAction(device, null, body);
        }
        for (String mapp : keys(body)) {
            Object value = body.opt(mapp);
            JSONObject data = value instanceof JSONObject ? (JSONObject) value : obj("value", value);
            record(mapp, data);
            Answer one = publicAction(device, mapp, data);
            if (one.code != 200) return one;
            answer = new JSONObject(one.body);
        }
        return Answer.ok(answer);
    }

    private Answer publicAction(JSONObject device, String mapp, JSONObject data) throws JSONException {
        JSONObject context = device == null ? null : device.optJSONObject("context");
        String action = data.optString("action");
        switch (action) {
            case "get_inbox":
                return Answer.ok(obj("status", 1, "context", obj("MAPP_CAMPAIGNING", inbox(device, data))));
            case "retrieve":
                if ("campaigning".equals(mapp) || mapp == null) return Answer.ok(campaigns(device, false));
                break;
            case "retrieve_multilingual":
                if ("coupon".equals(mapp)) return Answer.ok(couponsets(data));
                if ("tags".equals(mapp)) return Answer.ok(obj("status", 1, "context", obj("MAPP_TAGS", obj("result", active(mState.optJSONArray("tag_catalogue"))))));
                return Answer.ok(merchants(data));
            case "get_by_parent":
                return Answer.ok(merchants(data));
            case "retrieve_categories":
                return Answer.ok(obj("status", 1, "context", obj("MAPP_SHOPS", obj("result", copy(mState.optJSONArray("merchant_categories"))))));
            case "retrieve_multilingual_categories":
                return Answer.ok(obj("status", 1, "context", obj("MAPP_TAGS", obj("result", active(mState.optJSONArray("tag_categories"))))));
            case "get_all_multilingual":
                return Answer.ok(products(data));
            case "addContact":
                mState.optJSONArray("contacts").put(copy(data).put("received", now()));
                return Answer.ok(obj("status", 1));
            case "add_tags":
            case "remove_tags":
            case "rewrite_tags":
            case "remove_all_tags":
                if (context != null) return Answer.ok(tags(context, action, data));
                break;
            case "tracking":
            case "get_pois":
                if (context != null) return Answer.ok(geofencing(context, action, data));
                break;
            default:
                break;
        }
        if (context == null || mapp == null) {
            return Answer.error(400, "unknown action '" + action + "' for micro-app " + mapp);
        }
        switch (mapp) {
            case "consumer_data":
                // custom_data, user_name, user_email, msisdn: kept in the device's consumer_data
                for (String key : keys(data)) context.optJSONObject("consumer_data").put(key, data.opt(key));
                return Answer.ok(obj("status", 1, "context", obj("consumer_data", copy(context.optJSONObject("consumer_data")))));
            case "user_session":
                return userSession(device, data);
            case "application_data": {
                JSONObject status = context.optJSONObject("device_status");
                if (data.has("warp_enabled")) status.put("warp_enabled", data.optBoolean("warp_enabled"));
                return Answer.ok(obj("status", 1, "context", obj("device_status", copy(status))));
            }
            case "inapp_analytics":
                list(context, "inapp_analytics").put(copy(data).put("received", now()));
                return Answer.ok(obj("status", 1));
            case "beacon":
                return Answer.ok(beacon(context, data));
            default:
                // any other micro-app (device_info, application_info, …) keeps what it was last sent
                context.put(mapp, copy(data));
                if ("application_info".equals(mapp)) context.optJSONObject("device_status").put("has_application_info", true);
                if ("device_info".equals(mapp)) context.optJSONObject("device_status").put("has_device_info", true);
                return Answer.ok(obj("status", 1, "context", obj(mapp, copy(data))));
        }
    }

    private JSONObject tags(JSONObject context, String action, JSONObject data) throws JSONException {
        JSONArray current = context.optJSONArray("tags");
        JSONArray given = data.optJSONArray("tags") != null ? data.optJSONArray("tags") : new JSONArray();
        JSONArray next = new JSONArray();
        if ("add_tags".equals(action) || "remove_tags".equals(action)) {
            for (int i = 0; i < current.length(); i++) {
                if (!("remove_tags".equals(action) && contains(given, current.optString(i)))) next.put(current.optString(i));
            }
        }
        if ("add_tags".equals(action) || "rewrite_tags".equals(action)) {
            for (int i = 0; i < given.length(); i++) if (!contains(next, given.optString(i))) next.put(given.optString(i));
        }
        context.put("tags", next);
        return obj("status", 1, "context", obj("tags", copy(next)));
    }

    private Answer userSession(JSONObject device, JSONObject data) throws JSONException {
        JSONObject sessions = mState.optJSONObject("user_sessions");
        for (String action : keys(data)) {
            String token = data.optJSONObject(action) != null ? data.optJSONObject(action).optString("auth_token") : "";
            JSONObject session = sessions.optJSONObject(token);
            if ("register".equals(action)) {
                sessions.put(token, session = obj("web_id", device.optString("web_id"), "state", "logged_in", "since", now()));
            } else if (session == null) {
                // an auth token the server does not know cannot log in or out: the SDK then registers it
                return Answer.error(404, "unknown auth token");
            } else {
                session.put("state", "login".equals(action) ? "logged_in" : "logged_out").put("since", now());
            }
        }
        return Answer.ok(obj("status", 1));
    }

    private JSONObject geofencing(JSONObject context, String action, JSONObject data) throws JSONException {
        JSONArray fences = mState.optJSONArray("geofences");
        if ("get_pois".equals(action)) return obj("status", 1, "context", obj("MAPP_GEOFENCING", copy(fences)));
        double lat = data.optDouble("lat");
        double lon = data.optDouble("lon");
        list(context, "locations").put(obj("lat", lat, "lon", lon, "time", now()));
        JSONArray inside = new JSONArray();
        for (JSONObject fence : each(fences)) {
            if (distanceMeters(lat, lon, fence.optDouble("lat"), fence.optDouble("lon")) <= fence.optDouble("radius")) inside.put(copy(fence));
        }
        return obj("status", 1, "context", obj("MAPP_GEOFENCING", inside));
    }

    private JSONObject beacon(JSONObject context, JSONObject data) throws JSONException {
        list(context, "beacons").put(copy(data).put("received", now()));
        JSONArray campaigns = new JSONArray();
        for (JSONObject beacon : each(mState.optJSONArray("beacons"))) {
            if (beacon.optString("uuid").equalsIgnoreCase(data.optString("uuid"))
                    && beacon.optString("major").equals(data.optString("major"))
                    && beacon.optString("minor").equals(data.optString("minor"))
                    && !(data.optDouble("distance", 0) > beacon.optDouble("max_distance", Double.MAX_VALUE))) {
                campaigns.put(copy(beacon.optJSONObject("campaign")));
            }
        }
        return obj("status", 1, "context", obj("MAPP_BEACON", campaigns));
    }

    // ---------------------------------------------------------------------------------------------
    // Campaigns, couponsets, merchants, products (public reads)
    // ---------------------------------------------------------------------------------------------

    /** get_inbox: campaigns in the Campaign model's keys, filtered as WarplyInboxRequest asks. */
    private JSONArray inbox(JSONObject device, JSONObject body) throws JSONException {
        JSONArray filters = body.optJSONArray("filter");
        String delivery = "delivery_method".equals(body.opt("filter")) || body.has("value") ? body.optString("value") : "inbox";
        JSONArray result = new JSONArray();
        for (JSONObject c : each(mState.optJSONArray("campaigns"))) {
            if (c.optBoolean("personalized") || !delivery.equals(c.optString("delivery_method", "inbox"))) continue;
            if (c.optBoolean("expired") != (body.has("expired") && body.optBoolean("expired"))) continue;
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length(); i++) {
                JSONObject f = filters.optJSONObject(i);
                if (f != null && !String.valueOf(c.opt(f.optString("filter"))).equals(f.optString("value"))) match = false;
            }
            if (!match) continue;
            JSONObject campaign = copy(c);
            campaign.put("index_url", mBase + "/api/session/" + c.optString("session_uuid"));
            campaign.put("is_new", !read(device, c.optString("session_uuid")));
            result.put(campaign);
        }
        return result;
    }

    /** retrieve: the campaigns in NewCampaign's keys; public ones, or the signed-in consumer's personalized ones. */
    private JSONObject campaigns(JSONObject device, boolean personalized) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject c : each(mState.optJSONArray("campaigns"))) {
            if (c.optBoolean("expired") || c.optBoolean("personalized") != personalized
                    || !"inbox".equals(c.optString("delivery_method", "inbox"))) continue;
            result.put(obj("communication_uuid", c.optString("session_uuid"),
                    "communication_category", c.optString("offer_category"),
                    "campaign_type", c.optString("campaign_type"),
                    "title", c.optString("title"), "subtitle", c.optString("subtitle"), "message", c.optString("message"),
                    "index_url", mBase + "/api/session/" + c.optString("session_uuid"), "logo_url", c.optString("logo_url"),
                    "sorting", c.optInt("sorting"), "is_new", !read(device, c.optString("session_uuid")),
                    "extra_fields", copy(c.optJSONObject("extra_fields") != null ? c.optJSONObject("extra_fields") : new JSONObject()),
                    "settings", copy(c.optJSONObject("campaign_type_settings") != null ? c.optJSONObject("campaign_type_settings") : new JSONObject())));
        }
        return obj("status", 1, "context", obj("MAPP_CAMPAIGNING", obj("campaigns", result)));
    }

    private JSONObject couponsets(JSONObject body) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject cs : each(mState.optJSONArray("couponsets"))) {
            if (!body.optBoolean("active") || couponsetOpen(cs)) result.put(copy(cs));
        }
        return obj("status", 1, "context", obj("MAPP_COUPON", result));
    }

    /** retrieve_multilingual / get_by_parent, filtered by the WarplyMerchantsRequest fields that are set. */
    private JSONObject merchants(JSONObject body) throws JSONException {
        JSONArray parents = body.optJSONArray("parent_uuids");
        JSONArray categories = body.optJSONArray("categories");
        JSONArray center = body.optJSONObject("location") != null ? asArray(body.optJSONObject("location").opt("center")) : null;
        JSONArray result = new JSONArray();
        for (JSONObject m : each(mState.optJSONArray("merchants"))) {
            if (body.optBoolean("active") && !m.optBoolean("active")) continue;
            if (body.optBoolean("default_shown") && !m.optBoolean("default_shown")) continue;
            if (parents != null && !contains(parents, m.optString("uuid")) && !contains(parents, m.optString("parent"))) continue;
            if (categories != null && categories.length() > 0 && !contains(categories, m.optString("category_uuid"))) continue;
            if (body.has("uuid") && !body.optString("uuid").equals(m.optString("uuid"))) continue;
            JSONObject merchant = copy(m);
            if (center != null && center.length() == 2) {
                double d = distanceMeters(center.optDouble(0), center.optDouble(1), m.optDouble("latitude"), m.optDouble("longitude"));
                if (d > body.optJSONObject("location").optDouble("distance", Double.MAX_VALUE)) continue;
                merchant.put("distance", (int) Math.round(d));
            }
            result.put(merchant);
        }
        return obj("status", 1, "context", obj("MAPP_SHOPS", obj("result", result)));
    }

    private JSONObject products(JSONObject body) throws JSONException {
        String category = body.optJSONObject("filters") != null && !body.optJSONObject("filters").isNull("category_name")
                ? body.optJSONObject("filters").optString("category_name") : null;
        JSONArray result = new JSONArray();
        for (JSONObject p : each(mState.optJSONArray("products"))) {
            if (body.has("merchant_id") && !body.optString("merchant_id").equals(p.optString("merchant_id"))) continue;
            if (category != null && !category.equals(p.optString("category_name"))) continue;
            result.put(copy(p));
        }
        return obj("status", 1, "context", obj("MAPP_PRODUCT", obj("result", result)));
    }

    private Answer sessionPage(String sessionUuid, Headers headers) throws JSONException {
        JSONObject campaign = null;
        for (JSONObject c : each(mState.optJSONArray("campaigns"))) {
            if (c.optString("session_uuid").equals(sessionUuid)) campaign = c;
        }
        for (JSONObject b : each(mState.optJSONArray("beacons"))) {
            JSONObject c = b.optJSONObject("campaign");
            if (c != null && c.optString("session_uuid").equals(sessionUuid)) campaign = obj("title", c.optString("alert"), "message", c.optString("message"));
        }
        if (campaign == null) {
            return new Answer(404, "text/html", "<!DOCTYPE html><html><body><p>No campaign " + html(sessionUuid) + "</p></body></html>");
        }
        JSONObject device = headers.getFirst("loyalty-web-id") == null ? null
                : mState.optJSONObject("devices").optJSONObject(headers.getFirst("loyalty-web-id"));
        if (device != null && !read(device, sessionUuid)) device.optJSONArray("read").put(sessionUuid);
        return new Answer(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + html(campaign.optString("title")) + "</title></head><body><h1>" + html(campaign.optString("title"))
                + "</h1><h2>" + html(campaign.optString("subtitle")) + "</h2><p>" + html(campaign.optString("message"))
                + "</p></body></html>");
    }

    // ---------------------------------------------------------------------------------------------
    // Authenticated context (/oauth/{uuid}/context): the signed-in consumer's actions
    // ---------------------------------------------------------------------------------------------

    private Answer authContext(JSONObject account, JSONObject device, JSONObject body) throws JSONException {
        if (body.opt("action") instanceof String) return authAction(account, device, null, body);
        Answer answer = Answer.ok(obj("status", 1));
        for (String mapp : keys(body)) {
            JSONObject data = body.optJSONObject(mapp);
            if (data == null) return Answer.error(400, "micro-app " + mapp + " needs an object");
            record(mapp, data);
            answer = authAction(account, device, mapp, data);
            if (answer.code != 200) return answer;
        }
        return answer;
    }

    private Answer authAction(JSONObject account, JSONObject device, String mapp, JSONObject data) throws JSONException {
        String action = data.optString("action");
        switch (action) {
            case "handle_user_details":
                return Answer.ok(obj("status", 1, "result", copy(account.optJSONObject("consumer"))));
            case "integration":
                return Answer.ok(integration(account, data));
            case "handle_addresses_new":
                return Answer.ok(addresses(account, data));
            case "get_points_history":
                return Answer.ok(obj("status", 1, "result", newestFirst(account.optJSONArray("points_history"))));
            case "get_transaction_history":
                return Answer.ok(obj("status", 1, "result", newestFirst(account.optJSONArray("transactions"))));
            case "upload": {
                String image = data.optString("imageOnBase64");
                if (image.isEmpty()) return Answer.ok(obj("status", 2, "msg", "no image"));
                String url = "data:image/jpeg;base64," + image;
                account.optJSONObject("consumer").put("image_url", url);
                return Answer.ok(obj("status", 1, "result", obj("image_url", url)));
            }
            case "add_card":
            case "get_cards":
            case "delete_card":
                return Answer.ok(cards(account, action, data));
            case "get_user_coupons": {
                JSONArray result = new JSONArray();
                for (JSONObject coupon : each(account.optJSONArray("coupons"))) result.put(couponView(coupon));
                return Answer.ok(obj("status", 1, "result", result));
            }
            case "retrieve_coupon":
                return Answer.ok(redeemCouponset(account, data));
            case "validate": {
                JSONObject coupon = ownCoupon(account, data.optString("coupon"));
                return Answer.ok(coupon != null && couponView(coupon).optInt("status") == 1
                        ? obj("status", 1, "result", couponView(coupon)) : obj("status", 2, "msg", "not a valid coupon"));
            }
            case "vcurrency_purchase":
                return Answer.ok(purchaseProduct(account, data));
            case "add_product":
                return Answer.ok(submitOrder(account, data));
            case "share":
                return Answer.ok(share(account, data));
            case "sharing_info":
                return Answer.ok(sharingInfo(data));
            case "sharing_response":
                return Answer.ok(sharingResponse(account, data));
            case "sharing_history":
                return Answer.ok(sharingHistory(account));
            case "retrieve":
                if ("campaigning".equals(mapp) || mapp == null) return Answer.ok(campaigns(device, true));
                break;
            default:
                break;
        }
        // public micro-apps sent on the authenticated route
        return publicAction(device, mapp, data);
    }

    private JSONObject integration(JSONObject account, JSONObject body) throws JSONException {
        JSONObject data = body.optJSONObject("data") != null ? body.optJSONObject("data") : new JSONObject();
        switch (body.optString("method")) {
            case "consumer_extra_data": {
                JSONObject metadata = account.optJSONObject("consumer").optJSONObject("profile_metadata");
                if (metadata == null) account.optJSONObject("consumer").put("profile_metadata", metadata = new JSONObject());
                for (String key : keys(data)) metadata.put(key, data.opt(key));
                return obj("status", 1);
            }
            case "steps":
                if ("add".equals(body.optString("operation"))) {
                    if (data.optInt("counter", -1) < 0) return obj("status", 2, "msg", "counter is needed");
                    String date = data.optString("date");
                    account.optJSONArray("steps").put(obj("date", date.length() >= 10 ? date.substring(0, 10) : today(), "counter", data.optInt("counter")));
                    return obj("status", 1);
                }
                return obj("status", 1, "result", pacing(account));
            case "postEvent":
                account.optJSONArray("events").put(copy(data).put("received", now()));
                return obj("status", 1);
            default:
                return obj("status", 2, "msg", "unknown integration method " + body.optString("method"));
        }
    }

    /** Steps and meters walked today, this week and this month, against the seeded goals (meters). */
    private JSONObject pacing(JSONObject account) throws JSONException {
        Calendar today = Calendar.getInstance();
        long[] steps = new long[3];
        for (JSONObject entry : each(account.optJSONArray("steps"))) {
            Calendar day = Calendar.getInstance();
            try {
                day.setTime(new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(entry.optString("date")));
            } catch (java.text.ParseException e) {
                continue;
            }
            boolean sameYear = day.get(Calendar.YEAR) == today.get(Calendar.YEAR);
            if (sameYear && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) steps[0] += entry.optLong("counter");
            if (sameYear && day.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR)) steps[1] += entry.optLong("counter");
            if (sameYear && day.get(Calendar.MONTH) == today.get(Calendar.MONTH)) steps[2] += entry.optLong("counter");
        }
        double stride = mState.optDouble("stride_meters", 0.75);
        JSONObject goals = mState.optJSONObject("pacing_goals");
        JSONObject stepsJson = new JSONObject();
        JSONObject meters = new JSONObject();
        String[] periods = {"day", "week", "month"};
        for (int i = 0; i < periods.length; i++) {
            long goal = goals.optLong(periods[i]);
            meters.put(periods[i], obj("value", Math.round(steps[i] * stride), "goal", goal));
            stepsJson.put(periods[i], obj("value", steps[i], "goal", Math.round(goal / stride)));
        }
        return obj("steps", stepsJson, "meters", meters);
    }

    private JSONObject addresses(JSONObject account, JSONObject body) throws JSONException {
        JSONArray addresses = account.optJSONArray("addresses");
        JSONObject data = body.optJSONObject("data") != null ? body.optJSONObject("data") : new JSONObject();
        switch (body.optString("process")) {
            case "get":
                return obj("status", 1, "result", copy(addresses));
            case "add": {
                JSONObject address = copy(data).put("uuid", newId());
                addresses.put(address);
                return obj("status", 1, "result", copy(address));
            }
            case "edit":
            case "delete": {
                int index = indexOf(addresses, "uuid", data.optString("uuid"));
                if (index < 0) return obj("status", 2, "msg", "unknown address");
                if ("delete".equals(body.optString("process"))) {
                    addresses.remove(index);
                    return obj("status", 1);
                }
                for (String key : keys(data)) addresses.optJSONObject(index).put(key, data.opt(key));
                return obj("status", 1, "result", copy(addresses.optJSONObject(index)));
            }
            default:
                return obj("status", 2, "msg", "unknown process " + body.optString("process"));
        }
    }

    private JSONObject cards(JSONObject account, String action, JSONObject data) throws JSONException {
        JSONArray cards = account.optJSONArray("cards");
        if ("get_cards".equals(action)) return obj("status", 1, "result", copy(cards));
        if ("delete_card".equals(action)) {
            int index = indexOf(cards, "token", data.optString("token"));
            if (index < 0) return obj("status", 2, "msg", "unknown card");
            cards.remove(index);
            return obj("status", 1);
        }
        String number = data.optString("card_number").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}")) return obj("status", 2, "msg", "not a card number");
        // only the last four digits are kept, as a card backend would
        JSONObject card = obj("token", newId(), "card_issuer", data.optString("card_issuer"),
                "card_number", "**** " + number.substring(number.length() - 4), "cardholder", data.optString("cardholder"),
                "expiration_month", data.optString("expiration_month"), "expiration_year", data.optString("expiration_year"));
        cards.put(card);
        return obj("status", 1, "result", copy(card));
    }

    // ---------------------------------------------------------------------------------------------
    // Coupons: redeeming, products, orders, sharing
    // ---------------------------------------------------------------------------------------------

    private JSONObject redeemCouponset(JSONObject account, JSONObject data) throws JSONException {
        JSONObject cs = find(mState.optJSONArray("couponsets"), "uuid", data.optString("coupon_set"));
        if (cs == null || !couponsetOpen(cs)) return obj("status", 3, "msg", "this couponset cannot be redeemed");
        if (account.optInt("points") < cs.optInt("points")) return obj("status", 5, "msg", "not enough points");
        JSONObject coupon = newCoupon(account, cs, data.optString("communication_uuid"));
        spendPoints(account, cs.optInt("points"), "Coupon " + cs.optString("name"));
        transaction(account, "coupon", obj("couponset_uuid", cs.optString("uuid"), "coupon", coupon.optString("coupon"),
                "communication_uuid", data.optString("communication_uuid"), "extra_data", data.opt("extra_data")));
        return obj("status", 1, "result", couponView(coupon));
    }

    private JSONObject purchaseProduct(JSONObject account, JSONObject data) throws JSONException {
        JSONObject product = find(mState.optJSONArray("products"), "uuid", data.optString("product_uuid"));
        if (product == null) product = find(mState.optJSONArray("products"), "id", data.optString("product_id"));
        if (product == null || !product.optString("merchant_id").equals(data.optString("merchant_id"))) {
            return obj("status", 3, "msg", "unknown product");
        }
        if (account.optInt("points") < product.optInt("price")) return obj("status", 5, "msg", "not enough points");
        JSONObject cs = find(mState.optJSONArray("couponsets"), "uuid", product.optString("couponset"));
        JSONObject coupon = cs == null ? null : newCoupon(account, cs, "");
        spendPoints(account, product.optInt("price"), "Product " + product.optString("name"));
        transaction(account, "product", obj("product_uuid", product.optString("uuid"), "cause", data.optString("cause"),
                "coupon", coupon == null ? null : coupon.optString("coupon")));
        return obj("status", 1, "result", coupon == null ? obj("product_uuid", product.optString("uuid")) : couponView(coupon));
    }

    private JSONObject submitOrder(JSONObject account, JSONObject data) throws JSONException {
        if (data.optString("product_uuid").isEmpty()) return obj("status", 2, "msg", "product_uuid is needed");
        JSONObject order = obj("order_id", newId(), "product_uuid", data.optString("product_uuid"),
                "communication_uuid", data.optString("communication_uuid"), "extra_data", data.opt("extra_data"), "created", now());
        account.optJSONArray("orders").put(order);
        transaction(account, "order", obj("order_id", order.optString("order_id"), "product_uuid", data.optString("product_uuid"),
                "communication_uuid", data.optString("communication_uuid")));
        return obj("status", 1, "result", obj("order_id", order.optString("order_id")));
    }

    private JSONObject share(JSONObject sender, JSONObject data) throws JSONException {
        JSONObject coupon = ownCoupon(sender, data.optString("coupon"));
        if (coupon == null || couponView(coupon).optInt("status") != 1 || pendingSharing(coupon.optString("coupon")) != null) {
            return obj("status", 3, "msg", "this coupon cannot be shared");
        }
        String receiver = data.optString("receiver_msisdn");
        if (!GREEK_MOBILE.matcher(receiver).matches() || msisdns(sender).contains(receiver)) {
            return obj("status", 4, "msg", "The number " + receiver + " cannot receive this coupon.");
        }
        String sharingId = newId();
        mState.optJSONObject("sharings").put(sharingId, obj("sharing_id", sharingId, "coupon", coupon.optString("coupon"),
                "sender", sender.optString("id"), "sender_msisdn", data.optString("sender_msisdn"), "receiver_msisdn", receiver,
                "status", "pending", "created", now(), "expires", System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
        return obj("status", 1, "result", obj("sharing_id", sharingId));
    }

    private JSONObject sharingInfo(JSONObject data) throws JSONException {
        JSONObject sharing = mState.optJSONObject("sharings").optJSONObject(data.optString("sharing_id"));
        if (sharing == null || "pending".equals(sharing.optString("status")) && sharing.optLong("expires") < System.currentTimeMillis()) {
            return obj("status", 4, "msg", "the sharing has expired");
        }
        if ("accept".equals(sharing.optString("status"))) return obj("status", 5, "msg", "the coupon has been taken");
        JSONObject coupon = ownCoupon(account(sharing.optString("sender")), sharing.optString("coupon"));
        String name = coupon == null ? "" : coupon.optString("name");
        String text = "pending".equals(sharing.optString("status"))
                ? "You received the coupon " + name + " from " + sharing.optString("sender_msisdn") + "."
                : "The coupon " + name + " was returned to " + sharing.optString("sender_msisdn") + ".";
        return obj("status", 1, "result", obj("status", sharing.optString("status"), "modal_text", text));
    }

    private JSONObject sharingResponse(JSONObject account, JSONObject data) throws JSONException {
        JSONObject sharing = mState.optJSONObject("sharings").optJSONObject(data.optString("sharing_id"));
        if (sharing == null || sharing.optLong("expires") < System.currentTimeMillis() && "pending".equals(sharing.optString("status"))) {
            return obj("status", 4, "msg", "the sharing has expired");
        }
        if (!"pending".equals(sharing.optString("status"))) return obj("status", 5, "msg", "the sharing was answered");
        if (sharing.optString("sender").equals(account.optString("id"))) return obj("status", 2, "msg", "the sender cannot answer");
        JSONObject sender = account(sharing.optString("sender"));
        JSONObject coupon = ownCoupon(sender, sharing.optString("coupon"));
        if (!data.optBoolean("accept")) {
            sharing.put("status", "reject").put("answered", now()).put("receiver", account.optString("id"));
            return obj("status", 1);
        }
        if (coupon == null || couponView(coupon).optInt("status") != 1) return obj("status", 5, "msg", "the coupon has been used");
        JSONArray from = sender.optJSONArray("coupons");
        from.remove(indexOf(from, "coupon", coupon.optString("coupon")));
        account.optJSONArray("coupons").put(coupon);
        sharing.put("status", "accept").put("answered", now()).put("receiver", account.optString("id"));
        transaction(sender, "sharing_sent", obj("coupon", coupon.optString("coupon"), "receiver_msisdn", sharing.optString("receiver_msisdn")));
        transaction(account, "sharing_received", obj("coupon", coupon.optString("coupon"), "sender_msisdn", sharing.optString("sender_msisdn")));
        return obj("status", 1);
    }

    private JSONObject sharingHistory(JSONObject account) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject sharing : values(mState.optJSONObject("sharings"))) {
            boolean sent = sharing.optString("sender").equals(account.optString("id"));
            if (!"accept".equals(sharing.optString("status")) || !sent && !sharing.optString("receiver").equals(account.optString("id"))) continue;
            JSONObject coupon = ownCoupon(account(sent ? sharing.optString("receiver") : account.optString("id")), sharing.optString("coupon"));
            result.put(obj("coupon", sharing.optString("coupon"), "date", sharing.optString("answered"),
                    "sharing_type", sent ? "sent" : "received",
                    "merchant_uuid", coupon == null ? "" : coupon.optString("merchant_uuid"),
                    "discount", coupon == null ? "" : coupon.optString("discount"),
                    "transaction_metadata", obj("sender_msisdn", sharing.optString("sender_msisdn"), "receiver_msisdn", sharing.optString("receiver_msisdn"))));
        }
        return obj("status", 1, "result", result);
    }

    private JSONObject newCoupon(JSONObject account, JSONObject cs, String communicationUuid) throws JSONException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) code.append(mRandom.nextInt(10));
        JSONObject coupon = obj("coupon", code.toString(), "couponset_uuid", cs.optString("uuid"), "name", cs.optString("name"),
                "description", cs.optString("short_description"), "image", cs.optString("img_preview"),
                "expiration", cs.optString("expiration"), "created", now(), "status", 1, "discount", cs.optString("discount"),
                "merchant_uuid", cs.optString("merchant_uuid"), "inner_text", cs.optString("inner_text"),
                "communication_uuid", communicationUuid);
        account.optJSONArray("coupons").put(coupon);
        return coupon;
    }

    /** The coupon as answered: status 0 once it has expired. */
    private JSONObject couponView(JSONObject coupon) throws JSONException {
        JSONObject view = copy(coupon);
        if (view.optInt("status") == 1 && isPast(view.optString("expiration"))) view.put("status", 0);
        return view;
    }

    private JSONObject pendingSharing(String couponCode) throws JSONException {
        for (JSONObject sharing : values(mState.optJSONObject("sharings"))) {
            if (sharing.optString("coupon").equals(couponCode) && "pending".equals(sharing.optString("status"))
                    && sharing.optLong("expires") >= System.currentTimeMillis()) return sharing;
        }
        return null;
    }

    private boolean couponsetOpen(JSONObject cs) {
        return cs.optBoolean("active") && !isPast(cs.optString("expiration"));
    }

    private void spendPoints(JSONObject account, int points, String description) throws JSONException {
        account.put("points", account.optInt("points") - points);
        account.optJSONArray("points_history").put(obj("date", now(), "points", -points,
                "balance", account.optInt("points"), "description", description));
    }

    private void transaction(JSONObject account, String type, JSONObject details) throws JSONException {
        account.optJSONArray("transactions").put(details.put("type", type).put("date", now()).put("transaction_uuid", newId()));
    }

    // ---------------------------------------------------------------------------------------------
    // Lookups and JSON helpers
    // ---------------------------------------------------------------------------------------------

    private JSONObject account(String id) {
        return find(mState.optJSONArray("accounts"), "id", id);
    }

    private JSONObject accountByIdOrField(String value, String consumerKey) {
        for (JSONObject account : each(mState.optJSONArray("accounts"))) {
            if (account.optString("id").equals(value) || account.optJSONObject("consumer").optString(consumerKey).equals(value)) return account;
        }
        return null;
    }

    private JSONObject accountByMsisdn(String msisdn) {
        for (JSONObject account : each(mState.optJSONArray("accounts"))) {
            if (msisdns(account).contains(msisdn)) return account;
        }
        return null;
    }

    private static java.util.List<String> msisdns(JSONObject account) {
        java.util.List<String> result = new java.util.ArrayList<>();
        JSONObject consumer = account.optJSONObject("consumer");
        if (!consumer.optString("msisdn").isEmpty()) result.add(consumer.optString("msisdn"));
        JSONObject metadata = consumer.optJSONObject("profile_metadata");
        JSONArray list = metadata == null ? null : metadata.optJSONArray("msisdnList");
        for (int i = 0; list != null && i < list.length(); i++) result.add(list.optString(i));
        return result;
    }

    private static JSONObject ownCoupon(JSONObject account, String code) {
        return account == null ? null : find(account.optJSONArray("coupons"), "coupon", code);
    }

    private static boolean read(JSONObject device, String sessionUuid) {
        return device != null && contains(device.optJSONArray("read"), sessionUuid);
    }

    private void record(String mapp, JSONObject data) throws JSONException {
        mState.optJSONObject("received").put(mapp, copy(data));
    }

    private static JSONArray list(JSONObject parent, String key) {
        if (parent.optJSONArray(key) == null) put(parent, key, new JSONArray());
        return parent.optJSONArray(key);
    }

    private static JSONArray active(JSONArray items) {
        JSONArray result = new JSONArray();
        for (JSONObject item : each(items)) if (item.optBoolean("active", true)) result.put(copy(item));
        return result;
    }

    private static JSONArray newestFirst(JSONArray items) {
        JSONArray result = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) result.put(copy(items.optJSONObject(i)));
        return result;
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        int index = indexOf(items, key, value);
        return index < 0 ? null : items.optJSONObject(index);
    }

    private static int indexOf(JSONArray items, String key, String value) {
        for (int i = 0; items != null && value != null && !value.isEmpty() && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) return i;
        }
        return -1;
    }

    private static boolean contains(JSONArray items, String value) {
        for (int i = 0; items != null && i < items.length(); i++) if (String.valueOf(value).equals(items.optString(i))) return true;
        return false;
    }

    private static java.util.List<JSONObject> each(JSONArray items) {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) if (items.optJSONObject(i) != null) result.add(items.optJSONObject(i));
        return result;
    }

    private static java.util.List<JSONObject> values(JSONObject map) {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        for (String key : keys(map)) if (map.optJSONObject(key) != null) result.add(map.optJSONObject(key));
        return result;
    }

    private static java.util.List<String> keys(JSONObject object) {
        java.util.List<String> result = new java.util.ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) result.add(it.next());
        return result;
    }

    private static JSONArray asArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        try {
            return value instanceof String ? new JSONArray((String) value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Builds an object from key, value pairs (a null value leaves the key out). */
    private static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat(DAY_FORMAT, Locale.US).format(new Date());
    }

    private static boolean isPast(String date) {
        try {
            return !date.isEmpty() && new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).before(new Date());
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
