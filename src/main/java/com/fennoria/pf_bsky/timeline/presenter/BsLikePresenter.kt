/*
 * Likes or unlikes a Bluesky timeline post for the fragment it is built with, optionally after a
 * yes/no dialog. When the confirm setting is on, each public entry point builds a dialog whose yes
 * button starts the action with no chosen account. With two or more Bluesky accounts, the dialog's
 * neutral button also opens an account picker. Each start method returns early while another job
 * is running; otherwise it launches a coroutine on the fragment that calls the view model with the
 * picked account's id or the tab's account id. All state comes from the fragment.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsLikePresenter(private val f: BsTimelineFragment) {

    /**
     * Lazy, so the fragment's logger is read on first use rather than at construction.
     */
    val logger: MyLogger by lazy { f.logger }
    /**
     * Read once at construction, so the fragment's viewModel must already exist when this
     * presenter is created.
     */
    val viewModel: BsTimelineFragmentViewModel = f.viewModel

    /**
     * Loads a string resource and passes it through SSUtil so the confirm text uses Bluesky
     * wording.
     */
    private fun replaceTweetToPost(resId: Int) =
        SSUtil.replaceToBlueskyStyle(f.requireContext(), resId)

    /**** Favorite ****/

    fun likeWithConfirmDialogIfNeeded(status: FeedDefsFeedViewPost) {
        // When the setting is off, no dialog appears and the like starts at once with the tab's
        // account.
        val showEachTimeAlways = TPConfig.showFavoriteConfirmDialog.value
        if (!showEachTimeAlways) {
            startAddLike(status, account = null)
            return
        }

        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceTweetToPost(R.string.favorite_confirm_message_like))
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
            startAddLike(status, account = null)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
        // The picker is offered only when there is a choice: with a count of 1 the dialog has just
        // yes and no.
        if (f.accountRepository.getAccountCount(ServiceType.Bluesky) >= 2) {
            builder.setNeutralButton(
                R.string.choose_account
            ) { _, _ ->
                showAccountListAndFavorite(status)
            }
        }

        val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        val serviceType = ServiceType.Bluesky
        // The built dialog is handed to this helper together with the tab's screen name; the !!
        // throws if that name is null.
        FragmentUtil.createDialogWithAccountColorAndIcon(builder, null, screenName!!, serviceType, f)
    }

    fun removeLikeWithConfirmDialogIfNeeded(status: FeedDefsFeedViewPost) {
        val showEachTimeAlways = TPConfig.showFavoriteConfirmDialog.value
        if (!showEachTimeAlways) {
            startRemoveLike(status, account = null)
            return
        }

        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceTweetToPost(R.string.remove_favorite_confirm_message_like))
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
            startRemoveLike(status, account = null)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
        if (f.accountRepository.getAccountCount(ServiceType.Bluesky) >= 2) {
            builder.setNeutralButton(
                R.string.choose_account
            ) { _, _ ->
                showAccountListAndFavorite(status)
            }
        }

        val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        val serviceType = ServiceType.Bluesky
        FragmentUtil.createDialogWithAccountColorAndIcon(builder, null, screenName!!, serviceType, f)
    }


    private fun startAddLike(status: FeedDefsFeedViewPost, account: TPAccount?) {
        // A true result ends the call without launching anything, so a tap made while a job is
        // running is dropped rather than queued.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            // Fall back to the tab's account when no account was chosen
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
            viewModel.like(status, accountIdWIN)
            // After a like, unread-count observers are signalled; the unlike path does not do
            // this.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    private fun startRemoveLike(status: FeedDefsFeedViewPost, account: TPAccount?) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            // Fall back to the tab's account when no account was chosen
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
            viewModel.unlike(status, accountIdWIN)
        }
    }

    fun showAccountListAndFavorite(status: FeedDefsFeedViewPost) {
        val context = f.requireContext()
        // The title is two strings joined by a single space.
        val menuTitle =
            context.getString(R.string.menu_create_favorite_favorite) +
                " " +
                context.getString(R.string.menu_show_account_list)

        // Safe calls: if the fragment has no activity or provider, no dialog opens and no like is
        // made.
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            activity = f.fennoRiaActivity!!,
            initialAccountIdWIN = f.pagerFragmentViewModel.tabAccountIdWIN,
            serviceType = ServiceType.Bluesky,
            title = menuTitle,
            onSelected = { account ->
                val tabInstanceName = f.tabAccountIdWIN.instanceName
                logger.dd {
                    // The picked account is then passed to startAddLike, where its id replaces the
                    // tab's.
                    val accountInstanceName = account.instanceName
                    "タブインスタンス[$tabInstanceName], 新アカウントのインスタンス[$accountInstanceName]"
                }
                startAddLike(status, account)
            }
        )
    }
}
