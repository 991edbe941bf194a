/*
 * Loads the account icon on the IO dispatcher. When the loader returns null, it uses the default
 * profile icon instead. It rounds the icon according to the rounded-thumbnail setting, then sets
 * it as the action bar icon and stores it on the activity.
 */
package com.fennoria.publish_common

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
        screenNameWIN: ScreenNameWIN,
        myAccountIdWIN: AccountIdWIN,
        serviceType: ServiceType
    ) {
        // The loading and rounding run off the caller's thread. The code below runs back on the
        // caller's dispatcher, where the action bar can be touched.
        val drawable = withContext(Dispatchers.IO) {
            val accountIconLoader = AccountIconLoader(mActivity, logger)
            val accountDrawable =
                accountIconLoader.loadAccountIconDrawableAsync(myAccountIdWIN, screenNameWIN, serviceType)
                    ?: TPIcons.profile.defaultColor().toDrawable(mActivity)
            TPImageUtil.getRoundedDrawable(
                mActivity,
                accountDrawable,
                TPConfig.useRoundedThumbnail.value
            )
        }

        val actionBar = mActivity.supportActionBar
        actionBar?.setIcon(drawable)

        // The drawable is stored even when the activity has no action bar.
        mActivity.mCurrentAccountIconDrawable = drawable
    }
}
