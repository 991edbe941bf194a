/*
 * Turns one configured tap action on a Mastodon status into a call on a presenter or use case, all
 * built fresh for each call from the fragment and view model given at construction. doAction first
 * rejects guest accounts, then picks one branch by action, and most branches end at the shared
 * return of true. Two status objects travel with the dispatcher, and which one a branch reads or
 * passes on is fixed per branch. The emoji reaction branch works in a coroutine, so its outcome is
 * not known when doAction returns. The share and search branches need the fragment to be a
 * LegacyTimelineFragment.
 */
package com.fennoria.pf_fediverse.mst_timeline

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.TapExAction
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstBookmarkPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstBoostPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstFavoritePresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstQuoteTootPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstReplyPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstSelectCopyContentPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstUserTimelinePresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.newMstInstanceCompatChecker
import com.fennoria.pf_fediverse.mst_timeline.usecase.SearchAroundTootsPresenter
import com.fennoria.pf_fediverse.mst_timeline.usecase.ShareMstTootUseCase
import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.core_fediverse.toUserWrap
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.boostable
import com.fennoria.domain_fediverse.humanReadableContent
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Maps a configured tap action to a presenter. Boost state, unboost, favourite and the reaction
 * target use data; reply, bookmark, quote, share and copy use status.
 */
class MastodonActionTapExDispatcher(
        private val f: PagerFragmentImpl,
        private val viewModel: TimelineViewModel,
        private val data: Status,
        private val status: Status,
        private val user: Account?
) {

    /**
     * Taken once from the fragment at construction and used for the action trace and the INVALID
     * warning.
     */
    private val logger = f.logger

    /**
     * Returns false when nothing was handled: a guest account, or NONE. Every other action returns
     * true, even when it ends up doing nothing.
     */
    fun doAction(actionId: TapExAction): Boolean {
        logger.dd("actionId[${actionId.name}]")
        // Both values are computed before the guest check even though only the RETWEET branch
        // reads boostedByMe.
        val accountIdWIN = f.tabAccountIdWIN
        val boostedByMe = Mastodon4jUtil.isBoostedByMe(data, accountIdWIN)
        val isGuestAccount = f.pagerFragmentViewModel.isMastodonVirtualAccount
        if (isGuestAccount) {
            // Guest (virtual) accounts get no tap actions at all.
            return false // disabled
        }
        // Branches that return nothing themselves fall through to the return of true at the end.
        when (actionId) {
            TapExAction.NONE -> {
                // doNothing
                return false
            }
            TapExAction.REPLY -> {
                MstReplyPresenter(viewModel).replyAll(status, user)
            }
            TapExAction.RETWEET -> {
                // Without an account nothing happens. Boosting needs a boostable visibility, but
                // unboosting does not check visibility.
                if (user != null) {
                    // Three cases: not boosted and boostable leads to a boost of status; already
                    // boosted leads to an unboost of data; not boosted and not boostable leads to
                    // nothing.
                    if (!boostedByMe && status.visibility.boostable) {
                        // ブースト
                        MstBoostPresenter(viewModel).boostWithConfirmDialogIfNeeded(status)
                    } else if (boostedByMe) {
                        // アンブースト
                        MstBoostPresenter(viewModel).unboostWithConfirmDialog(data)
                    } else {
                        // doNothing
                    }
                }
            }
            TapExAction.ADD_EMOJI_REACTION -> {
                // Emoji Reactionのサポートチェック後に表示
                f.viewLifecycleOwner.lifecycleScope.launch {
                    // This launch is tied to the view lifecycle, so it is cancelled once the
                    // fragment's view is destroyed, and doAction has already returned true before
                    // this check runs.
                    val emojiReactionsEnabled = f.newMstInstanceCompatChecker().canEmojiReaction
                    // The menu also opens on servers without reaction support if the status
                    // already carries reactions.
                    if (emojiReactionsEnabled || status.emojiReactions.isNotEmpty()) {
                        // The support flag is passed on so the presenter can choose between
                        // reacting directly and showing the menu.
                        ShowMstEmojiReactionMenuPresenter(f, viewModel).startEmojiReactionOrShowMenu(status, emojiReactionsEnabled, data.id)
                    }
                }
            }
            TapExAction.ADD_BOOKMARK -> {
                // Toggles the bookmark: a bookmarked status is unbookmarked, any other is
                // bookmarked, and each path may ask for confirmation first.
                val alreadyMarked = status.isBookmarked
                if (alreadyMarked) {
                    MstBookmarkPresenter(viewModel).unbookmarkWithConfirmDialogIfNeeded(status)
                } else {
                    MstBookmarkPresenter(viewModel).bookmarkWithConfirmDialogIfNeeded(status)
                }
            }
            // When quoting is not available for this status, nothing is shown and the action still
            // counts as handled.
            TapExAction.UNOFFICIAL_RT -> {
                // 非公式RT(引用ツイート)
                MstQuoteTootPresenter(f, viewModel).let { presenter ->
                    if (presenter.isQuoteTootAvailable(status)) {
                        presenter.startQuoteToot(status)
                    }
                }
            }
            TapExAction.CREATE_FAVORITE -> {
                // The favourite state is read from status, while the presenter that adds or
                // removes it receives data.
                if (!status.isFavourited) {
                    // 未お気に入り状態
                    MstFavoritePresenter(f, viewModel).addFavoriteWithConfirmDialogIfNeeded(data)
                } else {
                    // お気に入り済
                    MstFavoritePresenter(f, viewModel).removeFavoriteWithConfirmDialogIfNeeded(data)
                }
            }
            TapExAction.SHOW_PROFILE -> {
                // Without an account no profile opens, yet the action still returns true.
                if (user != null) {
                    // The true flag is the only difference from SHOW_TIMELINE below.
                    ShowMstUserTimelinePresenter(f).showUserTimeline(
                            ScreenNameMstUserWIN(user, f.tabAccountIdWIN.instanceName),
                            true
                    )
                }
            }
            TapExAction.SHOW_TIMELINE -> {
                if (user != null) {
                    ShowMstUserTimelinePresenter(f).showUserTimeline(
                            ScreenNameMstUserWIN(user, f.tabAccountIdWIN.instanceName),
                            false
                    )
                }
            }
            TapExAction.SET_COLOR_LABEL -> {
                // No activity means the action is dropped but still counted as handled.
                val fennoRiaActivity = f.fennoRiaActivity ?: return true
                // The label dialog gets the tab's instance name and the wrapped account, which is
                // null when there is no account.
                fennoRiaActivity.mainUseCaseProvider.showColorLabelSettingDialog(
                        fennoRiaActivity,
                        f.tabAccountIdWIN.instanceName,
                        user?.toUserWrap
                )
            }
            TapExAction.SHARE_TWEET -> {
                // The cast throws a ClassCastException if the fragment is any other
                // PagerFragmentImpl.
                ShareMstTootUseCase(f as LegacyTimelineFragment).share(status)
            }
            TapExAction.SHOW_CONVERSATION -> {
                // As in SET_COLOR_LABEL, a missing activity ends the action early with true.
                val fennoRiaActivity = f.fennoRiaActivity ?: return true
                LaunchMstMainActivityPresenter(
                    fennoRiaActivity,
                    f.tabAccountIdWIN
                ).showConversation(status)
            }
            TapExAction.SEARCH_AROUND_TWEETS -> {
                // The gathered search target is passed on to a second presenter instance that
                // starts the search.
                SearchAroundTootsPresenter(f as LegacyTimelineFragment).gatherAroundSearchTarget(data, user)
                    .let {
                        SearchAroundTootsPresenter(f).startSearch(it)
                    }
            }
            // Both actions are accepted and do nothing, so they return true, unlike NONE.
            TapExAction.OPEN_OFFICIAL_APP, TapExAction.OPEN_BROWSER -> {
                // 何もしない
            }
            TapExAction.COPY -> {
                MstSelectCopyContentPresenter(f).selectCopyContent(status, user)
            }
            TapExAction.TRANSLATE -> {
                // The human-readable text of status, not its raw content, is what goes to the
                // translation step.
                val content = status.humanReadableContent
                TranslateUseCase(f, f.googleTranslateLauncher).translateWithConfirm(content)
            }
            TapExAction.INVALID -> {
                // Logged only; falls through to return true.
                logger.w("nothing(invalid)")
            }
        }
        // Reached by every branch except NONE, the guest check and the early returns for a missing
        // activity.
        return true
    }
}
