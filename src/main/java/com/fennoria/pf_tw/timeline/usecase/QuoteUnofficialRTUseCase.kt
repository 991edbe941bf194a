/*
 * Opens the tweet compose screen for a status, either as a quote tweet or as an unofficial retweet
 * whose body is "RT @name: text", depending on TPConfig.quoteTweetType. The no-argument entry
 * point takes the fragment's current list item, resolves its status, and passes that status and
 * its user to the two-argument overload on a new instance built on the same fragment. Both paths
 * first unwrap a retweet to its original status and cache it in DBCache under its id. They then
 * build the compose intent through the fragment's activityProvider, launch it with
 * tweetReplyLauncher, and call doCancelTask.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import twitter4j.Status
import twitter4j.User

class QuoteUnofficialRTUseCase(private val f: LegacyTimelineFragment) {
    fun quoteTweetOrUnofficialRetweet() {
        f.logger.dd("引用ツイート")
        val item = f.currentPositionListItem
        val status = FragmentUtil.getActualStatusFromListData(item)
        // If no status is resolved from the current item, nothing is opened.
        status?.let {
            QuoteUnofficialRTUseCase(f).quoteTweetOrUnofficialRetweet(it, it.user)
        }
    }

    fun quoteTweetOrUnofficialRetweet(status: Status, user: User?) {
        if (user == null) return
        // Any value other than "QuoteTweet" takes the unofficial-retweet path.
        if (TPConfig.quoteTweetType.value == "QuoteTweet") {
            quoteTweet(status, user)
        } else {
            unofficialRetweet(status, user)
        }
    }

    private fun getUnofficialRetweetBodyText(status: Status, user: User): String {
        // The leading space and the cursor at 0 let typed text go before the quote. Example: user
        // "alice" and text "hi" give " RT @alice: hi".
        return " RT @" + user.screenName + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(status)
    }

    fun quoteTweet(status: Status, user: User?) {
        val retweetOriginalStatus = status.getRetweetedStatusOrStatus()
        // A null user stops here, but only after the retweet has already been unwrapped above.
        if (user == null) return
        DBCache.sStatusCache.put(retweetOriginalStatus.id, retweetOriginalStatus)
        val intent = f.activityProvider.createTweetComposeActivityIntent(f.activity, f.tabAccountId)
        // If the unwrapped status has a user, it is passed by id in a one-element list. Otherwise
        // the given user is cached and passed by user id instead.
        if (retweetOriginalStatus.user != null) {
            intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", longArrayOf(retweetOriginalStatus.id))
        } else {
            DBCache.sUserCacheByUserId.put(user.id, user)
            intent.putExtra("IN_REPLY_TO_USER_ID", user.id)
        }
        // The quote is carried only as the status URL, built from the unwrapped status and the
        // given user. The body starts empty.
        intent.putExtra("ATTACHMENT_URL", TwitterUrlUtil.makeStatusUrl(retweetOriginalStatus, user)) // 引用ツイート
        intent.putExtra("BODY", "")
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)

        f.tweetReplyLauncher.launch(intent)
        f.doCancelTask()
    }

    fun unofficialRetweet(status: Status, user: User?) {
        val retweetOriginalStatus = status.getRetweetedStatusOrStatus()
        if (user == null) return
        val bodyText = getUnofficialRetweetBodyText(retweetOriginalStatus, user)
        DBCache.sStatusCache.put(retweetOriginalStatus.id, retweetOriginalStatus)
        val intent = f.activityProvider.createTweetComposeActivityIntent(f.activity, f.tabAccountId)
        // Unlike quoteTweet, this always sends a single status id rather than a list, and adds the
        // user id only when the status has no user.
        intent.putExtra("IN_REPLY_TO_STATUS_ID", retweetOriginalStatus.id)
        if (retweetOriginalStatus.user == null) {
            DBCache.sUserCacheByUserId.put(user.id, user)
            intent.putExtra("IN_REPLY_TO_USER_ID", user.id)
        }
        intent.putExtra("BODY", bodyText)
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)

        f.tweetReplyLauncher.launch(intent)
        f.doCancelTask()
    }
}
