/*
 * Asks the user to confirm a reset of tab data. On OK, it starts a coroutine in the activity's
 * lifecycle scope on the main dispatcher, waits for the repository reset, shows a toast and can
 * then finish the activity.
 */
package com.fennoria.shared_core.usecase

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetTabDataUseCase(
    private val databaseRepository: DatabaseRepository
) {
    /**
     * Reuses the repository's logger instead of taking its own.
     */
    private val logger = databaseRepository.logger
    fun showResetTabDataConfirmDialog(
        activity: ComponentActivity,
        finishActivityOnSuccess: Boolean,
    ) {
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.config_reset_tab_data)
        builder.setMessage(R.string.config_reset_tab_data_confirm_message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            activity.lifecycleScope.launch(Dispatchers.Main) {
                logger.dd { "start" }
                // Suspends until the reset completes; because the coroutine belongs to
                // lifecycleScope, destroying the activity cancels it, and the toast and finish are
                // then skipped.
                databaseRepository.resetTabDataAsync(activity)
                logger.dd { "completed" }
                Toast.makeText(activity, "Cleared", Toast.LENGTH_SHORT).show()
                if (finishActivityOnSuccess) {
                    activity.finish()
                }
            }
            // Logged right after the launch, so it normally appears before "completed".
            logger.dd { "kicked" }
        }
        // No listener is given for Cancel, so this choice starts no reset.
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.create().show()
    }
}
