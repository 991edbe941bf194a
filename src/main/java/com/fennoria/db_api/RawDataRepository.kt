package com.fennoria.db_api

import androidx.collection.LruCache
import com.fennoria.domain.RowType
import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.User

/**
 * The raw JSON store (SQLite or Realm, see DBConfig): every loaded status, note, notification,
 * user... is kept as its JSON text under (row type, did), and parsed back on demand. The load
 * methods return null when nothing is stored under the id.
 */
interface RawDataRepository {

    // -------------------------------------------------------------------------------------
    // any row type

    fun loadJsonOf(did: String, rowType: RowType): String?

    /**
     * Calls storeLogic with (did, json) for every id that is stored; returns how many were found.
     */
    fun loadRawJsonList(rowType: RowType, ids: List<String>, storeLogic: (did: String, json: String) -> Unit): Int

    fun saveJsonDumpDataList(dumpInfoList: List<JsonDumpDataByLong>, rowType: RowType)

    fun saveJsonDumpDataListByString(dumpInfoList: List<JsonDumpDataByString>, rowType: RowType)

    fun saveStatusJson(did: String, json: String, rowType: RowType): Boolean

    fun deleteRawJson(rowType: RowType): Boolean

    fun getRawDataCountInSQLite(): Int

    // -------------------------------------------------------------------------------------
    // Twitter

    fun loadStatus(statusId: Long): Status?

    fun loadStatusJson(statusId: Long): String?

    fun saveStatusJson(statusId: Long, rawText: String): Boolean

    /**
     * Loads all of statusIds into statusCache and returns the one with targetStatusId.
     */
    fun loadStatuses(targetStatusId: Long, statusIds: ArrayList<Long>, statusCache: LruCache<Long, Status>): Status?

    fun saveStatuses(dbLogDumpTargetList: ArrayList<StatusDumpInfo>)

    /**
     * Parses the rows of didArray into outStatusMap or outDMMap (by rowType); returns the count.
     */
    fun loadRawDataToMap(
        rowType: RowType,
        didArray: ArrayList<Long>,
        outStatusMap: HashMap<Long, Status>?,
        outDMMap: HashMap<Long, DirectMessage>?
    ): Int

    fun loadUser(userId: Long): User?

    fun getDmUserCount(): Int

    fun loadDMEvent(dmEventId: Long): DirectMessage?

    fun loadDMEventJson(dmEventId: Long): String?

    fun saveDMEventRawJson(
        dmList: DirectMessageList,
        dmJsonList: ArrayList<String>,
        users: ResponseList<User>,
        userJsonList: ArrayList<String>
    ): Int

    // -------------------------------------------------------------------------------------
    // Mastodon

    fun loadMstStatus(statusId: String): mastodon4j.api.entity.Status?

    fun loadMstStatusJson(statusId: String): String?

    fun loadMstConversation(conversationId: String): mastodon4j.api.entity.Conversation?

    fun loadMstConversationJson(conversationId: String): String?

    // -------------------------------------------------------------------------------------
    // Misskey

    fun loadMkyNote(noteId: String): misskey4j.entity.Note?

    fun loadMkyNoteJson(noteId: String): String?

    fun loadMkyFavorite(favoriteId: String): misskey4j.api.response.i.IFavoritesResponse?

    fun loadMkyFavoriteJson(favoriteId: String): String?

    fun loadMkyNotification(notificationId: String): misskey4j.entity.Notification?

    fun loadMkyNotificationJson(notificationId: String): String?

    fun loadMkyUserReaction(userReactionId: String): misskey4j.api.response.notes.UsersReactionsResponse?
}
