// Stand-in for brisatro.entity.TaiProfile of the Taittsuu client library: a user's profile.
package brisatro.entity

class TaiProfile(
    val id: Long = 0,
    val name: String = "",
    val screenName: String = "",
    val imagePath: String? = null,
) {
    val imagePathOrDefaultIconUrl: String
        get() = imagePath.orDefaultIconUrl()

    val profileUrl: String
        get() = profileUrlOf(screenName)
}
