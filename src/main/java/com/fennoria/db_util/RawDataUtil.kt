package com.fennoria.db_util

import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import jp.quasatro.util.MyLog
import jp.quasatro.util.SplitTimeLogger

/**
 * The raw data helper the Realm store's cleanup calls (its older copy, com.fennoria.db.RawDataUtil,
 * also dispatches to the oldest stores, which are not in the build).
 */
object RawDataUtil {

    /**
     * Always reads tab_record from SQLite, whichever raw-data store is active. The set removes
     * dids repeated across tabs and row types.
     */
    fun getAllTabRecordDid(stl: SplitTimeLogger, db: SQLiteDatabase): HashSet<Long> {
        stl.add("start gather dids (SQLite)")

        val c = db.rawQuery("SELECT did FROM tab_record", null)
        val cc = c.count
        val didSet = HashSet<Long>(cc)
        if (cc > 0) {
            try {
                c.moveToFirst()
                for (i in 0 until cc) {
                    didSet.add(c.getLong(0))
                    c.moveToNext()
                }
            } catch (e: IllegalStateException) {
                MyLog.ee(e)
            } catch (e: CursorIndexOutOfBoundsException) {
                MyLog.ee(e)
            }
        }
        c.close()
        stl.add("end [$cc]")

        return didSet
    }
}
