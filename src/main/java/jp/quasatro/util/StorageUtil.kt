/*
 * Builds File paths for shared-storage folders and for app-private directories, naming subfolders
 * from a few constants. Shared paths come from Environment and use the context only as a null
 * check. App paths come from the Context and are null when it is null. The cache subfolders are
 * created with mkdirs on each call; other paths are returned without touching the file system.
 */
package jp.quasatro.util

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * ファイルの保存先ディレクトリ。
 *
 * "InternalStorage" は端末の内部ストレージ(共有ストレージ)を指し、"App" の付くものはアプリ専用のディレクトリを指す。
 * Context が null の場合は null を返す。
 */
object StorageUtil {

    /**
     * 共有ストレージ上のアプリ用ディレクトリ名(DCIM/FennoRia など)。
     */
    const val EXTERNAL_FILE_DIRNAME = "FennoRia"

    private const val IMAGE_CACHE_DIRNAME = "image"
    private const val TEMPORARY_DIRNAME = "temp"

    // ----------------------------------------
    // 共有ストレージ

    /**
     * DCIM/FennoRia
     */
    @JvmStatic
    fun getInternalStorageDcimFennoRiaDirectoryAsFile(): File {
        // Returns the path whether or not the folder exists; nothing is created here.
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), EXTERNAL_FILE_DIRNAME)
    }

    /**
     * Download
     */
    @JvmStatic
    fun getInternalStorageDownloadDirectoryAsFile(): File {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }

    /**
     * 以前の版の画像保存先(共有ストレージ直下の FennoRia)。
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getInternalStorageClassicImageSaveDirectoryAsFile(context: Context?): File? {
        // The context serves only as a null guard; the path itself comes from Environment.
        context ?: return null
        return File(Environment.getExternalStorageDirectory(), EXTERNAL_FILE_DIRNAME)
    }

    /**
     * 共有ストレージのルート。マウントされていなければ null。
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getExternalStorageDir(context: Context?): File? {
        context ?: return null
        // Any state other than MEDIA_MOUNTED, including a read-only mount, gives null.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return null
        }
        return Environment.getExternalStorageDirectory()
    }

    // ----------------------------------------
    // アプリ専用ディレクトリ

    /**
     * アプリの files ディレクトリ。
     */
    @JvmStatic
    fun getInternalStorageAppFilesDirectoryAsFile(context: Context?): File? {
        return context?.filesDir
    }

    /**
     * アプリの cache ディレクトリ。
     */
    @JvmStatic
    fun getAppCacheDir(context: Context?): File? {
        return context?.cacheDir
    }

    @JvmStatic
    fun getCacheDir(context: Context?): File? {
        return getAppCacheDir(context)
    }

    /**
     * 画像キャッシュ用のディレクトリ(cache/image)。なければ作る。
     */
    @JvmStatic
    fun getInternalStorageAppImageCacheDirectoryAsFile(context: Context?): File? {
        val cacheDir = getAppCacheDir(context) ?: return null
        // mkdirs returns false both on failure and when the folder already exists, and its result
        // is ignored, so the returned File may not exist.
        return File(cacheDir, IMAGE_CACHE_DIRNAME).also { it.mkdirs() }
    }

    @JvmStatic
    fun getImageCacheDir(context: Context?): File? {
        return getInternalStorageAppImageCacheDirectoryAsFile(context)
    }

    /**
     * 撮影・編集用の一時ファイルのディレクトリ(cache/temp)。なければ作る。
     */
    @JvmStatic
    fun getTemporaryDirectory(context: Context?): File? {
        val cacheDir = getAppCacheDir(context) ?: return null
        return File(cacheDir, TEMPORARY_DIRNAME).also { it.mkdirs() }
    }

    /**
     * 共有ストレージ上のアプリ専用ディレクトリ(Android/data/<package>/files)。
     */
    @JvmStatic
    fun getExternalAppDir(context: Context?): File? {
        // Null when the context is null; getExternalFilesDir can also return null when shared
        // storage is unavailable.
        return context?.getExternalFilesDir(null)
    }

    /**
     * アプリの files ディレクトリ内のファイルのフルパス。
     */
    @JvmStatic
    fun makeInternalDataFileFullPath(context: Context, filename: String): String {
        return File(context.filesDir, filename).absolutePath
    }

    @JvmStatic
    fun makeInternalDataFileFullPath(filename: String): String {
        // Uses MyContext.getContext() in place of a caller-supplied context.
        return makeInternalDataFileFullPath(MyContext.getContext(), filename)
    }
}
