/*
 * Shrinks a bitmap that is larger than the viewable maximum reported by TPImageUtil so that both
 * sides fit, keeping its aspect ratio. The Drawable overload obtains a Bitmap, passes it through
 * the Bitmap overload, and wraps the result in a BitmapDrawable built with the given Resources.
 */
package com.fennoria.imageviewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennoria.shared_core.util.TPImageUtil;

import g.i.g.l.b;

import jp.quasatro.util.MyLogger;

public final class ImageViewerUtil {
    public static final ImageViewerUtil INSTANCE = new ImageViewerUtil();

    // HardwareLayer の最大サイズを超える画像が設定された場合は落ちるのを防ぐためにリサイズする。
    private final Bitmap getMaxImageForHardwareLayerView(Bitmap src, MyLogger logger) {

        if (src == null) {
            return null;
        }

        int maxImageSizeForHardwareLayer = TPImageUtil.INSTANCE.getViewableImageMaxSize();

        int width = src.getWidth();
        int height = src.getHeight();

        // An image within the limit on both sides is returned as the same object, not as a scaled
        // copy.
        if (width <= maxImageSizeForHardwareLayer && height <= maxImageSizeForHardwareLayer) {
            // no-resize
            return src;
        }

        // resize
        float resizeScale = maxImageSizeForHardwareLayer / (float) width;
        float heightScale = maxImageSizeForHardwareLayer / (float) height;
        // The smaller of the two ratios wins, so the longer side lands on the limit. For example,
        // with a limit of 4096 and an 8000x2000 image the ratios are 0.512 and 2.048, which gives
        // 4096x1024.
        if (resizeScale > heightScale) {
            resizeScale = heightScale;
        }

        // The casts truncate, so a side can end up slightly below the exact product.
        int newWidth = (int) (width * resizeScale);
        int newHeight = (int) (height * resizeScale);

        logger.d("getMaxImageForHardwareLayerView: resize [" + width + "," + height + "] => [" + newWidth + "," + newHeight + "]");
        // Failures from scaling are logged and end in null rather than propagating to the caller.
        try {

            return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        } catch (NullPointerException e) {
            logger.e(e);
        } catch (OutOfMemoryError e) {
            logger.e(e);
        }

        return null;
    }

    // HardwareLayer の最大サイズを超える画像が設定された場合は落ちるのを防ぐためにリサイズする。
    public final Drawable getMaxImageForHardwareLayerView(Drawable src, Resources res, MyLogger logger) {

        // A null Drawable, a failed conversion or a failed resize each give null.
        if (src != null) {

            // Drawable を Bitmap に変換する
            Bitmap src2 = b.b(src, 0, 0, null, 7, null);
            if (src2 != null) {
                Bitmap resized = getMaxImageForHardwareLayerView(src2, logger);
                if (resized != null) {
                    return new BitmapDrawable(res, resized);
                }
            }
        }

        return null;
    }
}
