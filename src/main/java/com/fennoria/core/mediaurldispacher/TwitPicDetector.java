/*
 * Handles twitpic.com links as a singleton that maps a page URL to a direct image URL and also
 * decides whether the media is an animated GIF or a still image. toActualUrl builds the show/full
 * or show/thumb address from the id in the URL. getMovieUrl first looks for an already cached
 * local copy of that thumbnail and inspects it. It falls back to the JSON media API, fetched
 * through the supplied JsonLoader, only when no cached file is found.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;

import com.fennoria.shared_core.util.TPImageUtil;

import java.io.File;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringResources;
import jp.quasatro.util.WebBrowser;

import org.json.JSONException;
import org.json.JSONObject;

public final class TwitPicDetector implements ImageDetector, MovieUrlExtractor {
    public static final TwitPicDetector INSTANCE = new TwitPicDetector();

    private TwitPicDetector() {}

    @Override
    public final boolean isSupportedUrl(String url) {
        return url.contains("://twitpic.com/");
    }

    @Override
    public final String toActualUrl(String url, boolean isLarge) {
        String matchString = StringResources.findByRegex("^http://twitpic.com/([0-9a-zA-Z]+)", url, null);
        String result = null;
        if (matchString != null) {
            MyLog.debug("getActualMediaUrl: twitpic.com");
            result = isLarge ? "http://twitpic.com/show/full/" + matchString : "http://twitpic.com/show/thumb/" + matchString;
        }
        return result;
    }

    @Override
    public final MovieUrlWithType getMovieUrl(String urlString, Context context, JsonLoader jsonLoader) {
        String urlId = StringResources.findByRegex("^http://twitpic.com/([0-9a-zA-Z]+)", urlString, null);
        String urlIdTitle = null;
        if (urlId != null) {
            urlIdTitle = urlId;
        }
        if (urlIdTitle == null) {
            // twitpic以外のURL
            return null;
        }

        MyLog.debug("getMovieUrl_Blocking: twitpic.com [" + urlString + "]");

        // ローカルキャッシュチェック
        String url = MediaUrlDispatcher.getActualMediaUrl(urlString, false);
        // The cache path is requested for the thumbnail URL (isLarge false) with the extra
        // argument 999; only when the returned path ends in those three digits is that suffix cut
        // off to get the base name of the cached file.
        String path = TPImageUtil.getLocalImageCacheFilePath(context, url, 999);
        if (path != null && path.endsWith("999")) {
            String filePath = path.substring(0, path.length() - 3);
            MyLog.debug("getMovieUrl_Blocking: url[" + urlString + "], path[" + filePath + "]");

            // try exists local files
            File baseFile = new File(filePath);
            // Any file in the same directory whose name is the base name followed by at least one
            // more character counts as a cached copy; only the first entry listed is inspected,
            // and an empty listing falls through to the API lookup.
            File[] files = new File(baseFile.getParent()).listFiles(WebBrowser.createRegexFileFilter(baseFile.getName() + ".+"));
            if (files.length != 0) {
                File file = files[0];
                boolean isGif = TPImageUtil.isAnimationGifFile(file);
                MyLog.debug("getMovieUrl_Blocking: url[" + urlString + "], file[" + file.getAbsolutePath() + "], isGif[" + isGif + "]");
                if (isGif) {
                    // GIFアニメ
                    return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_BROWSER, "http://twitpic.com/show/full/" + urlIdTitle);
                } else {
                    // 静止画
                    return new MovieUrlWithType(MediaUrlType.IMAGE, null);
                }
            }
        }

        // api にアクセスしてみる
        String apiUrl = "http://api.twitpic.com/2/media/show.json?id=" + urlIdTitle;
        // The cache file name comes from a hash of the API URL, so each id gets its own cached
        // JSON and repeat calls can be answered from that file by the loader.
        String cacheFileName = "twitpic_show_" + StringResources.makeHash(apiUrl) + ".json";

        String json = jsonLoader.loadCacheFileOrDownload(cacheFileName, apiUrl);
        // Null means neither the cache nor the download produced text, and the caller gets null
        // rather than a guessed type.
        if (json == null) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);

            // Only a type field equal to gif selects the in-app browser on the full-size page; a
            // missing type gives an empty string from optString and is treated as a still image.
            if ("gif".equals(obj.optString("type"))) {
                return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_BROWSER, "http://twitpic.com/show/full/" + urlIdTitle);
            } else {
                return new MovieUrlWithType(MediaUrlType.IMAGE, null);
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and ends at the final null return.
            MyLog.printStackTrace(e);
        }

        return null;
    }
}
