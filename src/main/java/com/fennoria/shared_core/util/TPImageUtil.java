/*
 * Downloads images over HTTP and decodes them with sampling, saves bitmaps as PNG in the internal
 * image cache, and builds cache file names and paths from an MD5 of the URL. It also reshapes
 * bitmaps and drawables: center crops, circular drawables, resizing to icon sizes and colored
 * icon-font drawables. Downloads start at getImageAsStreamWithRedirect, which returns an open body
 * stream. The sampling paths either save that stream to a file and decode the file, or, for
 * twitter.com hosts, buffer it in memory, write the file and decode the buffer. The utility
 * methods are static and share no state; most failures end in null after logging.
 */
package com.fennoria.shared_core.util;


import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.fennoria.domain.IconSize;
import com.fennoria.domain.TPColor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quasatro.util.IOUtil;
import jp.quasatro.util.ImageUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.OkHttp3Util;
import jp.quasatro.util.StorageUtil;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtilException;

import okhttp3.Response;

/**
 * アイコン画像ユーティリティ
 *
 */
@SuppressWarnings("FinalPrivateMethod")
public class TPImageUtil {
    /**
     * For the callers that reach the helpers through an instance, as of a Kotlin object.
     */
    public static final TPImageUtil INSTANCE = new TPImageUtil();


    /**
     * Exposes an in-memory byte stream to ImageUtil's stream decoder. mark(0) works here because
     * ByteArrayInputStream ignores the read limit, so reset always returns to the marked position
     * however much has been read.
     */
    static class ByteArrayInputStreamWrap implements ImageUtil.InputStreamWrap {

        public final ByteArrayInputStream byteArrayInputStream;

        public ByteArrayInputStreamWrap(ByteArrayInputStream byteArrayInputStream) {
            this.byteArrayInputStream = byteArrayInputStream;
        }

        @Override
        public InputStream stream() {
            return byteArrayInputStream;
        }

        @Override
        public void mark() {
            byteArrayInputStream.mark(0);
        }

        @Override
        public void reset() {
            byteArrayInputStream.reset();
        }
    }

    // 画像をサンプリングしつつダウンロード
    public static ImageUtil.LoadImageResult downloadImageWithSample(Context context, String url, File file, int width, int height) throws FileNotFoundException, MalformedURLException {

        MyLog.dd("url[" + url + "][" + width + "x" + height + "]");

        // Building the URL throws MalformedURLException for an unparsable string before any
        // download starts.
        if (TwitterUrlUtil.isTwitterHostUrl(new URL(url))) {
            // 1. ツイッター関連URLのサンプリングダウンロード
            return downloadImageWithSample_MemoryDump(context, url, file, width, height);
        } else {
            // 2. それ以外のURLのダウンロード
            return downloadImageWithSample_FileSaveFirst(context, url, file, width, height);
        }
    }

    /**
     * Saves the download to the given file first, then decodes that file with sampling toward
     * width x height. Returns null on a download, copy or I/O decode failure.
     */
    @Nullable
    public static ImageUtil.LoadImageResult downloadImageWithSample_FileSaveFirst(Context context, String url, File file, int width, int height) {

        // 1. ファイルに保存
        final InputStream is = getImageAsStreamWithRedirect(context, url);
        // A null stream means the request failed or the server sent a text content type.
        if (is == null) {
            MyLog.w(" downloadImageWithSample, image download error [" + url + "]");
            return null;
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // On a failed copy the partial file is deleted, so no truncated image is left at that
            // path.
            if (!IOUtil.copyFile(is, fos)) {
                IOUtil.safeClose(fos);
                file.delete();
                IOUtil.safeClose(is);
                return null;
            }
            IOUtil.safeClose(fos);
        } catch (IOException e) {
            MyLog.e(e);
            return null;
        } finally {
            IOUtil.safeClose(is);
        }

        // 2. サンプリングデコード
        try {
            // Decodes from the saved file, which stays on disk after decoding.
            ImageUtil.LoadImageResult loadImageResult = ImageUtil.loadImageFileWithSample(file, width, height);
            if (loadImageResult == null) {
                MyLog.w(" downloadImageWithSample, image download error [" + url + "]");
            }
            return loadImageResult;
        } catch (Exception e) {
            // IOException は宣言なしで送出されるため Exception で受けて判別する
            if (!(e instanceof IOException)) {
                // Anything other than an IOException is rethrown unchanged with its original type,
                // so only I/O failures become null.
                throw TPImageUtil.<RuntimeException>sneakyThrow(e);
            }
            MyLog.e(e);
            return null;
        }
    }

    /**
     * Buffers the whole download in memory, writes it to the file, then decodes from memory rather
     * than from the file.
     */
    @Nullable
    public static ImageUtil.LoadImageResult downloadImageWithSample_MemoryDump(Context context, String url, File file, int width, int height) throws FileNotFoundException {

        final InputStream is = getImageAsStreamWithRedirect(context, url);
        if (is == null) {
            MyLog.w(" downloadImageWithSample, image download error [" + url + "]");
            return null;
        }
        // メモリに保存
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576);
        if (!IOUtil.copyFile(is, baos)) {
            IOUtil.safeClose(is);
            return null;
        }
        IOUtil.safeClose(is);

        // ファイルに書き込み
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // Writes the whole buffer; if the write fails, the file is deleted and the result is
            // null.
            fos.write(baos.toByteArray(), 0, baos.size());
            IOUtil.safeClose(fos);
        } catch (IOException e) {
            IOUtil.safeClose(fos);
            file.delete();
            return null;
        }

        // サンプリングデコード
        try {
            // Decodes a second copy of the in-memory bytes, wrapped so the decoder can mark and
            // reset without going back to storage.
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ImageUtil.LoadImageResult loadImageResult = ImageUtil.loadImageStreamWithSample(new ByteArrayInputStreamWrap(bais), width, height);
            if (loadImageResult == null) {
                MyLog.w(" downloadImageWithSample, image download error [" + url + "]");
            }
            return loadImageResult;
        } catch (Exception e) {
            // IOException は宣言なしで送出されるため Exception で受けて判別する
            if (!(e instanceof IOException)) {
                throw TPImageUtil.<RuntimeException>sneakyThrow(e);
            }
            MyLog.e(e);
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG to the given path and returns that path, or logs and returns null
     * on any exception. Android ignores the quality argument for PNG.
     */
    public static String _dumpImage(String filename, Bitmap bitmap) {

        try (FileOutputStream fos = new FileOutputStream(filename)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return filename;

        } catch (Exception e) {
            MyLog.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 内部ストレージの画像キャッシュにPNGで保存する
     *
     * @return ファイルパス。失敗時は null。
     */
    public static String dumpImageToInternalStorageImageCache(String dumpFilenamePrefix, Bitmap bitmap, Context context) {

        try {
            File directory = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(context);

            // A null directory means the cache directory could not be obtained, so nothing is
            // written.
            if (directory == null) {
                MyLog.w("dump error: media not mounted. [" + dumpFilenamePrefix + "]");
                return null;
            }

            // The prefix is the whole file name: no extension is added, and an existing file with
            // that name is overwritten.
            String filename = directory.getAbsolutePath() + "/" + dumpFilenamePrefix;
            return _dumpImage(filename, bitmap);

        } catch (Exception e) {
            MyLog.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Decodes the whole image at full size with no sampling. An out-of-memory error becomes null,
     * and the stream is closed in every case.
     */
    public static Bitmap downloadImage(Context context, String url) {

        MyLog.d("downloadImage[" + url + "]");

        final InputStream is = getImageAsStreamWithRedirect(context, url);
        if (is == null) {
            MyLog.w(" downloadImage, image download error [" + url + "]");
            return null;
        }

        try {
            final Bitmap bitmap = ImageUtil.decodeStreamWithBufferedInputStream(is, null);
            if (bitmap == null) {
                MyLog.w(" downloadImage, image download error [" + url + "]");
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            MyLog.e(e);
            return null;
        } finally {
            IOUtil.safeClose(is);
        }
    }

    public static InputStream getImageAsStreamWithRedirect(Context context, String urlstring) {

        // リダイレクト対応
        Response response = OkHttp3Util.getUrlResponseWithRedirect(Twitter4JUtil.getOkHttpClient(context), urlstring);
        if (response == null) {
            MyLog.e(" getImageAsStreamWithRedirect, request error[" + urlstring + "]");
            return null;
        }

        final String contentType = response.header("content-type");
        if (contentType != null) {
            // Any text/ type is treated as an error page, and the response is closed before
            // returning null. A missing header lets the body through.
            if (contentType.startsWith("text/")) {
                // エラーが返ってきているかどうかのチェック
                //   ただし、application/xhtml+xml などもあるので完全ではない点に注意
                MyLog.w(" getImageAsStreamWithRedirect, image load task error, invalid content-type [" + contentType + "]");
                response.close();
                return null;
            }
        }
        MyLog.d(" getImageAsStreamWithRedirect, decode start[" + urlstring + "][" + contentType + "]");

        // The caller owns the returned stream and must close it to release the response.
        return response.body().byteStream();
    }

    @Nullable
    /**
     * An icon in a color, sized scale times the base size (the default icon size when none is
     * given), with bounds set so it can go in a span or a dialog title.
     */
    @androidx.annotation.NonNull
    public static Drawable createDrawable(Context context, Icon icon, TPColor color, float scale, @Nullable IconSize baseSize) {
        IconSize size = baseSize != null ? baseSize : IconSize.DEFAULT_DIP;
        // For example, a 24 px base at scale 1.5 gives 36 px; the product is truncated to an int.
        int sizePx = (int) (size.toPixel(context) * scale);
        IconicFontDrawable drawable = new IconicFontDrawable(context);
        drawable.setIcon(icon);
        drawable.setIconColor(color.getValue());
        drawable.setIntrinsicWidth(sizePx);
        drawable.setIntrinsicHeight(sizePx);
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }

    public static RoundedBitmapDrawable getRoundedDrawable(Resources resources, @Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Non-square input is cropped first so the circle fills it; a 300x200 bitmap becomes a
        // centered 200x200 before rounding.
        if (bitmap.getWidth() != bitmap.getHeight()) {
            // 角丸にしたいがこれで正方形に収まらない場合は左右あるいは上下中央を切り抜いて正方形化する（円にしたい）
            MyLog.dd("[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
            bitmap = getInscribeCutImage(bitmap);
        }
        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        roundDrawable.setAntiAlias(true);
        roundDrawable.setCircular(true);
        return roundDrawable;
    }

    /**
     * Keeps the view's width and sets its height to the bitmap's aspect ratio (a 200x100 bitmap in
     * a 300px wide view gives 150px). Without a bitmap, or before the width is known, the view is
     * made square.
     */
    public static void adjustImageViewSize(ImageView imageView, @Nullable Bitmap bitmap) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so those widths leave the view unchanged.
        if (lp == null || lp.width <= 0) {
            return;
        }
        if (bitmap == null || bitmap.getWidth() <= 0) {
            lp.height = lp.width;
        } else {
            // Multiplies before dividing so integer truncation happens only once: a 200 px wide
            // view with a 100x33 bitmap gets a height of 66.
            lp.height = lp.width * bitmap.getHeight() / bitmap.getWidth();
        }
        imageView.setLayoutParams(lp);
    }

    public static void setRoundedImage(ImageView imageView, Bitmap bitmap, boolean roundImages) {
        if (bitmap == null) {
            return;
        }
        if (roundImages) {
            // 角丸にする
            imageView.setImageDrawable(TPImageUtil.getRoundedDrawable(null, bitmap));
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns null when the resize itself fails; getResizedDrawable passes that on as no drawable.
     */
    public static Bitmap getResizedImageForMenuItemIcon(Context context, Bitmap bitmap, IconSize iconSize) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // 指定アイコンサイズにリサイズ
        int actionBarIconSizePixel = iconSize.toPixel(context);
        // A bitmap already at the target size on both sides is returned as is; otherwise the input
        // is replaced by the resized one, without being recycled here.
        if (originalWidth != actionBarIconSizePixel || originalHeight != actionBarIconSizePixel) {

            long startTime = System.currentTimeMillis();
            bitmap = ImageUtil.resizeImage(bitmap, actionBarIconSizePixel, actionBarIconSizePixel);
            MyLog.ddWithElapsedTime(" resized size[" + originalWidth + "," + originalHeight + "] => [" + actionBarIconSizePixel + "] [{elapsed}ms]", startTime);
            if (bitmap == null) {
                // メモリ不足など
                MyLog.ww("resize error");
                return null;
            }
        }
        return bitmap;
    }

    /**
     * The drawable resource at the size of a menu item icon: a bitmap is resized to it, any other
     * drawable gets it as its bounds. Null when the resource can't be loaded.
     */
    @Nullable
    public static Drawable getResizedDrawable(Context context, @DrawableRes int drawableResId, IconSize iconSize) {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable instanceof BitmapDrawable) {
            final Bitmap resized = getResizedImageForMenuItemIcon(context, ((BitmapDrawable) drawable).getBitmap(), iconSize);
            // Wraps the resized bitmap with the context's resources; a failed resize gives null
            // rather than the original drawable.
            return resized == null ? null : new BitmapDrawable(context.getResources(), resized);
        }
        if (drawable != null) {
            final int size = iconSize.toPixel(context);
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }

    public static Drawable getRoundedDrawable(Context context, Drawable drawable, boolean rounded) {
        // 角丸指定がない、または BitmapDrawable でない場合は元の Drawable を返す

        if (rounded && (drawable instanceof BitmapDrawable)) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return TPImageUtil.getRoundedDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    public static Bitmap getRoundedBitmap(Resources resources, Bitmap bitmap) {
        final RoundedBitmapDrawable drawable = getRoundedDrawable(resources, bitmap);
        if (drawable == null) {
            return null;
        }
        // The target has the input's full size and config, so a non-square input is drawn at its
        // original dimensions even though the drawable's bitmap was cropped.
        final Bitmap targetBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(targetBitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //noinspection ConstantConditions
        drawable.draw(canvas);

        if (bitmap != targetBitmap) {
            // The input bitmap is recycled, so callers must not use it after this call.
            bitmap.recycle();
        }

        return targetBitmap;
    }

    @Nullable
    public static File getLocalImageCacheFile(Context context, String url, int iconSizeType) throws IOException {

        // A path exists whenever the cache directory is available, though the file itself may not
        // exist yet.
        String localImageCacheFilePath = getLocalImageCacheFilePath(context, url, iconSizeType);
        if (localImageCacheFilePath != null) {
            return new File(localImageCacheFilePath);
        }

        // Otherwise an empty temp file is created in the context's cache directory, which can
        // throw IOException; with no context the result is null.
        if (context != null) {
            // TODO 内部ストレージ容量不足の場合はどうなる？
            return File.createTempFile("image", "", context.getCacheDir());
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getViewableImageMaxSize() {
        // 正方形が表示できる最大サイズを調べる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return 2048;
        } else {
            return 1024;
        }
    }

    public static String makeLocalImageCacheFilenameWithoutSizePrefix(String url) {
        // "icon_" + MD5(URL) + "_"
        final String urlHash = StringUtil.md5(url);
        // The trailing underscore separates the hash from the size type that
        // makeLocalImageCacheFilename appends, so size type 2 gives "icon_" + hash + "_2". The
        // result here is the part shared by every size type of one URL.
        final String localImageCacheFileName = "icon_" + urlHash + "_";
        return localImageCacheFileName;
    }

    public static String makeLocalImageCacheFilename(String url, int sizeType) {
        // "icon_" + MD5(URL) + "_" + sizeType
        return makeLocalImageCacheFilenameWithoutSizePrefix(url) + sizeType;
    }

    public static String getLocalImageCacheFilePath(Context context, String url, int iconSizeType) {

        File dir = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(context);
        // Returns null when the cache directory can't be obtained. The path is only built; no file
        // is created.
        if (dir == null) {
            return null;
        }

        // ファイル名作成: 種類（"icon_")+MD5(URL) + "_" + image_icon_type
        final String localImageCacheFileName = makeLocalImageCacheFilename(url, iconSizeType);

        return dir.getAbsolutePath() + "/" + localImageCacheFileName;
    }

    /**
     * 画面表示の短い方辺に沿うように長い方辺を切り抜く
     *
     * @param srcImage 元画像
     * @return 切り抜き後画像
     */
    public static Bitmap getInscribeCutImage(Bitmap srcImage) {

        if (srcImage == null) {
            return null;
        }

        // ターゲット画像サイズ
        int dstWidth;
        int dstHeight;

        // 元画像サイズ
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        if (srcWidth == srcHeight) {
            // 正方形に見えているなら何もしない
            return srcImage;
        }

        int cutX = 0;
        int cutY = 0;
        if (srcWidth > srcHeight) {
            // 横長 -> 左右を切る
            dstWidth = srcHeight;
            dstHeight = srcHeight;
            // Integer division puts an odd leftover pixel on the right or bottom: 301x200 gives
            // cutX 50, dropping 50 px on the left and 51 on the right.
            cutX = (srcWidth - dstWidth) / 2;
        } else {
            // 縦長 -> 上下を切る
            dstWidth = srcWidth;
            dstHeight = srcWidth;
            cutY = (srcHeight - dstHeight) / 2;
        }

        // 切り抜き実行
        return Bitmap.createBitmap(srcImage, cutX, cutY, dstWidth, dstHeight);
    }

    /**
     * Scales to fill the target box while keeping the aspect ratio, and crops the overflow around
     * the center; input already at the target size is returned as is.
     */
    public static Bitmap resizeImage_SizePrior(Bitmap srcBitmap, int dstWidth, int dstHeight) {
        if (srcBitmap == null) {
            return null;
        }

        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();

        if ((srcWidth == dstWidth) && (srcHeight == dstHeight)) {
            // サイズいっしょなら何もしない
            return srcBitmap;
        }

        // 画像の拡大率
        final float scaleWidth = (float) dstWidth / srcWidth;
        final float scaleHeight = (float) dstHeight / srcHeight;
        // Taking the larger ratio makes the scaled image cover both target sides.
        float scale = Math.max(scaleWidth, scaleHeight);

        // マトリクス作成
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // 切り取る領域を求める
        int cropWidth = (int) (dstWidth / scale);
        int cropHeight = (int) (dstHeight / scale);
        int cropX = (srcWidth - cropWidth) / 2;
        int cropY = (srcHeight - cropHeight) / 2;
        // A zero-size crop, such as a target width of 0, returns null instead of letting
        // createBitmap throw.
        if ((cropWidth == 0) || (cropHeight == 0)) {
            return null;
        }

        // 切り出し
        try {
            // The filter flag applies bilinear filtering while the matrix scales the crop.
            return Bitmap.createBitmap(srcBitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);
        } catch (OutOfMemoryError e) {
            MyLog.e(e);
            // TkUtilException を throws 宣言なしで送出する
            throw TPImageUtil.<RuntimeException>sneakyThrow(new TkUtilException(e));
        }
    }

    // 検査例外を throws 宣言なしで送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails. Because T is inferred as
        // RuntimeException at the call sites, checked exceptions pass without a throws clause, and
        // the declared return type lets callers write throw so the compiler sees the path end.
        throw (T) thrown;
    }

}
