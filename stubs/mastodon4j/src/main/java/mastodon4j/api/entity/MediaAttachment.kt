// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

import com.google.gson.annotations.SerializedName

class MediaAttachment(
    @field:SerializedName("id") val id: String = "",
    @field:SerializedName("type") val type: String = Type.Unknown.value,
    @field:SerializedName("url") val url: String = "",
    @field:SerializedName("remote_url") val remoteUrl: String? = null,
    @field:SerializedName("preview_url") val previewUrl: String? = null,
    @field:SerializedName("description") val description: String? = null,
    @field:SerializedName("blurhash") val blurHash: String? = null,
) {
    enum class Type(val value: String) {
        Image("image"),
        Gifv("gifv"),
        Video("video"),
        Audio("audio"),
        Unknown("unknown"),
    }
}
