/*
 * Central entry for media URL handling across Twitter entities and other hosts. Two fixed, ordered
 * detector lists drive it: one full list answers isMediaUrl and getActualMediaUrl, and a shorter
 * list of detector-to-type pairs gives a quick type guess. startMediaUrlCheckTask uses that guess
 * to answer the listener at once for plain images and browser-opened links, and hands every other
 * type to a background MediaUrlCheckTask. The Twitter media URL form is chosen in one place,
 * getTwitterMediaURLOrHttps, so URL lists and entity lookups compare the same strings.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherConfig;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import i.f.b.g_2;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public final class MediaUrlDispatcher {
    public static final MediaUrlDispatcher INSTANCE = new MediaUrlDispatcher();

    /**
     * Returns null for a null entity or one with neither media nor URL entities, else a list with
     * media entities first, then qualifying expanded URLs, in source order. The HashSet keeps one
     * entry per URL string, so a link repeated within or across the arrays is listed once, with
     * its first entry kept.
     */
    private ArrayList<MediaUrlWithEntity> getMediaUrlsOrNull(EntitySupport entity) {
        if (entity != null) {
            MediaEntity[] mediaEntities = entity.getMediaEntities();
            URLEntity[] urlEntities = entity.getURLEntities();

            if (mediaEntities.length + urlEntities.length != 0) {
                ArrayList<MediaUrlWithEntity> mediaUrls = new ArrayList<>();
                HashSet<String> mediaUrlSet = new HashSet<>();

                for (MediaEntity e : mediaEntities) {
                    g_2.a(e, "e");
                    String url = getTwitterMediaURLOrHttps(e);
                    if (!mediaUrlSet.contains(url)) {
                        mediaUrls.add(new MediaUrlWithEntity(url, e));
                        mediaUrlSet.add(url);
                    }
                }
                // A URL entity is added when any detector accepts it or when it is a Twitter GIF
                // image URL; the second test re-checks the set, so a URL passing both is not added
                // twice.
                for (URLEntity e : urlEntities) {
                    g_2.a(e, "e");
                    String url = e.getExpandedURL();
                    if (isMediaUrl(url) && !mediaUrlSet.contains(url)) {
                        g_2.a((Object)url, "url");
                        mediaUrls.add(new MediaUrlWithEntity(url, null));
                        mediaUrlSet.add(url);
                    }

                    // TwitterのGIF画像URLも対象にする(mediaEntitiesには含まれない)
                    if (TkUtil.isTwitterGifImageUrl(url) && !mediaUrlSet.contains(url)) {
                        g_2.a((Object)url, "url");
                        mediaUrls.add(new MediaUrlWithEntity(url, null));
                        mediaUrlSet.add(url);
                    }
                }

                return mediaUrls;
            }
        }

        return null;
    }

    private boolean isAnimatedGifOrVideo(MediaEntity e) {
        return g_2.a((Object)"animated_gif", (Object)e.getType()) || g_2.a((Object)"video", (Object)e.getType());
    }

    /**
     * Asks each detector in this order and returns the first non-null result, or null when none
     * applies, so order decides the winner when more than one detector could answer;
     * RawImageDetector is asked last. DropboxDetector downloads the share page here, so this call
     * can block on the network.
     */
    public final String getActualMediaUrl(String unwoundUrlString, boolean isLargeImage) {
        if (unwoundUrlString == null) {
            return null;
        }
        MyLog.d("getActualMediaUrl[" + unwoundUrlString + ']');

        // 優先順位付きのリスト
        ImageDetector[] detectors = {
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
                RawImageDetector.INSTANCE
        };

        for (ImageDetector eachDetector : detectors) {
            String url = eachDetector.toActualUrl(unwoundUrlString, isLargeImage);
            if (url != null) {
                return url;
            }
        }

        return null;
    }

    /**
     * Returns the first entity whose media URL, taken in the same http or https form getMediaUrls
     * uses, corresponds to url and that isAnimatedGifOrVideo accepts; a null url or array gives
     * null.
     */
    public final MediaEntity getMediaEntityIfAnimatedGifOrVideo(String url, MediaEntity[] mediaEntities) {
        if (url != null && mediaEntities != null) {
            for (MediaEntity e : mediaEntities) {
                if (g_2.a((Object)url, (Object)getTwitterMediaURLOrHttps(e)) && isAnimatedGifOrVideo(e)) {
                    return e;
                }
            }
        }

        return null;
    }

    /**
     * Calls only isSupportedUrl on each listed detector, trying entries in order with the first
     * match winning, so a URL YoutubeDetector accepts gives EX_BROWSER unless VineDetector accepts
     * it first. UNKNOWN marks hosts whose type needs the page itself, and anything unmatched, null
     * included, is reported as IMAGE.
     */
    public final MediaUrlType getMediaUrlType_NonBlocking(String unwoundUrlString) {
        if (unwoundUrlString == null) {
            return MediaUrlType.IMAGE;
        }

        ImageDetector detector;
        MediaUrlType resultType;

        // 確定判定
        for (i.g_2 pair: new i.g_2[]{
                new i.g_2<ImageDetector, MediaUrlType>(VineDetector.INSTANCE, MediaUrlType.MOVIE_INTERNAL_PLAYER),
                new i.g_2<ImageDetector, MediaUrlType>(YoutubeDetector.INSTANCE, MediaUrlType.EX_BROWSER),
                new i.g_2<ImageDetector, MediaUrlType>(NicovideoDetector.INSTANCE, MediaUrlType.EX_BROWSER),
                new i.g_2<ImageDetector, MediaUrlType>(RawGifDetector.INSTANCE, MediaUrlType.MOVIE_INTERNAL_BROWSER),
                new i.g_2<ImageDetector, MediaUrlType>(TwitterGifImageDetector.INSTANCE, MediaUrlType.OFFICIAL_OLD_GIF),
                // 以下はタイプ判定が必要
                new i.g_2<ImageDetector, MediaUrlType>(InstagramDetector.INSTANCE, MediaUrlType.UNKNOWN),
                new i.g_2<ImageDetector, MediaUrlType>(TwitPicDetector.INSTANCE, MediaUrlType.UNKNOWN),
                new i.g_2<ImageDetector, MediaUrlType>(MobyToDetector.INSTANCE, MediaUrlType.UNKNOWN)
        }) {
            detector = (ImageDetector)pair.c();
            resultType = (MediaUrlType)pair.d();
            if (detector.isSupportedUrl(unwoundUrlString)) {
                return resultType;
            }
        }
        return MediaUrlType.IMAGE;
    }

    /**
     * Never returns null: a null entity or one with no entities yields an empty list.
     */
    public final ArrayList<MediaUrlWithEntity> getMediaUrls(EntitySupport entity) {
        ArrayList<MediaUrlWithEntity> result = getMediaUrlsOrNull(entity);
        return result == null ? new ArrayList<>(0) : result;
    }

    /**
     * The config flag is read on every call, so flipping it changes which string later comparisons
     * in this class expect.
     */
    public final String getTwitterMediaURLOrHttps(MediaEntity mediaEntity) {
        g_2.b(mediaEntity, "mediaEntity");
        String url;
        if (MediaUrlDispatcherConfig.INSTANCE.getUseTwitterMediaURLHttps()) {
            url = mediaEntity.getMediaURLHttps();
            g_2.a((Object)url, "mediaEntity.mediaURLHttps");
        } else {
            url = mediaEntity.getMediaURL();
            g_2.a((Object)url, "mediaEntity.mediaURL");
        }
        return url;
    }

    /**
     * True as soon as there is any media entity; otherwise scans URL entities and stops at the
     * first expanded URL isMediaUrl accepts.
     */
    public final boolean hasMediaUrl(EntitySupport entity) {
        g_2.b(entity, "entity");
        MediaEntity[] mediaEntities = entity.getMediaEntities();
        g_2.a(mediaEntities, "entity.mediaEntities");
        if (((mediaEntities.length == 0) ^ true) != false) {
            return true;
        } else {
            URLEntity[] urlEntities = entity.getURLEntities();
            int count = urlEntities.length;

            for (int i = 0; i < count; ++i) {
                URLEntity e = urlEntities[i];
                g_2.a(e, "e");
                if (this.isMediaUrl(e.getExpandedURL())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Same detector list as getActualMediaUrl, but only isSupportedUrl is asked and the first
     * acceptance returns true; null gives false.
     */
    public final boolean isMediaUrl(String url) {

        if (url != null) {
            ImageDetector[] detectors = {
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
                    RawImageDetector.INSTANCE
            };

            for (ImageDetector eachDetector : detectors) {
                if (eachDetector.isSupportedUrl(url)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Answers synchronously when the quick guess settles the case: IMAGE gets an IMAGE result with
     * no URL, while MOVIE_INTERNAL_BROWSER and EX_BROWSER get the original URL with that type.
     * Every other type, such as MOVIE_INTERNAL_PLAYER for a Vine match or UNKNOWN for Instagram,
     * falls out of the switch to the background task.
     */
    public final void startMediaUrlCheckTask(Context context, String orgUrl, MediaUrlCheckResultReceiver listener) {
        g_2.b(orgUrl, "url");
        g_2.b(listener, "callback");

        MediaUrlType urlJudged = getMediaUrlType_NonBlocking(orgUrl);
        MyLog.dd("NonBlocking Result=" + urlJudged + '[' + orgUrl + ']');
        switch (urlJudged) {
            case IMAGE:
                // 画像に決まりだったら即時通知
                listener.onResult(new MediaUrlCheckResult(orgUrl, new MovieUrlWithType(MediaUrlType.IMAGE, null),
                        null));
                return;
            case MOVIE_INTERNAL_BROWSER:
            case EX_BROWSER:
                // 内部、外部ブラウザに決まりだったら即時通知
                listener.onResult(new MediaUrlCheckResult(orgUrl,
                        new MovieUrlWithType(urlJudged, orgUrl),
                        null));
                return;
        }

        // Without a context no task starts and the listener is never called for these types.
        if (context == null) {
            return;
        }
        MediaUrlCheckTask task = new MediaUrlCheckTask(context, orgUrl, listener);
        task.parallelExecute(new Void[0]);
    }
}
