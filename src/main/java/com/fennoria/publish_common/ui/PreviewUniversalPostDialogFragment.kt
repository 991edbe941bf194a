/*
 * Shows a yes/no confirmation dialog that previews a post through a Compose view inside an
 * inflated layout. TPDialogUtil then styles the dialog with the account's color and icon. The yes
 * button runs onProceed and sets proceeded, and onDismiss reads that flag afterwards. Any
 * dismissal that did not come through yes, whether the no button or any other dismiss path, ends
 * in onCancel, so each showing ends in exactly one of the two callbacks.
 */
package com.fennoria.publish_common.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonResources
import com.fennoria.core_compose.getMyComposeTheme
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.publish_common.R
import com.fennoria.shared_core.ui.ConstructorArgsDialogFragment
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.TPDialogUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The callbacks and state are held as constructor fields, so this fragment takes no arguments
 * Bundle, and a copy the system re-creates closes itself.
 */
class PreviewUniversalPostDialogFragment(
    private val account: TPAccount,
    private val uiState: PreviewUniversalPostContentUIState,
    private val onProceed: () -> Unit,
    private val onCancel: () -> Unit,
) : ConstructorArgsDialogFragment() {

    // For the system's re-creation only; ConstructorArgsDialogFragment closes such a copy.
    constructor() : this(TPAccount.of("", "", "", ServiceType.Twitter), PreviewUniversalPostContentUIState(emptyList(), "", null), {}, {})

    /**
     * Set only by the yes button, and read in onDismiss to decide whether onCancel runs.
     */
    private var proceeded = false

    private val logger = MyLogger("")

    /**
     * Wraps the given state for the Compose preview to observe; the shown code only ever sets it
     * from uiState.
     */
    private val previewUniversalPostContentUIState = MutableStateFlow(uiState)

    companion object {
        // Forwards its arguments to the primary constructor without change.
        fun newInstance(
            account: TPAccount,
            uiState: PreviewUniversalPostContentUIState,
            onProceed: () -> Unit,
            onCancel: () -> Unit,
        ): PreviewUniversalPostDialogFragment {
            return PreviewUniversalPostDialogFragment(
                account = account,
                uiState = uiState,
                onProceed = onProceed,
                onCancel = onCancel,
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        // The parent is null because the AlertDialog supplies the container for this view.
        val dialogView = inflater.inflate(R.layout.dialog_universal_post_select, null)

        val activity = requireActivity()
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)

        dialogView.findViewById<ComposeView>(R.id.compose_view).let { composeView ->
            composeView.isVisible = true
            // Disposes the composition when the view tree's lifecycle owner is destroyed.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            composeView.setContent {
                // The theme is read from Theme.currentTheme at composition time.
                MaterialTheme(Theme.currentTheme.getMyComposeTheme()) {
                    PreviewUniversalPostContent(state = previewUniversalPostContentUIState)
                }
            }
        }
        alertDialogBuilder.setView(dialogView)

        // 各種ボタン
        alertDialogBuilder.setPositiveButton(CommonResources.string.common_yes) {
            onProceed()
            // This is set inside the click handler, which runs before the dialog dismisses itself,
            // so onDismiss sees true and skips onCancel.
            proceeded = true
            logger.dd { "onProceed" }
        }
        // The null listener means the button only dismisses the dialog, and onDismiss then reports
        // the cancellation.
        alertDialogBuilder.setNeutralButton(CommonResources.string.common_no, null)

        // ダイアログ生成
        val dialogWithAccountColorAndIcon = TPDialogUtil.createDialogWithAccountColorAndIcon(
            activity = activity,
            lifecycleScope = activity.lifecycleScope,
            logger = logger,
            builder = AlertDialogBuilderWrapper(alertDialogBuilder),
            account = account,
            screenNamePrefix = account.screenNameWIN,
            waitForKeyboard = null
        )
        return dialogWithAccountColorAndIcon.dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        logger.dd { "onDismiss: proceeded=$proceeded" }
        if (!proceeded) {
            onCancel()
        }
    }
}
