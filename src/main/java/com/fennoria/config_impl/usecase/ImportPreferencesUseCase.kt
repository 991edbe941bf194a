/*
 * Reads preferences written by ExportPreferencesUseCase (an XML map, one element per value named by
 * its type) and puts them in place of the app's current preferences; the app restarts after an
 * import from a document the user picked. A file that can't be read leaves the preferences as
 * they were.
 */
package com.fennoria.config_impl.usecase

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Xml
import android.widget.Toast
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.ui.BackupSettingsFragment
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLog
import org.xmlpull.v1.XmlPullParser
import java.io.FileInputStream
import java.io.InputStream

/**
 * The fragment supplies the context and the openDocumentLauncher, whose result must be passed to
 * importFrom.
 */
class ImportPreferencesUseCase(private val fragment: BackupSettingsFragment) {

    /**
     * Asks for the document to read; the result comes back to the fragment's openDocumentLauncher.
     */
    fun import() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any file type can be picked; a file that is not a preferences map fails while it is
            // parsed.
            type = "*/*"
        }
        fragment.openDocumentLauncher.launch(intent)
    }

    fun importFrom(uri: Uri) {
        // requireContext throws when the fragment is not attached.
        val context = fragment.requireContext()
        val done = try {
            // A null stream or any exception counts as failure, the same as a false result from
            // importPreferences.
            context.contentResolver.openInputStream(uri)?.use { importPreferences(context, it) } ?: false
        } catch (e: Exception) {
            MyLog.e(e)
            false
        }
        // The app restarts only after a successful import, so every screen reads the replaced
        // values.
        if (done) {
            Toast.makeText(context, "Imported", Toast.LENGTH_LONG).show()
            // 再起動
            SharedUtil.doRestartAfter1Second(context)
        } else {
            Toast.makeText(context, "Import failed...", Toast.LENGTH_LONG).show()
        }
    }

    companion object {

        @JvmStatic
        fun importPreferencesFrom(context: Context, inputStream: FileInputStream): Boolean =
            importPreferences(context, inputStream)

        /**
         * Returns true when the file was read and its values replaced the preferences.
         */
        @JvmStatic
        @SuppressLint("ApplySharedPref")
        fun importPreferences(context: Context, inputStream: InputStream): Boolean {
            // The whole file is parsed before anything is changed. A parse error returns false
            // while the current preferences are still untouched.
            val values = try {
                readPreferences(inputStream)
            } catch (e: Exception) {
                MyLog.e(e)
                return false
            }
            val prefs = PrefUtil.getSharedPreferences(context) ?: return false
            // The preferences are cleared first, so keys that are not in the file are removed
            // rather than kept. The clear and the puts take effect together on commit.
            val editor = prefs.edit().clear()
            for ((key, value) in values) {
                // Sets from readPreferences hold only strings, because the set branch there builds
                // a LinkedHashSet<String>.
                @Suppress("UNCHECKED_CAST")
                when (value) {
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> editor.putStringSet(key, value as Set<String>)
                }
            }
            // commit writes synchronously and returns whether it succeeded, so the result is final
            // before importFrom restarts the app.
            return editor.commit()
        }

        private fun readPreferences(inputStream: InputStream): Map<String, Any> {
            val parser = Xml.newPullParser()
            parser.setInput(inputStream, "UTF-8")
            // nextTag moves past the XML declaration and whitespace to the first element, and
            // require throws unless that element is map.
            parser.nextTag()
            parser.require(XmlPullParser.START_TAG, null, "map")
            val values = LinkedHashMap<String, Any>()
            // The loop ends at the closing map tag. A name that appears twice keeps the later
            // value.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                val tag = parser.name
                // An element without a name attribute throws, and the whole import fails with
                // nothing changed.
                val name = parser.getAttributeValue(null, "name")
                    ?: throw IllegalArgumentException("no name: <$tag>")
                // string and set elements have no value attribute. A typed element without one
                // throws when it is converted. toBooleanStrict accepts only "true" and "false", so
                // "True" fails the import.
                val attr = parser.getAttributeValue(null, "value")
                values[name] = when (tag) {
                    "string" -> parser.nextText()
                    "boolean" -> attr.toBooleanStrict().also { parser.nextTag() }
                    "int" -> attr.toInt().also { parser.nextTag() }
                    "long" -> attr.toLong().also { parser.nextTag() }
                    "float" -> attr.toFloat().also { parser.nextTag() }
                    "set" -> {
                        // Each string child is read with nextText, which leaves the parser on that
                        // child's end tag. The inner loop stops at the closing set tag.
                        val set = LinkedHashSet<String>()
                        while (parser.nextTag() == XmlPullParser.START_TAG) {
                            set.add(parser.nextText())
                        }
                        set
                    }
                    else -> throw IllegalArgumentException("unknown type: <$tag>")
                }
            }
            // The returned map keeps the file's order, and each value is a String, Boolean, Int,
            // Long, Float or Set of strings.
            return values
        }
    }
}
