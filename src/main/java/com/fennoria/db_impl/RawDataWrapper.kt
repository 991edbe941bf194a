/*
 * Sends each raw-data operation to either the Realm store or the SQLite store, as chosen by
 * DBConfig.rawDataStoreType. The setting is read again on every call, so a change to it takes
 * effect on the next call. The Realm store is resolved lazily through Koin with this wrapper's
 * logger. The SQLite store is built lazily on first access, so a store that is never used is never
 * created.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_util.RealmRawDataStore
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.domain.RowType
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class RawDataWrapper(
    private val logger: MyLogger,
) : KoinComponent {
    val realmRawDataStore: RealmRawDataStore by inject { parametersOf(logger) }

    val sqliteRawDataStore: SQLiteRawDataStore by lazy {
        SQLiteRawDataStore(logger = logger)
    }

    fun doRemoveOldAndNotRelatedRawData(context: Context?, db: SQLiteDatabase): String? {
        // A null context skips cleanup in both stores and returns null.
        context ?: return null
        // Only an exact Realm setting picks Realm, and every other store type falls through to
        // SQLite.
        return if (DBConfig.rawDataStoreType == RawDataStoreType.Realm) {
            realmRawDataStore.doRemoveOldAndNotRelatedRawData(context, db)
        } else {
            sqliteRawDataStore.doRemoveOldAndNotRelatedRawData(context, db)
        }
    }

    /**
     * 存在するDMのユーザーIDセットを取得する
     */
    fun getExistDMUserIds(context: Context, userIdSet: Set<Long>): Set<Long> {
        // TODO tabIds引数も必要？
        return if (DBConfig.rawDataStoreType == RawDataStoreType.Realm) {
            realmRawDataStore.getExistDMUserIds(context, userIdSet)
        } else {
            sqliteRawDataStore.getExistDMUserIds(context, userIdSet)
        }
    }

    fun loadRawJson(
        context: Context,
        rowType: RowType,
        id: Long
    ): String? {
        // Like the other methods, this picks Realm only for the Realm type and otherwise reads
        // from SQLite.
        if (DBConfig.rawDataStoreType == RawDataStoreType.Realm) {
            return realmRawDataStore.loadRawJson(context, rowType, id)
        }
        return sqliteRawDataStore.loadRawJson(context, rowType, id)
    }
}
