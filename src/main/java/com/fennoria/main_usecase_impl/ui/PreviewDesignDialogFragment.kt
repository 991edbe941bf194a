/*
 * Shows a dialog that previews a theme. Compose content sits inside an inflated layout, and the
 * buttons forward to the caller's callbacks. The positive button runs onProceed and sets a flag.
 * onDismiss calls onCancel whenever that flag is still unset, so every other way of closing the
 * dialog counts as a cancellation: the other buttons, the back key or an outside tap. The
 * previewed theme reaches the content only through the UI state flow built from the constructor
 * argument.
 */
package com.fennoria.main_usecase_impl.ui

import kotlinx.coroutines.flow.MutableStateFlow

import Q.j0_2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.b_2
import androidx.core.view.isVisible

import com.fennoria.common.R as CommonResourceR
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_impl.R
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.ui.ConstructorArgsDialogFragment

import jp.quasatro.util.MyLogger

/**
 * All four values arrive through the constructor; newInstance only forwards them. They are not
 * saved, so a copy the system re-creates closes itself.
 */
class PreviewDesignDialogFragment(
    private val theme: Theme,
    private val onProceed: () -> Unit,
    private val onCancel: () -> Unit,
    private val onOpenBrowser: (() -> Unit)?,
) :
    ConstructorArgsDialogFragment() {
    // For the system's re-creation only; ConstructorArgsDialogFragment closes such a copy.
    constructor() : this(Theme(), {}, {}, null)

    companion object {
        fun newInstance(
            theme: Theme,
            onProceed: () -> Unit,
            onCancel: () -> Unit,
            onOpenBrowser: (() -> Unit)?,
        ): PreviewDesignDialogFragment {
            return PreviewDesignDialogFragment(theme, onProceed, onCancel, onOpenBrowser)
        }
    }

    private val logger = MyLogger("")

    /**
     * Only the positive button sets this, and onDismiss reads it to decide whether onCancel runs.
     */
    private var proceeded = false

    /**
     * Seeded once with the constructor theme; PreviewDesignContent reads it.
     */
    val previewDesignContentUIState: MutableStateFlow<PreviewDesignContentUIState> =
        MutableStateFlow(PreviewDesignContentUIState(theme = theme))

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_preview_design, null)

        val iconAlertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(requireActivity())

        // Compose の Content を追加する
        val composeView = dialogView.findViewById<ComposeView>(R.id.compose_view)
        composeView.isVisible = true
        composeView.setViewCompositionStrategy(
            b_2.b_3.b
        )
        // The Compose wrapper is styled with Theme.currentTheme, while the previewed theme is
        // passed separately through the state flow.
        composeView.setContent {
            j0_2(
                Theme.currentTheme.myComposeTheme,
            ) {
                PreviewDesignContent(
                    previewDesignContentUIState,
                )
            }
        }

        iconAlertDialogBuilder.setView(dialogView)

        iconAlertDialogBuilder.setPositiveButton(CommonResourceR.string.common_yes) {
            onProceed()
            // Set after onProceed so that the dismissal following this click skips onCancel.
            proceeded = true
            logger.dd { "onProceed" }
        }
        // With a browser callback the dialog has three buttons; without one it has two.
        if (onOpenBrowser != null) {
            // This path does not set proceeded, so the dismissal that follows also calls onCancel
            // after onOpenBrowser.
            iconAlertDialogBuilder.setNegativeButton(PublicResourceR.string.browser_open_browser_button) {
                onOpenBrowser()
                logger.dd { "onOpenBrowser" }
            }
            // A null listener only closes the dialog, so onDismiss reports the cancellation.
            iconAlertDialogBuilder.setNeutralButton(CommonResourceR.string.common_no, null)
        } else {
            iconAlertDialogBuilder.setNegativeButton(CommonResourceR.string.common_cancel, null)
        }

        return iconAlertDialogBuilder.create().alertDialog.dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        logger.dd { "onDismiss: proceeded=$proceeded" }
        if (!proceeded) {
            onCancel()
        }
    }
}
