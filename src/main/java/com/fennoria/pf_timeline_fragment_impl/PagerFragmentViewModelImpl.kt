/*
 * Keeps the state of one pager tab: the pane description, its position in the pager, the last load
 * time, a running-job flag and the request delegates for each service. The fragment must call
 * onCreate with its arguments before anything reads paneInfo or the lazy members built from it
 * (paneType, tabAccountIdWIN, tabIdOrCreate). UI events (scrolls, snackbars, forced reload, new
 * tweet IDs) are sent out through SingleLiveEvent or shared flows, and each flow emit is launched
 * in viewModelScope and logged. The last load time and the serialized pane info are written to
 * SavedStateHandle, so they survive process recreation.
 */
package com.fennoria.pf_timeline_fragment_impl

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.LastMastodonRequestDelegate
import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.util.CurrentJobInfo
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TabId
import com.fennoria.pf_api.PagerFragmentViewModel
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.orMainAccountIdWIN
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.RateLimitStatus
import twitter4j.Status

class PagerFragmentViewModelImpl(
    application: Application,
    handle: SavedStateHandle
) : AndroidViewModel(application), PagerFragmentViewModel, KoinComponent {
    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException. The lazy members
     * below depend on it in the same way.
     */
    override lateinit var paneInfo: PaneInfo // onCreate() で初期化
        private set
    var mFragmentAlive = false
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()
    /**
     * Koin resolves this on first access and passes the logger. That access also builds the
     * logger, fixing its prefix.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    /**
     * The prefix is built once from positionInViewPager and paneTitle. If it is first used before
     * onCreate, it stays as -1 and "?".
     */
    override val logger: MyLogger by lazy { MyLogger("[$positionInViewPager:$paneTitle]: ") }
    /**
     * Backed by a saved-state key, so the value outlives process death. onCreate prefers it over
     * the Bundle argument.
     */
    private val paneInfoJson = handle.getLiveData<String>("paneInfoJson")
    val paneType by lazy { paneInfo.type } // onCreate後なのでlazy初期化
    private var positionInViewPager = -1
    private var paneTitle = "?"
    /**
     * Null when the pane has no tabKey. Otherwise the ID is looked up or created once and then
     * cached.
     */
    val tabIdOrCreate: TabId? by lazy {
        paneInfo.tabKey?.let {
            tabDataStore.getTabIdOrCreate(tabAccountIdWIN, it)
        }
    }

    /**
     * A pane with no account ID falls back through orMainAccountIdWIN.
     */
    override val tabAccountIdWIN: AccountIdWIN by lazy {
        paneInfo.accountIdWIN.orMainAccountIdWIN()
    }

    private val mCurrentJobInfo = CurrentJobInfo()
    val lastTwitterRequestDelegate by lazy { LastTwitterRequestDelegate(logger) }
    val lastMastodonRequestDelegate by lazy { LastMastodonRequestDelegate(logger) }
    val lastMisskeyRequestDelegate by lazy { LastMisskeyRequestDelegate(logger) }
    private val savedStateHandle = handle
    /**
     * Starts from the saved value or 0. Each assignment also goes through the setter into the
     * handle.
     */
    var mLastLoadedTime = handle.get<Long>("LastLoadedTime") ?: 0L
        set(value) {
            field = value
            savedStateHandle["LastLoadedTime"] = value
        }
    val toolbarLoading = handle.getLiveData<Boolean>("toolbarLoading") // 読み込み中を表現するプログレス状態を表すLiveData

    // リロードボタン長押しによる完全リロードのイベント
    val doForceReloadEvent = SingleLiveEvent<Unit>()

    // 新規に取得した補完すべきツイートID通知イベント
    private val _newComplementTweetIdsEvent = MutableSharedFlow<List<Long>>()
    /**
     * The default MutableSharedFlow has no replay and no buffer. An emit with no collector is
     * dropped, and with collectors it suspends until each one has taken the value.
     */
    val newComplementTweetIdsEvent: SharedFlow<List<Long>> = _newComplementTweetIdsEvent.asSharedFlow()

    // スクロールイベント
    override val scrollUpEvent = SingleLiveEvent<Unit>()
    override val scrollDownEvent = SingleLiveEvent<Unit>()
    override val scrollToTopOrReloadEvent = SingleLiveEvent<Unit>()
    /**
     * Public mutable flows with the same no-replay semantics. scrollToTop and scrollToBottom emit
     * into them.
     */
    val scrollToTopEvent = MutableSharedFlow<Unit>()
    val scrollToBottomEvent = MutableSharedFlow<Unit>()

    // Snackbar or Toast by stringId
    private val _snackbarOrToastByStringId = MutableSharedFlow<Int>()
    val snackbarOrToastByStringId: SharedFlow<Int> = _snackbarOrToastByStringId.asSharedFlow()

    // Snackbar or Toast by string
    private val _snackbarOrToastByString = MutableSharedFlow<String>()
    val snackbarOrToastByString: SharedFlow<String> = _snackbarOrToastByString.asSharedFlow()

    /**
     * Logs the caller's method name and the event, then suspends like emit.
     */
    private suspend fun <T> emitWithLogging(flow: MutableSharedFlow<T>, event: T) {
        logger.d("${MyLog.callerMethodName} : emit[$event]")
        flow.emit(event)
    }

    // 初回DB読込完了受信後の処理開始時、タブ切替処理の終了を待ち合わせる
    suspend fun delayForInitialDBLoad(mainActivityViewModel: MainActivityViewModelImpl) {
        // 現在のタブ以外は、一定時間経過するか自タブが表示されるまで待つ
        val callerClassName = MyLog.getCallerClassName()
        // Computed once so the first decision about waiting is made up front; the loop checks the
        // tab again on each tick.
        val isCurrentFragment = isCurrentFragment(mainActivityViewModel.currentTab)
        val logNamePrefix = "タブ切替遅延: [$callerClassName][${paneInfo.getDefaultPageTitle(context)}]"
        if (isCurrentFragment) {
            logger.d("$logNamePrefix no delay")
        } else {
            logger.d("$logNamePrefix 遅延開始")

            // 高速なタブ切替中かどうかで待機回数と間隔を変える
            val isFastTabChanging = mainActivityViewModel.isFastTabChanging
            // The wait budget is COUNT*DELAY_MSEC: 3×400 = 1200 ms during fast tab switching,
            // otherwise 5×200 = 1000 ms.
            val COUNT = if (isFastTabChanging) 3 else 5
            val DELAY_MSEC = if (isFastTabChanging) 400 else 200

            val startTime = System.currentTimeMillis()
            try {
                for (i in 0 until COUNT) {
                    delay(DELAY_MSEC.toLong())
                    // 全体で COUNT*DELAY_MSEC 時間が経過していたら終了
                    val elapsedTime = System.currentTimeMillis() - startTime
                    // Measured by wall clock, because delays can run long. For example, if four
                    // 200 ms ticks take 1050 ms in total, the loop ends early.
                    if (elapsedTime > COUNT * DELAY_MSEC) {
                        logger.d("$logNamePrefix delay end (${elapsedTime}ms)")
                        return
                    } else if (isCurrentFragment(mainActivityViewModel.currentTab)) {
                        logger.d("$logNamePrefix delay cancel![$i/$COUNT]")
                        return
                    }
                }
                logger.d("$logNamePrefix delay end")
            } catch (e: CancellationException) {
                logger.d("$logNamePrefix cancel, may be fragment dead")
                throw e
            }
        }
    }

    /**
     * Only statuses whose own mediaEntities is non-empty contribute, and each adds the ID from
     * getRetweetedStatusOrStatus. Example: [A with no media, B with media] gives [that status's ID
     * for B]. Nothing is emitted when the list is empty.
     */
    suspend fun sendNewComplementTweetIdsEvent(statuses: List<Status>) {
        val idList = arrayListOf<Long>()
        statuses.forEach { status ->
            if (status.mediaEntities.isNotEmpty()) {
                val retweetedStatus = status.getRetweetedStatusOrStatus()
                idList.add(retweetedStatus.id)
            }
        }
        if (idList.isNotEmpty()) {
            emitWithLogging(_newComplementTweetIdsEvent, idList)
        }
    }

    /**
     * Launched so that callers need not be suspending. The same holds for the String overload.
     */
    fun showSnackbarOrToast(stringId: Int) {
        viewModelScope.launch {
            emitWithLogging(_snackbarOrToastByStringId, stringId)
        }
    }

    fun showSnackbarOrToast(message: String) {
        viewModelScope.launch {
            emitWithLogging(_snackbarOrToastByString, message)
        }
    }

    fun clearCurrentJobInfo() {
        logger.dd("cleared by " + MyLog.callerMethodName)
        mCurrentJobInfo.clear()
    }

    override fun firebaseAnalyticsSelectItem(path: String) {
        firebaseAnalytics.selectItem(path)
    }

    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Integer division truncates, so 1999 ms gives 1. If mLastLoadedTime is 0, the result is
     * seconds since the epoch.
     */
    val elapsedSecSinceLastLoaded: Long
        get() = (System.currentTimeMillis() - mLastLoadedTime) / 1000

    override fun getLastRateLimitStatus(): RateLimitStatus? {
        return lastTwitterRequestDelegate.getLastRateLimitStatus()
    }

    override fun getLastTwitterRequestElapsedTime(): Long? {
        return lastTwitterRequestDelegate.elapsedTime()
    }

    override fun getTabAccount(): TPAccount? {
        return accountRepository.getAccountByAccountId(tabAccountIdWIN)
    }

    /**
     * Fallback order: the pane's own instance, then the main account's, then twitter.
     */
    override fun getTabAccountInstanceName(): InstanceName {
        return paneInfo.tabAccountInstanceName
            ?: accountProvider.mainAccountInstanceName
            ?: InstanceName.twitter // 不明時はTwitterとする
    }

    override fun getTabAccountScreenNameWIN(): ScreenNameWIN? {
        return getTabAccount()?.getScreenNameWIN()
    }

    override fun getTabServiceType(): ServiceType {
        return paneType.serviceType
    }

    override fun isCurrentJobRunning(): Boolean {
        return mCurrentJobInfo.isRunning
    }

    override fun isFragmentAlive(): Boolean {
        return mFragmentAlive
    }

    // 現在表示しているフラグメントかどうか
    fun isCurrentFragment(currentIndex: Int): Boolean {
        // Before onCreate the position is -1, so this is false for every real index.
        return positionInViewPager == currentIndex
    }

    fun isPinnedSearchTab(mainActivityViewModel: MainActivityViewModelImpl): Boolean {
        val isPinnedEnabledTab = mainActivityViewModel.isHomeOrFilteredHome()
        val isPinnedSearchTabType = paneType.let {
            it == PaneType.TW_SEARCH || it == PaneType.MST_SEARCH || it == PaneType.MKY_SEARCH
        }
        // True only on a home or filtered-home tab, for one of the three search pane types, when
        // the pane has a searchName.
        return isPinnedEnabledTab && isPinnedSearchTabType && paneInfo.param.searchName != null
    }

    // 仮想アカウントのタブかどうか
    override fun isVirtualAccount(): Boolean {
        return paneInfo.isVirtualAccount
    }

    fun onCreate(args: Bundle) {
        // Only on first creation is the Bundle argument copied in. A missing argument throws at
        // !!.
        if (paneInfoJson.value == null) {
            paneInfoJson.value = args.getString("paneInfoJson")!!
        }
        // Parsed from the saved JSON, so changes written by recreatePaneInfoJson come back after
        // recreation.
        paneInfo = PaneInfoImpl.fromJson(paneInfoJson.value!!)
        // Bundle.getInt returns 0 when the key is absent.
        positionInViewPager = args.getInt("position")
        paneTitle = paneInfo.getDefaultPageTitle(context)
    }

    /**
     * Only RELOAD is handled, and it returns true to mark the long click as consumed. A running
     * job is cancelled instead of reloaded. Every other function returns false.
     */
    fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction, f: PagerFragmentImpl): Boolean {
        when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                if (isCurrentJobRunning()) {
                    f.doCancelTask()
                } else {
                    // 長押しによる完全リロード
                    logger.d("▼onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
                    doForceReloadEvent.call()
                }
                return true
            }
        }
        return false
    }

    /**
     * Must be called after paneInfo is mutated; otherwise onCreate would restore the older JSON.
     */
    override fun recreatePaneInfoJson() {
        paneInfoJson.value = paneInfo.toJsonText()
        logger.dd("更新されたpaneInfoJson[${paneInfoJson.value}]")
    }

    fun scrollToBottom() {
        viewModelScope.launch {
            emitWithLogging(scrollToBottomEvent, Unit)
        }
    }

    fun scrollToTop() {
        viewModelScope.launch {
            emitWithLogging(scrollToTopEvent, Unit)
        }
    }

    fun setCurrentJobRunning() {
        mCurrentJobInfo.setRunning()
    }

    override fun setLastLoadedTime(lastLoadedTime: Long) {
        // lastLoadedTime=0 で呼び出された場合は現在時刻にリセットする
        mLastLoadedTime = if (lastLoadedTime == 0L) System.currentTimeMillis() else lastLoadedTime
        logger.d(
            "${MyLog.callerMethodName}: LastLoadedTime updated[$mLastLoadedTime], elapsed[${elapsedSecSinceLastLoaded}sec]"
        )
    }
}
