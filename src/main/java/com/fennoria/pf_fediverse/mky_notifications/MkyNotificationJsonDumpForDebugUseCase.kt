/*
 * Debug helper that loads one Misskey notification's raw JSON from the raw-data repository and
 * passes it to JsonDumpUtil with the file name output_misskey.json. dump launches on the
 * fragment's coroutineTarget and runs the load in the network context behind a "Loading..."
 * progress dialog. It then dumps the result, and any Throwable is sent to the view model's
 * handleException.
 */
package com.fennoria.pf_fediverse.mky_notifications

import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil

class MkyNotificationJsonDumpForDebugUseCase(
    val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger = f.logger
    fun dump(notificationId: String) {
        // The context is taken before the launch because requireContext throws if the fragment is
        // detached.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                val result = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    CoroutineUtil.withNetworkContext {
                        f.rawDataRepository.loadMkyNotificationJson(notificationId)
                    }
                }
                // The result is nullable, so the logged size can be null.
                logger.dd { "result size[${result?.length}]" }
                JsonDumpUtil.doDump(
                    result,
                    context,
                    logger,
                    notificationId,
                    false,
                    "",
                    "output_misskey.json"
                )
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
