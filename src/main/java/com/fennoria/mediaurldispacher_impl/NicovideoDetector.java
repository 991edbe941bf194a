package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;

public final class NicovideoDetector implements ImageDetector {
    private NicovideoDetector() {
    }

    public static final NicovideoDetector INSTANCE = new NicovideoDetector();

    /**
     * "https://www.nicovideo.jp/watch/smXXX" 形式に対応
     *
     * @return www.nicovideo.jp/watch ?
     */
    @Override
    public boolean isSupportedUrl(@androidx.annotation.NonNull String url) {

        // There is no substring pre-check here. Because matches() needs the whole string to match,
        // nothing may follow the digits; a query string fails.
        return new Regex("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)").matches(url);

    }

    /**
     * URLからniconico動画へのリンクを取得する
     *
     * @param originalUrl ニコニコ動画のURL
     * @return 変換後のURL
     */
    @Override
    @Nullable
    public String toActualUrl(@NonNull String originalUrl, boolean standardResolution) {
        // https://www.nicovideo.jp/watch/smXXX
        // http://nico.ms/smXXX
        String embedId = StringUtil.INSTANCE.extractMatchString(
                "^https?://www\\.nicovideo\\.jp/watch/sm(\\d+)", originalUrl, null);
        if (embedId == null) {
            embedId = StringUtil.INSTANCE.extractMatchString(
                    "^https?://nico\\.ms/sm(\\d+)", originalUrl, null);
        }

        // The embedId holds only the digits after sm. A digit string too long for a long makes
        // parseLong throw a NumberFormatException, which is not caught here.
        if (embedId != null) {
            MyLog.d("getActualMediaUrl: www.nicovideo.jp or nico.ms");

            // tn-skr の番号は embedId を 4 で割った余り + 1
            final long id = Long.parseLong(embedId);
            return "http://tn-skr" + (id % 4 + 1) + ".smilevideo.jp/smile?i=" + embedId;
        }

        return null;
    }
}
