/*
 * Routes a media URL from a timeline item to the right viewer: movie player, image viewer,
 * internal browser, tweet detail screen or external browser. Animated GIFs and videos found among
 * the item's media entities open at once; any other URL goes to the dispatcher's check task, whose
 * callback picks a handler from the returned URL type. The dispatcher is the only state, and the
 * Companion holds the movie player and tweet-or-browser steps so they can be called without an
 * instance. Without a fragment, tweet links cannot reach the tweet detail screen and go to the
 * external browser instead.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.bridge.CoreActivityProvider;
import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.core.util.OfficialAppUtil;
import com.fennoria.shared_core.util.Twitter4JUtil;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.util.FragmentUtil;
import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkBrowserUtil;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;

public final class MediaUrlPresenter implements MediaUrlPresenterInterface {
    /**
     * Supplies media checks, media URL lists and entity lookups to every path below.
     */
    public final MediaUrlDispatcherInterface mediaUrlDispatcher;

    /**
     * Companion has no fields, so static callers and this presenter share one stateless object.
     */
    public static final Companion Companion = new Companion();

    public MediaUrlPresenter(MediaUrlDispatcherInterface mediaUrlDispatcher) {
        this.mediaUrlDispatcher = mediaUrlDispatcher;
    }

    /**
     * The fragment may be null; it is only carried through to openTweetOrExternalBrowser, where it
     * decides between tweet detail and external browser.
     */
    private final void openMediaUrl(final Activity activity, final TimelineFragment fragment, final EntitySupport entitySupport, String url) {
        if (url == null) {
            return;
        }

        // GIF・動画なら直接動画プレイヤーで開く
        final MediaEntity mediaEntityIfAnimatedGifOrVideo = this.mediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(url, entitySupport.getMediaEntities());
        // A match skips the asynchronous check: the highest-bitrate variant is played with the
        // entity's expanded URL as the original URL, and with no page HTML the player title is
        // empty.
        if (mediaEntityIfAnimatedGifOrVideo != null) {
            MediaEntity.Variant bestVideo = Twitter4JUtil.INSTANCE.getMaxBitrateVideoVariant(mediaEntityIfAnimatedGifOrVideo);
            Companion companion = MediaUrlPresenter.Companion;
            String expandedURL = mediaEntityIfAnimatedGifOrVideo.getExpandedURL();
            companion.openMoviePlayer(activity, expandedURL, bestVideo.getUrl(), null);
            return;
        }

        // 画像・その他ならジャッジして開く
        mediaUrlDispatcher.startMediaUrlCheckTask(activity, url, new MediaUrlCheckResultReceiver() {

            @Override
            public void onResult(MediaUrlCheckResult checkResult) {
                openMediaUrlByJudgeResult(activity, fragment, checkResult, entitySupport);
            }

        });
    }

    /**
     * The movie URL doubles as a switch: for the old GIF, image and unknown types its presence
     * decides between using it and falling back to the original URL.
     */
    private final void openMediaUrlByJudgeResult(Activity activity, TimelineFragment fragment, MediaUrlCheckResult result, EntitySupport entitySupport) {
        String url = result.getUrl();
        String httpString = result.getMovieHtml();
        MovieUrlWithType result1 = result.getMovieUrlWithType();
        String movieUrl = result1.getMovieUrl();

        MyLog.d("openMediaUrlByJudgeResult[" + url + "], movieUrl[" + movieUrl + "], result[" + result1 + "]");

        switch (result1.getUrlType()) {
            case MOVIE_INTERNAL_PLAYER: {
                openMoviePlayer(activity, url, movieUrl, httpString);
                break;
            }
            case OFFICIAL_OLD_GIF: {
                // Sending a null movie URL to the player would only show an error toast, so the
                // original URL goes to the official app or browser.
                if (movieUrl == null) {
                    // 公式アプリ or ブラウザで開く
                    OfficialAppUtil.INSTANCE.openOfficialAppOrExternalBrowser(activity, url);
                    break;
                }
                openMoviePlayer(activity, url, movieUrl, httpString);
                break;
            }
            case MOVIE_INTERNAL_BROWSER:
            case IMAGE:
            case UNKNOWN: {
                // The internal browser loads the movie URL and receives the original URL alongside
                // it.
                if (movieUrl != null) {
                    // 内蔵ブラウザで開く
                    Intent intent = CoreActivityProvider.INSTANCE.createInternalClassicBrowserIntent(activity, movieUrl, url/*orgUrl*/);
                    activity.startActivity(intent);
                } else {
                    // 画像のURLっぽいので画像ビューアで開く
                    boolean ok = showImageUrlByImageViewer(activity, url, result.getMovieUrlWithType().getImageUrls(), entitySupport);
                    // False comes back when the dispatcher does not treat the URL as media or
                    // there is no activity.
                    if (!ok) {
                        // 画像ビューアで開けなければツイートか外部ブラウザで開く
                        Companion.openTweetOrExternalBrowser(activity, fragment, url);
                    }
                }
                break;
            }

            case EX_BROWSER: {
                // ブラウザで開く or ツイート詳細Activityを開く
                Companion.openTweetOrExternalBrowser(activity, fragment, url);
                break;
            }
            case ANIMATED_GIF_OR_VIDEO: {
                // ここを通ることはない想定
                MyLog.ee("no actions");
                break;
            }
        }
    }

    /**
     * 画像ビューアで開く
     *
     * @param urlToOpen 開く画像のURL
     */
    private final boolean showImageUrlByImageViewer(Activity activity, String urlToOpen, String[] extraImageUrls, EntitySupport entitySupport) {
        if (!mediaUrlDispatcher.isMediaUrl(urlToOpen)) {
            MyLog.w("showImageUrlByImageViewer: url is not an image url[" + urlToOpen + "]");
            return false;
        }

        if (activity == null) {
            return false;
        }

        int selectedIndexInMediaUrls = 0;
        ArrayList<String> urls = null;
        MediaEntity[] mediaEntities = null;

        // Extra URLs come from the check result; the toast reports their count, e.g. "3 images".
        if (extraImageUrls != null) {
            // extraImageUrlsが渡された場合はそれを使う
            mediaEntities = entitySupport.getMediaEntities();
            urls = new ArrayList<>();
            for (String extraImageUrl : extraImageUrls) {
                urls.add(extraImageUrl);
                if (TextUtils.equals(urlToOpen, extraImageUrl)) {
                    selectedIndexInMediaUrls = urls.size() - 1;
                }
            }
            Toast
                    .makeText(activity, extraImageUrls.length + " images", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // メディアURLの一覧を使う
            Iterable mediaUrls = mediaUrlDispatcher.getMediaUrls(entitySupport);
            mediaEntities = entitySupport.getMediaEntities();
            urls = new ArrayList<>();
            int i = 0;
            for (Object item : mediaUrls) {
                int index = i++;

                MediaUrlWithEntity mediaUrlWithEntity = (MediaUrlWithEntity)item;

                urls.add(mediaUrlWithEntity.getUrl());
                if (TextUtils.equals(urlToOpen, mediaUrlWithEntity.getUrl())) {
                    selectedIndexInMediaUrls = index;
                }
            }
        }

        // 画像ビューアを開く
        Intent intent = CoreBridge.createImageViewerActivityIntent(activity, urls.toArray(new String[0]),
                selectedIndexInMediaUrls,
                mediaEntities,
                urlToOpen,
                false);
        // Started for a result under request code 15, so the result returns to the activity's
        // onActivityResult with that code.
        activity.startActivityForResult(intent, 15);
        return true;
    }

    /**
     * With no fragment, any tweet link that reaches the fallback opens in the external browser.
     */
    @Override
    public void openMediaUrl(Activity activity, EntitySupport entitySupport, String url) {
        openMediaUrl(activity, null /*fragment*/, entitySupport, url);
    }

    public final void openMediaUrl(TimelineFragment fragment, EntitySupport entitySupport, String url) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        openMediaUrl(activity, fragment, entitySupport, url);
    }

    @Override
    public void openMoviePlayer(Activity activity, String url, String movieUrl, String httpString) {
        Companion.openMoviePlayer(activity, url, movieUrl, httpString);
    }

    @Override
    public void showPicture(Activity activity, ListData data, int indexToShow) {
        showPicture(activity, null /*fragment*/, data, indexToShow);
    }

    /**
     * Picks the URL at indexToShow from the dispatcher's media list and runs it through
     * openMediaUrl. With two media URLs, index 1 opens the second and index 2 returns at once; an
     * item without entities also shows nothing.
     */
    public final void showPicture(Activity activity, TimelineFragment fragment, ListData data, int indexToShow) {
        EntitySupport entitySupport = FragmentUtil.INSTANCE.getEntitySupportFromListData(data);
        if (entitySupport == null) {
            return;
        }
        ArrayList<MediaUrlWithEntity> mediaUrls = mediaUrlDispatcher.getMediaUrls(entitySupport);
        if (indexToShow >= mediaUrls.size()) {
            return;
        }
        String urlToShow = mediaUrls.get(indexToShow).getUrl();
        MyLog.d("showPicture[" + indexToShow + "], url[" + urlToShow + "]");
        openMediaUrl(activity, fragment, entitySupport, urlToShow);
    }

    public static final class Companion {
        public Companion() {}

        /**
         * A null movie URL only shows a toast. The lazy title group stops at the first '<' after
         * <title>, then HTML escapes are undone; no HTML or no match yields an empty title.
         */
        public final void openMoviePlayer(Activity activity, String url, String movieUrl, String httpString) {
            if (movieUrl == null) {
                // error
                if (activity != null) {
                    Toast.makeText(activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            String title;

            // タイトルを確定させる
            if (httpString != null) {
                // httpStringからタイトルを取得する
                // 例：<title>Amazing! - YouTube</title>
                title = StringUtil.extractMatchString("<title>(.*?)<", httpString, null);
                if(title != null)
                    title = StringUtil.unescapeHtmlSpecialChars(title);
                MyLog.d("title[" + title + "]");
            } else {
                title = "";
            }

            if (activity != null) {
                activity.startActivity(CoreActivityProvider.INSTANCE.createMoviePlayerActivityIntent(activity,
                        url,    // original URL
                        movieUrl,   // movie URL
                        title != null ? title : ""      // page title
                ));
            }
        }

        /**
         * ツイートのURLならツイート詳細を、それ以外は外部ブラウザで開く
         */
        public final void openTweetOrExternalBrowser(Activity activity, TimelineFragment fragment, String url) {
            // fragmentが利用できる場合はツイートアクティビティを開く
            if (fragment != null) {
                // With a fragment but no host interface, nothing opens at all.
                FennoRiaInterface fennoRiaActivity = fragment.getFennoRiaActivity();
                if (fennoRiaActivity == null) {
                    return;
                }

                String id = StringUtil.extractMatchString("https?://twitter.com/[^/]+/status/([0-9]+)$", url, null);
                if (id != null) {
                    Intent intent = CoreBridge.createFennoRiaIntent(fennoRiaActivity, FennoRiaType.TWEET_DETAIL, fragment.getPaneAccountId());
                    intent.putExtra("TARGET_DATA", id);
                    fennoRiaActivity.startActivity(intent);
                    return;
                }
                // The captured part is only a match test; the fragment receives the full URL.
                String id2 = StringUtil.extractMatchString("https?://tl.gd/([^/]+)", url, null);
                if (id2 != null) {
                    fragment.showTwitLongerStatus(url);
                    return;
                }

                fennoRiaActivity.openExternalBrowser(url);
            } else {
                // ブラウザで開く
                TkBrowserUtil.openExternalBrowser(activity, url);
            }
        }

    }
}
