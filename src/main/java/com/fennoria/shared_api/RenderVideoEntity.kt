package com.fennoria.shared_api

import org.json.JSONObject

/**
 * A video or animated GIF of a post: expandedURL is the page or preview URL, and
 * maxBitrateVariant the best playable file (null when none is known). toJson and the JSONObject
 * constructor round-trip it, for passing it to the image viewer.
 */
data class RenderVideoEntity(
    val expandedURL: String,
    val maxBitrateVariant: Variant?,
) {
    data class Variant(
        val bitRate: Int?,
        val contentType: String,
        val url: String
    )

    constructor(json: JSONObject) : this(
        expandedURL = json.getString("expandedURL"),
        maxBitrateVariant = json.optJSONObject("maxBitrateVariant")?.let {
            Variant(
                bitRate = if (it.has("bitRate")) it.getInt("bitRate") else null,
                contentType = it.getString("contentType"),
                url = it.getString("url")
            )
        }
    )

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("expandedURL", expandedURL)
            maxBitrateVariant?.let { variant ->
                put("maxBitrateVariant", JSONObject().apply {
                    variant.bitRate?.let { put("bitRate", it) }
                    put("contentType", variant.contentType)
                    put("url", variant.url)
                })
            }
        }
    }
}
