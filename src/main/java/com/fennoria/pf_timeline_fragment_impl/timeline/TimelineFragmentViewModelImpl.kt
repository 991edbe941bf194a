/*
 * Holds the per-tab state behind a timeline pane: the list items it shares with
 * SharedTimelineFragmentViewModel, the saved scroll position, display-mode flags, translation
 * caches and Misskey emoji data. onCreate must run first, because most members read
 * pagerFragmentViewModel or sharedTimelineFragmentViewModel, and both are lateinit. Tab activation
 * enters through tabChangedLogic, which either retries, starts the initial DB load or falls
 * through to doAutoReloadIfPassedIntervalSec. That method checks pane type, load state, visibility
 * and elapsed time, and then reserveAutoReload calls the fragment's doReload after a short delay.
 * List changes reach the UI through SingleLiveEvent fields, carrying either the whole list, one
 * index or an index list, and edits are persisted by writing raw JSON or by deleting tab records
 * through the injected repositories.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.NotificationData
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TranslatedText
import com.fennoria.emoji_api.MisskeyEmojiImageSizeRepository
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.usecase.DeletableTabRecordsChecker
import com.fennoria.pf_timeline_fragment_impl.usecase.FirstRTOnlyModeDelegate
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate
import com.fennoria.shared_core.MisskeyIdConverter
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import com.fennoria.shared_core.repository.MkyEmojisRepository
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.entity.Emoji
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

/**
 * AndroidViewModel supplies the application context, and KoinComponent lets the repositories below
 * be resolved with inject. The SavedStateHandle backs the LiveData fields that have to survive
 * process recreation.
 */
class TimelineFragmentViewModelImpl(application: Application, handle: SavedStateHandle) :
    AndroidViewModel(application),
    TimelineFragmentViewModel, KoinComponent {
    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Koin's inject resolves lazily on first use, and these two repositories are built with this
     * tab's logger, which reads pagerFragmentViewModel, so they must not be used before onCreate.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val misskeyEmojiImageSizeRepository: MisskeyEmojiImageSizeRepository by inject()

    /**
     * Toggled by toggleMediaOnlyMode; it also decides whether TW_USER_TWEET panes take part in
     * auto reload.
     */
    override var mMediaOnlyMode = false
    /**
     * Epoch milliseconds of the last reserved auto reload; 0 means none yet and skips the
     * 60-second guard.
     */
    private var mLastAutoLoadStartedTime: Long = 0

    /**
     * Assigned only in onCreate, and read by nearly every other member.
     */
    override lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    lateinit var sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel
        private set

    /**
     * Lazy so that it is read only after onCreate has set pagerFragmentViewModel.
     */
    val logger: MyLogger by lazy {
        pagerFragmentViewModel.logger
    }

    /**
     * Stays null until the server emoji load finishes, and a null value is what lets
     * launchMisskeyServerEmojisLoaderIfNeed start a load.
     */
    override var misskeyCachedEmojiMap: Map<String, Emoji>? = null

    /**
     * Backed by the SavedStateHandle, so the value is restored under the same key after
     * recreation.
     */
    var disableRetweets: MutableLiveData<Boolean> = handle.getLiveData("disableRetweets")
    /**
     * Lazy so the delegate receives a fully constructed instance of this class.
     */
    private val firstRTOnlyModeDelegate: FirstRTOnlyModeDelegate by lazy {
        FirstRTOnlyModeDelegate(this)
    }

    /**
     * Together with the next field, this keeps the scroll anchor (data id and Y offset) in saved
     * state; setLastRecyclerViewPos writes both.
     */
    private val mLastRecyclerViewDataIdLD: MutableLiveData<String> = handle.getLiveData("LastRecyclerViewDataId")
    private val mLastRecyclerViewYLD: MutableLiveData<Int> = handle.getLiveData("LastRecyclerViewY")
    /**
     * -1 means no unread position has been recorded.
     */
    var mLastUnreadItemIndex = -1

    /**
     * Fires listDataChanged without an index, so observers treat it as a whole-list change, and
     * stamps mLastScrolledOrTabActivatedTime; the indexed overload below does not update that
     * time.
     */
    override fun notifyListDataChanged() {
        MyLog.dd("do notify from ${MyLog.callerMethodName}")
        listDataChanged.call()
        mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
    }

    // インデックス指定で通知
    override fun notifyListDataChanged(index: Int) {
        MyLog.dd("do notify [$index] from ${MyLog.callerMethodName}")
        // LiveData.setValue must run on the main thread, which is why the background loaders
        // switch to Dispatchers.Main before calling notifyListDataChanged.
        listDataChanged.value = index
    }

    val dbLoadState: DBLoadState by lazy { DBLoadState(pagerFragmentViewModel.logger) }

    /**
     * These translation caches, one per engine and keyed by a Long id, are created on first
     * access.
     */
    override val translatedTextByMLKitMap: HashMap<Long, TranslatedText> by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByGoogleCloudMap: HashMap<Long, TranslatedText> by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByDeepLMap: HashMap<Long, TranslatedText> by lazy { HashMap<Long, TranslatedText>() }

    /**
     * Panes outside this list, TW_DM_EVENT_THREAD_LIST among them, never pass this check; the
     * forced DM reload in tabChangedLogic calls reserveAutoReload directly and so bypasses it.
     */
    private val isAutoReloadSupportedType: Boolean
        get() = when (pagerFragmentViewModel.paneType) {
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_REPLY,
            PaneType.TW_LIST,
            PaneType.TW_SEARCH,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.MST_SEARCH,
            PaneType.MKY_SEARCH,
            PaneType.MST_HOME_TIMELINE,
            PaneType.MKY_HOME_TIMELINE,
            PaneType.MKY_REPLY,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_GLOBAL_TIMELINE,
            PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_USER_PINNED_NOTES,
            PaneType.MKY_LIST,
            PaneType.MKY_CHANNEL,
            PaneType.MKY_ANTENNA,
            PaneType.MKY_CLIP,
            PaneType.MKY_EMOJI_REACTIONS,
            PaneType.MKY_FAVORITE,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_USER_PINNED_TOOTS,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_NOTIFICATIONS,
            PaneType.MKY_NOTIFICATIONS,
            PaneType.MST_DM_THREAD_LIST,
            PaneType.MST_REPLY,
            PaneType.MST_BOOKMARK,
            PaneType.MST_FAVORITE -> true
            // A user timeline in media-only mode is excluded from auto reload.
            PaneType.TW_USER_TWEET -> !mMediaOnlyMode
            else -> false
        }

    /**
     * The load runs on Dispatchers.Default, and the redraw is posted on Main once the map is
     * stored, so emoji in items that are already shown get rendered.
     */
    private fun launchMisskeyServerEmojisLoaderIfNeed() {
        // サーバーからの絵文字ロード
        if (misskeyCachedEmojiMap != null) {
            logger.dd("絵文字ロード済み[${misskeyCachedEmojiMap?.size}]")
            return
        }
        viewModelScope.launch(Dispatchers.Default) {
            misskeyCachedEmojiMap = MkyEmojisRepository(logger, pagerFragmentViewModel.tabAccountInstanceName)
                .loadEmojisAsMap()
            withContext(Dispatchers.Main) {
                notifyListDataChanged()
            }
        }
    }

    /**
     * Unlike the server emoji loader, this runs on every call; it redraws only when loadAsync
     * returns true.
     */
    private fun launchMisskeyEmojiSizesLoaderIfNeed() {
        // Misskeyの絵文字サイズロード
        viewModelScope.launch(Dispatchers.Default) {
            if (misskeyEmojiImageSizeRepository.loadAsync()) {
                withContext(Dispatchers.Main) {
                    notifyListDataChanged()
                }
            }
        }
    }

    fun launchMisskeyServerEmojisAndSizesLoaderIfNeed() {
        launchMisskeyServerEmojisLoaderIfNeed()
        launchMisskeyEmojiSizesLoaderIfNeed()
    }

    // 自動リロード予約
    private fun reserveAutoReload(f: PagerFragmentImpl) {
        viewModelScope.launch {
            delay(300)

            if (pagerFragmentViewModel.isCurrentJobRunning()) {
                logger.dd("通信中なのでキャンセル")
                return@launch
            }

            val fennoRia = f.fennoRiaActivity
            if (fennoRia == null) {
                logger.dd("TP is null")
                return@launch
            }

            // 表示中のフラグメントであることのチェック
            if (f.isCurrentFragment && !fennoRia.viewModel.isViewPagerDragging) {
                logger.dd("▼リロード開始")
                f.doReload()

                // After a reload of the DM thread list, the forced-reload flag is cleared and a
                // false new-message state is emitted, so the next tab activation does not force
                // another reload.
                val notificationData = NotificationData.of(f.accountProvider.mainAccountIdWIN, logger)
                if (f.paneType == PaneType.TW_DM_EVENT_THREAD_LIST &&
                    notificationData.forceReloadDMAfterNextDBLoad
                ) {
                    // DM未読通知フラグクリア
                    notificationData.forceReloadDMAfterNextDBLoad = false
                    f.eventBus.emitNewMessageState(false)
                }
            } else {
                logger.dd("タブ移動済みなのでリロードキャンセル[${f.mainActivityViewModel.currentTab}][${fennoRia.viewModel.isViewPagerDragging}]")
            }
        }
    }

    // 自動リロード実行（設定時間以上経過していたら実行）
    fun doAutoReloadIfPassedIntervalSec(f: PagerFragmentImpl) {
        logger.dd("start")

        // 検索・Like・リスト・リプライもOK
        if (!isAutoReloadSupportedType) {
            logger.dd("オートリロード対象外[${f.paneType}]")
            return
        }

        // DBロード中はオートリロードしない
        if (dbLoadState.isRunningOrPreparing()) {
            logger.dd("DBLoad中なのでオートリロードキャンセル(1), dbLoadState[$dbLoadState]")
            return
        }
        if (f.mSwipeRefreshLayout == null) {
            logger.dd("ListView構築前なのでオートリロードキャンセル(1)")
            return
        }

        // 先頭の非ミュート項目が見えているときにだけリロードする
        if (!f.mRecyclerViewPresenter.isFirstNonMutedItemVisible(statusListSize)) {
            logger.dd("先頭の非ミュート項目が表示されていないのでオートリロードキャンセル")
            return
        }

        // 前回ロードから設定時間以上経過していたらリロードする
        val now = System.currentTimeMillis()
        val elapsedTimeSec = pagerFragmentViewModel.elapsedSecSinceLastLoaded
        logger.dd("経過時間[${elapsedTimeSec}sec]" +
                " 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")

        // 設定値が0ならオートリロード無効
        if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
            logger.dd("オートリロード無効")
            return
        }

        // The check passes when the interval is at least 1 and no larger than the elapsed time;
        // with an interval of 300, an elapsed 450 s reloads and an elapsed 120 s does not.
        if (TPConfig.tabAutoReloadIntervalSec.value.toLong() in 1..elapsedTimeSec) {
            // 短時間ループ対策
            if (mLastAutoLoadStartedTime != 0L) {
                val passedTimeSec = (now - mLastAutoLoadStartedTime) / 1000
                logger.dd("前回のオートリロード開始からの経過時間[${passedTimeSec}sec]")
                if (passedTimeSec < 60L) {
                    logger.dd("前回のオートリロード開始から経過時間未達なのでオートリロードキャンセル[${passedTimeSec}sec]")
                    return
                }
            }
            // The time is stamped before the delayed reservation, so the 60-second window counts
            // from here even if reserveAutoReload later cancels.
            mLastAutoLoadStartedTime = now

            logger.dd("オートリロード予約")
            reserveAutoReload(f)
        } else {
            logger.dd("経過時間未達[${elapsedTimeSec}sec]")
        }
    }

    /**
     * This list and the id set are the shared view model's own collections, so removals made here
     * are seen by every user of that view model.
     */
    val mStatusList: LinkedList<ListData> get() = sharedTimelineFragmentViewModel.mStatusList
    val mLoadedIdSet: HashSet<String> get() = sharedTimelineFragmentViewModel.mLoadedIdSet
    override val statusListSize: Int get() = mStatusList.size
    /**
     * Returns null for any index outside the list instead of throwing.
     */
    override fun getStatusList(i: Int) = if (i in 0 until statusListSize) mStatusList[i] else null

    /**
     * Null when no anchor has been saved; otherwise the stored string is wrapped in a DataId.
     */
    val mLastRecyclerViewDataId: DataId?
        get() = mLastRecyclerViewDataIdLD.value?.let { DataId(it) }

    /**
     * Defaults to 0 when no offset has been saved.
     */
    val mLastRecyclerViewY: Int
        get() = mLastRecyclerViewYLD.value ?: 0

    fun setLastRecyclerViewPos(dataId: String, y: Int) {
        mLastRecyclerViewDataIdLD.value = dataId
        mLastRecyclerViewYLD.value = y
    }

    // 次の位置の項目が指定タイプかどうか
    fun isNextPositionStatus(nextToLocalPosition: Int, statusType: ListData.Type): Boolean {
        if (statusListSize >= nextToLocalPosition + 2) {
            // ２項目以上あるなら次の項目を見る（存在しなければ false）
            val next = getStatusList(nextToLocalPosition + 1)
            if (next?.type == statusType) {
                return true
            }
        }
        return false
    }

    // 末尾3件のうち最後の有効な項目のIDを返す（Misskeyの場合はlong型に変換したID）
    val lastItemLongDataId: String?
        get() {
            // Only the last three items are examined; items whose id is "-1" or whose type is
            // PAGER are skipped, and the first other item from the end supplies the id.
            var reloadLastStatusDataId: String? = null
            val lastIndex: Int
            val oldStatusListCount = mStatusList.size
            lastIndex = oldStatusListCount - 1
            // With 10 items the loop goes 9 downTo 7; with 2 items it goes 1 downTo -1 and stops
            // at -1; an empty list starts at -1 and yields null.
            for (i in lastIndex downTo oldStatusListCount - 3 + 1 - 1) {
                // リスト内のインデックスを検査する
                if (i < 0) {
                    // 先頭のインデックスを下回ったので無視
                    break
                }

                // 最終項目の取得開始
                val statusData = mStatusList[i]

                // 最終項目のStatusIdを取得
                val statusId = statusData.id
                if (statusId != "-1") {
                    if (statusData.type == ListData.Type.PAGER) {
                        continue
                    }
                    // 取得完了した場合
                    reloadLastStatusDataId = statusId

                    // Misskeyのidを変換する
                    if (pagerFragmentViewModel.paneType.serviceType.isMisskey) {
                        // Misskey ids are turned into a numeric string through MisskeyIdConverter,
                        // so the result is shaped like the other services' ids.
                        reloadLastStatusDataId =
                            MisskeyIdConverter(logger).misskeyIdToLongId(reloadLastStatusDataId).toString()
                    }
                    break
                }
            }
            return reloadLastStatusDataId
        }

    override val debugInfo: String
        get() {
            var result = ""
            result += "StatusList count: $statusListSize\n"
            // Reports the size of the process-wide DBCache status cache, not only this tab's
            // items.
            result += "StatusCache count: ${DBCache.sStatusCache.size()}\n"
            return result
        }

    /**
     * One-line state snapshot for logs, with the time measured from C.sStartedAt.
     */
    val logDumpText: String
        get() = "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms] " +
                "mStatusList[" + statusListSize + "], " +
                "mLastDid[" + mLastRecyclerViewDataId + "], " +
                "dbLoadState[" + dbLoadState + "]"

    val statusListOperator: StatusListOperationDelegate
        get() = sharedTimelineFragmentViewModel.statusListOperator

    // タブ再選択
    fun tabChangedLogic(retryCount: Int, f: TimelineFragment) {
        logger.dd("start: retry($retryCount), mStatusList[$statusListSize], elapsedSecSinceLastLoaded[${pagerFragmentViewModel.elapsedSecSinceLastLoaded}]")

        // 200ms間隔でリトライ
        if (retryCount >= 7) {
            // 規定回数で断念
            logger.dd("リトライ回数超過[$retryCount]")
            return
        }
        // An empty search tab gets focus and, unless the preference is off (it defaults to true),
        // the soft keyboard, instead of a reload.
        if (f.isSearchAndEmptyEdit()) {
            // 検索タブで検索条件未入力なのでキーボードを表示する
            logger.dd("検索文字未入力なのでキーボードを表示する")

            // ソフトキーボードを表示させる
            viewModelScope.launch {
                delay(200)

                logger.dd("requestFocus")

                val searchEdit = f.binding.searchEdit
                searchEdit.requestFocus()
                if (PrefUtil.getSharedPreferences().getBoolean("showSoftKeyboardActivatedPlainSearchTab", true)) {
                    logger.dd("showSoftInput")
                    SoftKeyboardUtil.showSoftKeyboard(f.activity, searchEdit)
                }
            }
            return
        }

        // ネットワーク接続待ち処理
        if (!NetworkUtil.isNetworkAvailable(f.activity)) {
            // 自動リロードかけない
            logger.ii("ネットワーク未接続なのでオートリロードキャンセル")
            return
        }

        // リトライが必要なら遅延して再実行する
        if (f.sharedTimelineFragmentDelegate.isNeedRetry()) {
            viewModelScope.launch {
                delay(200)

                // 自動リトライ
                tabChangedLogic(retryCount + 1, f)
            }
            return
        }
        val paneInfo = pagerFragmentViewModel.paneInfo

        when (f.paneType) {

            // Only pinned search tabs auto reload; temporary search tabs return without a DB load
            // or reload.
            PaneType.TW_SEARCH -> {
                val searchKeyword = paneInfo.param.searchName
                logger.dd("検索用オートリロード [$searchKeyword][$statusListSize]")
                val isPinnedSearchTab = f.isPinnedSearchTab()
                if (isPinnedSearchTab) {
                    logger.dd("検索用オートリロード開始")

                    // 最終読み込みから一定時間経過していればリロード
                    doAutoReloadIfPassedIntervalSec(f)
                } else {
                    // 一時タブ
                    logger.dd("検索用オートリロードしない")
                }
                return
            }

            // A pending forced DM reload is reserved directly; otherwise the DM pane continues to
            // the DB load step like other panes.
            PaneType.TW_DM_EVENT_THREAD_LIST -> {
                val notificationData = NotificationData.of(f.accountProvider.mainAccountIdWIN, logger)
                if (notificationData.forceReloadDMAfterNextDBLoad) {
                    logger.dd("メッセージタブのオートリロード予約(強制)")

                    reserveAutoReload(f)
                    return
                }
                logger.dd("メッセージタブ 強制オートリロードオフ")
            }

            else -> {
            }
        }

        // DBロード未実行の場合はまっさきに読み込む
        var hasRequestedDBLoad = false
        // When the delegate reports that it started the initial DB load, auto reload is skipped so
        // the two loads do not overlap.
        if (f.sharedTimelineFragmentDelegate.startInitialDBLoaderIfNotLoadedYet {
                f.doStartInitialDBLoader()
            }) {
            hasRequestedDBLoad = true
        }
        if (!hasRequestedDBLoad) {
            // 最終読み込みから一定時間経過していればリロードする
            doAutoReloadIfPassedIntervalSec(f)
        }
    }

    override val mShowFirstRTOnlyMode: Boolean
        get() = firstRTOnlyModeDelegate.mShowFirstRTOnlyMode

    override fun toggleFirstRTOnlyMode() {
        firstRTOnlyModeDelegate.toggleFirstRTOnlyMode()
    }

    override fun toggleMediaOnlyMode() {
        // mediaOnlyModeUpdated is fired right away so the UI redraws with the new filter.
        mMediaOnlyMode = !mMediaOnlyMode

        // 即UIに反映
        mediaOnlyModeUpdated.call()
    }

    /**
     * Only items of targetType whose pagerLoading is set are reset, and one indexed notification
     * covers them all; nothing is sent when none matched.
     */
    override fun setAllPagerObjectsNotLoading(targetType: ListData.Type) {
        // ページャーを元に戻す
        val indexes = ArrayList<Int>()
        for (i in mStatusList.indices) {
            val listData = mStatusList[i]
            if (listData.type == targetType) {
                if (listData.pagerLoading) {
                    logger.dd("ページャを元に戻す: index[$i]")
                    listData.pagerLoading = false
                    indexes.add(i)
                }
            }
        }
        if (indexes.isNotEmpty()) {
            notifyListDataChangedWithComplementaryRendering(indexes)
        }
    }

    /**
     * Observers redraw only the listed positions instead of the whole list.
     */
    override fun notifyListDataChangedWithComplementaryRendering(indexes: ArrayList<Int>) {
        // インデックスリストを指定した補完レンダリングを実施
        listUpdatedIndexes.value = indexes
    }

    /**
     * Only STATUS, MST_STATUS and MKY_NOTE items move from Unread to Read; other types and
     * already-read items are left unchanged and are not notified.
     */
    fun setAllStatusRead() {
        val indexes = ArrayList<Int>()
        for (i in mStatusList.indices) {
            val listData = mStatusList[i]
            when (listData.type) {

                ListData.Type.STATUS,
                ListData.Type.MST_STATUS,
                ListData.Type.MKY_NOTE -> {
                    if (listData.readStatus == ListData.ReadStatus.Unread) {
                        // 未読→既読に変更する
                        listData.readStatus = ListData.ReadStatus.Read
                        indexes.add(i)
                    }
                }
                else -> {
                }
            }
        }
        if (indexes.isNotEmpty()) {
            notifyListDataChangedWithComplementaryRendering(indexes)
        }
    }

    /**
     * Must be called before any other member that reads the two view models; first-RT-only mode is
     * loaded only for panes that support it.
     */
    fun onCreate(
            pagerFragmentViewModel: PagerFragmentViewModelImpl,
            sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel
    ) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
        this.sharedTimelineFragmentViewModel = sharedTimelineFragmentViewModel

        // FirstRTOnlyMode
        if (pagerFragmentViewModel.paneType.isFirstRTOnlyModeAvailable) {
            firstRTOnlyModeDelegate.loadFirstRTOnlyMode()
        }
    }

    /**
     * Updated by notifyListDataChanged() without an index.
     */
    var mLastScrolledOrTabActivatedTime: Long = 0
    var mLastTimelineNotifiedToStopAnimationAt: Long = 0
    /**
     * These events are observed by the fragment: reload requests, whole-list or single-index
     * changes, index-list redraws and media-only toggles.
     */
    val reloadEvent = SingleLiveEvent<Unit>()
    val listDataChanged = SingleLiveEvent<Int>()
    val listUpdatedIndexes = SingleLiveEvent<ArrayList<Int>>()
    val mediaOnlyModeUpdated = SingleLiveEvent<Unit>()

    /**
     * Saves nothing when Twitter4J returns no raw JSON for the status; the status id becomes the
     * record key.
     */
    fun saveToDatabaseForReplaceAction(status: Status) {
        val startTime = System.currentTimeMillis()

        // raw_dataを保存
        val statusJSON = TwitterObjectFactory.getRawJSON(status)
        if (statusJSON != null) {
            rawDataRepository.saveStatusJson(status.id.toString(), statusJSON, RowType.STATUS)
        }

        logger.ddWithElapsedTime(
            "raw_data saved [${pagerFragmentViewModel.paneInfo.tabKey}] elapsed[{elapsed}ms]",
            startTime
        )
    }

    /**
     * Each map entry is saved as one raw_data record, with its key as the id and its value as the
     * JSON.
     */
    fun saveToDatabaseForReplaceActionWithRowType(jsonMap: Map<String, String>, rowType: RowType) {
        val startTime = System.currentTimeMillis()

        // raw_dataを保存
        for ((key, value) in jsonMap) {
            rawDataRepository.saveStatusJson(key, value, rowType)
        }

        logger.ddWithElapsedTime(
            "raw_data saved [${pagerFragmentViewModel.paneInfo.tabKey}] elapsed[{elapsed}ms]",
            startTime
        )
    }

    fun saveToDatabaseForDeleteAction(statusId: String, rowType: RowType) {
        val startTime = System.currentTimeMillis()
        // Returns without deleting when no tab id can be obtained.
        val currentTabId = pagerFragmentViewModel.tabIdOrCreate ?: return

        // 削除したステータスのレコードを削除
        val deletedRecords = tabDataStore.deleteStatusRecord(currentTabId, statusId, rowType)

        val paneInfo = pagerFragmentViewModel.paneInfo
        logger.ddWithElapsedTime(
            "deleted [${paneInfo.tabKey}] tabid=[$currentTabId][${deletedRecords}records] elapsed[{elapsed}ms]",
            startTime
        )
    }

    fun saveToDatabaseForDeleteActionWithRowType(id: String, rowType: RowType) {
        val startTime = System.currentTimeMillis()
        // As above, nothing is deleted when tabIdOrCreate gives null.
        val currentTabId = pagerFragmentViewModel.tabIdOrCreate ?: return

        // 削除したステータスのレコードを削除
        var deletedRecords = 0
        deletedRecords += tabDataStore.deleteStatusRecord(currentTabId, id, rowType)

        val paneInfo = pagerFragmentViewModel.paneInfo
        logger.ddWithElapsedTime(
            "deleted [${paneInfo.tabKey}] tabid=[$currentTabId][${deletedRecords}records] elapsed[{elapsed}ms]",
            startTime
        )
    }

    /**
     * The checker runs in viewModelScope, so it stops when the view model is cleared; the logged
     * elapsed time covers only the launch, not the check.
     */
    fun startDeletableTabRecordsChecker() {
        val startTime = System.currentTimeMillis()
        val tabKey = pagerFragmentViewModel.paneInfo.tabKey

        viewModelScope.launch {
            val checker = DeletableTabRecordsChecker(this@TimelineFragmentViewModelImpl, tabKey)
            checker.startAsync()
        }

        logger.ddWithElapsedTime("done [$tabKey] elapsed[{elapsed}ms]", startTime)
    }

    fun deleteStatus(statusId: String, listDataType: ListData.Type) {
        // インデックスを検出
        val removeIndex = mStatusList.indexOfFirst { it.type == listDataType && it.id == statusId }

        // The id leaves mLoadedIdSet only when an item was found, so the list and the set stay in
        // step.
        if (removeIndex != -1) {
            // statusListから削除
            mStatusList.removeAt(removeIndex)

            // Set から削除
            mLoadedIdSet.remove(statusId)
        }
    }

    /**
     * For a retweet, the retweeted status's id is compared; non-status items are skipped, and -1
     * is returned when nothing matches.
     */
    fun findStatusItemPosition(statusId: Long): Int {
        // statusListを走査してstatusIdと一致するステータス位置を返す
        mStatusList.forEachIndexed { index, listData ->
            val dataOnPosition = (listData as? StatusListData)?.status

            val match = dataOnPosition?.run { getRetweetedStatusOrStatus().id == statusId } ?: false
            if (match) {
                return index
            }
        }

        // not found
        return -1
    }
}
