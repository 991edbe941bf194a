/*
 * Maps a TapExAction chosen for a tweet to the matching presenter or use case and reports whether
 * the action was handled. Two tweets are passed in. `data` drives the retweeted-by-me check,
 * unretweet, like/unlike and the around-tweets search. `status` drives reply, retweet, bookmark,
 * share, translation and most other actions. Actions that the edition disallows are rejected
 * before any branch runs.
 */
package com.fennoria.pf_tw.timeline

import android.widget.Toast
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.util.TapExUtil
import com.fennoria.core_tw.statusToTranslationTarget
import com.fennoria.core_tw.util.getToUserWrap
import com.fennoria.domain.TapExAction
import com.fennoria.pf_legacy_timeline.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.pf_tw.timeline.presenter.TwBookmarkPresenter
import com.fennoria.pf_tw.timeline.usecase.BrowserUseCase
import com.fennoria.pf_tw.timeline.presenter.TwLikePresenter
import com.fennoria.pf_tw.timeline.presenter.ReplyPresenter
import com.fennoria.pf_tw.timeline.presenter.TwRetweetPresenter
import com.fennoria.pf_tw.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.pf_tw.timeline.usecase.SearchAroundTweetsPresenter
import com.fennoria.pf_tw.timeline.usecase.TwSelectCopyContentPresenter
import com.fennoria.pf_tw.timeline.usecase.ShareTweetUseCase
import com.fennoria.pf_tw.timeline.usecase.ShowConversationUseCase
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import twitter4j.Status
import twitter4j.User

/**
 * `user` may be null. Then RETWEET and UNOFFICIAL_RT do nothing, while still reporting the action
 * as handled.
 */
class TwitterActionTapExDispatcher(
    private val fragment: TwTimelineFragment,
    private val data: Status,
    private val status: Status,
    private val user: User?
) {
    private val logger: MyLogger = fragment.logger
    /**
     * Returns false when the edition disallows the action, and for ADD_EMOJI_REACTION and NONE.
     * Every other branch returns true, even when it ends up doing nothing.
     */
    fun doAction(actionId: TapExAction): Boolean {
        logger.dd("actionId[$actionId]")
        val activity = fragment.activity

        val tabAccountId = fragment.tabAccountId
        // Computed from `data` and the tab's account, before the availability check, so it is
        // evaluated even for actions that get rejected.
        val retweetedByMe = Twitter4JUtil.isRetweetedByMe(data, tabAccountId)

        // edition によってはスキップ
        if (!TapExUtil.isAvailable(actionId, fragment.mainActivityViewModel.editionType)) {
            logger.dd("使用不可なので処理なし")
            return false
        }
        // This `when` is an expression over the enum and has no else, so the compiler rejects any
        // new TapExAction entry until a branch for it is added here.
        return when (actionId) {
            TapExAction.REPLY -> {
                ReplyPresenter(fragment).replyAll(status, user)
                true
            }
            TapExAction.RETWEET -> {
                if (user != null) {
                    if (user.isProtected) {
                        Toast.makeText(
                            activity,
                            com.fennoria.pf_tw.R.string.cannot_retweet_protected_user_tweet,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // 自分がRT済みならRT取り消し、そうでなければRT
                        if (!retweetedByMe) {
                            // A new retweet targets `status`, while the unretweet below targets
                            // `data`.
                            TwRetweetPresenter(fragment).retweetWithConfirmDialogIfNeeded(status)
                        } else {
                            TwRetweetPresenter(fragment).unretweetWithConfirmDialog(data)
                        }
                    }
                }
                // Also reached for a protected user, after the toast, and for a null user.
                true
            }
            TapExAction.ADD_EMOJI_REACTION -> {
                // not supported
                false
            }
            TapExAction.ADD_BOOKMARK -> {
                // ブックマーク追加
                TwBookmarkPresenter(fragment).bookmarkWithConfirmDialogIfNeeded(status)
                true
            }
            TapExAction.UNOFFICIAL_RT -> {
                if (user != null) {
                    if (user.isProtected) {
                        Toast.makeText(
                            activity,
                            com.fennoria.pf_tw.R.string.cannot_retweet_protected_user_tweet,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // 非公式RT
                        QuoteUnofficialRTUseCase(fragment).quoteTweetOrUnofficialRetweet(status, user)
                    }
                }
                true
            }
            TapExAction.CREATE_FAVORITE -> {
                // The liked state is read from `status`, but both like and unlike act on `data`.
                if (!status.isFavorited) {
                    TwLikePresenter(fragment).likeWithConfirmDialogIfNeeded(data)
                } else {
                    TwLikePresenter(fragment).unlikeWithConfirmDialogIfNeeded(data)
                }
                true
            }
            TapExAction.SHOW_PROFILE -> {
                // SHOW_PROFILE and SHOW_TIMELINE require fennoRiaActivity to be non-null and throw
                // otherwise. SET_COLOR_LABEL instead skips silently when it is null.
                LaunchTwMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountId)
                    .showUserTimeline(user, true)
                true
            }
            TapExAction.SHOW_TIMELINE -> {
                LaunchTwMainActivityPresenter(fragment.fennoRiaActivity!!, fragment.tabAccountId)
                    .showUserTimeline(user, false)
                true
            }
            TapExAction.SET_COLOR_LABEL -> {
                fragment.fennoRiaActivity?.let {
                    it.mainUseCaseProvider.showColorLabelSettingDialog(it, fragment.tabAccountIdWIN.instanceName, user?.getToUserWrap())
                }
                true
            }
            TapExAction.SHARE_TWEET -> {
                // share
                ShareTweetUseCase(fragment).share(status)
                true
            }
            TapExAction.SHOW_CONVERSATION -> {
                ShowConversationUseCase(fragment).showConversation(status, false)
                true
            }
            TapExAction.SEARCH_AROUND_TWEETS -> {
                // The target is gathered from `data` and `user` by one presenter instance and
                // searched by a second, separate instance.
                val searchTarget = SearchAroundTweetsPresenter(fragment).gatherAroundSearchTarget(data, user)
                SearchAroundTweetsPresenter(fragment).startSearch(searchTarget)
                true
            }
            TapExAction.OPEN_OFFICIAL_APP -> {
                OpenOfficialAppPresenter(fragment.requireActivity(), fragment.logger)
                    .openTwitterAppWithConfirm(status)
                true
            }
            TapExAction.COPY -> {
                TwSelectCopyContentPresenter(fragment).selectCopyContent(status, user)
                true
            }
            // The list position is looked up by `status.id` in the view model's status list and
            // passed along with the translation target.
            TapExAction.TRANSLATE -> {
                // 翻訳
                InlineTranslationPresenter(fragment).translateStatusOrAppTranslationWithConfirm(status.statusToTranslationTarget(), fragment.twitterFragmentViewModel.findStatusItemPosition(status.id, fragment.viewModel.mStatusList))
                true
            }
            TapExAction.OPEN_BROWSER -> {
                BrowserUseCase(fragment).openStatusByBrowser(status)
                true
            }
            TapExAction.NONE -> false
            // Logged as a warning, yet still reported as handled, unlike NONE.
            TapExAction.INVALID -> {
                logger.w("nothing(invalid)")
                true
            }
        }
    }
}
