/*
 * Holds one pager tab's state and turns calls made from anywhere into events that the tab's
 * fragment collects. onCreate must run first: it restores the pane description from the
 * saved-state handle or the argument bundle, and the lazy members (logger, paneType,
 * tabAccountIdWIN, tabIdOrCreate) read it on first use and then keep that value. Most requests
 * launch in viewModelScope and emit into shared or state flows. The fragment collects them through
 * doPagerFragmentImplCreatedFlows while its view exists and doPagerFragmentImplResumedFlows while
 * it is on screen. An emission into one of these shared flows while nothing collects it is not
 * kept, because they have no replay.
 */
package com.fennoria.pf_core

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.FennoRiaInterface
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
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.PagerFragmentViewModel
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_api.SharedRateLimit
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SingleLiveEvent
import com.fennoria.shared_core.usecase.NotificationDelegate
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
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
import java.util.concurrent.atomic.AtomicInteger

/**
 * PagerFragment の ViewModel
 */
class PagerFragmentViewModelImpl(application: Application, handle: SavedStateHandle) : AndroidViewModel(application), PagerFragmentViewModel, KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    val accountRepository: AccountRepository by inject()
    val accountProvider: AccountProvider by inject()
    /**
     * Koin resolves these on first use with the logger as a parameter, so using any of them before
     * onCreate fixes the logger's prefix at position -1 and title "?".
     */
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val serviceFunctionProvider: ServiceFunctionProvider by inject { parametersOf(logger) }
    val eventBus: EventBus by inject()

    /**
     * The prefix is built once, on first access, from the position and title that onCreate sets.
     */
    override val logger: MyLogger by lazy { MyLogger("[" + positionInViewPager + ":" + paneTitle + "]: ") }
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var paneInfo: PaneInfo
        private set

    /**
     * Backed by the saved-state handle under "paneInfoJson", so the pane description survives
     * recreation and is preferred over the fragment arguments.
     */
    private val paneInfoJson: MutableLiveData<String?> = handle.getLiveData("paneInfoJson")
    val paneType: PaneType by lazy { paneInfo.type }

    /**
     * Stays -1 until onCreate, so isCurrentFragment matches no real page index before then.
     */
    private var positionInViewPager = -1

    private var paneTitle = "?"

    /**
     * Null when the pane has no tab key; otherwise the store finds or creates the id for this
     * account and key, once per ViewModel.
     */
    val tabIdOrCreate: TabId? by lazy {
        paneInfo.tabKey?.let { tabDataStore.getTabIdOrCreate(tabAccountIdWIN, it) }
    }

    /**
     * A pane without its own account falls back to the main account.
     */
    override val tabAccountIdWIN: AccountIdWIN by lazy {
        paneInfo.accountIdWIN.orMainAccountIdWIN()
    }
    /**
     * Running flag of the tab's current job, changed through setCurrentJobRunning and
     * clearCurrentJobInfo and read by isCurrentJobRunning.
     */
    private val mCurrentJobInfo = CurrentJobInfo()
    /**
     * The Twitter delegate is kept nullable because lastRateLimit and
     * lastRequestElapsedTimeWithIn5sec read it with ?.; the other three services use the non-null
     * assertion.
     */
    private val lastTwitterRequestDelegateOrNull by lazy { serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Twitter) }
    val lastTwitterRequestDelegate by lazy { lastTwitterRequestDelegateOrNull!! }
    val lastMastodonRequestDelegate by lazy { serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Mastodon)!! }
    val lastMisskeyRequestDelegate by lazy { serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Misskey)!! }
    val lastBlueskyRequestDelegate by lazy { serviceFunctionProvider.getServiceLastRequestDelegate(ServiceType.Bluesky)!! }
    private val savedStateHandle = handle
    /**
     * 0 when nothing was saved, which makes elapsedSecSinceLastLoaded equal the seconds since the
     * epoch, so the first auto-reload check passes the interval test.
     */
    var mLastLoadedTime = handle.get<Long>("LastLoadedTime") ?: 0L
    /**
     * Held only in memory, so after recreation the 60-second guard in checkLastAutoLoadStartTime
     * starts from nothing.
     */
    private var mLastAutoLoadStartedTime: Long = 0
    var mFragmentAlive = false
    val doForceReloadEvent = SingleLiveEvent<Unit>()

    private val _toolbarLoadingFlow = MutableStateFlow(false)
    /**
     * Number of toolbarLoading blocks still running; the flag below is true while it is above
     * zero.
     */
    private val toolbarLoadingCount = AtomicInteger()
    val toolbarLoadingFlow: StateFlow<Boolean> = _toolbarLoadingFlow.asStateFlow()

    /**
     * Blocks emitted by withActivity and withFragment; this class never runs them, only the
     * fragment's collector does.
     */
    private val _withActivityFlow = MutableSharedFlow<suspend (FennoRiaInterface) -> Unit>()
    val withActivityFlow = _withActivityFlow.asSharedFlow()
    private val _withFragmentFlow = MutableSharedFlow<suspend (PagerFragmentImpl) -> Unit>()
    val withFragmentFlow = _withFragmentFlow.asSharedFlow()
    private val _exceptionOccurred = MutableSharedFlow<Throwable?>()
    val exceptionOccurred: SharedFlow<Throwable?> = _exceptionOccurred
    private val _toastMessageByString = MutableSharedFlow<String>()
    val toastMessageByString: SharedFlow<String> = _toastMessageByString
    private val _toastMessageById = MutableSharedFlow<Int>()
    val toastMessageById: SharedFlow<Int> = _toastMessageById
    /**
     * Null means no refresh state has been requested yet.
     */
    private val _swipeRefreshLayoutRefreshing = MutableStateFlow<Boolean?>(null)
    val swipeRefreshLayoutRefreshing: StateFlow<Boolean?> = _swipeRefreshLayoutRefreshing

    // 進捗状態
    private val _progressMessage = MutableStateFlow<Pair<String?, Boolean>?>(null)
    val progressMessage = _progressMessage.asStateFlow()

    override val scrollUpEvent = SingleLiveEvent<Unit>()
    override val scrollDownEvent = SingleLiveEvent<Unit>()
    override val scrollToTopOrReloadEvent = SingleLiveEvent<Unit>()
    val scrollToTopEvent = MutableSharedFlow<Unit>()
    val scrollToBottomEvent = MutableSharedFlow<Unit>()

    private val _snackbarOrToastByStringId = MutableSharedFlow<Int>()
    val snackbarOrToastByStringId = _snackbarOrToastByStringId.asSharedFlow()
    private val _snackbarOrToastByString = MutableSharedFlow<Pair<String, Boolean>>()
    val snackbarOrToastByString = _snackbarOrToastByString.asSharedFlow()

    /**
     * Writes the current paneInfo back into saved state so a recreated ViewModel restores the
     * changed description.
     */
    override fun recreatePaneInfoJson() {
        paneInfoJson.value = paneInfo.toJsonText()
        logger.dd { "更新されたpaneInfoJson[" + paneInfoJson.value + "]" }
    }

    /**
     * Logs the calling method and the value, then emits; with no buffer, emit waits until every
     * current collector has taken the value.
     */
    private suspend fun <T> emitWithLogging(flow: MutableSharedFlow<T>, value: T) {
        logger.d(MyLog.getCallerMethodName() + " : emit[" + value + "]")
        flow.emit(value)
    }

    /**
     * A time of 0 means "now"; any other value is stored as given, both in memory and in saved
     * state.
     */
    override fun setLastLoadedTime(_time: Long) {
        val time = when {
            _time != 0L -> _time
            else -> System.currentTimeMillis()
        }
        mLastLoadedTime = time
        savedStateHandle["LastLoadedTime"] = time
        logger.d(MyLog.getCallerMethodName() + ": LastLoadedTime updated[$mLastLoadedTime], elapsed[${elapsedSecSinceLastLoaded}sec]")
    }

    /**
     * Whole seconds, truncated: 59,999 ms since the last load gives 59.
     */
    val elapsedSecSinceLastLoaded: Long
        get() {
            return (System.currentTimeMillis() - mLastLoadedTime) / 1000
        }

    /**
     * Returns true, and stamps the auto-load start, only if auto reload is enabled, the interval
     * has passed since the last load, and no auto load started in the last 60 seconds. Example:
     * with an interval of 300 and a last load 400 s ago, a previous start 30 s ago gives false,
     * while one 90 s ago gives true.
     */
    fun checkLastAutoLoadStartTime(): Boolean {
        val now = System.currentTimeMillis()
        val elapsedSec = elapsedSecSinceLastLoaded
        logger.dd { "経過時間[${elapsedSec}sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]" }

        if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
            logger.dd { "オートリロード無効" }
            return false
        }

        val intervalSec = TPConfig.tabAutoReloadIntervalSec.value.toLong()
        // The lower bound also rejects negative settings.
        if (1L <= intervalSec && intervalSec <= elapsedSec) {
            // 前回のオートリロード開始から一定時間経っていなければキャンセルする
            if (mLastAutoLoadStartedTime != 0L) {
                val sinceLastAutoLoadSec = (now - mLastAutoLoadStartedTime) / 1000
                logger.dd { "前回のオートリロード開始からの経過時間[${sinceLastAutoLoadSec}sec]" }
                if (sinceLastAutoLoadSec < 60L) {
                    logger.dd { "前回のオートリロード開始から経過時間未達なのでオートリロードキャンセル[${sinceLastAutoLoadSec}sec]" }
                    return false
                }
            }
            // The start is stamped only when the reload is allowed, so refused checks do not push
            // the 60-second window forward.
            mLastAutoLoadStartedTime = now
            return true
        }

        logger.dd { "経過時間未達[${elapsedSec}sec]" }
        return false
    }

    fun setCurrentJobRunning() {
        mCurrentJobInfo.setRunning()
    }

    fun clearCurrentJobInfo() {
        logger.dd { "cleared by " + MyLog.getCallerMethodName() }
        mCurrentJobInfo.clear()
    }

    /**
     * Chosen by the tab's service: Taittsuu has no rate limit, and Twitter gives null when it has
     * no delegate.
     */
    override val lastRateLimit: SharedRateLimit?
        get() = when (tabServiceType) {
            ServiceType.Twitter -> lastTwitterRequestDelegateOrNull?.lastRateLimit
            ServiceType.Mastodon -> lastMastodonRequestDelegate.lastRateLimit
            ServiceType.Misskey -> lastMisskeyRequestDelegate.lastRateLimit
            ServiceType.Taittsuu -> null
            ServiceType.Bluesky -> lastBlueskyRequestDelegate.lastRateLimit
        }
    /**
     * Milliseconds since the last Twitter request, given only while under 5000 ms; null otherwise
     * or without a delegate.
     */
    override val lastRequestElapsedTimeWithIn5sec: Long? get() = lastTwitterRequestDelegateOrNull?.run { if (elapsedTimeSinceLastRequest < 5000) getElapsedTimeOfLastRequest() else null }

    fun startDeletableTabRecordsChecker(lastItemDataId: String?) {
        val startTimeMillis = System.currentTimeMillis()
        val tabKey = paneInfo.tabKey
        // The checker runs asynchronously with the tab key read before the launch, so the elapsed
        // time logged below covers only starting it.
        viewModelScope.launch {
            DeletableTabRecordsChecker(this@PagerFragmentViewModelImpl, tabKey, lastItemDataId).startAsync()
        }
        logger.ddWithElapsedTime("done [${tabKey}] elapsed[{elapsed}ms]", startTimeMillis)
    }

    fun saveToDatabaseForDeleteAction(id: String, rowType: RowType) {
        val startTimeMillis = System.currentTimeMillis()
        // Panes without a tab key have no stored records, so nothing is deleted.
        val tabKey = paneInfo.tabKey ?: return
        tabDataStore.deleteStatusRecord(tabAccountIdWIN, tabKey, id, rowType)
        logger.ddWithElapsedTime("deleted [${tabKey}] [${Unit}records] elapsed[{elapsed}ms]", startTimeMillis)
    }

    /**
     * Shows the "already running" toast and returns true while a job runs, so the caller can stop
     * before starting another.
     */
    fun showToastIfCurrentJobRunning(): Boolean {
        if (isCurrentJobRunning()) {
            logger.ww(MyLog.getCallerMethodName() + ": current job is running")
            showToast(com.fennoria.public_resource.R.string.already_task_running)
            return true
        }
        return false
    }

    fun showCurrentJobRunningToast() {
        logger.ww(MyLog.getCallerMethodName() + ": current job is running")
        showToast(com.fennoria.public_resource.R.string.already_task_running)
    }

    override fun isCurrentJobRunning(): Boolean {
        return mCurrentJobInfo.isRunning
    }

    fun onCreate(args: Bundle) {
        // ViewModel の再生成時 SavedStateHandle で値を保持する
        if (paneInfoJson.value == null) {
            // The first creation requires "paneInfoJson" in the arguments, or the assertion
            // throws; after recreation the saved value is used instead.
            paneInfoJson.value = args.getString("paneInfoJson")!!
        }
        paneInfo = PaneInfoImpl.fromJson(paneInfoJson.value!!)

        // The position is read from the arguments on every call, not from saved state.
        positionInViewPager = args.getInt("position")
        paneTitle = paneInfo.getDefaultPageTitleWithSubAccount(context)
    }

    fun saveToDatabaseForReplaceActionWithRowType(jsonMap: Map<String, String>, rowType: RowType) {
        val startTimeMillis = System.currentTimeMillis()
        // Each entry maps an id to its raw JSON, and all of them are saved under the same row
        // type.
        jsonMap.forEach {
            rawDataRepository.saveStatusJson(it.key, it.value, rowType)
        }
        logger.ddWithElapsedTime("raw_data saved [${paneInfo.tabKey}] elapsed[{elapsed}ms]", startTimeMillis)
    }

    /**
     * サブアカとメインアカの状態を結合した TP 内部でのアカウント名を取得する
     */
    override val tabAccountScreenNameWIN: ScreenNameWIN? get() {
        return tabAccount?.screenNameWIN
    }

    override val tabAccount: TPAccount? get() {
        // Looked up on every read with no caching; null when the repository has no account for
        // this id.
        return accountRepository.getAccountByAccountId(tabAccountIdWIN)
    }

    fun createIconAlertDialog(block: (IconAlertDialogBuilder) -> Unit) {
        // The builder is made from the activity only when the fragment's collector runs the block,
        // so nothing happens if no collector is active.
        withActivity { activity ->
            block(activity.createIconAlertDialogBuilderFromIconProvider())
        }
    }

    fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction, f: PagerFragmentImpl): Boolean {
        return when (buttonFunction) {
            // A long press on reload cancels a running job, or else asks for a full reload through
            // doForceReloadEvent; true marks the press as handled, and every other button returns
            // false.
            BottomToolbarFunction.RELOAD -> {
                if (isCurrentJobRunning()) {
                    f.doCancelTask()
                } else {
                    logger.d("▼onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
                    doForceReloadEvent.call()
                }
                true
            }
            else -> false
        }
    }

    override val tabAccountInstanceName: InstanceName get() {
        // Falls back from the pane's instance to the main account's, then to Twitter.
        return paneInfo.tabAccountInstanceName
            ?: accountProvider.mainAccountInstanceName
            ?: InstanceName.twitter
    }

    override val isMastodonVirtualAccount: Boolean
        get() = paneInfo.isMastodonVirtualAccount

    fun isPinnedSearchTab(mainActivityViewModel: MainActivityViewModelImpl): Boolean {
        // A pinned search needs the home or filtered home view, a search pane of Twitter, Mastodon
        // or Misskey, and a saved search name.
        return mainActivityViewModel.isHomeOrFilteredHome &&
                (paneType == PaneType.TW_SEARCH || paneType == PaneType.MST_SEARCH || paneType == PaneType.MKY_SEARCH) &&
                paneInfo.param.searchName != null
    }

    override val tabServiceType: ServiceType get() {
        return paneType.serviceType
    }

    override fun firebaseAnalyticsSelectItem(path: String) {
        firebaseAnalytics.selectItem(path)
    }

    fun scrollToTop() {
        viewModelScope.launch {
            emitWithLogging(scrollToTopEvent, Unit)
        }
    }

    fun scrollToBottom() {
        viewModelScope.launch {
            emitWithLogging(scrollToBottomEvent, Unit)
        }
    }

    /**
     * The application context, which outlives the fragment and so can be held by the ViewModel.
     */
    val context: Context
        get() = getApplication<Application>().applicationContext

    fun withActivity(block: suspend (FennoRiaInterface) -> Unit) {
        // The emit happens in a launched coroutine so callers need not suspend; a block emitted
        // while no fragment collects is dropped.
        viewModelScope.launch {
            _withActivityFlow.emit(block)
        }
    }

    fun withFragment(block: suspend (PagerFragmentImpl) -> Unit) {
        viewModelScope.launch {
            _withFragmentFlow.emit(block)
        }
    }

    fun showSnackbarOrToast(stringId: Int) {
        viewModelScope.launch {
            emitWithLogging(_snackbarOrToastByStringId, stringId)
        }
    }

    fun showSnackbarOrToast(message: String, useLauncherIcon: Boolean = false) {
        viewModelScope.launch {
            emitWithLogging(_snackbarOrToastByString, Pair(message, useLauncherIcon))
        }
    }

    fun showToast(messageId: Int) {
        viewModelScope.launch {
            _toastMessageById.emit(messageId)
        }
    }

    fun showToast(message: String) {
        viewModelScope.launch {
            _toastMessageByString.emit(message)
        }
    }

    /**
     * Null is emitted as well, so collectors of exceptionOccurred must accept a null throwable.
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

    /**
     * Launched rather than suspending, so the caller can set it from non-suspending code.
     */
    private fun setProgressMessage(message: String?, indeterminate: Boolean = false) {
        viewModelScope.launch {
            _progressMessage.emit(Pair(message, indeterminate))
        }
    }

    /**
     * 進捗表示付きONコマンド
     */
    suspend fun <T> progressDialog(labelMessage: String,
                                   indeterminate: Boolean = true,
                                   labelMessageNotOnIndeterminateMode: Boolean = true,
                                   foreground: suspend ((String) -> Unit) -> T): T {
        // The initial label appears only in indeterminate mode; foreground gets a callback to
        // replace the message, and every message carries labelMessageNotOnIndeterminateMode as its
        // flag. The finally block hides the dialog even if foreground throws or is cancelled.
        try {
            if (indeterminate) {
                setProgressMessage(labelMessage, labelMessageNotOnIndeterminateMode)
            }
            return foreground { newMessage ->
                setProgressMessage(newMessage, labelMessageNotOnIndeterminateMode)
            }
        } finally {
            setProgressMessage(null) // 非表示化指示
        }
    }

    /**
     * Blocks that overlap (a notifications tab's first fetch and the post completion started beside
     * it) are counted: the flag, and with it the tab's running job, is cleared only when the last
     * of them ends, so the longer load still finds its job running.
     */
    suspend fun <T> toolbarLoading(block: suspend () -> T): T {
        // Incremented before emitting so overlapping blocks are counted: A starts (1), B starts
        // (2), A ends (1, flag stays true), B ends (0, flag becomes false).
        toolbarLoadingCount.incrementAndGet()
        try {
            _toolbarLoadingFlow.emit(true)
            return block()
        } finally {
            // Decremented in finally, so a failing or cancelled block still releases its count.
            if (toolbarLoadingCount.decrementAndGet() == 0) _toolbarLoadingFlow.emit(false)
        }
    }

    fun updateNewPostNotification(firstVisibleItemPosition: Int, statusList: List<ListData>, isScrollStart: Boolean, context: Context) {
        // Position 0 updates the notification straight away; otherwise a scroll that is just
        // starting or an empty list stops here.
        if (firstVisibleItemPosition == 0) {
            logger.dd { "先頭までスクロールした" }
        } else if (isScrollStart) {
            return
        } else if (statusList.isEmpty()) {
            logger.dd { "先頭までスクロールしていないが statusList が空なので通知の更新不要" }
            return
        } else {
            // 一番上の要素がミュート対象なら先頭までスクロールしたとみなす
            val muteChecker = serviceFunctionProvider.getListDataMuteChecker(logger, tabServiceType, tabAccountIdWIN)
            // Walks from the item just above the first visible one up to index 0; statusList must
            // hold at least firstVisibleItemPosition items. If any of them is not muted, the top
            // has not been reached. Example: first visible 3 and items 0 to 2 all muted, so the
            // tab counts as scrolled to the top.
            for (position in firstVisibleItemPosition - 1 downTo 0) {
                if (!muteChecker.isMuteLine(statusList[position])) {
                    return
                }
            }
            logger.dd { "先頭が全てミュートなので先頭までスクロールしたとみなし通知を更新する" }
        }

        viewModelScope.launch {
            val mainAccountIdWIN = accountProvider.mainAccountIdWIN
            val accountIdWIN = paneInfo.accountIdWIN.orMainAccountIdWIN(mainAccountIdWIN)
            val tabKey = paneInfo.tabKey
            if (tabKey == null) {
                logger.dd { "一番上までスクロールした: タブキーなしは通知対象のタブになり得ないので除外" }
                return@launch
            }

            // Only looks up an existing id without creating one; with no id there is no
            // notification to update.
            val singleTabId = tabDataStore.getTabId(accountIdWIN, tabKey)
            logger.dd { "一番上までスクロールした: TabKey[" + tabKey + "], tabId[" + singleTabId + "]" }
            if (singleTabId != null) {
                val notificationDelegate = NotificationDelegate(logger, context)
                notificationDelegate.updateNewTweetNotification(accountIdWIN, singleTabId)
            }
        }
    }

    fun updateAllTabs() {
        viewModelScope.launch {
            // The event bus sends the request so that all tabs, not only this one, receive it.
            eventBus.sendUpdateAllTabsEvent()
        }
    }

    fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean?) {
        viewModelScope.launch {
            _swipeRefreshLayoutRefreshing.emit(refreshing)
        }
    }

    override fun isFragmentAlive(): Boolean {
        return mFragmentAlive
    }

    suspend fun delayForInitialDBLoad(mainActivityViewModel: MainActivityViewModelImpl) {
        val className = MyLog.getCallerClassName()
        val isCurrentTab = isCurrentFragment(mainActivityViewModel.currentTab)
        val message = "タブ切替遅延: [$className][${paneInfo.getDefaultPageTitleWithSubAccount(context)}]"
        // The tab on screen loads at once; other tabs wait so the visible tab's initial load goes
        // first.
        if (isCurrentTab) {
            logger.d("$message no delay")
        } else {
            logger.d("$message 遅延開始")
            val fastTabChanging = mainActivityViewModel.isFastTabChanging
            // While tabs change quickly the wait is up to 3 polls of 400 ms (1200 ms); otherwise
            // up to 5 polls of 200 ms (1000 ms).
            val maxDelayTime = if (fastTabChanging) 3 else 5
            val delayTime = if (fastTabChanging) 400 else 200
            val startedAt = System.currentTimeMillis()
            try {
                for (delayCount in 0 until maxDelayTime) {
                    delay(delayTime.toLong())
                    // 待ち時間チェック
                    val elapsed = System.currentTimeMillis() - startedAt
                    // Example: in fast mode, if the third 400-ms delay ends 1210 ms after the
                    // start, 1210 > 1200 ends the wait; if not, the loop ends anyway after three
                    // polls.
                    if (elapsed > maxDelayTime * delayTime) {
                        logger.d("$message delay end (${elapsed}ms)")
                        return
                    }
                    // 自分が選択されたらすぐに完了する
                    if (isCurrentFragment(mainActivityViewModel.currentTab)) {
                        logger.d("$message delay cancel![$delayCount/$maxDelayTime]")
                        return
                    }
                }
            } catch (e: CancellationException) {
                logger.d("$message cancel, may be fragment dead")
                // Rethrown after logging so cancellation still reaches the caller's coroutine.
                throw e
            }
            // タイムアウト
            logger.d("$message delay end")
        }
    }

    /**
     * The flows a pager fragment collects while it exists (started from onViewCreated, for the
     * CREATED state): the blocks to run with the activity or the fragment, errors, the swipe
     * refresh state, the progress dialog and the running job (the toolbar's loading state).
     * Suspends until the collection is cancelled.
     */
    suspend fun doPagerFragmentImplCreatedFlows(f: PagerFragmentImpl) {
        // coroutineScope returns only after all child collectors finish; the state flow collector
        // never completes, so this suspends until cancelled.
        coroutineScope {
            f.collectPagerFragmentFlows(this)
            launch {
                toolbarLoadingFlow.collect(ToolbarLoadingCollector(f))
            }
        }
    }

    /**
     * The toasts, which only the tab on screen (RESUMED) shows. Snackbars and scrolling are the
     * timeline's (SharedTimelineFragmentViewModel.setVideModelEvents).
     */
    suspend fun doPagerFragmentImplResumedFlows(f: PagerFragmentImpl) {
        coroutineScope {
            launch {
                // Each toast uses the fragment's context at the moment it is shown.
                toastMessageByString.collect { Toast.makeText(f.requireContext(), it, Toast.LENGTH_SHORT).show() }
            }
            launch {
                toastMessageById.collect { Toast.makeText(f.requireContext(), it, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    fun isCurrentFragment(index: Int): Boolean {
        // The index is compared with the position read from the fragment arguments in onCreate.
        return positionInViewPager == index
    }
}
