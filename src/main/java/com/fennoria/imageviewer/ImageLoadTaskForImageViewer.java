/*
 * Shows a bitmap loaded by ImageLoadTaskBase in an image viewer's ImageView. The constructor
 * passes the view's tag text to the base and keeps only a weak reference to the view. In
 * onPostExecute, the result is dropped if the load was canceled, the view is gone or the tag check
 * fails. Otherwise the bitmap is shown and the load listener is called.
 */
package com.fennoria.imageviewer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.shared_api.ImageLoadTaskConfig;
import com.fennoria.shared_core.util.ImageLoadTaskBase;
import com.fennoria.shared_core.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public final class ImageLoadTaskForImageViewer extends ImageLoadTaskBase {

    public final WeakReference<ImageView> mImageViewRef;

    public ImageLoadTaskForImageViewer(ImageLoadTaskConfig config, ImageView imageView) {
        // A view with no tag gives the base a null key instead of "null".
        super(config, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
    }

    @Override
    public View getTargetView() {
        return mImageViewRef.get();
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (getDelegate().isImageLoadCanceled()) {
            MyLog.dd("load canceled");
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
            imageView.setImageBitmap(bitmap);
            TPImageUtil.INSTANCE.adjustImageViewSize(imageView, bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            MyLog.e(" image load error");
            MyLog.d(" keep first image.");
        }
        getDelegate().execOnImageLoadListener(bitmap);
    }
}
