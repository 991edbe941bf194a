/*
 * Runs the base InscribeCutImageTask on a source image and then shows the resulting bitmap in a
 * dialog's TextView through IconAlertDialogUtil. The view and IconItem are held weakly, and the
 * view's tag is captured at construction. Once the work completes, the result is applied only if
 * the source image, the view and an unchanged tag are all still present.
 */
package com.fennoria.icon_impl.ui;

import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.shared_core.ui.InscribeCutImageTask;
import com.fennoria.icon_api.IconItem;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public final class InscribeCutImageTaskForAlertDialogTextView extends InscribeCutImageTask {
    public final WeakReference<TextView> mTextViewRef;
    public final WeakReference<IconItem> mIconItemRef;
    public final String mTag;
    public final boolean mRounded;

    public InscribeCutImageTaskForAlertDialogTextView(
            @NonNull String imageUrl,
            @NonNull TextView tv,
            @NonNull Bitmap image,
            @NonNull IconItem iconItem,
            boolean roundedIcon
        ) {
        super(imageUrl, image);
        mRounded = roundedIcon;
        mTextViewRef = new WeakReference<TextView>(tv);
        mIconItemRef = new WeakReference<IconItem>(iconItem);
        // The TextView must already carry a non-null tag when the task is created, since its text
        // is taken here.
        mTag = tv.getTag().toString();
    }

    @Override
    public void onPostExecute(@Nullable Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // mImageRef belongs to the base class; if the source image has been collected, the result
        // is discarded without touching the view.
        final Bitmap image = mImageRef.get();
        if (image != null) {
            // 反映する
            final TextView tv = mTextViewRef.get();
            // Each discard case only logs, so the view keeps whatever it showed before.
            if (tv == null) {
                MyLog.ww("[" + mImageUrl + "] : tvが取得できないのでスルー");
            } else if (!mTag.equals(tv.getTag())) {
                // アダプタ側で行が変化したためタグを介して破棄する
                MyLog.ww("[" + mImageUrl + "] : tagが変化したので行変化とみなしスルー [" + mTag + "][" + tv.getTag() + "]");
            } else {
                MyLog.dd(" 反映する[" + (bitmap != null ? "OK" : null) + "]");
                // Both branches pass the bitmap through unchanged, so a null result still reaches
                // setImageToTextView.
                if (bitmap == null) {
                    IconAlertDialogUtil.INSTANCE.setImageToTextView(tv, null, mIconItemRef.get(), mRounded);
                } else {
                    IconAlertDialogUtil.INSTANCE.setImageToTextView(tv, bitmap, mIconItemRef.get(), mRounded);
                }
            }
        }
    }
}
