/*
 * Clears all tab records through the shared delete task base and reports completion. The confirm
 * dialog is the entry point, and it starts the task only after the user accepts.
 */
package com.fennoria.config.task

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.fennoria.config.R
import com.fennoria.core.util.CoreBridge
import com.fennoria.core.util.DeleteAllTabRecordsTaskBase

import jp.quasatro.ui.DialogHelper

class ResetTabDataTask(context: Context) : DeleteAllTabRecordsTaskBase(context) {

    override fun onPostExecute(v: Void?) {
        super.onPostExecute(v)
        // 終了通知
        Toast.makeText(mContext, "Cleared", Toast.LENGTH_SHORT).show()
        // The cast assumes mContext is an Activity whenever this check passes, and that screen is
        // then closed after the toast.
        if (CoreBridge.isDataManagementActivityInstance(mContext)) {
            (mContext as Activity).finish()
        }
    }

    companion object {
        @JvmStatic
        fun showResetTabDataTaskConfirmDialog(activity: Activity) {
            val builder = DialogHelper.Builder(activity)
            builder.setTitle(R.string.config_reset_tab_data)
            builder.setMessage(R.string.config_reset_tab_data_confirm_message)
            builder.setPositiveButton(R.string.common_ok) { _, _ ->
                // 実行
                ResetTabDataTask(activity).parallelExecute()
            }
            // No listener is passed for cancel, so nothing is deleted on that path.
            builder.setNegativeButton(R.string.common_cancel, null)
            builder.create().show()
        }
    }
}
