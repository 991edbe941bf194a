/*
 * Decides whether ads are shown. They are hidden while the Subscribed preference is true, for 165
 * hours after AdHideStartDate and for 69 hours after AdHideByVideoStartDate, and shown otherwise.
 */
package com.fennoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.a.a.a.a.g;
import com.fennoria.core.util.PrefUtil;

import jp.quasatro.a.h;

public class TPFreeUtil {

    public static boolean isEnableAd(Context context) {
        // 定期購読チェック
        SharedPreferences prefs = PrefUtil.getSharedPreferences(context);

        // 定期購読中なら非表示
        boolean subscribed = prefs.getBoolean("Subscribed", false);
        h.a("isEnabledAd: subscribed["+subscribed+"]");
        if (subscribed) {
            h.b("hide ad by subscription");
            return false;
        }

        // つぶやき・リストアクセスによる広告非表示チェック
        long startTime = prefs.getLong("AdHideStartDate", 0);
        long nowTime = System.currentTimeMillis();
        long elapsedMsec = nowTime - startTime;
        h.a("isEnabledAd: ad hide elapsed sec:" + (int)(elapsedMsec / 1000));
        // 165 h is 594,000,000 ms, which fits in an int before widening to long. A start 100 hours
        // ago still hides ads, while one 170 hours ago does not.
        if (startTime + 165 * 60 * 60 * 1000 > nowTime) {
            h.b("hide ad by tweet");
            return false;
        }

        // 広告削除動画による非表示チェック
        startTime = prefs.getLong("AdHideByVideoStartDate", 0);
        nowTime = System.currentTimeMillis();
        elapsedMsec = nowTime - startTime;
        h.a("isEnabledAd: ad hide by video elapsed sec:" + (int)(elapsedMsec / 1000));
        // 69 h is 248,400,000 ms. A video reward 70 hours old no longer hides ads.
        if (startTime + 69 * 60 * 60 * 1000 > nowTime) {
            h.b("hide ad by video reward");
            return false;
        }

        return true;
    }

    public static boolean verifyDeveloperPayload(g p) {
        return p != null;
    }

}
