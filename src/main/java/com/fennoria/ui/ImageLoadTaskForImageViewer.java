/*
 * Loads one image through ImageLoadTaskBase for ImageViewerActivity and shows it when done.
 * onPostExecute drops the result if the load was canceled, the view was collected or the tag check
 * fails; a bitmap is set, sized and made visible, while a failure leaves whatever image is already
 * shown. The listener hears about both outcomes.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.core.ui.ImageLoadTaskBase;
import com.fennoria.core.ui.adapter.MyRowAdapterUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.LogUtil;

// ImageLoadTask for ImageViewerActivity
public class ImageLoadTaskForImageViewer extends ImageLoadTaskBase {
    /**
     * Weak so a closed viewer's image view is not kept alive by a pending load.
     */
    private final WeakReference<ImageView> mImageViewRef;

    public ImageLoadTaskForImageViewer(Context context, ImageView imageView, String imageUrl, int shrunkenSize, int squareSize) {
        // The view's tag at construction time, as a string or null, is handed to the base class.
        super(context, imageUrl, shrunkenSize, squareSize, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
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
            // show image
            imageView.setImageBitmap(result);

            // re-adjust layout (call after setImageBitmap())
            MyRowAdapterUtil.myAdjustImageSize(imageView, result);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // image error

            LogUtil.info(" image load error");

            LogUtil.debug(" keep first image.");
        }
        // The listener receives null when the load failed.
        delegate.execOnImageLoadListener(result);
    }
}
