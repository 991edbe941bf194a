/*
 * Handles vine.co/v/<id> pages by scraping their HTML meta tags. toActualUrl downloads the page
 * over HTTPS and reads og:image for a still image. getMovieUrl loads the page through the
 * JsonLoader's cache and reads twitter:player:stream for the video. Both paths first try the
 * quoted form of each attribute and then fall back to the unquoted form.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class VineDetector implements ImageDetector, MovieUrlExtractor {

    public static final VineDetector INSTANCE = new VineDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        // Vine対応
        return StringsKt.contains(url, "://vine.co/", false)
                && new Regex("^https?://vine.co/v/([0-9a-zA-Z]+)$").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLargeImage) {
        // Vine対応
        if (isSupportedUrl(url)) {
            String httpsOrForceSsl = new Regex("http://").replace(url, "https://");
            String content = TkUtil.downloadStringWithRedirect(httpsOrForceSsl);
            if (content != null) {
                // <meta property="og:image" content="image url">
                String matchString = StringUtil.extractMatchString("property=\"og:image\".*?content=\"(.*?)\"", content, null);
                // The second pattern handles unquoted attributes and captures everything up to the
                // closing ">".
                if (matchString == null) {
                    // 引用符なしの形式
                    matchString = StringUtil.extractMatchString("property=og:image.*?content=(.*?)>", content, null);
                }
                if (matchString != null) {
                    return matchString;
                }
            }

            return null;

        }
        return null;
    }

    // キャッシュまたはダウンロードを伴うブロッキング処理
    @Override
    public MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader) {
        if (!isSupportedUrl(url)) {
            return null;
        }

        MyLog.d("getMovieUrl_Blocking: vine [" + url + "]");
        // The cache file name is derived from the MD5 of the original URL, so each distinct URL
        // gets its own cache entry. Unlike toActualUrl, this uses the URL as given, without
        // forcing https.
        String content = jsonLoader.loadCacheFileOrDownload("vine_cache_" + StringUtil.md5(url) + ".html", url);
        if (content != null) {
            // <meta property="twitter:image" content="url">
            // <meta property="twitter:player" content="url">
            // <meta property="twitter:player:stream" content="url">
            String videoUrl = StringUtil.extractMatchString("<meta.*?property=\"twitter:player:stream\" content=\"(.*?)\"", content, null);
            if (videoUrl == null) {
                videoUrl = StringUtil.extractMatchString("<meta.*?property=twitter:player:stream .*?content=(.*?)>", content, null);
            }
            MyLog.d("getMovieUrl_Blocking: vine, video url[" + videoUrl + "]");
            // A page that loads but has no stream tag still returns a result, EX_BROWSER with a
            // null URL, so that the caller can fall back to an external browser; only a null page
            // load returns null.
            if (videoUrl != null) {
                return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl);
            } else {
                return new MovieUrlWithType(MediaUrlType.EX_BROWSER, null);
            }
        }
        return null;
    }
}
