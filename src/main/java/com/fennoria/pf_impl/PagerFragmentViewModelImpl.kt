/*
 * Holds the state of one page in a view pager. It rebuilds the pane description from saved state,
 * resolves the tab's account and service type, and exposes flows and single-shot events that the
 * page collects for progress, toolbar loading, swipe refresh, scrolling, snackbars and errors.
 * onCreate must run before anything reads paneInfo, the pager position or the title, because
 * paneInfo is lateinit and the lazy logger, paneType, tabAccountIdWIN and tabIdOrCreate are
 * computed once from them. Most emitters launch in viewModelScope, so callers need not suspend.
 * The last load time is kept in the SavedStateHandle and, with an in-memory auto-load start time,
 * decides whether an auto reload may start.
 */
package com.fennoria.pf_impl

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.util.CurrentJobInfo
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TabId
import com.fennoria.pf_api.PagerFragmentViewModel
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_api.SharedRateLimit
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Dependencies come from Koin. The tab store, raw data repository and service function provider
 * take this instance's logger as a parameter, so resolving any of them also builds the lazy
 * logger.
 */
internal class PagerFragmentViewModelImpl(application: Application, handle: SavedStateHandle) :
    AndroidViewModel(application), PagerFragmentViewModel, KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    val accountRepository: AccountRepository by inject()
    val accountProvider: AccountProvider by inject()
    /**
     * Koin's inject resolves on first access, and the parametersOf lambda runs then too. If that
     * happens before onCreate, the logger is created with the prefix "[-1:?]: ".
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val serviceFunctionProvider: ServiceFunctionProvider by inject { parametersOf(logger) }

    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Built once from the position and title. For example, position 2 with title Home gives the
     * prefix "[2:Home]: ".
     */
    override val logger: MyLogger by lazy {
        MyLogger("[" + positionInViewPager + ":" + paneTitle + "]: ")
    }

    override lateinit var paneInfo: PaneInfo
        private set

    /**
     * Saved-state LiveData under the key "paneInfoJson". It survives process recreation, so
     * onCreate reads the bundle arguments only when this is still empty.
     */
    private val paneInfoJson = handle.getLiveData<String>("paneInfoJson")

    // Fragment としての paneType
    val paneType: PaneType by lazy {
        paneInfo.type
    }

    private var positionInViewPager = -1
    private var paneTitle = "?"

    // tabKey を持つタブのみ
    val tabIdOrCreate: TabId? by lazy {
        // Null for panes without a tabKey. Otherwise the tab id is looked up, or created, for the
        // tab account and key, and the result is cached.
        paneInfo.tabKey?.let { tabKey ->
            tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey)
        }
    }

    // タブのアカウント、nullならメインアカウント
    override val tabAccountIdWIN: AccountIdWIN by lazy {
        paneInfo.accountIdWIN.orMainAccountIdWIN()
    }

    // 実行中のタスク
    private val mCurrentJobInfo = CurrentJobInfo()

    // 最後に実行したリクエストの情報
    private val lastTwitterRequestDelegateOrNull by lazy {
        // Nullable form of the Twitter delegate. getLastRateLimit and
        // lastRequestElapsedTimeWithIn5sec read this form, so a missing delegate gives null there.
        serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Twitter)
    }

    val lastTwitterRequestDelegate by lazy {
        // Non-null view of the same cached delegate, for callers that require it.
        lastTwitterRequestDelegateOrNull!!
    }

    val lastMastodonRequestDelegate by lazy {
        serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Mastodon)!!
    }

    val lastMisskeyRequestDelegate by lazy {
        serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Misskey)!!
    }

    val lastBlueskyRequestDelegate by lazy {
        serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Bluesky)!!
    }

    // 最後に読み込みを行ったのは何時か
    var mLastLoadedTime: Long = handle.get("LastLoadedTime") ?: 0L // time in msec

    private val savedStateHandle = handle

    // 最後の自動ロード開始時刻。前回の自動ロード開始からインターバル値で指定された時間待って自動ロード開始するために使用する
    private var mLastAutoLoadStartedTime: Long = 0 // msec

    // 現在のPagerFragmentが強制的に再読み込みする必要があるか
    val doForceReloadEvent = SingleLiveEvent<Unit>()

    // region 能動的に更新するデータ
    private val _toolbarLoadingFlow = MutableStateFlow(false)
    val toolbarLoadingFlow: StateFlow<Boolean> = _toolbarLoadingFlow.asStateFlow()

    /**
     * Created with no replay or buffer, so an error emitted while nothing collects is dropped, and
     * emit suspends until every active collector has taken it.
     */
    private val _exceptionOccurred = MutableSharedFlow<Throwable?>()
    val exceptionOccurred: SharedFlow<Throwable?> = _exceptionOccurred

    // PagerFragment に設置されている SwipeRefreshLayout の isRefreshing フラグを設定
    private val _swipeRefreshLayoutRefreshing = MutableStateFlow<Boolean?>(null)
    val swipeRefreshLayoutRefreshing: StateFlow<Boolean?>
        get() = _swipeRefreshLayoutRefreshing

    // PagerFragment に設置されている ProgressBar のメッセージをアップデートする
    //   - null のときは非表示にする
    //   - (メッセージ, キャンセル可能か) のペアで設定
    private val _progressMessage = MutableStateFlow<Pair<String, Boolean>?>(null)
    val progressMessage = _progressMessage.asStateFlow()
    // endregion

    // region 受動的に受け取るイベント
    override val scrollUpEvent = SingleLiveEvent<Unit>()
    override val scrollDownEvent = SingleLiveEvent<Unit>()

    override val scrollToTopOrReloadEvent = SingleLiveEvent<Unit>()

    private val scrollToTopEvent = MutableSharedFlow<Unit>()
    private val scrollToBottomEvent = MutableSharedFlow<Unit>()
    // endregion

    override val tabAccount: TPAccount?
        get() = accountRepository.getAccountByAccountId(tabAccountIdWIN)

    var mFragmentAlive = false

    /**
     * Logs the name of the calling method and the value, then emits. It suspends just as emit
     * does.
     */
    private suspend fun <T> emitWithLogging(flow: MutableSharedFlow<T>, value: T) {
        logger.d("${MyLog.getCallerMethodName()} : emit[$value]")
        flow.emit(value)
    }

    override fun firebaseAnalyticsSelectItem(path: String) {
        firebaseAnalytics.selectItem(path)
    }

    /**
     * Falls back in order: the pane's instance, then the main account's instance, then the twitter
     * instance.
     */
    override val tabAccountInstanceName: InstanceName
        get() = paneInfo.tabAccountInstanceName
            ?: accountProvider.mainAccountInstanceName
            ?: InstanceName.twitter

    override val tabAccountScreenNameWIN: ScreenNameWIN?
        get() = tabAccount?.screenNameWIN

    override val tabServiceType: ServiceType get() = paneType.serviceType

    /**
     * Picks the rate limit of the tab's service. Taittsuu has no delegate, so it returns null, and
     * Twitter also returns null when no delegate is available.
     */
    override fun getLastRateLimit(): SharedRateLimit? {
        return when (tabServiceType) {
            ServiceType.Twitter -> {
                lastTwitterRequestDelegateOrNull?.lastRateLimit
            }

            ServiceType.Mastodon -> {
                lastMastodonRequestDelegate.lastRateLimit
            }

            ServiceType.Misskey -> {
                lastMisskeyRequestDelegate.lastRateLimit
            }
            
            ServiceType.Taittsuu -> {
                null
            }

            ServiceType.Bluesky -> {
                lastBlueskyRequestDelegate.lastRateLimit
            }
        }
    }

    /**
     * Reads only the Twitter delegate. For example, if the last request was 3200 ms ago,
     * elapsedTimeOfLastRequest is returned; if it was 6000 ms ago, the result is null.
     */
    override val lastRequestElapsedTimeWithIn5sec: Long?
        get() = lastTwitterRequestDelegateOrNull?.takeIf { it.elapsedTimeSinceLastRequest < 5000 }
            ?.elapsedTimeOfLastRequest

    override val isCurrentJobRunning: Boolean
        get() = mCurrentJobInfo.isRunning

    /**
     * Writes the current paneInfo back into saved state, so a restored view model rebuilds the
     * changed pane in onCreate.
     */
    override fun recreatePaneInfoJson() {
        paneInfoJson.value = paneInfo.toJsonText()
        logger.dd("更新されたpaneInfoJson[" + paneInfoJson.value + "]")
    }

    override fun setLastLoadedTime(value: Long) {
        // Zero means "now". For example, setLastLoadedTime(0) stores the current time, and the
        // elapsed time logged below is then 0 sec.
        mLastLoadedTime = if (value == 0L) {
            System.currentTimeMillis()
        } else {
            value
        }
        // Saved so that a restored view model keeps the same load time.
        savedStateHandle["LastLoadedTime"] = mLastLoadedTime
        logger.d("${MyLog.getCallerMethodName()}: LastLoadedTime updated[$mLastLoadedTime], elapsed[${getElapsedSecSinceLastLoaded()}sec]")
    }

    fun getElapsedSecSinceLastLoaded(): Long {
        // Integer division truncates, so 59999 ms gives 59 sec.
        return (System.currentTimeMillis() - mLastLoadedTime) / 1000
    }

    // 前回のオートリロード開始からの時間をチェックする。時間が足りなければfalseを返却する（リロードしない）
    fun checkLastAutoLoadStartTime(): Boolean {
        // Example: with an interval of 300 sec and 320 sec since the last load, the interval is in
        // range. If the previous auto load started 40 sec ago, the result is false. Otherwise the
        // current time is recorded and the result is true.
        val now = System.currentTimeMillis()
        val elapsedTimeSecSinceLoadedLast = getElapsedSecSinceLastLoaded()
        logger.dd("経過時間[" + elapsedTimeSecSinceLoadedLast + "sec] 制限時間[" + TPConfig.tabAutoReloadIntervalSec + "sec]")
        return if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
            // 無効
            logger.dd("オートリロード無効")
            false
        } else if (TPConfig.tabAutoReloadIntervalSec.value.toLong() in 1..elapsedTimeSecSinceLoadedLast) {
            if (mLastAutoLoadStartedTime != 0L) {
                val elapsedTimeSecSinceAutoReloadStarted = (now - mLastAutoLoadStartedTime) / 1000
                logger.dd("前回のオートリロード開始からの経過時間[" + elapsedTimeSecSinceAutoReloadStarted + "sec]")
                if (elapsedTimeSecSinceAutoReloadStarted < 60) {
                    // 60秒経っていない
                    logger.dd("前回のオートリロード開始から経過時間未達なのでオートリロードキャンセル[" + elapsedTimeSecSinceAutoReloadStarted + "sec]")
                    return false
                }
            }
            // The start time is recorded only when true is returned, so another call within 60 sec
            // is refused.
            mLastAutoLoadStartedTime = now
            // 更新する
            true
        } else {
            logger.dd("経過時間未達[" + elapsedTimeSecSinceLoadedLast + "sec]")
            false
        }
    }

    /**
     * Returns the mutable flow itself, so the caller can both collect from it and emit to it.
     */
    fun getScrollToBottomEvent(): MutableSharedFlow<Unit> {
        return scrollToBottomEvent
    }

    fun getScrollToTopEvent(): MutableSharedFlow<Unit> {
        return scrollToTopEvent
    }

    fun clearCurrentJobInfo() {
        logger.dd("cleared by ${MyLog.getCallerMethodName()}")
        mCurrentJobInfo.clear()
    }

    /**
     * Waits in steps of waitCheckMsec, up to priority steps. Fast tab switching uses 3 steps of
     * 400 ms, about 1200 ms; otherwise it uses 5 steps of 200 ms, about 1000 ms. It returns early
     * once this page becomes the current tab. Cancellation is logged and rethrown so the coroutine
     * still ends as cancelled.
     */
    suspend fun delayForInitialDBLoad(mainActivityViewModel: MainActivityViewModelImpl) {
        // 表示中のタブでなければ、表示タブになるか規定時間が経つまで待ち合わせる
        val callerClassName = MyLog.getCallerClassName()
        val currentFragment = isCurrentFragment(mainActivityViewModel.getCurrentTab())
        val logBase =
            "タブ切替遅延: [$callerClassName][" + paneInfo.getDefaultPageTitleWithSubAccount(context) + "]"
        if (currentFragment) {
            // 表示中のタブは遅延しない
            logger.d("$logBase no delay")
        } else {
            logger.d("$logBase 遅延開始")
            val isFastTabChanging = mainActivityViewModel.isFastTabChanging
            val priority = if (isFastTabChanging) 3 else 5
            val waitCheckMsec = if (isFastTabChanging) 400L else 200L
            val startTime = System.currentTimeMillis()
            var i = 0
            try {
                while (true) {
                    delay(waitCheckMsec)
                    val t = System.currentTimeMillis() - startTime
                    // Checks against wall-clock time as well as the step count, so delays that run
                    // long still end the wait at about waitCheckMsec times priority.
                    if (t > waitCheckMsec * priority) {
                        logger.d("$logBase delay end (${t}ms)")
                        return
                    }
                    if (isCurrentFragment(mainActivityViewModel.getCurrentTab())) {
                        logger.d("$logBase delay cancel![$i/$priority]")
                        return
                    }
                    i++
                    if (i >= priority) break
                }
                logger.d("$logBase delay end")
            } catch (e: CancellationException) {
                logger.d("$logBase cancel, may be fragment dead")
                throw e
            }
        }
    }

    /**
     * Logs the failure, then emits it, null included, from viewModelScope to collectors of
     * exceptionOccurred.
     */
    fun handleException(e: Throwable?) {
        logger.ee("catch at: " + MyLog.getCallerMethodName())
        if (e != null) {
            logger.ee(e)
        } else {
            logger.ee("e is null")
        }
        viewModelScope.launch {
            _exceptionOccurred.emit(e)
        }
    }

    // Fragment が生存中か
    override val isFragmentAlive: Boolean
        get() = mFragmentAlive

    // 指定されたタブは表示タブか
    fun isCurrentFragment(currTab: Int): Boolean {
        // Compares against the position from onCreate, which is -1 until onCreate has run.
        return positionInViewPager == currTab
    }

    override val isMastodonVirtualAccount: Boolean
        get() = paneInfo.isMastodonVirtualAccount

    fun isPinnedSearchTab(mainActivityViewModel: MainActivityViewModelImpl): Boolean {
        // True only on the home or filtered home screen, for a Twitter, Mastodon or Misskey search
        // pane that has a searchName.
        return mainActivityViewModel.isHomeOrFilteredHome && (
                paneType == PaneType.TW_SEARCH ||
                        paneType == PaneType.MST_SEARCH ||
                        paneType == PaneType.MKY_SEARCH
                ) && paneInfo.param.searchName != null
    }

    fun onCreate(args: Bundle) {
        // paneInfo
        if (paneInfoJson.value == null) {
            // On first creation the JSON comes from the fragment arguments and must be present.
            // After a restore, the saved value is used instead.
            paneInfoJson.value = args.getString("paneInfoJson")!!
        }
        paneInfo = PaneInfoImpl.fromJson(paneInfoJson.value!!)
        positionInViewPager = args.getInt("position")
        paneTitle = paneInfo.getDefaultPageTitleWithSubAccount(context)
    }

    // 画面下のツールバーボタン長押しのチェック
    fun onLongClickBottomToolbarButton(
        buttonFunction: BottomToolbarFunction,
        f: PagerFragmentImpl
    ): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                // A long press on reload cancels a running job, or otherwise fires a forced
                // reload. It returns true only for RELOAD, so other buttons are left unhandled.
                if (isCurrentJobRunning) {
                    f.doCancelTask()
                } else {
                    logger.d("▽onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
                    doForceReloadEvent.call()
                }
                true
            }

            else -> {
                false
            }
        }
    }

    // プログレス表示。ブロックの実行中は ProgressBar のメッセージを表示し、終了時に消す
    suspend fun <T> progressDialog(
        message: String,
        isShowMessage: Boolean = true,
        cancellable: Boolean = true,
        p: suspend ((String) -> Unit) -> T
    ): T {
        // Shows the message only when isShowMessage is set, and passes the block a callback that
        // replaces the text with the same cancellable flag. The message is cleared when the block
        // returns or throws, and the error is rethrown.
        try {
            if (isShowMessage) setProgressMessage(message, cancellable)
            val result = p.invoke { newMessage -> setProgressMessage(newMessage, cancellable) }
            setProgressMessage(null)
            return result
        } catch (e: Throwable) {
            setProgressMessage(null, false)
            throw e
        }
    }

    private fun setProgressMessage(message: String?, cancellable: Boolean = false) {
        // Emission is launched, not awaited, so the progress state changes shortly after this
        // returns.
        viewModelScope.launch {
            if (message == null) {
                _progressMessage.emit(null)
            } else {
                _progressMessage.emit(Pair(message, cancellable))
            }
        }
    }

    fun saveToDatabaseForDeleteAction(id: String, rowType: RowType) {
        val starTime = System.currentTimeMillis()
        // Panes without a tabKey have no tab records, so nothing is deleted.
        val tabKey = paneInfo.tabKey ?: return
        val numRecordDeleted = tabDataStore.deleteStatusRecord(tabAccountIdWIN, tabKey, id, rowType)
        logger.ddWithElapsedTime("deleted [$tabKey] [${numRecordDeleted}records] elapsed[{elapsed}ms]", starTime)
    }

    fun saveToDatabaseForReplaceActionWithRowType(jsonMap: Map<String, String>, rowType: RowType) {
        val starTime = System.currentTimeMillis()
        // Each map key is saved as the status id, with its JSON value, under the given row type.
        for (entry in jsonMap) {
            rawDataRepository.saveStatusJson(entry.key, entry.value, rowType)
        }
        logger.ddWithElapsedTime("raw_data saved [${paneInfo.tabKey}] elapsed[{elapsed}ms]", starTime)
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

    fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean?) {
        viewModelScope.launch {
            _swipeRefreshLayoutRefreshing.emit(refreshing)
        }
    }

    /**
     * Carries string resource ids for the page to show as a snackbar or toast.
     */
    private val _snackbarOrToastByStringId = MutableSharedFlow<Int>()
    val snackbarOrToastByStringId = _snackbarOrToastByStringId.asSharedFlow()
    fun showSnackbarOrToast(stringId: Int) {
        viewModelScope.launch {
            emitWithLogging(_snackbarOrToastByStringId, stringId)
        }
    }

    /**
     * Carries the message text paired with the useLauncherIcon flag.
     */
    private val _snackbarOrToastByString = MutableSharedFlow<Pair<String, Boolean>>()
    val snackbarOrToastByString = _snackbarOrToastByString.asSharedFlow()
    fun showSnackbarOrToast(message: String, useLauncherIcon: Boolean = false) {
        viewModelScope.launch {
            emitWithLogging(_snackbarOrToastByString, Pair(message, useLauncherIcon))
        }
    }

    fun startDeletableTabRecordsChecker(lastItemDataId: String?) {
        val startTime = System.currentTimeMillis()
        val tabKey = paneInfo.tabKey
        // Runs the check without waiting for it. The elapsed time logged below covers only the
        // launch, not the check itself.
        viewModelScope.launch { // non-blocking
            DeletableTabRecordsChecker(this@PagerFragmentViewModelImpl, tabKey, lastItemDataId).startAsync()
        }
        logger.ddWithElapsedTime("done [$tabKey] elapsed[{elapsed}ms]", startTime)
    }

    /**
     * Sets the toolbar loading flag while the block runs and clears it whether the block returns
     * or throws, then returns the result or rethrows.
     */
    suspend fun <T> toolbarLoading(l: suspend () -> T): T {
        try {
            _toolbarLoadingFlow.emit(true)
            val result = l.invoke()
            _toolbarLoadingFlow.emit(false)
            return result
        } catch (e: Throwable) {
            _toolbarLoadingFlow.emit(false)
            throw e
        }
    }

    fun updateNewPostNotification(
        firstVisiblePosition: Int,
        statusList: List<ListData>,
        isRefreshing: Boolean,
        context: Context,
    ) {
        // The notification is updated when the list is at the top. When it is not refreshing and
        // every row above the first visible one is muted, it is treated as being at the top. For
        // example, with firstVisiblePosition 3 and rows 0 to 2 all muted, the notification is
        // updated. While refreshing, it is not.
        if (firstVisiblePosition == 0) {
            // 一番上にスクロールしたので通知更新
            logger.dd("先頭までスクロールした")
        } else if (!isRefreshing) {
            if (statusList.isEmpty()) {
                logger.dd("先頭までスクロールしていないが statusList が空なので通知の更新不要")
                return
            }
            // リフレッシュ中でない場合は、一番上がすべてミュートなら通知更新する
            val muteChecker =
                serviceFunctionProvider.getListDataMuteChecker(logger, tabServiceType, tabAccountIdWIN)
            // Walks upward from the row just above the first visible one. The first unmuted row
            // ends the check without an update.
            for (i in firstVisiblePosition - 1 downTo 0) {
                if (!muteChecker.isMuteLine(statusList[i])) {
                    // ミュートされていないので通知更新しない
                    return
                }
            }
            // 全部ミュートの場合は、表示されているものの先頭は確実に通知済として良い
            logger.dd("先頭が全てミュートなので先頭までスクロールしたとみなし通知を更新する")
        } else {
            // リフレッシュ中のときは通知更新しない
            return
        }
        // Resolves the account, falling back to the main account. Tabs without a tabKey are
        // skipped. The tab id is only looked up, not created as tabIdOrCreate does, and the
        // notification is updated only when an id is found.
        viewModelScope.launch {
            val mainAccountIdWIN = accountProvider.getMainAccountIdWIN()
            val accountIdWIN = paneInfo.accountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
            val tabKey = paneInfo.tabKey
            if (tabKey == null) {
                logger.dd("一番上までスクロールした: タブキーなしは通知対象のタブになり得ないので除外")
                return@launch
            }
            val tabId = tabDataStore.getTabId(accountIdWIN, tabKey)
            logger.dd("一番上までスクロールした: TabKey[${tabKey}], tabId[${tabId}]")
            if (tabId != null) {
                val notificationDelegate = NotificationDelegate(logger, context)
                notificationDelegate.updateNewTweetNotification(accountIdWIN, tabId)
            }
        }
    }

}
