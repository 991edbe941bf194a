/*
 * Decides whether the Realm store must be abandoned and runs the recovery if so. It first checks
 * that the Realm DB file is valid, then reads the OOM flag that the repository keeps. If the file
 * is invalid or the flag is set, it logs an analytics event, resets tab data, switches DBConfig to
 * SQLite and saves it, then clears the flag. The returned Boolean tells the caller whether
 * recovery ran.
 */
package com.fennoria.db_impl

import android.content.Context
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.convert.RealmCorruptionRecoverer
import com.fennoria.db_util.RealmRawDataStore
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class RealmCorruptionRecovererImpl(
    private val context: Context,
    private val databaseRepository: DatabaseRepository,
    private val firebaseAnalytics: FirebaseAnalyticsCompat,
    private val logger: MyLogger
) : RealmCorruptionRecoverer, KoinComponent {

    private val realmRawDataStore: RealmRawDataStore by inject { parametersOf(logger) }

    override suspend fun clearTabDataAndSwitchToSQLiteIfCorruptedOrErrorDetectedAsync(): Boolean {
        // check validity of db-file
        val start = System.nanoTime()
        val valid = realmRawDataStore.isValidDB(context)
        // Dividing nanoseconds by 1000 gives microseconds, so 2,500,000 ns becomes 2500 us, which
        // goes into both the log line and the analytics item.
        val elapsedUs = (System.nanoTime() - start) / 1000

        logger.dd("Realm DB File check[${if (valid) "OK" else "NG"}] elapsed[${elapsedUs}us]")
        // An invalid file starts recovery at once, without reading the OOM flag.
        if (!valid) {
            // recovery
            firebaseAnalytics.selectItem("/error/recovery_from_invalid_realm_db?elapsedus=$elapsedUs")
            executeRecovery()
            return true
        }

        if (!databaseRepository.isRealmOomDetected()) {
            // no error detected
            logger.dd("no error detected")
            return false
        }

        logger.ii("error detected")

        // recovery
        firebaseAnalytics.selectItem("/error/recovery_from_realm_error")

        executeRecovery()

        return true
    }

    private suspend fun executeRecovery() {
        logger.ii("start clear db")
        // Tab data is cleared before the store type changes, so nothing from Realm is kept for the
        // new store.
        databaseRepository.resetTabDataAsync(context)
        logger.ii("done clear db")

        DBConfig.let {
            it.rawDataStoreType = RawDataStoreType.SQLite
            it.save()
        }
        // The flag is cleared last, so if the reset or the config save throws, it stays set and
        // the next check detects the error again.
        databaseRepository.setRealmOomDetected(false)
    }
}
