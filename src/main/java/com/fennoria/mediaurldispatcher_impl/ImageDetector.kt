/*
 * Contract shared by the per-site detectors: a URL match, plus resolution to a fetchable image
 * address.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

internal interface ImageDetector {
    fun isSupportedUrl(url: String): Boolean
    fun toActualUrl(url: String, large: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage?
}
