/*
 * Lets the compose screen pick one of the account's own recent tweets as the reply target.
 * showTweetSelectMenu() finds the account whose screen name matches the activity, fetches its
 * timeline over the network behind a progress dialog, and passes the tweets to a selection dialog.
 * Picking an entry hands the status to linkToTweet, which sets the reply id and refreshes the
 * reply list. Any failure during loading ends in the common error toast or dialog.
 */
package com.fennoria.publish_tw.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.RemoteConfigRestrictionUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPAccount
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.public_resource.R
import com.fennoria.publish_common.presenter.ShowLinkToOtherStatusMenuDialogFragment
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import twitter4j.Paging
import twitter4j.Status
import twitter4j.graphql
import java.util.LinkedList

class ShowLinkToOtherTweetMenuPresenter(internal val activity: TweetComposeActivity) {
    internal val logger: MyLogger by lazy {
        activity.logger
    }

    /**
     * A null selection is ignored. Otherwise the status is cached under its id before
     * setupReplyStatusList is launched in the activity's lifecycle scope.
     */
    private fun linkToTweet(status: Status?) {
        if (status == null) {
            return
        }
        activity.mReplyData.inReplyToStatusId = status.id
        TwitterDBCache.sStatusCache.put(status.id, status)
        activity.lifecycleScope.launch {
            activity.setupReplyStatusList()
        }
    }

    fun showTweetSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                MyLog.dd("ロード開始")
                lateinit var account: TPAccount
                val tweets = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        // アカウント
                        account = activity.accountRepository.accounts
                                .firstOrNull {
                                    // If no account matches the screen name, this throws, and the
                                    // catch below shows it as the common error.
                                    it.screenName == activity.mScreenName
                                } ?: throw IllegalStateException("invalid screen name [${activity.mScreenName}]")

                        // ユーザIDでリクエスト
                        val twitter = Twitter4JUtil.getTwitterInstance(account.accountId)
                        val paging = Paging()
                        // Asks for at most 30 tweets per request.
                        paging.count = 30

                        // Throws when the timeline is restricted for this account, so no request
                        // is sent.
                        RemoteConfigRestrictionUtil.throwIfUserTimelineRestricted(logger, account.accountId)

                        val tpTwitterAPIGate = TPTwitterAPIGate(logger)
                        // The timeline request runs through TPTwitterAPIGate under the label
                        // "graphql.getUserTimeline".
                        tpTwitterAPIGate.call("graphql.getUserTimeline") {
                            val graphql = twitter.graphql
                            graphql.getUserTimeline(account.accountId.valueAsLong, paging)
                        }
                    }
                }.tweets

                // An empty timeline shows the failure toast instead of an empty dialog.
                if (tweets.isEmpty()) {
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                MyLog.dd("ロード完了 [${tweets.size}]")

                showTweetSelectMenu(tweets)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }
        }
    }

    internal fun showTweetSelectMenu(list: List<Status>) {
        // Each status is wrapped as StatusListData for the dialog. An item that is not
        // StatusListData passes null to linkToTweet, which ignores it.
        val listData = list.map { StatusListData(it) as ListData }.toCollection(LinkedList())
        ShowLinkToOtherStatusMenuDialogFragment.newInstance(
            activity.getString(R.string.select_tweet_to_link_to),
            listData
        ) { data ->
            linkToTweet((data as? StatusListData)?.status)
        }.show(activity.supportFragmentManager, "ShowLinkToOtherStatusMenuDialogFragment")
    }
}
