/*
 * Fetches one Mastodon notification again by id for the given account and writes its raw JSON out
 * through JsonDumpUtil. The work runs in the fragment's coroutine target, with a progress dialog
 * wrapping a network-context call, and any throwable ends in the common error toast or dialog.
 */
package com.fennoria.pf_fediverse.mst_notifications.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import java.util.HashMap

class MstNotificationJsonDumpForDebugUseCase(
    private val fragment: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger = fragment.logger

    fun dump(notificationId: String) {
        // Taken before launch so the coroutine uses this one context; requireContext throws if the
        // fragment is detached.
        val ctx = fragment.requireContext()
        fragment.coroutineTarget.launch {
            try {
                val rawJson = CoroutineUtil.progressDialog(ctx, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                        val jsonMap = HashMap<String, String>()
                        // toLong throws on a non-numeric id, and the catch below reports it; the
                        // body is read back under the id key, so rawJson is null when nothing was
                        // stored under it.
                        mastodonClient.notifications.getNotification(notificationId.toLong()).collectJsonToByString(jsonMap).execute()
                        jsonMap[notificationId]
                    }
                }
                logger.dd("result size[" + rawJson?.length + "]")

                JsonDumpUtil.doDump(rawJson, ctx, logger, notificationId, false, "", "output_mastodon.json")
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(ctx, e)
            }
        }
    }
}
