package com.fennoria.db_impl

import android.database.sqlite.SQLiteOpenHelper
import com.fennoria.db_util.SQLiteRawDataStore

/**
 * The database helpers are kept once per process, as in the app; Robolectric gives each test a
 * new application and data directory, so a test that reads the databases first drops the helpers
 * an earlier test opened.
 */
fun openFreshDatabases() {
    for (helperClass in listOf(MyDatabaseUtil.DatabaseHelper::class.java, SQLiteRawDataStore.RawDataDatabaseHelper::class.java)) {
        val field = helperClass.getDeclaredField("sSingleton").apply { isAccessible = true }
        (field.get(null) as SQLiteOpenHelper?)?.close()
        field.set(null, null)
    }
}
