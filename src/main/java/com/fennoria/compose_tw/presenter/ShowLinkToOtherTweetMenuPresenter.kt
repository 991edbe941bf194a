/*
 * Lets the user pick one of their own recent tweets and treats the compose screen as a reply to
 * it. The public showTweetSelectMenu runs in the activity's lifecycleScope: it finds the account
 * for the activity's mScreenName and loads up to 30 of that account's timeline tweets on the
 * network context behind a progress dialog. It then hands them to the private overload, which
 * shows them through ShowLinkToOtherStatusMenuDelegate. The chosen status goes to linkToTweet,
 * which updates the activity's reply data and reloads its reply list.
 */
package com.fennoria.compose_tw.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.compose.presenter.ShowLinkToOtherStatusMenuDelegate
import com.fennoria.compose_tw.TweetComposeActivity
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.RemoteConfigRestrictionUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPAccount
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import twitter4j.Paging
import twitter4j.Status
import twitter4j.graphql
import java.util.LinkedList

class ShowLinkToOtherTweetMenuPresenter(
    private val activity: TweetComposeActivity
) {
    /**
     * Resolved from the activity only on first use, not when the presenter is constructed.
     */
    private val logger: MyLogger by lazy { activity.logger }

    /**
     * A null status, as when the picked entry is not a StatusListData, returns without touching
     * the reply state.
     */
    private fun linkToTweet(status: Status?) {
        if (status == null) return

        // Assigned synchronously, before the coroutine below starts, so the new reply target is
        // already set when setupReplyStatusList runs.
        activity.mReplyData.inReplyToStatusId = status.id

        // 選択したツイートに対して返信とみなす
        TwitterDBCache.sStatusCache.f(status.id, status)

        // Runs in the activity's lifecycleScope, so it is cancelled together with the activity.
        activity.lifecycleScope.launch {
            activity.setupReplyStatusList()
        }
    }

    fun showTweetSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                MyLog.dd("ロード開始")
                // The block's value, here the timeline response returned by gate.call, becomes the
                // result of progressDialog.
                val response = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {

                        // If no stored account matches the screen name, the IllegalStateException
                        // reaches the catch below and is shown as a common error.
                        val account: TPAccount = activity.accountRepository.accounts
                            .firstOrNull { it.screenName == activity.mScreenName }
                            ?: throw IllegalStateException("invalid screen name [${activity.mScreenName}]")

                        val twitter = Twitter4JUtil.getTwitterInstance(account.accountId)

                        // Caps the request at 30 tweets, which bounds the number of entries in the
                        // dialog.
                        val paging = Paging().apply { count = 30 }

                        // Checked before any request is made; if it throws, no timeline call
                        // happens and the failure goes to the catch below.
                        RemoteConfigRestrictionUtil.throwIfUserTimelineRestricted(
                            logger, account.accountId
                        )
                        val gate = TPTwitterAPIGate(logger)
                        gate.call("graphql.getUserTimeline") {
                            twitter.graphql.getUserTimeline(account.accountId.valueAsLong, paging)
                        }
                    }
                }
                val tweetList = response.tweets
                // An empty timeline shows the common failure toast and ends the flow without
                // opening a dialog.
                if (tweetList.isEmpty()) {
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                MyLog.dd("ロード完了 [${tweetList.size}]")
                showTweetSelectMenu(tweetList)
            } catch (e: Throwable) {
                // Any failure from the account lookup, the restriction check or the request is
                // reported here instead of crashing the coroutine.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }
        }
    }

    private fun showTweetSelectMenu(list: List<Status>) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider() // TweetComposeActivity
        builder.setTitle(R.string.select_tweet_to_link_to)

        // Each status is wrapped in a StatusListData in the same order as the timeline.
        val listDataList = LinkedList(list.map { StatusListData(it) })
        ShowLinkToOtherStatusMenuDelegate(logger).showStatusSelectMenu(
            activity,
            builder,
            listDataList
        ) { selectedData: ListData ->
            val status = (selectedData as? StatusListData)?.status
            // The as? cast yields null for any other ListData type, and linkToTweet ignores null.
            linkToTweet(status)
        }
    }
}
