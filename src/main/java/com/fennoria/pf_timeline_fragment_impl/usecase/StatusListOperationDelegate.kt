/*
 * Keeps a caller-owned timeline list and its matching set of loaded ids in step as items are
 * appended, inserted at an index or removed. Both collections are passed in, so every change made
 * here is seen by their owner. The insert helpers place users, accounts, DMs or retweet users at a
 * given index, skip any whose id is already in the set, and return inserted and skipped counts.
 * Before new data or a fresh pager is appended, the trailing dummy spacer and pager are removed,
 * and the pager's tab record is deleted asynchronously. A spacer is then added back at the end.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ListData.Type
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import mastodon4j.api.entity.Account
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.User
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

class StatusListOperationDelegate(
    private val mStatusList: LinkedList<ListData>,
    private val mLoadedIdSet: HashSet<String>,
    private val logger: MyLogger,
    private val coroutineScope: CoroutineScope,
) : KoinComponent {

    /**
     * Resolved lazily through Koin with this delegate's logger as parameter; here it is used only
     * to delete the tab record behind a removed pager.
     */
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    // 一覧クリア
    fun clear() {
        mStatusList.clear()
        mLoadedIdSet.clear()
    }

    /**
     * Linear scan that returns the first item with an equal id, or null when none matches.
     */
    fun findListData(id: String): ListData? {
        return mStatusList.find { it.id == id }
    }

    fun add(listData: ListData) {
        mStatusList.add(listData)
        // Items with id "-1" are never recorded in the set, so they never make a later item count
        // as a duplicate.
        if (listData.id != "-1") {
            mLoadedIdSet.add(listData.id)
        }
    }

    /**
     * n must lie in 0..size, otherwise LinkedList throws IndexOutOfBoundsException.
     */
    fun add(n: Int, listData: ListData) {
        mStatusList.add(n, listData)
        if (listData.id != "-1") {
            mLoadedIdSet.add(listData.id)
        }
    }

    val size: Int
        get() = mStatusList.size

    fun addDummySpacer(ratio: Double = 1.0) {
        // The spacer is added only when the list is empty or its last item is not already a
        // spacer, so two calls in a row leave a single spacer.
        if (size <= 0 || mStatusList.last.type != Type.DUMMY_SPACER) {
            mStatusList.add(DummySpacerListData(ratio))
        }
    }

    fun removeListData(predicate: (ListData) -> Boolean): List<String> {
        // Matches are collected into a separate list first, so the removals below never change
        // mStatusList while it is being iterated.
        val list = mStatusList.filter {
            predicate(it)
        }

        val removeIdList = list.map {
            // Removes the first element equal to this one. Ids of "-1" items are still returned,
            // even though they were never in the set.
            mStatusList.remove(it)
            // 全ロード済みIDセットからも削除
            if (it.id != "-1") {
                mLoadedIdSet.remove(it.id)
            }

            it.id
        }

        if (removeIdList.isNotEmpty()) {
            logger.dd("remove item : " + removeIdList.size)
        }

        return removeIdList
    }

    /**
     * No duplicate check is made here; the Long status id is stored in the set as its decimal
     * string.
     */
    fun appendTwStatus(n: Int, status: Status): StatusListData {
        logger.dd("[${status.id}]")
        val listData = StatusListData(status.id, status)
        mStatusList.add(n, listData)
        mLoadedIdSet.add(status.id.toString())
        return listData
    }

    fun appendDmThread(
        tabRecords: List<TabRecord>,
        dmMap: HashMap<Long, DirectMessage>
    ) {
        tabRecords.forEach {
            val message = dmMap[it.didAsLong]
            // Threads are keyed by the did string. A thread whose message is absent from dmMap is
            // still appended, with a null message, and is marked read.
            if (!mLoadedIdSet.contains(it.did.did)) {
                // 未追加
                val listData = DMEventThreadData(it.didAsLong, message)
                listData.readStatus = ListData.ReadStatus.Read
                mStatusList.add(listData)
                mLoadedIdSet.add(it.did.did)
            }
        }
    }

    fun appendMstStatus(n: Int, status: mastodon4j.api.entity.Status): MstStatusListData {
        logger.dd("[${status.id}]")
        val listData = MstStatusListData(DataId(status.id), status)
        mStatusList.add(n, listData)
        mLoadedIdSet.add(status.id)
        return listData
    }

    fun appendMkyNote(n: Int, note: Note): MkyNoteListData {
        logger.dd("[${note.id}]")
        val listData = MkyNoteListData(DataId(note.id), note)
        mStatusList.add(n, listData)
        mLoadedIdSet.add(note.id)
        return listData
    }

    private fun insertIn(
        itemList: List<*>,
        index: Int,
    ): InsertResult {
        // count moves the insert point forward so the input order is kept. For example, at index 5
        // with items A, duplicate, B, item A lands at 5 and B at 6.
        var count = 0
        var skipCount = 0
        for (item in itemList) {
            val targetId: String
            when (item) {
                is User -> {
                    if (mLoadedIdSet.contains(item.id.toString())) {
                        logger.dd("重複:" + item.name)
                        skipCount++
                        continue
                    }
                    mStatusList.add(index + count, UserListData(item))
                    targetId = item.id.toString()
                }
                is Account -> {
                    if (mLoadedIdSet.contains(item.id)) {
                        logger.dd("重複:@" + item.acct)
                        skipCount++
                        continue
                    }
                    mStatusList.add(index + count, MstUserListData(item))
                    targetId = item.id
                }
                is misskey4j.entity.User -> {
                    if (mLoadedIdSet.contains(item.id)) {
                        logger.dd("重複:@" + item.getScreenNameWithHost())
                        skipCount++
                        continue
                    }
                    mStatusList.add(index + count, MkyUserListData(item))
                    targetId = item.id
                }
                is DirectMessage -> {
                    if (mLoadedIdSet.contains(item.id.toString())) {
                        logger.dd("重複[${item.id}]")
                        skipCount++
                        continue
                    }
                    mStatusList.add(index + count, DMEventListData(item))
                    targetId = item.id.toString()
                }
                else -> {
                    // Unknown types are neither inserted nor counted as skipped.
                    logger.ee("unknown type: " + item?.javaClass?.simpleName)
                    continue
                }
            }
            // add items to loaded id set
            mLoadedIdSet.add(targetId)
            count++
        }
        return InsertResult(count, skipCount)
    }

    private fun insertRetweetUserListData(
        statusList: ResponseList<Status>,
        index: Int,
    ): InsertResult {
        var count = 0
        var skipCount = 0
        statusList.forEach { status ->
            val user = status.user!!
            // Dedup is by user id, so a user who appears in several statuses is listed only once.
            if (mLoadedIdSet.contains(user.id.toString())) {
                logger.dd("重複:" + user.name)
                skipCount++
            } else {
                val newListData = RetweetUserListData(user, status)
                mStatusList.add(index + count, newListData)

                count++
                mLoadedIdSet.add(user.id.toString())
            }
        }
        return InsertResult(count, skipCount)
    }

    fun insertUsers(users: List<User>, index: Int): InsertResult {
        return insertIn(users, index)
    }

    fun insertMstUsers(users: List<Account>, index: Int): InsertResult {
        return insertIn(users, index)
    }

    fun insertMkyUsers(users: List<misskey4j.entity.User>, index: Int): InsertResult {
        return insertIn(users, index)
    }

    fun insertDmList(dmList: List<DirectMessage>, index: Int): InsertResult {
        return insertIn(dmList, index)
    }

    fun recreateLastPager() {
        // 最後のダミースペーサとページャを削除
        removeLastDummySpacerAndPager()

        // 最後のページャを作り直し
        val tweetGetCount = TPConfig(logger).getTweetGetCount()
        // An empty list gets a plain first-page pager with no maxId.
        if (size == 0) {
            // 単純ロードページャ作成
            logger.dd("単純ロードページャ追加")

            val paging = Paging(1, tweetGetCount)
            mStatusList.add(PagingListData(paging))
        } else {
            val lastStatus = mStatusList.last
            // If the last item is not a status, no pager is added.
            if (lastStatus.type == Type.STATUS) {
                // ページャを作成して追加(重複分も+1で取得)
                val paging = Paging(1, tweetGetCount + 1)
                paging.maxId = lastStatus.idAsLong
                logger.dd("末尾に過去データロード用ページャ追加, maxId[${paging.maxId}]")
                mStatusList.add(PagingListData(paging))
            }
        }
    }

    // RTユーザリストを末尾に追加
    fun reflectRetweetedUsersToList(
        result: ResponseList<Status>,
        mainActivityViewModel: MainActivityViewModelImpl
    ) {
        val start = System.currentTimeMillis()

        // 最後のページャ削除
        removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", start)

        // Kept only for the log line below.
        val oldListSize = size

        // 末尾に追加
        val (_, skippedCount) = insertRetweetUserListData(result, size)

        logger.ddWithElapsedTime("loaded: new[" + result.size + "] old size[" + oldListSize + "] size[" + size + "] skip[" + skippedCount + "] elapsed[{elapsed}ms]", start)

        // 最後にダミースペーサを追加
        addDummySpacer(mainActivityViewModel.dummySpacerRatio)
    }

    fun removeLastDummySpacer() {
        // The size check comes first because LinkedList.last throws NoSuchElementException on an
        // empty list.
        if (size >= 1 && mStatusList.last.type == Type.DUMMY_SPACER) {
            logger.dd("removed last dummy spacer[" + mStatusList.last.id + "]")
            mStatusList.removeLast()
        }
    }

    /**
     * Only the single last item is checked after the spacer goes. For example, an item before a
     * pager that is itself a pager stays in the list.
     */
    fun removeLastDummySpacerAndPager() {
        // 最後のダミースペーサを削除
        removeLastDummySpacer()

        // 最後のページャを削除
        if (size >= 1) {
            val pagerOrFunctionButton = mStatusList.last

            // Besides pagers and function buttons, a one-status loader at the tail is also
            // removed.
            if (pagerOrFunctionButton.type.isPagerOrFunctionButton() || pagerOrFunctionButton.type == Type.ONE_STATUS_LOADER) {
                // DB上のレコード削除
                val recordId = pagerOrFunctionButton.recordId
                // A negative recordId means there is no stored record. Deletion is launched in
                // coroutineScope, while the in-memory item is removed right away without waiting
                // for it.
                if (recordId >= 0) {
                    tabDataStore.deleteTabRecordsAsync(coroutineScope, recordId)
                }

                logger.dd("delete pager item[" + pagerOrFunctionButton.id + "]")
                mStatusList.removeLast()
            }
        }
    }

    /**
     * insertCount counts rows added to the list and skippedCount counts duplicates of loaded ids;
     * unknown item types are in neither.
     */
    data class InsertResult(val insertCount: Int, val skippedCount: Int)
}
