/*
 * Background GET that fetches an ad response and returns it as a Bundle. The URL is built from the
 * request bundle's spot id, app id and optional geo plus the advertising id. The request is tried
 * up to retryMaxCount times, carrying the User-Agent and any stored cookie for the ad domain. On
 * success the Set-Cookie values go into the shared WebView CookieManager, and the JSON body is
 * flattened into string entries. Failures are thrown out of doInBackground.
 */
package jp.quatevan.compass.smartphone.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatevan.compass.smartphone.sdk.android.toolbox.BaseAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CompassHttpAsyncTask extends BaseAsyncTask<Bundle, Void, Bundle> {

    public final static String HTTP_METHOD_GET = "GET";

    /**
     * Each attempt gets this many milliseconds to connect and again to read.
     */
    public final static int DEFAULT_TIMEOUT_MILLIS = 2500;
    public final static int DEFAULT_RETRY_MAX_COUNT = 3;

    public final static String REQUEST_BUNDLE_KEY_USER_AGENT = "userAgent";
    public final static String REQUEST_BUNDLE_KEY_SPOT_ID = "spotID";
    public final static String REQUEST_BUNDLE_KEY_WEB_VIEW_KEY = "webView";
    public final static String REQUEST_BUNDLE_KEY_GEO = "geo";
    public final static String REQUEST_BUNDLE_KEY_APP_ID = "appID";

    public final static String SET_COOKIE = "Set-Cookie";
    public final static String COOKIE = "Cookie";
    public final static String COOKIE_KEY_VALUE_SEPARATOR = "=";
    public final static String COOKIE_SEPARATOR = "; ";
    public final static String USER_AGENT = "User-Agent";
    public final static String OPTOUT = "optout";
    public final static String COMPASS_COOKIE_DOMAIN = ".send.quatevan.jp";
    public final static String COMPASS_COOKIE_TR_NAME = "TR";
    public final static String COMPASS_COOKIE_DOMAIN_NAME = "Domain";

    public int timeoutMillis;
    public int retryMaxCount;

    private void initialize(int timeoutMillis, int retryMaxCount) {
        this.timeoutMillis = timeoutMillis;
        this.retryMaxCount = retryMaxCount;
    }

    private HttpURLConnection createHttpURLConnection(URL url, String userAgent) throws IOException {
        // Connection作成
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // ヘッダーにUser-Agent追加
        connection.setRequestProperty(USER_AGENT, userAgent);

        // ヘッダーにクッキーを追加
        String cookie = getCookie();
        // Sends the Cookie header only when the CookieManager holds a non-empty cookie string for
        // the ad domain.
        if(!TextUtils.isEmpty(cookie)) {
            connection.setRequestProperty(COOKIE, cookie);
        }
        // リクエストメソッドに「GET」を設定、タイムアウトを設定
        // リダイレクトの自動追従を無効にする
        connection.setRequestMethod(HTTP_METHOD_GET);
        // Redirects are not followed, so a redirecting response is never chased to another
        // location.
        connection.setInstanceFollowRedirects(false);
        // タイムアウトを設定
        connection.setConnectTimeout(this.timeoutMillis);
        connection.setReadTimeout(this.timeoutMillis);

        return connection;
    }

    private URL createURL(Bundle request) throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
        // URL作成
        URL url;
        String spotID = request.getString(REQUEST_BUNDLE_KEY_SPOT_ID);
        String appID = request.getString(REQUEST_BUNDLE_KEY_APP_ID);
        String geo = request.getString(REQUEST_BUNDLE_KEY_GEO);
        // idfaを取得
        String idfa = getIdfa();

        String urlString;

        // An empty or absent geo selects the three-argument format without a location part.
        if (TextUtils.isEmpty(geo)) {
            urlString = getContext().getString(R.string.compass_format_request_url_no_geo, spotID, idfa, appID);
        } else {
            urlString = getContext().getString(R.string.compass_format_request_url, spotID, idfa, appID, geo);
        }

        url = new URL(urlString);

        return url;
    }

    private String getIdfa() throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
        AdvertisingIdClient.Info adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        // A blocking Play services call, which is acceptable because it runs in doInBackground.
        // When ad tracking is limited, the literal "optout" is sent instead of the id.
        return adInfo.isLimitAdTrackingEnabled() ? OPTOUT :  adInfo.getId();
    }

    private Map<String, String> cookieStringToMap(String cookies) {
        Map<String, String> map = new HashMap<>();
        // For example, "TR=abc; Domain=.example; HttpOnly; " gives three parts, and HttpOnly has
        // no "=" so it is dropped, leaving {TR=abc, Domain=.example}. A part with two "=" is
        // dropped too, and a repeated name keeps its last value.
        String[] splitedCookies = cookies.split(COOKIE_SEPARATOR);

        for (String splitedCookie : splitedCookies) {
            String[] pair = splitedCookie.split(COOKIE_KEY_VALUE_SEPARATOR);
            if(pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }

        return map;
    }

    private String getCookie() {
        return CookieManager.getInstance().getCookie(COMPASS_COOKIE_DOMAIN);
    }

    private void retainCookie(List<String> newCookies) {
        StringBuilder builder = new StringBuilder();
        if(newCookies == null) {
            return;
        }
        // Joins every Set-Cookie header value with "; " into one string, so the attributes of all
        // cookies mix into the single map built in setCookie.
        for (String cookie : newCookies) {
            builder.append(cookie).append(COOKIE_SEPARATOR);
        }
        setCookie(builder.toString());
    }

    private void setCookie(String newCookie) {
        CookieManager cManager = CookieManager.getInstance();

        Map<String, String> cookieMap = cookieStringToMap(newCookie);
        // Saves only when a Domain attribute and a TR cookie are both present, and then stores the
        // whole joined string under that Domain value.
        if(cookieMap.containsKey(COMPASS_COOKIE_DOMAIN_NAME) && cookieMap.containsKey(COMPASS_COOKIE_TR_NAME)) {
            cManager.setCookie(cookieMap.get(COMPASS_COOKIE_DOMAIN_NAME), newCookie);
        }
    }

    private String inputStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            // readLine strips line breaks, so a multi-line body is concatenated without separators
            // before JSON parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    private Bundle jsonStringToBundle(String json) throws JSONException {
        Bundle bundle = new Bundle();
        // JSONデコード
        JSONObject jsonField = new JSONObject(json);
        Iterator jsonFieldKeys = jsonField.keys();
        String key;
        while (jsonFieldKeys.hasNext()) {
            key = (String) jsonFieldKeys.next();
            // Copies only top-level keys; getString turns numbers, booleans and nested objects
            // into their text form.
            bundle.putString(key, jsonField.getString(key));
        }
        return bundle;
    }

    /**
     * An exception on this list still allows a retry, but never replaces an earlier failure as the
     * one finally thrown.
     */
    private List<Class> getThrowableWhiteList() {
        List<Class> list = new ArrayList<>();
        list.add(SocketTimeoutException.class);
        return list;
    }

    /**
     * An exception on this list stops the retries at once and is rethrown.
     */
    private List<Class> getThrowableBlackList() {
        List<Class> list = new ArrayList<>();
        list.add(UnknownHostException.class);
        return list;
    }

    public CompassHttpAsyncTask(Context context, Callback<Bundle> callback) {
        super(context, callback);
        initialize(DEFAULT_TIMEOUT_MILLIS, DEFAULT_RETRY_MAX_COUNT);
    }

    public CompassHttpAsyncTask(Context context, Callback<Bundle> callback, int timeoutMillis, int retryMaxCount) {
        super(context, callback);
        initialize(timeoutMillis, retryMaxCount);
    }

    // AsyncTaskにて外部アクセス処理
    @Override
    public Bundle doInBackground(Bundle request) throws Throwable {

        // 引数の取得
        String userAgent = request.getString(REQUEST_BUNDLE_KEY_USER_AGENT);
        URL url = createURL(request);

        HttpURLConnection connection = null;
        InputStream is = null;
        Map<String, List<String>> responseHeaders = null;

        // コンテンツ取得　retryMaxCountでリトライ回数を変更する
        Exception throwable = null;
        // 所定回数再試行する
        for (int i = 1; i <= retryMaxCount; i++) {
            try {
                connection = createHttpURLConnection(url, userAgent);
                connection.connect();
                // HTTPレスポンスヘッダの取得
                responseHeaders = connection.getHeaderFields();
                // InputStreamの取得
                is = connection.getInputStream();
            } catch (Exception e) {
                if (connection != null) {
                    // Closes the failed connection before the next attempt opens a fresh one.
                    connection.disconnect();
                }
                // ブラックリストの例外は再試行せずにそのまま投げる
                if (getThrowableBlackList().contains(e.getClass())) {
                    throw e;
                }
                // ホワイトリストの例外は、既に設定されている場合は上書きしない
                if (getThrowableWhiteList().contains(e.getClass()) && throwable != null) {
                    // do nothing
                } else {
                    throwable = e;
                }
                continue;
            }
            // Reaching here means this attempt succeeded, so earlier failures are discarded;
            // connection and is now belong to this attempt.
            throwable = null;
            break;
        }

        if (throwable != null) {
            throw throwable;
        }

        // Stores the cookies before the body is parsed, so they are kept even when the body is not
        // valid JSON.
        retainCookie(responseHeaders.get(SET_COOKIE));
        // responseの変換
        Bundle response;
        try {
            response = jsonStringToBundle(inputStreamToString(is));
        } finally {
            // Closes the connection whether parsing succeeds or throws.
            connection.disconnect();
        }

        // webViewKeyを保存する
        response.putString(REQUEST_BUNDLE_KEY_WEB_VIEW_KEY, request.getString(REQUEST_BUNDLE_KEY_WEB_VIEW_KEY));

        return response;
    }
}
