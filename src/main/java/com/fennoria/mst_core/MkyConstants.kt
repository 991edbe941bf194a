/*
 * Holds cache file names for the Misskey and Calckey server lists, split by same-language and all,
 * along with process-wide HTTP and JSON helpers.
 */
package com.fennoria.mst_core

import com.google.gson.Gson
import okhttp3.OkHttpClient

object MkyConstants {
    const val MISSKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_SAME_LANGUAGE =
        "misskey_servers_list_same_language.json"

    const val MISSKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_ALL =
        "misskey_servers_list_all.json"

    const val CALCKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_SAME_LANGUAGE =
        "calckey_servers_list_same_language.json"

    const val CALCKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_ALL =
        "calckey_servers_list_all.json"

    @Suppress("PropertyName")
    val sOkHttpClientBuilder: OkHttpClient.Builder by lazy {
        MstOkHttpClientBuilder.getBuilder()
    }

    @Suppress("PropertyName")
    var sGson: Gson = Gson()
}
