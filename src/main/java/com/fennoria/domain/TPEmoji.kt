/*
 * Holds one custom emoji with its shortcode, optional domain, static and actual image URLs, picker
 * visibility, size, category and aliases; toJson passes the whole object to f_2().v.
 */
package com.fennoria.domain

import U7.f_2
import jb.E_2
import jb.v_2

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
     * Returns E_2.i0 applied to _aliases, or v_2.l() when _aliases is null.
     */
    val aliases:List<String>
        get() = _aliases?.let { E_2.i0(it) }?:v_2.l()

    fun toJson(): String = f_2().v(this)

    // 自然なエイリアスのキャッシュ
    @Suppress("JoinDeclarationAndAssignment")
    var aliasesWithNaturalAliasCache : List<String>? = null
}
