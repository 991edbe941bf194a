/*
 * Works out how many degrees an image is rotated (0, 90, 180 or 270) for display. getOrientation
 * first reads the Exif orientation tag from a file path. If that gives -1, it queries the
 * MediaStore orientation column through the Uri. On Android 4.4 and later, a document Uri is first
 * rewritten as a query on the images table by row id, and the plain Uri query is the fallback.
 * Helpers signal failure with -1 so the caller can try the next source, and 0 is the final
 * default.
 */
package jp.quasatro.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

object ImageOrientationUtil {

    // 画像のオリエンテーションを取得する
    //
    // @param uri          画像の Uri
    // @param context      context オブジェクト
    // @param posFilePath  Exif の画像のオリエンテーションを読み取るための画像のパス
    fun getOrientation(uri: Uri, context: Context?, posFilePath: String?): Int {

        MyLog.dd("start, uri[$uri], context[${if (context == null) "null" else "valid"}], filePath[$posFilePath]")

        if (posFilePath != null) {
            // Exif から画像のオリエンテーションを取得する
            val fromFilePath = _getExifOrientationAsDegree(posFilePath, -1)
            if (fromFilePath != -1) {
                return fromFilePath
            }

            // 取得失敗
            MyLog.ww("fallback")
        }

        // This can also return 0 when the query throws IllegalStateException or
        // IllegalArgumentException, and that 0 is returned as is.
        val bySimpleQuery = _getOrientationBySimpleQuery(uri, context)
        if (bySimpleQuery != -1) {
            return bySimpleQuery
        }

        MyLog.ww("orientation不明")

        // すべて失敗したので 0 とする
        return 0
    }

    // filePath から画像のオリエンテーションを Exif 情報から取得する
    private fun _getExifOrientationAsDegree(posFilePath: String, defaultDegree: Int): Int {
        // Exceptions are caught here too, so the caller gets defaultDegree instead of an
        // exception.
        return try {
            // filePath から画像のオリエンテーションを Exif 情報から取得する
            val exifOrientation = __getExifOrientation(posFilePath)
            if (exifOrientation == -1) {
                return defaultDegree
            }

            // Drawable の変換に必要な情報に変換する
            val orientation = exifOrientationToDegree(exifOrientation)
            MyLog.d("getOrientation: from ExifInterface: EXIF_ORIENTATION[$exifOrientation], orientation[$orientation]")
            orientation
        } catch (e: Exception) {
            MyLog.e(e)
            defaultDegree
        }
    }

    // 単純にクエリを実行して orientation を取得する
    //
    // @param uri      uri
    // @param context  context
    // @return 画像のオリエンテーション
    //         -1  失敗
    private fun _getOrientationBySimpleQuery(uri: Uri, context: Context?): Int {
        MyLog.dd("start")

        if (context == null) {
            MyLog.w("_getOrientationBySimpleQuery: cannot query (context is null)")
            return -1
        }

        // Exceptions while starting the query end the lookup with 0 rather than -1, so
        // getOrientation returns that 0 without logging an unknown orientation.
        val orientationQueryCursor = try {
            __doOrientationQuery(context, uri)
        } catch (e: IllegalStateException) {
            MyLog.e(e)
            return 0
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            return 0
        }

        if (orientationQueryCursor == null) {
            MyLog.w("_getOrientationBySimpleQuery: cannot query (cursor is null)")
            return -1
        }

        try {
            // use closes the cursor on every exit, including the returns inside the block.
            orientationQueryCursor.use { cursor ->
                if (!cursor.moveToFirst()) {
                    MyLog.w("_getOrientationBySimpleQuery: cannot query")
                    return -1
                }

                // 0 degree, 90 degree, 180 degree, 270 degree
                // これで、SUCCESSとみなす
                val orientation = cursor.getInt(0)
                MyLog.d("_getOrientationBySimpleQuery: $orientation")
                return orientation
            }
        } catch (e: IllegalStateException) {
            MyLog.e(e)
            return 0
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            return 0
        }

    }

    // 画像の "orientation" を取得するための MediaStore へのクエリを実行する
    //
    // @param context
    // @param uri
    // @return
    private fun __doOrientationQuery(context: Context, uri: Uri): Cursor? {
        val contentResolver = context.contentResolver

        // KitKat以上ならIDのみが取得される不具合対策プロセスを経由する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // try "watch out for document ID" logic
            val cursor = ___doOrientationQueryWithDocumentIdForKitKat(context, uri)
            if (cursor != null) {
                return cursor
            }
        }

        // use normal logic
        MyLog.d("__doOrientationQuery: Query with uri[$uri]")
        return try {
            // そのままの URI でクエリを実行する
            contentResolver.query(
                uri,
                arrayOf(MediaStore.Images.ImageColumns.ORIENTATION),
                null,
                null,
                null
            )
        } catch (e: SQLiteException) {
            MyLog.e(e)
            null
        }
    }

    // KitKat以上でのIDのみが取得される不具合対策プロセス
    //
    // ドキュメントのIDを取得したうえで本来のImagesのURIに対してクエリを実行し直す
    //
    // @param context
    // @param uri
    // @return
    private fun ___doOrientationQueryWithDocumentIdForKitKat(
        context: Context,
        uri: Uri
    ): Cursor? {
        val contentResolver = context.contentResolver

        try {
            // DocumentsContract is reached by reflection; any failure here, such as a missing
            // class or method, lands in the catch below and returns null.
            val clsDocumentsContract = Class.forName("android.provider.DocumentsContract")
            val methodIsDocumentUri =
                clsDocumentsContract.getMethod(
                    "isDocumentUri",
                    Context::class.java,
                    Uri::class.java
                )
            val checkIsDocumentUri = methodIsDocumentUri.invoke(null, context, uri) as Boolean
            if (!checkIsDocumentUri) {
                // ドキュメントIDではなさそう
                return null
            }

            val methodGetDocumentId =
                clsDocumentsContract.getMethod("getDocumentId", Uri::class.java)
            val documentId = methodGetDocumentId.invoke(null, uri) as String
            MyLog.d("__doOrientationQuery: Query with EXTERNAL_CONTENT_URI [$documentId]")

            // The document id is split on ":" and its second part is used as the images row id, so
            // "image:42" gives "42". An id with no ":" throws, is caught below and gives null.
            val orientation = documentId.split(":".toRegex()).dropLastWhile { it.isEmpty() }[1]

            return contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.ImageColumns.ORIENTATION),
                "_id = ?",
                arrayOf(orientation),
                null
            )

        } catch (e: Exception) {
            MyLog.e(e)
            return null
        }

    }

    // filePath から画像のオリエンテーションを Exif 情報から取得する
    //
    // 取得できない場合は -1 が返る
    private fun __getExifOrientation(posFilePath: String): Int {
        try {
            // filePath から画像のオリエンテーションを Exif 情報から取得する
            val exifInterface = ExifInterface(posFilePath)
            // A missing tag gives -1, which marks failure.
            return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)

        } catch (e: Exception) {
            // I/O例外が発生しても自分のハンドリングできない領域なので無視する
            // 画像はそのまま表示する
            MyLog.e(e)
        }

        // Reached only after an exception, so -1 marks failure here just as it does for a missing
        // tag.
        return -1
    }

    // 下記変換を行う
    // Exif.TAG_ORIENTATION → orientation(degress)
    private fun exifOrientationToDegree(exifOrientation: Int): Int {
        // Only the three rotation values give a non-zero angle; normal, undefined and mirrored
        // values all map to 0.
        when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> return 90
            ExifInterface.ORIENTATION_ROTATE_180 -> return 180
            ExifInterface.ORIENTATION_ROTATE_270 -> return 270
            else -> return 0
        }
    }
}
