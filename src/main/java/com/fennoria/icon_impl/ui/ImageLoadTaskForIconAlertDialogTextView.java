/*
 * Loads an icon image through ImageLoadTaskBase and, when loading finishes, hands the bitmap to
 * IconAlertDialogUtil to show in a dialog's TextView. The TextView and IconItem are held only
 * weakly, so a pending task does not keep them alive. The view's tag is given to the base class,
 * and the result is dropped if the view is gone or the tag check fails.
 */
package com.fennoria.icon_impl.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.fennoria.core.ui.ImageLoadTaskBase;
import com.fennoria.icon_api.IconItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public final class ImageLoadTaskForIconAlertDialogTextView extends ImageLoadTaskBase {
    public final WeakReference<TextView> mTextViewRef;
    public final WeakReference<IconItem> mIconItemRef;
    public final boolean mRounded;

    public ImageLoadTaskForIconAlertDialogTextView(
            @NotNull Context context,
            @NotNull TextView tv,
            @NotNull String imageUrlOriginal,
            int width,
            int height,
            @NotNull IconItem iconItem,
            boolean roundedIcon
    ) {
        // A null tag is passed as null rather than converted to text, so the tag check in the base
        // class sees it as absent.
        super(context, imageUrlOriginal, width, height, tv.getTag() != null ? tv.getTag().toString() : null);
        this.mRounded = roundedIcon;

        // 状態保持用変数
        mTextViewRef = new WeakReference<TextView>(tv);
        mIconItemRef = new WeakReference<IconItem>(iconItem);
    }

    @Override
    public View getTargetView() {
        return mTextViewRef.get();
    }

    @Override
    public void onPostExecute(@Nullable Bitmap bitmap) {

        final TextView tvDetail = mTextViewRef.get();
        if (tvDetail == null) return;
        // Stops here when the view has been reused for another row, so a late result does not
        // overwrite it.
        if (!isTagNullOrEquals()) return;


        // setImage
        if (bitmap != null) {
            IconAlertDialogUtil.INSTANCE.setImageToTextView(tvDetail, bitmap, mIconItemRef.get(), mRounded);
        } else {
            MyLog.e(" image load error");
            // A failed load still calls setImageToTextView with null, leaving the fallback display
            // to that utility; mIconItemRef.get() may also be null if the item has been collected.
            IconAlertDialogUtil.INSTANCE.setImageToTextView(tvDetail, null, mIconItemRef.get(), mRounded);
        }
    }
}
