/*
 * Lets the user open a post, given by its URI, through a different account.
 * showNoteTootByOtherAccount gets the pager's activity and shows an account-select dialog over the
 * given accounts, passing Misskey and Mastodon as the service types. The chosen account goes to
 * showByAccount. That method looks the URI up in a coroutine and then does one of two things. If
 * nothing is found, it shows a message naming that account's instance. Otherwise it opens the
 * found status or note in the main-activity presenter for that service. Accounts of any other
 * service type are only logged.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core_fediverse.presenter.MstStatusLookupDelegate
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.public_resource.R
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowNoteTootByOtherAccountPresenter(private val viewModel: TimelineViewModel) : KoinComponent {
    private val logger = viewModel.logger
    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    private fun showByAccount(uri: String, otherAccount: TPAccount, tpi: FennoRiaInterface) {
        val otherAccountId = otherAccount.accountIdWIN
        when (otherAccount.serviceType) {
            ServiceType.Mastodon -> {
                // The Mastodon lookup runs on the view model's coroutine scope, while the Misskey
                // branch uses the activity's lifecycleScope, so the two lookups are bound to
                // different lifetimes.
                viewModel.coroutineScope.launch {
                    val mstStatusLookupDelegate = MstStatusLookupDelegate(logger, tpi)
                    val foundStatus = mstStatusLookupDelegate.findStatusOnOtherInstance(uri, otherAccountId)
                    // A null result ends the coroutine after the message, so nothing is opened and
                    // no further lookup is tried.
                    if (foundStatus == null) {
                        val msg = tpi.getString(
                                R.string.toot_not_found_on_instance,
                                otherAccount.instanceName
                        )
                        tpi.showSnackbarOrToast(otherAccountId, msg)
                        return@launch
                    }

                    // The id from the lookup is opened under otherAccountId, the same account the
                    // lookup was done with, not the tab's account.
                    LaunchMstMainActivityPresenter(tpi, otherAccountId)
                            .showStatus(foundStatus.id)
                }
            }
            ServiceType.Misskey -> {
                tpi.lifecycleScope.launch {
                    val mkyNoteLookupDelegate = MkyNoteLookupDelegate(logger, tpi)
                    val foundNote = mkyNoteLookupDelegate.findNoteOnOtherInstance(uri, otherAccountId)
                    if (foundNote == null) {
                        val msg = tpi.getString(
                                R.string.note_not_found_on_server,
                                otherAccount.instanceName
                        )
                        tpi.showSnackbarOrToast(otherAccountId, msg)
                        return@launch
                    }

                    LaunchMkyMainActivityPresenter(tpi, otherAccountId).showNote(foundNote.id)
                }
            }
            else -> {
                // For other service types, nothing is shown to the user; the choice only produces
                // a warning log.
                logger.ww("対象外サービス")
            }
        }
    }

    fun showNoteTootByOtherAccount(
            uri: String,
            otherAccounts: List<TPAccount>,
    ) {
        // withActivity supplies the FennoRiaInterface used for the dialog and, through the
        // selection callback, for the lookup, messages and navigation. showByAccount runs only
        // after an account has been picked.
        viewModel.pagerFragmentViewModel.withActivity { tpi ->
            mainUseCaseProvider.showAccountSelectDialog(
                    tpi,
                    viewModel.tabAccountIdWIN,
                    listOf(ServiceType.Misskey, ServiceType.Mastodon),
                    otherAccounts,
            ) { otherAccount ->
                showByAccount(uri, otherAccount, tpi)
            }
        }
    }
}
