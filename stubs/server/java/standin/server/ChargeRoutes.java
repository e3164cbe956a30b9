package standin.server;

import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * STAND-IN server routes: the charge and settlement steps of the platform and the site.
 * <ul>
 * <li>{@link #CHARGE_RESPONSE} and {@link #CHARGE_GPP_RESPONSE} (the app posts its store result,
 * Base64 JSON send_data): redirects
 * to the app's {@code http://joshige/chargeCompNotify?send_data=<JSON>} whose next_get_url is the
 * call_back_url the app sent (the site's item callback), or to
 * {@code http://joshige/charge/chargeResponseError?status=N&u_charge_info_id=…}.</li>
 * <li>the site's item callback (the app sends the platform's answer, JSON send_data) and
 * {@link #SETTLEMENT_RESPONSE} (the app reports a settlement, Base64 JSON send_data): answer
 * {"result":R,"call_back":"<URL-encoded page>"}, R = 1 (success) for settlement_status 0, else
 * 2 (cancel); the page is {@link #RESULT_PAGE}.</li>
 * </ul>
 * JSON that the app reads with its own key scan is written by hand: no escaped slashes.
 */
public class ChargeRoutes {
    public static final String BASE = "http://localhost:" + StandInServer.PORT;
    public static final String CHARGE_RESPONSE = "/jsg/charge/chargeResponse";
    public static final String CHARGE_GPP_RESPONSE = "/jsg/charge/chargeGppResponse";
    public static final String SETTLEMENT_RESPONSE = "/jsg/charge/settlementResponse";
    public static final String RESULT_PAGE = BASE + "/site/callback_payment/result";

    private static int settlements = 0;

    public static void register(final StandInServer server) {
        server.route(CHARGE_RESPONSE, r -> chargeResponse(server, r, false));
        server.route(CHARGE_GPP_RESPONSE, r -> chargeResponse(server, r, true));
        server.route(SETTLEMENT_RESPONSE, ChargeRoutes::siteResult);
    }

    /** A point item's result (gpp) has no charge info id and no settlement status. */
    private static synchronized StandInServer.Response chargeResponse(StandInServer server, StandInServer.Request r,
            boolean gpp) {
        JSONObject data;
        try {
            data = new JSONObject(decode(r.params.get("send_data")));
        } catch (Exception e) {
            return StandInServer.Response.redirect("http://joshige/charge/chargeResponseError?status=1");
        }
        String chargeInfoId = data.optString("u_charge_info_id");
        String nextUrl = data.optString("call_back_url");
        if ((!gpp && chargeInfoId.isEmpty()) || nextUrl.isEmpty()) {
            return StandInServer.Response.redirect("http://joshige/charge/chargeResponseError?status=2&u_charge_info_id="
                    + chargeInfoId);
        }
        // the site's item callback answers the site result
        server.route(URI.create(nextUrl).getPath(), ChargeRoutes::siteResult);
        String settlementId = "S" + (++settlements);
        String notice = json("status", "0",
                "settlement_status", gpp ? (data.optString("signed_data").isEmpty() ? "2" : "0")
                        : data.optString("settlement_status"),
                "settlement_id", settlementId,
                "sns_id", data.optString("sns_id"),
                "next_get_url", nextUrl,
                "ifrs_flag", "0",
                "payment_id", settlementId);
        return StandInServer.Response.redirect("http://joshige/chargeCompNotify?send_data=" + encode(notice));
    }

    /** The answer to a charge or settlement result: where the page goes next. */
    private static StandInServer.Response siteResult(StandInServer.Request r) throws Exception {
        String sendData = r.params.containsKey("send_data") ? r.params.get("send_data") : "";
        JSONObject data = new JSONObject(sendData.startsWith("{") ? sendData : decode(sendData));
        String result = "0".equals(data.optString("settlement_status")) ? "1" : "2";
        String page = RESULT_PAGE + "?settlement_id=" + data.optString("settlement_id") + "&result=" + result;
        return StandInServer.Response.text("{\"result\":" + result + ",\"call_back\":\"" + encode(page) + "\"}");
    }

    /** The app's Base64 form: "+" sent as "_". */
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.replace("_", "+")), StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String json(String... keyValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        }
        return sb.append('}').toString();
    }
}
