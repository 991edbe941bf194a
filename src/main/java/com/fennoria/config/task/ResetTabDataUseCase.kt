/*
 * Asks the user to confirm and then resets the tab data through the repository. The OK button of
 * the confirm dialog calls the task method, which can also be called directly to skip the dialog.
 * After the reset call returns, the task shows a toast and, if asked, finishes the given activity.
 */
package com.fennoria.config.task

import android.app.Activity
import android.widget.Toast
import com.fennoria.config.R
import com.fennoria.db_api.DatabaseRepository
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ResetTabDataUseCase(private val databaseRepository: DatabaseRepository) {
    fun showResetTabDataTaskConfirmDialog(
        activity: Activity,
        finishActivityOnSuccess: Boolean
    ) {
        MyAlertDialog.Builder(activity).apply {
            setTitle(R.string.config_reset_tab_data)
            setMessage(R.string.config_reset_tab_data_confirm_message)
            setPositiveButton(R.string.common_ok) { _, _ ->
                startDeleteAllTabRecordsTask(activity, finishActivityOnSuccess)
            }
            setNegativeButton(R.string.common_cancel, null)
        }.create().show()
    }

    fun startDeleteAllTabRecordsTask(
        activity: Activity,
        finishActivityOnSuccess: Boolean
    ) {
        // GlobalScope ties this coroutine to no lifecycle, so it keeps running if the activity is
        // closed first. Dispatchers.Main keeps the toast and finish on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            MyLog.dd("start")
            databaseRepository.resetTabDataAsync(activity)
            MyLog.dd("completed")
            Toast.makeText(activity,
                "Cleared", Toast.LENGTH_SHORT
            ).show()
            // Runs only after the reset call has returned, so the activity never closes before the
            // reset.
            if (finishActivityOnSuccess) {
                activity.finish()
            }
        }
        // launch returns without waiting for the coroutine, so this logs before the reset ends.
        MyLog.dd("kicked")
    }
}
