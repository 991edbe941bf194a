/*
 * Posts a tweet in the background through WorkManager. startWork enqueues a request under one
 * unique work name. doWork reads the post parameters from the input data, restores attached media
 * from the saved draft, looks up the account and calls postTweet, which uploads media first and
 * then posts through either the v1 updateStatus call or the v2 createTweet call. A null Status is
 * the only failure signal, and any TwitterException caught on the way is kept in mTwitterException
 * so postExecute can pick the error message. postExecute then reports the outcome through a
 * notification, the event bus, a toast or post-complete event, an event log entry and an analytics
 * item.
 */
package com.fennoria.publish_tw.worker

import android.content.Context
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TwitterExceptionToMessageConverter
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.shared_core.util.getStatusUrl
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.ComposeImageShrinker
import com.fennoria.publish_tw.draft.TweetDraftRepository
import com.fennoria.publish_tw.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.isEnableV2API
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.Twitter
import twitter4j.v2
import java.io.File
import jp.quasatro.util.MyLogger

class TweetPostWorker(internal val context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    /**
     * Written by uploadMedias, doPostWithAPI1 and doPostWithAPI2 when they catch a
     * TwitterException, and read only by postExecute when the Status is null. It stays null when
     * no account was found or when a non-Twitter Throwable stopped the upload, so those cases
     * reach the generic failure message.
     */
    private var mTwitterException: twitter4j.TwitterException? = null

    private val sharedUtilProvider by inject<SharedUtilProvider>()
    private val accountRepository by inject<AccountRepository>()

    internal val eventBus by inject<EventBus>()
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()
    /**
     * Injection is lazy, so the parameter lambda runs on first use, after logger has been
     * initialized by the constructor.
     */
    private val userInfoDataStore by inject<UserInfoDataStore> { parametersOf(logger) }
    private val eventLogDataStore by inject<EventLogDataStore> { parametersOf(logger) }

    /**
     * Lazy so the presenter is built on first use, which is the mStartTime assignment in doWorkIn,
     * before any notification is shown.
     */
    internal val notificationPresenter by lazy { TweetPostWorkerNotificationPresenter(this) }

    /**
     * Stays -1 when the input has no DRAFT_KEY. It tags every event bus message and error
     * notification of this run, so it must be set before the first of them.
     */
    internal var draftKey: Long = -1

    val logger: MyLogger = MyLogger("")

    companion object {
        const val PI_REQUEST_CODE_TWEET = 0
        private const val WORK_NAME = "tweet_post_worker"

        /**
         * 非同期処理起動
         */
        fun startWork(context: Context, inputData: Data) {
            // Every call joins the chain named WORK_NAME. With APPEND_OR_REPLACE a new request
            // runs after the pending ones, or replaces the chain if the earlier work failed or was
            // cancelled. Since doWork always reports success, queued posts run one after another
            // in order.
            val uploadWorkRequest = OneTimeWorkRequestBuilder<TweetPostWorker>().apply {
                setInputData(inputData)
            }.build()
            WorkManager.getInstance(context).beginUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                uploadWorkRequest
            ).enqueue()
        }
    }

    /**
     * Any Throwable from doWorkIn is logged and swallowed, and Result.success() is returned in
     * every case, so WorkManager never retries a post.
     */
    override suspend fun doWork(): Result {
        try {
            logger.dd { "start" }
            doWorkIn()
            logger.dd { "done" }
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return Result.success()
    }

    private suspend fun doWorkIn() {
        // Runs first so that every later step in this run sees the application config already set
        // up.
        sharedUtilProvider.setupApplicationConfig(context, logger)

        // 通知開始時刻登録
        notificationPresenter.mStartTime = System.currentTimeMillis()

        // 入力パラメータ受け取り
        val inputData = params.inputData
        // Missing keys fall back to defaults: draftKey becomes -1, screen name and text become
        // empty, the reply id becomes -1 (meaning not a reply), and attachmentUrl becomes null.
        draftKey = inputData.getLong("DRAFT_KEY", -1)
        val screenName = ScreenName(
            inputData.getString("SCREEN_NAME") ?: ""
        )
        val text = inputData.getString("TEXT") ?: ""
        val inReplyToStatusId = inputData.getLong("IN_REPLY_TO_STATUS_ID", -1L)
        val attachmentUrl = inputData.getString("ATTACHMENT_URL")

        // 下書きから画像ファイルパスリストを復元
        val filePaths = restoreAttachedFilesFromDraft(draftKey)

        logger.dd { "draftKey[$draftKey], screenName[$screenName], text[${text.replace("\n", "\\n")}], filePaths[${filePaths.size}], inReplyToStatusId[$inReplyToStatusId], attachmentUrl[$attachmentUrl]" }

        notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)
        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))

        // 指定アカウント
        val account = accountRepository.getAccountByScreenNameWIN(screenName.withTwitterInstance, ServiceType.Twitter)
        // With no account, status is null while mTwitterException is still null. postExecute
        // therefore takes the generic failure path and passes null to the converter.
        val status = if (account == null) {
            logger.ee("指定されたアカウントがありませんでした[$screenName]")
            null
        } else {
            postTweet(account, text, filePaths, inReplyToStatusId, attachmentUrl)
        }

        postExecute(draftKey, status, account)
    }

    // ドラフトから画像ファイルパス復元
    private fun restoreAttachedFilesFromDraft(draftKey: Long): ArrayList<AttachedMedia> {
        val attachedFiles = ArrayList<AttachedMedia>()
        TweetDraftRepository().load().findIndexed { draft -> draft.draftKey == draftKey }?.let { (draft, _) ->
            arrayOf(
                "attached_filename1",
                "attached_filename2",
                "attached_filename3",
                "attached_filename4"
            ).forEach {
                val fileName = draft.getString(it)
                if (fileName != null) {
                    attachedFiles.add(AttachedMedia(fileName))
                }
            }
            logger.dd { "attached files: ${attachedFiles.size}" }
        }
        logger.dd { "no attached files" }
        return attachedFiles
    }

    private suspend fun postExecute(draftKey: Long, status: Status?, account: TPAccount?) {

        // The failure checks run in a set order: error code 433 first, then HTTP 403 whose message
        // contains "duplicate content", then the generic converter. The first two return early, so
        // they write no event log entry and send no analytics item.
        if (status == null) {
            logger.dd { "投稿失敗 [$draftKey]" }
            // 失敗

            when (mTwitterException?.errorCode) {
                // The error code is appended in brackets first, and then the resource's
                // {errorMessage} placeholder is replaced with the API's message. For example, the
                // result ends with " [433]".
                433 -> {
                    // Restricted. Who can reply to this Tweet?
                    val msg = (context.getString(R.string.write_view_restricted_who_can_reply_to_this_tweet) +
                        " [${mTwitterException!!.errorCode}]").replace("{errorMessage}", mTwitterException!!.errorMessage)
                    notificationPresenter.showErrorNotification(draftKey, msg, true)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, msg)
                    showToast(msg)
                    return
                }
            }

            if (mTwitterException?.statusCode == 403) {
                val exceptionMessage = mTwitterException?.message
                if (exceptionMessage != null && exceptionMessage.contains("duplicate content")) {
                    val msg = (context.getString(R.string.write_view_duplicate_content) +
                        " [${mTwitterException!!.errorCode}]").replace("{errorMessage}", exceptionMessage)
                    notificationPresenter.showErrorNotification(draftKey, msg, true)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, msg)
                    showToast(msg)
                    return
                }
            }

            // Receives null when no TwitterException was recorded. If result or its message is
            // null, the notification gets null and the event log stores the text "null" through
            // toString().
            val result = TwitterExceptionToMessageConverter().convert(context, mTwitterException)
            notificationPresenter.showErrorNotification(draftKey, result?.message, false)
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_failed_to_send_tweet))
            showToast(R.string.write_view_failed_to_send_tweet)

            eventLogDataStore.add(
                EventLog.create(
                    accountId = account?.accountId ?: AccountId.DEFAULT,
                    type = EventLog.EventType.TweetComposeFailed,
                    message = result?.message.toString(),
                    messageCount = 0,
                    target = "",
                    periodicJobExecutionTimeMSec = 0L
                )
            )

            firebaseAnalytics.selectItem("/twitter/post_failed")

        } else {
            logger.dd { "投稿成功" }
            // 成功

            TPConfig.dailySubmitCount.incrementOfDay()
            logger.dd { "dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]" }

            // hashtagを履歴に追加
            val hashTags = status.hashtagEntities
            // Only the hashtag texts are passed on, so RecentHashtagsRepository.update sees plain
            // strings.
            if (hashTags != null && hashTags.isNotEmpty()) {
                val recentHashtagsRepository = RecentHashtagsRepository(logger)
                recentHashtagsRepository.update(hashTags.map { it.text })
            }

            val mentions = status.userMentionEntities
            if (mentions != null && mentions.isNotEmpty()) {
                logger.dd({ "save mention user info" })
            }

            DraftsDelegate(context, logger, TweetDraftRepository()).autoSaveDraft(draftKey)

            val message = context.getString(R.string.write_view_sent_tweet)
            notificationPresenter.showNotification(message, message, -1, -1)

            // Viewにイベントを通知
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sent_tweet))
            notificationPresenter.clearNotification()
            showToast(R.string.write_view_sent_tweet)

            // On success the target is the posted status URL and messageCount is 1. The failure
            // entry uses an empty target and 0.
            eventLogDataStore.add(
                EventLog.create(
                    accountId = account?.accountId ?: AccountId.DEFAULT,
                    type = EventLog.EventType.TweetComposeSuccess,
                    message = "",
                    messageCount = 1,
                    target = status.getStatusUrl(),
                    periodicJobExecutionTimeMSec = 0L
                )
            )

            firebaseAnalytics.selectItem("/twitter/post_complete")
        }
    }

    /**
     * Returns null without posting if any media upload fails. mediaEntityIds is sized to the
     * attachment list, so a text-only post sends an empty id array.
     */
    private suspend fun postTweet(
        account: TPAccount,
        text: String,
        filePaths: ArrayList<AttachedMedia>,
        inReplyToStatusId: Long,
        attachmentUrl: String?
    ): Status? {

        logger.dd { "account=[${account.screenName}][${account.accountId}]" }

        val twitter = Twitter4JUtil.getTwitterInstance(account.accountId)

        // アップロードするメディア
        val mediaEntityIds = LongArray(filePaths.size)

        // 各メディアのアップロード
        val uploadedCount: Int
        if (filePaths.isEmpty()) {
            uploadedCount = 0
        } else {
            // The elvis return stops here when uploadMedias reports failure with null, leaving
            // mTwitterException for postExecute.
            uploadedCount = uploadMedias(filePaths, mediaEntityIds, twitter) ?: return null
        }

        logger.dd { "post start" }
        // v2 is used only when the config flag is on and the account allows it. Otherwise the post
        // goes through v1.
        val status: Status? = if (TPConfig.useV2TweetPost.value && account.isEnableV2API) {
            doPostWithAPI2(text, inReplyToStatusId, attachmentUrl, mediaEntityIds, twitter, account.accountId)
        } else {
            doPostWithAPI1(text, inReplyToStatusId, attachmentUrl, mediaEntityIds, twitter)
        }

        // After posting, the progress is shown as full (uploadedCount of uploadedCount).
        if (uploadedCount != 0) {
            notificationPresenter.publishProgress("Sending...", uploadedCount, uploadedCount)
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
        }
        return status
    }

    private suspend fun uploadMedias(
        filePaths: ArrayList<AttachedMedia>,
        mediaEntityIds: LongArray,
        twitter: Twitter
    ): Int? {

        // 画像ファイルの縮小 (*.jpg)
        val config = TPConfig(logger)
        val maxPixels = config.uploadImageSize
        val quality = config.uploadImageQuality
        val shrinker = ComposeImageShrinker(logger)
        logger.dd { "shrinker start" }
        // Each JPEG is overwritten in place with a shrunk copy, using the configured max pixels
        // and quality, with 5 * 1024 * 1024 = 5,242,880 passed as the byte limit. A failed shrink
        // is only logged, and that file is still uploaded.
        filePaths.forEachIndexed { i, fileName ->
            if (!shrinker.overwriteShrunkImageIfJpegImage(context, fileName.fullPath(), maxPixels, quality, 5 * 1024 * 1024)) {
                logger.ee("cannot resize[$i][${fileName.fullPath()}]")
            }
        }
        logger.dd { "shrinker done" }

        var uploadedCount = 0
        try {
            //-----------------------------------
            // 各メディアのアップロード
            //-----------------------------------
            filePaths.forEachIndexed { index, attachedMedia ->
                if (attachedMedia.isVideo()) {
                    // For a video, the count comes from TwPostUtil.uploadVideo and replaces any
                    // earlier image-based count.
                    val (count, mediaId) = uploadVideo(attachedMedia, twitter)
                    mediaEntityIds[index] = mediaId
                    uploadedCount = count
                } else {
                    // アップロードステータス通知
                    logger.ii("uploading...[${index + 1}/${filePaths.size}]")
                    // For images, the progress maximum is the attachment count plus one. With four
                    // images the progress runs 0 to 3 of 5, and postTweet later shows 5 of 5 after
                    // the post. The value returned is whatever the last attachment set.
                    uploadedCount = filePaths.size + 1
                    notificationPresenter.publishProgress("Uploading... (image${index + 1})", index, uploadedCount)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (image${index + 1}/${filePaths.size})")
                    mediaEntityIds[index] = uploadOneImage(attachedMedia, twitter)
                }
            }
            logger.dd { "uploaded: media ids[" + mediaEntityIds.joinToString() + "]" }
        } catch (e: twitter4j.TwitterException) {
            // 投稿失敗
            logger.e(e)
            mTwitterException = e
            logger.e("Twitter画像or動画の投稿に失敗しました。")
            return null
        } catch (e: Throwable) {
            // 投稿失敗
            logger.e(e)
            logger.e("Twitter画像or動画の投稿に失敗しました。")
            return null
        }

        return uploadedCount
    }

    /**
     * A missing file is thrown as a TwitterException, so uploadMedias records it in
     * mTwitterException like an API error.
     */
    @Throws(twitter4j.TwitterException::class)
    private fun uploadOneImage(
        attachedMedia: AttachedMedia,
        twitter: Twitter
    ): Long {

        val attachedFilePath = attachedMedia.fullPath()
        val file = File(attachedFilePath)
        if (!file.exists()) {
            logger.ee("Twitterに投稿するファイルが見つかりませんでした")
            throw twitter4j.TwitterException("Twitterに投稿するファイルが見つかりませんでした")
        }
        logger.ii("upload start[${file.absolutePath}][${file.length()}bytes]")

        // The extension test is case-insensitive. .png, .jpeg and .jpg files go through the
        // chunked image upload, and every other file goes through the v1 uploadMedia call wrapped
        // by TPTwitterAPIGate.
        val media = if (attachedFilePath.endsWith(".png", ignoreCase = true) ||
            attachedFilePath.endsWith(".jpeg", ignoreCase = true) ||
            attachedFilePath.endsWith(".jpg", ignoreCase = true)
        ) {
            // 画像のアップロード
            TwPostUtil.uploadImageChunked(file, twitter, logger) { bytesRead, totalBytes ->
                runBlocking {
                }
            }
        } else {
            // それ以外
            TPTwitterAPIGate(logger).callNoSuspend("v1.uploadMedia") {
                twitter.uploadMedia(file)
            }
        }

        logger.ii("uploaded[$media]")
        return media.mediaId
    }

    /**
     * TwPostUtil's progress callback is not a suspend function, so runBlocking bridges into the
     * suspending publishProgress. The returned pair is (count, mediaId), which uploadMedias
     * unpacks.
     */
    private suspend fun uploadVideo(attachedMedia: AttachedMedia, twitter: Twitter): Pair<Int, Long> {

        val file = attachedMedia.toFile()
        return TwPostUtil.uploadVideo(file, true, twitter, logger) { bytesRead, totalBytes ->
            runBlocking {
                notificationPresenter.publishProgress("Uploading Video...", bytesRead, totalBytes)
            }
        }
    }

    /**
     * Only TwitterException is caught here. Any other exception propagates to doWork, which logs
     * it, and postExecute is then never reached.
     */
    private fun doPostWithAPI1(
        text: String,
        inReplyToStatusId: Long,
        attachmentUrl: String?,
        mediaEntityIds: LongArray,
        twitter: Twitter
    ): Status? {

        //-----------------------------------
        // 投稿
        //-----------------------------------
        return try {
            val statusUpdate = StatusUpdate(text)
            // Any negative reply id is normalized to -1, so for example -5 is sent as -1.
            statusUpdate.inReplyToStatusId = if (inReplyToStatusId < 0) -1L else inReplyToStatusId
            statusUpdate.attachmentUrl = attachmentUrl
            // The ids are spread as varargs. An empty array attaches no media.
            statusUpdate.setMediaIds(*mediaEntityIds)
            TPTwitterAPIGate(logger).callNoSuspend("v1.updateStatus") {
                twitter.updateStatus(statusUpdate)
            }
        } catch (e: twitter4j.TwitterException) {
            // 投稿失敗
            logger.e(e)
            mTwitterException = e
            logger.e("Twitter投稿に失敗しました。")
            null
        }
    }

    /**
     * The v2 path posts with createTweet and then fetches the created tweet through v1 showStatus.
     * This lets postExecute work with a full twitter4j Status, including hashtag entities and the
     * status URL.
     */
    private suspend fun doPostWithAPI2(
        text: String,
        inReplyToStatusId: Long,
        attachmentUrl: String?,
        mediaEntityIds: LongArray,
        twitter: Twitter,
        accountId: AccountId
    ): Status? {

        //-----------------------------------
        // 投稿
        //-----------------------------------
        return try {
            // 本文? or 引用ツイート?
            val quoteTweetId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)?.toLong()

            // Converts the v1-style reply id and text into the v2 fields used below:
            // inReplyToTweetId, excludeReplyUserIds and text.
            val params = ReplyParametersConverterForV1Compat(logger).convertParameters(accountId, inReplyToStatusId, text)
            logger.dd { "$params, quoteTweetId[$quoteTweetId], mediaIds[$mediaEntityIds]" }

            val createTweetResponse = TPTwitterAPIGate(logger).call("v2.createTweet") {
                twitter.v2.createTweet(
                    mediaIds = mediaEntityIds.toTypedArray(),
                    quoteTweetId = quoteTweetId,
                    inReplyToTweetId = params.inReplyToTweetId,
                    excludeReplyUserIds = params.excludeReplyUserIds,
                    text = params.text
                )
            }
            logger.dd { "createTweet[$createTweetResponse]" }

            // 作成したツイートを再取得
            delay(100)
            // A TwitterException here is recorded like a post failure, even though createTweet has
            // already succeeded.
            TPTwitterAPIGate(logger).call("v1.showStatus") {
                twitter.showStatus(createTweetResponse.id)
            }
        } catch (e: twitter4j.TwitterException) {
            // 投稿失敗
            logger.e(e)
            mTwitterException = e
            logger.e("Twitter投稿に失敗しました。")
            null
        }
    }

    private suspend fun showToast(messageResId: Int) {
        val message = context.getString(messageResId)
        showToast(message)
    }

    /**
     * Runs on the main thread, which Toast requires. When eventBus.postCompleteEventCount is at
     * least 1, the message goes out as a post-complete event instead of a Toast.
     */
    private suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) {
            if (eventBus.postCompleteEventCount >= 1) {
                eventBus.sendPostCompleteEvent(message)
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
