/*
 * Fetches the raw JSON of one notification on the network context behind a progress dialog, then
 * hands it to the JSON dump helper; any thrown error is shown through the common error toast or
 * dialog.
 */
package com.fennoria.pf_mky_notifications_fragment

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger

class MkyNotificationJsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    fun dump(notificationId: String) {
        // requireContext throws when the fragment is not attached, so the context is read once,
        // before the coroutine starts.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                val result: String? = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        f.rawDataRepository.loadMkyNotificationJson(notificationId)
                    }
                }
                // The result can be null, and the logged size is then null too.
                logger.dd("result size[${result?.length}]")
                JsonDumpUtil.doDump(result, context, logger, notificationId, false, "", "output_misskey.json")
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }
}
