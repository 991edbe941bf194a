/*
 * Each menu tap changes pi.param in place, stores it through savePaneParamIfHome, and redraws the
 * timeline. It then closes and reopens the dialog so the check marks show the new values. The
 * options are one toggle for replies from unfollowed users and five like-count thresholds, and
 * only the threshold equal to the stored count is checked. OK only closes the dialog.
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

/**
 * Settings dialog of the home timeline's replies filter (PaneParam.hideRepliesByUnfollowed and
 * hideRepliesByLikeCount, read by BsTimelineFragmentUtil.isHideByRepliesFilter), built like
 * ShowHideReadRepostsConfigDialogPresenter.
 */
class ShowRepliesConfigDialogPresenter(private val fragment: BsTimelineFragment) {

    /**
     * The context is taken with requireContext when the presenter is constructed, so the presenter
     * must be built while the fragment is attached.
     */
    val context: Context = fragment.requireContext()
    val viewModel: BsTimelineFragmentViewModel = fragment.viewModel

    /**
     * Outside home, the changed values stay only in the given PaneParam and nothing is written. At
     * home, saveDeckIfHome runs first, then the two filter fields are copied into the pager's
     * paneInfo.param and its JSON is rebuilt.
     */
    private fun PaneParam.savePaneParamIfHome() {
        if (!fragment.mainActivityViewModel.isHome) return
        fragment.mainActivityViewModel.saveDeckIfHome()

        viewModel.pagerFragmentViewModel.paneInfo.param.let { p ->
            p.hideRepliesByUnfollowed = this.hideRepliesByUnfollowed
            p.hideRepliesByLikeCount = this.hideRepliesByLikeCount
        }
        viewModel.pagerFragmentViewModel.recreatePaneInfoJson()
    }

    fun showRepliesConfigDialog(pi: PaneInfo) {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        var dialog: IconAlertDialog? = null
        builder.setTitle(PublicResourceIds.string.config_bluesky_replies_filter)

        // The dialog is reopened from a message posted to the main looper, so the new dialog is
        // built after this click handler returns and the old dialog has been dismissed.
        val applyAndReopen = {
            pi.param.savePaneParamIfHome()
            viewModel.redraw()
            dialog?.dismiss()
            Handler(Looper.getMainLooper()).post {
                showRepliesConfigDialog(pi)
            }
        }

        builder.addMenu(
            MenuIcon(TPIcons.checkedOrTransparentIcon(pi.param.hideRepliesByUnfollowed)),
            PublicResourceIds.string.hide_replies_by_unfollowed
        ) {
            pi.param.hideRepliesByUnfollowed = !pi.param.hideRepliesByUnfollowed
            applyAndReopen()
        }

        // 0 turns the like-count filter off
        for (count in listOf(0, 1, 3, 5, 10)) {
            // For example, count 3 gives the like label followed by " 3+", and count 0 gives the
            // label followed by ": -".
            val label = context.getString(PublicResourceIds.string.pane_name_favorite_like) +
                if (count == 0) ": -" else " $count+"
            builder.addMenu(
                MenuIcon(TPIcons.checkedOrTransparentIcon(pi.param.hideRepliesByLikeCount == count)),
                label
            ) {
                pi.param.hideRepliesByLikeCount = count
                applyAndReopen()
            }
        }

        // Auto-close is off so that menu taps do not close the dialog; applyAndReopen and the OK
        // button dismiss it themselves.
        builder.setAutoCloseDialog(false)
        builder.setPositiveButton(CommonResources.string.common_ok) {
            dialog?.dismiss()
        }
        // dialog is assigned only after show returns; the lambdas read it only when tapped, and by
        // then it holds the shown dialog.
        dialog = builder.show()
    }
}
