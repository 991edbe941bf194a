/*
 * Each public entry point builds a confirmation dialog and draws it in the tab account's color and
 * icon. Yes calls a private start method, which first checks the pager's running job and then
 * passes the post and an account id to the view model. A repost can also go through the account
 * picker, whose choice replaces the tab's account. Removal always uses the tab's account.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Runs repost and repost removal for Bluesky posts in a timeline tab after a confirmation, in the
 * same way as BsLikePresenter does for likes.
 */
class BsRepostPresenter(private val f: BsTimelineFragment) {

    val logger: MyLogger by lazy { f.logger }
    /**
     * The view model is read once, when the presenter is constructed, so the fragment's view model
     * must already exist at that point.
     */
    val viewModel: BsTimelineFragmentViewModel = f.viewModel

    /**
     * requireContext throws when the fragment is not attached, so this works only while the
     * fragment is attached.
     */
    private fun replaceTweetToPost(resId: Int) =
        SSUtil.replaceToBlueskyStyle(f.requireContext(), resId)

    fun repostWithConfirmDialogIfNeeded(status: FeedDefsFeedViewPost) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceTweetToPost(R.string.retweet_confirm_message))
        // A null account makes startRepost fall back to the tab's account.
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
            startRepost(status, account = null)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
        // The account-choice button appears only when two or more Bluesky accounts exist.
        if (f.accountRepository.getAccountCount(ServiceType.Bluesky) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndRepost(status)
            }
        }
        // The dialog is styled for the tab's account; the !! throws if the screen name is null.
        val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogWithAccountColorAndIcon(builder, null, screenName!!, ServiceType.Bluesky, f)
    }

    fun removeRepostWithConfirmDialogIfNeeded(status: FeedDefsFeedViewPost) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceTweetToPost(R.string.remove_retweet_confirm_message))
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
            startRemoveRepost(status)
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
        val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogWithAccountColorAndIcon(builder, null, screenName!!, ServiceType.Bluesky, f)
    }

    private fun startRepost(status: FeedDefsFeedViewPost, account: TPAccount?) {
        // A true result means another job is still running; this repost is dropped, not queued.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // Fall back to the tab's account when no account was chosen
        val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
        viewModel.repost(status, accountIdWIN)
        // unreadCountUpdated is signalled once the repost has been handed to the view model; the
        // removal path does not signal it.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    private fun startRemoveRepost(status: FeedDefsFeedViewPost) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // There is no account choice for removal; the tab's account is always used.
        viewModel.deleteRepost(status, f.tabAccountIdWIN)
    }

    fun showAccountListAndRepost(status: FeedDefsFeedViewPost) {
        val context = f.requireContext()
        val menuTitle = context.getString(R.string.choose_account)
        // If fennoRiaActivity is null, the ?. call skips the picker and nothing happens. The
        // picker starts on the tab's account, and the chosen account goes through startRepost, so
        // the running-job check still applies.
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            activity = f.fennoRiaActivity!!,
            initialAccountIdWIN = f.pagerFragmentViewModel.tabAccountIdWIN,
            serviceType = ServiceType.Bluesky,
            title = menuTitle,
            onSelected = { account -> startRepost(status, account) }
        )
    }
}
