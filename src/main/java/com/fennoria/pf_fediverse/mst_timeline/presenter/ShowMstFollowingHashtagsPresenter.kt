/*
 * Shows the hashtags the tab's account follows in an icon menu dialog. The public entry point
 * loads the list in the lifecycle scope, behind a progress dialog and on the network context,
 * through a cache-file repository. It then hands the list to the private overload that builds the
 * dialog. That dialog's reload button re-enters the entry point, and in debug mode a neutral
 * button dumps the cached JSON.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_fediverse.repository.MstFollowingHashtagsRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Tag

class ShowMstFollowingHashtagsPresenter(
    private val tp: FennoRiaInterface,
    private val tabAccountIdWIN: AccountIdWIN,
) {
    private fun showDebugJson() {
        // Blocks the calling thread, here the dialog's click handler, until the cache file has
        // been read; a null result ends the method without any dialog.
        val json = runBlocking {
            val repository: AbstractCacheFileRepository<List<Tag>> = MstFollowingHashtagsRepository(tabAccountIdWIN, logger)
            repository.loadJsonFromFile()
        }
        if (json == null) {
            return
        }
        SharedUtil.showJsonDumpDialog(tp, json)
    }

    fun showFollowingHashtags(
        reload: Boolean = false
    ) {
        tp.lifecycleScope.launch {
            // Any failure while loading, including the network call, shows the common error
            // message and returns, so no hashtag dialog opens.
            val result = try {
                CoroutineUtil.progressDialog(tp, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val repository: AbstractCacheFileRepository<List<Tag>> = MstFollowingHashtagsRepository(tabAccountIdWIN, logger)
                        repository.loadAsync(reload)  // 自動的にキャッシュ or ネットワークから取得してくる
                    }
                }
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(tp, e)
                return@launch
            }

            // Resolves to the private List<Tag> overload, not to this method.
            showFollowingHashtags(result)
        }
    }

    /**
     * Set at construction and only read by repository constructions inside methods, which run
     * after the object exists.
     */
    private val logger = tp.logger

    private fun showFollowingHashtags(list: List<Tag>) {
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.menu_show_following_hashtags)
        if (list.isEmpty()) {
            builder.setMessage(R.string.no_following_hashtags)
        } else {
            list.forEach { tag ->
                builder.addMenu(MenuIcon(TPIcons.hashtagIcon), tag.name) {
                    // Opens a search for the tag name with a '#' prefix and no URL.
                    LaunchMstMainActivityPresenter(tp, tabAccountIdWIN).showSearch("#" + tag.name, null)
                }
            }
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok, null)
        builder.setNegativeButton(R.string.reload_button) {
            // Re-enters the public overload with reload = true, which shows a new progress dialog
            // and then a fresh list dialog.
            showFollowingHashtags(reload = true)
        }
        if (TkConfig.debugMode) {
            builder.setNeutralButton("JSON(DEBUG)") {
                showDebugJson()
            }
        }
        builder.show()
    }
}
