/*
 * Decides whether a quote post can be offered for a status, and opens the compose screen to write
 * one. Both methods read the current tab account's instance info from a file inside runBlocking,
 * so each call blocks the calling thread. startQuoteToot first unwraps a boost and caches the
 * original status. It then picks one of two forms: an inline " QT <url>" body when the instance
 * lists the kmyblue_quote capability, or a QUOTE_ID extra otherwise. Finally it launches the
 * compose intent and calls doCancelTask.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFileOrNull
import com.fennoria.shared_core.util.getBoostable
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MstQuoteTootPresenter(private val f: PagerFragmentImpl, private val viewModel: TimelineViewModel) : KoinComponent {

    private val activityProvider: ActivityProvider by inject()
    private val logger: MyLogger = viewModel.logger
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel

    /**
     * Returns true only when the instance check reports quote support and the status's visibility
     * is boostable. The blocking file lookup runs first, and && skips the visibility check when it
     * is false.
     */
    fun isQuoteTootAvailable(status: Status): Boolean {
        return runBlocking {
            val instanceInfo =
                loadMstInstanceInfoFromFileOrNull(
                    instanceName = viewModel.mainActivityViewModel.currentTabAccountIdWIN.instanceName,
                    logger = logger)
            MstInstanceCompatChecker(logger, instanceInfo).quoteTootSupported
        } && status.visibility.getBoostable()
    }

    fun startQuoteToot(status: Status) {
        // 元status取得(boost含む)
        val boostedStatusOrStatus = status.getBoostedStatusOrStatus()
        // The cache key is the same id sent as IN_REPLY_TO_STATUS_ID below, so the cached entry
        // and the extra refer to the same original status.
        FediverseDBCache.sMstStatusCache.put(boostedStatusOrStatus.id, boostedStatusOrStatus)

        // ツイート作成アクティビティ起動
        val intent = activityProvider.createTootComposeActivityIntent(f.activity, viewModel.tabAccountIdWIN)
        intent.putExtra("IN_REPLY_TO_STATUS_ID", boostedStatusOrStatus.id)

        val instanceInfo =
            runBlocking {
                loadMstInstanceInfoFromFileOrNull(
                    instanceName = viewModel.mainActivityViewModel.currentTabAccountIdWIN.instanceName,
                    logger = logger)
            }
        // The == true check treats a null instance info or a null capability list as no support,
        // which falls through to the QUOTE_ID form.
        if (instanceInfo?.fedibirdCapabilitiesList?.contains("kmyblue_quote") == true) {
            intent.putExtra(
                "BODY",
                " QT " + boostedStatusOrStatus.url
            )
            // Putting the cursor at 0 places typed text before the leading space of " QT <url>".
            intent.putExtra("INIT_CURSOR_START", 0)
            intent.putExtra("INIT_CURSOR_END", 0)
        } else {
            intent.putExtra("QUOTE_ID", boostedStatusOrStatus.id)
            intent.putExtra("BODY", "")
            intent.putExtra("INIT_CURSOR_START", 0)
            intent.putExtra("INIT_CURSOR_END", 0)
        }
        // The compose screen is launched before doCancelTask runs on the fragment.
        f.tweetReplyLauncher.launch(intent)
        f.doCancelTask()
    }
}
