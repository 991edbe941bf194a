/*
 * Finishes the inscribe-and-crop image task for a TextView row of an alert dialog: after the base
 * class has handled the cropped bitmap, the result goes to IconAlertDialogUtil for that row. The
 * view, icon item and source image are reached through weak references. The row tag captured at
 * construction guards against writing into a view that now shows another row.
 */
package com.fennoria.core.ui;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

/**
 * 画像を内接型にして切り抜くタスク(アラートダイアログ)
 *
 */
public class InscribeCutImageTaskForAlertDialogTextView extends InscribeCutImageTask {

    private final WeakReference<TextView> mTextViewRef;
    private final String mTag;
    private final WeakReference<IconItem> mIconItemRef;
    private final boolean mRounded;

    // ----------------------------------------------------------------------
    //
    // コンストラクタ
    //
    // ----------------------------------------------------------------------

    public InscribeCutImageTaskForAlertDialogTextView(String cacheKey, TextView textView, Bitmap image,
                                                      IconItem iconItem, boolean isRounded) {
        super(cacheKey, image);
        mTextViewRef = new WeakReference<TextView>(textView);
        // The tag must already be set, since a null tag throws here; its string form is what the
        // later comparison uses.
        mTag = textView.getTag().toString();
        mIconItemRef = new WeakReference<IconItem>(iconItem);
        mRounded = isRounded;
    }


    // ----------------------------------------------------------------------
    //
    // Overridesメソッド
    //
    // ----------------------------------------------------------------------

    /**
     * 切り抜いた画像を TextView に反映する
     *
     * @param outRoundedImage 切り抜いたbitmap
     */
    @Override
    protected void onPostExecute(Bitmap outRoundedImage) {
        // The base handling runs before any of the checks below, even when the view is gone.
        super.onPostExecute(outRoundedImage);

        // If the source bitmap has already been collected, nothing is drawn.
        Bitmap inputImage = mImageRef.get();
        if (inputImage != null) {
            // 表示更新
            TextView tv = mTextViewRef.get();
            if (tv != null) {
                // 設定後に tag が変化していない時のみ（行変化が起きていない時のみ）処理する
                if (mTag.equals(tv.getTag())) {
                    MyLog.verbose(" 反映する[" + (outRoundedImage != null ? "OK" : null) + "]");
                    // A null crop result is still passed to the helper, as null, so the row is
                    // updated in both cases.
                    if(outRoundedImage==null) {
                        IconAlertDialogUtil.setImageToTextView(tv, null, mIconItemRef.get(), mRounded);
                    }
                    else{
                        IconAlertDialogUtil.setImageToTextView(tv, outRoundedImage, mIconItemRef.get(), mRounded);
                    }
                } else {
                    // タグが異なる...スルー
                    MyLog.trace("[" + mImageUrl + "] : tagが変化したので行変化とみなしスルー [" + mTag + "][" + tv.getTag() + "]");
                }
            } else {
                // TextView が取得できない...スルー
                MyLog.trace("[" + mImageUrl + "] : tvが取得できないのでスルー");

            }
        }
    }
}
