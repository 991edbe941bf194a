/*
 * Handles vine.co video links of the form /v/ followed by an alphanumeric id. toActualUrl
 * downloads the page over https and takes its og:image meta value as the image URL. getMovieUrl
 * loads the page through the JsonLoader cache and pulls out the twitter:player:stream address so
 * the video plays in the internal player, falling back to an external browser when no stream
 * address is found.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringResources;
import jp.quasatro.util.WebBrowser;

public final class VineDetector implements ImageDetector, MovieUrlExtractor {
    public static final VineDetector INSTANCE = new VineDetector();

    private VineDetector() {}

    @Override
    public final boolean isSupportedUrl(String url) {
        // The cheap contains test runs first; the anchored pattern then requires the URL to end
        // right after the id, so a trailing query or slash is rejected.
        return url.contains("://vine.co/") && url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$");
    }

    @Override
    public final String toActualUrl(String url, boolean isLarge) {
        String result = null;
        if (isSupportedUrl(url)) {
            String html = WebBrowser.downloadString(url.replaceFirst("http://", "https://"));
            if (html != null) {
                String og = StringResources.findByRegex("property=\"og:image\".*?content=\"(.*?)\"", html, null);
                if (og != null) {
                    result = og;
                } else {
                    // The quoted attribute form is tried first; this pattern covers unquoted
                    // markup, taking everything after content= up to the next >.
                    String og2 = StringResources.findByRegex("property=og:image.*?content=(.*?)>", html, null);
                    if (og2 != null) {
                        result = og2;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final MovieUrlWithType getMovieUrl(String urlString, Context context, JsonLoader jsonLoader) {
        if (!isSupportedUrl(urlString)) {
            // vine以外のURL
            return null;
        }

        MyLog.debug("getMovieUrl_Blocking: vine [" + urlString + "]");

        // The page HTML is cached under a name hashed from the page URL, through the same loader
        // used for JSON.
        String filename = "vine_cache_" + StringResources.makeHash(urlString) + ".html";
        String html = jsonLoader.loadCacheFileOrDownload(filename, urlString);
        if (html == null) {
            // ダウンロードに失敗
            return null;
        }

        String videoUrl = StringResources.findByRegex("<meta.*?property=\"twitter:player:stream\" content=\"(.*?)\"", html, null);
        if (videoUrl == null) {
            // Same fallback as for og:image: the unquoted attribute form, captured up to the
            // closing >.
            videoUrl = StringResources.findByRegex("<meta.*?property=twitter:player:stream .*?content=(.*?)>", html, null);
        }
        MyLog.debug("getMovieUrl_Blocking: vine, video url[" + videoUrl + "]");

        // A missing stream address still returns a result, EX_BROWSER with no URL, whereas a
        // failed download returns null.
        if (videoUrl != null) {
            return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl);
        } else {
            // 取得できなかった
            return new MovieUrlWithType(MediaUrlType.EX_BROWSER, null);
        }
    }
}// property="twitter:player:stream" content="https:" 形式
