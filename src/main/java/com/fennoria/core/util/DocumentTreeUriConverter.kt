package com.fennoria.core.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract

/**
 * Shows a storage access framework tree URI as the path it stands for (the image viewer settings'
 * save directory summary): "primary:Download" is <external storage>/Download, another volume's
 * tree starts at that volume's directory.
 */
object DocumentTreeUriConverter {

    /**
     * Null when the URI is no document tree URI (or there is no context).
     */
    @JvmStatic
    fun getFullPathFromTreeUri(treeUri: Uri?, context: Context?): String? {
        if (treeUri == null || context == null) return null
        val documentId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val volumeId = documentId.substringBefore(':')
        val relativePath = documentId.substringAfter(':', "")
        val volumePath = if (volumeId == "primary") {
            Environment.getExternalStorageDirectory().path
        } else {
            context.getSystemService(StorageManager::class.java)?.storageVolumes
                ?.firstOrNull { it.uuid == volumeId }?.directory?.path ?: "/storage/$volumeId"
        }
        return if (relativePath.isEmpty()) volumePath else "$volumePath/$relativePath"
    }
}
