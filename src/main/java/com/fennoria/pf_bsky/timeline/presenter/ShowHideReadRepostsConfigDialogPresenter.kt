/*
 * Shows a dialog that sets how reposts appear in a timeline pane, with a check mark on the current
 * mode, Fold or Show. Picking a mode writes it into the PaneInfo's param. It copies the mode into
 * the pager's pane info only when the main activity is home, then redraws the timeline. The dialog
 * is then dismissed and reopened on the main looper, so the check marks show the new value.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.common.CommonResources

class ShowHideReadRepostsConfigDialogPresenter(private val fragment: BsTimelineFragment) {

    val context: Context = fragment.requireContext()
    val viewModel: BsTimelineFragmentViewModel = fragment.viewModel

    /**
     * The receiver is the edited param. Only blueskyHideRepostMode is copied into the pager pane's
     * param, then the pane info JSON is rebuilt. Outside home nothing is saved.
     */
    private fun PaneParam.savePaneParamIfHome() {
        if (!fragment.mainActivityViewModel.isHome) return
        fragment.mainActivityViewModel.saveDeckIfHome()

        viewModel.pagerFragmentViewModel.paneInfo.param.let { p ->
            p.blueskyHideRepostMode = this.blueskyHideRepostMode
        }
        viewModel.pagerFragmentViewModel.recreatePaneInfoJson()
    }

    fun showConfigDialog(pi: PaneInfo) {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        // The variable is null until builder.show() returns. The click lambdas read it only when
        // tapped, after it has been assigned.
        var dialog: IconAlertDialog? = null
        builder.setTitle(PublicResourceIds.string.hide_read_reposts)
        // This entry only shows the description; its click does nothing.
        builder.addMenu(PublicResourceIds.string.hide_read_reposts_desc) { }

        val applyAndReopen = {
            pi.param.savePaneParamIfHome()
            viewModel.redraw()
            dialog?.dismiss()
            // Reopen the dialog to redraw the menu
            Handler(Looper.getMainLooper()).post {
                showConfigDialog(pi)
            }
        }

        // 折り畳み：値をセットすると再描画させるためにダイアログを閉じて開きなおす。
        builder.addMenu(
            MenuIcon(TPIcons.checkedOrTransparentIcon(pi.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Fold)),
            PublicResourceIds.string.hide_reposts_fold
        ) {
            pi.param.blueskyHideRepostMode = PaneParam.BlueskyHideRepostMode.Fold
            applyAndReopen()
        }

        // 表示
        builder.addMenu(
            MenuIcon(TPIcons.checkedOrTransparentIcon(pi.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Show)),
            PublicResourceIds.string.hide_reposts_show
        ) {
            pi.param.blueskyHideRepostMode = PaneParam.BlueskyHideRepostMode.Show
            applyAndReopen()
        }

        // With auto close off, the OK button and applyAndReopen close the dialog through dismiss()
        // themselves.
        builder.setAutoCloseDialog(false)
        builder.setPositiveButton(CommonResources.string.common_ok) {
            dialog?.dismiss()
        }
        dialog = builder.show()
    }
}
