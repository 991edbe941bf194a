package com.fennoria.shared_core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The debug menus' "dump JSON": the raw JSON of one item is indented, saved as a file and opened in
 * another app (or, with debugEnabled, handed to a mail/share app together with postUrl).
 */
object JsonDumpUtil {

    fun doDump(
        json: String?,
        context: Context,
        logger: MyLogger,
        logTag: String,
        debugEnabled: Boolean,
        postUrl: String,
        filename: String,
    ) {
        if (json == null) {
            val message = "json data not found[$logTag]"
            logger.ww(message)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return
        }

        // The text is re-parsed and indented by 2 so the saved file is readable.
        val trimmed = json.trim()
        val jsonString = if (trimmed.startsWith("[")) JSONArray(trimmed).toString(2) else JSONObject(trimmed).toString(2)
        val file = File(context.externalCacheDir ?: context.cacheDir, filename)
        file.writeText(jsonString)
        logger.dd("saved[${file.absolutePath}] size[${jsonString.length}]")

        val uri = SharedUtil.getUriForFileProvider(context, file.absolutePath)
        val intent = if (debugEnabled) {
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "json dump[$logTag]")
                putExtra(Intent.EXTRA_TEXT, postUrl)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
        } else {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/plain")
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can view text/plain: the message is shown instead.
            logger.ee(e)
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
