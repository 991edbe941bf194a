/*
 * Runs the one-off copy of SQLite raw rows into Realm as a background task with a progress dialog.
 * doInBackground runs a MigrateToRealmAction, whose writer calls publishProgress with (total,
 * done) pairs. onPostExecute then closes the dialog, records the status and runs mAfterLogic.
 */
package com.fennoria.db_impl

import android.content.Context

import androidx.preference.PreferenceManager

import com.fennoria.domain.Stats

import java.lang.ref.WeakReference

import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyAsyncTask

class MigrateToRealmTask(context: Context, private val mAfterLogic: Runnable) :
    MyAsyncTask<Void, Int, Void>() {

    /**
     * Held weakly so the task does not keep the caller's Context alive; if it is already collected
     * when doInBackground starts, nothing is migrated.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Set by the writer on the background thread and read here on the main thread. It stays null
     * if the copy failed or never ran, so the status preference is then left unchanged.
     */
    @Volatile
    var mMigratedAppContext: Context? = null

    override fun doInBackground(vararg params: Void): Void? {
        val context = mContextRef.get() ?: return null

        val startTick = System.currentTimeMillis()

        Stats.useDBAccessNoSuspend(MigrateToRealmAction(this, context, startTick))

        return null
    }

    override fun onPostExecute(x: Void?) {
        super.myCloseProgressDialog()

        // --------- Realmへの移行状態 (only when the copy completed)
        mMigratedAppContext?.let {
            val editor = PreferenceManager.getDefaultSharedPreferences(it).edit()
            editor.putInt("RealmMigrationStatus", RealmMigrationStatus.RAW_DATA_MIGRATED.rawValue)
            editor.apply()
        }

        // Runs whether or not the migration succeeded.
        mAfterLogic.run()

        super.onPostExecute(x)
    }

    override fun onPreExecute() {
        if (mDialog == null) {
            mDialog = DialogUtil.showHorizontalProgressDialog(
                mContextRef.get(), "Updating...",
                5
            )
        }

        super.onPreExecute()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (values.size >= 2) {
            // The writer always sends the row total first and the done count second.
            mDialog?.max = values[0]!!
            mDialog?.progress = values[1]!!
        }

        super.onProgressUpdate(*values)
    }
}
