package com.fennoria.pf_core

import android.content.Context

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R

class ShowSelectReloadActionDialogPresenter(
    private val f: PagerFragmentImpl
) {
    private val context: Context = f.requireContext()
    fun showDialog(
        reloadAction: (() -> Unit)?,
        forceReloadAction: (() -> Unit)?
    ) {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        var menuCount = 0
        if (reloadAction != null) {
            builder.addMenuByAction(
                MenuActionType.Reload,
            ) {
                reloadAction()
            }
            menuCount++
        }
        if (forceReloadAction != null) {
            builder.addMenu(MenuIcon(TPIcons.forceReload), R.string.force_reload) {
                forceReloadAction()
            }
            menuCount++
        }

        builder.setPositiveButton(com.fennoria.common.R.string.common_cancel)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            if (menuCount <= 0) null else context.getString(R.string.select_reload_action),
            f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
            f.pagerFragmentViewModel.tabServiceType,
            f
        )
    }

    fun showMisskeyReloadSelectionDialog(
        loadFromLatestAction: () -> Unit,
        loadFromContinuedAction: () -> Unit,
        forceReloadAction: () -> Unit
    ) {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.addMenu(MenuIcon(TPIcons.loadFromLatest), R.string.load_from_latest) {
            loadFromLatestAction()
        }
        builder.addMenu(MenuIcon(TPIcons.loadFromContinued), R.string.load_from_continued) {
            loadFromContinuedAction()
        }
        builder.addMenu(MenuIcon(TPIcons.forceReload), R.string.force_reload) {
            forceReloadAction()
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_cancel)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            context.getString(R.string.select_reload_action),
            f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
            f.pagerFragmentViewModel.tabServiceType,
            f
        )
    }


}
