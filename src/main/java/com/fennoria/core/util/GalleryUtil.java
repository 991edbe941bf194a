/*
 * Registers a saved image or video file with the media store so that it appears in the gallery. It
 * builds one ContentValues row from the arguments and the file on disk. For video it adds duration
 * and resolution read with MediaMetadataRetriever, then inserts the row into the video or image
 * collection. The same n_2.b test of mimeType against "video" picks the branch at each of its
 * three uses. Metadata errors and insert errors are logged, not thrown.
 */
package com.fennoria.core.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import i.f.b.g_2;
import i.j.m_2;
import i.j.n_2;

import java.io.File;
import java.io.IOException;

import jp.quasatro.util.MyLog;

import org.jetbrains.annotations.NotNull;

public final class GalleryUtil {
    public static final GalleryUtil INSTANCE = new GalleryUtil();

    private GalleryUtil() {
    }

    public final void updateGalleryViaContentResolver(@NotNull Context context,
                                                      @NotNull String filepath, @NotNull String mimeType,
                                                      @NotNull String title, @NotNull String fileName) throws IOException {
        g_2.b(context, "context");
        g_2.b(filepath, "filepath");
        g_2.b(mimeType, "mimeType");
        g_2.b(title, "title");
        g_2.b(fileName, "fileName");

        MyLog.dd("filepath[" + filepath + "], mimeType[" + mimeType + "], title[" + title + "], fileName[" + fileName + "]");
        File file = new File(filepath);

        final ContentResolver contentResolver = context.getContentResolver();
        // Seven is only the initial capacity: the image branch puts seven values, and the video
        // branch can put up to eight.
        final ContentValues values = new ContentValues(7);

        boolean isVideo = n_2.b(mimeType, "video", false, 2, null);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // The current time is stored as the date taken, not a time read from the file.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (isVideo) {
            // videoファイル
            values.put(MediaStore.Video.Media.DATA, file.getPath());
            // file.length() is 0 for a file that does not exist, so a missing file is registered
            // with size 0.
            values.put(MediaStore.Video.Media.SIZE, file.length());
        } else {
            // imageファイル
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            // Same size rule as the video branch: a missing file gives 0.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }

        if (n_2.b(mimeType, "video", false, 2, null)) {
            try {
                // 動画の追加情報を取得する
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {

                // Any RuntimeException from here on is caught by the outer handler and logged, and
                // the row is still inserted without duration or resolution. The finally block
                // releases the retriever in either case.
                retriever.setDataSource(filepath);

                // duration
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    MyLog.dd("duration[" + duration + "]");
                    Integer durationInt = m_2.a(duration);
                    // The duration is added only when the result of m_2.a is non-null and
                    // positive, and the raw string is stored, not that result.
                    if (durationInt != null && durationInt > 0) {
                        values.put(MediaStore.Video.Media.DURATION, duration);
                    }
                }

                // resolution
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (width != null && height != null) {
                    MyLog.dd("resolution[" + width + "x" + height + "]");
                    // Stored as WIDTHxHEIGHT, so 1920 and 1080 give "1920x1080"; if either key is
                    // missing, the column is left out.
                    values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
                }

                } finally {
                    retriever.release();
                }
            } catch (RuntimeException e) {
                MyLog.ee(e);
            }
        }

        try {
            // The target collection follows the same test as the values above, so video columns go
            // to the video collection and image columns to the images collection.
            contentResolver.insert(
                    n_2.b(mimeType, "video", false, 2, null) ?
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    :
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    , values);
            MyLog.dd("ギャラリー登録完了[" + values + "]");
        } catch (IllegalArgumentException | SQLiteException e) {
            MyLog.e(e);
        }
    }
}
