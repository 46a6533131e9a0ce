/*
 * Sends HTTP and HTTPS requests in two ways. request and the requestWithURL methods use
 * HttpURLConnection. The requestBytesWithURL, requestStringWithURL and requestPostStringWithURL
 * methods go through native methods from the "https" library and split the raw reply with
 * HttpResponseParser. One static cookie list is shared by every instance: readResponseHeader fills
 * it from Set-Cookie headers, and makeCookiesString turns a host's entries back into a Cookie
 * value. Per-instance settings (headers, timeout, cache flag, SSL context, upload file, dev flag)
 * must be set before the request that should use them. Most methods follow 301/302 by recursively
 * issuing a GET, and responseCode keeps the last status they saw.
 */
package com.garsadex.vpn.client.service.utils.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpConnect {
    /**
     * Static, so cookies stored by one instance are sent by every other instance; entries are
     * Cookie objects keyed by exact lower-case host plus name.
     */
    private static List cookieList = new ArrayList();
    private static byte[] B_ARRAY;
    /**
     * Chunk size of 4096 bytes, used both when reading response streams and when copying an upload
     * file.
     */
    private static int BUFFER = 1024 * 4;
    /**
     * Set only by the native byte methods, from the Content-Length of the parsed reply.
     */
    public int httpContentLength = 0;
    /**
     * When non-empty, the constructor copies it into headMap as a HOST header, so changing it only
     * affects instances built afterwards.
     */
    private static String sDomainHost;
    /**
     * Milliseconds, used as both connect and read timeout by the requestWithURL methods; request
     * takes its own timeout instead.
     */
    private int timeOut = 30000;
    private boolean isUseCache = true;
    private boolean isDoOutput = true;
    /**
     * Name-to-value request headers; only requestWithURL(String, Map, String) applies them,
     * through applyRequestHeader.
     */
    private Map headMap = new HashMap();
    /**
     * -1 means no status has been read yet; requestWithURL resets it to -1 at the start of each
     * call.
     */
    private int responseCode = -1;
    /**
     * When null, makeHttpConn builds a fresh TLS context for every HTTPS connection.
     */
    private SSLContext sslContext = null;
    /**
     * One-shot upload body; requestWithURL(String, Map, String) streams it and then sets it back
     * to null.
     */
    private File uploadFile = null;
    /**
     * When true, the dev and language query parameters are appended by the URL-based request
     * methods that call addParam.
     */
    private boolean isAddDevParam = true;

    static {
        // Loads the native library behind the native methods; if loading fails, class
        // initialization throws UnsatisfiedLinkError and no instance can be made.
        System.loadLibrary("https");
        B_ARRAY = new byte[BUFFER];
    }

    /**
     * Seeds headMap with default headers; later addRequestHeader calls with the same name replace
     * them.
     */
    public HttpConnect() {

        // Fixed mobile browser User-Agent sent by every requestWithURL(String, Map, String) call
        // unless overridden.
        addRequestHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"
        );
        // Only a non-empty static host override becomes a header, so null or "" leaves the URL's
        // own host in effect.
        if (!TextUtils.isEmpty(sDomainHost)) {
            addRequestHeader("HOST", sDomainHost);
        }
        String connection;
        // Below API level 9, keep-alive is switched off both process-wide through the
        // http.keepAlive property and per request through the header.
        if (Build.VERSION.SDK_INT < 9) {
            connection = "close";
            System.setProperty("http.keepAlive", "false");
        } else {
            connection = "keep-alive";
        }

        addRequestHeader("connection", connection);
        // Starts with no custom context, so makeHttpConn builds its own TLS context until
        // setSSLContext is called.
        sslContext = null;
    }

    private static String addParam(String url, String param, String value,
                                   String language) {
        String urlParam = ""; // 是"?" 还是"&"
        if (url.contains("?")) { // url中已经存在了参数部分
            if ((!url.endsWith("?")) && (!url.endsWith("&"))) {
                urlParam = "&"; // url尾部无"?"也无"&"
            }
        } else { // 无参数
            urlParam = "?";
        }
        return String
                .format("%s%s%s=%s&language=%s", url, urlParam, param, value, language);
    }


    /**
     * Uses addRequestProperty, so the cookie value is added alongside any Cookie entry already put
     * there from headMap instead of replacing it; nothing is added when no cookie matches the
     * host.
     */
    private void applyCookieHeader(HttpURLConnection conn) {
        String cookieString = makeCookiesString(conn.getURL().toString());
        if (cookieString.length() > 0) {
            conn.addRequestProperty("Cookie", cookieString);
        }
    }

    /**
     * Must run before connect(), because HttpURLConnection rejects request properties once
     * connected; headMap entries replace same-named properties and cookies are appended last.
     */
    private void applyRequestHeader(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }

        Iterator iterator = headMap.keySet().iterator();
        while (iterator.hasNext()) {
            String head = (String) iterator.next();
            conn.setRequestProperty(head, (String) headMap.get(head));
        }

        applyCookieHeader(conn);
    }

    public static void clearHttpHostDomain() {
        sDomainHost = null;
    }

    private String getDomainFromURL(String url) {
        if (url == null) {
            return null;
        }

        String[] parts = url.split("//");
        if (parts.length <= 1) {
            return null;
        }

        String[] paramArray = parts[1].split("/");
        String[] domainArray = paramArray[0].split(":");
        return domainArray[0];
    }

    /**
     * Native request returning raw response bytes. Callers pass a cookie or header string, a form
     * or raw body, 1 for POST and 0 otherwise, a client code and the dev version. They treat the
     * result as a full reply whose last Content-Length bytes are the body.
     */
    private native byte[] httpRequestByte(String url, String cookie,
                                          String realBody, int method, String body, String dev);

    /**
     * Native request with the same arguments as httpRequestByte but returning the reply as a
     * String, which callers pass to HttpResponseParser.parseBody.
     */
    private native String httpRquest(String url, String cookie,
                                     String realBody, int method, String body, String dev);

    /**
     * Empties the shared list, so every instance loses its cookies.
     */
    public static void initializeCookies() {
        cookieList.clear();
    }

    public static boolean isHttpAddr(String url) {
        return (url.toLowerCase().indexOf("http://") == 0);
    }

    /**
     * Case-insensitive prefix test for the TLS scheme, used to choose between HttpsURLConnection
     * and plain HttpURLConnection.
     */
    public static boolean isHttpsAddr(String url) {
        return (url.toLowerCase().indexOf("https://") == 0);
    }

    /**
     * Joins name=value pairs of cookies whose domain equals the URL host exactly, with ";" and no
     * space, e.g. "a=1;b=2". Subdomains do not match. Returns "" for null or malformed URLs.
     */
    private String makeCookiesString(String url) {
        if (url == null) {
            return "";
        }

        URL oURL;
        try {
            oURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
        String hostDomain = oURL.getHost().toLowerCase();

        StringBuilder sb = new StringBuilder();
        Iterator iterator = cookieList.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = (Cookie) iterator.next();
            // Domain comparison is exact and case-sensitive on the stored value, which
            // readResponseHeader and setCookie always lower-case.
            if (!cookie.getDomain().equals(hostDomain)) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(';');
            }

            sb.append(cookie.getName());
            sb.append('=');
            sb.append(cookie.getValue());
        }

        return sb.toString();
    }

    /**
     * Form-encodes a map as "k=v&k2=v2", encoding only values with URLEncoder and the platform
     * default charset; {"a":"x y"} gives "a=x+y". A null value yields "k=". Key order follows the
     * map's iteration order. Non-String values throw ClassCastException.
     */
    protected static StringBuilder makeStringBuilder(Map map) {
        StringBuilder sb = new StringBuilder();

        if (map != null) {
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                if (sb.length() != 0) {
                    sb.append('&');
                }
                sb.append(name);
                sb.append('=');
                sb.append(map.get(name) == null ? "" : URLEncoder.encode((String) map.get(name)));
            }
        }

        return sb;
    }

    /**
     * Stores each Set-Cookie from the reply into the shared list under the request host. Only the
     * part before the first ";" is used, so Path, Domain and Expires are dropped; "sid=abc;
     * Path=/" stores sid=abc.
     */
    private void readResponseHeader(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }

        List list = (List) conn.getHeaderFields().get("set-cookie");
        if (list == null) {
            return;
        }

        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            String cookieString = (String) iterator.next();
            String[] parts = cookieString.split(";");
            // Limit 2 keeps "=" inside values: "t=a=b" becomes name "t", value "a=b"; a segment
            // with no "=" is skipped.
            String[] nvs = parts[0].split("=", 2);
            if (nvs.length != 2) {
                continue;
            }

            String name = nvs[0];
            String value = nvs[1];
            boolean isExist = false;
            Iterator iter = cookieList.iterator();
            while (iter.hasNext()) {
                Cookie cookie = (Cookie) iter.next();
                if (!cookie.getName().equals(name)
                        || !cookie.getDomain().equals(
                        conn.getURL().getHost().toLowerCase())) {
                    continue;
                } else {
                    isExist = true;
                }

                // A value of "deleted" in any case removes the matching cookie. This rule only
                // applies when a matching cookie already exists.
                if (value.toLowerCase().equals("deleted")) {
                    delCookie(cookie);
                } else {
                    cookie.setValue(value);
                }

                // Breaking right after delCookie means the iterator is never advanced over the
                // modified list, so no ConcurrentModificationException arises.
                break;
            }

            if (!isExist) {
                Cookie cookie = new Cookie(name, value);
                cookie.setDomain(conn.getURL().getHost().toLowerCase());
                addCookie(cookie);
            }
        }
    }

    /**
     * Reads the stream to its end in BUFFER-sized chunks and returns all bytes. A
     * FileNotFoundException is logged and swallowed, returning whatever was read (possibly empty).
     * Any other IOException is logged and rethrown.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        // create a buffer which will hold the incoming data
        int count;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[BUFFER];
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);

            // read with a positive length blocks until at least one byte or -1, so the ">= 0" test
            // ends only at end of stream.
            while ((count = bufferedInputStream.read(b, 0, b.length)) >= 0) {
                os.write(b, 0, count);
            }
        } catch (FileNotFoundException e) {
            Log.warn("network",
                    "read input stream fail:FileNotFoundException.", e);
        } catch (IOException e) {
            Log.warn("network", "read input stream fail:IOException.", e);
            throw e;
        }

        if (bufferedInputStream != null) {
            bufferedInputStream.close();
        }

        return os.toByteArray();
    }

    /**
     * Appends without checking for an existing name and host; setCookie is the method that updates
     * in place.
     */
    public void addCookie(Cookie cookie) {
        cookieList.add(cookie);
    }

    /**
     * A null name is ignored while a null value is stored. Keys are case-sensitive, so
     * "connection" and "Connection" would be separate entries.
     */
    public void addRequestHeader(String name, String value) {
        if (name == null) {
            return;
        }

        if (headMap.containsKey(name)) {
            headMap.remove(name);
        }

        headMap.put(name, value);
    }

    public void delCookie(Cookie cookie) {
        cookieList.remove(cookie);
    }

    /**
     * Returns the shared list itself, so changes made by the caller affect every instance.
     */
    public List getAllCookie() {
        return cookieList;
    }

    /**
     * Returns the value of the first cookie matching the exact lower-case host and name; returns
     * "" when there is no match, an argument is null, or the URL is malformed.
     */
    public String getCookie(String url, String name) {
        if ((url == null) || (name == null)) {
            return "";
        }

        URL oURL = null;
        try {
            oURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
        String hostDomain = oURL.getHost().toLowerCase();

        String value = "";
        Iterator iterator = cookieList.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = (Cookie) iterator.next();
            if (!cookie.getDomain().equals(hostDomain)
                    || !cookie.getName().equals(name)) {
                continue;
            }

            value = cookie.getValue();
            break;
        }

        return value;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Opens and configures an unconnected connection, or returns null for an empty url. isHTTPS
     * must agree with the URL scheme, because an http URL cast to HttpsURLConnection throws
     * ClassCastException. Every caller derives it from isHttpsAddr.
     */
    protected HttpURLConnection makeHttpConn(String url, String method,
                                             int timeout, boolean DoOutput, boolean isUseCache, boolean isHTTPS)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if ((url == null) || (url.length() == 0)) {
            return null;
        }

        HttpURLConnection c = null;
        if (isHTTPS) {
            c = (HttpsURLConnection) new URL(url).openConnection();
            SSLContext context2 = sslContext;
            // Without a context from setSSLContext, a new TLS context is built with
            // CertTrustManager, no key managers and a fresh SecureRandom for each connection.
            if (context2 == null) {
                TrustManager xtmArray[] = {new CertTrustManager()};
                context2 = SSLContext.getInstance("TLS");
                context2.init(null, xtmArray, new SecureRandom());
            }
            SSLSocketFactory factory = context2.getSocketFactory();

            // On API level 19 and below, the socket factory is wrapped in TlsSocketFactory before
            // use.
            if(android.os.Build.VERSION.SDK_INT<=19){
                factory = new TlsSocketFactory(factory);
            }


            ((HttpsURLConnection) c).setSSLSocketFactory(factory);
            ((HttpsURLConnection) c).setHostnameVerifier(new LenientHostnameVerifier());
        } else {
            c = (HttpURLConnection) new URL(url).openConnection();
        }
        // setRequestMethod throws ProtocolException for method names HttpURLConnection does not
        // support.
        c.setRequestMethod(method); // method:"GET" "POST" "PUT"
        c.setDoOutput(DoOutput);
        c.setUseCaches(isUseCache);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        // Redirects are not followed by the connection itself, so callers see 301/302 and handle
        // them by recursive calls.
        c.setInstanceFollowRedirects(false);

        return c;
    }

    /**
     * Standalone request. It ignores headMap, cookies, isAddDevParam, timeOut and responseCode,
     * disables caching, and always enables output. Any status other than 200, or a failure to read
     * the status, yields null with no redirect handling; a failed body read is printed and also
     * yields null.
     */
    public byte[] request(String url, Map headers, Map params,
                          String requestMethod, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if ((url == null) || (url.length() == 0)) {
            Log.warn("network", "url is empty.");
            return null;
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        byte[] resultByte = null;
        boolean isSSlLink = false;
        String requestUrl = url;
        if (isHttpsAddr(url)) {
            isSSlLink = true;
        } else {
            if (!isHttpAddr(url)) {
                requestUrl = "http://" + url;
            }
        }

        connection = makeHttpConn(requestUrl, requestMethod, timeout, true, false, isSSlLink);
        if (connection == null) {
            Log.warn("network", "make http connection failed!");
            return null;
        }

        if ((headers != null) && (headers.size() > 0)) {
            Iterator iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                Object value = headers.get(name);

                // A header value that is itself a Map is form-encoded, so {a=1, b=2} sends
                // "a=1&b=2"; other values go through String.valueOf.
                connection.setRequestProperty(name,
                        (value instanceof Map) ? makeStringBuilder((Map) value).toString()
                                : String.valueOf(value));
            }
        }

        connection.connect();
        StringBuilder sb = null;
        // Only a non-empty params map is written, as a UTF-8 form body, whatever requestMethod was
        // passed.
        if ((params != null) && (params.size() > 0)) {
            sb = makeStringBuilder(params);

            // send POST data request
            OutputStream os = connection.getOutputStream();
            os.write(sb.toString().getBytes("utf-8"));
            os.flush();
        }


        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            Log.debug("network", "fail to connect service.");
            connection.disconnect();
            return null;
        }

        if (code != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            Log.debug("network", String.format("fail to connect service:%d.", code));
            return null;
        }

        try {
            is = connection.getInputStream();
            resultByte = readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.disconnect();

        return resultByte;
    }

    /**
     * Native byte request. It adds a scheme if missing and appends dev/language when enabled. Only
     * the exact string "POST" maps to 1; "post" counts as 0. Cookies come from the shared list for
     * the host stored as SettingCache "global_host". 301/302 recurse with a GET and an empty
     * client code. Other non-200 statuses still return the body, so callers must check
     * getResponseCode.
     */
    public byte[] requestBytesWithURL(String url, Map params,
                                      String requestMethod,String clientCode) {
        if (url == null || (url.length() == 0)) {
            Log.warn("network",
                    String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }
        String dev = SystemConfiguration.getInstance().getGmVersion();
        if (!isHttpsAddr(url) && !isHttpAddr(url)) {
            url = "http://" + url;
        }
        if (isAddDevParam) {
            url = addParam(url, "dev", (AppUtils.isTabletApp()) ? "android-tablet"
                    : "android-phone", (AppUtils.isChineseLocale()) ? "zh_CN" : "en_US");
        }
        int reqMethod = (requestMethod.equals("POST")) ? 1 : 0;

        String paramString = "";
        if (params != null) {
            paramString = makeStringBuilder(params).toString();
        }
        byte[] bodyByte = null;
        bodyByte = httpRequestByte(url, makeCookiesString((String) SettingCache
                        .getInstance().getGlobal("global_host")), paramString, reqMethod, clientCode,
                dev);
        if (bodyByte == null) {

            Log.warn("network", "httpRequest empty"+ url);
            return null;
        }

        try {
            HttpResponseParser parser = new HttpResponseParser();
            parser.load(bodyByte);

            int code = parser.getStatusCode();
            responseCode = parser.getStatusCode();
            if (code != HttpsURLConnection.HTTP_OK
                    && (responseCode == HttpsURLConnection.HTTP_MOVED_TEMP || responseCode == HttpsURLConnection.HTTP_MOVED_PERM)) {
                Log.debug("network", String.format("Location:%s.", parser.getLocation()));
                return requestBytesWithURL(parser.getLocation(), null, "GET","");
            }

            int contentLength = parser.getContentLength();
            httpContentLength = parser.getContentLength();
            // The body is taken from the tail of the raw reply. With 120 raw bytes and
            // Content-Length 20, start is 100 and bytes 100 to 119 are copied.
            int start = bodyByte.length - contentLength;
            byte[] body = new byte[contentLength];
            for (int i = body.length - 1; i >= 0; i--) {
                body[i] = bodyByte[start + i];
            }

            return body;
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread().getId()), e);
            return null;
        }
    }

    /**
     * Native byte request without scheme fixing or dev parameter. headerMap is not sent as HTTP
     * headers here: it is flattened into the native cookie argument as "k=v;k=v", e.g. {a=1,b=2}
     * becomes "a=1;b=2". params is passed raw, not form-encoded.
     */
    @SuppressLint("NewApi")
    public byte[] requestBytesWithURL(String url, Map headerMap, String params, String requestMethod, String clientCode) {
        if (url == null || (url.length() == 0)) {
            Log.warn("network", String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }
        String dev = SystemConfiguration.getInstance().getGmVersion();
        int reqMethod = (requestMethod.equals("POST")) ? 1 : 0;
        StringBuilder paramString = new StringBuilder();


        paramString.append("");
        if (headerMap != null && !headerMap.isEmpty()) {
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) headerMap.entrySet()) {
                paramString.append(entry.getKey());//header的key
                paramString.append('=');
                paramString.append(entry.getValue()); //header的value
                paramString.append(';');
            }
            // Drops the trailing ";" added after the last entry; this only runs when at least one
            // entry was appended.
            paramString.deleteCharAt(paramString.length() - 1);
        }

        if (params == null) {
            params = "";
        }
        byte[] bodyByte = null;
        bodyByte = httpRequestByte(url, paramString.toString(), params, reqMethod, clientCode, dev);
        if (bodyByte == null || bodyByte.equals("")) {
            Log.warn("network", "httpRequest empty" + url);
            return null;
        }

        try {
            HttpResponseParser parser = new HttpResponseParser();
            parser.load(bodyByte);

            int code = parser.getStatusCode();
            responseCode = parser.getStatusCode();
            if (code != HttpsURLConnection.HTTP_OK && (responseCode == HttpsURLConnection.HTTP_MOVED_TEMP || responseCode == HttpsURLConnection.HTTP_MOVED_PERM)) {
                Log.debug("network", String.format("Location:%s.", parser.getLocation()));
                // If the redirected request throws, the exception is printed and execution falls
                // through to return the redirect reply's own body.
                try {
                    return requestBytesWithURL(parser.getLocation(), null, "GET", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            int contentLength = parser.getContentLength();
            httpContentLength = parser.getContentLength();
            int start = bodyByte.length - contentLength;
            byte[] body = new byte[contentLength];
            for (int i = body.length - 1; i >= 0; i--) {
                body[i] = bodyByte[start + i];
            }

            return body;
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread().getId()), e);
            return null;
        }
    }

    /**
     * Native string POST: the constant comparison always yields 1. params is sent exactly as
     * given, without encoding and without the dev parameter, and the body is logged. A 301/302 is
     * followed through the four-argument requestStringWithURL, which does add the dev parameter.
     */
    public String requestPostStringWithURL(String url, String params,
                                           String clientCode) {

        if (url == null || (url.length() == 0)) {
            Log.warn("network",
                    String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }

        if (!isHttpsAddr(url) && !isHttpAddr(url)) {
            url = "http://" + url;
        }

        String dev = SystemConfiguration.getInstance().getGmVersion();
        String cookie = makeCookiesString((String) SettingCache.getInstance()
                .getGlobal("global_host"));
        int reqMethod = ("POST".equals("POST")) ? 1 : 0;
        Log.info("EasyConn", "++++++++++++++++++++++++" + params);
        Log.info("EasyConn", url);
        String bodyString = httpRquest(url, cookie, params, reqMethod,
                clientCode, dev);
        if (bodyString == null || bodyString.equals("")) {
            Log.warn("network", "httpRequest empty" + url);
            return null;
        }

        try {
            HttpResponseParser parser = new HttpResponseParser();
            String body = parser.parseBody(bodyString);
            int code = parser.getStatusCode();
            if (code != HttpsURLConnection.HTTP_OK
                    && (code == HttpsURLConnection.HTTP_MOVED_TEMP || code == HttpsURLConnection.HTTP_MOVED_PERM)) {
                Log.debug("network", String.format("Location:%s.",
                        parser.getLocation()));
                return requestStringWithURL(parser.getLocation(), null, "GET",
                        "");
            }

            return body;
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread()
                            .getId()), e);
            return null;
        }

    }

    /**
     * UTF-8 text wrapper over requestWithURL that defaults to POST; returns null when the byte
     * request did.
     */
    public String requestStringWithURL(String url, Map params)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        byte[] byteBody = requestWithURL(url, params, "POST");
        return (byteBody == null) ? null : new String(byteBody, "utf-8");
    }

    /**
     * Same as the two-argument wrapper but with a caller-chosen method.
     */
    public String requestStringWithURL(String url, Map params,
                                       String requestMethod) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        byte[] byteBody = requestWithURL(url, params, requestMethod);
        return (byteBody == null) ? null : new String(byteBody, "utf-8");
    }

    /**
     * String counterpart of the four-argument requestBytesWithURL. It uses the same scheme fixing,
     * dev parameter, form encoding and global_host cookies, while parseBody extracts the body
     * text. A null or empty native reply gives null, and non-redirect error statuses still return
     * the body.
     */
    @SuppressLint("NewApi")
    public String requestStringWithURL(String url, Map params,
                                       String requestMethod, String clientCode) {
        if (url == null || (url.length() == 0)) {
            Log.warn("network",
                    String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }

        String dev = SystemConfiguration.getInstance().getGmVersion();
        if (!isHttpsAddr(url) && !isHttpAddr(url)) {
            url = "http://" + url;
        }
        if (isAddDevParam) {
            url = addParam(url, "dev", (AppUtils.isTabletApp()) ? "android-tablet"
                    : "android-phone", (AppUtils.isChineseLocale()) ? "zh_CN" : "en_US");
        }
        int reqMethod = (requestMethod.equals("POST")) ? 1 : 0;

        String paramString = null;
        if (params != null) {
            paramString = makeStringBuilder(params).toString();
        } else {
            paramString = "";
        }
        String bodyString = httpRquest(url, makeCookiesString((String) SettingCache
                        .getInstance().getGlobal("global_host")), paramString, reqMethod, clientCode,
                dev);
        if (bodyString == null || bodyString.equals("")) {

            Log.warn("network", "HttpRequest is empty. Url:" + url);
            return null;
        }

        try {
            HttpResponseParser parser = new HttpResponseParser();
            String body = parser.parseBody(bodyString);

            int code = parser.getStatusCode();
            if (code != HttpsURLConnection.HTTP_OK && (code == HttpsURLConnection.HTTP_MOVED_TEMP || code == HttpsURLConnection.HTTP_MOVED_PERM)) {
                Log.debug("network", String.format("Location:%s.", parser.getLocation()));
                return requestStringWithURL(parser.getLocation(), null, "GET", "");
            }

            return body;
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread().getId()), e);
            return null;
        }
    }

    /**
     * String counterpart of the five-argument byte method: headerMap is flattened into the native
     * cookie argument, and params is sent raw. The reply bytes are decoded with the platform
     * default charset before parseBody.
     */
    @SuppressLint("NewApi")
    public String requestStringWithURL(String url, Map headerMap, String params, String requestMethod, String clientCode) {
        if (url == null || (url.length() == 0)) {
            Log.warn("network", String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }

        String dev = SystemConfiguration.getInstance().getGmVersion();

        int reqMethod = (requestMethod.equals("POST")) ? 1 : 0;
        StringBuilder paramString = new StringBuilder();


        paramString.append("");
        if (headerMap != null && !headerMap.isEmpty()) {
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) headerMap.entrySet()) {
                paramString.append(entry.getKey());//header的key
                paramString.append('=');
                paramString.append(entry.getValue()); //header的value
                paramString.append(';');
            }
            paramString.deleteCharAt(paramString.length() - 1);
        }

        if (params == null) {
            params = "";
        }

        byte[] bodyByte = null;
        bodyByte = httpRequestByte(url, paramString.toString(), params, reqMethod, clientCode, dev);

        // A null native reply becomes "", so both null and empty replies take the same early
        // return.
        String bodyString = bodyByte == null ? "" : new String(bodyByte);


        if (bodyString.equals("")) {
            Log.warn("network", "httpRequest empty" + url);
            return null;
        }

        try {
            HttpResponseParser parser = new HttpResponseParser();
            String body = parser.parseBody(bodyString);
            int code = parser.getStatusCode();
            if (code != HttpsURLConnection.HTTP_OK && (code == HttpsURLConnection.HTTP_MOVED_TEMP || code == HttpsURLConnection.HTTP_MOVED_PERM)) {
                Log.debug("network", String.format("Location:%s.", parser.getLocation()));
                return requestStringWithURL(parser.getLocation(), null, "GET", "");
            }
            return body;
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread().getId()), e);
            return null;
        }
    }

    /**
     * Convenience overload that sends params as a POST form body.
     */
    public byte[] requestWithURL(String url, Map params) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return requestWithURL(url, params, "POST");
    }

    /**
     * Main HttpURLConnection path. It applies headMap and cookies, sends GET params in the query
     * or POST params as a body, streams uploadFile, stores Set-Cookie on 200 and returns the body.
     * A 301/302 recurses with GET on the Location value, and other failures return null.
     */
    public byte[] requestWithURL(String url, Map params, String requestMethod)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = null;
        responseCode = -1;
        if ((url == null) || (url.length() == 0)) {
            Log.warn("network",
                    String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }

        String requestUrl = url;
        boolean isSSlLink = false;
        if (isHttpsAddr(url)) {
            isSSlLink = true;
        } else {
            if (!isHttpAddr(url)) {
                requestUrl = "http://" + url;
            }
        }

        if (isAddDevParam) {
            requestUrl = addParam(requestUrl, "dev", (AppUtils.isTabletApp()) ? "android-tablet"
                    : "android-phone", (AppUtils.isChineseLocale()) ? "zh_CN" : "en_US");
        }

        if (requestMethod.toUpperCase().equals("GET") && (params != null)) {
            String s = makeStringBuilder(params).toString();
            String separator = "?";
            if (requestUrl.contains("?")) {
                separator = "&";
            }
            if (s != null && s.length() > 0) {
                requestUrl = String.format("%s%s%s", requestUrl, separator, s);
            }
        }

        // Only the exact string "GET" disables output; the GET query check above upper-cases the
        // method.
        boolean doOutput = (!requestMethod.equals("GET"));

        connection = makeHttpConn(requestUrl, requestMethod, timeOut, doOutput,
                isUseCache, isSSlLink);
        if (connection == null) {
            Log.warn("network",
                    String.format("[%d]make http connection failed!", Thread.currentThread().getId()));
            return null;
        }

        // Headers and cookies must be set before connect(); after it, setRequestProperty would
        // throw.
        applyRequestHeader(connection);

        connection.connect();

        StringBuilder sb = null;
        if (requestMethod.toUpperCase().equals("POST") && (params != null)
                && (params.size() > 0)) {
            sb = makeStringBuilder(params);

            // send POST data request
            OutputStream os = connection.getOutputStream();
            os.write(sb.toString().getBytes("utf-8"));
            os.flush();
        }
        // Upload bytes go to the same output stream after any POST form body, so both end up
        // concatenated in one request body.
        if (uploadFile != null) {
            FileInputStream fileInputStream = null;
            OutputStream output = null;
            try {
                fileInputStream = new FileInputStream(uploadFile);
                output = connection.getOutputStream();
                int length = -1;
                byte[] buffer = new byte[BUFFER];
                while ((length = fileInputStream.read(buffer, 0, BUFFER)) != -1) {
                    output.write(buffer, 0, length);
                }
                output.flush();
            } catch (IOException e) {
                // Cleared before rethrowing so a failed upload is not resent by the next request
                // on this instance.
                uploadFile = null;
                throw e;
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
            }
            uploadFile = null;
        }

        // If reading the status fails, responseCode stays -1 and the method returns null below.
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread()
                            .getId()), e);
        }

        if (responseCode != HttpsURLConnection.HTTP_OK) {
            if (responseCode == HttpsURLConnection.HTTP_MOVED_TEMP || responseCode == HttpsURLConnection.HTTP_MOVED_PERM) {
                // A redirect with no Location header passes null to the recursive call, which hits
                // the empty-url check and returns null. The dev and language parameters are
                // appended again to the new URL when enabled.
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                return requestWithURL(location, null, "GET");
            }

            connection.disconnect();
            return null;
        }

        // Cookies are recorded only for 200 replies, before the body is read.
        readResponseHeader(connection);

        byte[] stream = null;
        InputStream is = null;
        try {
            is = connection.getInputStream();
            stream = readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.disconnect();

        return stream;
    }

    /**
     * Sends the bytes as a PUT body with a fixed Content-Type and "Connection: Close". It skips
     * headMap, cookies and the dev parameter. A non-200 status returns null with responseCode set;
     * if the status cannot be read, it is logged and the body read is still attempted.
     */
    public byte[] requestWithURL(String url, byte[] params)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = null;
        InputStream is = null;
        byte[] resultByte = null;
        responseCode = -1;
        if ((url == null) || (url.length() == 0)) {
            Log.warn("network",
                    String.format("[%d]url is empty.", Thread.currentThread().getId()));
            return null;
        }

        boolean isSSlLink = false;
        String requestUrl = url;
        if (isHttpsAddr(url)) {
            isSSlLink = true;
        } else {
            if (!isHttpAddr(url)) {
                requestUrl = "http://" + url;
            }
        }

        connection = makeHttpConn(requestUrl, "PUT", timeOut, true, isUseCache,
                isSSlLink);

        if (connection == null) {
            Log.warn("network",
                    String.format("[%d]make http connection failed!", Thread.currentThread()
                            .getId()));
            return null;
        }
        connection.setRequestProperty("Connection", "Close");
        connection.setRequestProperty("Content-Type", "application/x-apple-aspen-mdm; charset=UTF-8");
        connection.connect();
        OutputStream os = connection.getOutputStream();
        os.write(params);
        os.flush();
        try {
            responseCode = connection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
        } catch (IOException e) {
            Log.error("network",
                    String.format("[%d]fail to get Response Code", Thread.currentThread()
                            .getId()), e);
        }

        try {
            is = connection.getInputStream();
            resultByte = readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.disconnect();
        return resultByte;
    }

    /**
     * Controls whether the URL-based methods that call addParam append dev and language; it does
     * not affect request or the five-argument native methods.
     */
    public void setAddDevParam(boolean isAddDevParam) {
        this.isAddDevParam = isAddDevParam;
    }

    /**
     * Update-or-insert for an exact lower-case host and name. value must be non-null. The loop
     * does not break, so every duplicate with that name and host is updated, or removed when the
     * value is "deleted" in any case. A "deleted" value never creates a cookie.
     */
    public void setCookie(String url, String name, String value) {
        if ((url == null) || (name == null)) {
            return;
        }

        URL oURL = null;
        try {
            oURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        String hostDomain = oURL.getHost().toLowerCase();

        boolean isExist = false;
        Iterator iterator = cookieList.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = (Cookie) iterator.next();
            if (!cookie.getName().equals(name)
                    || !cookie.getDomain().equals(hostDomain)) {
                continue;
            } else {
                isExist = true;
            }

            if (value.toLowerCase().equals("deleted")) {
                // iterator.remove() is the only way to drop elements while iterating without
                // ConcurrentModificationException.
                iterator.remove();
            } else {
                cookie.setValue(value);
            }
        }

        if (!isExist) {
            if (value.toLowerCase().equals("deleted")) {
                return;
            }

            Cookie cookie = new Cookie(name, value);
            cookie.setDomain(hostDomain);
            addCookie(cookie);
        }
    }

    public void setDoOutput(boolean doOutPut) {
        isDoOutput = doOutPut;
    }

    /**
     * Native method implemented in the loaded library; it does not touch the static sDomainHost
     * field.
     */
    public native void setHostDomain(String sDomainHost);

    /**
     * Writes the static field shared by all instances; it takes effect only for instances
     * constructed afterwards, because the constructor copies it into headMap.
     */
    public void setHttpHostDomain(String sDomainHost) {
        HttpConnect.sDomainHost = sDomainHost;
    }

    /**
     * A non-null context replaces the per-connection TLS context that makeHttpConn otherwise
     * builds.
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Zero or negative values are ignored, keeping the previous timeout (30000 ms by default).
     */
    public void setTimeOut(int timeOut) {
        if (timeOut <= 0) {
            return;
        }
        this.timeOut = timeOut;
    }

    /**
     * Consumed by the next requestWithURL(String, Map, String) call, which clears it afterwards
     * whether the upload succeeds or fails.
     */
    public void setUploadFile(File file) {
        uploadFile = file;
    }

    /**
     * Passed to setUseCaches by the requestWithURL paths; request always disables caching.
     */
    public void setUseCache(boolean useCache) {
        isUseCache = useCache;
    }
}
