/*
 * Loads one gallery thumbnail in the background and puts it into an ImageView. loadImageWithSample
 * first reads only the image bounds, derives a sample size that brings the bitmap near the target
 * box, and decodes. It then rotates the result by the MediaStore orientation from
 * getOrientationBySimpleQuery. onPostExecute sets the bitmap only if the view's tag still equals
 * the Uri string captured at construction, so views reused for another image ignore stale results.
 * Both views are held weakly, and if either is gone the result is dropped.
 */
package com.fennoria.ui;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

/**
 * 画像読み込み処理。
 * <p>読み込む画像はBOXサイズいっぱいに最適化する。</p>
 * <p>読み込み後にImageViewを設定する。</p>
 */
public class GalleryImageLoadTask extends g<String, Void, Bitmap> {

    /**
     * Row view; it is only checked for being alive before the result is applied.
     */
    private final WeakReference<View> mViewRef;
    private final ContentResolver mContentResolver;
    private final WeakReference<ImageView> mImageRef;
    private final Uri mImageUri;
    /**
     * Uri string captured at construction and compared with the ImageView tag on completion.
     */
    private final String mTag;
    private final int mImageWidth;
    private final int mImageHeight;

    public GalleryImageLoadTask(View view, ContentResolver contentResolver, ImageView imageView, Uri imageUri, int imageWidth, int imageHeight) {
        mViewRef = new WeakReference<>(view);
        mContentResolver = contentResolver;
        mImageRef = new WeakReference<>(imageView);
        mImageUri = imageUri;
        mTag = imageUri.toString();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }


    /**
     * 画像の回転角を取得する。
     *
     * @param fileUri 画像URI
     * @return 回転角
     */
    private static int getOrientationBySimpleQuery(Uri fileUri, ContentResolver contentResolver) {

        // Stays 0 when the query gives no cursor, which means no rotation.
        int rotAngle = 0;

        Cursor cursor = MediaStore.Images.Media.query(contentResolver,
                fileUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                null,
                null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                rotAngle = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }

        h.a("getOrientationBySimpleQuery: " + rotAngle);
        return rotAngle;
    }

    /**
     * 小さい画像サイズで読み込む。
     * <p>BOXサイズいっぱいに画像を収める。</p>
     *
     * @param contentResolver Content Resolver
     * @param fileUri         画像URI
     * @param imageWidth      表示する画像の最大幅
     * @param imageHeight     表示する画像の最大高さ
     * @return 読み込み結果
     */
    private Bitmap loadImageWithSample(ContentResolver contentResolver, Uri fileUri, int imageWidth, int imageHeight) {

        Bitmap resBitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight; no pixels are allocated.
            options.inJustDecodeBounds = true;

            AssetFileDescriptor afd = contentResolver.openAssetFileDescriptor(fileUri, "r");
            try {
                BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);

                // Integer division gives the ratios. Example: a 4000x3000 image in a 200x200 box
                // gives 20 and 15, so inSampleSize is 20, which the decoder may round down to 16,
                // leaving the bitmap larger than the box. An image smaller than the box gives 0
                // and decodes at full size. A zero box size throws ArithmeticException, which the
                // catch below turns into null.
                int inSampleSize1 = (int) (options.outWidth / imageWidth);
                int inSampleSize2 = (int) (options.outHeight / imageHeight);
                // The larger ratio wins so that neither side stays far above the box.
                options.inSampleSize = Math.max(inSampleSize1, inSampleSize2);

                options.inJustDecodeBounds = false;
                resBitmap = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
            } finally {
                // The descriptor is closed in finally, only after both decodes.
                afd.close();
            }

            // An exception from this query, for example on an empty cursor, falls into the catch
            // below like any other and yields null.
            int rotAngle = getOrientationBySimpleQuery(fileUri, mContentResolver);
            if (rotAngle != 0) {
                h.a(" rotate");
                Matrix matrix = new Matrix();
                matrix.postRotate(rotAngle);
                // filter true smooths the rotated pixels; a 90 or 270 degree turn swaps width and
                // height.
                resBitmap = Bitmap.createBitmap(resBitmap, 0, 0, resBitmap.getWidth(), resBitmap.getHeight(), matrix, true);
            }
        } catch (Throwable e) {
            // Any Throwable, including OutOfMemoryError, yields null, and onPostExecute then hides
            // the view.
            h.b(e);
            resBitmap = null;
        }

        return resBitmap;
    }


    @Override
    protected Bitmap doInBackground(String... params) {
        long t = System.currentTimeMillis();
        
        Bitmap bitmap = null;
        // Skips the decode if the ImageView was already collected.
        if (mImageRef.get() == null) {
            return null;
        }

        bitmap = loadImageWithSample(mContentResolver, mImageUri, mImageWidth, mImageHeight);

        h.a("image loaded [" + mImageUri + "], [{elapsed}ms]", t);

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        ImageView imageView = mImageRef.get();
        if (imageView == null) {
            return;
        }
        View view = mViewRef.get();
        if (view == null) {
            return;
        }

        String currentTag = (String)imageView.getTag();

        // mImageUri と imageViewが持つURIが一致したら設定する
        if (mTag.equals(currentTag)) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                h.c(" invalid result");
                // GONE rather than INVISIBLE, so a failed thumbnail takes no space in the layout.
                imageView.setVisibility(View.GONE);
            }
        } else {
            h.c(" tag mismatch");
        }
    }
}
