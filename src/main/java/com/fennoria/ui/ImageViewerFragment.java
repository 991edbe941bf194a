/*
 * Shows one image of the multi-image viewer inside a pager page. It picks the image from the
 * in-memory cache or starts a background load task, and it marks video or animated media with a
 * tappable badge. When a load finishes, the shared afterLoadedLogic hides the progress bar, fits
 * the image and briefly shows its size in the title. Tap, pinch and drag events from MyImageView
 * toggle the indicators, close the viewer, or switch the hosting ImageViewerActivity's page
 * swiping on and off. setFragmentInfo must supply the URL and pager position before
 * onActivityCreated runs loadImage; those fields and the original size survive through the
 * saved-instance Bundle.
 */
package com.fennoria.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.a_2;
import com.b.a.a.a.c_2;
import com.fennoria.R;
import com.fennoria.common.ImageCache;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult;
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType;
import com.fennoria.core.ui.ImageLoadTaskDelegate;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.ThemeColor;
import com.fennoria.presenter.MediaUrlPresenter;
import com.fennoria.usecase.BrowserUseCase;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.ui.MyImageView;
import jp.quasatro.util.MyLog;

import twitter4a.EntitySupport;
import twitter4a.HashtagEntity;
import twitter4a.MediaEntity;
import twitter4a.SymbolEntity;
import twitter4a.URLEntity;
import twitter4a.UserMentionEntity;

/**
 * One pager page of ImageViewerActivity; several callbacks cast getActivity() to that class, so it
 * must be hosted there.
 */
public class ImageViewerFragment extends Fragment {
    
    /**
     * Stays null until setFragmentInfo or state restore sets it; loadImage refuses to run without
     * it.
     */
    private String mImageUrl = null;
    /**
     * -1 means the original size is unknown. afterLoadedLogic overwrites both values on every
     * successful load.
     */
    public int mOriginalWidth = -1;
    public int mOriginalHeight = -1;
    
    /**
     * Index of this page in the activity's pager. It is compared with getCurrentFragmentIndex to
     * choose the load delay, and with getImageCount for swipe limits.
     */
    private int mPositionInViewPager = -1;
    
    /**
     * Set only on a cache hit in loadImage. onWindowFocusChangedByActivity consumes it once to run
     * the fit-and-title step.
     */
    private boolean mDoFitAndCenteringAtNextVisibleTime = false;

    /**
     * A Handler built with no argument binds to the looper of the thread that creates the
     * fragment. onBeforeDownload posts to it so that the progress bar change runs there rather
     * than in the task's callback.
     */
    private Handler mHandler = new Handler();

    /**
     * Request code for the app-details settings screen opened by showNeverAskForExternalStorage;
     * onActivityResult matches on it.
     */
    protected static final int REQUEST_APPLICATION_DETAILS_SETTINGS = 101;

    /**
     * {@code true}はイメージのロードに成功した場合。
     */
    protected boolean mImageLoadSucceeded = false;
    /**
     * Shows the wait bar when a task reports that it is about to download. The view check covers a
     * page whose view has already been destroyed.
     */
    protected Runnable beforeDownloadLogic = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view == null) {
                MyLog.warn("view is null");
                return;
            }
            //  プログレスバー表示
            ProgressBar waitBar = (ProgressBar)view.findViewById(R.id.waitBar);
            if (waitBar != null) {
                waitBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Runs when a media-URL load did not find the original in the local cache. It hides the wait
     * bar and fits whatever the first task placed in the view. Then it starts a second task, with
     * no delay, that is flagged to download the original. That task's result goes to
     * afterLoadedLogic like a normal load.
     */
    final Runnable afterLoadedLogicForTwitter3rdImage = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view == null) {
                MyLog.warn("view is null");
                return;
            }

            final MyImageView myImageView = (MyImageView) view.findViewById(R.id.myImageView);

            // プログレスバー非表示
            final ProgressBar waitBar = (ProgressBar) view.findViewById(R.id.waitBar);
            waitBar.setVisibility(View.GONE);

            myImageView.fitAndCenter();

            // オリジナルを読み込む ＆ 画面にセットする (myTask2 を Executeする)
            try {
                // オリジナルをメインとしてタスク生成
                final ImageLoadTaskForImageViewer myTask2 = new ImageLoadTaskForImageViewer(getActivity(), myImageView, mImageUrl, 0, 0);
                myTask2.setPerfLogEventTitle("ImageLoadTask ImageViewer[" + mImageUrl + "] original");

                // 事後処理のセット
                myTask2.delegate.setOnImageLoadListener(new ImageLoadTaskDelegate.OnImageLoadListener() {
                    @Override
                    public void onAfterLoaded(boolean imageLoadSucceeded, int originalWidth, int originalHeight) {
                        mImageLoadSucceeded = imageLoadSucceeded;
                        afterLoadedLogic.onLoaded(imageLoadSucceeded, originalWidth, originalHeight);
                    }

                    @Override
                    public void onBeforeDownload() {
                        mHandler.post(beforeDownloadLogic);
                    }
                });

                // This flag is what makes the second task differ from the first; without it the
                // task would repeat the first task's work.
                myTask2.delegate.mDownloadOriginalImageFromTwitter3rdProviders = true;

                myTask2.parallelExecute();
            }
            catch (Throwable e) {
                MyLog.logException(e);
            }
        }
    };

    /**
     * Final step shared by every load path and by the deferred cache-hit path. It shows the loaded
     * size, or the original and loaded sizes, in the title, then fades the title out after one
     * second. A zero-sized drawable finishes a single-image viewer, or otherwise only hides the
     * title.
     */
    final AfterLoadedLogic afterLoadedLogic = new AfterLoadedLogic() {
        @Override
        public void onLoaded(boolean imageLoadSucceeded, int originalWidth, int originalHeight) {
            View view = getView();
            if (view == null) {
                MyLog.warn("view is null");
                return;
            }

            final MyImageView myImageView = (MyImageView) view.findViewById(R.id.myImageView);

            // プログレスバー非表示
            final ProgressBar waitBar = (ProgressBar) view.findViewById(R.id.waitBar);
            waitBar.setVisibility(View.GONE);

            myImageView.fitAndCenter();

            final Drawable drawable = myImageView.getDrawable();
            final int width = drawable.getIntrinsicWidth();
            final int height = drawable.getIntrinsicHeight();

            String leftString = "";
            // This tests the field mImageLoadSucceeded, not the parameter. Each caller either sets
            // the field just before the call or passes the field itself, so the two agree. A
            // failed load with a valid drawable still shows the toast and then falls through to
            // show sizes.
            if (width <= 0 || height <= 0 || !mImageLoadSucceeded) {
                // 読み込みに失敗
                Toast.makeText(getActivity(), R.string.failed_to_load_image_and_try_again, Toast.LENGTH_SHORT).show();

                // Only a missing or empty image stops here. With exactly one image there is
                // nothing else to page to, so the activity closes.
                if (width <= 0 || height <= 0) {
                    final ImageViewerActivity activity = getImageViewerActivity();
                    if (activity != null && activity.getImageCount() == 1) {
                        //  不正なら終了
                        activity.finish();
                        return;
                    }

                    hideTitle();
                    return;
                }
            }

            leftString += width + "x" + height;


            // オリジナルサイズ情報
            if (originalWidth > 0 && originalHeight > 0) {

                // Both dimensions must differ for the prefix to appear. For example, an original
                // of 4000x3000 loaded as 2048x1536 gives "4000x3000 => 2048x1536". A 2048x3000
                // original loaded as 2048x1536 shows only "2048x1536". The deferred cache-hit call
                // passes -1, so it never adds a prefix.
                if (originalWidth != width && originalHeight != height) {
                    leftString = originalWidth + "x" + originalHeight + " => " + leftString;
                }
            }

            // Saved later by onSaveInstanceState, so a recreated page keeps the last reported
            // original size.
            mOriginalWidth = originalWidth;
            mOriginalHeight = originalHeight;

            // 上部に情報を表示させる（タイトル領域を使う）
            final TextView titleText = (TextView) view.findViewById(R.id.titleText);
            titleText.setText(leftString);

            // 一定時間後に、タイトル表示領域を非表示にする
            Handler handler = new Handler();
            // A new main-thread-agnostic Handler is created here instead of mHandler, so it binds
            // to the looper of the thread running onLoaded.
            handler.postDelayed(new Runnable() {
                public void run() {
                    hideTitle();
                }
            }, 1 * 1000);
        }
    };

    /**
     * 画像を読み込むまでのミリ秒。
     *
     * @return 現在表示(current)中の場合は0を返す。それ以外は 1000[msec]を返す。
     */
    private int getDelayMsec() {
        // 現在表示ページかどうかで動作抑制
        final boolean current = isCurrentFragment();
        // The current page loads with no delay so the visible image appears at once. Neighbouring
        // pages created by the pager wait one second so they do not compete with it. For example,
        // position 3 with current index 3 gives 0; position 4 gives 1000.
        MyLog.debug("ImageViewerFragment: [" + mImageUrl + "][" + (current ? "current" : "not current") + "]");
        final int delayMsec;
        if(current) {
            // 現在表示ページの場合は遅延なしで読み込み
            delayMsec = 0;
            MyLog.debug("ImageViewerFragment: [" + mImageUrl + "] start (no delay)");
        }
        else {
            // それ以外は一定時間待ってから読み込む
            delayMsec = 1 * 1000;
            MyLog.debug("ImageViewerFragment: [" + mImageUrl + "] start (delaying...)");
        }
        return delayMsec;
    }

    /**
     * The unchecked cast fails if the fragment is hosted by another activity type; the result is
     * null when detached.
     */
    private ImageViewerActivity getImageViewerActivity() {
        return (ImageViewerActivity) getActivity();
    }

    /**
     * Fades the title out only if it is still visible, so repeated calls, such as the one-second
     * timer after a manual hide, do not restart the animation.
     */
    private void hideTitle() {
        //  タイトル表示領域を非表示にする
        View view = getView();
        if (view == null) {
            MyLog.warnWithCaller("view is null");
            return;
        }
        final TextView titleText = (TextView) view.findViewById(R.id.titleText);
        if (titleText.getVisibility() == View.VISIBLE) {
            AlphaAnimation anim = makeFadeOutAnimation(titleText);
            titleText.startAnimation(anim);
        }
    }

    /**
     * False while detached, because then getImageViewerActivity returns null.
     */
    private boolean isCurrentFragment() {
        ImageViewerActivity activity = getImageViewerActivity();
        return activity != null && mPositionInViewPager == activity.getCurrentFragmentIndex();
    }

    /**
     * ドラッグ後にスワイプで前後の画像に遷移できるかどうかを判定する。
     *
     * @param isFitToLeft 画像が左端にフィットしているかどうか。
     * @param isFitToRight 画像が右端にフィットしているかどうか。
     * @param dx x方向のスワイプ量。
     * @return スワイプで別の画像に遷移する場合は{@code true}。
     */
    private boolean isGoThrough(boolean isFitToLeft, boolean isFitToRight, float dx) {
        // Swiping to a neighbour is allowed only when the image edge touches the screen edge on
        // the side of the drag. There must also be a page in that direction. For example, with 3
        // images, position 0 fitted left with dx >= 0 gives false (no previous page), and position
        // 2 fitted right with dx <= 0 gives false (no next page). If neither edge applies, the
        // result is false.
        boolean swipeEnabled = false;
        ImageViewerActivity activity = getImageViewerActivity();
        if (activity != null) {
            if (isFitToLeft && dx >= 0) {
                // 先端ページ以外ならドラッグ許可
                swipeEnabled = mPositionInViewPager > 0;
            }
            else if (isFitToRight && dx <= 0) {
                // 最終ページ以外ならドラッグ許可
                swipeEnabled = mPositionInViewPager != activity.getImageCount() - 1;
            }
        }
        return swipeEnabled;
    }

    /**
     * 表示対象画像をロードする。キャッシュがある場合はそのキャッシュを採用する。
     *
     * @return 画像のセットまたは読み込みを開始できた場合は{@code true}。
     */
    private boolean loadImage() {
        // The return value is used by onActivityCreated: false hides the title, because no load
        // will ever update it.
        MyLog.debugWithCaller("loadImage[" + mImageUrl + "]");

        if (mImageUrl == null) {
            MyLog.errorWithCaller("url is null");
            Toast.makeText(getActivity(), "Invalid image url", Toast.LENGTH_LONG).show();
            return false;
        }

        final View view = getView();
        if (view == null) {
            return false;
        }

        final Activity activity = getActivity();
        // The badge is set up before the image is chosen, so it is also shown for media types
        // whose image is then skipped.
        final ImageView videoMark = (ImageView) view.findViewById(R.id.video_mark);

        // 動画判定
        a_2 drawable = null;
        MediaUrlType type = null;
        // Media entities of the current post take precedence. Only URLs without one go through the
        // non-blocking type lookup, which can answer UNKNOWN.
        MediaEntity mediaEntity = MediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(mImageUrl, ImageViewerActivity.sMediaEntities);
        if (mediaEntity != null) {
            type = MediaUrlType.ANIMATED_GIF_OR_VIDEO;
        }
        else {
            type = MediaUrlDispatcher.getMediaUrlType_NonBlocking(mImageUrl);
        }

        // Only this switch picks the badge drawable. UNKNOWN leaves drawable null, so the block
        // after it hides the badge at first, and the asynchronous check below may show it later.
        // Other types not listed also leave it hidden.
        switch (type) {
            case UNKNOWN:
                // 複数画像の場合のみメディアタイプを確認する
                if(getImageViewerActivity().getImageCount() >= 2) {
                    // 対象URLのメディアタイプが取得できたら動画マークを設定する
                    MediaUrlDispatcher.startMediaUrlCheckTask(getActivity(), mImageUrl, new MediaUrlCheckResultReceiver() {
                        @Override
                        public void onResult(MediaUrlCheckResult result) {
                            // The receiver sets up its own badge and opens the movie URL in the
                            // internal browser, instead of using onVideoMarkClick like the
                            // statically known types.
                            MovieUrlWithType movieUrlWithType = result.getMovieUrlWithType();
                            if (movieUrlWithType.getMovieUrl() != null) {
                                // found video url
                                videoMark.setVisibility(View.VISIBLE);
                                a_2 drawable = IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE, 32, 0xff1ab0d6);
                                videoMark.setImageDrawable(drawable);
                                videoMark.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BrowserUseCase.openInternalBrowser(activity, movieUrlWithType.getMovieUrl(), null);
                                    }
                                });
                            }
                            else {
                                // not found video url
                                videoMark.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                break;

            case ANIMATED_GIF_OR_VIDEO:
            case OFFICIAL_OLD_GIF:
                // Animated GIF or video types and the movie or browser types get the same play
                // icon with different tint values, and both open through onVideoMarkClick.
                drawable = IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE, 32, 0xff009944);
                break;
            case MOVIE_INTERNAL_PLAYER:
            case MOVIE_INTERNAL_BROWSER:
            case EX_BROWSER:
                drawable = IconUtil.createIconicFontDrawable(activity, c_2.PLAY_CIRCLE, 32, 0xff1ab0d6);
                break;
        }
        if(drawable != null) {
            videoMark.setVisibility(View.VISIBLE);
            videoMark.setImageDrawable(drawable);
            videoMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoMarkClick();
                }
            });
        }
        else {
            videoMark.setVisibility(View.GONE);
        }

        // Media URLs bypass the in-memory ImageCache. Their load task is told to prefer the
        // original from its local cache instead.
        final boolean isFennoriaMedia = MediaUrlDispatcher.isMediaUrl(mImageUrl);

        // キャッシュを使う
        final Bitmap cache;
        if (isFennoriaMedia) {
            // キャッシュには乗せずにローカルキャッシュから読み込む
            // （ローカルキャッシュが存在しない場合はこのあとDLする＝オリジナルのインターネット画像から取得する）
            cache = null;
        }
        else {
            // 通常の画像ならキャッシュを使う
            cache = ImageCache.getImage(mImageUrl);
        }

        // 画像取得
        final MyImageView myImageView = (MyImageView) view.findViewById(R.id.myImageView);
        // The URL is stored as the view's tag before any task starts.
        myImageView.setTag(mImageUrl);  // タグとして画像URL保持

        // 画像をセットする
        switch (type) {
            // This type shows no image at all. Returning false makes onActivityCreated hide the
            // title, since nothing will report a size.
            case OFFICIAL_OLD_GIF:
                // 画像は表示せずにスキップ
                myImageView.setVisibility(MyImageView.GONE);
                return false;
        }
        if (cache != null) {
            // キャッシュ画像あり

            MyLog.debugWithCaller("キャッシュを採用する");
            // A cache hit is set synchronously with no task. The fit and the size title wait until
            // the window has focus and the view has its size, through
            // mDoFitAndCenteringAtNextVisibleTime.
            myImageView.setImageBitmap(cache);

            // 自前フェードアニメ (500ms)
            final AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(500);
            myImageView.setAnimation(anim);
            myImageView.setVisibility(MyImageView.VISIBLE);

            // 次のウィンドウフォーカス取得時に画面フィットと中央配置（題して、Fit&Centering）を行う
            mDoFitAndCenteringAtNextVisibleTime = true;
            mImageLoadSucceeded = true;

            return true;
        }
        else {
            // キャッシュ画像なし

            MyLog.debugWithCaller("存在しないのでロード中表示にする");
            // Hidden but still laid out while loading. The cleared bitmap keeps the view from
            // showing an image left over from before.
            myImageView.setVisibility(MyImageView.INVISIBLE);
            myImageView.setImageBitmap(null);

            try {
                // オリジナルをメインとしてタスク生成
                final int delayMsec = getDelayMsec();
                final ImageLoadTaskForImageViewer myTask2 = new ImageLoadTaskForImageViewer(getActivity(), myImageView, mImageUrl, 0, delayMsec);
                myTask2.setPerfLogEventTitle("ImageLoadTask ImageViewer[" + mImageUrl + "]");

                if (isFennoriaMedia) {
                    // 事後処理のセット
                    myTask2.delegate.mPreferOriginalLocalCacheImageForTwitter3rdProviders = true;
                    myTask2.delegate.setOnImageLoadListener(new ImageLoadTaskDelegate.OnImageLoadListener() {
                        @Override
                        public void onAfterLoaded(boolean imageLoadSucceeded, int originalWidth, int originalHeight) {
                            mImageLoadSucceeded = imageLoadSucceeded;

                            // When the delegate reports that the original came from the local
                            // cache, the result is final. Otherwise
                            // afterLoadedLogicForTwitter3rdImage shows what was loaded and starts
                            // a second download of the original.
                            if (myTask2.delegate.mOriginalLocalCacheImageLoaded) {
                                // ローカルキャッシュが読み込まれた場合はここで表示を確定する
                                afterLoadedLogic.onLoaded(imageLoadSucceeded, originalWidth, originalHeight);
                            } else {
                                // ローカルキャッシュが読み込まれなかった場合はオリジナルを読み込む
                                afterLoadedLogicForTwitter3rdImage.run();
                            }
                        }

                        @Override
                        public void onBeforeDownload() {
                            mHandler.post(beforeDownloadLogic);
                        }
                    });

                } else {
                    // 事後処理のセット
                    myTask2.delegate.setOnImageLoadListener(new ImageLoadTaskDelegate.OnImageLoadListener() {
                        @Override
                        public void onAfterLoaded(boolean imageLoadSucceeded, int originalWidth, int originalHeight) {
                            mImageLoadSucceeded = imageLoadSucceeded;
                            afterLoadedLogic.onLoaded(imageLoadSucceeded, originalWidth, originalHeight);
                        }

                        @Override
                        public void onBeforeDownload() {
                            mHandler.post(beforeDownloadLogic);
                        }
                    });
                }

                // If task creation or execution throws, the error is only logged and loadImage
                // still returns true, leaving the view invisible with the title showing
                // "Loading...".
                myTask2.parallelExecute();
            } catch (Throwable e) {
                MyLog.logException(e);
            }
        }

        return true;
    }

    /**
     * Fades over 300 ms from opaque to transparent, then makes the view INVISIBLE so it keeps its
     * layout space. A view made GONE or INVISIBLE in the meantime is left as it is.
     */
    static AlphaAnimation makeFadeOutAnimation(final View targetView) {
        final AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public final void onAnimationStart(final Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public final void onAnimationEnd(final Animation animation) {
                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.setVisibility(View.INVISIBLE);
                }
            }
        });
        return anim;
    }

    /**
     * Builds an EntitySupport carrying only the post's media entities, with empty arrays for the
     * other entity kinds, so MediaUrlPresenter can resolve the video for mImageUrl. Nothing
     * happens while detached.
     */
    private void onVideoMarkClick() {
        // HINT: 動画リンク関連の処理のために {@link EntitySupport} として post の media エンティティの情報だけ渡す
        final EntitySupport entities = new EntitySupport() {
            @Override
            public HashtagEntity[] getHashtagEntities() {
                return new HashtagEntity[0];
            }

            @Override
            public MediaEntity[] getMediaEntities() {
                return ImageViewerActivity.sMediaEntities;
            }

            public SymbolEntity[] getSymbolEntities() {
                return new SymbolEntity[0];
            }

            @Override
            public URLEntity[] getURLEntities() {
                return new URLEntity[0];
            }

            @Override
            public UserMentionEntity[] getUserMentionEntities() {
                return new UserMentionEntity[0];
            }
        };

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            MediaUrlPresenter.openMediaUrl(activity, null, entities, mImageUrl);
        }
    }

    /**
     * Uses the activity's footer toolbar visibility as the shared on/off state. Hiding fades the
     * title and hides the buttons. Showing makes the title visible at once with no animation.
     */
    private void toggleIndicators() {
        final View view = getView();
        if (view != null) {
            final TextView titleText = (TextView) view.findViewById(R.id.titleText);
            // Assumes the fragment is attached, because the activity is used without a null check.
            View footerToolbar = getImageViewerActivity().findViewById(R.id.footerToolbar);
            if (footerToolbar.getVisibility() == View.VISIBLE) {
                hideTitle();
                getImageViewerActivity().hideButton();
            }
            else {
                titleText.setVisibility(View.VISIBLE);
                getImageViewerActivity().showButton();
            }
        }
    }

    public void doRotateLeft() {
        View view = getView();
        if (view != null) {
            MyImageView myImageView = (MyImageView) view.findViewById(R.id.myImageView);

            // Steps a quarter turn counter-clockwise through 0, 270, 180, 90 and back to 0. An
            // unknown value leaves the rotation unchanged.
            switch (myImageView.rotation) {
                case Rotation_0:   myImageView.rotation = MyImageView.Rotation.Rotation_270;  break;
                case Rotation_90:  myImageView.rotation = MyImageView.Rotation.Rotation_0;    break;
                case Rotation_180: myImageView.rotation = MyImageView.Rotation.Rotation_90;   break;
                case Rotation_270: myImageView.rotation = MyImageView.Rotation.Rotation_180;  break;
            }
            MyLog.debug("rotation[" + myImageView.rotation + "]");

            // 画面回転後、自動的にフィット＆センタリングする
            myImageView.fitAndCenter();
        }
    }

    public void doRotateRight() {
        View view = getView();
        if (view != null) {
            MyImageView myImageView = (MyImageView) view.findViewById(R.id.myImageView);

            // Steps a quarter turn clockwise through 0, 90, 180, 270 and back to 0, the inverse of
            // doRotateLeft.
            switch (myImageView.rotation) {
                case Rotation_0:   myImageView.rotation = MyImageView.Rotation.Rotation_90;   break;
                case Rotation_90:  myImageView.rotation = MyImageView.Rotation.Rotation_180;  break;
                case Rotation_180: myImageView.rotation = MyImageView.Rotation.Rotation_270;  break;
                case Rotation_270: myImageView.rotation = MyImageView.Rotation.Rotation_0;    break;
            }
            MyLog.debug("rotation[" + myImageView.rotation + "]");

            // 画面回転後、自動的にフィット＆センタリングする
            myImageView.fitAndCenter();
        }
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Fades the zoom percentage out over 200 ms and then makes it GONE, unlike the title, which
     * becomes INVISIBLE. It is called when a pinch ends.
     */
    protected void hideScaleText() { //  スケール表示領域を非表示にする

        View view = getView();
        if (view == null) {
            MyLog.warn("view is null");
            return;
        }

        final TextView scaleText = (TextView) view.findViewById(R.id.scaleText);
        if (scaleText.getVisibility() == View.VISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (scaleText.getVisibility() == View.VISIBLE) {
                        scaleText.setVisibility(View.GONE);
                    }
                }
            });
            scaleText.startAnimation(anim);
        }
    }

    /**
     * False while the view is gone; otherwise the answer comes from MyImageView.
     */
    public boolean isSmallInScreen() {
        View view = getView();
        if (view == null) {
            return false;
        }

        MyImageView myImageView = (MyImageView) view.findViewById(R.id.myImageView);
        return myImageView.isSmallInScreen();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.debugWithCaller("start");

        // The keys must match those written by onSaveInstanceState. A recreated fragment gets its
        // URL and position only from here, because setFragmentInfo is not called again.
        if (savedInstanceState != null) {
            MyLog.debugWithCaller("データ復元");
            mImageUrl = savedInstanceState.getString("IMAGE_URL");
            mPositionInViewPager = savedInstanceState.getInt("mPositionInViewPager");
            mOriginalWidth = savedInstanceState.getInt("ORIGINAL_WIDTH");
            mOriginalHeight = savedInstanceState.getInt("ORIGINAL_HEIGHT");
        }

        // The load runs here, after the view exists, because loadImage needs getView.
        if (!loadImage()) {
            View view = getView();
            if (view != null) {
                final TextView titleText = (TextView) view.findViewById(R.id.titleText);
                titleText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only the settings-screen request is handled. Every request code is still passed on to
        // super.
        switch (requestCode) {

            case REQUEST_APPLICATION_DETAILS_SETTINGS:
                // 設定画面から戻ってきた
                if (android.support.v4.content.a_2.a(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // 権限が付与されていたので、保存処理を実行
                    showImageDumpConfirmDialog();

                } else {
                    // まだ権限が付与されていないので何もしない
                    MyLog.warnWithCaller("設定画面から戻るも権限がないので続行不可");
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final View v = getView();
        if (v == null) {
            MyLog.warn("view is null");
            return;
        }

        // 画面回転時、レイアウト確定後に回転をリセットしてフィット＆センタリングする
        View topView = v.findViewById(R.id.myImageView);
        topView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MyImageView myImageView = (MyImageView) v.findViewById(R.id.myImageView);
                myImageView.rotation = MyImageView.Rotation.Rotation_0;
                myImageView.fitAndCenter();

                final ViewTreeObserver viewTreeObserver = topView.getViewTreeObserver();
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.debugWithCaller("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the pager adds the view.
        View view = inflater.inflate(R.layout.fragment_image_viewer, null);

        final TextView titleText = (TextView) view.findViewById(R.id.titleText);
        // Placeholder until afterLoadedLogic replaces it with the size text.
        titleText.setText("Loading...");
        titleText.setVisibility(View.VISIBLE);

        final MyImageView imageView = (MyImageView) view.findViewById(R.id.myImageView);
        imageView.setOnClickWithPointListener(new MyImageView.OnClickWithPointListener() {
            @Override
            public void onClick(MotionEvent e) {

                // With the "ImageViewerBackOnTap" setting off, every tap only toggles the
                // indicators. With the default, true, the tap position decides.
                final SharedPreferences pref = PrefUtil.getSharedPreferences(getActivity());
                if (pref != null
                        && !pref.getBoolean("ImageViewerBackOnTap", true)) {
                    // タップでは戻らない設定の場合は、戻らずにインジケータを切り替える
                    toggleIndicators();
                    return;
                }

                // 上部20%未満をタップした場合はインジケータを切り替える
                int height = imageView.getHeight();
                float y = e.getY();
                // A tap in the top 20% toggles the indicators and any lower tap closes the viewer.
                // For example, with height 1000 and y 150, the ratio 0.15 toggles, and y 400
                // closes. A height of 0 skips the ratio, so the tap closes the viewer.
                if (height != 0) {
                    MyLog.debugWithCaller("point, y[" + y + "] height[" + height + "] p[" + (int) (y / height * 100.0) + "]");

                    if (y / height < 0.2f) {
                        toggleIndicators();
                        return;
                    }
                }

                //  画像ビューアを終了
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        //  画像の拡大縮小リスナーを登録
        imageView.setOnScaleListener(new MyImageView.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                // スケール表示エリアにスケール値を表示させる
                TextView titleText = (TextView) view.findViewById(R.id.scaleText);
                if (titleText.getVisibility() != View.VISIBLE) {
                    titleText.setVisibility(View.VISIBLE);
                }
                // Truncates to a whole percentage: a scale of 1.5 shows "150%" and 0.333 shows
                // "33%".
                titleText.setText((int) (scale * 100.0) + "%");
            }

            @Override
            public void onScaleEnd(boolean swipeEnabled) {
                MyLog.debug("ImageViewerFragment: onScaleEnd[" + swipeEnabled + "]");
                // MyImageView decides after a pinch whether the pager may swipe, for example when
                // zoomed in.
                getImageViewerActivity().setSwipeEnabled(swipeEnabled);

                // スケール表示を非表示にする
                hideScaleText();
            }
        });

        //  画像のドラッグリスナーを登録
        imageView.setOnMoveListener(new MyImageView.OnMoveListener() {
            @Override
            public void onMoveEnd(boolean isFitToLeft, boolean isFitToRight, float dx, boolean inScreen) {

                final ImageViewerActivity activity = getImageViewerActivity();

                // A drag that stays inside the screen only logs and leaves swiping as it is.
                if (inScreen) {
                    MyLog.debug("ImageViewerFragment: onMoveEnd(in screen), isFitToLeft[" + isFitToLeft + "], isFitToRight[" + isFitToRight + "], dx[" + dx + "]");

                } else {
                    // 画面外の場合だけ、スワイプの有効無効と連動させる

                    boolean swipeEnabled = activity.isSwipeEnabled();
                    MyLog.debug("ImageViewerFragment: onMoveEnd, swipeEnabled[" + swipeEnabled + "], fitToLeft[" + isFitToLeft + "], fitToRight[" + isFitToRight + "], dx[" + dx + "]");

                    // 前画像or次画像に遷移する場合は true
                    final boolean go_through = isGoThrough(isFitToLeft, isFitToRight, dx);

                    // Swiping is switched on only when it is off and isGoThrough allows it, and
                    // off only when it is on and isGoThrough forbids it, so the activity sees a
                    // change only when the state changes.
                    if (!swipeEnabled) {
                        // 遷移不可のときに、次or前画像に行ける場合はswipe対応可能なモードに変更する
                        if (go_through) {
                            MyLog.debug(" ImageViewerFragment: swipe enabled");
                            activity.setSwipeEnabled(true);
                        }
                    } else {
                        // swipe可能なときに、次or前画像に行けない場合はswipe不可のモードに変更する
                        if (!go_through) {
                            MyLog.debug(" ImageViewerFragment: swipe disabled");
                            activity.setSwipeEnabled(false);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        MyLog.info("ImageViewerFragment.onDestroy[" + Process.myPid() + "]");

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        MyLog.debug("ImageViewerFragment.onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to the dispatcher
        ImageViewerFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.info("ImageViewerFragment.onResume() start[" + Process.myPid() + "]");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        MyLog.debugWithCaller("save[" + mImageUrl + "]");
        // These keys are read back in onActivityCreated; renaming one side breaks restoration.
        outState.putString("IMAGE_URL", mImageUrl);
        outState.putInt("mPositionInViewPager", mPositionInViewPager);
        outState.putInt("ORIGINAL_WIDTH", mOriginalWidth);
        outState.putInt("ORIGINAL_HEIGHT", mOriginalHeight);
    }

    /**
     * Called by the hosting activity rather than by the framework. On the first focus gain after a
     * cache hit, it runs afterLoadedLogic with -1 sizes so that only the displayed size is shown,
     * then clears the flag so that later focus changes do nothing.
     */
    public void onWindowFocusChangedByActivity(final boolean hasFocus) {

        if (hasFocus) {
            if (mDoFitAndCenteringAtNextVisibleTime) {
                // 画面フィットと中央配置（題して、Fit&centering）
                afterLoadedLogic.onLoaded(mImageLoadSucceeded, -1, -1);
                mDoFitAndCenteringAtNextVisibleTime = false;
            }
        }
    }

    /**
     * Must be called before onActivityCreated, because loadImage uses both values and fails with a
     * toast when the URL is null.
     */
    public void setFragmentInfo(int positionInViewPager, String url) {
        mPositionInViewPager = positionInViewPager;
        mImageUrl = url;
    }

    public void showDeniedForExternalStorage() {
        // 権限を取得できなかった場合の処理
        MyLog.warnWithCaller("External storage permission denied");
    }

    /**
     * The "ShowImageSaveConfirmDialog" setting, true by default, decides between asking first and
     * saving at once. Either way, the save is started through MediaDownloadSaveTask with the
     * current URL. The dialog theme follows the app's light or dark theme.
     */
    public void showImageDumpConfirmDialog() {

        // 確認ダイアログ表示ON/OFFチェック
        SharedPreferences pref = PrefUtil.getSharedPreferences(getActivity());
        boolean spShowConfirm = pref.getBoolean("ShowImageSaveConfirmDialog", true);

        // 確認ダイアログ表示
        if (spShowConfirm) {
            DialogHelper.Builder builder = new DialogHelper.Builder(new ContextThemeWrapper(getActivity(),
                    ThemeColor.isLightTheme(ThemeColor.theme) ? R.style.MyAppTheme_Light : R.style.MyAppTheme_Black));
            builder.setTitle(R.string.browser_save_image_confirm_title);
            builder.setMessage(R.string.browser_save_image_confirm_message);

            builder.setNegativeButton(R.string.common_no, null);
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MediaDownloadSaveTask.startImageLoadDumpTask(getActivity(), mImageUrl);
                }
            });

            builder.show();
        } else {
            // 直接保存
            MediaDownloadSaveTask.startImageLoadDumpTask(getActivity(), mImageUrl);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. OK opens the app's settings
     * screen with REQUEST_APPLICATION_DETAILS_SETTINGS, which onActivityResult handles on return.
     */
    public void showNeverAskForExternalStorage() {
        // 「今後表示しない」が選ばれた場合の処理
        MyLog.warnWithCaller("External storage permission denied (never ask)");

        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        builder.setNotCancelable();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // アプリケーション個別の設定画面を開く
                startActivityForResult(TPCoreUtil.createApplicationDetailsSettingsOpenIntent(getActivity()), REQUEST_APPLICATION_DETAILS_SETTINGS);
            }
        });
        builder.show();
    }

    /**
     * Explains why storage access is needed. OK continues the pending request with proceed and
     * Cancel abandons it with cancel.
     */
    public void showRationaleForExternalStorage(final d.a.b_2 request) {
        // rationale パーミッション許可が必要な場合の処理
        MyLog.infoWithCaller("rationale storage permission");

        new DialogHelper.Builder(getActivity())
                .setMessage(R.string.require_storage_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with request
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel request
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Callback for a finished image load: whether it succeeded and the original size, where a
     * value that is not positive means unknown.
     */
    interface AfterLoadedLogic {
        void onLoaded(boolean succeeded, int originalWidth, int originalHeight);
    }
}
