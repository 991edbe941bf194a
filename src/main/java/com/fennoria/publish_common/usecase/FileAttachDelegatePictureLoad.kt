/*
 * Loads one picked media URI by wrapping it in an array.
 */
package com.fennoria.publish_common.usecase

import android.net.Uri

suspend fun FileAttachDelegate.loadPictureUri(dataUri: Uri) {
    loadMediaFromUri(uris = arrayOf(dataUri))
}
