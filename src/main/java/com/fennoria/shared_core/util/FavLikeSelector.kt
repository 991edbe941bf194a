/*
 * Chooses between a star ("favorite") and a heart ("like") for the like action, based on one flag
 * that load reads from SharedPreferences. Each icon accessor pairs an icon source, filled or
 * empty, with a color from getLikeIconColor, so the flag sets both shape and color at the moment
 * of the call. Until load runs the flag is false, so hearts are shown. favOrLike swaps string
 * resource IDs by the same flag.
 */
package com.fennoria.shared_core.util

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.SharedPreferences
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R as PublicResourceR

object FavLikeSelector {

    /**
     * The accessors read this on every call, so after load changes it, icons fetched earlier keep
     * the old look while new calls follow the new setting.
     */
    private var useFavorite = false

    val likeIcon: Icon
        get() = if (useFavorite) {
            EntypoIcon.STAR
        } else {
            EntypoIcon.HEART
        }

    /**
     * The add action uses the filled icon; with hearts the twitterAction color is replaced by
     * COLOR_HEART.
     */
    fun getAddLikeIcon(): IconWithColor {
        return IconWithColor(likeIcon, getLikeIconColor(FuncColor.twitterAction))
    }

    fun getRemoveLikeIcon(): IconWithColor {
        return IconWithColor(
            removeLikeIcon,
            getLikeIconColor(FuncColor.twitterActionDelete)
        )
    }

    val viewLikeIcon: IconWithColor
        get() = IconWithColor(likeIcon, getLikeIconColor(FuncColor.view))

    /**
     * Liked state in a timeline row: with stars it takes the theme's date text color, and with
     * hearts getLikeIconColor replaces that with COLOR_HEART.
     */
    fun getTimelineLikedIcon(theme: Theme): IconWithColor {
        return IconWithColor(likeIcon, getLikeIconColor(theme.dateTextColor))
    }

    // 未いいね
    fun getTimelineNonLikeIcon(theme: Theme): IconWithColor {
        // Gives an empty star in the date text color or an empty heart in COLOR_HEART_OFF,
        // choosing the color here instead of through getLikeIconColor.
        return IconWithColor(
            removeLikeIcon,
            if (useFavorite) {
                theme.dateTextColor
            } else {
                TPColor.COLOR_HEART_OFF
            }
        )
    }

    private val removeLikeIcon: Icon
        get() = if (useFavorite) {
            EntypoIcon.STAR_EMPTY
        } else {
            EntypoIcon.HEART_EMPTY
        }

    /**
     * Favorite リソースをIDで受け取って、いいねに切り替わっているかどうかでリソースIDを差し替える
     */
    fun favOrLike(id: Int): Int {
        // In favorite mode every ID is returned unchanged, even IDs not listed below.
        if (useFavorite) return id
        // In like mode only the listed favorite IDs are mapped, and any other ID throws
        // IllegalArgumentException, so a new favorite string needs its like counterpart added
        // here.
        return when (id) {
            PublicResourceR.string.pane_name_favorite_favorite ->
                PublicResourceR.string.pane_name_favorite_like

            PublicResourceR.string.favorite_confirm_message_favorite_tw ->
                PublicResourceR.string.favorite_confirm_message_like

            PublicResourceR.string.created_favorite_message_favorite ->
                PublicResourceR.string.created_favorite_message_like

            PublicResourceR.string.remove_favorite_confirm_message_favorite_tw ->
                PublicResourceR.string.remove_favorite_confirm_message_like

            PublicResourceR.string.destroyed_favorite_message_favorite ->
                PublicResourceR.string.destroyed_favorite_message_like

            PublicResourceR.string.menu_create_favorite_favorite_tw ->
                PublicResourceR.string.menu_create_favorite_like

            PublicResourceR.string.menu_remove_favorite_favorite_tw ->
                PublicResourceR.string.menu_remove_favorite_like

            PublicResourceR.string.menu_show_favorite_users_favorite ->
                PublicResourceR.string.menu_show_favorite_users_like

            PublicResourceR.string.menu_user_show_favorite_favorite ->
                PublicResourceR.string.menu_user_show_favorite_like

            PublicResourceR.string.cannot_favorite_duplicate_status_favorite ->
                PublicResourceR.string.cannot_favorite_duplicate_status_like

            else -> throw IllegalArgumentException("invalid resource id[$id]")
        }
    }

    /**
     * Hearts always use COLOR_HEART and ignore the requested color; only stars honour the caller's
     * color.
     */
    private fun getLikeIconColor(color: TPColor): TPColor {
        return if (!useFavorite) {
            // 強制的にいいね色
            TPColor.COLOR_HEART
        } else {
            // 通常色を指定してもらう
            color
        }
    }

    /**
     * 設定ロード
     */
    fun load(pref: SharedPreferences) {
        // A missing key gives false, which selects hearts.
        useFavorite = pref.getBoolean("UseFavorite", false)
    }
}
