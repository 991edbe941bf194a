/*
 * Loads an icon image in the background and, when done, puts it into a TextView row of an icon
 * alert dialog through IconAlertDialogUtil. The view and icon item are held weakly. The view's tag
 * at creation is handed to the base task, and the result is applied only while isTagNullOrEquals
 * accepts it.
 */
package com.fennoria.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public class ImageLoadTaskForIconAlertDialogTextView extends ImageLoadTaskBase {

    private final WeakReference<TextView> mTextViewRef;
    private final WeakReference<IconItem> mIconItemRef;
    private final boolean mRounded;

    public ImageLoadTaskForIconAlertDialogTextView(Context context, TextView textView, String imageUrl, int viewWidth, int viewHeight, IconItem item, boolean isRounded) {
        // textView must be non-null; its tag as a string, or null when untagged, becomes the base
        // task's tag.
        super(context, imageUrl, viewWidth, viewHeight, textView.getTag() != null ? textView.getTag().toString() : null);
        mTextViewRef = new WeakReference<TextView>(textView);
        mIconItemRef = new WeakReference<IconItem>(item);
        mRounded = isRounded;
    }

    @Override
    protected View getTargetView() {
        return mTextViewRef.get();
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        TextView tv = mTextViewRef.get();
        if (tv != null) {
            if (isTagNullOrEquals()) {
                if (image != null) {
                    IconAlertDialogUtil.setImageToTextView(tv, image, mIconItemRef.get(), mRounded);
                } else {
                    MyLog.error(" image load error");
                    // A failed load still calls the helper, with a null bitmap, so the row is
                    // updated with its item in either case.
                    IconAlertDialogUtil.setImageToTextView(tv, null, mIconItemRef.get(), mRounded);
                }
            }
        }
    }
}
