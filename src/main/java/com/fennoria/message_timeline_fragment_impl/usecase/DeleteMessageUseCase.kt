/*
 * Asks the user to confirm deleting a direct message and, on yes, starts a MessageDeleteTask on
 * the parallel executor. If the fragment already has a running job, it shows a toast instead of
 * starting one.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.ui.MyAlertDialog
import twitter4j.DirectMessage

class DeleteMessageUseCase(
    private val f: TimelineFragment
) {
    fun deleteMessage(dm: DirectMessage) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.delete_dm_confirm_message)
        builder.setPositiveButton(R.string.common_yes, DialogInterface.OnClickListener { _, _ ->

            if (f.isCurrentJobRunning) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }

            // 削除する
            val asyncTask = MessageDeleteTask(f, dm)
            asyncTask.parallelExecute()
            // The task is registered as current only after it starts.
            // MessageDeleteTask.onPostExecute later unsets it, and until then the
            // isCurrentJobRunning check above turns away further confirmations.
            f.setCurrentTask(asyncTask)
        })
        builder.setNegativeButton(R.string.common_no)
        builder.show()
    }
}
