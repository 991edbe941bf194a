package com.fennoria.mst_core

import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * The shared OkHttp builder and Gson of the Mastodon clients (MkyConstants holds Misskey's).
 */
object MstConstants {
    @Suppress("PropertyName")
    val sOkHttpClientBuilder: OkHttpClient.Builder by lazy {
        MstOkHttpClientBuilder.getBuilder()
    }

    @Suppress("PropertyName")
    var sGson: Gson = Gson()
}
