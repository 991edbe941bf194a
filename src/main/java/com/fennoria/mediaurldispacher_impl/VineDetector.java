/*
 * Handles Vine post links in two ways. toActualUrl downloads the post page over https and returns
 * its og:image value as a thumbnail. getMovieUrl loads the page through the supplied JsonLoader,
 * using a cache file per URL, and returns the twitter:player:stream address for the internal
 * player. Both methods first check the same whole-URL pattern, and both try a double-quoted
 * attribute regex before an unquoted one. If the page loads but has no stream address, the movie
 * result falls back to the external browser type.
 */
package com.fennoria.mediaurldispacher_impl;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Vine
public final class VineDetector implements ImageDetector, MovieUrlExtractor {

    private VineDetector() {
    }

    public static final VineDetector INSTANCE = new VineDetector();

    @Override
    public boolean isSupportedUrl(@NotNull String url) {
        String pattern = "^https?://vine.co/v/([0-9a-zA-Z]+)$";
        // A substring test runs first, then the regex must match the entire URL: a
        // letters-and-digits ID after /v/ with nothing following.
        return StringsKt.contains(url, "://vine.co/", false) && (new Regex(pattern).matches(url));
    }

    @Override
    public String toActualUrl(@NotNull String url, boolean isLarge) {
        if (isSupportedUrl(url)) {
            // Vine の og:image からサムネイル画像をinlineで読み込む
            String urlReplaced = new Regex("http://").replace(url, "https://");
            String html = TkUtil.INSTANCE.downloadStringWithRedirect(urlReplaced);
            if (html != null) {
                // double quote 強制
                String imgUrl = StringUtil.INSTANCE.extractMatchString("property=\"og:image\".*?content=\"(.*?)\"", html, null);
                if (imgUrl == null) {
                    imgUrl = StringUtil.INSTANCE.extractMatchString("property=og:image.*?content=(.*?)>", html, null);
                }
                return imgUrl;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public MovieUrlWithType getMovieUrl(@NotNull String url, @NotNull Context context, @NotNull JsonLoader jsonLoader) {
        if (!isSupportedUrl(url)) {
            return null;
        }

        MyLog.d("getMovieUrl_Blocking: vine [" + url + "]");

        // check vine cache
        String cacheFile = "vine_cache_" + StringUtil.INSTANCE.md5(url) + ".html";
        String html = jsonLoader.loadCacheFileOrDownload(cacheFile, url);
        if (html != null) {
            // double quote 強制
            String videoUrl = StringUtil.INSTANCE.extractMatchString("<meta.*?property=\"twitter:player:stream\" content=\"(.*?)\"", html, null);
            if (videoUrl == null) {
                videoUrl = StringUtil.INSTANCE.extractMatchString("<meta.*?property=twitter:player:stream .*?content=(.*?)>", html, null);
            }

            MyLog.d("getMovieUrl_Blocking: vine, video url[" + videoUrl + "]");
            if (videoUrl != null) {
                return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl, null, 4, null);
            } else {
                // 標準ブラウザによるフォールバック
                return new MovieUrlWithType(MediaUrlType.EX_BROWSER, null, null, 4, null);
            }
        }
        // video url 取得失敗 -> null復帰
        return null;
    }
}
