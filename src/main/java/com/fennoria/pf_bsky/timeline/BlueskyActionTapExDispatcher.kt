/*
 * Turns a configured tap action into the matching Bluesky operation on one timeline post. The
 * dispatcher is built for one BsTimelineFragment, the tapped FeedDefsFeedViewPost and that post's
 * author profile, which may be null. doAction hands the post or user to a new presenter created
 * for that single call. Its Boolean result tells the caller whether the action counted as handled:
 * false for a Mastodon virtual account and for NONE, and true for every other action, including
 * ones that only log or show a message.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.getLikedByMe
import com.fennoria.core_bsky.getRepostedByMe
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.getUrl
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.presenter.OpenBlueskyOfficialAppPresenter
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.TapExAction
import com.fennoria.pf_bsky.timeline.presenter.BsLikePresenter
import com.fennoria.pf_bsky.timeline.presenter.BsQuoteStatusPresenter
import com.fennoria.pf_bsky.timeline.presenter.BsRepostPresenter
import com.fennoria.pf_bsky.timeline.presenter.BsSelectCopyContentPresenter
import com.fennoria.pf_bsky.timeline.presenter.BsTranslationPresenter
import com.fennoria.pf_bsky.timeline.presenter.SearchAroundPostsPresenter
import com.fennoria.pf_bsky.timeline.presenter.ShareBsStatusUseCase
import com.fennoria.pf_bsky.timeline.presenter.ShowBsReplyActivityPresenter
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BlueskyActionTapExDispatcher(
    private val f: BsTimelineFragment,
    private val status: FeedDefsFeedViewPost,
    private val user: ActorDefsProfileViewBasic?,
) {
    private val logger = f.logger

    fun doAction(actionId: TapExAction): Boolean {
        logger.dd { "actionId[${actionId.name}]" }
        // The account check comes before the action is examined, so for a Mastodon virtual account
        // no action runs at all, whatever was configured.
        if (f.pagerFragmentViewModel.isMastodonVirtualAccount) {
            return false
        }
        // The when has no else branch, so every TapExAction value needs its own branch here; a
        // value added elsewhere will not compile until it is handled.
        return when (actionId) {
            TapExAction.NONE -> {
                return false
            }

            // status
            TapExAction.REPLY -> {
                // リプライ
                ShowBsReplyActivityPresenter(f).showReplyActivityWithThreadgateCheck(status)
                true
            }

            TapExAction.RETWEET -> {
                // This toggles the repost: if the post's viewer state says the current account
                // already reposted it, the repost is removed, otherwise one is created. Either
                // presenter call may ask for confirmation first.
                if (status.post.getRepostedByMe()) {
                    BsRepostPresenter(f).removeRepostWithConfirmDialogIfNeeded(status)
                } else {
                    BsRepostPresenter(f).repostWithConfirmDialogIfNeeded(status)
                }
                true
            }

            TapExAction.UNOFFICIAL_RT -> { // 非公式RT
                BsQuoteStatusPresenter(f).startQuote(status)
                true
            }

            TapExAction.CREATE_FAVORITE -> { // ♥
                // This toggles the like in the same way as RETWEET, choosing between removing and
                // adding based on getLikedByMe.
                if (status.post.getLikedByMe()) {
                    BsLikePresenter(f).removeLikeWithConfirmDialogIfNeeded(status)
                } else {
                    BsLikePresenter(f).likeWithConfirmDialogIfNeeded(status)
                }
                true
            }

            // user
            TapExAction.SHOW_PROFILE -> {
                // プロフィール(よりタイムライン寄り)
                if (user != null) {
                    // The trailing true is the only difference from SHOW_TIMELINE. With a null
                    // user, neither branch opens anything but both still return true.
                    LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showUserTimeline(user.did, user.getScreenNameWIN(), true)
                }
                true
            }

            TapExAction.SHOW_TIMELINE -> {
                // タイムライン
                if (user != null) {
                    LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showUserTimeline(user.did, user.getScreenNameWIN(), false)
                }
                true
            }

            TapExAction.SET_COLOR_LABEL -> {
                // If no activity is attached, the action is dropped but still reported as handled.
                // A null user reaches the dialog as a null user wrap.
                val fennoRiaActivity = f.fennoRiaActivity ?: return true
                fennoRiaActivity.mainUseCaseProvider.showColorLabelSettingDialog(
                    fennoRiaActivity,
                    f.tabAccountIdWIN.instanceName,
                    user?.toUserWrap
                )
                true
            }

            TapExAction.OPEN_OFFICIAL_APP -> {
                // 公式アプリを開く
                OpenBlueskyOfficialAppPresenter(f.requireContext(), f.logger).openBlueskyAppWithConfirm(status.post)
                true
            }

            // main
            TapExAction.SHARE_TWEET -> {
                ShareBsStatusUseCase(f).share(status)
                true
            }

            TapExAction.SHOW_CONVERSATION -> {
                // 会話を表示
                LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showConversation(status.post)
                true
            }

            TapExAction.SEARCH_AROUND_TWEETS -> {
                // 前後のツイートを検索
                val query = SearchAroundPostsPresenter(f).gatherAroundSearchTarget(status)
                SearchAroundPostsPresenter(f).startSearch(query)
                true
            }

            TapExAction.OPEN_BROWSER -> {
                // ブラウザで開く
                val url = status.getUrl()
                // The safe call means that with no attached activity the URL is built but no
                // browser opens, and the tap still counts as handled.
                f.fennoRiaActivity?.openExternalBrowser(url)
                true
            }

            TapExAction.COPY -> {
                // コピー
                BsSelectCopyContentPresenter(f).selectCopyContent(status, user)
                return true
            }

            TapExAction.TRANSLATE -> {
                // 翻訳
                BsTranslationPresenter(f).translateStatusWithConfirm(status)
                return true
            }

            TapExAction.ADD_EMOJI_REACTION -> {
                // 絵文字リアクション追加
                logger.dd { "nothing(${actionId.name})" }
                // Emoji reactions are not offered for Bluesky here. The user only gets a snackbar
                // or toast with a fixed message.
                f.pagerFragmentViewModel.showSnackbarOrToast("できないよー", true)
                return true
            }

            TapExAction.INVALID -> {
                // An INVALID action id is logged at warning level and still reported as handled,
                // so it does not fall through to other tap handling.
                logger.ww("nothing(invalid)")
                return true
            }

            TapExAction.ADD_BOOKMARK -> {
                // ブックマーク追加
                logger.dd { "nothing(${actionId.name})" }
                // Bookmarks are handled like emoji reactions: there is a debug log and the same
                // fixed message, and nothing is sent.
                f.pagerFragmentViewModel.showSnackbarOrToast("できないよー", true)
                return true
            }
        }
    }
}
