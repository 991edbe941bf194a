/*
 * Background task that crops a bitmap with TPImageUtil's inscribe-cut operation and stores the
 * result in ImageCache under the image URL plus ":cut". The source bitmap is held only weakly, so
 * if it is collected before doInBackground runs, the task returns null without touching the cache.
 * Any throwable from the cut or the cache store is logged and also yields null.
 */
package com.fennoria.shared_core.ui;

import android.graphics.Bitmap;

import com.fennoria.common.ImageCache;
import com.fennoria.shared_core.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public abstract class InscribeCutImageTask extends MyAsyncTask<Void, Void, Bitmap> {

    /**
     * Weak so a queued task does not keep a possibly large bitmap reachable; a cleared reference
     * means there is nothing to cut.
     */
    public final WeakReference<Bitmap> mImageRef;

    public final String mImageUrl;

    public InscribeCutImageTask(String imageUrl, Bitmap image) {
        super();
        mImageUrl = imageUrl;
        mImageRef = new WeakReference<>(image);
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        try {
            Bitmap image = mImageRef.get();
            if (image == null) return null;

            Bitmap inscribeCutImage = TPImageUtil.INSTANCE.getInscribeCutImage(image);

            // Timing starts after the cut, so the logged elapsed time covers only the cache store
            // and the log call.
            long t = System.currentTimeMillis();
            // Key example: a URL "u" is cached as "u:cut".
            ImageCache.setImage(mImageUrl + ":cut", inscribeCutImage);
            MyLog.dWithElapsedTime("__prepareImageView[{elapsed}ms][" + mImageUrl + "]" +
                    ", found cache, cut [" + image.getWidth() + "," + image.getHeight() + "]" +
                    " => " +
                    ((inscribeCutImage != null) ? inscribeCutImage.getWidth() : null) + "," +
                    ((inscribeCutImage != null) ? inscribeCutImage.getHeight() : null) + "]", t);

            return inscribeCutImage;
        } catch (Throwable t) {
            MyLog.e(t);
        }
        return null;
    }

    public final WeakReference<Bitmap> getMImageRef() {
        return mImageRef;
    }

    public final String getMImageUrl() {
        return mImageUrl;
    }
}
