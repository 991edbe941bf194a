/*
 * Fetches one Misskey note's JSON and hands it to JsonDumpUtil under the file name
 * output_misskey.json. dump launches a coroutine on the fragment's coroutineTarget. Inside a
 * progress dialog, it loads the JSON on the network context. With reload it asks the server for
 * the note; otherwise it reads the local raw-data cache. It then logs the size and dumps the
 * result. Any throwable from the fetch or the dump goes to the view model's handleException.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger
import misskey4j.api.request.notes.NotesShowRequest

internal class MkyNoteJsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger
    fun dump(noteId: String, reload: Boolean) {
        // The context is taken before launching, while the fragment is known to be attached;
        // requireContext throws if it is not.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                // 非同期でnoteのJSONを取得する
                // プログレスダイアログを表示しながら取得する
                val resultJson = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    CoroutineUtil.withNetworkContext {
                        if (reload) {
                            // 通信してJSONを取得する
                            Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                                .notes()
                                .show(NotesShowRequest.builder().noteId(noteId).build())
                                .json
                        } else {
                            // キャッシュからJSONを取得する
                            f.rawDataRepository.loadMkyNoteJson(noteId)
                        }
                    }
                }
                // resultJson is nullable, for example when the cache has no entry for the note, so
                // the size can log as null.
                logger.dd { "result size[${resultJson?.length}]" }
                JsonDumpUtil.doDump(resultJson, context, logger, noteId, false, "", "output_misskey.json")
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }
}
