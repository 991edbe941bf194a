/*
 * Loads a conversation's raw JSON on the network context while a progress dialog shows, logs its
 * size, then passes it to the dump helper; any failure along the way is reported through the
 * common error toast or dialog.
 */
package com.fennoria.pf_fediverse.mst_notifications.message

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil

class ConversationJsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger = f.logger

    fun dump(conversationId: String) {
        // Resolved before launching, so a detached fragment throws here rather than inside the
        // coroutine.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                val jsonStr = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        f.rawDataRepository.loadMstConversationJson(
                            conversationId
                        )
                    }
                }
                // jsonStr may be null, in which case the size logs as "null".
                logger.dd("result size[${jsonStr?.length}]")

                JsonDumpUtil.doDump(jsonStr, context, logger, conversationId, false, "", "output_mastodon.json")
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }
}
