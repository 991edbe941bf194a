/*
 * Checks that CreateClipDialogFragmentViewModel rejects an empty clip name with a validation error
 * on exceptionOccurred before showing any progress.
 */
package com.fennoria.core_compose.create_clip_dialog

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import com.fennoria.shared_api.FennoRiaValidationException
import kotlinx.coroutines.launch
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateClipDialogFragmentViewModelTest {

    @Test
    fun anEmptyNameIsRejectedBeforeAnyRequest() {
        val viewModel = CreateClipDialogFragmentViewModel()
        // Only the account id and instance are set; no name is given, so it stays empty.
        viewModel.loadArgs(bundleOf("account_id" to "1", "account_instance_name" to "misskey.example"))
        val errors = ArrayList<Exception>()
        // The collector starts before createOrEdit, so the error lands in errors.
        viewModel.viewModelScope.launch { viewModel.exceptionOccurred.collect { errors.add(it) } }

        viewModel.createOrEdit()
        // Runs the main looper's pending work so the launched coroutines complete.
        shadowOf(Looper.getMainLooper()).idle()

        // single also requires that exactly one error was emitted.
        assertTrue(errors.single() is FennoRiaValidationException)
        // No "Saving..." was shown, so nothing was sent
        assertNull(viewModel.progressMessage.value)
    }
}
