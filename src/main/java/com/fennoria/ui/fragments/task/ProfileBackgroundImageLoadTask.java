/*
 * Loads a profile's background image off the UI thread, scales it to the width of a given view,
 * tints it for the current theme, and shows it in that view's background ImageView. The background
 * step first tries a local cache file that is still inside its keep period; if that fails it
 * downloads the image and saves the unfiltered download to the cache. Either way, filter() is
 * applied last, so the cache holds the raw image and the scaling and tint are redone on every
 * load. The fragment and the view are held weakly, and the task quietly gives up if either is
 * gone.
 */
package com.fennoria.ui.fragments.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennoria.R;
import com.fennoria.core.ui.ImageLoadTaskDelegate;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.domain.ThemeColor;
import com.fennoria.ui.fragments.ProfileFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ParallelAsyncTask;

public class ProfileBackgroundImageLoadTask extends ParallelAsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ProfileFragment> mProfileFragmentRef;
    private final String mBackgroundImageUrl;
    private final WeakReference<View> mViewRef;

    public ProfileBackgroundImageLoadTask(ProfileFragment fragment, String url, View view) {
        mProfileFragmentRef = new WeakReference<>(fragment);
        mBackgroundImageUrl = url;
        mViewRef = new WeakReference<>(view);
    }

    /**
     * Returns a copy of src resized to the view's current width with its aspect ratio kept, or
     * null if the view is gone, has zero width, or memory runs out.
     */
    private Bitmap filter(Bitmap src) {
        if (src == null || mViewRef.get() == null) {
            return null;
        }

        final int destWidth = mViewRef.get().getWidth();
        // Integer math: a 1500x500 source on a 1080-wide view gives 1080 * 500 / 1500 = 360.
        final int destHeight = destWidth * src.getHeight() / src.getWidth();


        // A view that has not been laid out yet reports width 0, which ends here with null.
        if (destWidth == 0 || destHeight == 0) {
            DebugLog.w("invalid width/height [" + destWidth + ", " + destHeight + "]");
            return null;
        }

        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(
                    destWidth,
                    destHeight,
                    src.getConfig());

            Canvas canvas = new Canvas(bmp);


            int addColor;
            if (ThemeColor.isLightTheme(ThemeColor.theme)) {
                // white
                addColor = 0x00808080;
            } else {
                // black
                addColor = 0x00000000;
            }
            int mulColor = 0x00808080;
            // LightingColorFilter multiplies each RGB channel by mulColor/255 and then adds
            // addColor. A 0x80 multiplier takes a channel of 200 to about 100. The light-theme add
            // lifts that to about 228, while the dark theme keeps it at 100.
            LightingColorFilter colorFilter = new LightingColorFilter(mulColor, addColor);

            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);

            Matrix m = new Matrix();
            // A single uniform factor for both axes, which matches destHeight because it was
            // derived with the same ratio.
            float scale = (float)destWidth / (float)src.getWidth();
            m.postScale(scale, scale);
            canvas.drawBitmap(
                    src,
                    m,
                    paint);

        } catch (OutOfMemoryError e) {
            DebugLog.e(e);
            bmp = null;
        }

        return bmp;
    }

    @Override
    protected Bitmap doInBackground(Void... arg0) {
        // 背景画像の読み込み
        Bitmap bitmap = null;

        SystemClock.sleep(300);

        // WeakReference チェック
        if (mProfileFragmentRef.get() == null) {
            // bitmap is still null here, so the task ends with no result when the fragment has
            // been collected.
            return bitmap;
        }
        FragmentActivity activity = mProfileFragmentRef.get().getActivity();
        if (activity == null) {
            DebugLog.i("context is null");
            return null;
        }

        // check cache
        String cacheFilePath = TPImageUtil.getLocalImageCacheFilePath(activity, mBackgroundImageUrl, 0);
        // Only a cache file still inside its keep period for this URL is read; an older file falls
        // through to a fresh download.
        if (ImageLoadTaskDelegate.isLocalImageCacheFileWithInKeepSec(cacheFilePath, mBackgroundImageUrl)) {
            // local cache found
            try {
                bitmap = BitmapFactory.decodeFile(cacheFilePath);
                if (bitmap != null) {
                    return filter(bitmap);
                }

            } catch (OutOfMemoryError e) {
                DebugLog.e(e);
                // An out-of-memory decode ends the task without deleting the file or downloading
                // again.
                return null;
            }

            // キャッシュ画像が見つかったがデコードに失敗したのでキャッシュファイルを削除しておく
            File localImageCacheFile = new File(cacheFilePath);
            // Reached only when decodeFile returned null, so the unreadable file is removed before
            // the download below rewrites it.
            localImageCacheFile.delete();
        }

        // download image
        try {
            bitmap = TPImageUtil.downloadImage(activity, mBackgroundImageUrl);
            if (bitmap != null) {
                // local cache save
                String cacheFilename = TPImageUtil.makeLocalImageCacheFilename(mBackgroundImageUrl, 0);
                // The unfiltered download is what gets cached, so a later cache hit is filtered
                // the same way as a fresh download.
                TPImageUtil.dumpImageToInternalStorageImageCache(cacheFilename, bitmap, activity);
            }
        } catch (IOException e) {
            DebugLog.e(e);
            bitmap = null;
        }

        return filter(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // Covers every failure from the background step, and also a view that was collected while
        // the task ran.
        if (bitmap == null || mViewRef.get() == null) {
            return;
        }

        final ImageView bgView = (ImageView)mViewRef.get().findViewById(R.id.background_image_view);
        if (bgView != null) {
            bgView.setImageBitmap(bitmap);  // ここはBitmapをそのまま使う
            bgView.setVisibility(View.VISIBLE);

            // The view is sized to the drawable's own size with all margins cleared, so the bitmap
            // shows at the scaled size computed in filter().
            final int borderWidth = bgView.getDrawable().getIntrinsicWidth();
            final int borderHeight = bgView.getDrawable().getIntrinsicHeight();

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)bgView.getLayoutParams();
            marginLayoutParams.topMargin = 0;
            marginLayoutParams.bottomMargin = 0;
            marginLayoutParams.leftMargin = 0;
            marginLayoutParams.rightMargin = 0;
            marginLayoutParams.width = borderWidth;
            marginLayoutParams.height = borderHeight;
            bgView.setLayoutParams(marginLayoutParams);
        }
    }

}
