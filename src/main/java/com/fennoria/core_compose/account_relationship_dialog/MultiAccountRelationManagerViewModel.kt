/*
 * ViewModel behind a dialog that lists the user's own accounts and shows how each one relates to a
 * target user. loadArgs reads the target screen name, the tab account and the service type from a
 * Bundle into lateinit fields, so it must run before startInitialLoader. The initial load reads
 * the accounts, then their icons and the target's icon, then launches one relation load per
 * account. Items, progress text, dismiss requests, detail requests and exceptions reach the UI
 * through flows, and per-account icons go into accountDrawables.
 */
package com.fennoria.core_compose.account_relationship_dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.shared_api.MultiAccountRelationItem
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MultiAccountRelationManagerViewModel : ComposeViewModel(), KoinComponent {

    override val logger = MyLogger("[${MultiAccountRelationManagerViewModel::class.java.simpleName}}]")

    /**
     * Resolved lazily through Koin with this logger as a parameter, and used for relation loading
     * and cache-file removal.
     */
    private val serviceFunctionProvider by inject<ServiceFunctionProvider> { parametersOf(logger) }

    private val _items = MutableStateFlow<List<MultiAccountRelationItem>>(emptyList())
    val items: StateFlow<List<MultiAccountRelationItem>> = _items.asStateFlow()
    /**
     * Filled by loadAccountIcons and keyed by accountIdWIN. An account whose icon yields no
     * drawable gets no entry.
     */
    val accountDrawables: HashMap<AccountIdWIN, Drawable> = HashMap()

    // ダイアログを閉じるイベント
    private val _dismissEvent = MutableSharedFlow<Unit>()
    val dismissEvent: SharedFlow<Unit> = _dismissEvent

    // プログレスメッセージ
    private val _progressMessage = MutableStateFlow<String?>(null)
    val progressMessage: StateFlow<String?> = _progressMessage.asStateFlow()

    // 発生した例外（Flowで通知）
    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    /**
     * Carries the row index together with the item, and is emitted by showDetail.
     */
    private val _showDetailEvent = MutableSharedFlow<Pair<Int, MultiAccountRelationItem>>()
    val showDetailEvent: SharedFlow<Pair<Int, MultiAccountRelationItem>> = _showDetailEvent

    // 対象ユーザーのアイコンDrawable
    var targetUserIconDrawable: Drawable? = null

    // 対象アカウント情報
    lateinit var mScreenNameWIN: ScreenNameWIN
    lateinit var mTabAccountIdWIN: AccountIdWIN
    lateinit var mTabAccountServiceType: ServiceType

    /**
     * Loads the target user's icon first and then each account's icon one by one, every load in
     * network context. With 3 accounts the progress reads "Icon loading...(0/3)", then
     * "Loading...(1/3)" through "(3/3)".
     */
    private suspend fun loadAccountIcons(context: Context, result:AccountLoader.Result) {
        val accountList = result.accounts
        val userWrapMap = result.userWrapMap
        val px48 = IconSize(48).toPixel(context)
        _progressMessage.value = "Icon loading...(0/${accountList.size})"
        CoroutineUtil.withNetworkContext {
            logger.dd { "mTabAccountIdWIN[$mTabAccountIdWIN] mScreenNameWIN[$mScreenNameWIN] mTabAccountServiceType[$mTabAccountServiceType]" }
            // Taittsuu and Bluesky throw. The exception escapes to the catch around this call in
            // loadItemsIn, which emits it and skips the relation phase.
            targetUserIconDrawable = when(mTabAccountServiceType) {
                ServiceType.Taittsuu -> throw IllegalStateException("Taittsuu is not supported")
                ServiceType.Bluesky -> throw IllegalStateException("Bluesky is not supported")
                ServiceType.Twitter,
                ServiceType.Mastodon,
                ServiceType.Misskey -> {
                    AccountIconLoader(context, logger).loadAccountIconDrawableAsync(mTabAccountIdWIN, mScreenNameWIN, mTabAccountServiceType, px48)
                }
            }
            targetUserIconDrawable?.let {
                targetUserIconDrawable = TPImageUtil.getRoundedDrawable(context, it, TPConfig.useRoundedThumbnail.value)
                // Bounds are set to a 48px square so the drawable can be drawn without further
                // sizing.
                targetUserIconDrawable?.setBounds(0,0,px48,px48)
            }
        }
        for ((index, account) in accountList.withIndex()) {
            _progressMessage.value = "Loading...(${index + 1}/${accountList.size})"
            CoroutineUtil.withNetworkContext {
                // The user wrap is looked up by the raw account id, so an account missing from
                // userWrapMap keeps no icon.
                val drawable = userWrapMap[account.accountId.rawValue]?.let {
                    val loader = AccountIconLoader(context, logger)
                    loader.loadAccountIconDrawableAsyncByUserWrap(it, px48, null)
                }
                drawable?.let {
                    val roundedDrawable = TPImageUtil.getRoundedDrawable(context, it, TPConfig.useRoundedThumbnail.value)
                    roundedDrawable.fixBounds()
                    accountDrawables.put(account.accountIdWIN, roundedDrawable)
                }
            }
        }
    }

    /**
     * Clears the list first so a reload does not show stale rows. Any exception that escapes
     * loadItemsIn is logged and emitted for the UI.
     */
    private suspend fun loadItems(context: Context) {
        try {
            _items.value = emptyList()
            loadItemsIn(context)
        } catch (e: Exception) {
            logger.ee(e)
            _exceptionOccurred.emit(e)
        }
    }

    private  suspend fun loadItemsIn( context: Context) {
        try {
            // A Twitter tab loads only Twitter accounts. Any other tab type loads Misskey and
            // Mastodon accounts together.
            val serviceTypeList = if (mTabAccountServiceType == ServiceType.Twitter) {
                listOf(ServiceType.Twitter)
            } else {
                listOf(ServiceType.Misskey, ServiceType.Mastodon)
            }
            // The loader's progress callback writes straight into progressMessage.
            val loader: AccountLoader = AccountLoader(logger, null) {
                _progressMessage.value = it
            }
            val result = loader.loadAsync(null, serviceTypeList)
            // Each account becomes one row, starting in the Loading state with its own state flow.
            _items.value = result.accounts.map {
                MultiAccountRelationItem(
                    MutableStateFlow<MultiAccountRelationItem.State>(MultiAccountRelationItem.State.Loading),
                    null,
                    it,
                )
            }
            // If icon loading fails, the rows stay in Loading, relations are never requested, and
            // the finally block still clears the progress text.
            try {
                // アカウントアイコンをロード
                loadAccountIcons(context, result)
                redraw()
            } catch (e: Exception) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
                return
            }
            _progressMessage.value = null

            // リレーション情報をロード
            try {
                // loadRelations only launches the jobs and does not wait for them. This catch
                // covers the launch loop, not failures inside each launched relation load.
                loadRelations(context, result.accounts)
            } catch (e: Exception) {
                logger.ee(e)
                _exceptionOccurred.emit(e)
            }
        } finally {
            // Runs as soon as the launch loop returns, which can be before the launched relation
            // loads have finished.
            _progressMessage.value = null
        }
    }

    private suspend fun loadRelationOfAccount(
        account: TPAccount,
        context: Context,
    ) {
        // Matches the row by accountIdWIN. A missing row is logged and the account is skipped.
        val myItem = _items.value.firstOrNull {
            it.account.accountIdWIN == account.accountIdWIN
        }
        if (myItem == null) {
            logger.ee("item is null")
            return
        }

        // 対象ユーザーがアカウント自身の場合
        if (mScreenNameWIN == account.screenNameWIN) {
            myItem.state.value = MultiAccountRelationItem.State.Loaded5_Myself
            redraw()
            return
        }

        // リレーション情報をロード
        serviceFunctionProvider.loadRelationOfAccount(account, mScreenNameWIN, myItem, context)
        redraw()
    }

    @Suppress("DEPRECATION")
    private suspend fun loadRelations(
        context: Context,
        accounts: List<TPAccount>
    ) {
        for ((index, account) in accounts.withIndex()) {
            _progressMessage.value = "Relation loading...(${index + 1}/${accounts.size})"

            // Spaces out the launches. With 5 accounts, the last one starts about 800 ms after the
            // first.
            delay(200)

            // リレーション情報をロード
            // Dispatchers.IO で別コルーチンとして起動する
            viewModelScope.launch(context = Dispatchers.IO) {
                Stats.useNetworkConnection {
                    loadRelationOfAccount(account, context)
                }
            }
        }
    }

    /**
     * The shared flow has no replay, so a dismiss emitted while nothing is collecting is lost.
     */
    fun dismiss() {
        viewModelScope.launch {
            _dismissEvent.emit(Unit)
        }
    }

    /**
     * Missing keys become empty strings. A missing or unrecognised service type falls back to
     * Mastodon.
     */
    fun loadArgs(arguments: Bundle?) {
        // 対象ユーザーのScreenNameWIN
        mScreenNameWIN = ScreenNameWIN.of(
            arguments?.getString("screen_name") ?: "",
            arguments?.getString("instance_name") ?: ""
        )

        // タブのアカウント + サービスタイプ
        mTabAccountIdWIN = AccountIdWIN.of(
            arguments?.getString("account_id") ?: "",
            arguments?.getString("account_instance_name") ?: ""
        )
        mTabAccountServiceType = ServiceType.fromString(arguments?.getString("target_user_service_type")) ?: ServiceType.Mastodon
    }

    /**
     * Needs both the user id on the instance and the full acct. If either is null, it logs and
     * removes nothing.
     */
    fun removeRelationshipCacheFile(item: MultiAccountRelationItem) {
        val userIdOnInstance = item.userIdOnInstance
        if (userIdOnInstance == null) {
            logger.ee("userIdOnInstance is null")
            return
        }
        val userFullAcct = item.userFullAcct
        if (userFullAcct == null) {
            logger.ee("userFullAcct is null")
            return
        }
        serviceFunctionProvider.removeRelationshipCacheFile(item.account, userFullAcct, userIdOnInstance, logger)
    }

    // 動作確認(Preview)用
    fun setPreviewItems(
        items: List<MultiAccountRelationItem>,
        progressMessage: String
    ) {
        // Sets the values synchronously, with no loading involved.
        _items.value = items
        _progressMessage.value = progressMessage
    }

    /**
     * Emits from a coroutine, so the new message appears after this call returns.
     */
    fun setProgressMessage(message: String?) {
        viewModelScope.launch {
            _progressMessage.emit(message)
        }
    }

    /**
     * Each call launches a separate load, and a second call starts another load while the first
     * may still be running.
     */
    fun startInitialLoader(context: Context) {
        // 初期ロードを実行
        viewModelScope.launch {
            loadItems(context)
        }
    }

    /**
     * Forwards the tapped row and its index to the UI as a one-off event.
     */
    fun showDetail(index: Int, item: MultiAccountRelationItem) {
        viewModelScope.launch {
            _showDetailEvent.emit(Pair(index, item))
        }
    }
}
