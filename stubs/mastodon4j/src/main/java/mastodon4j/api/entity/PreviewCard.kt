// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class PreviewCard(
    @field:SerializedName("url") val url: String = "",
    @field:SerializedName("title") val title: String = "",
    @field:SerializedName("description") val description: String = "",
    @field:SerializedName("image") val image: String? = null,
    @field:SerializedName("width") val width: Int? = null,
    @field:SerializedName("height") val height: Int? = null,
    @field:SerializedName("blurhash") val blurhash: String? = null,
)
