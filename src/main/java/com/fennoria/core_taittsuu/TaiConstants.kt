/*
 * Holds the process-wide OkHttp builder, created lazily on first use, and a shared Gson.
 */
package com.fennoria.core_taittsuu

import com.google.gson.Gson

import okhttp3.OkHttpClient

object TaiConstants {
    val sOkHttpClientBuilder: OkHttpClient.Builder by lazy { TaiOkHttpClientBuilder.getBuilder() }
    var sGson = Gson()
}
