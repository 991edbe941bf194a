/*
 * Fetches the stored favorite JSON of one Misskey note and passes it to a JSON dump helper for
 * debugging. dump reads the context first and then launches on the fragment's coroutineTarget.
 * Inside, the load runs in a network context while a progress dialog is shown, the result length
 * is logged and the string is dumped. Any Throwable along the way ends in the common error toast
 * or dialog.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.Misskey4jUtil

// デバッグ用 (Misskeyタイムライン の いいね表示)
class MkyFavoriteJsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN
) {
    /**
     * The logger is taken from the fragment once, when this object is built.
     */
    private val logger = f.logger

    // いいねJSONダンプ用のデバッグ関数(pf_mky_timeline_fragment)
    fun dump(noteId: String, reload: Boolean) {
        //region コンテキスト取得
        val context = f.requireContext()
        //endregion

        f.coroutineTarget.launch {
            //region いいねのJSONを取得
            try {
                // The dialog stays up until the network block returns or throws.
                val jsonString = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        if (reload) {
                            // 内部キャッシュを使わない
                            Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                            throw IllegalStateException("not implemented")

                        } else {
                            // 内部キャッシュを使う
                            f.rawDataRepository.loadMkyFavoriteJson(noteId)
                        }
                    }
                }
                // The result may be null, so a missing entry logs "result size[null]".
                logger.dd("result size[${jsonString?.length}]")
                //endregion

                JsonDumpUtil.doDump(jsonString, context, logger, noteId, false, "", "output_misskey.json")

            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }
}
