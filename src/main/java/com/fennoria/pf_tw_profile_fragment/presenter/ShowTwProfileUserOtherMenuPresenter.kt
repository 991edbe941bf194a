/*
 * Builds and shows the "other" menu for the Twitter user on a profile fragment, and adds each
 * entry only when conditions allow: the number of Twitter accounts, the tab type, the edition,
 * whether the user is the viewer, and the cached relationship. Each entry hands its work to
 * another presenter, use case or fragment utility. The retweet toggle opens a confirmation dialog
 * first, then runs RetweetTurnOnOffUseCase on the fragment's coroutine target. The user and view
 * model are read from the fragment once, when the presenter is built.
 */
package com.fennoria.pf_tw_profile_fragment.presenter

import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.pf_tw_profile_fragment.R
import com.fennoria.pf_tw_profile_fragment.TwProfileFragment
import com.fennoria.pf_tw_profile_fragment.usecase.RetweetTurnOnOffUseCase
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.TwListMemberPresenter
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class ShowTwProfileUserOtherMenuPresenter(val f: TwProfileFragment) {
    private val viewModel = f.viewModel
    /**
     * Snapshot taken at construction; if the fragment had no user yet, both methods return without
     * showing anything.
     */
    private val user: User? = f.user

    /**
     * Confirms turning retweet display on or off, choosing the wording from the current
     * relationship: if retweets are wanted now, it offers to turn them off. Returns silently when
     * the relationship has not loaded.
     */
    private fun showHideRetweetConfirmDialog() {
        val user = user ?: return
        val relationship = viewModel.relationship.value ?: return

        val activity = f.activity
        val builder = MyAlertDialog.Builder(activity)
        builder.apply {
            val message: String
            if (relationship.isSourceWantRetweets) {
                setTitle(R.string.turn_off_retweet_confirm_title)
                // The user is shown as display name followed by the screen name in parentheses, as
                // in "Name(@name)".
                message = f.getString(R.string.turn_off_retweet_confirm_message, "${user.name}(@${user.screenName})")
            } else {
                setTitle(R.string.turn_on_retweet_confirm_title)
                message = f.getString(R.string.turn_on_retweet_confirm_message, "${user.name}(@${user.screenName})")
            }
            setMessage(message)
            setPositiveButton(R.string.common_ok) { _, _ ->
                f.coroutineTarget.launch {
                    // The use case runs only after OK, inside the fragment's coroutine target.
                    RetweetTurnOnOffUseCase(f).startAsync()
                }
            }
            setNegativeButton(R.string.common_cancel, null)
            create().show()
        }
    }

    @Suppress("LongMethod")
    fun showOtherMenu() {
        val user = user ?: return
        // A missing screen name stops the whole menu, not just the entries that use it.
        val name = ScreenName(user.screenName ?: return)
        val context = f.requireContext()
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        val editionType = f.editionType
        builder.setTitle(R.string.another_menu)
        // With only one Twitter account there is nothing to compare against, so this entry is left
        // out.
        if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
            // 複数アカウントあるときのみフォロー状況確認可能
            builder.addMenu(R.string.follow_management, TPIcons.accountMutualFollow) {
                FragmentUtil.showAccountRelationManagerDialog(f, name.withTwitterInstance)
            }
        }
        // A null tab flag counts the same as true here, so the reply-search and add-to-list
        // entries stay hidden until the flag is known to be false.
        if (viewModel.isHomeProfileTab.value == false) {
            builder.addMenu(R.string.menu_user_reply_search, TPIcons.search) {
                val q = "@$name"
                // Throws if the fragment is no longer attached to its activity when the entry is
                // tapped.
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showSearch(q, null)
            }
        }
        if (editionType.isFull) {
            builder.addMenu(R.string.menu_show_image_timeline, TPIcons.picture) {
                f.fennoRiaActivity?.let { fennoRiaActivity ->
                    // 既存のメディアタブがあればそこへ移動し、なければ新たに開く
                    if (!fennoRiaActivity.mainUseCaseProvider.moveTabPresenter(fennoRiaActivity)
                            .moveToTab(PaneType.TW_USER_TWEET, f.tabAccountIdWIN) { it.param.isUserTweetMediaTab }
                    ) {
                        // Runs only when moveToTab reports that no matching media tab was found.
                        LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
                            .showUserMediaOnlyTimeline(user, ScreenName(user.screenName))
                    }
                }
            }
        }
        // A null isMe counts as another user, so the mute and block entries appear while it is
        // unknown.
        val isMe = viewModel.isMe.value == true
        val relationship = viewModel.relationship.value
        // The toggle needs a loaded relationship in which the viewer follows the user.
        if (!isMe && relationship != null && relationship.isSourceFollowingTarget) {
            // フォロー中のユーザに対してのみ「リツイート表示オンオフ」可能
            val title = if (relationship.isSourceWantRetweets) {
                R.string.hide_retweet
            } else {
                R.string.show_retweet
            }
            builder.addMenu(title, TPIcons.viewRetweet) {
                showHideRetweetConfirmDialog()
            }
        }
        if (viewModel.isHomeProfileTab.value == false) {
            builder.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                TwListMemberPresenter(f, f.twitterFragmentViewModel).addListMember(user)
            }
        }
        builder.addMenu(R.string.menu_open_with_official_app, TPIcons.twitter) {
            val url = TwitterUrlUtil.createTwitterUserUrl(user.screenName)
            OpenOfficialAppPresenter(f.requireActivity(), f.logger).openTwitterAppWithConfirm(url)
        }
        if (!isMe) {
            builder.addMenu(R.string.menu_mute, TPIcons.mute) {
                MuteUserPresenter(f).confirmTwitterUserMute(name)
            }
        }
        if (!isMe) {
            builder.addMenu(R.string.menu_misc_block_mute, TPIcons.block) {
                // Both callbacks reload the profile, so the shown relationship is refreshed after
                // the block or spam action.
                ShowBlockSpamMenuPresenter(f)
                    .showUserBlockSpamMenu(user, { f.doReload() }, { f.doReload() })
            }
        }
        builder.show()
    }
}
