/*
 * Writes the app's preferences as an XML map (the same form as the shared_prefs files: one element
 * per value, named by its type) to a document the user picks, or to a file in the app's folder
 * (exportPreferencesXmlFileToDefaultPath, which ExportActivity hands to other apps).
 */
package com.fennoria.config_impl.usecase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Xml
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * The result of createDocumentLauncher must be passed to onActivityResult. That call opens the
 * output stream and shows the toast.
 */
class ExportPreferencesUseCase(
    private val activity: Context,
    private val logger: MyLogger,
    private val createDocumentLauncher: ActivityResultLauncher<Intent>,
) : KoinComponent {

    private val flavorConstants: FlavorConstants by inject()

    /**
     * Asks for the document to write; the result comes back to onActivityResult.
     */
    fun export() {
        // The intent asks for a new openable XML document. The suggested name is built from the
        // flavor's app name, so an app name "X" gives "X_preferences.xml".
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/xml"
            putExtra(Intent.EXTRA_TITLE, exportFilename(flavorConstants.appNameForExportFile))
        }
        createDocumentLauncher.launch(intent)
    }

    fun onActivityResult(uri: Uri?, onFinished: () -> Unit = {}) {
        logger.ii("export to [$uri]")
        // done is true only when a URI came back, the stream opened and writePreferences returned
        // true. A null URI (nothing picked) fails without writing. A null stream also gives false.
        // Any exception is logged and counted as a failure.
        val done = uri != null && try {
            activity.contentResolver.openOutputStream(uri)?.use { writePreferences(activity, it) } ?: false
        } catch (e: Exception) {
            logger.ee(e)
            false
        }
        // A toast is shown either way, and onFinished runs after both success and failure.
        Toast.makeText(activity, if (done) "Exported" else "Export failed...", Toast.LENGTH_SHORT).show()
        onFinished()
    }

    /**
     * The companion is a KoinComponent so that its static functions can inject FlavorConstants
     * without an instance.
     */
    companion object : KoinComponent {

        fun exportFilename(appName: String) = "${appName}_preferences.xml"

        /**
         * Returns the path of the written file.
         */
        @JvmStatic
        fun exportPreferencesXmlFileToDefaultPath(context: Context): String {
            val flavorConstants: FlavorConstants by inject()
            // The app's external files folder is used when it exists, otherwise the internal files
            // folder.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            val file = File(dir, exportFilename(flavorConstants.appNameForExportFile))
            // FileOutputStream replaces any earlier export of the same name, and use closes the
            // stream. Exceptions are not caught here and reach the caller.
            FileOutputStream(file).use { writePreferences(context, it) }
            MyLog.dd("exported [${file.absolutePath}]")
            return file.absolutePath
        }

        /**
         * Writes every preference as <map><TYPE name="key" ...></map>.
         */
        @JvmStatic
        fun writePreferences(context: Context, out: OutputStream): Boolean {
            // Returns false before anything is written when no preferences object is available.
            val prefs = PrefUtil.getSharedPreferences(context) ?: return false
            val serializer = Xml.newSerializer()
            serializer.setOutput(out, "UTF-8")
            // The document is declared UTF-8 and standalone, matching the encoding given to
            // setOutput.
            serializer.startDocument("UTF-8", true)
            serializer.startTag(null, "map")
            // Keys are written in sorted order, so the same preferences always give the same file.
            for ((key, value) in prefs.all.toSortedMap()) {
                when (value) {
                    is String -> {
                        serializer.startTag(null, "string").attribute(null, "name", key)
                        serializer.text(value)
                        serializer.endTag(null, "string")
                    }
                    is Set<*> -> {
                        // A set's items become nameless string children of one named set element,
                        // in the set's own iteration order.
                        serializer.startTag(null, "set").attribute(null, "name", key)
                        for (item in value) {
                            serializer.startTag(null, "string").text(item.toString()).endTag(null, "string")
                        }
                        serializer.endTag(null, "set")
                    }
                    is Boolean, is Int, is Long, is Float -> {
                        // Only Float is left for the else branch, because the outer branch admits
                        // just these four types.
                        val tag = when (value) {
                            is Boolean -> "boolean"
                            is Int -> "int"
                            is Long -> "long"
                            else -> "float"
                        }
                        // For example, an Int 5 under key "k" becomes <int name="k" value="5" />.
                        // ImportPreferencesUseCase reads these from the value attribute.
                        serializer.startTag(null, tag).attribute(null, "name", key)
                            .attribute(null, "value", value.toString()).endTag(null, tag)
                    }
                    else -> MyLog.ww("export: skipped [$key]")
                }
            }
            serializer.endTag(null, "map")
            serializer.endDocument()
            // The stream is flushed but not closed, because closing belongs to the caller's use
            // block.
            out.flush()
            return true
        }
    }
}
