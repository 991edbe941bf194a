/*
 * Runs the migration body passed to Stats.useDBAccessNoSuspend. It deletes any existing Realm
 * file, then has MigrateToRealmWriter copy every raw row into Realm.
 */
package com.fennoria.db_impl

import android.content.Context

import com.fennoria.db_impl.realm.MyRawDataRealm

import jp.quasatro.util.MyLog

class MigrateToRealmAction(val task: MigrateToRealmTask, val context: Context, val startTick: Long) :
    () -> Any? {
    override operator fun invoke(): Any? {
        try {
            // すでにデータが存在しているかもしれないのでいったん全部削除する
            MyRawDataRealm.deleteRealmFile(context)
            MyLog.dWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTick)

            // 全データを挿入する
            return MyRawDataRealm.runWithRealmInstance(context, MigrateToRealmWriter(this))
        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
        }
        // Reached only after an OutOfMemoryError has been logged; Unit is returned in place of the
        // writer's result.
        return Unit
    }
}
