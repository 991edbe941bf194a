/*
 * Fetches the account's Misskey channels through MkyChannelsRepository under a "Loading..."
 * progress dialog. NeedReauthException reaches the caller unchanged, while every other Throwable
 * shows the common error toast or dialog and yields an empty list.
 */
package com.fennoria.tab_edit.usecase

import android.content.Context
import com.fennoria.core_fediverse.repository.MkyChannelsRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Channel

class LoadMkyChannelsUseCase {
    suspend fun getAsync(context: Context, win: AccountIdWIN, logger: MyLogger): List<Channel> {
        return try {
            CoroutineUtil.progressDialog(context, "Loading...") {
                val repository = MkyChannelsRepository(win, logger)
                repository.loadAsync(true)
            }
        } catch (e: Throwable) {
            // Reauthentication is the one failure rethrown; the caller must handle it, because the
            // empty-list fallback below never covers it.
            if (e is NeedReauthException) {
                throw e
            } else {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                emptyList()
            }
        }
    }
}
