// Stand-in for brisatro.entity.TaiUser of the Taittsuu client library: a user in a user list.
package brisatro.entity

/**
 * Fields as the API names them in snake_case (screen_name, image_path); the defaults stand for
 * missing keys.
 */
class TaiUser(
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

/**
 * The icon shown for a user without one of their own. (This stand-in's choice of path.)
 */
internal const val DEFAULT_ICON_URL = "https://taittsuu.com/images/default_icon.png"

internal fun String?.orDefaultIconUrl(): String = if (isNullOrEmpty()) DEFAULT_ICON_URL else this

/**
 * The user's page on the web, https://taittsuu.com/users/{screen name}.
 */
internal fun profileUrlOf(screenName: String): String = "https://taittsuu.com/users/$screenName"
