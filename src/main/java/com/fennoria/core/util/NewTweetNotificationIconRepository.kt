package com.fennoria.core.util

import androidx.annotation.DrawableRes
import com.fennoria.core.R

/**
 * The small icon that new-tweet notifications show.
 */
class NewTweetNotificationIconRepository {

    @DrawableRes
    fun getCurrentIconResId(): Int {
        return R.drawable.ic_launcher
    }
}
