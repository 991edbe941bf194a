package com.fennoria.pf_core

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.RetweetUserListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.shared_core.TPConfig

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CoroutineScope

import mastodon4j.api.entity.Account

import misskey4j.entity.Note

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.User

class StatusListOperationDelegate(
    private val mStatusList: LinkedList<ListData>,
    private val mLoadedIdSet: HashSet<String>,
    val logger: MyLogger,
    private val coroutineScope: CoroutineScope,
) : KoinComponent {
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    val size: Int get() = mStatusList.size

    data class InsertResult(val insertCount: Int, val skippedCount: Int)

    private fun insertIn(list: List<*>, position: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        list.forEach {
            when (it) {
                is User -> {
                    if (mLoadedIdSet.contains(it.id.toString())) {
                        logger.dd("重複:${it.name}")
                        ++skippedCount
                        return@forEach
                    }
                    mStatusList.add(position + insertCount, UserListData(it))
                    mLoadedIdSet.add(it.id.toString())
                    ++insertCount
                }
                is Account -> {     // mastodon4j.api.entity.Account
                    if (mLoadedIdSet.contains(it.id)) {
                        logger.dd("重複:@${it.acct}")
                        ++skippedCount
                        return@forEach
                    }
                    mStatusList.add(position + insertCount, MstUserListData(it))
                    mLoadedIdSet.add(it.id)
                    ++insertCount
                }
                is misskey4j.entity.User -> {
                    if (mLoadedIdSet.contains(it.id)) {
                        logger.dd("重複:@${it.getScreenNameWithHost()}")
                        ++skippedCount
                        return@forEach
                    }
                    mStatusList.add(position + insertCount, MkyUserListData(it))
                    mLoadedIdSet.add(it.id)
                    ++insertCount
                }
                else -> {
                    logger.ee("unknown type: ${it?.javaClass?.simpleName}")
                }
            }
        }

        return InsertResult(insertCount, skippedCount)
    }

    fun insertUsers(users: List<User>, position: Int) =
        insertIn(users, position)

    private fun insertRetweetUserListData(list: ResponseList<Status>, position: Int): InsertResult {
        var insertCount = 0
        var skippedCount = 0
        list.forEach {
            val user = it.user
            if (mLoadedIdSet.contains(user.id.toString())) {
                logger.dd("重複:${user.name}")
                ++skippedCount
                return@forEach
            }
            mStatusList.add(position + insertCount, RetweetUserListData(user, it))
            mLoadedIdSet.add(user.id.toString())
            ++insertCount
        }

        return InsertResult(insertCount, skippedCount)
    }

    fun insertMstUsers(users: List<Account>, position: Int) =
        insertIn(users, position)

    fun insertMkyUsers(users: List<misskey4j.entity.User>, position: Int) =
        insertIn(users, position)

    fun appendTwStatus(position: Int, status: Status): StatusListData {
        logger.dd("[${status.id}]")
        val listData = StatusListData(status.id, status)
        add(position, listData)
        return listData
    }

    fun appendMstStatus(position: Int, status: mastodon4j.api.entity.Status): MstStatusListData {
        logger.dd("[${status.id}]")
        val listData = MstStatusListData(DataId(status.id), status)
        add(position, listData)
        return listData
    }

    fun appendMkyNote(position: Int, note: Note): MkyNoteListData {
        logger.dd("[${note.id}]")
        val listData = MkyNoteListData(DataId(note.id), note)
        add(position, listData)
        return listData
    }

    fun clear() {
        mStatusList.clear()
        mLoadedIdSet.clear()
    }

    fun findListData(id: String): ListData? {
        return mStatusList.firstOrNull { it.id == id }
    }

    fun replace(listData: ListData) {
        val position = mStatusList.indexOfFirst { it.id == listData.id }
        if (position >= 0) {
            mStatusList[position] = listData
            mLoadedIdSet.add(listData.id)
        } else {
            logger.ee("not found: ${listData.id}")
        }
    }

    fun add(position: Int, listData: ListData) {
        mStatusList.add(position, listData)
        if ("-1" != listData.id) {
            mLoadedIdSet.add(listData.id)
        }
    }

    fun add(listData: ListData) {
        mStatusList.add(listData)
        if ("-1" != listData.id) {
            mLoadedIdSet.add(listData.id)
        }
    }

    fun addDummySpacer(ratio: Double = 1.0) {
        if (mStatusList.size > 0) {
            val listData = mStatusList.last()
            if (listData.type == ListData.Type.DUMMY_SPACER) {
                // 重複追加しない
                return
            }
        }
        val listData = DummySpacerListData(ratio)
        mStatusList.add(listData)
    }

    fun removeListData(predicate: (ListData) -> Boolean): List<String> {
        val removeItems = mStatusList.filter { predicate(it) }
        return removeItems.map {
            mStatusList.remove(it)
            if ("-1" != it.id) {
                mLoadedIdSet.remove(it.id)
            }
            it.id
        }.also {
            if (it.isNotEmpty()) {
                logger.dd("remove item : ${it.size}")
            }
        }
    }

    // 末尾の「過去ツイート検索」「ダミースペーサ」を削除
    fun removeLastDummySpacerAndPager() {
        removeLastDummySpacer()

        if (mStatusList.size >= 1) {
            // 末尾がPagerなら削除
            val listData = mStatusList.last()
            if (listData.type.isPagerOrFunctionButton() ||
                listData.type == ListData.Type.ONE_STATUS_LOADER
            ) {
                // マージしたレコードがあれば削除
                val recordId = listData.recordId
                if (recordId >= 0L) {
                    tabDataStore.deleteTabRecordsAsync(coroutineScope, recordId)
                }
                logger.dd("delete pager item[${listData.id}]")
                mStatusList.removeLast()
            }
        }
    }

    // 末尾の「ダミースペーサ」を削除
    fun removeLastDummySpacer() {
        if (mStatusList.size >= 1) {
            // 末尾がダミースペーサなら削除
            if (mStatusList.last().type == ListData.Type.DUMMY_SPACER) {
                // ダミースペーサ削除
                logger.dd("removed last dummy spacer[${mStatusList.last().id}]")
                mStatusList.removeLast()
            }
        }
    }

    // 末尾の「過去ツイート検索」を作り直す
    fun recreateLastPager() {
        removeLastDummySpacerAndPager()

        // 過去ツイートロード用のスペースを追加
        val getCount = TPConfig(logger).tweetGetCount
        val listData = when (mStatusList.isEmpty()) {
            true -> {
                logger.dd("単純ロードページャ追加")
                PagingListData(Paging(1, getCount))
            }
            false -> {
                val lastData = mStatusList.last()
                if (lastData.type == ListData.Type.TW_STATUS) {
                    // 末尾は「ステータス」のため、通常ページャを追加
                    val paging = Paging(1, getCount + 1)
                    paging.maxId = lastData.idAsLong
                    logger.dd("末尾に過去データロード用ページャ追加, maxId[${paging.maxId}]")
                    PagingListData(paging)
                } else {
                    null
                }
            }
        }
        if (listData != null) {
            mStatusList.add(listData)
        }
    }

    fun reflectRetweetedUsersToList(
        result: ResponseList<Status>,
        mainActivityViewModel: MainActivityViewModelImpl
    ) {
        val startMills = System.currentTimeMillis()

        removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startMills)

        val oldSize = mStatusList.size
        val (_, skipCount) = insertRetweetUserListData(result, mStatusList.size)

        logger.ddWithElapsedTime(
            StringBuilder()
                .append("loaded: new[${result.size}]")
                .append(" old size[$oldSize]")
                .append(" size[${mStatusList.size}]")
                .append(" skip[$skipCount]")
                .append(" elapsed[{elapsed}ms]")
                .toString(),
            startMills
        )

        // 末尾に「ダミースペーサ」を追加する
        addDummySpacer(mainActivityViewModel.dummySpacerRatio)
    }
}
