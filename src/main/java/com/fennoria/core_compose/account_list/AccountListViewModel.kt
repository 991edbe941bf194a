/*
 * Backs an account-list screen: startInitialLoader records the main account, then fills a
 * StateFlow of items in three passes on the IO dispatcher. Each pass reads the account list and
 * merges results into the current items by accountIdWIN. ScreenListenerImpl turns UI clicks into
 * Effect values that dispatch emits on a SharedFlow for the screen to act on. Load failures are
 * logged and emitted on exceptionOccurred rather than thrown.
 */
package com.fennoria.core_compose.account_list

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_core.util.AccountLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class AccountListViewModel : ComposeViewModel(), KoinComponent {
    override val logger: MyLogger = MyLogger("[${this::class.java.simpleName}}]")

    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    private val serviceFunctionProvider: ServiceFunctionProvider by inject {
        parametersOf(logger)
    }

    /**
     * One row of the list; userWrap and accountServiceLogoUrl stay null until their loading pass
     * finds a value for that account, so the UI must handle rows without them.
     */
    data class AccountListItem(
        val account: TPAccount,
        val userWrap: UserWrap? = null,
        val accountServiceLogoUrl: String? = null,
    )

    data class UiState(
        val items: List<AccountListItem> = emptyList(),
        // 現在のアカウント
        val currentAccountIdWIN: AccountIdWIN? = null
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    val listener = ScreenListenerImpl(this)

    sealed class Effect {
        data object Dismiss : Effect()
        data object AddAccount : Effect()
        data object Reorder : Effect()
        data class RebootWithAccount(val account: TPAccount) : Effect()
        data class ShowAccountSubMenu(val index: Int, val account: TPAccount) : Effect()
    }

    /**
     * With no replay or buffer, an effect emitted while nothing collects is dropped, and emit
     * suspends while a collector is still handling the previous one.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow() // SingleLiveEvent

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred // SingleLiveEvent

    /**
     * Replaces the whole state at once, without running any loader.
     */
    fun setPreviewItems(items: List<AccountListItem>, win: AccountIdWIN?) {
        _uiState.value = UiState(items = items, currentAccountIdWIN = win)
    }

    fun loadArgs(args: Bundle?) {
        // 現時点ではなにもとるものはなし
    }

    /**
     * The current account is stored before loading starts, so onClick can tell the selected row
     * apart from the others.
     */
    fun startInitialLoader(context: Context) {
        viewModelScope.launch {
            // 現在のアカウントを取得する
            _uiState.update {
                it.copy(currentAccountIdWIN = accountProvider.mainAccountIdWIN)
            }
            loadItems()
        }
    }

    /**
     * Clearing items first means a reload never shows stale rows; any exception from the IO work
     * lands in the catch block and goes to exceptionOccurred.
     */
    private suspend fun loadItems() {
        try {
            _uiState.update {
                it.copy(items = listOf())
            }

            withContext(Dispatchers.IO) {
                loadItemsIn()
            }
        } catch (e: Exception) {
            logger.ee(e)
            _exceptionOccurred.emit(e)
        }
    }

    /**
     * The accounts are published at once with only their account set, then user info is fetched
     * one account at a time, then logo URLs. A null result leaves that row's field unchanged. With
     * three accounts, the list appears after one update and may then receive up to six more.
     */
    private suspend fun loadItemsIn() {
        // アカウント一覧をとりあえず即時更新
        val accounts = accountRepository.accounts
        _uiState.update {
            val list = accounts.map { account ->
                AccountListItem(account = account)
            }
            it.copy(items = list)
        }

        // アカウント情報が取得され次第更新（シリアルで取得する）
        val loader = AccountLoader(logger, null)
        accounts.forEach { account ->
            val userWrap = loader.loadUserWrap(
                account.accountIdWIN, account.screenNameWIN, account.serviceType
            )

            if (userWrap == null) {
                return@forEach
            }

            // The merge reads state.items instead of the local list, so user info already merged
            // into earlier rows is kept. Every row whose accountIdWIN matches is updated,
            // duplicates included.
            _uiState.update { state ->
                val list = state.items.map { item ->
                    if (item.account.accountIdWIN == account.accountIdWIN) {
                        item.copy(userWrap = userWrap)
                    } else {
                        item
                    }
                }
                state.copy(items = list)
            }
        }

        // サービスロゴ取得
        accounts.forEach { account ->
            val logoUrl = serviceFunctionProvider.getAccountServiceLogoUrl(account)
            if (logoUrl == null) {
                return@forEach
            }

            // Same merge as above, for the logo URL only, so user info set in the previous pass
            // stays in place.
            _uiState.update { state ->
                val list = state.items.map { item ->
                    if (item.account.accountIdWIN == account.accountIdWIN) {
                        item.copy(accountServiceLogoUrl = logoUrl)
                    } else {
                        item
                    }
                }
                state.copy(items = list)
            }
        }
    }

    interface ScreenListener {
        fun onAddAccountClick()
        fun onReorderClick()
        fun dismiss()
        fun onClick(account: TPAccount)
        fun onClickSubMenu(index: Int, account: TPAccount)
    }

    class ScreenListenerImpl(private val viewModel: AccountListViewModel) : ScreenListener {

        val logger by lazy {
            viewModel.logger
        }

        override fun dismiss() {
            viewModel.dispatch(Effect.Dismiss)
        }

        override fun onAddAccountClick() {
            viewModel.dispatch(Effect.AddAccount)
        }

        /**
         * Tapping the current account emits nothing and only logs for Twitter accounts. If
         * currentAccountIdWIN is still null, no account can match, so any tap emits
         * RebootWithAccount.
         */
        override fun onClick(account: TPAccount) {
            if (account.accountIdWIN == viewModel.uiState.value.currentAccountIdWIN) {
                // 現在と同じアカウントはなにもしない
                if (account.serviceType.isTwitter) {
                    logger.ii("現在と同じアカウントなので認証情報を再取得する")
                }
            } else {
                // 他のアカウントなら、アプリ再起動する
                viewModel.dispatch(Effect.RebootWithAccount(account))
            }
        }

        override fun onReorderClick() {
            viewModel.dispatch(Effect.Reorder)
        }

        override fun onClickSubMenu(index: Int, account: TPAccount) {
            viewModel.dispatch(Effect.ShowAccountSubMenu(index = index, account = account))
        }
    }

    /**
     * Each call starts its own coroutine, so the order in which two quick calls emit is not fixed
     * by this code.
     */
    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }
}
