/*
 * Fetches the raw JSON of one Mastodon status and passes it to a dump utility for debugging. With
 * reload, it comes fresh from the server; otherwise it comes from the local raw-data cache. The
 * work runs in the fragment's coroutine scope, inside a progress dialog and the network context,
 * and any failure is shown as a common error toast or dialog.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger

class TootJsonDumpForDebugUseCase(private val f: PagerFragmentImpl, private val accountIdWIN: AccountIdWIN) {
    private val logger: MyLogger = f.logger
    fun dump(tootId: String, reload: Boolean) {
        val fragment = f
        // Read before launch, so requireContext fails here, outside the try, if the fragment is
        // not attached.
        val context = f.requireContext()
        fragment.coroutineTarget.launch {
            try {
                val result = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        if (reload) {
                            // リロード
                            val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                            val req = client.statuses.getStatus(tootId)
                            val map = HashMap<String, String>()
                            req.collectJsonToByString(map).execute()
                            // The collected JSON is looked up by tootId, so this is null when
                            // nothing was stored under that id.
                            return@withNetworkContext map[tootId]
                        } else {
                            // キャッシュを使う
                            return@withNetworkContext f.rawDataRepository.loadMstStatusJson(tootId)
                        }
                    }
                }
                // A null result logs its length as "null" rather than failing.
                logger.dd("result size[" + result?.length + "]")
                JsonDumpUtil.doDump(result, context, logger, tootId, false, "", "output_mastodon.json")
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }
}
