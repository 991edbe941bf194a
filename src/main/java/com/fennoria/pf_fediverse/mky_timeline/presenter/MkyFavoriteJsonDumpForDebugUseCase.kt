/*
 * Loads the saved Mky favorite JSON for one note and passes it to JsonDumpUtil.doDump, with the
 * note ID as the log tag and output_misskey.json as the file name. The work runs in the fragment's
 * coroutineTarget, and the load runs on the network context behind a "Loading..." progress dialog.
 * Any Throwable goes to the view model's handleException, including the one thrown when reload is
 * true.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil

class MkyFavoriteJsonDumpForDebugUseCase(
    val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger = f.logger

    fun dump(noteId: String, reload: Boolean) {
        // The context is taken before the launch, so requireContext throws right away, outside the
        // try block, if the fragment is detached.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {

                val jsonString = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    CoroutineUtil.withNetworkContext {
                        if (reload) {
                            throw IllegalStateException("not implemented")
                        } else {
                            // 保存済みの JSON を読み込む
                            f.rawDataRepository.loadMkyFavoriteJson(noteId)
                        }
                    }
                }
                logger.dd { "result size[" + jsonString?.length + "]" }

                JsonDumpUtil.doDump(jsonString, context,
                    logger,
                    logTag = noteId, debugEnabled = false, postUrl = "", filename = "output_misskey.json")
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
