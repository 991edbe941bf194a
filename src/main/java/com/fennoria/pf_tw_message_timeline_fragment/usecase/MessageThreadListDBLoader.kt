/*
 * Loads a pane's direct-message thread list from the local database and shows it in the fragment's
 * list. startAsync blocks a second concurrent run through dbLoadState, waits briefly, and then
 * reads the thread records on a background dispatcher. That read also fills mDMMap with messages
 * decoded from raw JSON and fetches any referenced users missing from the message store.
 * Afterwards it resets the state if the account changed, starts an online refresh if nothing was
 * stored, or turns the records and messages into list rows. Each run leaves dbLoadState as done,
 * or as not-yet when a rerun is wanted.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import android.annotation.SuppressLint

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_message_timeline_fragment.R
import com.fennoria.pf_tw_message_timeline_fragment.TwMessageThreadListFragment
import com.fennoria.pf_tw_message_timeline_fragment.reflector.MessageThreadListReflector
import com.fennoria.shared_core.util.PerfLogManager
import com.fennoria.shared_core.util.Twitter4JUtil

import df.d1_2

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import twitter4j.DirectMessage
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class MessageThreadListDBLoader(
    val f: TwMessageThreadListFragment,
    private val mPaneInfo: PaneInfo,
) {
    /**
     * Keyed by the numeric did from the raw data repository. It is filled while the records are
     * read and handed to the reflector, so it must be filled before reflectNewDataToList runs.
     */
    @SuppressLint("UseSparseArrays")
    private val mDMMap = HashMap<Long, DirectMessage>()
    private val logger = f.logger

    /**
     * The records are read first because that call fills mDMMap, and the message senders and
     * recipients come from it. The user lookup only saves side data, and the records are returned
     * unchanged.
     */
    private fun getTabRecords(item: PerfLogManager.LogItem?, paneTitle: String): List<MessageThreadTabRecord>? {
        item?.addEvent("D")

        val tabRecords = getTabRecords(paneTitle, f)

        // Twitterオンラインからユーザーデータを取得してDBに登録
        val targetDMUserIds = LinkedHashSet<Long>()
        // LinkedHashSet keeps first-seen order and drops repeats. Thread users 5 and 7, plus a
        // message from 7 to 9, give the set [5, 7, 9].
        tabRecords?.forEach { tabRecord ->
            targetDMUserIds.add(tabRecord.dmUserId)
        }
        mDMMap.forEach { entry ->
            targetDMUserIds.add(entry.value.senderId)
            targetDMUserIds.add(entry.value.recipientId)
        }

        if (targetDMUserIds.isNotEmpty()) {
            logger.dd("ユーザーデータがなければロードする, target user ids[$targetDMUserIds]")

            // ショートカット: 今ロードしたDMに含まれている対象ユーザーのデータがあるかどうかを確認する
            val nonExistIds = f.messageDataStore.getNonExistDMUserIds(targetDMUserIds)
            logger.dd(" DBに存在しないユーザー [$nonExistIds]")

            // Only ids the store reports as missing are requested. If only 9 is missing, the call
            // is lookupUsers(9).
            if (nonExistIds.isNotEmpty()) {
                // 保存されていないユーザーがいたらロード
                val twitter: Twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                val users = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    null,
                    "lookupUsers",
                ) {
                    try {
                        twitter.lookupUsers(*nonExistIds.toLongArray())
                    } catch (e: TwitterException) {
                        logger.e(e)
                        // A failed request gives null users and is only logged, and the method
                        // still returns the records.
                        null
                    }
                }
                users?.forEach {
                    logger.dd("user:@${it.screenName} (${it.id})")
                }
                val userJsonList = MessageUtil.gatherUserJsonList(users)
                // Same tab id lookup as the one used to read the records, so the users are saved
                // under the EVENT_DM tab of this account.
                val tabId = f.tabDataStore.getTabIdOrCreate(f.tabAccountIdWIN, TabKey.EVENT_DM)

                // 自動保存
                if (userJsonList.isNotEmpty()) {
                    // Saves only when some user JSON was gathered.
                    MessageUtil.saveToDatabase(f, f.paneInfo.tabKey, tabId, null, ArrayList<String>(), users, userJsonList)
                }
            }
        }

        return tabRecords
    }

    // DM一覧をDBから取得する
    private fun getTabRecords(
        paneTitle: String,
        fragment: TwMessageThreadListFragment
    ): List<MessageThreadTabRecord>? {
        // One start time serves all three elapsed-time logs, so each shows the total time since
        // the read began.
        val startTime = System.currentTimeMillis()

        val tabId = fragment.tabDataStore.getTabIdOrCreate(
            fragment.tabAccountIdWIN, TabKey.EVENT_DM
        )
        val tabRecords = fragment.messageDataStore.getMessageThreadList(tabId)

        logger.ddWithElapsedTime(
            "[$paneTitle] loaded tab records, elapsed[{elapsed}ms]",
            startTime
        )
        // Checked after each slow step. A null return stops further work, and startAsync treats
        // null the same as an empty result.
        if (!fragment.pagerFragmentViewModel.isFragmentAlive()) {
            logger.dd("[$paneTitle] Fragment終了済みのためキャンセル")
            return null
        }

        // DB表示行数分の生データをあらかじめロードしておく
        val dids = DBLoaderUtil.getDidOfFirstNItem(tabRecords, 0, 20)
        if (dids.isNotEmpty()) {
            fragment.rawDataRepository.loadRawJsonList(RowType.DM_EVENT, dids) { did: String, json: String ->
                val didLong = did.toLong()
                mDMMap[didLong] =
                    TwitterObjectFactory.createDirectMessage(json)
            }?.also { items ->
                logger.ddWithElapsedTime(
                    "[$paneTitle] loaded raw data[${mPaneInfo.tabKey}] " +
                            "[$items" + "items] " +
                            "elapsed[{elapsed}ms]",
                    startTime
                )
            }
        }
        if (!fragment.pagerFragmentViewModel.isFragmentAlive()) {
            logger.dd("[$paneTitle] Fragment終了済みのためキャンセル")
            return null
        }

        logger.ddWithElapsedTime(
            "[$paneTitle] loaded [${mPaneInfo.tabKey}] " +
                    "[${tabRecords.size}" + "items] " +
                    "elapsed[{elapsed}ms]",
            startTime
        )
        return tabRecords
    }

    fun startAsync() {
        val paneTitle = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$paneTitle] preparing..., job: ${f.jobStatus}")

        // A false result from setRunning makes this call return without launching anything.
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("[$paneTitle] 多重実行防止のため終了")
            return
        }

        f.coroutineTarget.launch {
            // アカウント切替検出用
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("[$paneTitle] delaying...")
            delay(300)
            logger.dd("[$paneTitle] start")

            // Checks if messages API is supported or not
            if (!f.twitterFragmentViewModel.isEnableDMAPIMainAccount) {
                // Without DM API support, the list becomes one label row with id -1 and the state
                // is set to done. The return skips the unread-count update.
                f.viewModel.statusListOperator.clear()
                f.viewModel.mStatusList.add(SimpleLabelListData(f.getString(R.string.not_support_messages), -1L))
                f.viewModel.notifyListDataChanged()
                f.viewModel.dbLoadState.setDone()
                return@launch
            }

            // バックグラウンドで読み込む
            val tabRecords = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                {
                    // Runs on cancellation. Resetting to NotYet lets a later startAsync get past
                    // setRunning.
                    logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                    f.viewModel.dbLoadState.setNotYet()
                },
            ) {
                // Runs on the dispatcher returned by d1_2.a(). The finally block finishes the perf
                // log item even if loading throws.
                withContext(d1_2.a()) {
                    val item = PerfLogManager.sInstance.addLogItem(
                        this.javaClass.simpleName + ":" + paneTitle,
                        "I"
                    )
                    try {
                        logger.dd("[$paneTitle] start")

                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                        getTabRecords(item, paneTitle)
                    } finally {
                        item?.finish()
                    }
                }
            }
            val elapsedSec = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded

            tabRecords?.also{
                logger.dd("[$paneTitle] elapsed[${elapsedSec}sec]")
            }

            // An account change wins over any result, so the loaded records are thrown away.
            if (accountChangeDetector.isAccountIdChanged) {
                // アカウント切替を検出したため終了（再実行させるためにdbLoadStateをNotYetに戻す）
                logger.dd("[$paneTitle] 再実行用にステータスを戻す dbLoadState[${f.viewModel.dbLoadState}]")
                f.viewModel.dbLoadState.setNotYet()
                return@launch

            } else if (tabRecords == null || tabRecords.isEmpty()) {
                // DBが無い場合は自動ロード
                logger.dd("[$paneTitle] done : DBがないので自動ロードする")
                // Runs in its own coroutine after 100 ms, so setDone below does not wait for the
                // refresh.
                f.coroutineTarget.launch {
                    delay(100)
                    logger.dd("[$paneTitle] 自動ロード開始")
                    f.setSwipeRefreshLayoutRefreshing(true)
                    f.onRefresh()
                }

            } else {
                // ListData変換
                val reflector = MessageThreadListReflector(f)
                // The records supply the rows, and mDMMap supplies the message bodies for the
                // preloaded ones.
                reflector.reflectNewDataToList(
                    tabRecords,
                    null,
                    mDMMap,
                    false,
                )

                f.coroutineTarget.launch {
                    // After 300 ms, the reload runs only if this fragment is still the current
                    // one.
                    delay(300)
                    if (f.isCurrentFragment) {
                        logger.dd("[$paneTitle] オートリロード開始(仮想タブ切替)")
                        f.onActivatedOnViewPagerCompat()
                    } else {
                        logger.dd("[$paneTitle] カレントタブではないのでオートリロードしない")
                    }
                }
            }

            // Reached by the account-unchanged paths only. Listeners get the unread update before
            // the state becomes done.
            f.mainActivityViewModel.unreadCountUpdated.call()
            f.viewModel.dbLoadState.setDone()
            logger.dd("[$paneTitle] 終了")
        }
    }
}
