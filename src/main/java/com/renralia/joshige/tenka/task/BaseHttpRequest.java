/*
 * Builds and runs one blocking HTTP request over HttpURLConnection. The constructor resolves the
 * full URL, keeps it without its query, and moves the query pairs into a parameter map; addParams,
 * setAddCookie and setResponseUrl then configure it before execute. execute adds a timestamp
 * parameter and sends the parameters in the query for GET, or as the encoded query string in the
 * body for POST. It returns the body text, or the redirect Location, or "" on failure. Because it
 * blocks, it is run off the main thread through BaseHttpRequestTask; getCookie reads the cookies
 * collected by the CookieManager that execute installs.
 */
package com.renralia.joshige.tenka.task;

import android.net.Uri;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.JsgCommonHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BaseHttpRequest {
    /**
     * HashMap keeps no order, so parameters go out in arbitrary order, and a repeated key keeps
     * its last value.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();
    private RequestMethod methodType;
    private String requestUrlLeftPartString;
    private boolean isResponseUrl = false;
    /**
     * When true, execute sends the WebView cookies for the URL in the Cookie header.
     */
    private Boolean isSetCookie = false;
    private JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    /**
     * User agent from the common helper, set on every connection in prepare.
     */
    private final String userAgent = mJoshigeCommonIf.getUA();

    /**
     * Starts as null, which makes the CookieManager created in execute use its own in-memory
     * store. getCookie later sets it to that manager's store.
     */
    private CookieStore store;
    private CookieManager manager;


    public BaseHttpRequest(RequestMethod requestMethod, HttpRequestUrlType urlType, String actionUrl) {
        methodType = requestMethod;
        String requestUrl = HttpRequestUrlType.getUrl(urlType, actionUrl);
        this.requestUrlLeftPartString = getLeftPart(requestUrl);

        // Query parameters already in the URL become request parameters
        setDefaultParameter(requestUrl);
    }

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    /**
     * For a query "a=1&b=2" this adds a→1 and b→2. For a repeated name only the first value is
     * kept, since getQueryParameter returns the first.
     */
    private void setDefaultParameter(String requestUrl) {
        Uri uri = Uri.parse(requestUrl);
        for (String parameterName : getParameterNameSet(uri)) {
            String parameterValue = uri.getQueryParameter(parameterName);
            addParams(parameterName, parameterValue);
        }
    }

    // Returns the URL without its query part
    private String getLeftPart(String requestUrl) {
        // Host and any port are kept. If java.net.URL rejects the parts, the original string is
        // returned unchanged.
        try {
            Uri originUri = Uri.parse(requestUrl);
            URL resultUrl = new URL(originUri.getScheme(), originUri.getHost(), originUri.getPort(), originUri.getPath());
            return resultUrl.toString();
        } catch (Exception e) {
        }
        return Uri.parse(requestUrl).toString();
    }

    private Set<String> getParameterNameSet(Uri uri) {
    	return uri.getQueryParameterNames();
    }

    /**
     * Returns the body, or the Location header when setResponseUrl was called, or "" on any
     * exception. The connection is disconnected in every case.
     */
    public String execute() {
        HttpURLConnection conn = null;

        try {
        	// Installs a process-wide default cookie handler that accepts all cookies. It affects
        	// other HttpURLConnections in the app too, and it keeps this response's cookies for
        	// getCookie.
        	manager = new CookieManager(store, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(manager);
            conn = prepare();
            if (isSetCookie) {
            	// The WebView cookie lookup uses the URL without its query.
            	conn.setRequestProperty("Cookie",android.webkit.CookieManager.getInstance().getCookie(requestUrlLeftPartString));
            }
            // The body must be written before connect and before any response is read. prepare
            // left the query empty for POST, so the parameters travel only here.
            if (methodType.equals(RequestMethod.POST)) {
                conn.setDoOutput(true);
                DataOutputStream writeStream = new DataOutputStream(conn.getOutputStream());
                writeStream.writeBytes(getParam());
                writeStream.flush();
                writeStream.close();
            }
            conn.connect();
            if(isResponseUrl) {
                return getHttpRedirectParam(conn);
            }
            return getHttpSource(conn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    	return "";
    }

    private String getQueryParam() {
    	// getParam also refreshes the timestamp parameter each time it is called.
    	return methodType.equals(RequestMethod.GET) ? "?" + getParam() : "";
    }

    /**
     * Opens the connection without connecting it. If setup fails, it disconnects and rethrows, so
     * execute returns "".
     */
    private HttpURLConnection prepare() throws Exception {
        HttpURLConnection result = null;
        String params = getQueryParam();

        try {
            URL url = new URL(requestUrlLeftPartString + params);
            result = (HttpURLConnection)url.openConnection();
            result.setUseCaches(false);
            result.setRequestMethod(methodType.getMethodName());
            result.setRequestProperty("User-Agent", userAgent);
        } catch (Exception e) {
            if (result != null) {
                result.disconnect();
            }
            throw e;
        }
        return result;
    }

    /**
     * Reads 2048-byte chunks and decodes the bytes read so far with the charset named by
     * R.string.character_code, so a character split between chunks stays whole. On a read error
     * the text read so far is returned.
     */
    private String getHttpSource(HttpURLConnection conn) throws Exception {

        String result = "";
        InputStream inputStream = null;

        try {
            int length = 0;
            inputStream = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            // read returns -1 at the end of the stream; a return of 0 also ends the loop.
            while ((length = inputStream.read(buf)) > 0) {
                bytes.write(buf, 0, length);
                result = bytes.toString(App.getInstance().getString(R.string.character_code));
                buf = new byte[2048];
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return result;
    }

    // Returns the redirect target without following it
    private String getHttpRedirectParam(HttpURLConnection conn) throws Exception {
        String result = "";
        try {
            conn.setInstanceFollowRedirects(false);
            result = conn.getHeaderField("location");
        } catch (Exception e) {
        }
        // With no Location header, result is null and toString throws, which execute turns into
        // "".
        return result.toString();
    }

    public void setAddCookie() {
        isSetCookie = true;
    }

    /**
     * Must be called after execute, because manager is created only there. It joins the stored
     * cookies as "name=value; name=value" in store order, or returns "" when there are none.
     */
    public String getCookie() {
        String cookiestr = "";
        int endIndex = 0;
        List<HttpCookie> cookies = null;
        store = manager.getCookieStore();
        cookies = store.getCookies();
        if (cookies != null) {
            endIndex = cookies.size();
            for (int i = 0; i < endIndex; i++) {
                HttpCookie cookie = cookies.get(i);
                if (cookiestr.equals("")) {
                    cookiestr = cookie.getName() + "=" + cookie.getValue();
                } else {
                    cookiestr = cookiestr + "; " + cookie.getName() + "=" + cookie.getValue();
                }
            }
        }
    	return cookiestr;
    }

    public void setResponseUrl() {
        isResponseUrl = true;
    }

    private String getParam() {
        // Writes the timestamp under the configured key on every call, replacing any earlier
        // value.
        params.put(App.getInstance().getString(R.string.site_param_timestamp), mJoshigeCommonIf.getTimeStamp());
        Uri.Builder build = new Uri.Builder();
        for(String key : params.keySet()) {
            build.appendQueryParameter(key, params.get(key));
        }
        // Returns the encoded form. For example, {a: "x y"} gives "a=x%20y" together with the
        // timestamp pair.
        return build.build().getEncodedQuery();
    }
}
