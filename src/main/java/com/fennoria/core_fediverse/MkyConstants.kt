/*
 * Holds shared Misskey networking objects and the names of the local cache files for server lists.
 */
package com.fennoria.core_fediverse

import com.fennoria.mst_core.MstOkHttpClientBuilder
import com.google.gson.Gson

object MkyConstants {
    // Misskey
    val sOkHttpClientBuilder by lazy {
        MstOkHttpClientBuilder.getBuilder()
    }
    /**
     * A var, so any caller can swap the shared Gson.
     */
    var sGson = Gson()

    const val MISSKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_ALL = "misskey_servers_list_all.json"
    const val MISSKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_SAME_LANGUAGE = "misskey_servers_list_same_language.json"
    const val CALCKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_ALL = "calckey_servers_list_all.json"
    const val CALCKEY_SERVERS_LIST_LOCAL_CACHE_FILENAME_SAME_LANGUAGE = "calckey_servers_list_same_language.json"
}
