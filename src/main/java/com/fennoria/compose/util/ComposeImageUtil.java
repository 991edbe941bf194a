/*
 * Shrinks an image file so that its pixel size and byte size fit within the given limits, by
 * re-encoding it as JPEG. overwriteShrunkImageIfJpegImage reads the file's length and decoded
 * bounds, and returns early for .gif or .mp4 paths and for images already within every limit.
 * Otherwise it loads a resized bitmap once and calls shrink with falling qualities until the
 * measured length fits. It returns false only when reading the image info, loading the bitmap or
 * writing fails.
 */
package com.fennoria.compose.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.Formatter;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;

import jp.quasatro.util.ImageUtil;
import jp.quasatro.util.MyLog;

public final class ComposeImageUtil {

    /**
     * The quality loop calls shrink through this shared instance.
     */
    public static final ComposeImageUtil INSTANCE = new ComposeImageUtil();

    private ComposeImageUtil() {
    }

    public final boolean overwriteShrunkImageIfJpegImage(Context context, String imagePath, int maxSize, int maxQuality, int maxFileSizeByte) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(imagePath, "imagePath");
        // The length is measured before any rewrite, so the later log line shows the original size
        // next to the new one.
        long length = new File(imagePath).length();
        String fileSizeStr = Formatter.formatFileSize(context, length);
        // The extension test is case-sensitive because ignoreCase is false, so a path ending in
        // ".GIF" goes on to be processed.
        if (!StringsKt.endsWith$default(imagePath, ".gif", false, 2, null) && !StringsKt.endsWith$default(imagePath, ".mp4", false, 2, null)) {
            Uri path = Uri.parse("file://" + imagePath);
            ImageUtil imageUtil = ImageUtil.INSTANCE;
            BitmapFactory.Options imageInfo = imageUtil.getImageInfo(path, context);
            MyLog.dd("original image info [" + imagePath + "], (width,height)=(" + (imageInfo == null ? null : Integer.valueOf(imageInfo.outWidth)) + ',' + (imageInfo != null ? Integer.valueOf(imageInfo.outHeight) : null) + "), fileSize=" + fileSizeStr + ", maxSize=" + maxSize);
            if (imageInfo == null) {
                return false;
            }
            // All three limits must hold to skip shrinking; for example, a 1500x900 image with
            // maxSize 1280 is still resized even when its bytes are under the limit.
            if (length <= maxFileSizeByte && imageInfo.outWidth <= maxSize && imageInfo.outHeight <= maxSize) {
                MyLog.dd(" => 画像サイズが制限値以内なので縮小しない");
                return true;
            }
            Intrinsics.checkNotNullExpressionValue(path, "imageUri");
            // The bitmap is decoded once and reused for every quality attempt below.
            Bitmap imageData = imageUtil.loadAndResizeImage(path, maxSize, maxSize, context, imagePath);
            if (imageData == null) {
                MyLog.ee("画像ロードエラー[" + imagePath + "] [" + maxSize + "]");
                return false;
            }
            // Try decreasing JPEG qualities until the file fits within the size limit
            for (Integer quality : new Integer[]{100, 95, 90, 85, 80, 75, 70, 50}) {
                // With maxQuality 80, qualities 100 to 85 are skipped and 80, 75, 70 and 50 are
                // tried in that order.
                if (quality.intValue() > maxQuality) {
                    MyLog.dd("skip quality=" + quality);
                } else {
                    MyLog.dd("try to resample, shrink [" + quality + "][" + maxQuality + "]");
                    boolean shrinkRet = INSTANCE.shrink(context, imagePath, imageData, quality.intValue());
                    if (!shrinkRet) {
                        // A failed write ends the loop at once instead of trying a lower quality.
                        return false;
                    }
                    long fileSize = new File(imagePath).length();
                    MyLog.dd(" => resized [" + imagePath + "], quality=" + quality + ", size=" + ((Object) fileSizeStr) + " -> " + Formatter.formatFileSize(context, fileSize));
                    if (fileSize <= maxFileSizeByte) {
                        MyLog.dd(" => ok [" + fileSize + "][" + maxFileSizeByte + ']');
                        return true;
                    }
                }
            }
            MyLog.ww("リサイズに失敗しているかもしれないけど続行する");
            // This still reports success when even quality 50 leaves the file above
            // maxFileSizeByte.
            return true;
        }
        MyLog.dd("ignore file type[" + imagePath + "], size=" + fileSizeStr);
        return true;
    }

    /**
     * openFileOutput takes only the bare file name, so it writes into the app's private files
     * directory, and mode 0 replaces any existing file there.
     */
    private final boolean shrink(Context context, String srcPath, Bitmap bmp, int quality) {
        try {
            String name = new File(srcPath).getName();
            FileOutputStream fos = context.openFileOutput(name, 0);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable t) {
                // closeFinally closes the stream and attaches any close error to t before it is
                // rethrown and caught below.
                CloseableKt.closeFinally(fos, t);
                throw t;
            }
            CloseableKt.closeFinally(fos, null);
            return true;
        } catch (Exception e) {
            MyLog.e(e);
            return false;
        }
    }
}
