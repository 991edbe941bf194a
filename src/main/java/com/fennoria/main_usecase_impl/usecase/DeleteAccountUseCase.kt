/*
 * Runs in the caller's scope. Both deletions happen on Dispatchers.IO, account record first and
 * tab records second, and the restart is requested only after the code returns to the scope's own
 * dispatcher.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * アカウント削除処理: the account record, then its tab records, then the app restarts without it.
 */
class DeleteAccountUseCase(
    private val account: TPAccount,
    private val tp: Context,
    private val coroutineScope: CoroutineScope,
    private val tabDataStore: TabDataStore,
    private val accountRepository: AccountRepository,
) {
    /**
     * If either deletion throws, or the scope is cancelled, the later steps and the restart are
     * not reached.
     */
    fun start() {
        coroutineScope.launch {
            withContext(Dispatchers.IO) {
                MyLog.d("DeleteAccountUseCase: start")
                val start = System.currentTimeMillis()

                // アカウントのレコードを削除する
                accountRepository.deleteAccount(account.accountIdWIN)
                MyLog.dWithElapsedTime("DeleteAccountUseCase: accounts deleted. elapsed[{elapsed}ms]", start)

                // タブのレコードを削除する
                tabDataStore.deleteAccount(account.accountId)
            }

            // This call sits outside withContext, so it runs only after both deletions have
            // returned.
            SharedUtil.doRestartAfter1Second(tp)
        }
    }
}
