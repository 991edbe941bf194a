/*
 * Serves the Realm database operations by handing each call to a helper: SQLite conversion goes to
 * a converter presenter tied to the given activity, and counting, deleting and sizing go to a new
 * RealmRawDataStoreImpl built on each call. A boolean under the key "RealmOOMDetected" in
 * PrefUtil's shared preferences is read and written by one pair of methods that share that key.
 */
package com.fennoria.db_realm

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.db_realm.convert.RawDataStoreTypeConverterPresenter
import com.fennoria.db_realm.convert.RawDataStoreTypeSettingsActivity
import com.fennoria.domain.RowType
import io.realm.Realm
import jp.quasatro.util.MyLogger

class RealmDatabaseRepositoryImpl(
    private val context: Context,
    private val logger: MyLogger
) : RealmDatabaseRepository {
    /**
     * Builds a fresh presenter per call, always targets SQLite, and returns the presenter's string
     * result unchanged.
     */
    override suspend fun convertToSQLiteAsync(activity: Activity): String {
        val converter = RawDataStoreTypeConverterPresenter(activity, logger)
        return converter.doConvertAsync(RawDataStoreType.SQLite)
    }

    override fun countRawJson(rowType: RowType): Int? {
        val realmRawDataStore = RealmRawDataStoreImpl(logger)
        return realmRawDataStore.countRawJson(context, rowType)
    }

    override fun deleteRealmFile() {
        val realmRawDataStore = RealmRawDataStoreImpl(logger)
        realmRawDataStore.deleteRealmFile(context)
    }

    override fun getFileSize(): String {
        val realmRawDataStore = RealmRawDataStoreImpl(logger)
        return realmRawDataStore.getFileSize()
    }

    override fun initRealm() {
        Realm.init(context)
        logger.dd("initialized")
    }

    override fun isRealmOomDetected(): Boolean {
        // Returns false until the flag has been written once.
        return PrefUtil.getSharedPreferences().getBoolean("RealmOOMDetected", false)
    }

    override fun setRealmOomDetected(detected: Boolean) {
        val editor = PrefUtil.getSharedPreferences().edit()
        editor.putBoolean("RealmOOMDetected", detected)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    /**
     * Uses the parameter context, which shadows the constructor's context, so the screen starts
     * from the caller's context.
     */
    override fun showRawDataStoreTypeSettingsActivity(context: Context) {
        val intent = Intent(context, RawDataStoreTypeSettingsActivity::class.java)
        context.startActivity(intent)
    }
}
