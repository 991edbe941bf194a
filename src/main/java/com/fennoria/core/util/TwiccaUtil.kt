/*
 * Loads a plugin activity's icon through the PackageManager and, when it is a bitmap, rescales it
 * to a square of the requested size in pixels; any other drawable kind is returned as loaded.
 */
package com.fennoria.core.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.fennoria.domain.IconSize

object TwiccaUtil {
    // Twicca のプラグインのアイコンを取得
    //  BitmapDrawable の場合は指定サイズにリサイズする
    fun getTwiccaPluginIconDrawable(
        context: Context,
        pm: PackageManager,
        ri: ResolveInfo,
        sizeDip: IconSize = IconSize.DEFAULT_DIP
    ): Drawable {
        var drawable = ri.loadIcon(pm)
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            val pixel = sizeDip.toPixel(context)
            // Width and height both get the same pixel value, so a non-square icon is stretched to
            // a square; the true flag asks for filtered scaling.
            val resizeBitmap = Bitmap.createScaledBitmap(bitmap, pixel, pixel, true)
            drawable = BitmapDrawable(context.resources, resizeBitmap)
        }
        return drawable
    }
}
