package com.fennoria.icon_impl.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import com.fennoria.icon_api.IconItem
import com.fennoria.shared_core.util.TPImageUtil

object IconAlertDialogUtil {

    /**
     * リストにアイコン画像（Bitmap）をセット
     *
     * A null bitmap (still loading or failed) shows the item's own drawable or icon resource, or
     * the dummy image; a bitmap is shrunk to the item's left icon size first, and rounded when
     * asked. A bitmap needs the item for its size.
     */
    fun setImageToTextView(textView: TextView, bitmap: Bitmap?, item: IconItem?, rounded: Boolean) {
        if (bitmap == null) {
            // ダミーのアイコンをセット
            val iconDrawable = item?.iconDrawable
            if (iconDrawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
            } else if (item != null && item.iconId != 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0)
            } else {
                // 初期アイコン
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dummy_image, 0, 0, 0)
            }
            return
        }

        // Bitmapをリサイズしてセット
        val context = textView.context
        val resized = TPImageUtil.getResizedImageForMenuItemIcon(context, bitmap, item!!.leftIconSizeDip)
        val drawable = if (rounded) {
            TPImageUtil.getRoundedDrawable(context.resources, resized)
        } else {
            BitmapDrawable(context.resources, resized)
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }
}
