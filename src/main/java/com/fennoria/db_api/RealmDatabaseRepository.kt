package com.fennoria.db_api

import android.app.Activity
import android.content.Context
import com.fennoria.domain.RowType

/**
 * The Realm raw data store.
 */
interface RealmDatabaseRepository {

    /**
     * Moves the raw data to SQLite and returns a message describing the result.
     */
    suspend fun convertToSQLiteAsync(activity: Activity): String

    fun countRawJson(rowType: RowType): Int?

    fun deleteRealmFile()

    fun getFileSize(): String

    fun initRealm()

    fun isRealmOomDetected(): Boolean

    fun setRealmOomDetected(detected: Boolean)

    fun showRawDataStoreTypeSettingsActivity(context: Context)
}
