/*
 * Crops an already loaded bitmap in the background with TPImageUtil's inscribe cut, stores the
 * result in ImageCache under the image URL plus ":cut", and returns the cropped bitmap. The source
 * bitmap is held weakly, so if it has been collected before the task runs, nothing is cropped or
 * cached and the result is null.
 */
package com.fennoria.core.ui;

import android.graphics.Bitmap;

import com.fennoria.common.ImageCache;
import com.fennoria.shared_core.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

abstract public class InscribeCutImageTask extends MyAsyncTask<Void, Void, Bitmap> {

    public final String mImageUrl;
    public final WeakReference<Bitmap> mImageRef;

    public InscribeCutImageTask(String imageUrl, Bitmap image) {
        mImageUrl = imageUrl;
        mImageRef = new WeakReference<Bitmap>(image);
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        try {
            Bitmap bmp = mImageRef.get();
            if (bmp == null) {
                return null;
            }
            Bitmap cutBmp = TPImageUtil.getInscribeCutImage(bmp);
            // The timer starts after the crop, so the logged time covers only the cache write.
            long start = System.currentTimeMillis();
            // 切り抜き済み画像を ":cut" 付きのキーでキャッシュする
            ImageCache.setImage(mImageUrl + ":cut", cutBmp);
            MyLog.dWithElapsedTime("__prepareImageView[{elapsed}ms]["+mImageUrl+"]"
                    + ", found cache, cut ["+bmp.getWidth()+","+bmp.getHeight()+"] => "
                    + cutBmp.getWidth() + "," + cutBmp.getHeight() + "]", start);
            return cutBmp;
        } catch (Throwable e) {
            MyLog.e(e);
        }
        return null;
    }
}
