/*
 * Posts a composed tweet in the background as a WorkManager coroutine worker. doWork reads the
 * draft key, screen name, text, reply id and attachment URL from the input data, restores
 * attachment paths from the matching saved draft, and resolves the account. postTweet then shrinks
 * and uploads the media and posts through API v2 or v1.1. postExecute reports the outcome by
 * notification, toast or EventBus event and writes an event log. Upload and post helpers store any
 * TwitterException in mTwitterException, which postExecute reads afterwards, so posting must
 * finish before postExecute runs. Requests share one unique work name, so posts run one after
 * another.
 */
package com.fennoria.compose.worker

import android.content.Context
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountRepository
import com.fennoria.compose.R
import com.fennoria.compose.draft.Draft
import com.fennoria.compose.draft.DraftsDelegate
import com.fennoria.compose.draft.TweetDraftRepository
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.compose.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.compose.util.ComposeImageShrinker
import com.fennoria.compose.util.ComposeUtil
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.shared_core.util.exception.TwitterExceptionToMessageConverter
import com.fennoria.shared_core.util.getStatusUrl
import com.fennoria.shared_core.util.isEnableV2API
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.v2
import java.io.File

/**
 * Dependencies are injected through Koin; the two data stores receive this worker's logger as a
 * construction parameter.
 */
class TweetPostWorker(internal val context: Context, private val params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    companion object {
        const val PI_REQUEST_CODE_TWEET = 0
        private const val WORK_NAME = "tweet_post_worker"

        /**
         * Enqueues under the shared unique name with APPEND_OR_REPLACE: a new post is chained
         * after pending ones, but if the existing chain failed or was cancelled, it is replaced
         * instead of inheriting that failure.
         */
        fun startWork(context: Context, inputData: Data) {
            val request = OneTimeWorkRequestBuilder<TweetPostWorker>().setInputData(inputData).build()
            val workManager = WorkManager.getInstance(context)
            workManager.beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request).enqueue()
        }
    }

    override fun getKoin(): Koin {
        return super<KoinComponent>.getKoin()
    }

    val logger = MyLogger("")

    private val eventBus : EventBus by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }

    /**
     * Holds the last Twitter error from uploading or posting. It stays null when the account is
     * missing or a non-Twitter error occurs, and postExecute then falls through to the generic
     * failure message.
     */
    private var mTwitterException: TwitterException? = null

    /**
     * Every path returns success, even a failed post, so WorkManager never retries and the next
     * appended post in the chain still runs.
     */
    override suspend fun doWork(): Result {
        logger.dd("start")

        // アプリの初期化処理
        sharedUtilProvider.setupApplicationConfig(context, logger)

        // 開始時刻を記録
        notificationPresenter.mStartTime = System.currentTimeMillis()

        // The draft key is matched against each draft's savedAt value to find its attachments, and
        // it is passed on to the error notification and autoSaveDraft.
        val draftKey = params.inputData.getLong("DRAFT_KEY", -1L)
        val screenName = ScreenName(params.inputData.getString("SCREEN_NAME") ?: "")
        val text = params.inputData.getString("TEXT") ?: ""
        // A value of -1 means no reply target; doPostWithAPI1 also maps any negative id to -1.
        val inReplyToStatusId = params.inputData.getLong("IN_REPLY_TO_STATUS_ID", -1L)
        val attachmentUrl = params.inputData.getString("ATTACHMENT_URL")
        val attachedFilePaths = restoreAttachedFilesFromDraft(draftKey)
        logger.dd("draftKey[$draftKey], screenName[$screenName], text[$text], filePaths[${attachedFilePaths.size}], inReplyToStatusId[$inReplyToStatusId], attachmentUrl[$attachmentUrl]")

        // ステータスバーに通知
        notificationPresenter.showNotification(
            "Sending...",
            "Sending...",
            -1, -1)

        // screen_name のアカウントを探す
        val account = accountRepository.getAccountByScreenNameWIN(screenName.withTwitterInstance, ServiceType.Twitter)

        // ▽▽▽ ここから twitter 通信処理 ▽▽▽
        val status = if (account == null) {
            // With no account, status is null and mTwitterException is still null, so postExecute
            // shows the generic failure and logs it under AccountId.DEFAULT.
            logger.ee("指定されたアカウントがありませんでした[${screenName}]")
            null
        } else {
            // 投稿する
            postTweet(account, text, attachedFilePaths, inReplyToStatusId, attachmentUrl)
        }
        // ▽▽▽ ここまで twitter 通信処理 ▽▽▽

        postExecute(draftKey, status, account)

        logger.dd("done")

        return Result.success()
    }

    /**
     * Handles the two known error cases first and returns early, so only the generic failure
     * branch and the success branch write an event log.
     */
    private suspend fun postExecute(draftKey: Long, status: Status?, account: TPAccount?) {
        if (status == null) {
            logger.dd("投稿失敗 [$draftKey]")

            // エラーの原因に応じたメッセージを組み立てる
            val e = mTwitterException

            if (e != null) {
                // The localized template's {errorMessage} placeholder is replaced by the API's
                // error message after the code is appended in brackets. Because the replacement
                // runs on the joined string, the code suffix is kept.
                if (e.errorCode == 433) {
                    // 433: 返信先ユーザが限定されたツイートへのリプライでエラー
                    val errorMessage = e.errorMessage
                    val temp = (context.getString(R.string.write_view_restricted_who_can_reply_to_this_tweet) +
                            " [" + e.errorCode + "]")
                            .replace("{errorMessage}", errorMessage)
                    notificationPresenter.showErrorNotification(draftKey, temp, true)

                    showToast(temp)

                    return
                }

                // 重複ツイートの場合
                val exceptionMessage = e.message
                // A duplicate is recognised only by HTTP 403 together with the text "duplicate
                // content" in the exception message. The whole exception message fills the
                // placeholder.
                if (e.statusCode == 403 && exceptionMessage != null && exceptionMessage.contains("duplicate content")) {
                    // 重複ツイートの場合は理由を表示させる
                    val errorMessage = context.getString(R.string.write_view_duplicate_content) +
                            " [" + e.errorCode + "]"
                    val temp = errorMessage.replace("{errorMessage}", exceptionMessage)
                    notificationPresenter.showErrorNotification(draftKey, temp, true)

                    showToast(temp)

                    return
                }
            }

            // 失敗を通知
            val cause = TwitterExceptionToMessageConverter().convert(context, mTwitterException)
            // The converter is also given a null exception when the failure came from a missing
            // account or a non-Twitter error.
            notificationPresenter.showErrorNotification(draftKey, cause.message, false)

            // Toastを表示
            showToast(R.string.write_view_failed_to_send_tweet)

            // 失敗イベントを記録
            val log = EventLog.create(account?.accountId ?: AccountId.DEFAULT,
                EventLog.EventType.TweetComposeFailed,
                cause.message.toString(),
                0,
                "",
                0)
            eventLogDataStore.add(log)

            return
        }

        logger.dd("投稿成功")

        // 投稿成功したらハッシュタグを保存する
        val newHashtagEntities = status.hashtagEntities
        // Recent hashtags are updated only when the posted status carries at least one hashtag
        // entity.
        if (newHashtagEntities != null) {
            if (newHashtagEntities.isNotEmpty()) {
                RecentHashtags.update(newHashtagEntities)
            }
        }

        // メンションされたユーザの情報を保存する
        val userMentionEntities = status.userMentionEntities
        if (userMentionEntities != null && userMentionEntities.isNotEmpty()) {
            logger.dd("save mention user info")
            // The default Twitter instance is used here, not the instance built for the posting
            // account in postTweet.
            Twitter4JUtil.getTwitterInstance().let {
                userInfoDataStore.saveMentionUserInfo(userMentionEntities, it)
            }
        }

        // The draft identified by draftKey is handed to autoSaveDraft only after a successful
        // post.
        DraftsDelegate(context, logger, TweetDraftRepository()).autoSaveDraft(draftKey)

        // ステータスバーの通知を更新
        notificationPresenter.showNotification(
            context.getString(R.string.write_view_sent_tweet),
            context.getString(R.string.write_view_sent_tweet),
            -1, -1)

        // とりあえずステータスバーの通知を削除する
        notificationPresenter.clearNotification()

        // Toast 発行
        showToast(R.string.write_view_sent_tweet)

        // 成功イベントを記録
        val log = EventLog.create(account?.accountId ?: AccountId.DEFAULT,
            EventLog.EventType.TweetComposeSuccess,
            "",
            1,
            status.getStatusUrl(),
            0)
        eventLogDataStore.add(log)
    }

    /**
     * Scans every saved draft and uses only the first one whose savedAt equals draftKey. It
     * collects up to four attachment paths, skipping null keys. An empty list is returned when no
     * draft matches or none has attachments.
     */
    private fun restoreAttachedFilesFromDraft(draftKey: Long): ArrayList<AttachedMedia> {
        val list = arrayListOf<AttachedMedia>()

        val drafts = TweetDraftRepository().load()
        for (i in 0 until drafts.drafts.length()) {
            val w = drafts.drafts.getJSONObject(i)
            val obj = Draft(w)
            if (obj.savedAt != draftKey) {
                // ターゲットのキーと一致しないので飛ばす
                continue
            }

            // 添付ファイル名を取り出す
            val keys = arrayOf("attached_filename1", "attached_filename2", "attached_filename3", "attached_filename4")
            for (key in keys) {
                val path = obj.getString(key)
                if (path != null) {
                    list += AttachedMedia(path)
                }
            }
            logger.dd("attached files: ${list.size}")
            return list
        }
        logger.dd("no attached files")

        return list
    }

    /**
     * mediaIds is sized and ordered like attachedFiles so each upload writes its own slot. If
     * uploadMedias returns null, posting is skipped and postExecute reports the failure.
     */
    private suspend fun postTweet(account: TPAccount, text: String, attachedFiles: ArrayList<AttachedMedia>, inReplyToStatusId: Long, attachmentUrl: String?): Status? {
        logger.dd("account=[${account.screenName}][${account.accountId}]")
        val accountId = account.accountId
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        var progressSize = 0
        val mediaIds = LongArray(attachedFiles.size)
        if (attachedFiles.isNotEmpty()) {
            progressSize = uploadMedias(attachedFiles, mediaIds, twitter) ?: return null
        }
        val status: Status?

        // 投稿開始
        logger.dd("post start")
        // API v2 is used only when both the config flag and the account check allow it; otherwise
        // v1.1 is used.
        if (TPConfig.useV2TweetPost.value && isEnableV2API(account)) {
            // Twitter API v2 を使う場合
            status = doPostWithAPI2(text, inReplyToStatusId, attachmentUrl, mediaIds, twitter, accountId)
        } else {
            // Twitter API v1.1 をそのまま使う場合
            status = doPostWithAPI1(text, inReplyToStatusId, attachmentUrl, mediaIds, twitter)
        }

        // 進捗ダイアログを消す
        if (progressSize != 0) {
            // Publishes a full bar (max of max) only when media was uploaded. For example, two
            // images give progressSize 3, so the call is publishProgress("Sending...", 3, 3).
            notificationPresenter.publishProgress("Sending...", progressSize, progressSize)
        }
        return status
    }

    /**
     * Returns the final progress size, or null when any upload throws. IDs already uploaded are
     * then dropped, because postTweet returns before posting.
     */
    private suspend fun uploadMedias(attachedFiles: ArrayList<AttachedMedia>, mediaIds: LongArray, twitter: Twitter): Int? {
        var progressSize = 0

        // アップロード前リサイズ処理
        val config = TPConfig(logger)
        val uploadImageSize = config.uploadImageSize
        val uploadImageQuality = config.uploadImageQuality
        val shrinker = ComposeImageShrinker(logger)
        logger.dd("shrinker start")

        // Shrinking runs on every attachment before any upload. A failed resize is only logged,
        // and the file is uploaded as it stands.
        attachedFiles.forEachIndexed { index, attachedFile ->
            val path = attachedFile.fullPath()
            // 5MB
            if (!shrinker.overwriteShrunkImageIfJpegImage(
                    context, path, uploadImageSize, uploadImageQuality, 5242880
                )
            ) {
                logger.ee("cannot resize[$index][$path]")
            }
        }
        logger.dd("shrinker done")

        try {
            // 画像or動画アップロード処理
            attachedFiles.forEachIndexed { index, attachedFile ->
                //画像と動画の判別が必要
                if (attachedFile.isVideo()) {
                    // 動画
                    val (progressSizeTemp, mediaId) = uploadVideo(attachedFile, twitter)
                    // A video sets progressSize to the count returned by uploadVideo, overwriting
                    // earlier values, so the last attachment decides the final size.
                    progressSize = progressSizeTemp
                    mediaIds[index] = mediaId
                } else {
                    // 画像
                    logger.ii("uploading...[${index+1}/${attachedFiles.size}]")
                    val progressMessage = "Uploading... (image" + (index + 1) + ")"

                    // The image index is passed as progress against the size left by earlier
                    // items. For three images the calls are (0,0), (1,4) and (2,4), since each
                    // finished image sets the size to attachments plus one.
                    notificationPresenter.publishProgress(progressMessage, index, progressSize)

                    mediaIds[index] = uploadOneImage(attachedFile, twitter)
                    progressSize = attachedFiles.size + 1
                }
            }
            logger.dd("uploaded: media ids[${mediaIds.joinToString()}]")
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e
            logger.e("Twitter画像or動画の投稿に失敗しました。")
            return null
        } catch (e: Throwable) {
            logger.e(e)
            logger.e("Twitter画像or動画の投稿に失敗しました。")
            return null
        }
        return progressSize
    }

    private suspend fun showToast(resId: Int) {
        showToast(context.getString(resId))
    }

    /**
     * Runs on the main thread so Toast can be shown. When at least one post-complete listener is
     * registered on the EventBus, the message goes to it instead of a toast.
     */
    private suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) {
            if (eventBus.getPostCompleteEventCount() >= 1) {
                // EventBus で アクティビティに返す
                eventBus.sendPostCompleteEvent(message)
            } else {
                // Toast 発行
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Lazily created with this worker. Its first use in doWork records the start time before any
     * notification is shown.
     */
    private val notificationPresenter by lazy { TweetPostWorkerNotificationPresenter(this) }

    private fun doPostWithAPI1(text: String, inReplyToStatusId: Long, attachmentUrl: String?, mediaIds: LongArray, twitter: Twitter): Status? {
        try {
            val status = StatusUpdate(text)
            // Any negative reply id becomes -1 before it is set on StatusUpdate.
            status.inReplyToStatusId = if (inReplyToStatusId < 0) (-1).toLong() else inReplyToStatusId
            status.attachmentUrl = attachmentUrl

            // The id array is spread as varargs; an empty array adds no media.
            status.setMediaIds(*mediaIds)
            return twitter.updateStatus(status)
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e
            logger.e("Twitter投稿に失敗しました。")
            return null
        }
    }

    private suspend fun doPostWithAPI2(text: String, inReplyToStatusId: Long, attachmentUrl: String?, mediaIds: LongArray, twitter: Twitter, accountId: AccountId): Status? {

        try {
            // In the v2 path the attachment URL is read as a quoted tweet's URL. The quote id is
            // null when no status id can be extracted.
            val quoteTweetId = TwitterUrlUtil.extractStatusIdFromStatusUrl(attachmentUrl)?.toLong()

            // 返信先などのパラメータを v2 用に変換する
            val readyToPost = ReplyParametersConverterForV1Compat(logger).convertParameters(accountId, inReplyToStatusId, text)
            logger.dd("$readyToPost, quoteTweetId[$quoteTweetId], mediaIds[$mediaIds]")

            // Empty media and excluded-user lists are passed as null rather than as empty
            // collections.
            val response = twitter.v2.createTweet(
                mediaIds = if (mediaIds.isEmpty()) null else mediaIds.toTypedArray(),
                quoteTweetId = quoteTweetId,
                replyExcludeReplyUserIds = if (readyToPost.excludeReplyUserIds.isEmpty()) null else readyToPost.excludeReplyUserIds,
                replyInReplyToTweetId = readyToPost.inReplyToTweetId,
                text = readyToPost.text)

            // createTweet's response only supplies the new id. After a 100 ms pause the full
            // Status is fetched with showStatus, so postExecute gets the hashtag and mention
            // entities and the status URL.
            logger.dd("createTweet[$response]")
            // 0.1秒待機する
            delay(100)
            // 投稿したことを示すStatusを返す
            return twitter.showStatus(response.id)
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e
            logger.e("Twitter投稿に失敗しました。")
            return null
        }
    }

    /**
     * Throws TwitterException when the file is missing, so uploadMedias records it in
     * mTwitterException. PNG, JPEG and JPG, matched case-insensitively, use chunked upload with a
     * progress callback that does nothing; other files, such as .gif, use plain uploadMedia.
     */
    private fun uploadOneImage(attachedFile: AttachedMedia, twitter: Twitter): Long {
        val path = attachedFile.fullPath()

        // ファイル存在チェック
        val file = File(path)
        if (!file.exists()) {
            logger.ee("Twitterに投稿するファイルが見つかりませんでした")
            throw TwitterException("Twitterに投稿するファイルが見つかりませんでした")
        }

        // アップロード開始
        logger.ii("upload start[${file.absolutePath}][${file.length()}bytes]")
        val uploadedMedia = if (path.endsWith(".png", true) || path.endsWith(".jpeg", true) || path.endsWith(".jpg", true)) {
            // PNG, JPG, JPEG はチャンク分割でアップロードする
            ComposeUtil.uploadImageChunked(file, twitter) { progress: Int, max: Int ->
                runBlocking {
                    // 進捗は通知しない
                }
            }
        } else {
            // それ以外は通常のアップロードAPI
            twitter.uploadMedia(file)
        }

        logger.ii("uploaded[$uploadedMedia]")
        return uploadedMedia.mediaId
    }

    /**
     * Returns the Pair (progress count, media id) produced by ComposeUtil.uploadVideo. The
     * callback does not suspend, so runBlocking is used to call publishProgress from inside it.
     */
    private suspend fun uploadVideo(attachedFile: AttachedMedia, twitter: Twitter): Pair<Int, Long> {
        val file = attachedFile.toFile()
        val result = ComposeUtil.uploadVideo(file, true, twitter) { progress: Int, max: Int ->
            runBlocking {
                notificationPresenter.publishProgress("Uploading...", progress, max)
            }
        }
        // Pair<進捗ダイアログの件数, mediaId>
        return result
    }
}
