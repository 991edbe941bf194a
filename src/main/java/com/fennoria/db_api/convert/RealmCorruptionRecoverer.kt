package com.fennoria.db_api.convert

/**
 * Recovers from a broken Realm raw data store by clearing the tab data and going back to SQLite.
 */
interface RealmCorruptionRecoverer {

    /**
     * Returns true when a corruption or error was detected and the recovery ran.
     */
    suspend fun clearTabDataAndSwitchToSQLiteIfCorruptedOrErrorDetectedAsync(): Boolean
}
