/*
 * Reaches into a twitter4a Twitter instance by reflection to get its AlternativeHttpClientImpl and
 * the OkHttpClient behind it, then exposes that client, its connection pool and a protocol summary
 * string. getOkHttpClient reuses the library's client when one can be reached and otherwise
 * creates a new one. The other helpers work on Status objects: recovering a quoted tweet's id,
 * expanding shortened URLs in the text, and building a status URL.
 */
package com.fennoria.core.util;

import android.content.Context;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.lang.reflect.Field;

import jp.quasatro.util.HttpClientFactory;
import jp.quasatro.util.Logger;
import jp.quasatro.util.RegexUtil;

import twitter4a.AlternativeHttpClientImpl;
import twitter4a.MediaEntity;
import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.URLEntity;
import twitter4a.User;

public class Twitter4AUtil {
    /**
     * The protocol label comes from static flags on AlternativeHttpClientImpl, with HTTP/2 winning
     * over SPDY when both are set. The text is logged at debug level and returned. If reflection
     * fails, the error is logged and the partial text is kept, for example "Protocol : HTTP/2.0("
     * with no closing part.
     */
    public static String dumpHttp2Info(Twitter twitter) {
        String msg;
        if (twitter4a.AlternativeHttpClientImpl.sPreferSpdy || twitter4a.AlternativeHttpClientImpl.sPreferHttp2) {
            if (twitter4a.AlternativeHttpClientImpl.sPreferHttp2) {
                msg = "Protocol : " + "HTTP/2.0" + "(";
            } else {
                msg = "Protocol : " + "SPDY" + "(";
            }
            try {
                AlternativeHttpClientImpl httpClient = getHttpClientImpl(twitter);
                ConnectionPool pool = getHttp2ConnectionPool(httpClient);
                if (pool != null) {
                    msg += "HTTP[" + pool.connectionCount() + "])";
                } else {
                    msg += "no connections yet)";
                }

                Protocol selectedProtocol = httpClient.getLastRequestProtocol();
                if (selectedProtocol != null) {
                    msg += "\nOkHttp-Selected-Protocol:[" + selectedProtocol + "]";
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            msg = "Protocol : " + "HTTP/1.1";
        }

        Logger.debug(msg);

        return msg;
    }

    private static ConnectionPool getHttp2ConnectionPool(AlternativeHttpClientImpl httpClient) {
        ConnectionPool ret = null;

        try {
            OkHttpClient client = getOkHttpClientFromAlternativeHttpClientImpl(httpClient);
            if (client != null) {
                ret = client.connectionPool();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return ret;
    }

    /**
     * Returns null rather than throwing when the field cannot be read or any later step fails.
     */
    public static ConnectionPool getHttp2ConnectionPool(Twitter twitter) {
        ConnectionPool ret = null;
        try {
            AlternativeHttpClientImpl httpClient = getHttpClientImpl(twitter);
            ret = getHttp2ConnectionPool(httpClient);
        } catch (Exception e) {
            Logger.error(e);
        }

        return ret;
    }

    /**
     * Reads the declared field "http" of twitter4a.TwitterBaseImpl, so this works only for an
     * instance of that class or a subclass. The checked reflection exceptions go to the caller,
     * and a field holding some other type throws ClassCastException.
     */
    public static AlternativeHttpClientImpl getHttpClientImpl(Twitter twitter) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = Class.forName("twitter4a.TwitterBaseImpl");
        Field fieldHttp = clazz.getDeclaredField("http");
        fieldHttp.setAccessible(true);
        return (AlternativeHttpClientImpl) fieldHttp.get(twitter);
    }

    /**
     * Prefers the client already held by the account's Twitter instance, so both share one
     * OkHttpClient and its connection pool. It falls back to a freshly created client when none is
     * found.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        OkHttpClient client = getOkHttpClientFromTwitter4A(context);
        if (client != null) {
            Logger.info("client from twitter4a");
        } else {
            Logger.info("in-app client");
            client = HttpClientFactory.createClient();
        }
        return client;
    }

    private static OkHttpClient getOkHttpClientFromAlternativeHttpClientImpl(AlternativeHttpClientImpl httpClient) {
        return httpClient.getOkHttpClient();
    }

    /**
     * twitter4a から OkHttpClient を取得する
     */
    private static OkHttpClient getOkHttpClientFromTwitter4A(Context context) {
        return getOkHttpClientFromTwitter4A(CoreBridge.getAccountUtilTwitterInstance(context));
    }

    /**
     * A null Twitter, or any failure while reaching the client, gives null with a warning logged
     * instead of an exception.
     */
    public static OkHttpClient getOkHttpClientFromTwitter4A(Twitter twitter) {
        OkHttpClient client = null;
        if (twitter != null) {
            try {
                AlternativeHttpClientImpl httpClient = getHttpClientImpl(twitter);
                client = getOkHttpClientFromAlternativeHttpClientImpl(httpClient);
            } catch (Exception e) {
                Logger.warn(e);
            }
        }
        return client;
    }

    public static long getQuoteTweetStatusId(Status status) {
        if (status.getQuotedStatusId() < 0) {
            // quoted_status_id_str が無い場合は URLEntity に含まれているものを参照する
            for (URLEntity entity : status.getURLEntities()) {
                String matchGroup = RegexUtil.matchGroup(
                        "https?://twitter.com/[^/]+/status/([0-9]+)$",
                        entity.getExpandedURL(), null
                );
                if (matchGroup != null) {
                    try {
                        return Long.parseLong(matchGroup);
                    } catch (NumberFormatException e) {
                        Logger.error(e);
                    }
                    // The first matching entity ends the search even when parsing fails, for
                    // example when the digits are too long for a long.
                    break;
                }
            }
            // -1 covers both cases: no entity matched, or the matched digits could not be parsed.
            return -1;
        } else {
            return status.getQuotedStatusId();
        }
    }

    /**
     * Each URL entity and then each media entity has every occurrence of its short URL in the text
     * swapped for its expanded URL.
     */
    public static String getStatusTextWithExpandedURLs(Status status) {
        String displayText = status.getText();
        for (URLEntity urlEntity : status.getURLEntities()) {
            displayText = displayText.replace(urlEntity.getURL(), urlEntity.getExpandedURL());
        }

        MediaEntity[] mediaEntities = status.getMediaEntities();
        for (MediaEntity mediaEntity : mediaEntities) {
            displayText = displayText.replace(mediaEntity.getURL(), mediaEntity.getExpandedURL());
        }

        return displayText;
    }

    public static String makeStatusUrl(final Status status, User user) {
        if (status == null || user == null) {
            return null;
        }

        return "https://twitter.com/" + user.getScreenName() + "/status/" + status.getId();
    }
}
