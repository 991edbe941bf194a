package com.fennoria.shared_api

import org.json.JSONObject

/**
 * One picture, video, GIF or link card of a post as the timeline renders it: url is the media
 * itself, thumbnailUrl the image shown in the list, extAltText its alt text. blurhash, when set,
 * is drawn instead of the image while sensitive media are hidden.
 */
data class RenderMediaEntity(
    val url: String,
    val thumbnailUrl: String?,
    val type: Type,
    val size: Size?,
    val extAltText: String?,
    val blurhash: String?,
    val sensitive: Boolean?,
) {
    enum class Type(val rawValue: String) {
        Unknown("unknown"),
        Photo("photo"),
        Video("video"),
        AnimatedGif("animated_gif"),
        APNG("apng"),
        Web("web");

        companion object {
            /**
             * An unknown name gives Unknown.
             */
            fun fromString(typeName: String): Type {
                return entries.firstOrNull { it.rawValue == typeName } ?: Unknown
            }
        }
    }

    data class Size(
        val width: Int,
        val height: Int,
    )

    /**
     * Only the URL is known: a picture of unknown type, shown by its own URL.
     */
    constructor(url: String) : this(url, url, Type.Unknown, null, null, null, null)

    constructor(json: JSONObject) : this(
        url = json.getString("url"),
        thumbnailUrl = json.optStringOrNull("thumbnailUrl"),
        type = Type.fromString(json.getString("type")),
        size = json.optJSONObject("size")?.let { Size(it.getInt("width"), it.getInt("height")) },
        extAltText = json.optStringOrNull("extAltText"),
        blurhash = json.optStringOrNull("blurhash"),
        sensitive = if (json.has("sensitive")) json.getBoolean("sensitive") else null,
    )

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("url", url)
            thumbnailUrl?.let { put("thumbnailUrl", it) }
            put("type", type.rawValue)
            size?.let { put("size", JSONObject().put("width", it.width).put("height", it.height)) }
            extAltText?.let { put("extAltText", it) }
            blurhash?.let { put("blurhash", it) }
            sensitive?.let { put("sensitive", it) }
        }
    }

    private companion object {
        fun JSONObject.optStringOrNull(name: String): String? =
            if (has(name) && !isNull(name)) getString(name) else null
    }
}
