package com.fennoria.db_util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.domain.RowType
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

/**
 * The Realm raw data store (raw JSON by row type and did in db.realm), as RealmRawDataStoreImpl
 * implements it and RawDataWrapper / RealmCorruptionRecovererImpl call it.
 */
interface RealmRawDataStore {
    fun compactRealmFile(context: Context)

    /**
     * RowType.INVALID counts every row; null when the store can't be read.
     */
    fun countRawJson(context: Context, rowType: RowType): Int?

    fun loadRawJson(context: Context, rowType: RowType, id: Long): String?

    fun deleteRawJson(context: Context, rowType: RowType): Boolean

    /**
     * Deletes the rows of the given (did, row type) pairs, dids[i] with rowTypes[i].
     */
    fun deleteRecords(context: Context, dids: ArrayList<Long>, rowTypes: ArrayList<RowType>)

    fun isValidDB(context: Context): Boolean

    fun loadRawDataToMap(
        context: Context,
        rowType: RowType,
        ids: ArrayList<Long>?,
        statusMap: HashMap<Long, Status>?,
        dmEventMap: HashMap<Long, DirectMessage>?
    ): Int

    fun doRemoveOldAndNotRelatedRawData(context: Context, db: SQLiteDatabase): String?

    fun saveDMEventRawJson(
        context: Context,
        dmList: List<DirectMessage>?,
        dmJsonList: List<String>,
        userList: List<User>?,
        userJsonList: List<String>
    ): Int

    fun saveRawJson(context: Context, rowType: RowType, did: Long, json: String?): Boolean

    fun saveStatuses(context: Context, dumpInfoList: ArrayList<StatusDumpInfo>)

    fun getRealmFileSize(context: Context): Long

    fun getExistDMUserIds(context: Context, userIdSet: Set<Long>): Set<Long>?
}
