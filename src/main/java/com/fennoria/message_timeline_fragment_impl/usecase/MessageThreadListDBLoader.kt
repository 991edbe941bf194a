/*
 * Loads the direct-message thread list for a fragment's pane from the local database and shows it,
 * falling back to a network refresh when nothing is stored. startAsync guards against overlapping
 * runs with dbLoadState, waits, and then runs the load on Dispatchers.Default. The two
 * getTabRecords overloads read the thread records and raw DM events into mDMMap. Any users those
 * messages refer to that are not yet in the database are looked up through Twitter4J and saved.
 * The result, together with mDMMap, is handed to MessageThreadListReflector on the coroutine
 * started by startAsync.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.message_timeline_fragment_impl.MessageThreadListFragment
import com.fennoria.message_timeline_fragment_impl.reflector.MessageThreadListReflector
import com.fennoria.shared_core.util.PerfLogManager
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import twitter4j.DirectMessage
import twitter4j.ResponseList
import twitter4j.TwitterException
import twitter4j.User

class MessageThreadListDBLoader(
    private val f: MessageThreadListFragment,
    private val mPaneInfo: PaneInfo,
) {
    /**
     * Raw DM events keyed by event id, filled by loadRawDataToMap and passed to the reflector.
     * Nothing here clears it, so entries from earlier runs remain and still contribute user ids.
     */
    @SuppressLint("UseSparseArrays") private val mDMMap = HashMap<Long/* EventId */, DirectMessage>()
    private val logger = f.logger

    /**
     * DBから読み込む(同期)
     */
    @WorkerThread
    private fun getTabRecords(parentLogItem: PerfLogManager.LogItem?, loadMsg: String): List<MessageThreadTabRecord>? {

        // Marks the database phase on the parent performance log item, if one was created.
        parentLogItem?.addEvent("D")

        // 画面に必要なタブデータを取得する
        val tabRecordList = getTabRecords(loadMsg, f)

        // 対象ユーザーIDを集める
        val userIds = LinkedHashSet<Long>()
        // The set collapses duplicates, so a user who is both a thread partner and a sender is
        // looked up only once.
        for (record in tabRecordList.orEmpty()) {
            userIds.add(record.dmUserId)
        }
        for (entry in mDMMap) {
            entry.value.let {
                userIds.add(it.senderId)
                userIds.add(it.recipientId)
            }
        }

        if (userIds.isNotEmpty()) {
            logger.dd("ユーザーデータがなければロードする, target user ids[$userIds]")

            // DBに存在しないユーザーを取得
            val nonExistDMUserIds = f.messageDataStore.getNonExistDMUserIds(userIds)
            logger.dd(" DBに存在しないユーザー [$nonExistDMUserIds]")

            if (nonExistDMUserIds.isNotEmpty()) {
                // Twitterからユーザーを取得

                val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                // A TwitterException is logged and turned into null, so a failed lookup does not
                // stop the stored records from being returned.
                val usersTemp: ResponseList<User>? = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "lookupUsers") {
                    try {
                        twitter.lookupUsers(*nonExistDMUserIds.toLongArray())
                    } catch (e: TwitterException) {
                        logger.e(e)
                        null
                    }
                }

                usersTemp?.forEach { user ->
                    logger.dd("user:@${user.screenName} (${user.id})")
                }

                // 保存
                val newUserJsonList = MessageUtil.gatherUserJsonList(usersTemp)
                // The EVENT_DM tab id is resolved (or created) before the emptiness check, so it
                // happens even when no users are saved.
                val eventTabId = f.tabDataStore.getTabIdOrCreate(f.tabAccountId, TabKey.EVENT_DM)
                if (newUserJsonList.isNotEmpty()) {
                    MessageUtil.saveToDatabase(
                        f,
                        f.paneInfo.tabKey,
                        eventTabId,
                        null,
                        ArrayList(),
                        usersTemp,
                        newUserJsonList
                    )
                }
            }
        }

        // Records are returned whether or not the user fetch succeeded.
        return tabRecordList
    }

    @WorkerThread
    private fun getTabRecords(
        loadMsg: String,
        fragment: MessageThreadListFragment
    ): List<MessageThreadTabRecord>? {

        // All three elapsed-time logs measure from this single start, so their values are
        // cumulative.
        val t0 = System.currentTimeMillis()

        val tabId = fragment.tabDataStore.getTabIdOrCreate(fragment.tabAccountId, TabKey.EVENT_DM)
        val tabRecordList = fragment.messageDataStore.getMessageThreadList(tabId)
        logger.ddWithElapsedTime("[$loadMsg] loaded tab records, elapsed[{elapsed}ms]", t0)

        // The fragment is rechecked after each database step; returning null lets the caller treat
        // the run as cancelled.
        if (!fragment.pagerFragmentViewModel.isFragmentAlive()) {
            // 既に終了済み
            logger.dd("[$loadMsg] Fragment終了済みのためキャンセル")
            return null
        }

        // Raw DM events are loaded only for the ids this helper picks from the list, starting at
        // index 0 with a limit of 20.
        val dids = DBLoaderUtil.getDidOfFirstNItem(tabRecordList, 0, 20)
        if (dids.isNotEmpty()) {
            val counts = fragment.rawDataRepository.loadRawDataToMap(RowType.DM_EVENT, dids, null, mDMMap)
            logger.ddWithElapsedTime("[$loadMsg] loaded raw data[${mPaneInfo.tabKey}] [${counts}items] elapsed[{elapsed}ms]", t0)
        }

        if (!fragment.pagerFragmentViewModel.isFragmentAlive()) {
            // 既に終了済み
            logger.dd("[$loadMsg] Fragment終了済みのためキャンセル")
            return null
        }

        logger.ddWithElapsedTime("[$loadMsg] loaded [${mPaneInfo.tabKey}] [${tabRecordList.size}items] elapsed[{elapsed}ms]", t0)
        return tabRecordList
    }

    /**
     * リスト追加(非同期)
     *
     * DBアクセス、内部で非同期化実装済み
     */
    fun startAsync() {
        val loadMsg = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[${loadMsg}] preparing..., job: ${f.jobStatus}")

        // setRunning fails while a load is in progress, so a second call returns early. The state
        // is later moved back to NotYet on cancel or account change, or to Done at the end.
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("[${loadMsg}] 多重実行防止のため終了")
            return
        }

        f.coroutineTarget.launch {
            // アカウント切替検出用
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("[${loadMsg}] delaying...")
            // Waits 300 ms before any work starts.
            delay(300)
            logger.dd("[${loadMsg}] start")

            // The first lambda runs on cancellation and resets the state so a later startAsync can
            // load again. The second lambda does the work off the main thread.
            val result = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                {
                    // 再実行用に状態を戻す
                    logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                    f.viewModel.dbLoadState.setNotYet()
                },
                {
                    withContext(Dispatchers.Default) {
                        // The log item may be null; the finally block closes it even if the load
                        // throws.
                        val parentLogItem = PerfLogManager.sInstance.addLogItem("${this.javaClass.simpleName}:${loadMsg}", "I")
                        try {
                            logger.dd("[${loadMsg}] start")

                            // 初回ロード待ち
                            f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                            getTabRecords(parentLogItem, loadMsg)
                        } finally {
                            parentLogItem?.finish()
                        }
                    }
                }
            )

            val elapsedSec = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            if (result != null) {
                logger.dd("[${loadMsg}] elapsed[${elapsedSec}sec]")
            }

            // If the account changed during the load, the result is dropped. Returning here skips
            // reflecting, the unread-count update and setDone, leaving the state as NotYet.
            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd("[${loadMsg}] 再実行用にステータスを戻す dbLoadState[${f.viewModel.dbLoadState}]")
                f.viewModel.dbLoadState.setNotYet()
                return@launch
            }

            // データがあれば表示に追加
            if (result != null && result.isNotEmpty()) {
                val reflector = MessageThreadListReflector(f)
                reflector.reflectNewDataToList(
                    newListFromDB = result,
                    replaceOldData = null,
                    mDMMap = mDMMap,
                    autoLoad = false
                )

                // After 300 ms, auto reload runs only if this fragment is the current page;
                // otherwise it is just logged.
                f.coroutineTarget.launch {
                    delay(300)
                    // 自動ロード開始
                    if (f.isCurrentFragment()) {
                        logger.dd("[${loadMsg}] オートリロード開始(仮想タブ切替)")
                        f.onActivatedOnViewPagerCompat()
                    } else {
                        logger.dd("[${loadMsg}] カレントタブではないのでオートリロードしない")
                    }
                }
            } else {
                logger.dd("[${loadMsg}] done : DBがないので自動ロードする")
                f.coroutineTarget.launch {
                    // Waits 100 ms, then shows the refresh spinner and calls onRefresh to fetch
                    // from the network.
                    delay(100)
                    // DBにデータがない場合は自動ロードを開始する
                    logger.dd("[${loadMsg}] 自動ロード開始")
                    f.setSwipeRefreshLayoutRefreshing(true)
                    f.onRefresh()
                }
            }
            // Unread counts are signalled before the state becomes Done, on both the data and
            // no-data paths.
            f.mainActivityViewModel.unreadCountUpdated.call()

            f.viewModel.dbLoadState.setDone()
            logger.dd("[${loadMsg}] 終了")
        }
    }
}
