/*
 * Fetches a user's icon from the menu icon cache on the IO dispatcher and, when one is found, puts
 * it on the image view, rounded or not as TPConfig.useRoundedThumbnail says. load must be called
 * from a coroutine. The view is updated on the caller's context once withContext returns.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.Activity
import android.widget.ImageView
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.timeline_fragment.util.FragmentUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.User

class TitleAreaIconLoader(
    private val user: User,
    private val activity: Activity,
    private val imageView: ImageView,
    ) {
    suspend fun load() {
        MyLog.dd("ユーザーアイコン取得開始[${user.screenName}]")
        val icon = withContext(Dispatchers.IO) {
            delay(100)
            FragmentUtil.getUserIconForMenuFromCache(activity, user)
        }
        MyLog.dd("ユーザーアイコン取得完了[${user.screenName}]")
        // A cache miss leaves whatever the image view already shows.
        if (icon != null) {
            imageView.setImageDrawable(
                TPImageUtil.getRoundedDrawable(
                    activity,
                    icon,
                    TPConfig.useRoundedThumbnail
                )
            )
        }
    }
}
