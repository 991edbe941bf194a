/*
 * Copies every row of the SQLite raw_data table into Realm as RORawData objects, committing in
 * batches of 50 rows. Progress goes to the owning task as (total, done) pairs. Only a run that
 * ends without an exception sets the task's mMigratedAppContext, which the task then treats as
 * success.
 */
package com.fennoria.db_impl

import com.fennoria.db_impl.realm.MyRawDataRealm
import com.fennoria.db_realm.RORawData
import com.fennoria.domain.RowType

import io.realm.Realm
import io.realm.exceptions.RealmException

import jp.quasatro.util.MyLog

class MigrateToRealmWriter(val action: MigrateToRealmAction) : MyRawDataRealm.RunnableWithRealmInstance<Void?> {
    override fun run(realm: Realm?): Void? {
        MyLog.dd("beginTransaction")

        val database = MyDatabaseUtil.getReadableDatabase(action.context)
        val c = database.rawQuery("SELECT row_type, did, json, created_at, updated_at FROM raw_data", arrayOf())
        // For example, with 120 rows the loop commits after rows 50 and 100, and the final commit
        // after the loop writes the remaining 20.
        var notCommitCount = 0 // 非コミット中の件数(一定件数でコミットするために使う)
        // With an empty table the loop never runs, there is no open transaction to commit, and the
        // run still counts as successful.
        c.moveToFirst()
        val count = c.count
        // Sent before the loop so the dialog's max is set before any row is written.
        action.task.publishProgress(count, 0)
        try {
            for (i in 0 until count) {
                // Once a batch is committed, the check further down starts a new transaction for
                // the next row.
                if (notCommitCount >= 50) {
                    realm!!.commitTransaction()
                    MyLog.dd("commit[$i/$count]")
                    notCommitCount = 0
                }

                val rowType = RowType.fromInt(c.getInt(0))
                val did = c.getLong(1)
                val json = c.getString(2)
                val createdAt = c.getLong(3)
                val updatedAt = c.getLong(4)
                try {
                    // Opens a transaction when none is open, either at the start or right
                    // after a batch commit.
                    if (!realm!!.isInTransaction) {
                        realm!!.beginTransaction()
                    }

                    val rd = realm!!.createObject(RORawData::class.java)

                    MyRawDataRealm.setRawDataFields(rd, rowType, did, json, createdAt, updatedAt)

                    notCommitCount++
                } catch (e: RealmException) {
                    MyLog.e(e)
                }


                // Reports i rather than i + 1, so the last report inside the loop is count - 1;
                // the report after the loop brings it to count.
                action.task.publishProgress(count, i)

                c.moveToNext()
            }
            c.close()
            MyLog.dd("commit[$count/$count]")
            if (realm!!.isInTransaction) {
                realm!!.commitTransaction()
            }
        } catch (e: RuntimeException) {
            c.close()
            if (realm!!.isInTransaction) {
                realm!!.cancelTransaction()
            }
            MyLog.e(e)
            return null
        } catch (e: Error) {
            c.close()
            if (realm!!.isInTransaction) {
                realm!!.cancelTransaction()
            }
            MyLog.e(e)
            return null
        }
        action.task.publishProgress(count, count)
        // The application context is stored so the preference can be written after the task's own
        // Context reference may be gone.
        action.task.mMigratedAppContext = action.context.applicationContext
        MyLog.dWithElapsedTime("realm, commit: count[$count] [{elapsed}ms]", action.startTick)

        MyLog.dWithElapsedTime("realm, query: count[" + realm!!.where(RORawData::class.java).count() + "][{elapsed}ms]", action.startTick)

        return null
    }
}
