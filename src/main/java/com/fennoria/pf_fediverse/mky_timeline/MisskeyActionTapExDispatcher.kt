/*
 * Routes a tap action on a Misskey note to the presenter or use case that carries it out. The
 * dispatcher is built with two notes, an optional user and a reload id, and then doAction is
 * called with a TapExAction. doAction first rejects the call when the pager's account is a
 * Mastodon virtual account, and otherwise branches on the action. For notes with a channelId,
 * renote and quote first ask in a dialog whether to post into the channel, and the chosen flag
 * reaches the presenter through a callback.
 */
package com.fennoria.pf_fediverse.mky_timeline

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.core_fediverse.getToUserWrap
import com.fennoria.core_fediverse.getVisibilityType
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyClipPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyFavoritePresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyQuoteNotePresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyRenotePresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyReplyPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkySelectCopyContentPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.SearchAroundNotesPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyUserTimelinePresenter
import com.fennoria.pf_fediverse.mky_timeline.usecase.ShareMkyNoteUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Note
import misskey4j.entity.User

/**
 * data and note are both Notes. data feeds the renote-by-me check, unrenote, favorite and
 * around-search, while note feeds the other actions. reloadTargetId is passed only to emoji
 * reaction and favorite removal.
 */
class MisskeyActionTapExDispatcher(
    private val f: MkyTimelineFragment,
    private val data: Note,
    private val note: Note,
    private val user: User?,
    private val reloadTargetId: String,
) {
    /**
     * Read once from f when the dispatcher is constructed.
     */
    private val logger: MyLogger = f.logger

    /**
     * Builds a two-item menu in which the channel item calls onResult(true) and the standard Quote
     * action item calls onResult(false). onResult runs only from these item handlers, so the
     * caller's work waits until the user picks one. The !! on tabAccountScreenNameWIN throws a
     * NullPointerException when that value is null.
     */
    private fun quoteToChannelOrTimelineConfirm(onResult: (doQuoteToChannel: Boolean) -> Unit) {
        val builder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        builder.addMenu(MenuIcon(TPIcons.quote), R.string.menu_quote_in_channel) {
            onResult(true)
        }
        builder.addMenuByAction(MenuActionType.Quote) {
            onResult(false)
        }
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            null,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
            ServiceType.Misskey,
            f,
        )
    }

    /**
     * Follows the same pattern as the quote dialog, with the retweet icon on both items. The
     * non-channel label comes from SSUtil.replaceToMisskeyStyle instead of a menu action type.
     */
    private fun renoteToChannelOrTimelineConfirm(onResult: (doRenoteToChannel: Boolean) -> Unit) {
        val builder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        builder.addMenu(MenuIcon(TPIcons.retweet), R.string.menu_renote_in_channel) {
            onResult(true)
        }
        builder.addMenu(
            MenuIcon(TPIcons.retweet),
            SSUtil.replaceToMisskeyStyle(f.requireContext(), R.string.menu_rt),
        ) {
            onResult(false)
        }
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            null,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
            ServiceType.Misskey,
            f,
        )
    }

    /**
     * Returns false only for a Mastodon virtual account or for NONE. Every other path returns
     * true, including INVALID and branches that end up doing nothing.
     */
    fun doAction(actionId: TapExAction): Boolean {
        logger.dd { "actionId[${actionId.name}]" }

        val tabAccountIdWIN = f.tabAccountIdWIN
        // Computed from data before the virtual-account check, so it is evaluated even when the
        // call is then rejected.
        val renoteByMe = data.isRenoteByMe(tabAccountIdWIN)
        if (f.pagerFragmentViewModel.isMastodonVirtualAccount) return false

        when (actionId) {
            TapExAction.REPLY -> {
                MkyReplyPresenter(f).replyAll(note, user)
                return true
            }

            TapExAction.OPEN_OFFICIAL_APP -> {
            }

            // These branches have no return of their own and reach the final return true, even
            // when fennoRiaActivity is null and nothing opens.
            TapExAction.OPEN_BROWSER -> {
                f.fennoRiaActivity?.openExternalBrowser(note.actualUri(f.tabAccountIdWIN.instanceName))
            }

            TapExAction.SHOW_CONVERSATION -> {
                f.fennoRiaActivity?.let { fennoRiaActivity ->
                    LaunchMkyMainActivityPresenter(fennoRiaActivity, f.tabAccountIdWIN).showConversation(
                        note
                    )
                }
            }

            // A null user turns this branch into a no-op. If this account already renoted, data is
            // unrenoted. If it has not renoted and the visibility is renotable, note is renoted,
            // with the channel-or-timeline question asked only when note.channelId is set. A note
            // that is neither renoted nor renotable gets nothing.
            TapExAction.RETWEET -> {
                if (user != null) {
                    if (!renoteByMe && note.getVisibilityType().renotable) {
                        if (note.channelId != null) {
                            renoteToChannelOrTimelineConfirm { doRenoteToChannel ->
                                MkyRenotePresenter(f, f.viewModel, doRenoteToChannel)
                                    .renoteWithConfirmDialogIfNeeded(note)
                            }
                        } else {
                            MkyRenotePresenter(f, f.viewModel, inChannel = false)
                                .renoteWithConfirmDialogIfNeeded(note)
                        }
                    } else {
                        // Unrenote always passes inChannel = false and acts on data, not note.
                        if (renoteByMe) {
                            // UnRenote
                            MkyRenotePresenter(f, f.viewModel, inChannel = false)
                                .unrenoteWithConfirmDialog(data)
                        }
                    }
                }
                return true
            }

            TapExAction.UNOFFICIAL_RT -> {
                // Unlike RETWEET, quoting checks neither user, renote state nor visibility, only
                // whether the note belongs to a channel.
                if (note.channelId != null) {
                    quoteToChannelOrTimelineConfirm { doQuoteToChannel ->
                        MkyQuoteNotePresenter(f, doQuoteToChannel)
                            .startQuoteNote(note)
                    }
                } else {
                    MkyQuoteNotePresenter(f, inChannel = false).startQuoteNote(note)
                }
                return true
            }

            TapExAction.COPY -> {
                MkySelectCopyContentPresenter(f).selectCopyContent(note, user)
                return true
            }

            TapExAction.SHOW_PROFILE -> {
                if (user != null) {
                    // SHOW_PROFILE and SHOW_TIMELINE differ only in the Boolean given to
                    // showUserTimeline, true here and false below. Both do nothing without a user.
                    ShowMkyUserTimelinePresenter(f)
                        .showUserTimeline(ScreenNameMkyUserWIN(user, f.tabAccountIdWIN.instanceName), true)
                }
                return true
            }

            TapExAction.SHOW_TIMELINE -> {
                if (user != null) {
                    ShowMkyUserTimelinePresenter(f)
                        .showUserTimeline(ScreenNameMkyUserWIN(user, f.tabAccountIdWIN.instanceName), false)
                }
                return true
            }

            TapExAction.TRANSLATE -> {
                // The note's human-readable text, not its raw content, is what gets handed to
                // translateWithConfirm.
                val text = note.getHumanReadableContent()
                TranslateUseCase(f, f.googleTranslateLauncher)
                    .translateWithConfirm(text)
                return true
            }

            TapExAction.SEARCH_AROUND_TWEETS -> {
                // Two separate SearchAroundNotesPresenter instances are created. The target that
                // the first one gathers from data and user is passed to the second.
                val target = SearchAroundNotesPresenter(f).gatherAroundSearchTarget(data, user)
                SearchAroundNotesPresenter(f).startSearch(target)
                return true
            }

            TapExAction.SHARE_TWEET -> {
                ShareMkyNoteUseCase(f).share(note)
                return true
            }

            TapExAction.ADD_EMOJI_REACTION -> {
                // The call runs in a coroutine on the view lifecycle scope, so it is cancelled
                // when that lifecycle ends. doAction returns true before the coroutine finishes.
                // Reading viewLifecycleOwner throws an IllegalStateException if no view currently
                // exists.
                f.viewLifecycleOwner.lifecycleScope.launch {
                    ShowMkyEmojiReactionMenuPresenter(f).startEmojiReactionOrShowMenu(note, reloadTargetId)
                }
                return true
            }

            TapExAction.SET_COLOR_LABEL -> {
                // Skipped silently when fennoRiaActivity is null. A null user is passed on as a
                // null target user.
                f.fennoRiaActivity?.let { fennoRiaActivity ->
                    fennoRiaActivity.mainUseCaseProvider.showColorLabelSettingDialog(
                        fennoRiaActivity,
                        f.tabAccountIdWIN.instanceName,
                        user?.getToUserWrap(),
                    )
                }
                return true
            }

            TapExAction.ADD_BOOKMARK -> {
                // The pane type decides between adding and removing. In an MKY_CLIP pane the note
                // is removed from the clip whose id is paneInfo.param.clipId.
                if (f.paneInfo.type != PaneType.MKY_CLIP) {
                    // ブックマーク追加
                    MkyClipPresenter(f).addNoteToClip(note)
                } else {
                    // ブックマーク削除
                    MkyClipPresenter(f).removeNoteFromClip(note, f.paneInfo.param.clipId)
                }
                return true
            }

            TapExAction.CREATE_FAVORITE -> {
                // In an MKY_FAVORITE pane the favorite on data is removed, and reloadTargetId is
                // passed along. In any other pane it is added.
                if (f.paneInfo.type != PaneType.MKY_FAVORITE) {
                    MkyFavoritePresenter(f, f.viewModel).addFavoriteWithConfirmDialogIfNeeded(data)
                } else {
                    MkyFavoritePresenter(f, f.viewModel)
                        .removeFavoriteWithConfirmDialogIfNeeded(data, reloadTargetId)
                }
                return true
            }

            TapExAction.NONE -> {
                return false
            }

            TapExAction.INVALID -> {
                // INVALID is logged as a warning but still reported as handled.
                logger.w("nothing(invalid)")
                return true
            }
        }
        return true
    }
}
