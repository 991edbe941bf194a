// Stand-in for brisatro.entity.TaiMedia of the Taittsuu client library: an image or video of a post.
package brisatro.entity

/**
 * type is "image" or "video".
 */
class TaiMedia(
    val type: String = "",
    val url: String = "",
)
