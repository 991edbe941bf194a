/*
 * Fetches the Mastodon lists of the account given by win, showing a progress dialog while the
 * client is built and the request runs on the IO dispatcher.
 */
package com.fennoria.tab_edit.usecase

import android.content.Context
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.MstList

class LoadMstListsUseCase {
    suspend fun getAsync(context: Context, win: AccountIdWIN, logger: MyLogger): List<MstList> {
        return try {
            CoroutineUtil.progressDialog(context, "Loading...") {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(win, logger)
                    val lists = client.getLists().lists.executeAndGetValue().part
                    lists
                }
            }
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            // Any failure, whether building the client or making the request, is shown to the user
            // and yields an empty list instead of an exception.
            listOf()
        }
    }
}
