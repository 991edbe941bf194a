/*
 * Shows a list-row image once a load run by ImageLoadTaskBase finishes. The constructor passes the
 * ImageView's tag to the base task as its tag and keeps the view weakly. onPostExecute gives up
 * when the load was canceled, the view has been collected or isTagNullOrEquals fails. Otherwise it
 * sets the bitmap, or a resized dummy image when loading failed, optionally fades it in, and marks
 * the view's tag as succeeded before calling the load listener.
 */
package com.fennoria.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.fennoria.common.ImageCache;
import com.fennoria.core.R;
import com.fennoria.shared_api.ImageLoadTaskConfig;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.shared_core.util.ImageLoadTaskBase;
import com.fennoria.shared_core.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public final class ImageLoadTaskForListView extends ImageLoadTaskBase {
    public final ImageLoadTaskConfig config;
    public final boolean mRounded;
    public final WeakReference<ImageView> mImageViewRef;

    public ImageLoadTaskForListView(ImageLoadTaskConfig config, ImageView imageView, boolean rounded) {
        // A view with no tag passes null to the base task; otherwise the tag's toString is used.
        super(config, (imageView.getTag() != null) ? imageView.getTag().toString() : null);
        this.config = config;
        mRounded = rounded;
        mImageViewRef = new WeakReference<>(imageView);
    }

    private void setAlphaAnimationIfNeeded(ImageView imageView) {
        if (TPConfig.Companion.getUseImageAlphaAnimation().getValue()) {
            // Fades from 10% to full opacity over 500 ms, and only when the shared config flag is
            // on.
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1f);
            animation.setDuration(500);
            imageView.setAnimation(animation);
        }
    }

    @Override
    public View getTargetView() {
        return mImageViewRef.get();
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (getDelegate().isImageLoadCanceled()) {
            // キャンセルされた
            MyLog.dd("load canceled[" + config.getImageUrl() + "]");
            return;
        }

        ImageView imageView = mImageViewRef.get();
        if (imageView == null) {
            return;
        }

        if (!isTagNullOrEquals()) {
            return;
        }

        if (bitmap != null) {
            TPImageUtil.INSTANCE.adjustImageViewSize(imageView, bitmap);

            TPImageUtil.INSTANCE.setRoundedImage(imageView, bitmap, mRounded);
        } else {
            MyLog.e(" image load error[" + config.getImageUrl() + "]");

            Context context;
            if ((context = getMContextRef().get()) == null) {
                return;
            }
            Bitmap resultBitmap;
            try {
                Bitmap dummyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy_image);
                // The placeholder is resized using the delegate's shrunk size for both width and
                // height.
                resultBitmap = TPImageUtil.INSTANCE.resizeImage_SizePrior(dummyBitmap, getDelegate().getMShrunkImageSize(), getDelegate().getMShrunkImageSize());
            } catch (OutOfMemoryError e) {
                MyLog.e(e);
                return;
            } catch (Exception e) {
                // TPImageUtil throws TkUtilException undeclared (a failed resize), so Java can
                // only catch it as Exception.
                MyLog.e(e);
                return;
            }
            // Cached under the tag captured at construction, so later lookups by that tag find the
            // placeholder.
            ImageCache.setImage(getMTag(), resultBitmap); // use-cache

            TPImageUtil.INSTANCE.setRoundedImage(imageView, resultBitmap, mRounded);
        }

        setAlphaAnimationIfNeeded(imageView);
        imageView.setVisibility(View.VISIBLE);
        // The "(success)" suffix makes the tag differ from the bare URL.
        imageView.setTag(config.getImageUrl() + "(success)");
        // Receives the original bitmap, which is null when the placeholder was shown.
        getDelegate().execOnImageLoadListener(bitmap);
    }
}
