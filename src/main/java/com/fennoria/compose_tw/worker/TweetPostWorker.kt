/*
 * Posts a composed tweet from a WorkManager background job. startWork enqueues the job with the
 * draft key, screen name, text, reply id and attachment URL as input Data, and doWork runs
 * doWorkIn. doWorkIn restores up to four attachments from the saved draft, resolves the account
 * and calls postTweet. postTweet shrinks and uploads the media through uploadMedias, then posts
 * through the v2 or v1 path. The upload and post helpers keep a caught TwitterException in
 * mTwitterException, and postExecute reads it to choose the error message; on success postExecute
 * updates recent hashtags, the draft, the notification, the toast and the event log.
 */
package com.fennoria.compose_tw.worker

import android.content.Context
import android.widget.Toast
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.compose.draft.DraftsDelegate
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose.util.ComposeImageShrinker
import com.fennoria.compose_tw.draft.TweetDraftRepository
import com.fennoria.compose_tw.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TwitterExceptionToMessageConverter
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.shared_core.util.getStatusUrl
import com.fennoria.core_tw.util.v1
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import com.fennoria.domain.EventLog.EventType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.util.MyLogger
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
import twitter4j.TwitterException
import twitter4j.v2
import java.io.File

class TweetPostWorker(
    internal val context: Context,
    private val params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {
    /**
     * Stays -1 until doWorkIn reads DRAFT_KEY. The upload and post helpers send progress messages
     * keyed by this field, so it must be set before postTweet runs.
     */
    private var draftKey: Long = -1
    private val eventBus by inject<EventBus>()
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()
    private val sharedUtilProvider by inject<SharedUtilProvider>()
    private val accountRepository by inject<AccountRepository>()
    /**
     * Both data stores below get this logger as a Koin parameter.
     */
    val logger: MyLogger = MyLogger("")
    private val userInfoDataStore by inject<UserInfoDataStore>{ parametersOf(logger) }
    private val eventLogDataStore by inject<EventLogDataStore>{ parametersOf(logger) }
    /**
     * Created on first use with the worker itself. doWorkIn sets its mStartTime before it shows
     * the first notification.
     */
    private val notificationPresenter by lazy { TweetPostWorkerNotificationPresenter(this) }

    /**
     * A shared error slot. doPostWithAPI1, doPostWithAPI2 and uploadMedias write it, and
     * postExecute reads it. It stays null when the account was not found or when upload failed
     * with a non-Twitter Throwable.
     */
    private var mTwitterException: TwitterException? = null

    private suspend fun doWorkIn() {

        sharedUtilProvider.setupApplicationConfig(context, logger)

        notificationPresenter.mStartTime = System.currentTimeMillis()
        params.inputData.let {
            // A missing DRAFT_KEY or IN_REPLY_TO_STATUS_ID gives -1. A reply id of -1 means "not a
            // reply", and doPostWithAPI1 maps any negative id to -1.
            draftKey = it.getLong("DRAFT_KEY", -1)
            val accountKey = ScreenName(it.getString("SCREEN_NAME") ?: "")
            val text = it.getString("TEXT") ?: ""
            val inReplyToStatusId = it.getLong("IN_REPLY_TO_STATUS_ID", -1)
            val attachmentUrl = it.getString("ATTACHMENT_URL")

            // 下書きから添付ファイルを復元
            val filePathList = restoreAttachedFilesFromDraft(draftKey)

            // Newlines are escaped so the debug log entry stays on one line.
            val textForLog = text.replace("\n", "\\n")
            logger.dd("draftKey[$draftKey], screenName[$accountKey], text[$textForLog], filePaths[${filePathList.size}], inReplyToStatusId[$inReplyToStatusId], attachmentUrl[$attachmentUrl]")

            // notification for Started
            notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))

            // アカウントを検索
            val account = accountRepository.getAccountByScreenNameWIN(
                accountKey.withTwitterInstance, ServiceType.Twitter
            ) ?: let {
                logger.ee("指定されたアカウントがありませんでした[$accountKey]")
                null
            }

            // 投稿
            val post = if (account != null) {
                postTweet(account, text, filePathList, inReplyToStatusId, attachmentUrl)
            } else {
                null
            }

            // 投稿後処理
            postExecute(draftKey, post, account)

        }
    }

    /**
     * Three failure cases are checked in order: error code 433 (reply restriction), then HTTP 403
     * whose message contains "duplicate content", then everything else. The first two only show a
     * notification, a progress message and a toast. Only the generic branch writes a failed
     * EventLog and an analytics event. For example, a 403 duplicate with errorCode 187 shows the
     * duplicate template with {errorMessage} filled in and " [187]" appended.
     */
    private suspend fun postExecute(
        draftKey: Long,
        status: Status?,
        account: TPAccount?
    ) {
        // 投稿後処理
        if (status == null) {
            logger.dd("投稿失敗 [$draftKey]")

            // エラー処理
            val twitterException = mTwitterException
            if (twitterException != null && twitterException.errorCode == 433) {
                val errorMessage =
                    context.getString(R.string.write_view_restricted_who_can_reply_to_this_tweet)
                        .replace("{errorMessage}", twitterException.errorMessage) +
                            " [${twitterException.errorCode}]"

                notificationPresenter.showErrorNotification(draftKey, errorMessage, true)
                eventBus.sendPostProgressMessageIfPresent(draftKey, errorMessage)
                showToast(errorMessage)
            } else if (twitterException != null &&
                twitterException.statusCode == 403 && twitterException.message?.contains("duplicate content") == true
            ) {
                // Tweet text duplicate
                val errorMessage =
                    context.getString(R.string.write_view_duplicate_content)
                        .replace("{errorMessage}", twitterException.message ?: "") +
                            " [${twitterException.errorCode}]"

                notificationPresenter.showErrorNotification(draftKey, errorMessage, true)
                eventBus.sendPostProgressMessageIfPresent(draftKey, errorMessage)
                showToast(errorMessage)
            } else {

                // mTwitterException may be null here, either from a missing account or from a
                // non-Twitter upload failure. The converter receives it as is.
                val result =
                    TwitterExceptionToMessageConverter()
                        .convert(context, mTwitterException)
                notificationPresenter.showErrorNotification(draftKey, result.message, false)
                eventBus.sendPostProgressMessageIfPresent(
                    draftKey,
                    context.getString(R.string.write_view_failed_to_send_tweet)
                )
                showToast(R.string.write_view_failed_to_send_tweet)

                // 履歴
                val accountId = account?.accountId ?: AccountId.DEFAULT
                // A flag of 0 marks failure, and no status URL is stored.
                val l = EventLog.create(
                    accountId, // アカウント
                    EventType.TweetComposeFailed, // データ種別
                    result.message.toString(),  // 失敗時のエラーメッセージ
                    0, // 成功/失敗フラグ
                    "",
                    0
                )
                eventLogDataStore.add(l)

                firebaseAnalytics.selectItem("/twitter/post_failed")
            }

            // Returns early so none of the success steps below run for a failed post.
            return
        }
        logger.dd("投稿成功")
        // The daily submit counter goes up only after a post succeeds.
        TPConfig.dailySubmitCount.incrementOfDay()
        logger.dd("dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]")

        // The hashtag texts of the posted status go to the recent-hashtags store. Null or empty
        // arrays are skipped.
        status.hashtagEntities?.takeIf { it.isNotEmpty() }?.let { entityArray ->
            RecentHashtagsRepository(logger).update(entityArray.map { it.text })
        }
        // For mentions, this branch only writes a log line.
        status.userMentionEntities?.takeIf { it.isNotEmpty() }?.let {
            logger.dd("save mention user info")
        }

        // Runs only after a successful post, with the same key the attachments were restored from.
        DraftsDelegate(context, logger, TweetDraftRepository())
            .autoSaveDraft(draftKey)

        // notification for Completed
        val message = context.getString(R.string.write_view_sent_tweet)
        // The "sent" notification is shown and then cleared right away, while the same message
        // still goes to the event bus for any listening screen.
        notificationPresenter.showNotification(message, message, -1, -1)
        eventBus.sendPostProgressMessageIfPresent(draftKey, message)
        notificationPresenter.clearNotification()

        // done
        showToast(R.string.write_view_sent_tweet)

        // 履歴
        val accountId = account?.accountId ?: AccountId.DEFAULT
        // A flag of 1 marks success, and the posted status URL is stored with it.
        val l = EventLog.create(
            accountId,
            EventType.TweetComposeSuccess, // データ種別
            "",     // 失敗時のエラーメッセージ
            1,         // 成功/失敗フラグ
            status.getStatusUrl(),
            0
        )
        eventLogDataStore.add(l)

        firebaseAnalytics.selectItem("/twitter/post_complete")
    }

    /**
     * mediaIds has one slot for each attachment, and uploadMedias fills them by index; with two
     * images, mediaIds has length 2. If uploadMedias returns null, the method returns null at once
     * without posting, and mTwitterException keeps whatever the upload stored.
     */
    private suspend fun postTweet(
        account: TPAccount,
        text: String,
        attachedFilePathList: ArrayList<AttachedMedia>,
        inReplyToStatusId: Long,
        attachmentUrl: String?
    ): Status? {
        logger.dd("account=[${account.screenName}][${account.accountId}]")
        val twitter = Twitter4JUtil.getTwitterInstance(account.accountId)

        // 画像をアップロードする
        val mediaIds = LongArray(attachedFilePathList.size)
        val mediaCount: Int = if (attachedFilePathList.isEmpty()) {
            0
        } else {
            uploadMedias(attachedFilePathList, mediaIds, twitter) ?: return null // error handling in catch block
        }

        logger.dd("post start")
        val status: Status? =
            if (TPConfig.useV2TweetPost.value == true && isEnableV2API(account)) {
                doPostWithAPI2(text, inReplyToStatusId, attachmentUrl, mediaIds, twitter, account.accountId)
            } else {
                doPostWithAPI1(text, inReplyToStatusId, attachmentUrl, mediaIds, twitter)
            }

        // After posting, progress is published as complete (mediaCount of mediaCount). With 3
        // images this gives 4/4, following the 0..2 of 4 shown during upload.
        if (mediaCount != 0) {
            notificationPresenter.publishProgress("Sending...", mediaCount, mediaCount)
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
        }

        return status
    }

    private suspend fun doPostWithAPI2(
        text: String,
        inReplyToStatusId: Long,
        attachmentUrl: String?,
        mediaIds: LongArray,
        twitter: Twitter,
        accountId: AccountId
    ): Status? {
        try {
            // When there is no attachment URL, or it is not a status URL, the extractor gives null
            // and the tweet is posted without a quote.
            val quoteTweetId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)?.toLong()

            // Turns the v1-style reply id and text into v2 reply parameters. Empty media and
            // exclude-reply lists are passed as null below, so they are left out of the request.
            val converter = ReplyParametersConverterForV1Compat(logger)
            val params = converter.convertParameters(accountId, inReplyToStatusId, text)
            logger.dd("$params, quoteTweetId[$quoteTweetId], mediaIds[$mediaIds]")

            val createTweetResponse = TPTwitterAPIGate(logger)
                .call("v2.createTweet") {
                    twitter.v2.createTweet(
                        mediaIds = mediaIds.takeIf { it.isNotEmpty() }?.toTypedArray(),
                        quoteTweetId = quoteTweetId,
                        excludeReplyUserIds = params.excludeReplyUserIds.takeIf { it.isNotEmpty() },
                        inReplyToTweetId = params.inReplyToTweetId,
                        text = params.text
                    )
                }
            logger.dd("createTweet[${createTweetResponse}]")

            // postExecute needs the Status, which is read by the new tweet's id through v1
            // showStatus after a 100 ms delay.
            delay(100)
            return TPTwitterAPIGate(logger)
                .call("v1.showStatus") { twitter.v1.showStatus(createTweetResponse.id) }
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e // postExecute でのエラー表示に利用する
            logger.e("Twitter投稿に失敗しました。")
        }

        return null
    }

    private fun doPostWithAPI1(
        text: String,
        inReplyToStatusId: Long,
        attachmentUrl: String?,
        mediaIds: LongArray,
        twitter: Twitter
    ): Status? {
        return try {
            val statusUpdate = StatusUpdate(text)
            // Normalises every negative id to -1.
            statusUpdate.inReplyToStatusId = if (inReplyToStatusId < 0) -1 else inReplyToStatusId
            statusUpdate.setAttachmentUrl(attachmentUrl)
            // An empty mediaIds array adds no media ids to the update.
            statusUpdate.setMediaIds(*mediaIds)
            TPTwitterAPIGate(logger).call("v1.updateStatus") { twitter.v1.updateStatus(statusUpdate) }
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e // postExecute でのエラー表示に利用する
            logger.e("Twitter投稿に失敗しました。")
            null
        }
    }

    /**
     * Loads all drafts and finds the one with a matching key. It reads the four fixed filename
     * slots in order and skips empty ones, so slots 1 and 3 filled give a list of two. If no draft
     * matches, the list is empty.
     */
    private fun restoreAttachedFilesFromDraft(draftKey: Long): ArrayList<AttachedMedia> {
        val filePathList = ArrayList<AttachedMedia>()
        TweetDraftRepository().load()
            .findIndexed { it.draftKey == draftKey }
            ?.let { (draft, _) ->
                arrayOf("attached_filename1",
                    "attached_filename2",
                    "attached_filename3",
                    "attached_filename4").forEach {
                    draft.getString(it)?.let { attachedFileName ->
                        filePathList.add(AttachedMedia(attachedFileName))
                    }
                }
                logger.dd("attached files: ${filePathList.size}")
            } ?: run {
            logger.dd("no attached files")
        }
        return filePathList
    }

    private suspend fun showToast(message: String) {
        // The work runs on Main because Toast must be shown from the main thread.
        withContext(Dispatchers.Main) {
            // While at least one post-complete listener is registered, the message goes to it
            // through the event bus instead of a Toast.
            if (eventBus.postCompleteEventCount >= 1) {
                eventBus.sendPostCompleteEvent(message)
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun showToast(resourceId: Int) {
        showToast(context.getString(resourceId))
    }

    /**
     * First shrinks every attachment. A failed shrink is only logged, and the file is still
     * uploaded. Then each file is uploaded in list order, and its id goes into mediaIds at the
     * same index. Returns the progress total, or null if any upload throws. Only TwitterException
     * is saved for postExecute.
     */
    private suspend fun uploadMedias(
        attachedFileNames: ArrayList<AttachedMedia>,
        mediaIds: LongArray, twitter: Twitter
    ): Int? {
        var mediaCount = 0

        // Resize image
        val tpConfig = TPConfig(logger)
        val targetSize = tpConfig.uploadImageSize
        val compressionQuality = tpConfig.uploadImageQuality
        val iu = ComposeImageShrinker(logger)
        logger.dd("shrinker start")
        attachedFileNames.forEachIndexed { i, file ->
            val fullPath = file.fullPath()
            if (!iu.overwriteShrunkImageIfJpegImage(
                    context, fullPath, targetSize, compressionQuality, 5 * 1024 * 1024
                )
            ) {
                logger.ee("cannot resize[$i][$fullPath]")
            }
        }
        logger.dd("shrinker done")

        try {
            // Upload
            attachedFileNames.forEachIndexed { i, file ->
                if (file.isVideo) {
                    val result = uploadVideo(file, twitter)
                    // For a video, the total comes from the result of uploadVideo. For an image,
                    // it is the list size plus one, with a step left for the post itself. The last
                    // item processed decides the value that is returned.
                    mediaCount = result.first
                    mediaIds[i] = result.second
                } else {
                    logger.ii("uploading...[${i + 1}/${attachedFileNames.size}]")
                    mediaCount = attachedFileNames.size + 1
                    notificationPresenter.publishProgress(
                        "Uploading... (image${i + 1})",
                        i,
                        mediaCount
                    )
                    eventBus.sendPostProgressMessageIfPresent(
                        draftKey,
                        "Uploading... (image${i + 1}/${attachedFileNames.size})"
                    )
                    mediaIds[i] = uploadOneImage(file, twitter)
                }
            }
            logger.dd("uploaded: media ids[${mediaIds.joinToString()}]")
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e // postExecute でのエラー表示に利用する
            logger.e("Twitter画像or動画の投稿に失敗しました。")
            return null
        } catch (t: Throwable) {
            logger.e(t)
            logger.e("Twitter画像or動画の投稿に失敗しました。")
            return null
        }
        return mediaCount
    }

    /**
     * A missing file throws TwitterException, so it is recorded and reported like an API failure.
     * Files ending in .png, .jpeg or .jpg (any case) use the chunked upload with a progress
     * callback that does nothing. Any other extension uses a single v1 uploadMedia call.
     */
    @Throws(TwitterException::class)
    private fun uploadOneImage(
        file: AttachedMedia,
        twitter: Twitter
    ): Long {
        val fullPath = file.fullPath()
        val jpegFile = File(fullPath)
        if (!jpegFile.exists()) {
            logger.ee("Twitterに投稿するファイルが見つかりませんでした")
            throw TwitterException("Twitterに投稿するファイルが見つかりませんでした")
        }
        logger.ii("upload start[${jpegFile.absolutePath}][${jpegFile.length()}bytes]")

        val uploadedMedia = if (fullPath.endsWith(".png", true) ||
            fullPath.endsWith(".jpeg", true) ||
            fullPath.endsWith(".jpg", true)) {
            TwPostUtil.uploadImageChunked(jpegFile, twitter, logger) { _, _ ->
                runBlocking {
                }
            }
        } else {
            TPTwitterAPIGate(logger).call("v1.uploadMedia") { twitter.v1.uploadMedia(jpegFile) }
        }

        logger.ii("uploaded[$uploadedMedia]")
        return uploadedMedia.mediaId
    }

    private suspend fun uploadVideo(
        media: AttachedMedia,
        twitter: Twitter
    ): Pair<Int, Long> {
        // Of the returned pair, uploadMedias uses first as its progress total and second as the
        // media id. The progress callback is not a coroutine, so it uses runBlocking to call the
        // reporting methods.
        return TwPostUtil.uploadVideo(media.toFile(), true, twitter, logger) { current, max ->
            runBlocking {
                notificationPresenter.publishProgress("Uploading...", current, max)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading...")
            }
        }
    }

    /**
     * Every outcome, even a thrown exception, returns success, so WorkManager never retries a
     * post. Only failures that reach postExecute are shown to the user.
     */
    override suspend fun doWork(): Result {
        return try {
            logger.dd("start")
            doWorkIn()
            logger.dd("done")
            Result.success()
        } catch (t: Throwable) {
            logger.ee(t)
            Result.success()
        }
    }

    companion object {
        // unique work name
        private const val WORK_NAME = "tweet_post_worker"

        fun startWork(context: Context, inputData: Data) {
            val workRequestBuilder = OneTimeWorkRequestBuilder<TweetPostWorker>().setInputData(inputData)

            // Under one unique name, APPEND_OR_REPLACE adds a new post after any pending post, so
            // posts run one at a time in order. If the existing chain has failed or been
            // cancelled, it is replaced instead.
            WorkManager.getInstance(context)
                .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequestBuilder.build())
                .enqueue()
        }

        // pending intent request code
        const val PI_REQUEST_CODE_TWEET = 0
    }
}
