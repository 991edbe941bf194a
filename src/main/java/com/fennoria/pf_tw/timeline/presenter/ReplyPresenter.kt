/*
 * Builds reply drafts for a status and sends them either to the official app or to the in-app
 * compose screen through the fragment's tweetReplyLauncher. The no-argument replyAll resolves the
 * fragment's current list item to a status and passes it, with its author, to the two-argument
 * replyAll. That method builds an "@name " prefix for the author and the other mentioned users,
 * then chooses the destination from the edition type and TPConfig. replyToRetweetUser addresses
 * only the status's own user. On the in-app path, both methods put the status into
 * DBCache.sStatusCache, keyed by id, before launching.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.DBCache
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import twitter4j.Status
import twitter4j.User

class ReplyPresenter(
    private val fragment: LegacyTimelineFragment
) {

    /**
     * Does nothing when the current list item yields no status.
     */
    fun replyAll() {
        fragment.logger.dd("返信")
        val items = fragment.currentPositionListItem
        val statusTarget = FragmentUtil.getActualStatusFromListData(items)
        if (statusTarget != null) {
            replyAll(statusTarget, statusTarget.user)
        }
    }

    /**
     * Returns without any action if either the status or the tweeter is null.
     */
    fun replyAll(status: Status?, tweeter: User?) {
        if (status == null) return
        if (tweeter == null) return

        val retweetedStatus = status.getRetweetedStatusOrStatus()

        // 投稿内ユーザー全員に返信
        val accountId = fragment.tabAccountId
        // The author is mentioned first unless the author is the tab's own account; for author
        // alice and another account, the buffer starts as "@alice ".
        val tweetSb = StringBuilder()
        if (tweeter.id != accountId.valueAsLong) {
            tweetSb.append("@").append(tweeter.screenName).append(" ")
        }
        // This is where the author mention ends: 7 after "@alice ", or 0 when replying to
        // yourself. Together with INIT_CURSOR_END, which is the final length, the initial cursor
        // range covers the other users' mentions.
        val initCursorStart = tweetSb.length
        val userMentionEntities = status.userMentionEntities
        for (now in userMentionEntities) {
            val screenName = now.screenName
            // Skips the author, who is already added, and the tab's own account.
            if (screenName != tweeter.screenName && now.id != accountId.valueAsLong) {
                tweetSb.append("@").append(screenName).append(" ")
            }
        }

        // In the ついぺんリサーチ edition, or when tweet operations go to the official app, only the
        // target status id is passed on and the mention text built above goes unused.
        if (fragment.mainActivityViewModel.editionType.isついぺんリサーチ()
            || TPConfig.useOfficialAppForTweetOperation.value
        ) {
            OfficialAppUtil.replyTweetWithTwitterApp(fragment.requireContext(), retweetedStatus.id)
        } else {
            // ステータスをキャッシュに登録する
            DBCache.sStatusCache.put(retweetedStatus.id, retweetedStatus)

            // 自前アプリからのツイート操作の場合
            // 独自ツイート画面へのIntentを生成する
            val intent = fragment.activityProvider
                .createTweetComposeActivityIntent(fragment.activity, fragment.tabAccountId)

            // On user-list panes that show profiles, the intent gets no reply target, so the draft
            // becomes a plain tweet carrying the mentions.
            if (fragment.paneType.isUserListTypeWithLatestTweet()
                && TPConfig.showProfileOnUserListTimeline.value
            ) {
                // プロフィール表示の場合は返信先ツイートを付けない
                fragment.logger.dd(
                    "「フォロー一覧」などのユーザー一覧表示で" +
                            "(最新ツイート表示ではなく)" +
                            "プロフィール表示の場合は返信ツイートを付けない"
                )
            } else {
                intent.putExtra("IN_REPLY_TO_STATUS_ID", retweetedStatus.id)
                // The author's id is cached and passed only when the target status has no user
                // object.
                if (retweetedStatus.user == null) {
                    DBCache.sUserCacheByUserId.put(tweeter.id, tweeter)
                    intent.putExtra("IN_REPLY_TO_USER_ID", tweeter.id)
                }
            }
            intent.putExtra("BODY", tweetSb.toString())
            intent.putExtra("INIT_CURSOR_START", initCursorStart)
            intent.putExtra("INIT_CURSOR_END", tweetSb.length)
            // 遷移
            fragment.tweetReplyLauncher.launch(intent)
        }
        // Runs on both paths, after either launch.
        fragment.doCancelTask()
    }

    /**
     * Returns early if the status or its user is null. On the official-app path it opens a compose
     * screen prefilled with the mention, without the status id.
     */
    fun replyToRetweetUser(status: Status?) {
        if (status == null) return
        val user = status.user ?: return

        // For user bob this is "@bob ".
        val millitag = "@" + user.screenName + " "

        if (fragment.mainActivityViewModel.editionType.isついぺんリサーチ()
            || TPConfig.useOfficialAppForTweetOperation.value
        ) {
            OfficialAppUtil.openTwitterAppComposeActivity(fragment.requireContext(), millitag)
        } else {
            // ステータスをキャッシュに登録する
            DBCache.sStatusCache.put(status.id, status)

            // 自前アプリからのツイート操作の場合
            // ついーと画面へのIntentを生成する
            val intent = fragment.activityProvider
                .createTweetComposeActivityIntent(fragment.activity, fragment.tabAccountId)
            intent.putExtra("IN_REPLY_TO_STATUS_ID", status.id)
            intent.putExtra("BODY", millitag)
            // 遷移
            fragment.tweetReplyLauncher.launch(intent)
            // Unlike replyAll, doCancelTask is called here only on the in-app path.
            fragment.doCancelTask()
        }
    }
}
