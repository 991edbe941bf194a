/*
 * Shows a note's JSON for debugging. The JSON is either fetched fresh from the server or read from
 * local storage, behind a progress dialog. It is then handed to JsonDumpUtil for output, and any
 * failure is shown as an error message instead of propagating.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import misskey4j.api.request.notes.NotesShowRequest

class MkyNoteJsonDumpForDebugUseCase(
    private val fragment: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = fragment.logger

    // ノートのJSONをダンプ出力する
    fun dump(noteId: String, reload: Boolean) {
        val context = fragment.requireContext()
        // Runs in the fragment's coroutineTarget. The context is read before launch, while the
        // fragment is known to be attached.
        fragment.coroutineTarget.launch {
            try {
                val jsonText = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        // When reload is true, the JSON comes from a notes/show request. Otherwise
                        // it comes from the stored copy in rawDataRepository, which may be null,
                        // as the safe call below allows.
                        if (reload) {
                            Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger).notes().show(
                                NotesShowRequest.builder()
                                    .noteId(noteId)
                                    .build()
                            ).json
                        } else {
                            fragment.rawDataRepository.loadMkyNoteJson(noteId)
                        }
                    }
                }
                logger.dd("result size[${jsonText?.length}]")
                JsonDumpUtil.doDump(jsonText, context, logger, noteId, false, "", "output_misskey.json")
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }
}
