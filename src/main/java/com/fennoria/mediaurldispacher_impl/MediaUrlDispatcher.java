/*
 * Classifies tweet URLs and resolves them to media. Two ordered tables drive this: mImageDetectors
 * serves isMediaUrl and getActualMediaUrl, and mMediaUrlTypeDetectors serves
 * getMediaUrlType_NonBlocking. getMediaUrls merges MediaEntity and URLEntity URLs into one
 * deduplicated list, and getMediaEntityIfAnimatedGifOrVideo later finds the animated entity again
 * by rebuilding the same URL through getTwitterMediaURLOrHttps. startMediaUrlCheckTask answers
 * simple types at once through the callback and passes the rest to MediaUrlCheckTask.
 */
package com.fennoria.mediaurldispacher_impl;

import android.content.Context;

import androidx.annotation.Nullable;

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherConfig;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

import kotlin.Pair;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

/**
 * 指定した URL がどんなメディアかを調べるクラス
 *
 * ```
 * MediaUrlDispatcher.INSTANCE.startMediaUrlCheckTask(context, url, new MediaUrlCheckResultReceiver() {
 *     public void onResult(MediaUrlCheckResult result) {
 *         ...
 *     }
 * })
 * ```
 */
public final class MediaUrlDispatcher {
    private MediaUrlDispatcher() {
    }

    /**
     * The single instance holds only the two detector tables, which are filled once and never
     * changed.
     */
    public static final MediaUrlDispatcher INSTANCE = new MediaUrlDispatcher();

    /**
     * Twitter4Jで取得した画像URLのリストを返す。
     *
     * <p>MediaEntityの拡張画像URLと、URLEntityが画像URLの場合も含む。
     * なお、MediaUrlWithEntity の MediaEntity は MediaEntity 形式の
     * アニメーションGIFや動画へのアクセスに必要となるが、URLEntity 形式の場合は null となる。
     * (URLEntity 形式では、アニメーションGIF・動画の有無を判定できないため)
     *
     * <p>ここで取得した MediaEntity を
     * {@link #getMediaEntityIfAnimatedGifOrVideo(String, MediaEntity[])} に渡せば
     * アニメーションGIF・動画を再生できる。
     */
    @Nullable
    private ArrayList<MediaUrlWithEntity> getMediaUrlsOrNull(EntitySupport status) {
        // A null status gives null here, which getMediaUrls converts into an empty list.
        if (status == null) {
            return null;
        }

        final MediaEntity[] mediaEntities = status.getMediaEntities();
        final URLEntity[] urlStatus = status.getURLEntities();
        // This early exit covers only a status with no entities. One whose URL entities are all
        // non-media still returns an empty list, not null.
        if (mediaEntities.length + urlStatus.length == 0) {
            return null;
        }

        ArrayList<MediaUrlWithEntity> result = new ArrayList<MediaUrlWithEntity>();
        // The set is shared by both loops. A URL already taken from a MediaEntity is not added
        // again from a URLEntity, so the entry that keeps its MediaEntity wins.
        HashSet<String> addedUrls = new HashSet<String>();

        // MediaEntityからの画像URL
        for (MediaEntity e : mediaEntities) {
            // This must be the same builder used in getMediaEntityIfAnimatedGifOrVideo, or the
            // later lookup by URL would not match.
            final String url = getTwitterMediaURLOrHttps(e);
            if (!addedUrls.contains(url)) {
                result.add(new MediaUrlWithEntity(url, e));
                addedUrls.add(url);
            }
        }

        // URLEntityからの画像URL
        for (URLEntity e : urlStatus) {
            final String url = e.getExpandedURL();
            // isMediaUrl runs every image detector's isSupportedUrl on the expanded URL, without
            // network access.
            if (isMediaUrl(url) && !addedUrls.contains(url)) {
                result.add(new MediaUrlWithEntity(url, null));
                addedUrls.add(url);
            }

            // Twitter GIF image URLs are added even when no image detector claims them. When both
            // checks pass, the set stops a second entry.
            if (TkUtil.INSTANCE.isTwitterGifImageUrl(url)) {
                if (!addedUrls.contains(url)) {
                    result.add(new MediaUrlWithEntity(url, null));
                    addedUrls.add(url);
                }
            }
        }

        return result;
    }

    /**
     * アニメーションGIF・動画か
     */
    private boolean isAnimatedGifOrVideo(MediaEntity e) {
        // The type strings are compared exactly, so any other type, or a null type, gives false.
        return "animated_gif".equals(e.getType()) || "video".equals(e.getType());
    }

    /**
     * getActualMediaUrl takes the first non-null conversion in this order, and isMediaUrl accepts
     * a URL if any entry supports it. Adding or moving a detector here changes both.
     * RawGifDetector and TwitterGifImageDetector are used only in the type table.
     */
    private ImageDetector[] mImageDetectors = new ImageDetector[] {
        OfficialTwitterImageDetector.INSTANCE,
        InstagramDetector.INSTANCE,
        TwitPicDetector.INSTANCE,
        MobyToDetector.INSTANCE,
        PhotozouDetector.INSTANCE,
        GyazoDetecor.INSTANCE,
        YfrogDetector.INSTANCE,
        DropboxDetector.INSTANCE,
        VineDetector.INSTANCE,
        MiilMeDetector.INSTANCE,
        MovapicDetector.INSTANCE,
        OwlyDetector.INSTANCE,
        ImgurDetector.INSTANCE,
        YoutubeDetector.INSTANCE,
        NicovideoDetector.INSTANCE,
        RawImageDetector.INSTANCE,
    };

    /**
     * Twitter上のコンテンツ実画像サイズのURLに変換する。URL指定がnullや無効の場合はnullを返す。
     */
    public String getActualMediaUrl(final String originalUrl, boolean isStandardResolution) {
        // A null URL returns before logging, and no detector receives it.
        if (originalUrl == null) {
            return null;
        }

        MyLog.d("getActualMediaUrl[" + originalUrl + "]");

        // toActualUrl is called directly, without a prior isSupportedUrl, so each detector must
        // return null for foreign URLs itself. Detectors later in the list run only when every
        // earlier one returned null.
        for (ImageDetector imageDetector : mImageDetectors) {
            final String resultUrl = imageDetector.toActualUrl(originalUrl, isStandardResolution);
            if (resultUrl != null) {
                return resultUrl;
            }
        }

        return null;
    }

    /**
     * Twitter4Jで取得したMediaEntity配列からアニメーションGIFあるいは動画のURLに対応したMediaEntityを返す。
     */
    public MediaEntity getMediaEntityIfAnimatedGifOrVideo(String url, MediaEntity[] mediaEntities) {
        // Either argument being null gives null rather than an exception.
        if (url == null || mediaEntities == null) {
            return null;
        }

        for (MediaEntity e : mediaEntities) {
            // Both conditions are needed: an entity whose URL matches but whose type is neither
            // animated_gif nor video is skipped.
            if (url.equals(getTwitterMediaURLOrHttps(e))
                    && isAnimatedGifOrVideo(e)) {
                return e;
            }
        }
        return null;
    }

    // URL 種別の判定に使う検出器と、対応する種別の組（先頭から順に判定する）
    private Pair<ImageDetector, MediaUrlType>[] mMediaUrlTypeDetectors = new Pair[] {
            new Pair<ImageDetector, MediaUrlType>(VineDetector.INSTANCE, MediaUrlType.MOVIE_INTERNAL_PLAYER),
            new Pair<ImageDetector, MediaUrlType>(YoutubeDetector.INSTANCE, MediaUrlType.EX_BROWSER),
            new Pair<ImageDetector, MediaUrlType>(NicovideoDetector.INSTANCE, MediaUrlType.EX_BROWSER),
            new Pair<ImageDetector, MediaUrlType>(RawGifDetector.INSTANCE, MediaUrlType.MOVIE_INTERNAL_BROWSER),
            new Pair<ImageDetector, MediaUrlType>(TwitterGifImageDetector.INSTANCE, MediaUrlType.OFFICIAL_OLD_GIF),
            new Pair<ImageDetector, MediaUrlType>(InstagramDetector.INSTANCE, MediaUrlType.UNKNOWN),
            new Pair<ImageDetector, MediaUrlType>(TwitPicDetector.INSTANCE, MediaUrlType.UNKNOWN),
            new Pair<ImageDetector, MediaUrlType>(MobyToDetector.INSTANCE, MediaUrlType.UNKNOWN),
    };

    /**
     * getMediaUrlType_NonBlocking() の解析を行う
     *
     * <p>url が null の場合は IMAGE を返す。
     */
    public MediaUrlType getMediaUrlType_NonBlocking(@Nullable String url) {

        // A null URL is classified as IMAGE, so startMediaUrlCheckTask then reports IMAGE for it
        // through the callback at once.
        if (url == null) {
            return MediaUrlType.IMAGE;
        }

        // Only isSupportedUrl is called, so classifying never touches the network. The first match
        // wins, and a URL no entry supports, such as a Gyazo or Dropbox link, is IMAGE.
        for (Pair<ImageDetector, MediaUrlType> pair : mMediaUrlTypeDetectors) {
            final ImageDetector imageDetector = pair.component1();
            final MediaUrlType resultType = pair.component2();
            if (imageDetector.isSupportedUrl(url)) {
                return resultType;
            }
        }

        return MediaUrlType.IMAGE;
    }

    /**
     * Twitter4Jで取得した画像URL(0以上)のリストを返す。nullは返さない。
     */
    public ArrayList<MediaUrlWithEntity> getMediaUrls(EntitySupport status) {
        final ArrayList<MediaUrlWithEntity> mediaUrls = getMediaUrlsOrNull(status);
        if (mediaUrls == null) {
            return new ArrayList<MediaUrlWithEntity>(0);
        } else {
            return mediaUrls;
        }
    }

    /**
     * 設定に応じてTwitterのmediaURLもしくはmediaURLHttpsを返す。
     */
    public String getTwitterMediaURLOrHttps(MediaEntity mediaEntity) {
        // The setting is read on every call, so URLs built before and after a change differ, and a
        // lookup with an older URL will not find its entity.
        if (MediaUrlDispatcherConfig.INSTANCE.getUseTwitterMediaURLHttps().getValue()) {
            return mediaEntity.getMediaURLHttps();
        } else {
            return mediaEntity.getMediaURL();
        }
    }

    /**
     * メディアURLを含んでいるか
     */
    public boolean hasMediaUrl(EntitySupport entity) {
        final MediaEntity[] mediaEntities = entity.getMediaEntities();

        // Any MediaEntity counts, whatever its type.
        if (mediaEntities.length != 0) {
            // Twitter4Jで取得した公式の画像が1つ以上ある場合は true
            return true;
        }

        for (URLEntity e : entity.getURLEntities()) {
            if (isMediaUrl(e.getExpandedURL())) {
                return true;
            }
        }

        return false;
    }

    /**
     * メディアURLか
     *
     * @return true: メディアURL
     */
    public boolean isMediaUrl(String originalUrl) {
        if (originalUrl == null) {
            return false;
        }

        // This uses only the quick checks, unlike getActualMediaUrl, which can download a page for
        // a Dropbox URL.
        for (ImageDetector imageDetector : mImageDetectors) {
            if (imageDetector.isSupportedUrl(originalUrl)) {
                return true;
            }
        }

        return false;
    }

    public void startMediaUrlCheckTask(Context context, String url,
                                       MediaUrlCheckResultReceiver callback) {
        MediaUrlType mediaUrlType = MediaUrlDispatcher.INSTANCE.getMediaUrlType_NonBlocking(url);
        MyLog.dd("NonBlocking Result=" + mediaUrlType + "[" + url + "]");

        switch (mediaUrlType) {
            // The movie URL is null here because the page URL itself is treated as the image.
            case IMAGE:
                // 画像
                //   URL画像サイズの解析なし
                callback.onResult(new MediaUrlCheckResult(url, new MovieUrlWithType(mediaUrlType, null, null), null));
                return;

            // These types need no analysis, so the URL is returned unchanged as the movie URL.
            case EX_BROWSER:
            case MOVIE_INTERNAL_BROWSER:
                // GIF画像、YouTube、ニコニコ動画
                //   URL をそのまま返すのみ
                callback.onResult(new MediaUrlCheckResult(url, new MovieUrlWithType(mediaUrlType, url, null), null));
                return;

            // MOVIE_INTERNAL_PLAYER and every other type, including UNKNOWN and OFFICIAL_OLD_GIF,
            // go to the asynchronous task. With a null context nothing starts and the callback is
            // never called.
            case MOVIE_INTERNAL_PLAYER:
            default:
                // その他（動画など）
                //   非同期タスクで解析する
                if (context != null) {
                    new MediaUrlCheckTask(context, url, callback).parallelExecute();
                }
                break;
        }
    }
}
