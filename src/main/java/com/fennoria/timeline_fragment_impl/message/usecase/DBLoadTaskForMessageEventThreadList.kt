/*
 * Loads the direct-message thread list for a tab from the local database in the background,
 * fetches any missing user records over the network, and then gives the rows to the fragment on
 * the UI side. doInBackgroundFragment claims the fragment's dbLoadTaskState and calls
 * getTabRecords, which reads the thread rows and fills mDMMap with stored message events. It then
 * collects user ids from both sources and looks up only the unknown ones.
 * onPostExecuteWithContextFragment passes the rows and mDMMap to the list reflector, or schedules
 * a network refresh when nothing was stored, and then marks the state done.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import android.annotation.SuppressLint
import android.content.Context

import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKeyValues
import com.fennoria.shared_core.util.PerfLogManager
import com.fennoria.timeline_fragment_impl.message.MessageEventThreadListFragment
import com.fennoria.timeline_fragment_impl.util.DBLoadTaskUtil
import com.fennoria.timeline_fragment_impl.util.MyTwitterAsyncTaskFragment

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage
import twitter4j.ResponseList
import twitter4j.TwitterException
import twitter4j.User

internal class DBLoadTaskForMessageEventThreadList(f: MessageEventThreadListFragment, private val mPaneInfo: PaneInfo) : MyTwitterAsyncTaskFragment<String, Void, List<MessageThreadTabRecord>?, MessageEventThreadListFragment>(f) {

    /**
     * Filled by getTabRecords from stored DM events, then read for sender and recipient ids and
     * passed to the reflector in onPostExecuteWithContextFragment.
     */
    @SuppressLint("UseSparseArrays")
    private val mDMMap = HashMap<Long?, DirectMessage?>()

    // True when another load held the state, so this task ended without loading.
    private var mSkippedForRunningLoad = false

    override fun doInBackgroundFragment(f: MessageEventThreadListFragment, vararg params: String): List<MessageThreadTabRecord>? {
        val fragmentTabName = mPaneInfo.getDefaultPageTitle(f.activity)

        val perf = PerfLogManager.sInstance.addLogItem(DBLoadTaskForMessageEventThreadList::class.java.simpleName + ":" + fragmentTabName, "I")
        try {
            // setRunning fails while another load holds the state, so this task returns at once
            // and sets the flag that keeps onPostExecute away from the state.
            if (!f.dbLoadTaskState.setRunning()) {
                MyLog.dd("[$fragmentTabName] 多重実行防止のため終了")
                mSkippedForRunningLoad = true
                return null
            }
            MyLog.dd("[$fragmentTabName] start")

            if (f.fennoRiaActivity == null) {
                return null
            }

            // Delay them If this is not VisibleFragment
            val taskName = javaClass.simpleName
            // A false result ends the load with null, and onPostExecute then treats the tab as
            // empty and schedules a refresh.
            if (!f.delayForTabLoad(taskName)) {
                return null
            }

            perf?.addEvent("D")

            // タブデータ読み込み
            val tabRecords = getTabRecords(fragmentTabName, f)

            // assemble target user ids
            val targetUserIds = LinkedHashSet<Long>()
            // The set removes duplicates, so a user who is both a thread partner and a message
            // sender is looked up only once.
            tabRecords?.let {
                for (record in it) {
                    targetUserIds.add(record.dmUserId)
                }
            }
            for (eMap in mDMMap) {
                val message = eMap.value!!
                targetUserIds.add(message.senderId)
                targetUserIds.add(message.recipientId)
            }

            if (targetUserIds.isNotEmpty()) {
                // Load User data if it does not exist.
                MyLog.dd("ユーザーデータがなければロードする, target user ids[$targetUserIds]")
                // Only ids without a stored user record come back, and an empty result skips the
                // network lookup.
                val existRecords = f.messageRepository.getNonExistDMUserIds(targetUserIds)
                MyLog.dd(" DBに存在しないユーザー [$existRecords]")
                if (existRecords.isNotEmpty()) {
                    // 指定されたユーザーIDのユーザーデータを取得して登録する
                    val twitter = f.accountProvider.getTwitterInstanceByAccountId(f.mTabAccountId)
                    // A failed lookup is logged and leaves friends null instead of aborting, so
                    // the thread rows are still returned.
                    val friends = f.withLastTwitterRequestProfile("lookupUsers") {
                        var users: ResponseList<User>? = null
                        try {
                            users = twitter?.lookupUsers(*existRecords.toLongArray())
                        } catch (te: TwitterException) {
                            MyLog.e(te)
                        }
                        users
                    }
                    friends?.forEach { user -> MyLog.dd("user:@" + user.screenName + " (" + user.id + ")") }

                    val userDataRecords = MessageEventUtil.gatherUserJsonList(friends)
                    val tabId = f.tabRepository.getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.rawValue)
                    if (userDataRecords.isNotEmpty()) {
                        val dmEventRecords = ArrayList<String>()
                        // The event list is passed empty, so only the fetched users and their JSON
                        // records are supplied.
                        MessageEventUtil.saveToDatabase(f, f.paneInfo.tabKey, tabId, null, dmEventRecords, friends, userDataRecords)
                    }
                }
            }

            return tabRecords

        } finally {
            // Runs on every early return too, so each perf item is always finished.
            perf?.finish()
        }
    }

    override fun onPostExecuteWithContextFragment(tabRecords: List<MessageThreadTabRecord>?, context: Context, f: MessageEventThreadListFragment) {
        // The load that is still running owns the state and finishes it.
        if (mSkippedForRunningLoad) return
        val fragmentTabName = mPaneInfo.getDefaultPageTitle(f.activity)
        // Whole seconds since the last load; for example, 125400 ms gives 125.
        val elapsed = (System.currentTimeMillis() - f.mLastLoadedTime) / 1000

        if (tabRecords != null) {
            MyLog.dd("[$fragmentTabName] elapsed[" + elapsed + "sec]")
        }
        // The state is reset to not-yet instead of done, so a later load can still claim it.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            f.dbLoadTaskState.setNotYet()
            return
        }

        // Null also arrives when the activity is gone, the delay refused the load or the context
        // was released, and all of these take the refresh branch.
        if (tabRecords != null && tabRecords.isNotEmpty()) {
            val reflector = NewDataReflectorForMessageThreadList(f)
            reflector.reflectNewDataToList(tabRecords, null, mDMMap, false)

            // The tab position is checked when the 300 ms delay ends, so only the tab shown at
            // that moment is activated.
            f.mHandler.postDelayed({
                val tpa = f.fennoRiaActivity
                if (tpa != null && f.mPositionInViewPager == tpa.currentFragmentIndex) {
                    f.onActivatedOnViewPager()
                } else {
                    MyLog.d("カレントタブではないのでオートリロードしない[" + f.paneTitle + "]")
                }
            }, 300)
        } else {
            MyLog.dd("[$fragmentTabName] done : DBがないので自動ロードする")
            // With no stored threads, a network refresh starts after 100 ms, unless the fragment
            // has closed in the meantime.
            f.mHandler.postDelayed({
                if (!f.isFragmentAlive) {
                    MyLog.dd("[$fragmentTabName] Fragment終了済みのためキャンセル(3)")
                    return@postDelayed
                }
                f.setSwipeRefreshLayoutRefreshing(true)
                f.onRefresh()
            }, 100)
        }

        f.fennoRiaActivity?.onFennoRiaPageLoaded()

        f.dbLoadTaskState.setDone()
    }

    /**
     * タブレコードを取得する
     */
    private fun getTabRecords(fragmentTabName: String?, f: MessageEventThreadListFragment): List<MessageThreadTabRecord>? {
        val t1 = System.currentTimeMillis()
        // If the context reference has been cleared, the method returns null.
        mContextRef.get()?.run {
            val tabId = f.tabRepository.getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.rawValue)
            val tabRecords = f.messageRepository.getMessageEventThreadList(tabId)
            MyLog.ddWithElapsedTime("[$fragmentTabName] loaded tab records, elapsed[{elapsed}ms]", t1)

            // The fragment is checked again after each database read, because it may close while
            // the read runs.
            if (!f.isFragmentAlive) {
                MyLog.dd("[$fragmentTabName] Fragment終了済みのためキャンセル")
                return null
            }

            // DMデータベースから読み込み
            val dmIds = DBLoadTaskUtil.getDidOfFirstNItem(tabRecords, 0)
            if (dmIds.isNotEmpty()) {
                // Stored raw DM events for the collected ids go into mDMMap, which later supplies
                // user ids and list data.
                val dmCount = f.rawDataRepository.loadRawDataToMap(RowType.DM_EVENT, dmIds, null, mDMMap)
                MyLog.dWithElapsedTime("DBLoadTask: [$fragmentTabName] loaded raw data[${mPaneInfo.tabKey}] [" + dmCount + "items] elapsed[{elapsed}ms]", t1)
            }
            if (!f.isFragmentAlive) {
                MyLog.d("DBLoadTask: [$fragmentTabName] Fragment終了済みのためキャンセル")
                return null
            }

            MyLog.ddWithElapsedTime("[$fragmentTabName] loaded [${mPaneInfo.tabKey}] [" + tabRecords.size + "items] elapsed[{elapsed}ms]", t1)
            return tabRecords
        }
        return null
    }
}
