/*
 * Base ViewModel for a list column screen: it decides when the first database load starts, passes
 * scroll positions between the list screen and this model through flows, and wraps loading work so
 * the pull-refresh flag and the toolbar loading display are reset when the work finishes. onCreate
 * must run before anything reads logger or dbLoadState, or uses the loader launcher or the loading
 * wrappers, because they all go through the lateinit pagerFragmentViewModel. Subclasses supply
 * itemCount, startInitialLoader and, optionally, the list update hooks.
 */
package com.fennoria.pf_core.lazy_column

import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.DBLoadState
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core_compose.ComposeViewModel
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.EventBus
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.CancellationException

abstract class LazyColumnViewModel: ComposeViewModel(), KoinComponent {
    private val accountProvider: AccountProvider by inject()
    val eventBus: EventBus by inject()

    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
    lateinit var mainActivityViewModel: MainActivityViewModelImpl
    var muteDisabledTemporarily = false // ミュート一時解除
    var mLastUnreadItemIndex = 0

    // ダミースペーサーの高さを変えるために使用
    private var dummySpacerRatio = 1.0
    /**
     * Lazy and tied to pagerFragmentViewModel, so the first read before onCreate throws
     * UninitializedPropertyAccessException.
     */
    override val logger: MyLogger by lazy {
        pagerFragmentViewModel.logger
    }
    open val listItems: StateFlow<List<ListData>> = MutableStateFlow(listOf())

    abstract val itemCount: Int

    /**
     * Only the exact value 1.0 gets the larger factor: ratio 1.0 gives 1.2, while ratio 0.5 gives
     * 0.5 × 0.8 = 0.4.
     */
    val dummySpacerRatioForChatFragment: Double
        get() {
            return dummySpacerRatio * (
                    when (dummySpacerRatio) {
                        1.0 -> 1.2
                        else -> 0.8
                    }
                    )
        }

    /**
     * Ratio 1.0 gives 1.5, and any other ratio is returned unchanged (for example, 0.7 stays 0.7).
     */
    val dummySpacerRatioForCompose: Double
        get() {
            return dummySpacerRatio * (
                    when (dummySpacerRatio) {
                        1.0 -> 1.5
                        else -> 1.0
                    }
                    )
        }

    /*
        ListView スクリーン - Fragment 間のやりとり
     */

    // DB ロード処理のステート
    val dbLoadState: DBLoadState by lazy { DBLoadState(pagerFragmentViewModel.logger) }
    /**
     * replay = 1 lets a screen that starts collecting late still receive the last requested
     * position.
     */
    private val _scrollPositionToScreen = MutableSharedFlow<Int>(replay = 1)
    val scrollPositionToScreen: SharedFlow<Int> = _scrollPositionToScreen
    /**
     * Holds the latest position the screen reported; scrollUp and scrollDown compute their targets
     * from this value.
     */
    private val _scrollPositionFromScreen = MutableStateFlow(0)
    val scrollPositionFromScreen: StateFlow<Int> = _scrollPositionFromScreen.asStateFlow()
    /**
     * There is no replay or buffer here, so an event emitted while nobody collects is dropped.
     */
    private val _shiftUpLittleEvent = MutableSharedFlow<Unit>()
    val shiftUpLittleEvent: SharedFlow<Unit> = _shiftUpLittleEvent
    private val _shiftDownLittleEvent = MutableSharedFlow<Unit>()
    val shiftDownLittleEvent: SharedFlow<Unit> = _shiftDownLittleEvent

    abstract fun startInitialLoader()

    /**
     * A load that is already Done, Running or Preparing is never started again, and nothing starts
     * unless the account is logged in.
     */
    fun startInitialLoaderLauncher(isCurrentFragment: Boolean) {
        when (dbLoadState.state) {
            DBLoadState.State.Done -> {
                logger.dd("DBロード済みなのでロードキャンセル")
            }
                DBLoadState.State.Running -> {
                    logger.dd("DBロード中なのでロードキャンセル")
                }
                DBLoadState.State.Preparing -> {
                    logger.dd("DBロード予約中なのでロードキャンセル")
                }
                else -> {
                    if (accountProvider.isAlreadyLogin) {
                        when {
                            isCurrentFragment -> {
                                // 自分が見えているものの場合は、少しだけ遅延させて開始する
                                logger.dd("CurrentFragmentなので遅延少なめでDBローダー開始")
                                viewModelScope.launch {
                                    delay(10L)
                                    startInitialLoader()
                                }
                            }
                            else -> {
                                // 他のページの場合は、300ms 後まで待ってキャンセルされなければ開始する
                                dbLoadState.setPreparing()
                                logger.dd("CurrentFragmentではないので遅延する: preparing doStartInitialDBLoader")
                                // The 300 ms wait acts as a cancel window: the loader runs only if
                                // the state is still Preparing afterwards, and it is reset to
                                // NotYet first.
                                viewModelScope.launch {
                                    delay(300L)
                                    if (dbLoadState.state == DBLoadState.State.Preparing) {
                                        dbLoadState.setNotYet()
                                        startInitialLoader()
                                    } else {
                                        logger.dd("cancel [$dbLoadState]")
                                    }
                                }
                            }
                        }
                } else {
                    logger.dd("未認証なのでDBロードしない")
                }
            }
        }
    }

    /**
     * Launched because the caller is not suspending; because of replay, the screen can still pick
     * up the value after the emit returns.
     */
    fun updateScrollPositionToScreen(index: Int) {
        viewModelScope.launch {
            _scrollPositionToScreen.emit(index)
        }
    }

    fun onCreate(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        mainActivityViewModel: MainActivityViewModelImpl
    ) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
        this.mainActivityViewModel = mainActivityViewModel
        // The ratio is copied once, so later changes on mainActivityViewModel do not reach the
        // spacer getters.
        this.dummySpacerRatio = mainActivityViewModel.dummySpacerRatio
    }

    open fun tabChangedLogic() {
    }

    fun updateScrollPositionFromScreen(index: Int) {
        viewModelScope.launch {
            _scrollPositionFromScreen.emit(index)
        }
    }

    /*
        ListView 更新処理
     */

    open fun replaceItems(items: List<ListData>) {
    }

    open fun replaceItemAt(index: Int, replacer: (ListData) -> ListData) {
    }

    /**
     * At position 0 the target would be -1, so the request is skipped.
     */
    fun scrollUp() {
        val currScrollPos = scrollPositionFromScreen.value
        val newScrollPos = currScrollPos - 1
        logger.dd("scrollUp: $currScrollPos -> $newScrollPos, itemCount[${itemCount}]")
        if (newScrollPos >= 0) {
            updateScrollPositionToScreen(newScrollPos)
        }
    }

    /**
     * With itemCount 5 and position 4, the target 5 is not below 5, so nothing is emitted.
     */
    fun scrollDown() {
        val currentPos = scrollPositionFromScreen.value
        val newPos = currentPos + 1
        logger.dd("scrollDown: $currentPos -> $newPos, itemCount[${itemCount}]")
        if (newPos < itemCount) {
            updateScrollPositionToScreen(newPos)
        }
    }

    suspend fun shiftUpLittle() {
        _shiftUpLittleEvent.emit(Unit)
    }

    suspend fun shiftDownLittle() {
        _shiftDownLittleEvent.emit(Unit)
    }

    /**
     * pull refresh 用
     * */
    private val _isRefreshing: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    suspend fun startRefreshing() {
        _isRefreshing.emit(true)
    }

    suspend fun stopRefreshing() {
        _isRefreshing.emit(false)
    }

    /**
     * カラムデータリスト更新処理用
     * */

    open fun refresh() {
    }

    /**
     * Returns null instead of rethrowing after logging and handleException, and finally clears the
     * refresh flag on both success and failure when setLoading is true.
     */
    suspend fun <T> withRefreshing(setLoading: Boolean = true, logic: suspend () -> T): T? {
        if (setLoading) _isRefreshing.value = true
        return try {
            pagerFragmentViewModel.toolbarLoading {
                logic()
            }
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
            null
        } finally {
            if (setLoading) _isRefreshing.value = false
        }
    }

    /**
     * Unlike withRefreshing, this rethrows failures. The inner finally clears the refresh flag,
     * and if the fragment is no longer alive it throws CancellationException, which replaces any
     * result or exception from block. The outer finally always clears the pager loading marks on
     * the list items.
     */
    suspend fun <T> networkLoadingWithPagerClearOrThrow(block: suspend () -> T): T {
        return try {
            _isRefreshing.value = true
            pagerFragmentViewModel.toolbarLoading {
                try {
                    Stats.useNetworkConnection(block)
                } finally {
                    _isRefreshing.value = false
                    if (!FragmentCoroutineUtil.checkAlive(pagerFragmentViewModel)) {
                        throw CancellationException("fragment is not alive(networkLoadingWithPagerClearOrThrow)")
                    }
                }
            }
        } finally {
            setAllPagerObjectsNotLoading()
        }
    }

    /**
     * Same error handling as withRefreshing, but it leaves isRefreshing alone and only uses the
     * toolbar loading display.
     */
    suspend fun <T> withNetworkActioning(logic: suspend () -> T): T? {
        try {
            return pagerFragmentViewModel.toolbarLoading {
                logic()
            }
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
        }
        return null
    }

    /*
        読み込み中表示
            リスト内の全Pagerオブジェクトの読み込み中表示を消す
     */
    private fun setAllPagerObjectsNotLoading() {
        // Records whether any item was changed so that redraw runs only when the list actually
        // changed, and at most once per call.
        var loading = false
        listItems.value.forEachIndexed { index, listItem ->
            if (listItem.pagerLoading) {
                logger.dd("ページャを元に戻す: index[$index]")
                listItem.pagerLoading = false
                loading = true
            }
        }
        if (loading) {
            redraw()
        }
    }
}
