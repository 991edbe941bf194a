/*
 * Puts a Mastodon account's icon in the compose activity's action bar. loadAsync fetches the icon
 * on the IO dispatcher and substitutes the default profile icon when the loader returns null. It
 * prepares the drawable with TPImageUtil, then applies it to the action bar and records it on the
 * activity.
 */
package com.fennoria.compose_mst.presenter

import com.fennoria.compose.ComposeActivityBase
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadMastodonAccountIconForActionBarPresenter(
    private val mActivity: ComposeActivityBase
) {
    private val logger: MyLogger = mActivity.logger

    suspend fun loadAsync(screenNameWIN: ScreenNameWIN, accountIdWIN: AccountIdWIN) {
        // The work inside this block leaves the caller's thread. Execution resumes on the caller's
        // dispatcher for the action bar update, so this must be called from the main thread.
        val actionBarIcon = withContext(Dispatchers.IO) {
            mActivity.run {
                val bitmap = AccountIconLoader(
                    this,
                    this@LoadMastodonAccountIconForActionBarPresenter.logger
                ).loadMastodonAccountIconDrawableAsync(accountIdWIN, screenNameWIN)
                // Fall back to the default profile icon, then round either one
                (bitmap ?: TPIcons.profile.defaultColor().toDrawable(this))
                    .let {
                        // TPConfig.useRoundedThumbnail.value is read anew on every call, so a
                        // changed setting applies from the next load.
                        TPImageUtil.getRoundedDrawable(
                            mActivity,
                            it,
                            TPConfig.useRoundedThumbnail.value
                        )
                    }
            }
        }
        mActivity.supportActionBar?.setIcon(actionBarIcon)
        // The field is set even when there is no action bar, so it always matches the last loaded
        // icon.
        mActivity.mCurrentAccountIconDrawable = actionBarIcon
    }
}
