package com.fennoria.shared_core

import android.content.Context
import okhttp3.OkHttpClient

/**
 * The application's shared OkHttpClient (one connection pool and cache for the whole app).
 */
interface MainOkHttpClientProvider {
    val provideOkHttpClient: OkHttpClient

    /**
     * Builds the client (and the image loader that shares it) anew, e.g. after the HTTP/2
     * setting changed.
     */
    fun rebuildOkHttpClientAndCoilLoader()
}

/**
 * The application object as MainOkHttpClientProvider (it must implement it).
 */
fun Context.asMainOkHttpClientProvider(): MainOkHttpClientProvider {
    return applicationContext as MainOkHttpClientProvider
}
