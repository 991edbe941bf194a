/*
 * Loads an image for a list row through ImageLoadTaskBase and shows it, optionally rounded. On
 * success the view is sized to the bitmap and the image set; on failure a dummy drawable is
 * decoded, resized to the shrunken size, cached under the task's tag and shown instead. Canceled
 * loads, collected views and tag mismatches are dropped before any change. The view is then faded
 * in when configured and made visible, and the listener is notified.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.fennoria.R;
import com.fennoria.common.ImageCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.ui.ImageLoadTaskBase;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;
import com.fennoria.shared_core.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.ImageResizeException;
import jp.quasatro.util.LogUtil;

public class ImageLoadTaskForListView extends ImageLoadTaskBase {
    private final WeakReference<ImageView> mImageViewRef;
    /**
     * Passed to every setRoundedImage call, for both the loaded image and the dummy.
     */
    private final boolean mRounded;

    public ImageLoadTaskForListView(Context context, ImageView imageView, String imageUrl, int shrunkenSize, int squareSize, boolean rounded) {
        super(context, imageUrl, shrunkenSize, squareSize, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
        mRounded = rounded;
    }

    private void setAlphaAnimationIfNeeded(ImageView imageView) {
        // A 500 ms fade from 10% to full opacity, applied only when the global config flag is set.
        if (TPConfig.useImageAlphaAnimation) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
            alphaAnimation.setDuration(500);
            imageView.setAnimation(alphaAnimation);
        }
    }

    @Override
    protected View getTargetView() {
        return mImageViewRef.get();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (delegate.isImageLoadCanceled()) {
            LogUtil.verbose("load canceled");
            return;
        }
        ImageView imageView = mImageViewRef.get();
        if (imageView == null || !isTagNullOrEquals()) {
            return;
        }

        if (result != null) {
            // re-adjust layout
            MyRowAdapterUtil.myAdjustImageSize(imageView, result);

            // show image
            TPImageUtil.setRoundedImage(imageView, result, mRounded);
        } else {
            // image error

            LogUtil.info(" image load error");

            // show dummy image
            Context context = mContextRef.get();
            // With the context gone the row is left as is, and the listener is not called.
            if (context == null) {
                return;
            }
            Bitmap dummyImage;
            try {
                // The dummy is fitted to a square of the shrunken size, e.g. 120 by 120 when
                // mShrinkedImageSize is 120.
                dummyImage = TPImageUtil.resizeImage_SizePrior(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy_image),
                        delegate.mShrinkedImageSize, delegate.mShrinkedImageSize);
            } catch (OutOfMemoryError e) {
                // An out-of-memory or resize failure returns early, leaving the view unchanged and
                // the listener uncalled.
                LogUtil.logException(e);
                return;
            } catch (ImageResizeException e) {
                LogUtil.logException(e);
                return;
            }
            ImageCache.setImage(mTag, dummyImage);    // キャッシュに登録（リサイズしたイメージを登録）
            TPImageUtil.setRoundedImage(imageView, dummyImage, mRounded);
        }

        // show
        setAlphaAnimationIfNeeded(imageView);
        // Made visible after the image and optional animation are set, on both the success and
        // dummy paths.
        imageView.setVisibility(View.VISIBLE);

        // The listener gets the original result, so it sees null even when the dummy was shown.
        delegate.execOnImageLoadListener(result);
    }
}
