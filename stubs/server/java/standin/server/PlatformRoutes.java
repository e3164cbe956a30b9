package standin.server;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN server routes of the platform and site servers: app start, session check, data
 * recovery, latest version, service check, ad-id and push-token registration, charge start
 * history. Players, sessions and recovery keys live in memory; a test sets the rest through the
 * setters (reach them with server.platform()).
 */
public class PlatformRoutes {
    public static final String BASE = "http://localhost:" + StandInServer.PORT;
    public static final String START_URL = BASE + "/site/start";
    private static final String SESSION_COOKIE = "JSG_LOGIN_SESSION";
    private static final Pattern OWNER_ID = Pattern.compile("OpensocialOwnerId/([^;]*);");

    private int lastSnsId = 100000;
    /** session id → sns_id */
    private final Map<String, String> sessions = new HashMap<>();
    /** terminal key (VIDv3) → sns_id, from ad-id registrations and putRecoveryData */
    private final Map<String, String> recoveryData = new HashMap<>();
    private int latestVersion = 111;
    private int updateType = 2;
    private boolean serviceAvailable = true;

    public static void register(StandInServer server) {
        PlatformRoutes p = new PlatformRoutes();
        server.platform = p;
        server.route("/api/app/start", p::appStart);
        server.route("/api/app/session", p::session);
        server.route("/api/app/recovery", p::recovery);
        server.route("/api/app/version", p::version);
        server.route("/api/service/check", p::serviceCheck);
        server.route("/api/push/token", p::pushToken);
        server.route("/site/adid/register", p::adIdRegister);
        server.route("/jsg/android_app/charge_start_history", p::chargeStartHistory);
        // popup banner ids: one per banner image on the image host (img/popup_banner/<id>.png)
        server.route("/api/app/popup_ids", r -> {
            String[] names = new java.io.File(server.getFilesRoot(), "img/popup_banner").list();
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (String name : names == null ? new String[0] : names) {
                if (name.endsWith(".png")) ids.add(name.substring(0, name.length() - 4));
            }
            java.util.Collections.sort(ids);
            return json(new JSONObject().put("popup_ids", String.join(",", ids)));
        });
    }

    public synchronized void setLatestVersion(int version, int updateType) {
        this.latestVersion = version;
        this.updateType = updateType;
    }

    public synchronized void setServiceAvailable(boolean available) {
        this.serviceAvailable = available;
    }

    /** Data that a recovery by this terminal key (the request's phone_identifier_key) finds. */
    public synchronized void putRecoveryData(String terminalKey, String snsId) {
        recoveryData.put(terminalKey, snsId);
    }

    /** The player named by the user agent (OpensocialOwnerId), or a new one. */
    private synchronized StandInServer.Response appStart(StandInServer.Request r) throws Exception {
        Matcher m = OWNER_ID.matcher(value(r.headers, "user-agent"));
        String snsId = m.find() && !m.group(1).isEmpty() ? m.group(1) : String.valueOf(++lastSnsId);
        return json(new JSONObject().put("sns_id", snsId).put("call_back", START_URL));
    }

    /** member_status "0" (the app wipes its data) for a session id this server does not know. */
    private synchronized StandInServer.Response session(StandInServer.Request r) throws Exception {
        String sessionId = value(r.params, "app_session_id");
        boolean member = sessionId.isEmpty() || sessions.containsKey(sessionId);
        return json(new JSONObject().put("status", "0").put("member_status", member ? "1" : "0"));
    }

    /** Redirect whose send_data carries the result; a recovered player gets a new session cookie. */
    private synchronized StandInServer.Response recovery(StandInServer.Request r) throws Exception {
        String snsId = recoveryData.get(value(r.params, "phone_identifier_key"));
        JSONObject data = new JSONObject().put("status", "0");
        String sessionId = null;
        if (snsId == null) {
            data.put("recovery_status", "0").put("call_back", "").put("sns_id", "");
        } else {
            sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, snsId);
            data.put("recovery_status", "1").put("call_back", encode(START_URL)).put("sns_id", snsId);
        }
        StandInServer.Response res = StandInServer.Response.redirect(
                BASE + "/jsg/app/recovery_result?send_data=" + encode(data.toString()));
        if (sessionId != null) {
            res.headers.put("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/");
        }
        return res;
    }

    private synchronized StandInServer.Response version(StandInServer.Request r) {
        return StandInServer.Response.redirect(
                BASE + "/jsg/app/latest?version=" + latestVersion + "&update_type=" + updateType);
    }

    private synchronized StandInServer.Response serviceCheck(StandInServer.Request r) throws Exception {
        return json(new JSONObject().put("available", serviceAvailable)
                .put("message", serviceAvailable ? "" : "ただいまメンテナンス中です。"));
    }

    private StandInServer.Response pushToken(StandInServer.Request r) throws Exception {
        boolean ok = !value(r.params, "sns_id").isEmpty() && !value(r.params, "token").isEmpty();
        return json(new JSONObject().put("result", ok ? "1" : "0"));
    }

    /** A registered terminal key lets a later recovery on that device find the player. */
    private synchronized StandInServer.Response adIdRegister(StandInServer.Request r) throws Exception {
        String snsId = value(r.params, "sns_id");
        String terminalKey = value(r.params, "terminal_key");
        boolean ok = !snsId.isEmpty() && !value(r.params, "ad_id").isEmpty();
        if (ok && !terminalKey.isEmpty()) {
            recoveryData.put(terminalKey, snsId);
        }
        return json(new JSONObject().put("result", ok ? "1" : "0"));
    }

    private StandInServer.Response chargeStartHistory(StandInServer.Request r) throws Exception {
        boolean ok;
        try {
            ok = !new JSONObject(value(r.params, "send_data")).optString("u_charge_info_id").isEmpty();
        } catch (Exception e) {
            ok = false;
        }
        return json(new JSONObject().put("result", ok ? "1" : "0"));
    }

    private static String value(Map<String, String> map, String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static StandInServer.Response json(JSONObject json) {
        StandInServer.Response r = StandInServer.Response.text(json.toString());
        r.headers.put("Content-Type", "application/json; charset=UTF-8");
        return r;
    }
}
