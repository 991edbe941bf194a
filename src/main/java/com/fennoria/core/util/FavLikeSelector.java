/*
 * Switches the app's favorite wording and icons between a star style and a heart style based on
 * one process-wide flag. load reads the flag from preferences and must run before the icon getters
 * and favOrLike take it into account; until then the flag is false, so the heart and like variants
 * are used. The icon getters choose between the STAR and HEART constants, and favOrLike maps
 * string resources the same way.
 */
package com.fennoria.core.util;

import android.content.SharedPreferences;

import c.b.a.a.a.a_2;
import c.b.a.a.a.c_2;
import c.b.a.a.a.d_2;

import com.fennoria.core.R;
import com.fennoria.domain.TPColor;

import i.f.b.g_2;

import org.jetbrains.annotations.NotNull;

public final class FavLikeSelector {
    /**
     * This class writes the flag only in load, and it stays false until load has run.
     */
    public static boolean useFavorite;
    public static final FavLikeSelector INSTANCE = new FavLikeSelector();

    @NotNull
    public final d_2 getLikeIcon() {
        return useFavorite ? a_2.STAR : c_2.HEART;
    }

    @NotNull
    public final d_2 getRemoveLikeIcon() {
        return useFavorite ? a_2.STAR_EMPTY : c_2.HEART_EMPTY;
    }

    @NotNull
    public final TPColor getLikeIconColor(@NotNull TPColor favoriteIconColor, boolean favorited) {
        g_2.b(favoriteIconColor, "favoriteIconColor");
        // With favorites on, the caller's color is used whatever the state. Otherwise the
        // favorited flag picks the heart color: for example, favorited=false gives
        // COLOR_HEART_OFF.
        return useFavorite
                ? favoriteIconColor
                : favorited
                ? TPColor.Companion.getCOLOR_HEART()
                : TPColor.Companion.getCOLOR_HEART_OFF();
    }

    /**
     * In like mode, maps a _favorite string resource to its _like counterpart. With favorites on,
     * any id is returned unchanged, including one that has no branch below.
     */
    public static final int favOrLike(int resId) {
        if (useFavorite) {
            return resId;
        }

        if (resId == R.string.pane_name_favorite_favorite) {
            return R.string.pane_name_favorite_like;
        } else if (resId == R.string.favorite_confirm_message_favorite) {
            return R.string.favorite_confirm_message_like;
        } else if (resId == R.string.created_favorite_message_favorite) {
            return R.string.created_favorite_message_like;
        } else if (resId == R.string.remove_favorite_confirm_message_favorite) {
            return R.string.remove_favorite_confirm_message_like;
        } else if (resId == R.string.destroyed_favorite_message_favorite) {
            return R.string.destroyed_favorite_message_like;
        } else if (resId == R.string.menu_create_favorite_favorite) {
            return R.string.menu_create_favorite_like;
        } else if (resId == R.string.menu_remove_favorite_favorite) {
            return R.string.menu_remove_favorite_like;
        } else if (resId == R.string.menu_show_favorite_users_favorite) {
            return R.string.menu_show_favorite_users_like;
        } else if (resId == R.string.menu_user_show_favorite_favorite) {
            return R.string.menu_user_show_favorite_like;
        } else if (resId == R.string.cannot_favorite_duplicate_status_favorite) {
            return R.string.cannot_favorite_duplicate_status_like;
        } else {
            // Only the ten listed ids are accepted in like mode and any other id throws, so each
            // new favorite string needs a matching branch here.
            throw new IllegalArgumentException("invalid resource id[" + resId + "]");
        }
    }

    public static final void load(@NotNull SharedPreferences pref) {
        g_2.b(pref, "pref");
        // A missing UseFavorite key reads as false, which selects the heart style.
        useFavorite = pref.getBoolean("UseFavorite", false);
    }

    private FavLikeSelector() {
    }
}
