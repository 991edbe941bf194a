/*
 * Decides in the background how a media URL should be opened and delivers that decision to a
 * receiver on the UI thread. doInBackground classifies the URL with MediaUrlDispatcher and handles
 * the browser and official-GIF types directly. For other non-image types it asks the Instagram,
 * TwitPic, MobyTo and Vine extractors in turn, passing this task as their JsonLoader. A download
 * in the GIF path, or a cache miss in the loader, calls publishProgress, so the progress dialog
 * appears only when network work happens. onPostExecute closes the dialog and hands the receiver a
 * non-null MovieUrlWithType, substituting IMAGE when nothing was found.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import jp.quasatro.util.CacheFileUtil;
import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.Logger;
import jp.quasatro.util.ProgressAsyncTask;
import jp.quasatro.util.RegexUtil;
import jp.quasatro.util.StringResources;

public final class MediaUrlCheckTask extends ProgressAsyncTask<Void, Void, MovieUrlWithType> implements JsonLoader {

    /**
     * A weak reference does not keep the Context reachable while the task is pending; get()
     * returns null once it has been collected.
     */
    private final WeakReference<Context> mContextRef;
    private final String mUrl;
    private final MediaUrlCheckResultReceiver mCallback;
    /**
     * Set only by getOfficialGifMP4Url on the worker thread and forwarded in the result; it stays
     * null for every other URL type.
     */
    private String mMovieHtml;

    @Override
    public void showProgressDialog() {
        // Called from the worker thread; onProgressUpdate then shows the dialog on the UI thread.
        publishProgress();
    }

    private final MovieUrlWithType getMovieUrl_Blocking(Context context, String url) {
        // A missing URL or a collected Context short-circuits to an IMAGE result without
        // consulting the dispatcher.
        if (url == null || context == null) {
            return new MovieUrlWithType(MediaUrlType.IMAGE, null);
        }

        // -----------------------------------------------------------------------------------
        // URLタイプ別の処理
        MovieUrlWithType movieUrlWithType = null;
        final MediaUrlType mediaUrlType = MediaUrlDispatcher.getMediaUrlType_NonBlocking(url);
        switch (mediaUrlType) {
            // Browser types pass the original URL through unchanged.
            case MOVIE_INTERNAL_BROWSER:
            case EX_BROWSER:
                movieUrlWithType = new MovieUrlWithType(mediaUrlType, url);
                break;
            case OFFICIAL_OLD_GIF: {
                // mp4Url is null when the download or the source match fails, but the type is kept
                // either way.
                String mp4Url = getOfficialGifMP4Url(url);
                movieUrlWithType = new MovieUrlWithType(mediaUrlType, mp4Url);
                break;
            }
            // Leaves movieUrlWithType null, which onPostExecute turns into an IMAGE result.
            case IMAGE:
                break;

            default: {

                // -----------------------------------------------------------------------------------
                // 埋め込み動画URL抽出 クライアント分岐 ---------------------------------------------
                // -----------------------------------------------------------------------------------

                Logger.trace("[" + url + "]");

                // Order matters: the first extractor returning non-null wins. The Instagram
                // extractor returns null for URLs it does not support or cannot load, and a URL
                // that no extractor claims ends as null.
                List<MovieUrlExtractor> extractors = Arrays.asList(
                        (MovieUrlExtractor) InstagramDetector.INSTANCE,
                        (MovieUrlExtractor) TwitPicDetector.INSTANCE,
                        (MovieUrlExtractor) MobyToDetector.INSTANCE,
                        (MovieUrlExtractor) VineDetector.INSTANCE
                );

                for (MovieUrlExtractor extractor : extractors) {
                    MovieUrlWithType mut = extractor.getMovieUrl(url, context, this);
                    if (mut != null) {
                        return mut;
                    }
                }

            }
        }

        return movieUrlWithType;
    }

    private final String getOfficialGifMP4Url(String url) {
        showProgressDialog();

        Logger.debug("getOfficialGifMP4Url: start[" + url + "]");

        String html = StringResources.downloadString(url);
        if (html == null) {
            Logger.warn("getOfficialGifMP4Url: null");
            return null;
        }

        Logger.debug("getOfficialGifMP4Url: result length[" + html.length() + "]");
        if (DebugSettings.DEBUG) {
            CacheFileUtil.dumpDebugFile("official_gif.html", html, mContextRef.get());
        }
        this.mMovieHtml = html;

        // The src of the first source tag in the page is taken as the mp4 address, or null if
        // there is none.
        String mp4 = RegexUtil.extractFirstGroup("<source.*?src=\"(.*?)\"", html, null);
        Logger.debug("getOfficialGifMP4Url: mp4[" + mp4 + "]");

        return mp4;
    }

    @Override
    protected MovieUrlWithType doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        try {
            Context context = mContextRef.get();
            return getMovieUrl_Blocking(context, mUrl);
        } finally {
            // The elapsed time is logged even if classification throws.
            Logger.debugElapsed("getMovieUrl_Blocking: [{elapsed}ms]", start);
        }
    }

    @Override
    public String loadCacheFileOrDownload(String cacheFilename, String url) {
        Context context = mContextRef.get();
        if (context == null) {
            return null;
        }

        // A cache hit skips both the progress dialog and the network.
        String html = CacheFileUtil.loadCacheFile(cacheFilename, context);
        if (html != null) {
            Logger.debug("loadCacheFileOrDownload: found html cache file[" + cacheFilename + "]");
        } else {
            Logger.debug("loadCacheFileOrDownload: html cache file not found[" + cacheFilename + "]");
            showProgressDialog();

            // Nothing is cached on failure, so the next call for the same file retries the
            // download.
            html = StringResources.downloadString(url);
            if (html == null) {
                Logger.debug("loadCacheFileOrDownload: load error[" + url + "]");
                return null;
            } else {
                CacheFileUtil.saveCacheFile(cacheFilename, html, mContextRef.get());
                Logger.debug("loadCacheFileOrDownload: dump[" + cacheFilename + "]");
            }
        }

        return html;
    }

    @Override
    protected void onPostExecute(MovieUrlWithType movieUrlWithType1) {
        myCloseProgressDialog();

        MediaUrlCheckResult result = new MediaUrlCheckResult(mUrl, movieUrlWithType1 == null ? new MovieUrlWithType(MediaUrlType.IMAGE, null) : movieUrlWithType1, mMovieHtml);

        MediaUrlCheckResultReceiver callback = mCallback;
        // With no receiver, the result is dropped after the dialog closes.
        if (callback != null) {
            callback.onResult(result);
        }

        super.onPostExecute(movieUrlWithType1);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Context context = mContextRef.get();
        // No dialog is shown once the Context has been collected.
        if (context == null) {
            return;
        }
        myShowProgressDialog(context, "Loading...");
        super.onProgressUpdate(values);
    }

    public MediaUrlCheckTask(final Context context, String mUrl, MediaUrlCheckResultReceiver mCallback) {
        super();
        this.mUrl = mUrl;
        this.mCallback = mCallback;
        this.mContextRef = new WeakReference<>(context);
    }
}
