/*
 * Shows a Compose bottom sheet that offers a trial and reports button presses back to the caller
 * through the Fragment Result API. show() builds the dialog with the price text in its arguments,
 * registers a result listener on the target's child fragment manager under REQUEST_KEY, then shows
 * the dialog in that same manager. Screen() passes the price text and the injected edition to the
 * view model and renders its state. Each button callback sets a result whose bundle holds only one
 * key, marking which button was pressed, and then dismisses the sheet.
 */
package com.fennoria.billing_repository_impl

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.fennoria.core_compose.bottom_sheet.ComposeBottomSheetDialogFragment
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.EditionType
import com.fennoria.domain.Theme
import com.fennoria.main_usecase_api.EditionDetector
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SubscriptionGuideBottomSheetDialogFragment : ComposeBottomSheetDialogFragment(), KoinComponent {
    private val editionDetector: EditionDetector by inject()
    val viewModel: SubscriptionGuideBottomSheetDialogFragmentViewModel by viewModels()

    /**
     * Lazy, so the detector is read once, on first composition, and the same value is reused on
     * every recomposition.
     */
    private val editionType by lazy {
        editionDetector.editionType
    }

    @Composable
    override fun Screen() {
        // A missing argument becomes an empty string rather than null.
        val priceText = arguments?.getString(ARG_KEY_PRICE_TEXT).orEmpty()
        // Runs on every recomposition; each call writes the same values again, so the state does
        // not change after the first call.
        viewModel.prepareUI(priceText, editionType)

        MaterialTheme(colorScheme = Theme.currentTheme.myComposeTheme) {
            SubscriptionGuideBottomSheetDialogScreen(
                uiState = viewModel.uiState.collectAsState().value,
                listener = object : SubscriptionGuideBottomSheetDialogScreenListener {
                    override fun onContinueToTrialButtonClicked() {
                        // The parent manager here is target.childFragmentManager, because show()
                        // adds the dialog there, so this reaches the listener registered in
                        // show().
                        parentFragmentManager.setFragmentResult(
                            REQUEST_KEY,
                            bundleOf(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED to "")
                        )
                        dismiss()
                    }

                    override fun onContinueToTrialButtonLongClicked() {
                        // Outside debug mode a long click does nothing and the sheet stays open.
                        if (TkConfig.debugMode) {
                            parentFragmentManager.setFragmentResult(
                                REQUEST_KEY,
                                bundleOf(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED to "")
                            )
                            dismiss()
                        }
                    }
                }
            )
        }
    }

    companion object {
        private const val ARG_KEY_PRICE_TEXT = "price_text"

        /**
         * Both results share this request key; the result key in the bundle tells the buttons
         * apart.
         */
        private const val REQUEST_KEY = "request_key_my_dialog"
        private const val RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED = "result_key_continue_to_trial_button_clicked"
        private const val RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED =
            "result_key_continue_to_trial_button_long_clicked"

        private fun newInstance(priceText: String): SubscriptionGuideBottomSheetDialogFragment {
            return SubscriptionGuideBottomSheetDialogFragment().apply {
                arguments = bundleOf(
                    ARG_KEY_PRICE_TEXT to priceText,
                )
            }
        }

        fun show(
            target: Fragment,
            priceText: String,
            onContinueToTrialButtonClicked: (() -> Unit)? = null,
            onContinueToTrialButtonLongClicked: (() -> Unit)? = null,
        ) {
            val dialog = newInstance(priceText)
            // Reading viewLifecycleOwner needs the target's view to exist, so show() must be
            // called between the target's onCreateView and onDestroyView. Registering again under
            // the same key replaces the earlier listener.
            target.childFragmentManager.setFragmentResultListener(
                REQUEST_KEY,
                target.viewLifecycleOwner
            ) { requestKey, bundle ->
                if (requestKey != REQUEST_KEY) return@setFragmentResultListener
                // Each bundle holds one key, so at most one branch runs, and a null callback is
                // skipped.
                when {
                    bundle.containsKey(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED) -> {
                        onContinueToTrialButtonClicked?.invoke()
                    }
                    bundle.containsKey(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED) -> {
                        onContinueToTrialButtonLongClicked?.invoke()
                    }
                }
            }
            dialog.show(target.childFragmentManager, "SubscriptionGuideBottomSheetDialogFragment")
        }
    }
}
