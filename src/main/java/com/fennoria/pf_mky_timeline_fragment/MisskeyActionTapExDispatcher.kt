/*
 * Turns a TapExAction chosen for a Misskey note into a call on a presenter or use case, each built
 * on demand from the owning MkyTimelineFragment. Two notes are kept apart: data is used for the
 * renote-state check, unrenote, favorites and the around-search target, while note is used for
 * reply, renote, reactions, clips, quotes, sharing, conversation, copy and translate. The
 * reloadTargetId is passed only to the emoji reaction and favorite-removal flows. A dispatcher
 * holds no state that changes, so each call to doAction stands alone.
 */
package com.fennoria.pf_mky_timeline_fragment

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.PaneType
import com.fennoria.domain.TapExAction
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.getVisibilityType
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyClipPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyFavoritePresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyQuoteNotePresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyRenotePresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyReplyPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.MkySelectCopyContentUseCase
import com.fennoria.pf_mky_timeline_fragment.presenter.SearchAroundNotesPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_mky_timeline_fragment.presenter.ShowMkyUserTimelinePresenter
import com.fennoria.pf_mky_timeline_fragment.usecase.ShareMkyNoteUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.TranslateUseCase
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Note
import misskey4j.entity.User

class MisskeyActionTapExDispatcher(
    fragment: MkyTimelineFragment,
    private val data: Note,
    note: Note,
    user: User?,
    private val reloadTargetId: String
) {
    private val fragment: MkyTimelineFragment = fragment
    private val logger: MyLogger = fragment.logger
    private val note: Note = note
    private val user: User? = user

    /**
     * Returns false only for a virtual account or for NONE. Every other branch returns true, even
     * when it does nothing: INVALID, OPEN_OFFICIAL_TWITTER_APP, a null user, or a missing
     * activity.
     */
    fun doAction(actionId: TapExAction): Boolean {
        logger.dd("actionId[${actionId.name}]")

        // データ
        val mainAccountId = fragment.tabAccountIdWIN
        // The renote state comes from data, not note, and is checked against the tab's account.
        // Only RETWEET uses it.
        val renotedByMe = data.isRenoteByMe(mainAccountId)
        val isVirtualAccount = fragment.pagerFragmentViewModel.isVirtualAccount()

        // 仮想アカウントの場合、何もできない
        if (isVirtualAccount) {
            return false
        }

        // メニュー処理
        when (actionId) {
            TapExAction.NONE -> {
                return false
            }
            TapExAction.REPLY -> {
                MkyReplyPresenter(fragment).replyAll(note, user)
            }
            TapExAction.RETWEET -> {
                // Nothing happens when user is null, although neither renote call uses the user.
                // For example, a note that is not renoted and is renotable gets renoted. A note
                // already renoted by me gets unrenoted through data, whatever its visibility. A
                // note that is not renoted and not renotable is left alone.
                user?.let {
                    when {
                        !renotedByMe && note.getVisibilityType().renotable ->
                            // 未RNの時のみ処理する
                            MkyRenotePresenter(fragment).renoteWithConfirmDialogIfNeeded(note)
                        renotedByMe ->
                            // RNしたものをUnRNする
                            MkyRenotePresenter(fragment).unrenoteWithConfirmDialog(data)
                        else -> {
                        }
                    }
                }
            }
            TapExAction.ADD_EMOJI_REACTION -> {
                // The coroutine runs in the view's lifecycle scope, so it is cancelled if the view
                // is destroyed. doAction returns true before the presenter finishes.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    val presenter = ShowMkyEmojiReactionMenuPresenter(fragment)
                    presenter.startEmojiReactionOrShowMenu(note, reloadTargetId)
                }
            }
            TapExAction.ADD_BOOKMARK -> {
                // Inside a clip pane, this action removes the note from that pane's clipId; in any
                // other pane it adds the note to a clip.
                if (fragment.paneInfo.type != PaneType.MKY_CLIP) {
                    MkyClipPresenter(fragment).addNoteToClip(note)
                } else {
                    MkyClipPresenter(fragment).removeNoteFromClip(note, fragment.paneInfo.param.clipId)
                }
            }
            TapExAction.UNOFFICIAL_RT -> {
                MkyQuoteNotePresenter(fragment).startQuoteNote(note)
            }
            TapExAction.CREATE_FAVORITE -> {
                // Inside the favorites pane this removes the favorite and passes reloadTargetId;
                // in any other pane it adds one.
                if (fragment.paneInfo.type != PaneType.MKY_FAVORITE) {
                    MkyFavoritePresenter(fragment).addFavoriteWithConfirmDialogIfNeeded(data)
                } else {
                    MkyFavoritePresenter(fragment).removeFavoriteWithConfirmDialogIfNeeded(data, reloadTargetId)
                }
            }
            TapExAction.SHOW_PROFILE -> {
                user?.let {
                    // The profile and timeline actions differ only in openProfile. Both build the
                    // target from the user and the tab account's instanceName.
                    ShowMkyUserTimelinePresenter(fragment).showUserTimeline(
                        ScreenNameMkyUserWIN(user, fragment.tabAccountIdWIN.instanceName),
                        openProfile = true
                    )
                }
            }
            TapExAction.SHOW_TIMELINE -> {
                user?.let {
                    ShowMkyUserTimelinePresenter(fragment).showUserTimeline(
                        ScreenNameMkyUserWIN(user, fragment.tabAccountIdWIN.instanceName),
                        openProfile = false
                    )
                }
            }
            TapExAction.SET_COLOR_LABEL -> {
                // If the activity is gone, the method returns true without showing anything. The
                // user passed to the dialog may be null.
                val fennoRiaActivity = fragment.fennoRiaActivity ?: return true
                val accountId = fragment.tabAccountIdWIN.instanceName
                fennoRiaActivity.mainUseCaseProvider.showColorLabelSettingDialog(fennoRiaActivity, accountId, user)
            }
            TapExAction.SHARE_TWEET -> {
                ShareMkyNoteUseCase(fragment).share(note)
            }
            TapExAction.SHOW_CONVERSATION -> {
                val fennoRiaActivity = fragment.fennoRiaActivity ?: return true
                LaunchMkyMainActivityPresenter(fennoRiaActivity, fragment.tabAccountIdWIN).showConversation(note)
            }
            TapExAction.SEARCH_AROUND_TWEETS -> {
                // The search target is built from data and user. Two separate presenter instances
                // gather the target and then run the search.
                val target = SearchAroundNotesPresenter(fragment).gatherAroundSearchTarget(data, user)
                SearchAroundNotesPresenter(fragment).startSearch(target)
            }
            TapExAction.OPEN_OFFICIAL_TWITTER_APP -> {
                // 何もしない
            }
            TapExAction.COPY -> {
                MkySelectCopyContentUseCase(fragment).selectCopyContent(note, user)
            }
            TapExAction.TRANSLATE -> {
                TranslateUseCase(fragment).translateWithConfirm(note.getHumanReadableContent())
            }
            TapExAction.INVALID -> {
                // INVALID is only logged, yet it still falls through to return true.
                logger.w("nothing(invalid)")
            }
        }

        return true
    }
}
