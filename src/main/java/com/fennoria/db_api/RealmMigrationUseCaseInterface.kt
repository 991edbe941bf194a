package com.fennoria.db_api

/**
 * Moves the raw data from SQLite to Realm at startup and recovers when Realm failed. Both return
 * true when setupLogic was handed off to run later, so the caller must not run it itself.
 */
interface RealmMigrationUseCaseInterface {

    fun migrateToRealm(setupLogic: () -> Unit): Boolean

    fun resetTabDataIfRealmErrorDetected(setupLogic: () -> Unit): Boolean
}
