/*
 * Builds twitter4a ConfigurationBuilder objects for OAuth from the access token, token secret and
 * consumer key kept in shared preferences. It also checks whether the stored consumer key is one
 * the app accepts. The one- and two-argument getTwitterConfigurationBuilder overloads read
 * preferences and delegate to the four-argument overload. That overload returns null whenever the
 * token or secret is missing, and callers read null as an unusable setup.
 */
package com.fennoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.CF;
import com.fennoria.core.util.PrefUtil;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quasatro.a.h;

import twitter4a.conf.ConfigurationBuilder;

public class OAuthUtil {

    public static String getCurrentConsumerKey() {
        return "YOUR_TWITTER_CONSUMER_KEY";
    }

    public static void setOAuthConsumerKeySecret(ConfigurationBuilder cb) {
        String consumerKey = getCurrentConsumerKey();
        cb.setOAuthConsumerKey(consumerKey);
        cb.setOAuthConsumerSecret(CF.getConsumerSecret(consumerKey));
    }

    /**
     * The accepted keys are those in CF.ALL_TWITTER_CONSUMER_KEY plus the TemporaryConsumerKey
     * when one is stored. A missing preferences object or stored key returns false.
     */
    public static boolean isValidConsumerKey(final Context context) {
        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
        if (pref != null) {
            // 旧トークンがある場合は使用するCKに含みチェックする
            String consumerKey = pref.getString("TwitterConsumerKey", null);
            if (consumerKey != null) {
                // A fresh ArrayList is needed because Arrays.asList gives a fixed-size list that
                // cannot take the temporary key.
                ArrayList<String> listCk = new ArrayList<>(Arrays.asList(CF.ALL_TWITTER_CONSUMER_KEY));
                String tempConsumerKey = pref.getString("TemporaryConsumerKey", null);
                if (tempConsumerKey != null) {
                    listCk.add(tempConsumerKey);
                }
                return listCk.contains(consumerKey);
            }
        }
        return false;
    }

    public static String getCurrentToken(Context context) {
        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
        if (pref != null) {
            return pref.getString("TwitterToken", null);
        }
        return null;
    }

    /**
     * @return nullの場合は設定無効
     */
    public static ConfigurationBuilder getTwitterConfigurationBuilder(Context context) {
        return getTwitterConfigurationBuilder(context, PrefUtil.getSharedPreferences(context));
    }

    public static ConfigurationBuilder
    getTwitterConfigurationBuilder(Context context, SharedPreferences prefs) {
        // SharedPreferenceからトークンを取得し、使えそうかチェック
        if (prefs == null) {
            h.d("getTwitterConfigurationBuilder: pref is null");
            return null;
        }

        // 認証情報から config を作成する
        String token = prefs.getString("TwitterToken", null);
        String tokenSecret = prefs.getString("TwitterTokenSecret", null);
        String consumerKey = prefs.getString("TwitterConsumerKey", null);

        return getTwitterConfigurationBuilder(context, token, tokenSecret, consumerKey);
    }

    public static ConfigurationBuilder
    getTwitterConfigurationBuilder(Context context, String token, String tokenSecret, String consumerKey) {

        // Both the token and its secret are required. Either one being absent makes the whole
        // configuration unusable.
        if (token == null) {
            h.d("getTwitterConfigurationBuilder: OAuthToken is null");
            return null;
        }

        if (tokenSecret == null) {
            h.d("getTwitterConfigurationBuilder: OAuthTokenSecret is null");
            return null;
        }

        ConfigurationBuilder ret = new ConfigurationBuilder();

        // A null stored key falls back to getCurrentConsumerKey. The secret call below receives
        // this final key, so the key and secret set on the builder come from the same value.
        if (consumerKey == null) {
            consumerKey = OAuthUtil.getCurrentConsumerKey();
        }
        ret.setOAuthConsumerKey(consumerKey);
        ret.setOAuthConsumerSecret(CF.getConsumerSecret(consumerKey));

        ret.setOAuthAccessToken(token);
        ret.setOAuthAccessTokenSecret(tokenSecret);

        // ユーザ情報のJSONデータの取得
        ret.setJSONStoreEnabled(true);

        // Alt Text サポートの有効化
        ret.setIncludeExtAltTextEnabled(true);

        // extended_tweet 対応
        ret.setTweetModeExtended(true);

        return ret;
    }

}
