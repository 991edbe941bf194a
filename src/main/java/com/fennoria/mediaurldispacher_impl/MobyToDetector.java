/*
 * Handles moby.to short URLs in two ways. toActualUrl appends a size suffix without network
 * access. getMovieUrl sends a blocking HEAD request for the :full variant and reads its
 * Content-Type to tell video from image. In the dispatcher's type table this detector maps to
 * UNKNOWN, so such URLs are analysed asynchronously.
 */
package com.fennoria.mediaurldispacher_impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.OkHttp3Util;
import jp.quasatro.util.StringUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class MobyToDetector implements ImageDetector, MovieUrlExtractor {
    private MobyToDetector() {
    }

    public static final MobyToDetector INSTANCE = new MobyToDetector();

    /**
     * "http://moby.to/xxx" 形式に対応
     * @return moby.to ?
     */
    @Override
    public boolean isSupportedUrl(@NonNull String url) {
            return StringsKt.contains((CharSequence) url, (CharSequence) "://moby.to/", false) && new Regex("^https?://moby.to/([0-9a-z]+)$").matches(url);

        }

    /**
     * moby.to の URL を画像サイズ指定付きの URL に変更
     * @param originalUrl moby.to の URL
     * @return moby.to の thumbnail URL
     */
    @Override
    @Nullable
    public String toActualUrl(@NonNull String originalUrl, boolean standardResolution) {
        // A non-null id means the URL fully matches the same pattern as isSupportedUrl.
        final String id = StringUtil.INSTANCE.extractMatchString("^https?://moby.to/([0-9a-z]+)$", originalUrl, null);
        if (id != null) {
            MyLog.d("getActualMediaUrl: moby.to");

            return originalUrl + (standardResolution ? ":medium" : ":thumbnail");
        }
        return null;
    }

    /**
     * URLを取得する（moby の場合は content-type 取得を行う）
     * @param originalUrl moby のURL
     * @return 動画URLと種別、エラーの場合は null
     */
    @Override
    @Nullable
    public MovieUrlWithType getMovieUrl(@NonNull String originalUrl, @NonNull Context context,
                                        @NonNull JsonLoader jsonLoader) {
        // Non-moby URLs return null without showing the progress dialog or making a request.
        final String id = StringUtil.INSTANCE.extractMatchString("^https?://moby.to/([0-9a-z]+)$", originalUrl, null);
        if (id != null) {
            MyLog.d("getMovieUrl_Blocking: moby.to " + "[" + originalUrl + "]");

            // スレッドで実行させること
            jsonLoader.showProgressDialog();

            // content-type を調べるため HTTP のヘッダ情報を取得する
            final String fullUrl = originalUrl + ":full";
            // Any Throwable, whether a network failure or an Error, is logged and turned into
            // null, which callers see as an error, not as an image.
            try {
                final OkHttpClient client = OkHttp3Util.INSTANCE.getOkHttpClient();
                // A HEAD request fetches only the headers, which is all the type check needs.
                final Request request = new Request.Builder().url(fullUrl).head().build();
                final Response resp = client.newCall(request).execute();
                final String contentType = resp.header("Content-Type");
                // The response is closed at once, since only the header value is used after this
                // point.
                resp.close();

                MyLog.d("getMovieUrl_Blocking: moby.to " + "[" + originalUrl + "], [" + contentType + "]");
                if (contentType != null) {
                    // Lowercasing makes the prefix test case-insensitive: Video/MP4 becomes
                    // video/mp4, which gives MOVIE_INTERNAL_BROWSER with the :full URL.
                    String lcType = contentType.toLowerCase();
                    if (StringsKt.startsWith(lcType, "video/", false)) {
                        return new MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_BROWSER, fullUrl, null);
                    }
                }
                // A missing header or any non-video type gives IMAGE with a null movie URL. Null
                // results are kept for errors and unsupported URLs.
                return new MovieUrlWithType(MediaUrlType.IMAGE, null, null);

            } catch (Throwable e) {
                MyLog.e(e);
                return null;
            }
        }
        return null;
    }

}
