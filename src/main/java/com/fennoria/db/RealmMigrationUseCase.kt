/*
 * Decides at startup, from a status integer kept in default shared preferences, whether raw data
 * must be moved into Realm or an invalid Realm store must be discarded. migrateToRealm reads that
 * status and then either hands setupLogic to a MigrateToRealmTask, checks the Realm file, or
 * records that checking is done. resetTabDataIfRealmErrorDetected reacts to a flag held by the
 * database repository. Both recovery paths end in executeRecovery.
 */
package com.fennoria.db

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.db.realm.MyRawDataRealm
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.RealmMigrationUseCaseInterface
import jp.quasatro.util.MyLog
import kotlinx.coroutines.launch

class RealmMigrationUseCase(
    private val context: Context,
    private val databaseRepository: DatabaseRepository,
    private val rawDataRepository: RawDataRepository,
    private val firebaseAnalytics: FirebaseAnalyticsCompat,
    private val ct: CoroutineTarget
) : RealmMigrationUseCaseInterface {

    /**
     * Returns true when setupLogic has been handed to asynchronous work (the migration task or a
     * recovery) and false when it has not.
     */
    override fun migrateToRealm(
        setupLogic: () -> Unit
    ): Boolean {
        val prefMgr = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key reads as NOT_MIGRATED, so a fresh install takes the first branch.
        val status = RealmMigrationStatus.Companion().fromInt(
            prefMgr.getInt(
                "RealmMigrationStatus",
                RealmMigrationStatus.NOT_MIGRATED.rawValue
            )
        )
        MyLog.ii("Realm migration[$status]")
        when (status) {
            RealmMigrationStatus.NOT_MIGRATED -> {
                // Rawデータがある場合のみ移行処理を実行
                val rawDataCountInSQLite = rawDataRepository.getRawDataCountInSQLite()
                MyLog.d("realm, raw data count:[$rawDataCountInSQLite]")
                // With zero rows the branch ends without returning, so the status below becomes
                // CHECKED_CORRUPT_DB and migration is never tried again.
                if (rawDataCountInSQLite >= 1) {
                    // Rawデータがある場合のみ移行処理を行う
                    MigrateToRealmTask(context, object : Runnable {
                        override fun run() {
                            setupLogic()
                        }
                    }).parallelExecute()
                    return true
                }
            }

            RealmMigrationStatus.RAW_DATA_MIGRATED -> {
                // 移行済みの場合は不正なDBでないかチェックする
                if (fixToDeleteInvalidDB(setupLogic)) {
                    return true
                }
            }

            RealmMigrationStatus.CHECKED_CORRUPT_DB -> {
                // Returns directly, so the stored status is left as it is and the file check
                // repeats on every call.
                return fixToDeleteInvalidDB(setupLogic)
            }

            else -> {
                // ignore
                return false
            }
        }
        // Reached from NOT_MIGRATED with no raw rows or from RAW_DATA_MIGRATED with a valid file,
        // so later calls go to the CHECKED_CORRUPT_DB branch.
        prefMgr.edit().apply {
            putInt(
                "RealmMigrationStatus",
                RealmMigrationStatus.CHECKED_CORRUPT_DB.rawValue
            )
            apply()
        }
        return false
    }

    /**
     * 不正なDBならば削除して再初期化してもらう設定に
     */
    private fun fixToDeleteInvalidDB(setupLogic: () -> Unit): Boolean {
        // ファイルが実際に不正かチェックする
        val beginTimeNs = System.nanoTime()
        val isValidRealmDbFile = MyRawDataRealm.isValidDB(context)
        // Nanoseconds divided by 1000 give microseconds, matching the "us" suffix in the log and
        // the elapsedus parameter.
        val elapsedMs = (System.nanoTime() - beginTimeNs) / 1000
        MyLog.dd("Realm DB File check[$isValidRealmDbFile] elapsed[" + elapsedMs + "us]")
        if (!isValidRealmDbFile) {
            // 不正ファイル
            firebaseAnalytics.selectContent(
                "/error/recovery_from_invalid_realm_db?elapsedus=$elapsedMs"
            )
            // 不正なDBのため再初期化→グリッド初期化が必要
            executeRecovery(setupLogic)
            return true
        }
        return false
    }

    override fun resetTabDataIfRealmErrorDetected(
        setupLogic: () -> Unit
    ): Boolean {
        // エラー検出フラグのチェック
                if (databaseRepository.isRealmOomDetected()) {
            // エラー発生中
            MyLog.ii("error detected")
            firebaseAnalytics.selectContent("/error/recovery_from_realm_error")
            // グリッド初期化が必要
            executeRecovery(setupLogic)
            return true
        } else {
            // エラーなし
            MyLog.dd("no error")
        }
        return false
    }

    /**
     * 不正なDBを削除して再初期化させる
     */
    private fun executeRecovery(setupLogic: () -> Unit) {
        // The steps run in order inside one coroutine: the status is persisted and the flag
        // cleared only after the reset, and setupLogic runs last so the screen is built on the
        // reset data.
        ct.coroutineScope.launch(ct.coroutineContext) {
            // DBリセット
            databaseRepository.resetTabDataAsync(context)

            // 初期化完了や各子画面起動等の後処理
            MyLog.ii("start after deletion logic")

            // 不正DBチェックとDB削除後処理済みを永続化（次回はもう出ないように）
                        PreferenceManager.getDefaultSharedPreferences(context).edit {
                putInt(
                    "RealmMigrationStatus",
                    RealmMigrationStatus.CHECKED_CORRUPT_DB.rawValue
                )
                putBoolean("UseRawDataStoreRealm", false)
                // Sets the in-memory switch alongside the stored one, so code in this process
                // stops using the Realm store without rereading preferences.
                DBConfig.useRawDataStoreRealm = false
            }

            // エラーフラグクリア
            databaseRepository.setRealmOomDetected(false)

            // 画面初期化ロジック
            setupLogic()
        }
    }
}
