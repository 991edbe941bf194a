/*
 * Carries an image viewer's parameters (URLs, browse URL, selected index, edit-menu flag and
 * optional media, video and save-filename lists) and round-trips them through org.json. fromJson
 * parses the text and hands it to the JSONObject constructor, which reads the same keys that
 * toJson writes. equals, hashCode and toString are overridden so that the urls array counts by its
 * elements rather than its identity.
 */
package com.fennoria.shared_api

import org.json.JSONArray
import org.json.JSONObject

data class ImageViewerMediaParam(
    val urls: Array<String>,
    val browseUrl: String,
    val selectedIndex: Int = 0,
    val enableEditMenu: Boolean = false,
    val mediaEntities: List<RenderMediaEntity>? = null,
    val videoEntities: List<RenderVideoEntity?>? = null,
    val saveFilenames: List<String>? = null,
) {
    /**
     * With one URL, that URL is both the only entry and the browse URL, so the index stays 0 and
     * the edit menu stays off.
     */
    constructor(mediaUrl: String) : this(arrayOf(mediaUrl), mediaUrl)
    constructor(mediaUrl: String, browseUrl: String) : this(arrayOf(mediaUrl), browseUrl)

    /**
     * Four keys are required: urls, browseUrl, selectedIndex and enableEditMenu. getJSONArray,
     * getString, getInt and getBoolean throw JSONException when one is missing. The three list
     * keys go through optJSONArray, so an absent key becomes null.
     */
    constructor(json: JSONObject) : this(
        urls = parseUrls(json.getJSONArray("urls")),
        browseUrl = json.getString("browseUrl"),
        selectedIndex = json.getInt("selectedIndex"),
        enableEditMenu = json.getBoolean("enableEditMenu"),
        mediaEntities = parseMediaEntities(json.optJSONArray("mediaEntities")),
        videoEntities = parseVideoEntities(json.optJSONArray("videoEntities")),
        saveFilenames = parseSaveFilenames(json.optJSONArray("saveFilenames")),
    )

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("urls", JSONArray().apply { urls.forEach { put(it) } })
            put("selectedIndex", selectedIndex)
            put("browseUrl", browseUrl)
            put("enableEditMenu", enableEditMenu)
            // A null list is left out of the object, not written as null, so the JSON constructor
            // reads it back as null.
            mediaEntities?.let { mediaEntity ->
                put("mediaEntities", JSONArray().apply { mediaEntity.forEach { put(it.toJson()) } })
            }
            // A null video entry is put as a null element. On reading, optJSONObject gives null
            // for it, so its position and the list length survive the round trip.
            videoEntities?.let { videoEntity ->
                put("videoEntities", JSONArray().apply { videoEntity.forEach { put(it?.toJson()) } })
            }
            saveFilenames?.let { saveFilenames ->
                put("saveFilenames", JSONArray().apply { saveFilenames.forEach { put(it) } })
            }
        }
    }

    // urls is an array, so it is compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageViewerMediaParam

        if (!urls.contentEquals(other.urls)) return false
        if (browseUrl != other.browseUrl) return false
        if (selectedIndex != other.selectedIndex) return false
        if (enableEditMenu != other.enableEditMenu) return false
        if (mediaEntities != other.mediaEntities) return false
        if (videoEntities != other.videoEntities) return false
        if (saveFilenames != other.saveFilenames) return false

        return true
    }

    override fun hashCode(): Int {
        // Mirrors equals field by field with the usual 31 multiplier. urls uses contentHashCode to
        // agree with contentEquals, and a null list adds 0.
        var result = urls.contentHashCode()
        result = 31 * result + browseUrl.hashCode()
        result = 31 * result + selectedIndex
        result = 31 * result + enableEditMenu.hashCode()
        result = 31 * result + (mediaEntities?.hashCode() ?: 0)
        result = 31 * result + (videoEntities?.hashCode() ?: 0)
        result = 31 * result + (saveFilenames?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // contentToString prints the URL elements instead of the array's identity string.
        return "ImageViewerMediaParam(urls=${urls.contentToString()}, browseUrl='$browseUrl', selectedIndex=$selectedIndex, enableEditMenu=$enableEditMenu, mediaEntities=$mediaEntities, videoEntities=$videoEntities, saveFilenames=$saveFilenames)"
    }

    companion object {
        fun fromJson(jsonText: String): ImageViewerMediaParam {
            return ImageViewerMediaParam(JSONObject(jsonText))
        }

        private fun parseUrls(jsonArray: JSONArray): Array<String> {
            // Keeps the JSON order, so selectedIndex points at the same URL after a round trip.
            return Array(jsonArray.length()) { idx -> jsonArray.getString(idx) }
        }

        private fun parseMediaEntities(array: JSONArray?): List<RenderMediaEntity>? {
            return array?.let { jsonArray ->
                List(jsonArray.length()) { idx ->
                    val jsonObj = jsonArray.getJSONObject(idx)
                    // Every element must be an object, because getJSONObject throws otherwise.
                    // Video entries are more lenient.
                    RenderMediaEntity(jsonObj)
                }
            }
        }

        private fun parseVideoEntities(array: JSONArray?): List<RenderVideoEntity?>? {
            return array?.let { jsonArray ->
                List(jsonArray.length()) { idx ->
                    jsonArray.optJSONObject(idx)?.let { jsonObj -> RenderVideoEntity(jsonObj) }
                }
            }
        }

        private fun parseSaveFilenames(array: JSONArray?): List<String>? {
            return array?.let { jsonArray ->
                List(jsonArray.length()) { idx -> jsonArray.getString(idx) }
            }
        }
    }
}
