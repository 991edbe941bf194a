/*
 * Opens a Misskey note or Mastodon status, known only by its URI, through a different account
 * chosen by the user. The public method shows an account picker restricted to Misskey and Mastodon
 * accounts, and the chosen account is passed to showByAccount. That method resolves the URI on the
 * chosen account's server inside the activity's lifecycle scope. It then either opens the result
 * in the matching main activity or shows a not-found message naming that server. Any other service
 * type only logs a warning.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core.presenter.MstStatusLookupDelegate
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

class ShowNoteTootByOtherAccountPresenter(private val f: TimelineFragment) {
    /**
     * Throws at construction if the fragment has no FennoRia activity.
     */
    private val tp: FennoRiaInterface = f.fennoRiaActivity!!
    private val logger: MyLogger = tp.logger
    /**
     * The lookup uses the server-local id of the chosen account, not the id from the original URI,
     * so the activity that is opened belongs to that account.
     */
    private fun showByAccount(uri: String, otherAccount: TPAccount) {
        val accountIdWIN = otherAccount.accountIdWIN
        when (otherAccount.serviceType) {
            ServiceType.Misskey -> {
                // The message is built before launch, so the coroutine makes no fragment call
                // after the possibly slow lookup.
                val notFoundMessage = f.getString(R.string.note_not_found_on_server, otherAccount.instanceName)
                tp.lifecycleScope.launch {
                    val delegate = MkyNoteLookupDelegate(logger, tp)
                    // 変換先サーバーでUriのみを指定してNoteを取得
                    val note = delegate.findNoteOnOtherInstance(uri, accountIdWIN)
                    // A null result means the URI could not be resolved on that server. The
                    // message is routed to the chosen account.
                    if (note == null) {
                        // 該当ノートが見つからず表示できない
                        tp.showSnackbarOrToast(
                            accountIdWIN,
                            notFoundMessage
                        )
                    } else {
                        // note.id is the id on the chosen account's server, which is why the
                        // lookup is needed first.
                        LaunchMkyMainActivityPresenter(tp, accountIdWIN).showNote(note.id)
                    }
                }
            }
            ServiceType.Mastodon -> {
                val notFoundMessage = f.getString(R.string.toot_not_found_on_instance, otherAccount.instanceName)
                tp.lifecycleScope.launch {
                    val delegate = MstStatusLookupDelegate(logger, tp)
                    // 変換先サーバーでUriのみを指定してStatusを取得
                    val status = delegate.findStatusOnOtherInstance(uri, accountIdWIN)
                    if (status == null) {
                        // 該当ステータスが見つからず表示できない
                        tp.showSnackbarOrToast(
                            accountIdWIN,
                            notFoundMessage
                        )
                    } else {
                        LaunchMstMainActivityPresenter(tp, accountIdWIN).showStatus(status.id)
                    }
                }
            }
            else -> {
                // The user is shown nothing in this case; only a warning is logged.
                logger.ww("対象外サービス")
            }
        }
    }

    //--------------------------------------------------------------------------------
    // 選択肢表示
    //--------------------------------------------------------------------------------
    fun showNoteTootByOtherAccount(uri: String, otherAccounts: List<TPAccount>) {
        val accountIdWIN = f.tabAccountIdWIN
        // The picker is tied to the fragment's view lifecycle and receives the current tab's
        // account. Its callback fires only after an account has been chosen.
        tp.mainUseCaseProvider.showAccountSelectDialog(
            tp,
            f.viewLifecycleOwner.lifecycleScope,
            accountIdWIN,
            listOf(ServiceType.Misskey, ServiceType.Mastodon),
            otherAccounts
        ) { otherAccount ->
            showByAccount(uri, otherAccount)
        }
    }
}
