/*
 * Loads one emoji bitmap in the background and hands it to a listener. doInBackground first drops
 * URLs that ImageLoadedUrlQueue recorded within the last two seconds. It then maps the URL to a
 * file under the app's files directory, reading that file into the memory cache if it exists and
 * otherwise downloading the image and saving it to both cache and file. onPostExecute records the
 * URL in the shared queue and then calls the listener, so the two-second window is measured from
 * the end of each task.
 */
package com.fennoria.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.fennoria.common.ImageCache;
import com.fennoria.shared_core.util.ImageLoadTaskBaseThreadPool;
import com.fennoria.shared_core.util.ImageLoadTaskDelegate;
import com.fennoria.shared_core.util.TPImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import jp.quasatro.util.ImageUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ImageLoadTaskForEmojiView extends ImageLoadTaskBaseThreadPool {
    public static final Companion Companion = new Companion(null);

    public interface OnAfterLoadLogicListener {
        void onAfterLoad(Bitmap bitmap);
    }

    /**
     * Also the key under which ImageCache stores the result, and the string from which the local
     * file name is derived.
     */
    public final String mImageUrl;
    public final OnAfterLoadLogicListener mAfterLoadLogic;
    /**
     * Held weakly so a queued task does not keep the Context alive; each step that needs it reads
     * it again and returns null once it has been collected.
     */
    public final WeakReference<Context> mContextRef;
    /**
     * Set at the start of doInBackground, so the download's elapsed-time log includes the queue
     * check and the 100 ms wait.
     */
    public long mStartTime;

    public ImageLoadTaskForEmojiView(
            Context context,
            String imageUrl,
            OnAfterLoadLogicListener afterLoadLogic
    ) {
        mImageUrl = imageUrl;
        mAfterLoadLogic = afterLoadLogic;
        mContextRef = new WeakReference<>(context);
    }

    /**
     * Returns null when the cached file cannot be read, leaving the memory cache untouched; on
     * success the bitmap is cached under mImageUrl, not under filePath.
     */
    private Bitmap doLoadImage(String filePath, long startTime) {
        MyLog.d(" emoji load task; load start : " + filePath);

        ImageUtil.LoadImageResult result = ImageLoadTaskDelegate.Companion.loadLocalImageCacheFile(filePath);
        if (result == null) {
            MyLog.d(" emoji load task; load error : " + filePath);
            return null;
        }

        Bitmap image = result.getImage();
        ImageCache.setImage(mImageUrl, image);
        MyLog.dWithElapsedTime(" emoji load task; load done [{elapsed}ms]", startTime);
        return image;
    }

    private Bitmap doDownloadImage() {
        String imageUrl = mImageUrl;

        SystemClock.sleep(100); // 少し待ってから開始する

        try {
            MyLog.d(" emoji load task; download start [" + imageUrl + "]");

            Context context;
            if ((context = mContextRef.get()) == null) {
                return null;
            }

            Bitmap bitmap = TPImageUtil.INSTANCE.downloadImage(context, imageUrl);
            if (bitmap == null) {
                // ダウンロード・デコード失敗
                MyLog.e(" emoji load task; download error [" + imageUrl + "]");
                return null;
            }

            // Writes the bitmap to the same path that doInBackground checks, so the next task for
            // this URL takes the local-file branch instead of downloading.
            Companion.saveEmojiImage(imageUrl, bitmap, context);
            MyLog.dWithElapsedTime(" emoji load task; download done [{elapsed}ms]", mStartTime);
            return bitmap;

        } catch (FileNotFoundException e) {
            MyLog.e(" emoji load task; download error, file not found. [" + imageUrl + "][" + e.getMessage() + "]");
        } catch (Throwable e) {
            MyLog.e(e);
        }

        return null;
    }

    @Override
    public Bitmap doInBackground(String... strings) {
        mStartTime = System.currentTimeMillis();

        Context context;
        if ((context = mContextRef.get()) == null) {
            return null;
        }

        // A skipped task returns null, yet onPostExecute still refreshes the URL's timestamp and
        // calls the listener with null.
        if (ImageLoadedUrlQueue.INSTANCE.isRecentLoadedUrl(mImageUrl)) {
            // 直前にロードしたURLであればスキップ
            return null;
        }

        String filePath = Companion.getEmojiLocalFilePath(context, mImageUrl);
        if (new File(filePath).exists()) {
            // キャッシュ済み画像あり -> ロード
            return doLoadImage(filePath, mStartTime);
        } else {
            // 未キャッシュの場合 -> ダウンロード
            return doDownloadImage();
        }
    }

    @Override
    public void onPostExecute(Bitmap resultImage) {
        try {
            // Recorded even when the result is null, whether from a skip, a collected context or a
            // failed download, so a new task for a failing URL within two seconds is also skipped.
            ImageLoadedUrlQueue.INSTANCE.setRecentLoadedUrl(mImageUrl);
            mAfterLoadLogic.onAfterLoad(resultImage);
        } catch (Throwable e) {
            MyLog.e(e);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * 絵文字画像のローカル保存先パスを返す。
         */
        public final String getEmojiLocalFilePath(Context context, String imageUrl) {
            String fileName;
            // Example: "a/b/smile.png" has its last slash at index 3, so the file name is
            // "smile.png" and the path is the files directory plus "/twemoji/smile.png"; a URL
            // with no slash becomes "icon_" plus its md5 plus ".png". Two URLs ending in the same
            // name map to the same file.
            int pos = imageUrl.lastIndexOf("/");
            if (pos == -1) {
                // md5 fallback
                fileName = "icon_" + StringUtil.INSTANCE.md5(imageUrl) + ".png";
            } else {
                // 画像ファイル名部分のみ取り出し
                fileName = imageUrl.substring(pos + 1);
            }
            File dir = context.getFilesDir();
            String parentDirPath = dir.getAbsolutePath() + "/twemoji/";
            return parentDirPath + fileName;
        }

        /**
         * 画像をメモリキャッシュとファイルに保存する。
         */
        public final void saveEmojiImage(String imageUrl, Bitmap image, Context context) {
            ImageCache.setImage(imageUrl, image); // キャッシュに追加
            String filePath = getEmojiLocalFilePath(context, imageUrl);
            try {
                // Creates the twemoji directory on the first save; any failure in creating,
                // compressing or closing is logged and swallowed, so the bitmap stays in the
                // memory cache even if no file is written.
                File file = new File(filePath).getParentFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(filePath);
                try {
                    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                MyLog.e(e);
            }
        }
    }

    // ロード対象となったURLのキューを保持して、即座に連続ロードされないようにする
    public static final class ImageLoadedUrlQueue { // in ImageLoadTaskForEmojiView
        /**
         * Insertion-ordered map from URL to its last load time in milliseconds, shared by all
         * tasks; the check and record methods both synchronize on INSTANCE.
         */
        public static final LinkedHashMap<String, Long> sMap = new LinkedHashMap<String, Long>();
        public static final int PRESERVE_SIZE = 10;
        public static final long LIMIT_TIME_MS = 2000L;    // 前回ロードから2s以上経っていれば再度ロードする
        public static final ImageLoadedUrlQueue INSTANCE = new ImageLoadedUrlQueue();

        private ImageLoadedUrlQueue() {
        }

        public final synchronized boolean isRecentLoadedUrl(String url) {
            Long lastLoadTime = sMap.get(url);
            if (lastLoadTime == null) {
                return false;
            }

            // Example: a URL recorded at 1000 ms and checked at 2500 ms gives 1500, which is below
            // 2000, so it counts as recent; checked at 3000 ms it gives exactly 2000 and loads
            // again.
            return System.currentTimeMillis() - lastLoadTime < LIMIT_TIME_MS;
        }

        public final synchronized void setRecentLoadedUrl(String url) {
            // Putting an existing key updates its time but keeps its original position, so the
            // entry removed below is the earliest first-inserted URL, not always the least
            // recently loaded one; after each call the map holds at most 10 URLs.
            sMap.put(url, System.currentTimeMillis());
            if (sMap.size() > PRESERVE_SIZE) {
                // 最も古いものを1件削除する
                for (String key : sMap.keySet()) {
                    sMap.remove(key);
                    break;
                }
            }
        }

        public final LinkedHashMap<String, Long> getSMap$core_release() {
            return sMap;
        }
    }
}
