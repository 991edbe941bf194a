/*
 * Handles moby.to links whose id is lowercase letters and digits. It maps them to :medium or
 * :thumbnail image URLs. As a MovieUrlExtractor, it makes a blocking HTTP request for the :full
 * resource and reads its Content-Type header to decide between video and image. getMovieUrl
 * returns a MOVIE_INTERNAL_BROWSER result with the :full URL, an IMAGE result, or null when the
 * URL does not fit or the request throws.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import b.y;

import jp.quasatro.util.HttpClientHolder;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.RegexUtil;

import kotlin.g.e_2;

/**
 * moby.to 関連
 */
public final class MobyToDetector implements ImageDetector, MovieUrlExtractor {
    private MobyToDetector() {
    }

    @Override
    public boolean isSupportedUrl(String url) {

        if (kotlin.g.f.a((CharSequence) url, (CharSequence) "://moby.to/")) {
            if (new e_2("^https?://moby.to/([0-9a-z]+)$").a(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toActualUrl(String url, boolean useLarge) {

        //  http://moby.to/{id}
        {
            // toActualUrl tests the pattern itself instead of calling isSupportedUrl. The $ anchor
            // rejects anything after the id.
            String matched = RegexUtil.getMatched("^https?://moby.to/([0-9a-z]+)$", url, null);
            if (matched != null) {
                MyLog.debug("getActualMediaUrl: moby.to");
                if (useLarge) {
                    return url + ":medium";
                } else {
                    return url + ":thumbnail";
                }
            }
        }

        return null;
    }

    public static final MobyToDetector INSTANCE = new MobyToDetector();

    /**
     * 動画URLの取得
     */
    @Override
    public MovieUrlWithType getMovieUrl(String url, Context context, JsonLoader jsonLoader) {

        //  http://moby.to/{id}
        String matched = RegexUtil.getMatched("^https?://moby.to/([0-9a-z]+)$", url, null);
        if (matched != null) {

            MyLog.debug("getMovieUrl_Blocking: moby.to [" + url + "]");

            // The progress dialog is shown before the blocking request starts.
            jsonLoader.showProgressDialog();

            try {
                // 動画であれば video/mp4 など
                y req = new y.a_2()
                        .a(url + ":full")
                        .b()
                        .d();
                // This is a blocking network request, so it must run off the Android main thread.
                // Headers stay readable after the response is closed.
                String contentType = closed(HttpClientHolder.getClient().a(req).a()).a("Content-Type");
                MyLog.debug("getMovieUrl_Blocking: moby.to [" + url + "], [" + contentType + "]");
                // A missing header falls through to the image answer.
                if (contentType != null) {
                    // Lowercasing lets a header such as Video/MP4 count as video.
                    contentType = contentType.toLowerCase();
                    if (kotlin.g.f.a(contentType, "video/")) {
                        // Video content is played from the :full URL in the internal browser.
                        return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_BROWSER, url + ":full");
                    }
                }
                // 画像イメージ扱い
                return new MovieUrlWithType(MediaUrlType.IMAGE, null);

            } catch (Throwable e) {
                // Any Throwable, including a network failure, is logged and leads to null rather
                // than IMAGE, so callers can tell a failure apart from an image answer.
                MyLog.error(e);
            }
        }

        return null;
    }

    /**
     * Closes the response and returns the same object, so the header can be read in the same
     * expression. An IOException from close reaches the caller's catch.
     */
    private static <T extends Closeable> T closed(T response) throws IOException {
        response.close();
        return response;
    }
}
