package com.fennoria.shared_core

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Where downloaded media is saved: a directory path, or a document tree URI ("content://...")
 * that the user picked through the storage access framework. toString gives the value.
 */
class MediaSaveDirectory(val value: String) {

    val isSAFUri: Boolean
        get() = value.startsWith("content://")

    /**
     * The picked tree; null when the value is no tree URI the app may use.
     */
    fun toPickedDir(context: Context): DocumentFile? {
        return DocumentFile.fromTreeUri(context, Uri.parse(value))
    }

    override fun toString(): String = value
}
