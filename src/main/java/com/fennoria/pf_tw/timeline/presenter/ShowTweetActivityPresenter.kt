/*
 * Fetches one tweet's activity metrics through the Twitter API v2 and shows them in an icon alert
 * dialog. show runs the request on the fragment's coroutine target, behind a progress dialog and
 * on the network context. It logs the raw JSON response and passes the first returned tweet to
 * showMenu, which adds one dialog entry per available metric. Failures anywhere in that chain go
 * to the shared error toast or dialog. The fragment supplies the context, logger, coroutine scope
 * and account id.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.widget.Toast
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import twitter4j.JSONObject
import twitter4j.Status
import twitter4j.Tweet
import twitter4j.TwitterObjectFactory
import twitter4j.v2
import java.util.Date

/**
 * Holds no state of its own apart from the logger; every call reads the current fragment state
 * through f.
 */
class ShowTweetActivityPresenter(
    private val f: TwTimelineFragment,
) {
    val logger: MyLogger = f.logger

    /**
     * Each metric group is nullable as a whole, so a missing group contributes no entries rather
     * than zeros.
     */
    private fun showMenu(tweet: Tweet) {
        // Returns without showing anything if the fragment no longer has an activity, e.g. after
        // the request finished.
        val fragmentActivity = f.activity ?: return

        val builder = fragmentActivity.createIconAlertDialogBuilderFromIconProvider()
        builder.setIcon(TPIcons.tweetActivity.toDrawable(fragmentActivity))
        builder.setTitle("Tweet Activity")

        val nonPublicMetrics = tweet.nonPublicMetrics
        if (nonPublicMetrics != null) {
            // A metric is listed only when its count is zero or more; negative values are skipped.
            if (nonPublicMetrics.impressionCount >= 0)
                // Only the impression count goes through toCommaSeparatedString; the other counts
                // are inserted as plain numbers.
                builder.addMenu(MenuIcon(TPIcons.twitter), "Impression : ${nonPublicMetrics.impressionCount.toCommaSeparatedString}") {}
            if (nonPublicMetrics.urlLinkClicks >= 0)
                builder.addMenu(MenuIcon(TPIcons.viewUrl), "Url Link Click : ${nonPublicMetrics.urlLinkClicks}") {}
            if (nonPublicMetrics.userProfileClicks >= 0)
                builder.addMenu(MenuIcon(TPIcons.user), "User Profile Click : ${nonPublicMetrics.userProfileClicks}") {}
        }

        val publicMetrics = tweet.publicMetrics
        if (publicMetrics != null) {
            if (publicMetrics.replyCount >= 0)
                builder.addMenu(MenuIcon(TPIcons.reply), "Reply : ${publicMetrics.replyCount}") {}
            if (publicMetrics.likeCount >= 0)
                // The like icon comes from FavLikeSelector rather than a fixed TPIcons entry,
                // unlike the other rows.
                builder.addMenu(MenuIcon(FavLikeSelector.viewLikeIcon), "Like : ${publicMetrics.likeCount}") {}
            if (publicMetrics.retweetCount >= 0)
                builder.addMenu(MenuIcon(TPIcons.retweet), "Retweet : ${publicMetrics.retweetCount}") {}
            if (publicMetrics.quoteCount >= 0)
                builder.addMenu(MenuIcon(TPIcons.viewQuoteTweet), "Quote : ${publicMetrics.quoteCount}") {}
        }

        // The menu items have empty click handlers.
        builder.setAutoCloseDialog(false)
        builder.setPositiveButton(R.string.common_ok)

        builder.show()
    }

    /**
     * Only status.id and status.createdAt are used; every value shown in the dialog comes from the
     * freshly fetched v2 tweet.
     */
    fun show(status: Status) {
        // The context is taken before launching so the error handler below can still use it.
        val context = f.requireContext()

        f.coroutineTarget.launch(
            block = {
                // 取得
                try {
                    // progressDialog returns whatever the block returns, here the Pair built
                    // below, which is then destructured.
                    val (result, rawJSON) = CoroutineUtil.progressDialog(
                        context = context,
                        message = "Loading...",
                    ) {
                        CoroutineUtil.withNetworkContext {

                            val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                            // Date.after is strict, so a tweet created 31 days ago falls before
                            // the cutoff and gets false, and only public_metrics is requested for
                            // it.
                            fun isAvailable30DayAgoAPI(createdAt: Date): Boolean {
                                // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 =
                                // 2,592,000,000, using Long arithmetic throughout.
                                val expiredAt = Date().time - (30L * 24 * 60 * 60 * 1000)
                                return createdAt.after(Date(expiredAt))
                            }

                            // Non-public and organic metrics are requested only for tweets created
                            // within the last 30 days; older tweets ask for public_metrics alone.
                            val tweetFields = if (isAvailable30DayAgoAPI(status.createdAt))
                                "non_public_metrics,organic_metrics,public_metrics"
                            else
                                "public_metrics"

                            // Exactly one id is requested, so the result holds at most one tweet
                            // in practice.
                            val result = twitter.v2.getTweets(status.id, tweetFields = tweetFields, expansions = "")
                            // The raw JSON is kept alongside the result so it can be logged after
                            // the network block returns.
                            val rawJSON = TwitterObjectFactory.getRawJSON(result)
                            Pair(result, rawJSON)
                        }
                    }

                    // toString(3) pretty-prints with an indent of 3; a parse failure here is
                    // caught below like a network error.
                    logger.dd("result[" + JSONObject(rawJSON).toString(3) + "]")
                    // An empty tweet list shows a short "no tweets" toast instead of the dialog.
                    if (result.tweets.isNotEmpty()) {
                        // Any further tweets in the list are ignored.
                        val tweet = result.tweets[0]
                        showMenu(tweet)
                    } else {
                        // requireContext throws if the fragment has detached by now, and that
                        // exception also lands in the catch block below.
                        Toast.makeText(f.requireContext(), "no tweets", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Throwable) {
                    // Uses the context captured before launch, not f, so reporting does not depend
                    // on the fragment still being attached.
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(
                        context = context,
                        e = e
                    )
                }
            }
        )
    }
}
