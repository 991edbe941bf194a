/*
 * Loads a profile's background image off the UI thread, tones it by theme and scales it to the
 * width of the fragment's view, then shows it in that view's background image view. doInBackground
 * waits 300 ms first. It then uses the local image cache file if ImageLoadTaskDelegate says it is
 * still within its keep time, and otherwise downloads the image and writes it to the cache; in
 * both cases the bitmap goes through filter. The fragment and view are held weakly, so if either
 * is gone the task yields null and onPostExecute changes nothing.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennoria.core.ui.ImageLoadTaskDelegate;
import com.fennoria.shared_core.util.TPImageUtil;
import com.fennoria.domain.ThemeColor;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.profile.ProfileFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import lombok.val;

public class ProfileBackgroundImageLoadTask extends MyAsyncTask<Void, Void, Bitmap> {
    public final String mBackgroundImageUrl;
    public final WeakReference<ProfileFragment> mProfileFragmentRef;
    public final WeakReference<View> mViewRef;

    public ProfileBackgroundImageLoadTask(ProfileFragment f, String backgroundImageUrl, View fragmentView) {
        this.mProfileFragmentRef = new WeakReference<>(f);
        this.mBackgroundImageUrl = backgroundImageUrl;
        this.mViewRef = new WeakReference<>(fragmentView);
    }

    /**
     * Scales src to the view's current width while keeping the aspect ratio: a 1500x500 source in
     * a 1080-wide view gives 1080x360 at scale 0.72. It returns null when the view is not yet laid
     * out (width 0), when the source is so wide that integer division gives a height of 0, or when
     * memory runs out.
     */
    private Bitmap filter(Bitmap src) {
        if (src == null || mViewRef.get() == null) return null;

        int targetWidth = mViewRef.get().getWidth();
        int targetHeight = src.getHeight() * targetWidth / src.getWidth();
        if (targetWidth == 0 || targetHeight == 0) {
            MyLog.w("invalid width/height [" + targetWidth + ", " + targetHeight + "]");
            return null;
        }

        try {
            // 拡大縮小
            Bitmap dst = Bitmap.createBitmap(targetWidth, targetHeight, src.getConfig());
            Canvas canvas = new Canvas(dst);

            // 色フィルタ : ダークテーマの場合は暗くする
            int mask = ThemeColor.isLightTheme(ThemeColor.theme) ? 0x808080 : 0x0;
            LightingColorFilter filter = new LightingColorFilter(0x808080, mask);
            Paint paint = new Paint();
            paint.setColorFilter(filter);

            Matrix matrix = new Matrix();
            float scale = (float)targetWidth / src.getWidth();
            matrix.postScale(scale, scale);
            canvas.drawBitmap(src, matrix, paint);

            return dst;

        } catch (OutOfMemoryError e) {
            MyLog.e(e);

            return null;
        }
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        // 一旦待たせる
        SystemClock.sleep(300);

        if (mProfileFragmentRef.get() == null) {
            return null;
        }
        val fragmentActivity = mProfileFragmentRef.get().getActivity();
        if (fragmentActivity == null) {
            MyLog.ww("context is null");
            return null;
        }

        String localImageCacheFilePath = TPImageUtil.getLocalImageCacheFilePath(fragmentActivity, mBackgroundImageUrl, 0);

        // cahce が生きていたら使う
        if (ImageLoadTaskDelegate.isLocalImageCacheFileWithInKeepSec(localImageCacheFilePath, mBackgroundImageUrl)) {
            // cached bitmap

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(localImageCacheFilePath);

                // A cached file that decodes is filtered and returned directly, with no download
                // even if filter yields null. A file that fails to decode falls through, is
                // deleted, and the image is downloaded again.
                if (bitmap != null) {
                    return filter(bitmap);
                }
            } catch (OutOfMemoryError e) {
                MyLog.e(e);
                return null;
            }

            // cacheファイルが壊れている(decodeFileできない)時はファイル削除
            val file = new File(localImageCacheFilePath);
            file.delete();
        }

        // An IOException during download gives null. A null download is not cached, and
        // filter(null) returns null.
        try {
            // load
            val bitmap = TPImageUtil.downloadImage(fragmentActivity, mBackgroundImageUrl);

            // ファイル保存
            if (bitmap != null) {
                val cacheFilename = TPImageUtil.makeLocalImageCacheFilename(mBackgroundImageUrl, 0);
                TPImageUtil.dumpImageToInternalStorageImageCache(cacheFilename, bitmap, fragmentActivity);
            }

            return filter(bitmap);
            
        } catch (IOException e) {
            MyLog.e(e);
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null && mViewRef.get() != null) {
            View fragmentView = mViewRef.get();
            ImageView imageView = fragmentView.findViewById(R.id.background_image_view);
            // A view without the background image view leaves the result unused.
            if (imageView != null) {
                imageView.setImageBitmap(result);
                imageView.setVisibility(View.VISIBLE);

                // resize
                int width = imageView.getDrawable().getIntrinsicWidth();
                int height = imageView.getDrawable().getIntrinsicHeight();
                // The cast requires the image view's layout params to be MarginLayoutParams.
                // Margins are cleared and the view is sized to the drawable's intrinsic size.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.width = width;
                layoutParams.height = height;
                imageView.setLayoutParams(layoutParams);
            }
        }
    }
}
