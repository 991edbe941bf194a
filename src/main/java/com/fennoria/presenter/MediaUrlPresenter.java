/*
 * Routes a URL tapped in a timeline item to a suitable viewer. openMediaUrl first looks for an
 * animated GIF or video among the item's own media entities and plays its highest-bitrate variant
 * directly. Otherwise it starts an asynchronous URL check, and when the result arrives
 * openMediaUrlByJudgeResult switches on the detected URL type to choose the internal browser,
 * image viewer, movie player, official app or external browser. When no media is found, the
 * image-viewer path falls back to openTweetOrExternalBrowser. showPicture turns a thumbnail
 * position into a URL and enters the same flow.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.FennoRia;
import com.fennoria.core.data.ListData;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;
import com.fennoria.ui.ImageViewerActivity;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.BrowserUseCase;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.RegexUtil;

import kotlin.jvm.internal.Intrinsics;

import twitter4a.EntitySupport;
import twitter4a.MediaEntity;

public final class MediaUrlPresenter {
    /**
     * The class keeps no state; the shared instance lets the static entry points and the anonymous
     * callback reach the private instance methods.
     */
    public static final MediaUrlPresenter INSTANCE = new MediaUrlPresenter();

    private MediaUrlPresenter() {
    }

    /**
     * A null url returns without doing anything. entitySupport is dereferenced before any other
     * check, so callers must pass one.
     */
    public static void openMediaUrl(final Activity activity, final TimelineFragment fragment, final EntitySupport entitySupport, final String url) {
        if (url == null) {
            return;
        }

        // 動画系判定
        final MediaEntity movieEntity = MediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(url, entitySupport.getMediaEntities());
        if (movieEntity != null) {
            // 最大ビットレートの動画を選択
            final MediaEntity.Variant variant = MediaUrlDispatcher.getMaxBitrateVideoVariant(movieEntity);
            final String pageUrl = movieEntity.getExpandedURL();
            // The expanded page URL travels with the chosen stream URL; no movie HTML exists on
            // this path, so null is passed.
            TPUtil.openMoviePlayerOrBrowserForMP4(activity, pageUrl, variant.getUrl(), null);
        } else {
            // URL判定
            MediaUrlDispatcher.startMediaUrlCheckTask(activity, url, new MediaUrlCheckResultReceiver() {
                @Override
                public void onResult(final MediaUrlCheckResult checkResult) {
                    MediaUrlPresenter.INSTANCE.openMediaUrlByJudgeResult(activity, fragment, checkResult, entitySupport);
                }
            });
        }
    }

    /**
     * If the fragment is no longer attached to an activity, the call is silently dropped.
     */
    public static void openMediaUrl(final TimelineFragment fragment, final EntitySupport entitySupport, final String url) {
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            openMediaUrl(activity, fragment, entitySupport, url);
        }
    }

    /**
     * IMAGE, MOVIE_INTERNAL_BROWSER and UNKNOWN share one rule: a resolved movie URL opens in the
     * internal browser, and otherwise the image viewer is tried, falling back to tweet or browser
     * handling. movieUrlWithType is dereferenced unconditionally, so the check result must carry
     * one.
     */
    private final void openMediaUrlByJudgeResult(Activity activity, TimelineFragment fragment, MediaUrlCheckResult result, EntitySupport entitySupport) {
        // 判定結果表示
        final String url = result.getUrl();
        final String movieHtml = result.getMovieHtml();
        final MovieUrlWithType movieUrlWithType = result.getMovieUrlWithType();
        final String movieUrl = movieUrlWithType.getMovieUrl();
        AppLog.debug("openMediaUrlByJudgeResult[" + url + "], movieUrl[" + movieUrl + "], result[" + movieUrlWithType + "]");

        // 種類毎処理
        switch (movieUrlWithType.getUrlType()) {
            // Animated GIF and video URLs are handled earlier from the media entities in
            // openMediaUrl, so this result needs no action.
            case ANIMATED_GIF_OR_VIDEO:
                // 何もしない
                AppLog.verbose("no actions");
                break;

            case IMAGE: {
                // 画像ビューア表示
                if (movieUrl != null) {
                    BrowserUseCase.openInternalBrowser(activity, movieUrl, url);
                } else {
                    if (!showImageUrlByImageViewer(activity, url, movieUrlWithType.getImageUrls(), entitySupport)) {
                        openTweetOrExternalBrowser(activity, fragment, url);
                    }
                }
                break;
            }

            case OFFICIAL_OLD_GIF:
                // Without a resolved movie URL the original link goes to the official app or the
                // external browser; with one it plays exactly as MOVIE_INTERNAL_PLAYER does,
                // scraped HTML included.
                if (movieUrl == null) {
                    TPUtil.openOfficialAppOrExternalBrowser(activity, url);
                } else {
                    TPUtil.openMoviePlayerOrBrowserForMP4(activity, url, movieUrl, movieHtml);
                }
                break;

            case EX_BROWSER: {
                // This case opens the original url.
                openTweetOrExternalBrowser(activity, fragment, url);
                break;
            }

            case MOVIE_INTERNAL_PLAYER: {
                TPUtil.openMoviePlayerOrBrowserForMP4(activity, url, movieUrl, movieHtml);
                break;
            }

            case MOVIE_INTERNAL_BROWSER: {
                if (movieUrl != null) {
                    BrowserUseCase.openInternalBrowser(activity, movieUrl, url);
                } else {
                    if (!showImageUrlByImageViewer(activity, url, movieUrlWithType.getImageUrls(), entitySupport)) {
                        openTweetOrExternalBrowser(activity, fragment, url);
                    }
                }
                break;
            }

            // ----------------------------------------------
            // 未知のURL種類なとき
            // ----------------------------------------------
            case UNKNOWN:
                if (movieUrl != null) {
                    // 動画もある場合は動画優先
                    BrowserUseCase.openInternalBrowser(activity, movieUrl, url);
                } else {
                    // とりあえず画像を試す
                    if (!showImageUrlByImageViewer(activity, url, movieUrlWithType.getImageUrls(), entitySupport)) {
                        // 画像でもなければ、ツイート or 外部ブラウザ
                        openTweetOrExternalBrowser(activity, fragment, url);
                    }
                }
                break;

            // Any URL type not listed above is ignored.
            default:
                break;
        }
    }

    /**
     * Returns true only when isMediaUrl accepts the URL and an activity exists, which is the only
     * case that starts the viewer. The page list is first built from the entity media URLs, and
     * findPos is set to the tapped URL's index (the last match wins, and it stays 0 if none
     * match). If the check result supplied imageUrls, those replace the list and the index is
     * recomputed against them. Example: entity URLs [a, b, c] with url b gives findPos 1. With
     * imageUrls [x, b], the list becomes [x, b] and findPos is still 1.
     */
    private boolean showImageUrlByImageViewer(Activity activity, String url, String[] imageUrls, EntitySupport entitySupport) {
        boolean showed = false;
        if (!MediaUrlDispatcher.isMediaUrl(url)) {
            AppLog.warn("showImageUrlByImageViewer: url is not an image url[" + url + "]");
        } else {
            // 画像とみなして画像ビューアを開く
            // 画像ビューア起動用のURL一覧を取得する
            if (activity != null) {
                ArrayList<MediaUrlDispatcher.UrlEntityResult> result = MediaUrlDispatcher.getMediaUrlsNotNull(entitySupport);

                MediaEntity[] mediaEntities = entitySupport.getMediaEntities();
                int index = 0;
                int findPos = 0;
                ArrayList<String> _imageUrls = new ArrayList<>();
                for (MediaUrlDispatcher.UrlEntityResult pair : result) {
                    _imageUrls.add(pair.url);
                    if (Intrinsics.areEqual(url, pair.url)) {
                        findPos = index;
                    }
                    index++;
                }
                // The check result's own image list takes priority over the entity URLs, and a
                // toast reports how many images it holds.
                if (imageUrls != null) {
                    _imageUrls.clear();
                    findPos = 0;
                    for (String imageUrl : imageUrls) {
                        _imageUrls.add(imageUrl);
                        if (Intrinsics.areEqual(url, imageUrl)) {
                            findPos = _imageUrls.size() - 1;
                        }
                    }
                    Toast.makeText(activity, imageUrls.length + " images", Toast.LENGTH_SHORT).show();
                }

                // The media entities are passed on whichever list was used. Request code 15
                // identifies this viewer's result in the activity's onActivityResult.
                Intent intent = ImageViewerActivity.createIntent(activity, _imageUrls.toArray(new String[0]), findPos, mediaEntities, url);
                activity.startActivityForResult(intent, 15);
                showed = true;
            }
        }

        return showed;
    }

    /**
     * position indexes the non-null media URL list from getMediaUrlsNotNull, the same list the
     * viewer pages through. If there is no entity support, or the position is at or beyond the
     * list size, nothing happens.
     */
    public static void showPicture(Activity activity, TimelineFragment fragment, ListData data, int position) {
        EntitySupport entitySupport = FragmentUtil.getEntitySupportFromListData(activity, data);
        if (entitySupport != null) {
            ArrayList<MediaUrlDispatcher.UrlEntityResult> result = MediaUrlDispatcher.getMediaUrlsNotNull(entitySupport);
            if (position < result.size()) {
                String url = result.get(position).url;
                AppLog.debug("showPicture[" + position + "], url[" + url + "]");
                openMediaUrl(activity, fragment, entitySupport, url);
            }
        }
    }

    /**
     * With a fragment attached to a FennoRia, a status URL opens in the app's tweet detail pane, a
     * tl.gd link is expanded in place, and anything else goes to the external browser. With a
     * fragment but no FennoRia activity, nothing happens.
     */
    public final void openTweetOrExternalBrowser(Activity activity, TimelineFragment fragment, String url) {
        // Without a fragment, the URL goes straight to the external browser through the activity.
        if (fragment != null) {
            FennoRia fennoRia = fragment.getFennoRiaActivity();
            if (fennoRia != null) {
                // アプリ内でツイートを開いてみる
                final String tweetId = RegexUtil.extractFirstGroup("https?://twitter.com/[^/]+/status/([0-9]+)$", url, null);
                if (tweetId != null) {
                    // 発言詳細を開く
                    Intent intent = FennoRia.createIntent(fennoRia, 2, fragment.getPaneAccountId());
                    intent.putExtra("TARGET_DATA", tweetId);
                    fennoRia.startActivity(intent);
                } else if (RegexUtil.extractFirstGroup("https?://tl.gd/([^/]+)", url, null) != null) {
                    // Twitlongerの場合はTL取得してみる
                    fragment.showTwitLongerStatus(url);
                } else {
                    fennoRia.openExternalBrowser(url);
                }
            }
        } else {
            // 外部ブラウザで開く
            TPUtil.openExternalBrowser(activity, url);
        }
    }
}
