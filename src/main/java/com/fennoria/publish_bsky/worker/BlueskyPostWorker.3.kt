package com.fennoria.publish_bsky.worker

import android.content.Context
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_bsky.BlueskyExceptionToMessageConverter
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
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
import work.socialhub.kbsky.util.facet.FacetRecord
import work.socialhub.kbsky.util.facet.FacetType

// This excerpt is part of the BlueskyPostWorker class. It covers posting a status, handling
// the post gate and thread gate requests, and showing toast messages.
// Used here, declared in other parts:
//   private val eventBus: EventBus
//   private val eventLogDataStore: EventLogDataStore
//   private val firebaseAnalytics: FirebaseAnalyticsCompat
//   private val notificationPresenter: BlueskyPostWorkerNotificationPresenter
//   private suspend fun showToast(messageId: Int)
class BlueskyPostWorker constructor(appContext: Context, private val params: WorkerParameters) : CoroutineWorker(appContext, params), KoinComponent {
    private lateinit var logger: MyLogger
    private var mBlueskyException: Exception? = null

    internal val context: Context = appContext

    companion object {
        /**
         * Posts share one unique work name, so each request runs after any queued or running one
         * instead of in parallel. If that earlier chain failed or was cancelled, APPEND_OR_REPLACE
         * starts a new chain rather than inheriting the failure.
         */
        fun startWork(context: Context, inputData: Data) {
            val workerName = "bluesky_post_worker"
            val workRequest = OneTimeWorkRequest.Builder(BlueskyPostWorker::class.java)
                .setInputData(inputData)
                .build()

            WorkManager.getInstance(context).beginUniqueWork(
                workerName,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                workRequest
            ).enqueue()
        }
    }


    private suspend fun postExecute(
        statusId: Long,
        response: FeedPostResponse?,
        account: TPAccount,
        facetList: FacetList
    ) {
        // A null response marks failure. This branch returns early, so the daily count, hashtags,
        // draft handling and success log run only after a successful post.
        if (response == null) {
            logger.dd { "投稿失敗 [${statusId}]" }

            // Converter to get detailed error message
            val exception = mBlueskyException
            // mBlueskyException may still be null here if no exception was recorded, so the
            // converter receives whatever was captured.
            val converted = BlueskyExceptionToMessageConverter().convert(context, exception)

            // send notification
            notificationPresenter.showErrorNotification(statusId, converted.message)

            // send progress message
            eventBus.sendPostProgressMessageIfPresent(statusId, context.getString(R.string.write_view_failed_to_send_tweet))

            showToast(R.string.write_view_failed_to_send_tweet)

            eventLogDataStore.add(
                EventLog.create(
                    account.accountId,
                    EventLog.EventType.BsPostComposeFailed,
                    converted.message.toString(),
                    0,
                    "",
                    0
                )
            )
            firebaseAnalytics.selectItem("/bs/post_failed")
            return
        }

        logger.dd { "投稿成功" }

        // 投稿数＋１
        TPConfig.dailySubmitCount.incrementOfDay()
        logger.dd { "dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]" }

        // アプリ内ハッシュタグリストを更新
        val tags = facetList.records
            .filter { it.type == FacetType.Tag }
            .map { it.contentText.removePrefix("#") }
        // Tags are stored without their leading "#", so "#kotlin" is saved as "kotlin". The
        // repository is not touched when the post has no tag facets.
        if (tags.isNotEmpty()) {
            RecentHashtagsRepository(logger).update(tags)
        }

        DraftsDelegate(context, logger, BlueskyPostDraftRepository()).autoSaveDraft(statusId)

        // send notification
        val messageResId = R.string.write_view_sent_tweet
        notificationPresenter.showNotification(
            context.getString(messageResId),
            context.getString(messageResId),
            -1,
            -1
        )

        // send progress message
        val messageString = context.getString(messageResId)
        eventBus.sendPostProgressMessageIfPresent(statusId, messageString)

        // クリア
        notificationPresenter.clearNotification()

        // send toast
        showToast(messageResId)

        // Google Analytics に送信
        val uri = ATUriParser.parse(response.uri)
        val url = "https://bsky.app/profile/${account.screenName.rawValue}/post/${uri.rkey}"
        eventLogDataStore.add(
            EventLog.create(
                account.accountId,
                EventLog.EventType.BsPostComposeSuccess,
                "",
                1,
                url,
                0
            )
        )
        firebaseAnalytics.selectItem("/bs/post_complete")
    }

    private suspend fun postPostgate(
        win: AccountIdWIN,
        postResponse: Response<FeedPostResponse>
    ): Response<FeedPostgateResponse> {
        // This takes the post's response, so it can only be sent after the post itself has been
        // created.
        return LastBlueskyRequestDelegate(logger).withProfile("/b/postgate", "postgate") {
            win.postGateResponse(postResponse)
        }
    }

    private suspend fun postThreadgate(
        win: AccountIdWIN,
        postResponse: Response<FeedPostResponse>,
        threadgateValue: ThreadgateValue
    ): Response<FeedThreadgateResponse> {
        // This needs the created post's response as well, so it follows the post request.
        return LastBlueskyRequestDelegate(logger).withProfile("/b/threadgate", "threadgate") {
            win.threadGateResponse(postResponse, threadgateValue)
        }
    }

    private suspend fun showToast(message: String) {
        // Toasts and event dispatch run on the main thread.
        withContext(Dispatchers.Main) {
            // When at least one post-complete listener is registered, the message goes to that
            // listener instead of a toast, so it is not shown twice.
            if (eventBus.postCompleteEventCount >= 1) {
                eventBus.sendPostCompleteEvent(message)
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
