/*
 * Sets the given progress dialog support to progress value 100 from within a coroutine scope.
 */
package com.fennoria.profile_edit_tw

import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.setProgress100(progressDialogSupport: ProgressDialogSupport) {
    progressDialogSupport.setProgress(100)
}
