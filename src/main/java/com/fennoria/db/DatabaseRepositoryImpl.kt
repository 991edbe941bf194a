/*
 * Implements the database repository over several stores: the SQLite tab database tabtweets.db, a
 * separate raw-data database, a Realm file and default shared preferences. Deletion runs inside
 * Stats.useDBAccessNoSuspend on a writable handle. The debug methods report each file's size in KB
 * followed by row counts. The Realm OOM flag is read and written under one preference key.
 * initRealm sets up the Realm library for the Realm-backed store.
 */
package com.fennoria.db

import android.content.Context
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDiskIOException
import android.preference.PreferenceManager

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.db.realm.MyRawDataRealm
import com.fennoria.db.sqlite.MyRawDataSQLite
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RealmMigrationUseCaseInterface
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats

import io.realm.Realm

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil

import java.io.File

class DatabaseRepositoryImpl(val context: Context) : DatabaseRepository {
    /**
     * タブ情報を削除(リフレッシュ)する
     */
    override suspend fun resetTabDataAsync(context: Context) : Boolean {
        MyLog.dd("start task")
        val useCase = DeleteAllTabRecordsUseCase(context)
        useCase.resetTabDataAsync()
        MyLog.dd("complete task")
        return true
    }

    override fun deleteOldTabRecords(tabId: Long, didLimit: Long) {
        Stats.useDBAccessNoSuspend {
            // A null handle ends the block quietly, so nothing is deleted or logged.
            val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context)
                ?: return@useDBAccessNoSuspend
            val startMsec = System.currentTimeMillis()
            try {
                // -1 deletes every row of the tab. Any other value deletes only rows whose did is
                // strictly below it, e.g. didLimit 500 keeps did 500 and above.
                val delCount = if (didLimit == -1L) {
                    db.delete(
                        "tab_record", "tabid=?",
                        arrayOf("" + tabId)
                    )
                } else {
                    db.delete(
                        "tab_record", "tabid=? AND did < ?",
                        arrayOf("" + tabId, "" + didLimit)
                    )
                }
                MyLog.ddWithElapsedTime(" tab_record deleted ($delCount) [{elapsed}ms]", startMsec)

                // 不要となった Raw Data を削除する
                RawDataUtil.doRemoveOldAndNotRelatedRawData(context, db)
                // Both timings count from the same startMsec, so this figure is cumulative and
                // includes the tab_record delete.
                MyLog.ddWithElapsedTime(" raw_data deleted [{elapsed}ms]", startMsec)
            } catch (e: SQLiteDiskIOException) {
                MyLog.e(e)
            } catch (e: SQLiteDatabaseCorruptException) {
                MyLog.e(e)
            }
        }
    }

    override fun gatherDatabaseInfoForDebug(info: PaneInfo?, accountId: AccountId): String {
        // Size uses integer division, e.g. 1500 bytes gives "1KB" and 900 bytes gives "0KB". A
        // missing file gives "not found", but the queries below still run.
        val dbpath = context.applicationInfo.dataDir + "/databases/tabtweets.db"
        val file = File(dbpath)
        var text = ""
        text += if (file.exists()) {
            "" + file.length() / 1024 + "KB"
        } else {
            "not found"
        }

        // The lambda appends one line per count to the size text and yields the finished string as
        // the result.
        return MyDatabaseUtil.executeWithReadableDatabase(context) { db ->
            var c: Int
            c = SQLiteUtil.getIntVal(db, "SELECT count(tabid) FROM account_tab_info", null, 0)
            text += "\n  account_tab_info: $c"
            c = SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record", null, 0)
            text += "\n  tab_record: $c"
            if (info != null) {
                val tabKey = info.tabKey
                if (tabKey != null) {
                    val tabId = MyDatabaseUtil.getTabId(db, accountId, tabKey)
                    text += "\n  tabid(current): $tabId"
                    // A tabid of -1 is still printed but skips the per-tab count query.
                    if (tabId != -1L) {
                        c = SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=?", arrayOf("" + tabId), 0)
                        text += "\n  tab_record(current): $c"
                    }
                }
            }

            text
        }
    }

    override fun gatherRawDataDBInfoForDebug(): String {
        val dbpath = context.applicationInfo.dataDir + "/databases/raw_data.db"
        val file = File(dbpath)
        var text = ""
        text += if (file.exists()) {
            "" + file.length() / 1024 + "KB"
        } else {
            "not found"
        }

        // RawData はメインのデータベースとは別のデータベースファイルに格納している
        text += "\n  raw_data: " + MyRawDataSQLite.countRawJson(context, RowType.INVALID)

        return text
    }

    override fun isRealmOomDetected(): Boolean {
        // Key shared with setRealmOomDetected; reads false until it has been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RealmOOMDetected", false)
    }

    override fun setRealmOomDetected(realmOomDetected: Boolean) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        editor.putBoolean("RealmOOMDetected", realmOomDetected)
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // isRealmOomDetected at once.
        editor.apply()
    }

    /**
     * The context parameter, not the repository's, builds both the dialog and the task, so it must
     * be one that can show a dialog.
     */
    override fun showVacuumDBTaskConfirmDialog(context: Context, finishActivityOnSuccess: Boolean) {
        val builder = MyAlertDialog.Builder(context)
        builder.setTitle(R.string.config_vacuum_db)
        builder.setMessage(R.string.config_vacuum_db_confirm_message)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            val task = VacuumDBTask(context, finishActivityOnSuccess)
            task.parallelExecute()
        }
        builder.setNegativeButton(R.string.common_cancel, null as DialogInterface.OnClickListener?)
        builder.create().show()
    }

    override fun getRealmMigrationUseCase(context: Context, firebaseAnalytics: FirebaseAnalyticsCompat, coroutineTarget: CoroutineTarget): RealmMigrationUseCaseInterface {
        // Each call creates a new use case with this repository and a fresh RawDataRepositoryImpl.
        return RealmMigrationUseCase(context, this, RawDataRepositoryImpl(context), firebaseAnalytics, coroutineTarget)
    }

    override fun getRealmDBInfoForDebug(): String {
        // Realm データベースの情報を出力
        val fileName = "db.realm"
        // Unlike the SQLite files, the Realm path comes from StorageUtil rather than the databases
        // directory.
        val path = StorageUtil.makeInternalDataFileFullPath(context, fileName)

        val file = File(path)
        var text = ""
        text += if (file.exists()) {
            "" + file.length() / 1024 + "KB"
        } else {
            "not found"
        }

        text += "\n  raw_data: " + MyRawDataRealm.countRawJson(context, RowType.INVALID)

        return text
    }

    fun initRealm() {
        // Realm.init must run before any Realm instance is obtained.
        Realm.init(context)
    }
}
