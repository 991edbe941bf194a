/*
 * Loads the account icon on an IO thread, falls back to the default profile icon, rounds it when
 * the setting asks, then sets it on the action bar and stores it on the activity.
 */
package com.fennoria.compose

import android.graphics.drawable.Drawable
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadAccountIconForActionBarPresenter(private val mActivity: ComposeActivityBase) {

    private val logger: MyLogger = mActivity.logger

    suspend fun loadAsync(
        screenName: ScreenNameWIN,
        accountId: AccountIdWIN,
        serviceType: ServiceType
    ) {
        // Only loading and rounding run on Dispatchers.IO; the two assignments below run after
        // withContext returns, on the caller's dispatcher, so callers must be on the main thread.
        val drawable: Drawable = withContext(Dispatchers.IO) {
            // アカウントアイコンのロード
            val accountIconLoader = AccountIconLoader(mActivity, logger)
            // A null from the loader becomes the default profile icon, so rounding always gets a
            // drawable.
            val drawable =
                accountIconLoader.loadAccountIconDrawableAsync(
                    accountId, screenName, serviceType
                ) ?: TPIcons.profile.defaultColor.toDrawable(mActivity)

            // 設定に応じて角丸にする
            TPImageUtil.getRoundedDrawable(
                mActivity,
                drawable,
                TPConfig.useRoundedThumbnail.value
            )
        }
        mActivity.supportActionBar?.setIcon(drawable)
        mActivity.mCurrentAccountIconDrawable = drawable
    }

}
