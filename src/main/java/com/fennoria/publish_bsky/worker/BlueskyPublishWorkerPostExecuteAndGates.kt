/*
 * Runs a Bluesky post as a background WorkManager job and reports how it ended. The companion's
 * startWork enqueues the job, and postExecute then takes the post response and turns it into user
 * feedback. A null response is treated as failure, and its cause is read from mBlueskyException,
 * so that field must be set before postExecute runs. On success the code also updates the daily
 * count, recent hashtags and drafts. postPostgate and postThreadgate attach gate records to an
 * already created post by wrapping each request in LastBlueskyRequestDelegate.withProfile.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_bsky.BlueskyExceptionToMessageConverter
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_bsky.draft.BlueskyPostDraftRepository
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostgateResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedThreadgateResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.util.ATUriParser
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetType

class BlueskyPublishWorker(
    internal val context: Context, params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {
    companion object {
        fun startWork(context: Context, inputData: Data) {
            val builder = OneTimeWorkRequestBuilder<BlueskyPublishWorker>()
            builder.setInputData(inputData)
            val request = builder.build()
            // All posts share one unique work name, so a new request is appended after any pending
            // one. With APPEND_OR_REPLACE, a chain that has already failed or been cancelled is
            // replaced instead of blocking the new post.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("bluesky_post_worker", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
                .result
        }
    }

    private val logger = MyLogger("[BlueskyPublishWorker] ")
    /**
     * Holds the exception from a failed request. Only the failure branch of postExecute reads it,
     * to build the error message.
     */
    private var mBlueskyException: Exception? = null

    private suspend fun postExecute(
        requestId: Long,
        postResponse: FeedPostResponse?,
        account: TPAccount,
        facetBody: FacetList,
    ) {
        // A null response is the only failure signal here. Every failure report below
        // (notification, progress message, toast, event log and analytics) runs before the early
        // return.
        if (postResponse == null) {
            logger.dd { "投稿失敗 [$requestId]" }

            // The same converted message feeds both the error notification and the event log text.
            val exceptionResult = BlueskyExceptionToMessageConverter().convert(context, mBlueskyException)

            // notification
            val errorNotificationMessage = exceptionResult.message
            notificationPresenter.showErrorNotification(requestId, errorNotificationMessage)

            // progress message
            val errorMessage = context.getString(PublicResourceR.string.publish_failed_to_send_tweet)
            eventBus.sendPostProgressMessageIfPresent(requestId, errorMessage)

            // toast
            showToast(PublicResourceR.string.publish_failed_to_send_tweet)

            // add event log
            eventLogDataStore.add(
                EventLog.create(
                    account.accountId,
                    EventLog.EventType.BsPostComposeFailed,
                    exceptionResult.message.toString(),
                    0,
                    "",
                    0L,
                )
            )

            // ga
            firebaseAnalytics.selectItem("/bs/post_failed")
            return
        }

        // post succeeded
        logger.dd { "投稿成功" }

        // update daily submit count
        TPConfig.dailySubmitCount.incrementOfDay()
        // Logs the count after the increment, so the first post of a day logs 1.
        logger.dd { "dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]" }

        // update recent hashtags
        val hashtagFacetTexts = facetBody.records.filter { it.type == FacetType.Tag }.map {
            // Only Tag facets are kept, with one leading '#' stripped. For example, a facet with
            // text "#kotlin" becomes "kotlin".
            it.contentText.removePrefix("#")
        }
        // The recent hashtags repository is not touched when the post has no tag facets.
        if (hashtagFacetTexts.isNotEmpty()) {
            RecentHashtagsRepository(logger).update(hashtagFacetTexts)
        }

        DraftsDelegate(context, logger, BlueskyPostDraftRepository()).autoSaveDraft(requestId)

        // notification
        notificationPresenter.showNotification(
            context.getString(PublicResourceR.string.publish_sent_tweet),
            context.getString(PublicResourceR.string.publish_sent_tweet),
            -1,
            -1
        )

        // post-completion notifications
        eventBus.sendPostProgressMessageIfPresent(requestId, context.getString(PublicResourceR.string.publish_sent_tweet))
        notificationPresenter.clearNotification()

        // toast
        showToast(PublicResourceR.string.publish_sent_tweet)

        // add event log
        val atUri = ATUriParser.parse(postResponse.uri)
        // The record key is the last segment of the post's AT URI. The web URL combines it with
        // the account's raw screen name.
        val bskyPostUrl = "https://bsky.app/profile/${account.screenName.rawValue}/post/${atUri.rkey}"
        // The success entry carries the post URL and the value 1, where the failure entry carries
        // the error text and 0.
        eventLogDataStore.add(
            EventLog.create(
                account.accountId,
                EventLog.EventType.BsPostComposeSuccess,
                "",
                1,
                bskyPostUrl,
                0L,
            )
        )

        // ga
        firebaseAnalytics.selectItem("/bs/post_complete")
    }

    private suspend fun postPostgate(
        accountIdWIN: AccountIdWIN,
        bres: Response<FeedPostResponse>,
    ): Response<FeedPostgateResponse> {
        // A new delegate is made for each call. The postgate request is run under the profile
        // labels "/b/postgate" and "postgate", with bres identifying the post it applies to.
        return LastBlueskyRequestDelegate(logger)
            .withProfile("/b/postgate", "postgate") {
                postGateResponse(accountIdWIN, bres)
            }
    }

    private suspend fun postThreadgate(
        accountIdWIN: AccountIdWIN,
        bres: Response<FeedPostResponse>,
        threadGate: ThreadgateValue,
    ): Response<FeedThreadgateResponse> {
        // Same pattern as postPostgate, with the chosen ThreadgateValue passed to the threadgate
        // request.
        return LastBlueskyRequestDelegate(logger)
            .withProfile("/b/threadgate", "threadgate") {
                threadGateResponse(accountIdWIN, bres, threadGate)
            }
    }

    private suspend fun showToast(message: String) {

        // Toasts must be shown on the main thread, so both branches run there.
        withContext(Dispatchers.Main) {
            // When at least one post-complete listener is counted, the message goes through the
            // event bus. When none is counted, a long toast is shown instead.
            if (eventBus.getPostCompleteEventCount() >= 1) {
                eventBus.sendPostCompleteEvent(message)
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
