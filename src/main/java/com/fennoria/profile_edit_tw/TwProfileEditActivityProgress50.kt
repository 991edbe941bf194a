/*
 * Sets the given progress dialog support to progress value 50 from within a coroutine scope.
 */
package com.fennoria.profile_edit_tw

import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.setProgress50(progressDialogSupport: ProgressDialogSupport) {
    progressDialogSupport.setProgress(50)
}
