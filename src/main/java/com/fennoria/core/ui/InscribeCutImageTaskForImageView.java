/*
 * Applies the result of an InscribeCutImageTask to an ImageView only while that view still shows
 * the same row. The view's tag string is captured at construction. After the base onPostExecute
 * runs, the result is set only when the view is still alive and its current tag equals that
 * string; otherwise the result is dropped with a warning.
 */
package com.fennoria.core.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.shared_core.ui.InscribeCutImageTask;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

public final class InscribeCutImageTaskForImageView  extends InscribeCutImageTask {
    public final WeakReference<ImageView> mPhotoImageRef;
    public final String mTag;

    public InscribeCutImageTaskForImageView(String imageUrl, ImageView photoImage, Bitmap image) {
        super(imageUrl, image);

        mPhotoImageRef = new WeakReference<>(photoImage);
        // Requires a non-null tag; a view without one throws here.
        mTag = photoImage.getTag().toString();
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // Stops silently once the base task's image reference has been cleared.
        if (getMImageRef().get() == null) {
            return;
        }

        ImageView photoImage = mPhotoImageRef.get();

        if (photoImage == null) {
            // ImageViewが取得できないのでFragment終了とみなしスルーする
            MyLog.w("__prepareImageViewByCache[" + getMImageUrl() + "]" + InscribeCutImageTaskForImageView.class.getSimpleName() + " : ImageViewが取得できないのでFragment終了とみなしスルーする");
        } else if (Intrinsics.areEqual((Object) mTag, photoImage.getTag())) {
            MyLog.dd(" 反映する[" + (bitmap != null ? "OK" : null) + "]");

            // A null result clears the view and hides it while keeping its layout space.
            if (bitmap == null) {
                photoImage.setImageBitmap(null);
                photoImage.setVisibility(View.INVISIBLE);
            } else {
                photoImage.setImageBitmap(bitmap);
                photoImage.setVisibility(View.VISIBLE);
            }
        } else {
            // 行変化とみなす
            MyLog.w("__prepareImageViewByCache[" + getMImageUrl() + "]" + InscribeCutImageTaskForImageView.class.getSimpleName() + " : tagが変化したので行変化とみなしスルーする [" + mTag + "][" + photoImage.getTag() + "]");
        }
    }
}
