/*
 * Keeps the state of one timeline tab and turns changes to its rows into events that the fragment
 * observes to redraw every row, one index, a set of indexes, or the rows of certain users. The row
 * list and the loaded id set belong to the shared timeline view model and are read through on
 * every access, so edits made here are seen there as well. On a tab change, tabChangedLogic runs a
 * fixed order of checks. Depending on them it retries every 200 ms, focuses an empty search field,
 * starts the first DB load, or runs an auto reload once the configured interval has passed.
 * Misskey emoji data loads on a background dispatcher and triggers a full redraw on the main
 * thread. The scroll anchor and the retweet flag live in the SavedStateHandle, so they survive
 * process recreation.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.DBLoadState
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TranslatedText
import com.fennoria.emoji_api.MisskeyEmojiImageSizeRepository
import com.fennoria.pf_api.LegacyTimelineFragmentViewModel
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_core.StatusListOperationDelegate
import com.fennoria.pf_legacy_timeline.usecase.FirstRTOnlyModeDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.MkyEmojisRepository
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.SingleLiveEvent
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.entity.Emoji
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

/**
 * The view model of a RecyclerView timeline (LegacyTimelineFragment): its rows (held by the
 * fragment's SharedTimelineFragmentViewModel), the DB load state, the last scroll position (kept
 * in the saved state) and the events the fragment redraws on. onCreate must run before anything
 * else is touched.
 */
class LegacyTimelineFragmentViewModelImpl(application: Application, handle: SavedStateHandle) :
    AndroidViewModel(application),
    LegacyTimelineFragmentViewModel, KoinComponent {
    /**
     * Uses the application context rather than an activity, so holding it here does not keep any
     * activity alive.
     */
    val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Resolved through Koin on first access, with logger as its parameter. logger reads
     * pagerFragmentViewModel, so this must not be touched before onCreate.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val misskeyEmojiImageSizeRepository: MisskeyEmojiImageSizeRepository by inject()

    /**
     * Also decides auto reload for TW_USER_TWEET panes: they auto reload only while this is false.
     */
    override var mMediaOnlyMode = false
    /**
     * Wall-clock milliseconds at which the last auto reload was reserved. 0 means none has been
     * reserved yet, which skips the 60-second guard.
     */
    private var mLastAutoLoadStartedTime: Long = 0

    /**
     * Assigned only by onCreate. As a lateinit property, reading it earlier throws
     * UninitializedPropertyAccessException; the same holds for the next two properties.
     */
    override lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    lateinit var sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel
        private set
    lateinit var mainActivityViewModel: MainActivityViewModelImpl
        private set

    /**
     * Borrowed from the pager view model so this tab logs through the same logger; resolved on
     * first use, after onCreate.
     */
    val logger: MyLogger by lazy {
        pagerFragmentViewModel.logger
    }

    /**
     * viewModelScope is cancelled when the view model is cleared, so every delayed reload and
     * retry launched on it stops then.
     */
    val coroutineScope: CoroutineScope
        get() = viewModelScope

    val tabAccountIdWIN: AccountIdWIN
        get() = pagerFragmentViewModel.tabAccountIdWIN

    /**
     * Stays null until the server emoji load finishes. A non-null value makes
     * launchMisskeyServerEmojisLoaderIfNeed return at once.
     */
    override var misskeyCachedEmojiMap: Map<String, Emoji>? = null

    /**
     * Backed by the "disableRetweets" key of the saved state; its value is null until something
     * sets it.
     */
    var disableRetweets: MutableLiveData<Boolean> = handle.getLiveData("disableRetweets")
    /**
     * Lazy because the delegate receives this view model. It is created the first time the mode is
     * loaded, read or toggled.
     */
    private val firstRTOnlyModeDelegate: FirstRTOnlyModeDelegate by lazy {
        FirstRTOnlyModeDelegate(this)
    }

    /**
     * The id of the scroll anchor row, saved as a string. It pairs with the Y offset below, and
     * setLastRecyclerViewPos writes both together.
     */
    private val mLastRecyclerViewDataIdLD: MutableLiveData<String> = handle.getLiveData("LastRecyclerViewDataId")
    private val mLastRecyclerViewYLD: MutableLiveData<Int> = handle.getLiveData("LastRecyclerViewY")
    /**
     * -1 stands for no unread item.
     */
    var mLastUnreadItemIndex = -1

    /**
     * Besides the full redraw, this stamps mLastScrolledOrTabActivatedTime, so emoji animation
     * counts the redraw as activity.
     */
    override fun notifyListDataChanged() {
        MyLog.dd("do notify from ${MyLog.getCallerMethodName()}")
        listDataChanged.call()
        mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
    }

    // インデックス指定で通知
    override fun notifyListDataChanged(index: Int) {
        MyLog.dd("do notify [$index] from ${MyLog.getCallerMethodName()}")
        // Unlike the no-argument version, this does not refresh mLastScrolledOrTabActivatedTime.
        listDataChanged.value = index
    }

    /**
     * Redraws the rows of the given users (their names or icons changed).
     */
    override fun notifyListDataChangedOfUserIds(userIds: List<String>) {
        // updatedUserIds is a plain MutableLiveData, not a single event, so an observer that
        // becomes active again receives the last list once more.
        updatedUserIds.value = userIds
    }

    /**
     * Created on first use with the pager logger. Auto reload consults it and does nothing while a
     * DB load is running or preparing.
     */
    val dbLoadState: DBLoadState by lazy { DBLoadState(pagerFragmentViewModel.logger) }

    /**
     * One cache of translated texts per translation service, keyed by Long and created on first
     * access. Nothing in this class clears them.
     */
    override val translatedTextByMLKitMap: HashMap<Long, TranslatedText> by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByGoogleCloudMap: HashMap<Long, TranslatedText> by lazy { HashMap<Long, TranslatedText>() }
    override val translatedTextByDeepLMap: HashMap<Long, TranslatedText> by lazy { HashMap<Long, TranslatedText>() }

    /**
     * Every pane type not listed returns false. For example, TW_USER_TWEET returns true only while
     * media-only mode is off.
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
            PaneType.TW_USER_TWEET -> !mMediaOnlyMode
            else -> false
        }

    /**
     * The cache check happens before the launch, so the fetch runs on Default. The map is assigned
     * there, and the redraw is posted on Main once the map is set.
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
     * This loader has no check of its own here and runs on every call. It redraws only when
     * loadAsync returns true.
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

    /**
     * Both loads run independently and may finish in either order; each one triggers its own full
     * redraw.
     */
    fun launchMisskeyServerEmojisAndSizesLoaderIfNeed() {
        launchMisskeyServerEmojisLoaderIfNeed()
        launchMisskeyEmojiSizesLoaderIfNeed()
    }

    // 自動リロード予約
    private fun reserveAutoReload(f: PagerFragmentImpl) {
        // After a 300 ms wait the state is checked again, because it may have changed. A network
        // job may be running, the activity may be gone, the tab may no longer be current, or the
        // pager may be mid-drag; the reload runs only when none of these holds.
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
            } else {
                logger.dd("タブ移動済みなのでリロードキャンセル[${f.mainActivityViewModel.currentTab}][${fennoRia.viewModel.isViewPagerDragging}]")
            }
        }
    }

    // 自動リロード実行（設定時間以上経過していたら実行）
    fun doAutoReloadIfPassedIntervalSec(f: LegacyTimelineFragment) {
        // The gates run in this order: supported pane type, no DB load, list view built, first
        // non-muted row visible, interval not 0, interval elapsed, and 60 s since the last
        // reservation. The first gate that fails ends the call.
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
        // Seconds since this pane last loaded, as counted by the pager view model; it is compared
        // with the configured interval below.
        val elapsedTimeSec = pagerFragmentViewModel.elapsedSecSinceLastLoaded
        logger.dd("経過時間[${elapsedTimeSec}sec]" +
                " 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")

        // 設定値が0ならオートリロード無効
        if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
            logger.dd("オートリロード無効")
            return
        }

        // Reloads only when the interval is at least 1 and has fully elapsed. For example, an
        // interval of 180 with 200 seconds elapsed reloads, but 150 seconds does not.
        if (TPConfig.tabAutoReloadIntervalSec.value.toLong() in 1..elapsedTimeSec) {
            // 短時間ループ対策
            if (mLastAutoLoadStartedTime != 0L) {
                // Integer division truncates the result. For example, 59,999 ms gives 59 and
                // cancels the reload, while 60,000 ms gives 60 and lets it proceed.
                val passedTimeSec = (now - mLastAutoLoadStartedTime) / 1000
                logger.dd("前回のオートリロード開始からの経過時間[${passedTimeSec}sec]")
                if (passedTimeSec < 60L) {
                    logger.dd("前回のオートリロード開始から経過時間未達なのでオートリロードキャンセル[${passedTimeSec}sec]")
                    return
                }
            }
            // The time is stamped before the delayed reload runs. So a reservation that
            // reserveAutoReload later cancels still blocks the next attempt for 60 s.
            mLastAutoLoadStartedTime = now

            logger.dd("オートリロード予約")
            reserveAutoReload(f)
        } else {
            logger.dd("経過時間未達[${elapsedTimeSec}sec]")
        }
    }

    /**
     * Both getters read through to the shared view model on each access, so they always reflect
     * its current list and set.
     */
    val mStatusList: LinkedList<ListData> get() = sharedTimelineFragmentViewModel.mStatusList
    val mLoadedIdSet: HashSet<String> get() = sharedTimelineFragmentViewModel.mLoadedIdSet
    override val statusListSize: Int get() = mStatusList.size

    /**
     * Returns null for an index out of range, such as -1 or statusListSize.
     */
    override fun getStatusList(i: Int) = if (i in 0 until statusListSize) mStatusList[i] else null

    /**
     * Returns -1 when no row matches.
     */
    fun indexOfFirst(predicate: (ListData) -> Boolean): Int = mStatusList.indexOfFirst(predicate)

    /**
     * Puts the row that makes of the old one at index in its place.
     */
    fun replaceItemAt(index: Int, makeNewItem: (ListData) -> ListData) {
        // There is no bounds check, so an invalid index throws from LinkedList. No redraw is sent,
        // so the caller must notify.
        mStatusList[index] = makeNewItem(mStatusList[index])
    }

    /**
     * replaceItemAt for the first row that matches; nothing happens when none does.
     */
    fun replaceItemOf(predicate: (ListData) -> Boolean, makeNewItem: (ListData) -> ListData) {
        val index = indexOfFirst(predicate)
        if (index != -1) {
            replaceItemAt(index, makeNewItem)
        }
    }

    /**
     * Null when no anchor has been saved yet.
     */
    val mLastRecyclerViewDataId: DataId?
        get() = mLastRecyclerViewDataIdLD.value?.let { DataId(it) }

    /**
     * 0 when no offset has been saved yet.
     */
    val mLastRecyclerViewY: Int
        get() = mLastRecyclerViewYLD.value ?: 0

    /**
     * Written together so the anchor id and its offset always describe the same row.
     */
    fun setLastRecyclerViewPos(dataId: String, y: Int) {
        mLastRecyclerViewDataIdLD.value = dataId
        mLastRecyclerViewYLD.value = y
    }

    // 次の位置の項目が指定タイプかどうか
    fun isNextPositionStatus(nextToLocalPosition: Int, statusType: ListData.Type): Boolean {
        // The check equals nextToLocalPosition + 1 < size. For example, with 5 rows, position 3
        // looks at index 4, but position 4 fails because 5 >= 6 is false.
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
            // With 5 rows, indexes 4, 3 and 2 are checked. On an empty list lastIndex is -1, the
            // loop breaks at once, and the result is null.
            val lastIndex = mStatusList.size - 1
            // Scans only the last three items, from the end backwards. Items whose id is "-1" and
            // pager items are skipped. If none of the three qualifies, the result is null.
            for (i in lastIndex downTo lastIndex - 2) {
                if (i < 0) {
                    // 先頭のインデックスを下回ったので無視
                    break
                }
                val statusData = mStatusList[i]
                val statusId = statusData.id
                if (statusId == "-1" || statusData.type.isPager()) {
                    continue
                }
                // Misskeyのidを変換する
                return if (pagerFragmentViewModel.paneType.serviceType.isMisskey) {
                    // Misskey ids are converted by MisskeyIdConverter and returned as a long in
                    // string form; other services return the raw id.
                    MisskeyIdConverter(logger).misskeyIdToLongId(statusId).toString()
                } else {
                    statusId
                }
            }
            return null
        }

    /**
     * Besides this tab's row count, it reports the size of the global status cache in DBCache.
     */
    override val debugInfo: String
        get() {
            var result = ""
            result += "StatusList count: $statusListSize\n"
            result += "StatusCache count: ${DBCache.sStatusCache.size()}\n"
            return result
        }

    /**
     * Renames the property getter on the JVM; otherwise it would clash with the explicit
     * getLogDumpText() function below, which has the same signature.
     */
    @get:JvmName("logDumpTextValue")
    val logDumpText: String
        get() = "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms] " +
                "mStatusList[" + statusListSize + "], " +
                "mLastDid[" + mLastRecyclerViewDataId + "], " +
                "dbLoadState[" + dbLoadState + "]"

    fun getLogDumpText(): String = logDumpText

    val statusListOperator: StatusListOperationDelegate
        get() = sharedTimelineFragmentViewModel.statusListOperator

    // タブ再選択
    fun tabChangedLogic(retryCount: Int, f: LegacyTimelineFragment) {
        // Checks run in this order: retry limit, empty search field, network, pending retry,
        // TW_SEARCH panes, first DB load, and auto reload.
        logger.dd("start: retry($retryCount), mStatusList[$statusListSize], elapsedSecSinceLastLoaded[${pagerFragmentViewModel.elapsedSecSinceLastLoaded}]")

        // 200ms間隔でリトライ
        if (retryCount >= 7) {
            // 規定回数で断念
            logger.dd("リトライ回数超過[$retryCount]")
            // Calls with retryCount 0 to 6 may each schedule another retry, so at most 7 retries
            // happen, about 1.4 s in total, before the call with 7 gives up.
            return
        }
        if (f.isSearchAndEmptyEdit()) {
            // 検索タブで検索条件未入力なのでキーボードを表示する
            logger.dd("検索文字未入力なのでキーボードを表示する")

            // ソフトキーボードを表示させる
            viewModelScope.launch {
                // The search field gets focus after 200 ms. The keyboard is shown only when the
                // "showSoftKeyboardActivatedPlainSearchTab" preference is true, which is also its
                // default.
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
        if (!NetworkUtil.isNetworkAvailable()) {
            // 自動リロードかけない
            logger.ii("ネットワーク未接続なのでオートリロードキャンセル")
            // No retry is scheduled when there is no network, so only a later tab change tries
            // again.
            return
        }

        // リトライが必要なら遅延して再実行する
        if (f.sharedTimelineFragmentDelegate.isNeedRetry()) {
            // The retry runs on viewModelScope, so a cleared view model stops the retry chain.
            viewModelScope.launch {
                delay(200)

                // 自動リトライ
                tabChangedLogic(retryCount + 1, f)
            }
            return
        }
        val paneInfo = pagerFragmentViewModel.paneInfo

        // Only TW_SEARCH is handled here. Pinned search tabs auto reload and temporary ones never
        // do. Both cases return, so these panes never reach the first DB load below.
        when (f.paneType) {
            PaneType.TW_SEARCH -> {
                val searchKeyword = paneInfo.param.searchName
                logger.dd("検索用オートリロード [$searchKeyword][$statusListSize]")
                if (f.isPinnedSearchTab()) {
                    logger.dd("検索用オートリロード開始")

                    // 最終読み込みから一定時間経過していればリロード
                    doAutoReloadIfPassedIntervalSec(f)
                } else {
                    // 一時タブ
                    logger.dd("検索用オートリロードしない")
                }
                return
            }

            else -> {
            }
        }

        // DBロード未実行の場合はまっさきに読み込む
        // The initial DB load takes precedence. The interval-based auto reload is considered only
        // when no DB load was requested.
        val hasRequestedDBLoad = f.sharedTimelineFragmentDelegate.startInitialDBLoaderIfNotLoadedYet {
            // The lambda runs only when the first DB load has not been done yet, and the call then
            // returns true.
            f.doStartInitialDBLoader()
        }
        if (!hasRequestedDBLoad) {
            // 最終読み込みから一定時間経過していればリロードする
            doAutoReloadIfPassedIntervalSec(f)
        }
    }

    /**
     * Loaded only in onCreate, and only for pane types where isFirstRTOnlyModeAvailable is true.
     */
    override val mShowFirstRTOnlyMode: Boolean
        get() = firstRTOnlyModeDelegate.mShowFirstRTOnlyMode

    override fun toggleFirstRTOnlyMode() {
        firstRTOnlyModeDelegate.toggleFirstRTOnlyMode()
    }

    override fun toggleMediaOnlyMode() {
        // Besides the redraw event, this flips whether TW_USER_TWEET panes take part in auto
        // reload.
        mMediaOnlyMode = !mMediaOnlyMode

        // 即UIに反映
        mediaOnlyModeUpdated.call()
    }

    /**
     * Clears the loading flag of every pager row of targetType and sends one batch redraw for the
     * changed indexes; nothing is sent when no row changed.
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
     * Observers receive the exact index list given here.
     */
    override fun notifyListDataChangedWithComplementaryRendering(indexes: ArrayList<Int>) {
        // インデックスリストを指定した補完レンダリングを実施
        listUpdatedIndexes.value = indexes
    }

    fun notifyListDataChangedWithComplementaryRendering(indexes: List<Int>) {
        // Copies any List into a new ArrayList so it can use the ArrayList overload above.
        notifyListDataChangedWithComplementaryRendering(ArrayList(indexes))
    }

    /**
     * Only TW_STATUS, MST_STATUS and MKY_NOTE rows are changed, and only from Unread to Read.
     * Other read states and row types stay as they are, and one batch redraw covers the changed
     * rows.
     */
    fun setAllStatusRead() {
        val indexes = ArrayList<Int>()
        for (i in mStatusList.indices) {
            val listData = mStatusList[i]
            when (listData.type) {
                ListData.Type.TW_STATUS,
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
     * The three references must be set first, because the delegate and logger read them. The
     * retweet mode is then loaded only for pane types that support it.
     */
    fun onCreate(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel,
        mainActivityViewModel: MainActivityViewModelImpl,
    ) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
        this.sharedTimelineFragmentViewModel = sharedTimelineFragmentViewModel
        this.mainActivityViewModel = mainActivityViewModel

        // FirstRTOnlyMode
        if (pagerFragmentViewModel.paneType.isFirstRTOnlyModeAvailable) {
            firstRTOnlyModeDelegate.loadFirstRTOnlyMode()
        }
    }

    /**
     * Runs block with the fragment that shows this timeline (see PagerFragmentViewModelImpl).
     */
    fun withFragment(block: suspend (PagerFragmentImpl) -> Unit) {
        pagerFragmentViewModel.withFragment(block)
    }

    /**
     * Delegates to the pager view model, in the same way as withFragment.
     */
    fun withActivity(block: suspend (FennoRiaInterface) -> Unit) {
        pagerFragmentViewModel.withActivity(block)
    }

    /**
     * Tells the main screen to count the unread posts again.
     */
    fun unreadCountUpdated() {
        mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Updated by notifyListDataChanged() and startEmojiAnimation. Emoji animation measures its
     * idle time from this value.
     */
    var mLastScrolledOrTabActivatedTime: Long = 0
    /**
     * Set by stopAnimationSomeSeconds. The animation loop compares the current time with this
     * value to skip frames.
     */
    var mLastTimelineNotifiedToStopAnimationAt: Long = 0

    /**
     * Emoji animation pauses while a row is redrawn: the animation loop skips frames for a moment
     * after this.
     */
    fun stopAnimationSomeSeconds() {
        mLastTimelineNotifiedToStopAnimationAt = System.currentTimeMillis()
    }

    /**
     * Emoji animation stops after a while without scrolling or tab changes; this counts as such
     * an activity, so it runs again.
     */
    fun startEmojiAnimation() {
        mLastScrolledOrTabActivatedTime = System.currentTimeMillis()
    }

    /**
     * The first four are single events for one-off redraws, while updatedUserIds is a plain
     * LiveData that keeps its last value.
     */
    val reloadEvent = SingleLiveEvent<Unit>()
    val listDataChanged = SingleLiveEvent<Int>()
    val listUpdatedIndexes = SingleLiveEvent<ArrayList<Int>>()
    val mediaOnlyModeUpdated = SingleLiveEvent<Unit>()
    val updatedUserIds = MutableLiveData<List<String>>()

    fun saveToDatabaseForReplaceActionWithRowType(jsonMap: Map<String, String>, rowType: RowType) {
        // Only the stored records change; the rows in memory are left to the caller.
        pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(jsonMap, rowType)
    }

    fun saveToDatabaseForDeleteAction(statusId: String, rowType: RowType) {
        pagerFragmentViewModel.saveToDatabaseForDeleteAction(statusId, rowType)
    }

    /**
     * Checks (in the background) whether the tab has more stored records than it shows, and
     * deletes the oldest ones; the last row shown is the limit.
     */
    fun startDeletableTabRecordsChecker() {
        // Passes lastItemLongDataId, which is null when none of the last three rows qualifies.
        pagerFragmentViewModel.startDeletableTabRecordsChecker(lastItemLongDataId)
    }

    fun deleteStatus(statusId: String, listDataType: ListData.Type) {
        // A row matches only when both its type and its id are equal.
        deleteStatusOf { it.type == listDataType && it.id == statusId }
    }

    /**
     * Removes the rows that match from the list and from the loaded id set.
     */
    fun deleteStatusOf(predicate: (ListData) -> Boolean) {
        // Removing through the iterator keeps the walk valid while deleting. Every matching row is
        // removed, not just the first, and no redraw is sent.
        val iterator = mStatusList.iterator()
        while (iterator.hasNext()) {
            val listData = iterator.next()
            if (predicate(listData)) {
                iterator.remove()
                mLoadedIdSet.remove(listData.id)
            }
        }
    }

    /**
     * A retweet row is matched by the id of its retweeted status. Rows that are not StatusListData
     * never match, and the result is -1 when no row matches.
     */
    fun findStatusItemPosition(statusId: Long): Int {
        return mStatusList.indexOfFirst { listData ->
            (listData as? StatusListData)?.status?.getRetweetedStatusOrStatus()?.id == statusId
        }
    }
}
