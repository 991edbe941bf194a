// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class Emoji(
    @field:SerializedName("shortcode") val shortcode: String = "",
    @field:SerializedName("static_url") val staticUrl: String = "",
    @field:SerializedName("url") val url: String = "",
    @field:SerializedName("visible_in_picker") val visibleInPicker: Boolean = true,
    @field:SerializedName("width") val width: Int? = null,
    @field:SerializedName("height") val height: Int? = null,
    @field:SerializedName("category") val category: String? = null,
    @field:SerializedName("aliases") val aliases: List<String>? = null,
)
