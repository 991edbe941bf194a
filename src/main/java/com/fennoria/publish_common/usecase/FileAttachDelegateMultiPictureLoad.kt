/*
 * Loads several picked media URIs into the attach delegate.
 */
package com.fennoria.publish_common.usecase

import android.net.Uri

suspend fun FileAttachDelegate.loadMultiPictureUris(uriList: Array<Uri>) {
    loadMediaFromUri(uris = uriList)
}
