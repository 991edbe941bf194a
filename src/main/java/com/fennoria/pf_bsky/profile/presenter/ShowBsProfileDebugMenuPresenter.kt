/*
 * Debug-only dialog for a Bluesky profile: two rows that show the user's DID and handle and do
 * nothing when tapped, and two dump entries. A dump loads the profile JSON either from the file
 * cache or again from the API, on the network context behind a "Loading..." progress dialog, and
 * hands it to JsonDumpUtil under a fixed file name. Any error in loading or dumping goes to the
 * pager view model's handleException.
 */
package com.fennoria.pf_bsky.profile.presenter

import com.fennoria.common.R
import com.fennoria.core_bsky.repository.BsUserDetailedRepository
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

/**
 * Debug-only menu of the Bluesky profile: the user's ids and a dump of the user's JSON.
 */
class ShowBsProfileDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    fun showDebugMenu(user: ActorDefsProfileViewDetailed) {
        // No dialog once the fragment has left its activity.
        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")
        // These two rows have empty actions; they only display the ids.
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "did:[${user.did}]") {}
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "handle:[${user.handle}]") {}
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(ファイルキャッシュ)") {
            dump(user, false)
        }
        builder.addMenu(MenuIcon(TPIcons.debugText), "JSONダンプ(APIで再取得)") {
            dump(user, true)
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }

    /**
     * Dumps the cached profile JSON; with reload it fetches the profile again first.
     */
    private fun dump(user: ActorDefsProfileViewDetailed, reload: Boolean) {
        // The context is taken before the coroutine starts, while the fragment is still attached;
        // requireContext throws otherwise.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                // The progress dialog stays up for as long as the load inside it takes.
                val json = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val repository = BsUserDetailedRepository(f.tabAccountIdWIN, logger, user.did)
                        // Passing true to loadJsonAsync reloads from the API; otherwise the cached
                        // file is read as it stands.
                        if (reload) {
                            repository.loadJsonAsync(true)
                        } else {
                            repository.loadJsonFromFile()
                        }
                    }
                }
                // The JSON is written under the name "output_bluesky_user.json" together with the
                // user's DID.
                JsonDumpUtil.doDump(json, context, logger, user.did, false, "", "output_bluesky_user.json")
            } catch (e: Throwable) {
                // Throwable is caught, so errors as well as exceptions from loading or dumping
                // reach handleException.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
