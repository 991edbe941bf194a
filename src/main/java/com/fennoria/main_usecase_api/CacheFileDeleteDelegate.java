/*
 * Deletes aged cache files from several app directories and returns or logs how many were removed.
 * The context, age threshold, start tick and per-file delay flag are fixed at construction and
 * shared by every public method. Those methods pick a directory and hand it to a Companion helper,
 * which filters by name and compares each file's age in seconds against the threshold. Ages come
 * from a millisecond clock minus lastModified, divided by 1000. The optional delay sleeps 1 ms
 * after deletion attempts to spread the disk work out.
 * deleteOldVersionInternalStorageDirectoryFiles cleans the external app directory by name alone,
 * whatever the file's age.
 */
package com.fennoria.main_usecase_api;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.domain.AutoCacheDelete;

import java.io.File;
import java.io.FilenameFilter;

import jp.quasatro.util.AppLog;
import jp.quasatro.util.StorageUtil;
import jp.quasatro.util.StringResources;

public final class CacheFileDeleteDelegate {
    private final Context context;
    /**
     * Serves as the reference for elapsed-time logs, and as "now" for ages in
     * _deleteInternalFiles. The other helpers read the current clock instead.
     */
    private final long startTick;
    /**
     * Measured in seconds, since each helper divides the millisecond age by 1000 before comparing.
     */
    private final long deleteIntervalTime;
    private final boolean delayPerFile;

    public CacheFileDeleteDelegate(Context context, long startTick, long deleteIntervalTime, boolean delayPerFile) {
        this.context = context;
        this.startTick = startTick;
        this.deleteIntervalTime = deleteIntervalTime;
        this.delayPerFile = delayPerFile;
    }

    /**
     * Targets the image cache directory, where the helper only considers icon files.
     */
    public final int deleteInternalStorageAppImageCacheFiles() {

        // 内部ストレージに保存されたTwitPane画像ファイル削除
        File internalDir = StorageUtil.getImageCacheDir(context);
        int deleteCount =  Companion._deleteImageCacheFiles(
                        internalDir,
                        deleteIntervalTime,
                        delayPerFile);

        AppLog.noticeElapsed("[{elapsed}ms] delete(1) cache/image files deleted[" + deleteCount + "]", startTick);

        return deleteCount;
    }

    /**
     * Only files whose names start with one of the auto-delete prefixes are candidates.
     */
    public final int deleteInternalStorageAppCacheFiles() {

        //////////////////////////////////////////////////////////////////////////////////
        // cache ディレクトリのキャッシュファイルの削除
        //////////////////////////////////////////////////////////////////////////////////
        File internalAppDir = StorageUtil.getAppCacheDir(context);
        int deleteCount =  Companion._deleteOtherCacheFiles(
                        internalAppDir,
                        deleteIntervalTime,
                        delayPerFile);

        AppLog.noticeElapsed("[{elapsed}ms] delete(2): cache files deleted[" + deleteCount + "]", startTick);
        return deleteCount;
    }

    /**
     * Any Throwable resets the count to 0, even if some files were already removed.
     */
    public final int deleteInternalCacheFiles() {

        /*
         * 端末ストレージの内部メモリのキャッシュファイルの削除
         */
        int deleteCount = 0;
        try {
            // The path is built from the app's data directory plus "files/" and walked
            // recursively.
            String internalDir = context.getApplicationInfo().dataDir + "/files/";

            deleteCount += Companion._deleteInternalFiles(
                    startTick,
                    internalDir,
                    deleteIntervalTime,
                    delayPerFile);

            AppLog.infoElapsed("[{elapsed}ms] delete(3): internal files deleted[" + deleteCount + "]", startTick);
        } catch (Throwable e) {
            AppLog.warnException(e);
            deleteCount = 0;
        }
        return deleteCount;
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * Recurses into subdirectories but never deletes directories. A threshold of zero or less
         * disables deletion here. Example: t 1,000,000 ms and lastModified 400,000 ms give age 600
         * s, so a 300 s threshold deletes the file and a 600 s one keeps it, because the test is
         * strict.
         */
        private final int _deleteInternalFiles(long t, String dirPath, long deleteIntervalTime, boolean deleteDelay) {
            File dir = new File(dirPath);
            int deleteCount = 0;
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return 0;
            }
            for (File file : files) {
                String path = file.getAbsolutePath();
                if (file.isDirectory()) {
                    deleteCount += _deleteInternalFiles(t, path, deleteIntervalTime, deleteDelay);
                } else {
                    // html,txt,json ファイルと friends_, followers_ で始まるファイルのみ対象
                    if (!(path.matches(".+\\.(html|txt|json)") ||
                            file.getName().startsWith("friends_") ||
                            file.getName().startsWith("followers_"))) {
                        continue;
                    }
                    long age = (t - file.lastModified()) / 1000;
                    if (deleteIntervalTime > 0 && age > deleteIntervalTime) {
                        AppLog.verbose(" auto delete(2)[" + age + "][" + path + "]");
                        if (file.delete()) {
                            ++deleteCount;
                        }
                    }
                    // Sleeps after every file that passed the name check, whether or not it was
                    // deleted.
                    if (deleteDelay) {
                        SystemClock.sleep(1);
                    }
                }
            }
            return deleteCount;
        }

        /**
         * Unlike _deleteInternalFiles, a zero threshold still deletes here: any file at least one
         * second old qualifies.
         */
        private final int _deleteOtherCacheFiles(File dir, long deleteIntervalTime, boolean deleteDelay) {
            if (dir == null) {
                AppLog.error("invalid directory(null)");
                return 0;
            }
            try {
                int deleteCount = 0;
                long t = System.currentTimeMillis();
                File[] files = dir.listFiles();
                if (files != null && files.length != 0) {
                    AppLog.detail("delete: external files: " + files.length);
                    for (final File file : files) {

                        // check filename
                        final String filename = file.getName();
                        // The first matching prefix decides the file's fate. The break below stops
                        // further prefix checks even when the file is too young to delete.
                        for (String checkItem : AutoCacheDelete.INSTANCE.getAUTO_CACHE_DELETE_FILE_PREFIXES()) {
                            if (filename.startsWith(checkItem)) {
                                long ageSeconds = (t - file.lastModified()) / 1000;
                                if (ageSeconds > deleteIntervalTime) {
                                    AppLog.verbose(" auto delete(2)[" + ageSeconds + "][" + file.getName() + "]");
                                    if (file.delete()) {
                                        ++deleteCount;
                                    }
                                    if (deleteDelay) {
                                        SystemClock.sleep(1);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                return deleteCount;
            } catch (Throwable e) {
                AppLog.warnException(e);
                return 0;
            }
        }

        /**
         * Lists only files accepted by the icon_ regex filter, then applies the same strict age
         * test as the other helpers.
         */
        private final int _deleteImageCacheFiles(File dir, long deleteIntervalTime, boolean deleteDelay) {
            if (dir == null) {
                AppLog.error("invalid directory(null)");
                return 0;
            }
            try {
                int deleteCount = 0;
                long t = System.currentTimeMillis();
                FilenameFilter filter = StringResources.createRegexFilter("icon_.+");
                File[] files = dir.listFiles(filter);
                if (files == null || files.length == 0) {
                    return 0;
                }
                for (File file : files) {
                    long ageSeconds = (t - file.lastModified()) / 1000;
                    if (ageSeconds > deleteIntervalTime) {
                        AppLog.verbose(" delete(1)[" + ageSeconds + "][" + file.getName() + "]");
                        if (file.delete()) {
                            ++deleteCount;
                        }
                        if (deleteDelay) {
                            SystemClock.sleep(1);
                        }
                    }
                }

                return deleteCount;
            } catch (Throwable e) {
                AppLog.warnException(e);
                return 0;
            }
        }
    }

    /**
     * First removes icon files from the old "image" subdirectory of the external app directory,
     * then tries to remove the directory itself. It then deletes prefix and extension matches in
     * the external app directory itself, ignoring age and always sleeping 1 ms per match.
     */
    public final void deleteOldVersionInternalStorageDirectoryFiles() {
        int deleteCount;

        AppLog.detail("以前の内部ストレージディレクトリの外部画像ファイル、外部汎用ファイルの削除");

        //
        //  旧バージョンの image ディレクトリは削除
        //
        File oldImageDir = new File(StorageUtil.getExternalAppDir(context), "image");
        if (oldImageDir.exists()) {
            deleteCount = Companion._deleteImageCacheFiles(
                    oldImageDir,
                    deleteIntervalTime,
                    delayPerFile);

            // File.delete fails on a non-empty directory, so the directory is removed, and counted
            // as one more, only when every file in it was deleted.
            boolean result = oldImageDir.delete();
            AppLog.noticeElapsed("[{elapsed}ms] old external image files deleted[" + (result ? deleteCount+1 : deleteCount) + "]", startTick);
        }

        //
        //  旧バージョンのキャッシュファイル（html,txt,json を含む）を削除
        //
        String[] otherDeleteTargetFileExtensions = {"html", "txt", "json"};
        // Reset so the second log counts only files from the external app directory itself.
        deleteCount = 0;

        File dir = StorageUtil.getExternalAppDir(context);
        try {
            File[] files = dir.listFiles();
            if (files != null && files.length != 0) {
                AppLog.detail("delete: external files: " + files.length);
                for (final File file : files) {

                    // check filename
                    final String filename = file.getName();
                    for (String checkItem : AutoCacheDelete.INSTANCE.getAUTO_CACHE_DELETE_FILE_PREFIXES()) {
                        if (filename.startsWith(checkItem)) {
                            AppLog.verbose(" auto delete(2)[" + filename + "]");
                            if (file.delete()) {
                                ++deleteCount;
                            }
                            SystemClock.sleep(1);
                            break;
                        }
                    }

                    // check file extension
                    for (String checkItem : otherDeleteTargetFileExtensions) {
                        // A file matching both a prefix and an extension is deleted once: the
                        // second delete returns false, so it is not counted twice.
                        if (filename.matches(".+\\." + checkItem)) {
                            AppLog.verbose(" auto delete(3)[" + filename + "]");
                            if (file.delete()) {
                                ++deleteCount;
                            }
                            SystemClock.sleep(1);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Files removed before the failure still appear in the logged count below.
            AppLog.warnException(e);
        }

        AppLog.noticeElapsed("[{elapsed}ms] old external cache files deleted[" + deleteCount + "]", startTick);
    }
}
