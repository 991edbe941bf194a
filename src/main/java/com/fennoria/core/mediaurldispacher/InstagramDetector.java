/*
 * Handles Instagram post links both as an image source and as a movie source. toActualUrl derives
 * an image address purely by rewriting the URL. getMovieUrl fetches the post page through the
 * supplied JsonLoader and prefers an og:video meta tag, otherwise falling back to image addresses
 * parsed from the page's embedded _sharedData JSON. Both public conversions accept only URLs
 * passing isSupportedUrl and return null for any other.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.Logger;
import jp.quasatro.util.RegexUtil;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class InstagramDetector implements ImageDetector, MovieUrlExtractor {
    public static final InstagramDetector INSTANCE = new InstagramDetector();

    @Override
    final public boolean isSupportedUrl(String url) {
        // Plain substring checks on three host forms followed by /p/, so extra path segments or a
        // query after the post code still pass.
        return StringsKt.contains((CharSequence) url, (CharSequence) "://www.instagram.com/p/", false)
                || StringsKt.contains((CharSequence) url, (CharSequence) "://instagram.com/p/", false)
                || StringsKt.contains((CharSequence) url, (CharSequence) "://instagr.am/p/", false);
    }

    @Override
    final public String toActualUrl(String originalUrl, boolean large) {
        String retUrl = null;
        if (isSupportedUrl(originalUrl)) {
            Logger.debug("getActualMediaUrl: instagram");
            Uri.Builder b = Uri.parse(originalUrl).buildUpon();
            if (large) {
                b = b.appendPath("media").appendQueryParameter("size", "l");
            } else {
                b = b.appendPath("media").appendQueryParameter("size", "t");
            }
            retUrl = b.build().toString();
        }
        return retUrl;
    }

    @Override
    public MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader) {
        MovieUrlWithType movieUrlWithType = null;
        if (isSupportedUrl(url)) {
            Logger.trace("[" + url + "]");
            // The URL-derived cache key lets the loader reuse an earlier download of the same
            // post. When the loader returns null this method returns null, and MediaUrlCheckTask
            // moves on to its next extractor.
            String urlCacheFileName = "instagram_cache_" + RegexUtil.toCacheKey(url) + ".html";
            String html = jsonLoader.loadCacheFileOrDownload(urlCacheFileName, url);
            if (html != null) {
                // video url を探す
                final String videoUrl = RegexUtil.extractFirstGroup("<meta.*?property=\"og:video\" content=\"(.*?)\"", html, null);
                Logger.trace("video url[" + videoUrl + "]");
                if (videoUrl != null) {
                    // 動画URLあり -> MOVIE_INTERNAL_PLAYER で開く
                    movieUrlWithType = new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl);

                } else {
                    // imageUrls may be null, so an IMAGE result can carry no addresses at all.
                    String[] imageUrls = extractImageUrls(html);
                    movieUrlWithType = new MovieUrlWithType(MediaUrlType.IMAGE, null).setImageUrls(imageUrls);
                }
            }
        }
        return movieUrlWithType;
    }

    private InstagramDetector() {
    }

    private String[] extractImageUrls(String html) {
        String[] imageUrls = null;
        // The lazy match stops at the first "};" in the page, so the captured object ends there.
        final String json = RegexUtil.extractFirstGroup("window._sharedData = (\\{.*?\\});", html, null);
        if (json != null) {
            try {
                JSONObject j = new JSONObject(json);
                // Any missing key or wrong type along this path throws JSONException, as does
                // malformed JSON. The exception is logged and the result stays null rather than
                // becoming an empty array.
                JSONArray jEdges = j.getJSONObject("entry_data")
                        .getJSONArray("PostPage")
                        .getJSONObject(0)
                        .getJSONObject("graphql")
                        .getJSONObject("shortcode_media")
                        .getJSONObject("edge_sidecar_to_children")
                        .getJSONArray("edges");
                List<String> list = new ArrayList<String>();
                Logger.trace(" found edges:" + jEdges.length());
                for (int i = 0; i < jEdges.length(); ++i) {
                    JSONObject jEdgeNode = jEdges.getJSONObject(i).getJSONObject("node");
                    String displayUrl = jEdgeNode.getString("display_url");
                    Logger.trace(" edge[" + i + "]=[" + displayUrl + "]");
                    list.add(displayUrl);
                }
                imageUrls = list.toArray(new String[]{});
            } catch (JSONException e) {
                Logger.debugException("json parse error", e);
            }
        }
        return imageUrls;
    }
}
