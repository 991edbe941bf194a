/*
 * Holds one custom emoji with its shortcode, optional domain, static and actual image URLs, picker
 * visibility, size, category and aliases; toJson serializes the whole object with Gson.
 */
package com.fennoria.domain

import com.google.gson.Gson

data class TPEmoji(
    // ex) ":istyping:"
    val shortcode:String = "",
    val domain: String?,

    // 静止画のURL
    val staticUrl: String = "",

    // 実際の画像URL
    //
    // staticUrlとurlの違い
    //  - staticUrl : 動画だった場合キャプチャ画像
    //  - url : 実際のURL。 gifアニメの場合

    val url: String = "",
    val visibleInPicker: Boolean = true,
    val width: Int? = null,
    val height: Int? = null,
    val category: String? = null,

    private val _aliases: List<String>? = null,
) {

    /**
     * A copy of _aliases, or an empty list when _aliases is null.
     */
    val aliases:List<String>
        get() = _aliases?.toList() ?: emptyList()

    fun toJson(): String = Gson().toJson(this)

    // 自然なエイリアスのキャッシュ
    @Suppress("JoinDeclarationAndAssignment")
    var aliasesWithNaturalAliasCache : List<String>? = null
}
