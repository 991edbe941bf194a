/*
 * Turns twitter4j DM events and users into raw JSON strings and persists both kinds. The gather
 * functions return lists in the same order as their input. saveToDatabase relies on that order,
 * pairing each message or user with the JSON at the same index, so both lists must come from the
 * same collections. It writes the DM tab records, then the raw event JSON, then the raw user JSON,
 * and returns only the tab-record count.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.TwitterObjectFactory
import twitter4j.User

object MessageUtil {
    /**
     * One JSON string per message, in iteration order.
     */
    fun gatherDMEventJsonList(dmList: DirectMessageList): ArrayList<String> {
        val dmJsonList = ArrayList<String>()
        for (message in dmList) {
            val json = TwitterObjectFactory.getRawJSON(message)
            dmJsonList.add(json)
        }
        return dmJsonList
    }

    /**
     * A null response list gives an empty list rather than null.
     */
    fun gatherUserJsonList(responseList: ResponseList<User>?): ArrayList<String> {
        val userJsonList = ArrayList<String>()
        if (responseList != null) {
            for (user in responseList) {
                val json = TwitterObjectFactory.getRawJSON(user)
                userJsonList.add(json)
            }
        }
        return userJsonList
    }

    fun saveToDatabase(
        f: TimelineFragment,
        tabKey: TabKey?,
        tabid: TabId,
        messages: DirectMessageList?,
        dmJsonList: ArrayList<String>,
        responseList: ResponseList<User>?,
        userJsonList: ArrayList<String>,
    ): Int {
        // Start time for the elapsed-time log below.
        val elapsed = System.currentTimeMillis()

        // フラグメントが無効になっていたら保存しない
        if (!f.pagerFragmentViewModel.isFragmentAlive) {
            return 0
        }

        var addedCount = 0

        val tabAccountId = f.tabAccountId

        messages?.let {
            val messageDataStore = f.messageDataStore
            // This count is the return value; the raw JSON saves below do not change it.
            addedCount = messageDataStore.saveDMTabRecords(tabid, it, tabAccountId)
            MyLog.ddWithElapsedTime(
                "saved(meta) [$tabKey] tabid=[$tabid][${addedCount}records] elapsed[{elapsed}ms]",
                elapsed
            )
        }
        messages?.let {
            val rawDataRepository = f.rawDataRepository
            val jsonDataList = ArrayList<JsonDumpDataByLong>()
            // This needs dmJsonList to be at least as long as messages; a shorter list makes the
            // index lookup throw.
            for ((index, message) in messages.withIndex()) {
                val json = dmJsonList[index]
                jsonDataList.add(JsonDumpDataByLong(message.id, json))
            }
            rawDataRepository.saveJsonDumpDataList(jsonDataList, RowType.DM_EVENT)
        }
        responseList?.let {
            val rawDataRepository = f.rawDataRepository
            val jsonDataList = ArrayList<JsonDumpDataByLong>()
            // Keyed by user id and stored under DM_USER, with the same index pairing against
            // userJsonList.
            for ((index, user) in responseList.withIndex()) {
                val json = userJsonList[index]
                jsonDataList.add(JsonDumpDataByLong(user.id, json))
            }
            rawDataRepository.saveJsonDumpDataList(jsonDataList, RowType.DM_USER)
        }
        return addedCount
    }
}
