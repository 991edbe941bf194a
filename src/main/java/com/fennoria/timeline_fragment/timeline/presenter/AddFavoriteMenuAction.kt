/*
 * Menu action that asks the user to pick an account and then favorites the status with that
 * account through FavoriteUseCase.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import com.fennoria.timeline_fragment.timeline.usecase.FavoriteUseCase
import twitter4j.Status

class AddFavoriteMenuAction(
    private val presenter: ShowStatusClickMenuPresenter,
    private val status: Status,
) : () -> Unit {
    override fun invoke() {
        val fennoRiaActivity = presenter.mFragment.fennoRiaActivity
        fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            presenter.mFragment.requireContext(),
            presenter.mFragment.tabAccountScreenName,
        ) { account ->
            FavoriteUseCase(presenter.mFragment).startAddFavorite(status, account)
        }
        // This runs even when the activity or its use-case provider is null, so the menu dialog
        // closes whether or not an account dialog was shown.
        presenter.mFragment.safeCloseCurrentDialog()
    }
}
