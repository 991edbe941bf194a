/*
 * Decides whether URLs found in a tweet point to media and how to show them, by asking a fixed,
 * ordered set of per-service detectors. getMediaUrlsOrNull first collects the media entities' own
 * URLs, then any URL entity that isMediaUrl or isTwitterGifImageUrl accepts, and keeps only the
 * first occurrence of each URL. getActualMediaUrl turns a page URL into a displayable image URL
 * using the first detector that returns one. getMediaUrlType_NonBlocking classifies a URL without
 * any network access. startMediaUrlCheckTask uses that result to answer at once or to start
 * MediaUrlCheckTask.
 */
package com.fennoria.core.mediaurldispacher;

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;

import android.content.Context;

import com.fennoria.domain.ProfileImage;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.MyLog;

import kotlin.g.e_2;

import twitter4a.EntitySupport;
import twitter4a.MediaEntity;
import twitter4a.URLEntity;

import static com.fennoria.mediaurldispatcher_api.MediaUrlType.*;

public final class MediaUrlDispatcher {
    /**
     * The class keeps no state, so this shared instance exists only as the receiver for the
     * non-static methods getMediaUrlsOrNull, isTwitterGifImageUrl and hasMediaUrl.
     */
    public static final MediaUrlDispatcher INSTANCE = new MediaUrlDispatcher();

    private MediaUrlDispatcher() {
    }

    /**
     * Pairs a media URL with the MediaEntity it came from. mediaEntity is null for URLs taken from
     * URL entities.
     */
    public static final class UrlEntityResult {
        public final String url;
        public final MediaEntity mediaEntity;
        public UrlEntityResult(String url, MediaEntity mediaEntity) {
            this.url = url;
            this.mediaEntity = mediaEntity;
        }

        @Override
        public String toString() {
            // For example, an entity of type video with three variants prints as
            // {url,video,3variants}.
            if (mediaEntity == null) {
                return "{" + url + "}";
            } else {
                //noinspection UnnecessaryLocalVariable
                String s = "{" + url + "," + mediaEntity.getType() + "," + mediaEntity.getVideoVariants().length + "variants}";
                return s;
            }
        }
    }

    /**
     * メディアUrlのリストを生成する。対象がない場合は空のリストを返す
     */
    public static ArrayList<UrlEntityResult> getMediaUrlsNotNull(EntitySupport entity) {
        ArrayList<UrlEntityResult> temp = INSTANCE.getMediaUrlsOrNull(entity);
        // Returns a new zero-sized list instead of null, so callers can iterate or add to it
        // without a null check or affecting other callers.
        if (temp == null) {
            return new ArrayList<>(0);    // empty
        } else {
            return temp;
        }
    }

    /**
     * メディアUrlのリストを生成する。対象がない場合は null を返す
     */
    public ArrayList<UrlEntityResult> getMediaUrlsOrNull(EntitySupport tweetEntity) {

        // A null entity gives the same null result as an entity with no URLs.
        if (tweetEntity == null) {
            return null;
        }

        // 各種 Url を抽出する
        MediaEntity[] mediaEntities = tweetEntity.getMediaEntities();
        URLEntity[] urlEntities = tweetEntity.getURLEntities();
        // When both arrays are empty, return early before allocating the list and set.
        if (mediaEntities.length + urlEntities.length == 0) {
            return null;
        }

        ArrayList<UrlEntityResult> resultArray = new ArrayList<>();
        // Holds the URLs already added, so a URL found twice, or in both entity lists, appears
        // once. The first occurrence wins, so a media entity's URL keeps its MediaEntity
        // attachment.
        HashSet<String> temp = new HashSet<>();

        // 1. MediaEntity は公式画像の場合が多い.
        for (MediaEntity e : mediaEntities) {
            // Keys use the same https-or-http form that getMediaEntityIfAnimatedGifOrVideo
            // compares against later.
            String url = getTwitterMediaURLOrHttps(e);
            if (!temp.contains(url)) {
                resultArray.add(new UrlEntityResult(url, e));
                temp.add(url);
            }
        }

        // 2. UrlEntity は各種サービスの場合が多い
        for (URLEntity e : urlEntities) {
            // Uses the expanded URL, because the detectors' patterns test service hosts, not
            // shortened links.
            String url = e.getExpandedURL();

            // YouTube や niconico 等のリンクのみの画像
            if (isMediaUrl(url)) {
                if (!temp.contains(url)) {
                    resultArray.add(new UrlEntityResult(url, null));
                    temp.add(url);
                }
            }

            // twitter.com の公式画像でも古い Gif 画像の場合は動画として再生させる
            if (isTwitterGifImageUrl(url)) {
                if (!temp.contains(url)) {
                    resultArray.add(new UrlEntityResult(url, null));
                    temp.add(url);
                }
            }
        }

        // MediaEntity / UrlEntity の両方で対象となるものがない場合は null を返す
        if (resultArray.size() == 0) {
            return null;
        }

        return resultArray;
    }

    /**
     * メディアUrlかどうかを判定する. 対応サービスの場合はtrueを返す
     *
     * @param url Url(短縮でない正式なUrl)
     * @return メディアUrlの場合はtrue, 対象外の場合はfalse
     */
    public static boolean isMediaUrl(String url) {
        if (url == null) {
            return false;
        }

        // 検出対象のみを調べるように優先度が高いものが上に来るようにする
        ImageDetector[] detectors = new ImageDetector[]{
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

        // The first detector that accepts the URL ends the search. Because the answer is a plain
        // boolean, the order only affects how many detectors run. RawImageDetector comes last and
        // accepts direct .jpg, .jpeg, .png and .gif links.
        for (ImageDetector detector : detectors) {
            if (detector.isSupportedUrl(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * twitter.com の写真ページのUrlの場合には true を返す
     */
    public boolean isTwitterGifImageUrl(String url) {

        // twitter.com/***/status/***/photos/1 のようなURLの画像
        if (kotlin.g.f.a((CharSequence) url, (CharSequence) "://twitter.com/")) {
            // The pattern requires http or https, the twitter.com host, one path segment,
            // /status/, a numeric id, then text starting with photo. For example, the path
            // /name/status/123/photo/1 qualifies.
            if (new e_2("^https?://twitter\\.com/.*?/status/[0-9]+/photo.*").a(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * メディアUrlから実際の画像のUrlを生成する.
     *
     * @param url       メディアUrl(短縮でない正式なUrl)
     * @param useLarge  true:large画像  false: small(thumb)画像
     * @return 画像Urlを返す. 該当サービス以外の場合は null を返す
     */
    public static String getActualMediaUrl(String url, boolean useLarge) {
        if (url == null) {
            return null;
        }

        MyLog.debug("getActualMediaUrl[" + url + "]");

        // 検出対象のみを調べるように優先度が高いものが上に来るようにする
        ImageDetector[] detectors = new ImageDetector[]{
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
                RawImageDetector.INSTANCE,     // 画像直リンクの場合はそのまま返す
        };

        // Here the order decides the result: the first non-null rewrite is returned. A URL that
        // both an earlier detector and RawImageDetector accept gets the earlier detector's
        // rewrite, not the unchanged URL. OwlyDetector's large path calls
        // StringResources.fetchString, so this call may do network work.
        for (ImageDetector detector : detectors) {
            String result = detector.toActualUrl(url, useLarge);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * URL から MediaUrlType を返す. 必ず非nullを返す
     */
    public static MediaUrlType getMediaUrlType_NonBlocking(String url) {

        // A null URL is treated as a plain image instead of being rejected.
        if (url == null) {
            return IMAGE;
        }

        // 検出対象のみを調べるように優先度が高いものが上に来るようにする
        Mapping[] mappings = new Mapping[]{
                new Mapping(VineDetector.INSTANCE, MOVIE_INTERNAL_PLAYER),
                new Mapping(YoutubeDetector.INSTANCE, EX_BROWSER),
                new Mapping(NicovideoDetector.INSTANCE, EX_BROWSER),
                new Mapping(RawGifDetector.INSTANCE, MOVIE_INTERNAL_BROWSER),
                new Mapping(TwitterGifImageDetector.INSTANCE, OFFICIAL_OLD_GIF),

                new Mapping(InstagramDetector.INSTANCE, UNKNOWN),
                new Mapping(TwitPicDetector.INSTANCE, UNKNOWN),
                new Mapping(MobyToDetector.INSTANCE, UNKNOWN),
        };

        // The first matching mapping wins. For example, a .gif link that Vine, YouTube and
        // niconico do not claim becomes MOVIE_INTERNAL_BROWSER before the old-gif mapping is
        // tried. Instagram, TwitPic and moby.to give UNKNOWN, which startMediaUrlCheckTask sends
        // to the asynchronous check. Anything unmatched is IMAGE.
        for (Mapping map : mappings) {
            if (map.detector.isSupportedUrl(url)) {
                return map.urlType;
            }
        }

        return IMAGE;
    }

    /**
     * 最も大きいビットレートの動画Variantを返す.
     * Variant がない場合は null を返す
     */
    public static MediaEntity.Variant getMaxBitrateVideoVariant(MediaEntity ee) {

        // The first variant seeds the maximum, and the strict greater-than keeps the earliest
        // variant on ties. Bitrates 0, 832000, 832000 select the second variant. An empty array
        // leaves null.
        MediaEntity.Variant maxVariant = null;

        for (MediaEntity.Variant variant : ee.getVideoVariants()) {

            if (maxVariant == null) {
                maxVariant = variant;
                continue;
            }
            if (variant.getBitrate() > maxVariant.getBitrate()) {
                maxVariant = variant;
            }
        }

        return maxVariant;
    }

    public boolean hasMediaUrl(EntitySupport entity) {

        // Any media entity at all counts as media, without passing its URL through the detectors.
        if (!(entity.getMediaEntities().length == 0)) {
            return true;
        }

        for (URLEntity e : entity.getURLEntities()) {

            String url = e.getExpandedURL();

            if (isMediaUrl(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * MediaEntity の種別が animated_gif か video の場合は true を返す
     */
    public static boolean isAnimatedGifOrVideo(MediaEntity ee) {

        String type = ee.getType();
        // Comparing from the constant side makes a null type return false.
        return "animated_gif".equals(type) || "video".equals(type);
    }

    /**
     * MediaEntityのMediaUrl(Https or http)を返す.
     */
    public static String getTwitterMediaURLOrHttps(MediaEntity mediaEntity) {

        // The ProfileImage setting chooses the URL form. A URL produced under one setting only
        // matches in getMediaEntityIfAnimatedGifOrVideo while the same setting is in effect.
        if (ProfileImage.isUseTwitterMediaURLHttps()) {
            return mediaEntity.getMediaURLHttps();
        } else {
            return mediaEntity.getMediaURL();
        }
    }

    public static MediaEntity getMediaEntityIfAnimatedGifOrVideo(String url, MediaEntity[] mediaEntities) {
        if (url == null || mediaEntities == null) {
            return null;
        }

        // Returns the first entity whose current-form media URL equals url and whose type is
        // animated_gif or video. A matching photo entity is skipped and the search continues. The
        // result is null when nothing qualifies.
        for (MediaEntity mediaEntity : mediaEntities) {
            if (url.equals(getTwitterMediaURLOrHttps(mediaEntity))) {
                if (isAnimatedGifOrVideo(mediaEntity)) {
                    return mediaEntity;
                }
            }
        }

        return null;
    }

    /**
     * メディアUrlのチェックタスクを開始する.
     *
     * @param callback        チェック終了後の処理
     */
    public static void startMediaUrlCheckTask(Context context, String url, MediaUrlCheckResultReceiver callback) {

        // NonBlockingなURLの種別判定
        MediaUrlType result_type = getMediaUrlType_NonBlocking(url);
        MyLog.info("NonBlocking Result=" + result_type + "[" + url + "]");

        // IMAGE and the two browser types are reported synchronously on the caller's thread. IMAGE
        // carries no movie URL, and the browser types carry the URL itself. MOVIE_INTERNAL_PLAYER,
        // OFFICIAL_OLD_GIF, UNKNOWN and any other type go to the task.
        switch (result_type) {
            case IMAGE:
                // 即時通知
                callback.onResult(new MediaUrlCheckResult(
                        url,
                        new MovieUrlWithType(result_type, null),
                        null
                ));
                break;

            case MOVIE_INTERNAL_BROWSER:
            case EX_BROWSER:
                callback.onResult(new MediaUrlCheckResult(
                        url,
                        new MovieUrlWithType(result_type, url),
                        null
                ));
                break;

            default:
                // 非同期処理
                if (context == null) {
                    // Without a context the method returns and the callback is never invoked.
                    return;
                }
                // The task receives the URL and the callback and reports the result itself.
                new MediaUrlCheckTask(context, url, callback).parallelExecute();
                break;
        }
    }

    /**
     * Links a detector to the type reported when it accepts a URL. The order of entries in
     * getMediaUrlType_NonBlocking sets the priority.
     */
    private static class Mapping {

        ImageDetector detector;

        MediaUrlType urlType;

        Mapping(ImageDetector detector, MediaUrlType urlType) {
            this.detector = detector;
            this.urlType = urlType;
        }
    }
}
