/*
 * Accepts Gyazo short links whose path is only lowercase letters and digits and maps them to a PNG
 * on the i.gyazo.com image host; both methods use the same pattern, so toActualUrl works without
 * calling isSupportedUrl first.
 */
package com.fennoria.mediaurldispacher;

import i.f.b.g_2;
import i.j.f_2;
import i.j.s;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

public final class GyazoDetecor implements ImageDetector {
    public static final GyazoDetecor INSTANCE = new GyazoDetecor();

    @Override
    public boolean isSupportedUrl(String url) {
        g_2.b(url, "url");

        // 雑チェック
        if (!s.a((CharSequence)url, (CharSequence)"://gyazo.com/", false, 2, (Object)null)) {
            return false;
        }

        // イメージURL?
        // https://gyazo.com/a6cf54fbfbddc8d35665ba7174aaf9b0 ... shortlink
        // http://i.gyazo.com/ef5ffcd2cfb8e2c65391732322a6fd98.png ... large image
        if (new f_2("^https?://gyazo.com/([0-9a-z]+)$").a(url)) { // gif, png がついていない方
            // ショートリンクの場合
            return true;
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        g_2.b(url, "url");

        // イメージURL?
        // https://gyazo.com/a6cf54fbfbddc8d35665ba7174aaf9b0 ... shortlink
        // http://i.gyazo.com/ef5ffcd2cfb8e2c65391732322a6fd98.png ... large image
        String imgID = StringUtil.extractMatchString("^https?://gyazo.com/([0-9a-z]+)$", url, null);
        // The captured ID becomes the file name, so ID a6cf54fbfbddc8d35665ba7174aaf9b0 gives
        // a6cf54fbfbddc8d35665ba7174aaf9b0.png on i.gyazo.com, always as PNG and at one size,
        // since isLargeImage is ignored.
        if (imgID != null) {
            // ショートリンク
            //  https://gyazo.com/a6cf54fbfbddc8d35665ba7174aaf9b0

            MyLog.d("getActualMediaUrl: gyazo.com");
            return "https://i.gyazo.com/" + imgID + ".png";
        }

        return null;
    }
}
