/*
 * Keeps a font path and file name in shared preferences under "FontPath" and "FontFilename". save
 * writes both keys in one edit, and clear removes both.
 */
package com.fennoria.shared_core

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil

import java.io.File

object TPFontPathConfig {
    val fontPath: String?
        get() = PrefUtil.getSharedPreferences().getString("FontPath", null)

    /**
     * A stored file name wins. Otherwise the path's last segment is used, so "/fonts/a.ttf" gives
     * "a.ttf". The result is null when neither value is stored.
     */
    fun getFontFilename(): String? {
        val filename = PrefUtil.getSharedPreferences().getString("FontFilename", null)
        if (filename != null) return filename
        val fontPath = fontPath ?: return null
        return File(fontPath).name
    }

    fun save(newFontPath: String, newFontFilename: String) {
        PrefUtil.getSharedPreferences().edit {
            putString("FontPath", newFontPath)
            putString("FontFilename", newFontFilename)
        }
    }

    fun clear() {
        PrefUtil.getSharedPreferences().edit {
            remove("FontPath")
            remove("FontFilename")
        }
    }
}
