/*
 * Maps moby.to short links to media URLs by appending a size suffix: ":medium" or ":thumbnail" for
 * images, ":full" for the movie probe. getMovieUrl sends a blocking request for the ":full" URL
 * and uses the response's Content-Type to decide whether the link is a video or an image. The
 * class is stateless, so the single INSTANCE can be shared.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.OkHttp3Util;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class MobyToDetector implements ImageDetector, MovieUrlExtractor {

    public static final MobyToDetector INSTANCE = new MobyToDetector();

    @Override
    public boolean isSupportedUrl(String url) {
        return StringsKt.contains(url, "://moby.to/", false)
                && new Regex("^https?://moby.to/([0-9a-z]+)$").matches(url);
    }

    @Override
    public String toActualUrl(String url, boolean isLarge) {
        String matchString = StringUtil.extractMatchString("^https?://moby.to/([0-9a-z]+)$", url, null);
        if (matchString != null) {
            MyLog.d("getActualMediaUrl: moby.to");
            if (isLarge) {
                return url + ":medium";
            } else {
                return url + ":thumbnail";
            }
        }
        return null;
    }

    // ネットワークアクセスを伴うブロッキング処理
    @Override
    public MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader) {
        String matchString = StringUtil.extractMatchString("^https?://moby.to/([0-9a-z]+)$", url, null);
        if (matchString != null) {
            MyLog.d("getMovieUrl_Blocking: moby.to [" + url + "]");

            // The progress dialog is shown before the synchronous request, because call.execute()
            // blocks this thread until the server answers.
            jsonLoader.showProgressDialog();

            String videoUrl = url + ":full";
            try {
                final OkHttpClient httpClient = OkHttp3Util.getOkHttpClient();
                final Request request = new Request.Builder().url(videoUrl).get().build();
                final Call call = httpClient.newCall(request);
                final Response response = call.execute();
                String headerContentType = response.header("Content-Type");
                // Only the header is needed, so the response is closed right away without reading
                // its body.
                response.close();

                MyLog.d("getMovieUrl_Blocking: moby.to [" + url + "], [" + headerContentType + "]");

                // The match is case-insensitive: "Video/MP4" counts as video, while a missing
                // header or an "image/..." type falls through to IMAGE with a null URL.
                if (headerContentType != null && headerContentType.toLowerCase().startsWith("video/")) {
                    return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_BROWSER, videoUrl);
                } else {
                    // image
                    return new MovieUrlWithType(MediaUrlType.IMAGE, null);
                }
            } catch (Throwable e) {
                // Any failure, including an I/O error from execute(), is logged and reported as
                // null rather than thrown.
                MyLog.e(e);
                return null;
            }
        }
        return null;
    }
}
