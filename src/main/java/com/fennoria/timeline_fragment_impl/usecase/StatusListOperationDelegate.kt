/*
 * Keeps a timeline's backing list of ListData rows in step with a set of already-loaded ids, so
 * that users, retweet users, DMs and statuses are each inserted only once. Both collections come
 * from the caller and are changed in place, so every change here is visible to whoever owns them.
 * Insert methods place new rows in a block starting at a given position, which usually comes from
 * findInsertPos, and report how many rows were inserted and how many were skipped. The
 * housekeeping rows at the tail (one dummy spacer and one pager-like row) are stripped before rows
 * are appended and then restored with recreateLastPager or addDummySpacer. Removing a pager row
 * also deletes its tab record in the background through tabDataStore.
 */
package com.fennoria.timeline_fragment_impl.usecase

import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.shared_core.TPConfig

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.DirectMessage
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.User

/**
 * Rows whose id is negative live in mStatusList but are never put in mLoadedIdSet, so they take no
 * part in duplicate checks.
 */
class StatusListOperationDelegate(
    private val mStatusList: LinkedList<ListData>,
    private val mLoadedIdSet: HashSet<Long>,
    private val logger: MyLogger,
    private val coroutineScope: CoroutineScope,
) : KoinComponent {
    /**
     * Resolved lazily through Koin with the logger as a parameter, so it is first created only
     * when a pager row with a recordId of 0 or more is removed.
     */
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    val size: Int
        get() = mStatusList.size

    fun clear() {
        mStatusList.clear()
        mLoadedIdSet.clear()
    }

    /**
     * pos must be in 0..size, or LinkedList.add throws IndexOutOfBoundsException.
     */
    fun add(pos: Int, listData: ListData) {
        mStatusList.add(pos, listData)
        if (listData.id >= 0) {
            mLoadedIdSet.add(listData.id)
        }
    }

    fun add(listData: ListData) {
        mStatusList.add(listData)
        if (listData.id >= 0) {
            mLoadedIdSet.add(listData.id)
        }
    }

    /**
     * Clears the old tail first. Then an empty list gets a first-page pager, a list ending in a
     * status gets an older-data pager, and a list ending in anything else gets no pager at all.
     */
    fun recreateLastPager() {
        removeLastDummySpacerAndPager()

        // 通信中の項目を削除した後にあらためて末尾に追加
        val config = TPConfig(logger)
        val tweetGetCount = config.getTweetGetCount()

        if (mStatusList.isEmpty()) {
            logger.dd("単純ロードページャ追加")
            mStatusList.add(PagingListData(Paging(1, tweetGetCount)))
        } else {
            val endListData = mStatusList.last
            if (endListData.type == ListData.Type.STATUS) {

                // ページャを追加
                // maxId は、一番若いデータIDを設定する
                val nextPager = Paging(1, tweetGetCount + 1)
                // Example: a tweet count of 20 and a last status id of 500 give Paging(1, 21) with
                // maxId 500. The status at maxId can come back again, and insertStatusList skips
                // it as already loaded, so the extra slot still leaves room for a full page of new
                // rows.
                nextPager.maxId = endListData.id

                logger.dd("末尾に過去データロード用ページャ追加, maxId[${nextPager.maxId}]")
                mStatusList.add(PagingListData(nextPager))
            }
        }
    }

    /**
     * Inserted rows keep the input order from insertPos onward. Each id is recorded as soon as its
     * row goes in, so a repeated id within the same batch is also skipped. Example: insertPos 3
     * with users A, B (already loaded) and C puts A at 3 and C at 4, and returns (2, 1).
     */
    fun insertUsers(users: ResponseList<User>, insertPos: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        if (users.any()) {
            // 追加
            users.forEach {
                if (mLoadedIdSet.contains(it.id)) {
                    // 重複
                    logger.dd("重複:${it.name}")
                    ++skippedCount
                } else {
                    mStatusList.add(insertPos + insertCount, UserListData(it))
                    mLoadedIdSet.add(it.id)
                    ++insertCount
                }
            }
        }
        return InsertResult(insertCount, skippedCount)
    }

    /**
     * Duplicates are checked by the retweeting user's id, not the status id, so a user who
     * retweeted more than once gets a single row. A status with no user fails at the !! check.
     */
    private fun insertRetweetUserListData(statuses: ResponseList<Status>, insertPos: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        if (statuses.any()) {
            // 追加

            // リツイートユーザー抽出
            statuses.forEach { status ->
                val user = status.user!!
                if (mLoadedIdSet.contains(user.id)) {
                    // 重複
                    logger.dd("重複:${user.name}")
                    ++skippedCount
                } else {
                    mStatusList.add(insertPos + insertCount, RetweetUserListData(user, status))
                    mLoadedIdSet.add(user.id)
                    ++insertCount
                }
            }
        }
        return InsertResult(insertCount, skippedCount)
    }

    /**
     * DM ids are checked against the same set that holds status and user ids.
     */
    fun insertDmList(dmList: List<DirectMessage>, insertPos: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        if (dmList.any()) {
            // 追加
            dmList.forEach {
                if (mLoadedIdSet.contains(it.id)) {
                    // 重複
                    logger.dd("重複[${it.id}]")
                    ++skippedCount
                } else {
                    mStatusList.add(insertPos + insertCount, DMEventListData(it))
                    mLoadedIdSet.add(it.id)
                    ++insertCount
                }
            }
        }
        return InsertResult(insertCount, skippedCount)
    }

    /**
     * appendStatus records each id, so a repeated status id later in statusList is skipped as
     * well.
     */
    fun insertStatusList(statusList: List<Status>, insertPos: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0

        // 新着を先頭から順番に追加していく。
        if (statusList.any()) {
            statusList.forEach { status ->
                if (mLoadedIdSet.contains(status.id)) {
                    // 重複
                    logger.dd("重複[${status.text}][${status.id}]")
                    ++skippedCount
                } else {
                    appendStatus(insertPos + insertCount, status)
                    ++insertCount
                }
            }
        }

        return InsertResult(insertCount, skippedCount)
    }

    /**
     * Inserts the row and records its id with no duplicate check. Callers that need one must check
     * mLoadedIdSet first.
     */
    fun appendStatus(insertPos: Int, status: Status): StatusListData {
        logger.dd("[${status.id}]")
        val listData = StatusListData(status.id, status)
        mStatusList.add(insertPos, listData)
        mLoadedIdSet.add(status.id)  // 追加したステータスIDを記録
        return listData
    }

    /**
     * Thread rows are always appended at the end, never at a position. dm is null when dmMap has
     * no entry for the record's did, but the row is still added and marked as read.
     */
    fun appendDmThread(tabRecords: List<TabRecord>, dmMap: HashMap<Long, DirectMessage>) {
        tabRecords.forEach { record ->
            val dm = dmMap[record.did]
            if (!mLoadedIdSet.contains(record.did)) {
                // new data
                val listData = DMEventThreadData(record.did, dm)
                listData.readStatus = ListData.ReadStatus.Read  // 既読
                mStatusList.add(listData)
                mLoadedIdSet.add(record.did)  // 追加したDMスレッドIDを記録
            }
        }
    }

    /**
     * Stops a second spacer from stacking when the list already ends in one.
     */
    fun addDummySpacer(weight: Double = 1.0) {
        if (mStatusList.size > 0) {
            if (mStatusList.last.type == ListData.Type.DUMMY_SPACER) {
                return
            }
        }
        // スペーサーは末尾に１つだけ追加
        mStatusList.add(DummySpacerListData(weight))
    }

    /**
     * The spacer goes first because it sits after the pager. Removing it uncovers the pager, so
     * one call removes at most one spacer and then at most one pager-type row.
     */
    fun removeLastDummySpacerAndPager() {
        removeLastDummySpacer()

        // ページャを末尾から：
        if (mStatusList.size >= 1) {
            val last = mStatusList.last
            when (last.type) {
                ListData.Type.PAGER,
                ListData.Type.SEARCH_NEXT_QUERY,
                ListData.Type.ONE_STATUS_LOADER,
                ListData.Type.CURSOR,
                ListData.Type.PAGE,
                ListData.Type.SEARCH_AROUND_TWEETS_PAGER,
                ListData.Type.FUNCTION_BUTTON,
                ListData.Type.DM_PAGER -> {
                    // delete tab-record
                    val lastPagerRecordId = last.recordId
                    if (lastPagerRecordId >= 0) {
                        // The tab record is deleted asynchronously in coroutineScope, while the
                        // row below leaves the list at once whether or not that deletion succeeds.
                        tabDataStore.deleteTabRecordsAsync(coroutineScope, lastPagerRecordId)
                    }

                    logger.dd("delete pager item[${last.id}]")
                    mStatusList.removeLast()
                }
                else -> {
                    // 何もしない
                }
            }
        }
    }

    fun removeLastDummySpacer() {
        if (mStatusList.size >= 1) {
            if (mStatusList.last.type == ListData.Type.DUMMY_SPACER) {
                logger.dd("removed last dummy spacer[${mStatusList.last.id}]")
                mStatusList.removeLast()
            }
        }
    }

    /**
     * リツイートユーザーをリストに反映(準備)
     *
     * @param result 追加するリツイートユーザー
     */
    fun reflectRetweetedUsersToList(result: ResponseList<Status>) {
        // The steps are: strip the tail, append the retweet users after the current last row, then
        // restore only the spacer. No pager is added back here.
        val startTime = System.currentTimeMillis()

        // mStatusList の末尾のスペーサーを削除する
        removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startTime)

        val oldSize = mStatusList.size

        // 追加
        val (_, skippedCount) = insertRetweetUserListData(result, mStatusList.size)

        logger.ddWithElapsedTime(
            "loaded: new[${result.size}] " +
                "old size[$oldSize] size[${mStatusList.size}] skip[$skippedCount] " +
                "elapsed[{elapsed}ms]", startTime
        )

        // 次へ
        addDummySpacer()
    }

    /**
     * Linear scan that returns the first row with a matching id, or null if none matches.
     */
    fun findListData(statusId: Long): ListData? {
        // ステータスIDと一致するものを探す
        return mStatusList.find { it.id == statusId }
    }

    /**
     * DM/ステータスの追加位置を指定IDをもとに決める
     *
     * @param result DM/ステータスを含むリスト
     * @return 追加位置 (0 or mStatusListの位置)
     */
    fun findInsertPos(result: List<*>): Int {
        // An empty result gives position 0.
        if (result.isEmpty()) {
            return 0
        }

        // 追加候補項目の先頭IDがすでに存在する場合は位置決定に利用する可能性がある
        val dummy = result[0]
        // Only a list headed by a Status is positioned by id. Any other first element, such as a
        // DirectMessage, makes the method fall through to position 0.
        if (dummy is Status) {
            val firstId = dummy.id
            var resultIdInList = firstId
            // When the newest status is already loaded, the first unloaded status becomes the
            // pivot. If every status is loaded, the pivot stays firstId.
            if (mLoadedIdSet.contains(firstId)) {
                // 一番新しいデータが読み込まれている場合は次を調べる
                logger.dd("searching new data")

                // 未読込のデータが見つかったらブレークする
                for (i in 1 until result.size) {
                    val newData = result[i]
                    if (newData is Status) {
                        if (!mLoadedIdSet.contains(newData.id)) {
                            resultIdInList = newData.id
                            logger.dd("found new data[$resultIdInList]")
                            break
                        }
                    }
                }
            }
            logger.dd("first result id[$resultIdInList]")

            // 既存項目について、先頭のステータスIDよりも下の項目を探す
            for (insertPos in 0 until mStatusList.size) {
                // 下の項目で最初に見つかった要素の位置に追加する

                val current = mStatusList[insertPos]
                if (current.type == ListData.Type.STATUS) {
                    val id = current.id
                    // Rows with id -1 are never chosen as the anchor.
                    if (id != -1L && id <= resultIdInList) {
                        // より下の項目を見つけた => ここが挿入位置
                        logger.dd("resolved insert pos[$insertPos]")
                        return insertPos // 挿入位置を返す
                    }
                }
            }
            // 該当する項目は見つからなかった => リスト末尾
            return mStatusList.size
        }

        // ステータス以外 => リスト先頭
        return 0
    }

    /**
     * Inserted and skipped counts, which callers may destructure as (insertCount, skippedCount).
     */
    data class InsertResult(val insertCount: Int, val skippedCount: Int)

    fun removeListData(predicate: (ListData) -> Boolean): List<Long> {
        /**
         * filter builds a separate list first, so removing from mStatusList inside map does not
         * change the list being iterated. The returned ids include negative ones, although only
         * non-negative ids are dropped from mLoadedIdSet.
         */
        val removedItemList = mStatusList.filter(predicate).map { listData ->
            mStatusList.remove(listData)
            if (listData.id >= 0) {
                mLoadedIdSet.remove(listData.id)
            }
            listData.id
        }
        if (removedItemList.isNotEmpty()) {
            logger.dd("remove item : ${removedItemList.size}")
        }
        return removedItemList
    }
}
