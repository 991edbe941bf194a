/*
 * Posts a new Mastodon status, or edits an existing one, in the background from the values in the
 * work input, then reports the result. The flow is doWork, then doWorkIn, then postToot, then
 * postExecute. postToot first calls uploadMedias, which calls uploadOneImage or uploadVideo for
 * each attachment. Two fields are shared across these steps: draftKey is set at the start and tags
 * every progress message, and mMastodonException records the last Mastodon error for the failure
 * message. Every outcome ends as a successful work result, so a failed post is reported to the
 * user and is not retried.
 */
package com.fennoria.publish_mst.worker

import android.content.Context
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.MastodonExceptionToMessageConverter
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.FediverseUserInfoDataStore
import com.fennoria.db_api.model.FediverseUserInfo
import com.fennoria.domain.EventLog
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.domain_fediverse.toFullAcct
import com.fennoria.public_resource.R
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.ComposeImageShrinker
import com.fennoria.publish_common.util.PostUtil
import com.fennoria.publish_mst.draft.TootDraftRepository
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Runs as a coroutine worker, and each injected dependency is resolved from Koin the first time it
 * is used.
 */
class TootPostWorker(
    internal val context: Context,
    private val params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {

    /**
     * This logger is also passed as a Koin parameter when the two data stores below are created.
     */
    val logger = MyLogger("")

    private val eventBus: EventBus by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val fediverseUserInfoDataStore: FediverseUserInfoDataStore by inject {
        parametersOf(logger)
    }
    private val eventLogDataStore: EventLogDataStore by inject {
        parametersOf(logger)
    }

    /**
     * Created lazily around this worker; doWorkIn sets its start time before the first
     * notification.
     */
    private val notificationPresenter by lazy {
        TootPostWorkerNotificationPresenter(this)
    }

    companion object {
        private const val WORK_NAME: String = "toot_post_worker"
        const val PI_REQUEST_CODE_TWEET = 0

        /**
         * Enqueues the post as unique work named WORK_NAME. APPEND_OR_REPLACE queues a new post
         * behind any unfinished one, so posts run one at a time in order. If the existing chain
         * has failed or been cancelled, it is replaced instead.
         */
        fun startWork(
            context: Context,
            inputData: Data,
        ) {
            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(TootPostWorker::class.java)
                .setInputData(inputData)
                .build()

            WorkManager
                .getInstance(context)
                .beginUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request
                )
                .enqueue()
        }
    }

    /**
     * Stays -1 until doWorkIn reads DRAFT_KEY. The upload methods read it for their progress
     * messages, so it must be set before postToot runs.
     */
    private var draftKey = -1L

    /**
     * Set by uploadMedias or postToot when a MastodonException is caught, and passed to the
     * message converter on failure. It stays null if the failure was some other Throwable.
     */
    private var mMastodonException: MastodonException? = null

    /**
     * Every Throwable, including failures outside the Mastodon calls, is logged and turned into
     * success. WorkManager therefore never retries a post, and runAttemptCount is only logged.
     */
    override suspend fun doWork(): Result {
        return try {
            logger.dd { "start, runAttemptCount[$runAttemptCount]" }

            // 処理本体
            doWorkIn()

            logger.dd { "done" }
            Result.success()
        } catch (e: Throwable) {
            logger.ee(e)
            Result.success() // リトライさせない
        }
    }

    /**
     * Reads the work input, resolves the account, posts, and hands the result to postExecute. It
     * returns early when the account is unknown.
     */
    private suspend fun doWorkIn() {
        sharedUtilProvider.setupApplicationConfig(context, logger)

        notificationPresenter.mStartTime = System.currentTimeMillis()

        val inputData = params.inputData

        // A non-null value makes postToot edit that status instead of creating a new one.
        val editStatusId = inputData.getString("EDIT_STATUS_ID")

        // 下書きキー
        draftKey = inputData.getLong("DRAFT_KEY", -1L)
        // Missing keys default to an empty string. This value is only used for new posts, not
        // edits.
        val idempotencyKey = inputData.getString("IDEMPOTENCY_KEY") ?: ""

        // アカウント情報
        val accountId = inputData.getString("ACCOUNT_ID") ?: ""
        val screenName =
            inputData.getString("ACCOUNT_SCREEN_NAME") ?: ""
        val instanceName =
            inputData.getString("ACCOUNT_INSTANCE_NAME") ?: ""
        // The screen name and instance name together identify which stored Mastodon account posts.
        val screenNameWIN = ScreenNameWIN.of(screenName, instanceName)

        // ツイート/返信リクエスト
        val text = inputData.getString("TEXT") ?: ""

        // CW
        val spoilerText = inputData.getString("SPOILER_TEXT")
        // センシティブ
        val sensitive = inputData.getBoolean("SENSITIVE", false)

        // 返信先のステータスID
        val inReplyToStatusId = inputData.getString("IN_REPLY_TO_STATUS_ID")

        // 引用RTのステータスID
        val quoteId = inputData.getString("QUOTE_ID")

        // 公開範囲
        val visibility = Status.Visibility.fromString(inputData.getString("VISIBILITY_VALUE") ?: "")

        // 画像ファイルパス
        val attachedFiles = PostUtil.restoreAttachedFilesFromDraft(draftKey, TootDraftRepository().load(), logger)

        logger.dd {
            "draftKey[$draftKey], editStatusId[$editStatusId], accountId[$accountId], screenNameWIN[$screenNameWIN], " +
                    "text[${text.replace("\n", "\\n")}], filePaths[${attachedFiles.size}], " +
                    "inReplyToStatusId[$inReplyToStatusId], quoteId[$quoteId], visibility[$visibility], " +
                    "spoilerText[$spoilerText], sensitive[$sensitive]"
        }
        notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)

        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))

        // アカウントを取得
        val account = accountRepository.getAccountByScreenNameWIN(screenNameWIN, ServiceType.Mastodon)
        // With no matching account, nothing is sent: the notification is cleared, the failure is
        // shown, and doWork still reports success.
        if (account == null) {
            val message = "指定されたアカウントがありませんでした[$screenNameWIN]"
            logger.ee(message)
            notificationPresenter.clearNotification()
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_failed_to_send_tweet))
            showToast(message)
            return
        }

        // 投稿する
        val status = postToot(
            editStatusId,
            account,
            text,
            attachedFiles,
            inReplyToStatusId,
            visibility,
            spoilerText,
            sensitive,
            quoteId,
            idempotencyKey
        )

        // 投稿後処理
        postExecute(draftKey, status, account)
    }

    /**
     * 投稿後処理
     *
     * @param status           投稿したステータス(失敗時はnull)
     */
    private suspend fun postExecute(draftKey: Long, status: Status?, account: TPAccount) {
        // A null status means either the media upload or the post call failed; the cause, if any,
        // is in mMastodonException.
        if (status == null) {
            logger.dd { "投稿失敗 [$draftKey]" }

            // エラー処理
            val message = MastodonExceptionToMessageConverter().convert(context, mMastodonException)
            notificationPresenter.showErrorNotification(draftKey, message.message)

            // 投稿キューを通知
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_failed_to_send_tweet))

            // メッセージを表示
            showToast(R.string.write_view_failed_to_send_tweet)

            // イベントログを追加
            eventLogDataStore.add(
                EventLog.create(
                    account.accountId,
                    EventLog.EventType.TootComposeFailed,
                    message.message.toString(),
                    0,
                    "",
                    0L,
                )
            )

            // GA
            firebaseAnalytics.selectItem("/m/post_failed")
            return
        }

        logger.dd { "投稿成功" }

        // 正常終了
        // 投稿成功数のインクリメント
        TPConfig.dailySubmitCount.incrementOfDay()
        logger.dd { "dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]" }
        // 最近使ったハッシュタグの保存
        status.tags.let {
            if (it.isNotEmpty()) {
                val repository = RecentHashtagsRepository(logger)
                repository.update(it.map { it.name })
            }
        }

        // 送信したメンションユーザー情報を保存
        try {
            saveMentionUserInfo(status, account)
        } catch (e: Exception) {
            logger.ee(e)
        }

        DraftsDelegate(context, logger, TootDraftRepository()).autoSaveDraft(draftKey)

        // メッセージ表示
        val sentMessageResId =
            if (status.isEdited) R.string.write_view_edited_toot else R.string.write_view_sent_tweet
        notificationPresenter.showNotification(context.getString(sentMessageResId), context.getString(sentMessageResId), -1, -1)

        // 投稿キューを通知
        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(sentMessageResId))

        // The success notification is cleared right after it is shown, leaving the progress
        // message and the toast to report the result.
        notificationPresenter.clearNotification()

        showToast(sentMessageResId)

        // Listeners are told about edits only, using the id of the returned status.
        if (status.isEdited) {
            eventBus.sendTootEditedEvent(status.id)
        }

        // イベントログを追加
        eventLogDataStore.add(
            EventLog.create(
                account.accountId,
                EventLog.EventType.TootComposeSuccess,
                "",
                1,
                status.url,
                0L,
            )
        )

        // GA
        firebaseAnalytics.selectItem("/m/post_complete")
    }

    /**
     * Uploads any media, then creates or edits the status. It returns null when the upload fails
     * or the post throws MastodonException. Other exceptions from the post call reach doWork.
     */
    private suspend fun postToot(
        editStatusId: String?,
        account: TPAccount,
        text: String,
        attachedFiles: ArrayList<AttachedMedia>,
        inReplyToStatusId: String?,
        visibility: Status.Visibility,
        spoilerText: String?,
        sensitive: Boolean,
        quoteId: String?,
        idempotencyKey: String,
    ): Status? {
        logger.dd { "account=[${account.screenName}][${account.accountId}]" }

        // MastodonClientの取得
        val client = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)

        // One slot per attachment, filled by index in uploadMedias. With no attachments, the array
        // is empty and no media ids are sent.
        val mediaIds = Array(attachedFiles.size) { "" }

        // メディアパスを含むツイートの場合、アップロード
        var uploadedChunkCount = 0
        if (attachedFiles.isNotEmpty()) {
            // アップロードする
            uploadedChunkCount = uploadMedias(attachedFiles, mediaIds, client) ?: return null
        }

        logger.dd { "attachedFiles[${attachedFiles.size}] -> mediaIds[${mediaIds.joinToString { it }}]" }

        // 投稿する
        logger.dd { "post start" }
        val status = try {
            val lastMastodonRequestDelegate = LastMastodonRequestDelegate(logger)
            // An edit sends only the text, spoiler, sensitive flag and media. The reply target,
            // visibility, quote id and idempotency key apply only to new posts.
            if (editStatusId != null) {
                lastMastodonRequestDelegate.withProfileRateLimit(null, "editStatus") {
                    client.editStatus(editStatusId, text, spoilerText, sensitive, mediaIds)
                }.value
            } else {
                lastMastodonRequestDelegate.withProfileRateLimit(null, "postStatus") {
                    client.postStatus(text, inReplyToStatusId, mediaIds, sensitive, spoilerText, visibility, quoteId, idempotencyKey)
                }.value
            }
        } catch (e: MastodonException) {
            logger.ee(e)
            mMastodonException = e
            val message = "投稿に失敗しました。"
            logger.ee(message)
            null
        }

        // Shows the final progress as full. For example, two images give 3, shown as "(3/3)", and
        // a video gives 100, shown as "(100/100)". Posts without media skip this step.
        if (uploadedChunkCount != 0) {
            notificationPresenter.publishProgress("Sending...", uploadedChunkCount, uploadedChunkCount)

            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending) + "($uploadedChunkCount/$uploadedChunkCount)")
        }
        return status
    }

    /**
     * Fetches each account mentioned in the posted status one at a time. It then stores them as
     * FediverseUserInfo rows under the posting account, all stamped with the same time.
     */
    private suspend fun saveMentionUserInfo(status: Status, account: TPAccount) {
        // メンションユーザーの情報を取得
        val mentions = status.mentions
        if (mentions.isEmpty()) {
            logger.dd { "no mention user" }
            return
        }
        logger.dd { "ユーザー情報を取得する" }
        val users = mutableListOf<Account>()
        Stats.useNetworkConnection {
            logger.dd { "account=[${account.screenName}][${account.accountId}]" }
            val client = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)
            mentions.forEach { mention ->
                logger.dd { "lookup target user[${mention.id}]" }

                val lastMastodonRequestDelegate = LastMastodonRequestDelegate(logger)
                val value = lastMastodonRequestDelegate.withProfileRateLimit(null, "getAccount") {
                    client.fetchMentionAccount(mention)
                }.executeAndGetValue()
                logger.dd { " user[${mention.id}] = ${value.toFullAcct(account.instanceName)}" }
                users.add(value)
                // Waits 200 ms between lookups so that mentions are not requested back to back.
                delay(200L)
            }
        }
        // DB保存用に変換
        logger.dd { "convert to FediverseUserInfo" }
        // One timestamp is shared, so lastMentionedAt, createdAt and updatedAt are equal for every
        // row saved in one run.
        val now = System.currentTimeMillis()
        val infos = users.map { user ->
            FediverseUserInfo(
                accountIdWIN = account.accountIdWIN,
                fullAcct = user.toFullAcct(account.instanceName),
                userId = user.id,
                name = user.getDisplayNameOrUserName(),
                emojis = user.emojis.map { it.toTPEmoji },
                profileUrl = user.avatar,
                lastMentionedAt = now,
                createdAt = now,
                updatedAt = now,
            )
        }

        // DBに保存
        logger.dd { "save mention user info[${infos.size}]" }
        fediverseUserInfoDataStore.saveMentionUserInfo(infos)
    }

    /**
     * Runs two passes: it resizes every JPEG first, then uploads each file in order, writing its
     * id into mediaIds at the same index. It returns the progress total, or null if any upload
     * throws.
     */
    private suspend fun uploadMedias(
        attachedFiles: ArrayList<AttachedMedia>,
        mediaIds: Array<String>,
        client: MastodonClient,
    ): Int? {
        // リサイズ設定
        val config = TPConfig(logger)
        val shrinkMaxPixel = config.uploadImageSize
        val quality = config.uploadImageQuality
        val shrinker = ComposeImageShrinker(logger)

        // アップロード前にすべてのファイルをリサイズしておく
        logger.dd { "shrinker start" }
        attachedFiles.forEachIndexed { i, attachedFile ->
            val filePath = attachedFile.fullPath()
            // A failed resize is only logged, and the upload still proceeds with whatever file is
            // at that path.
            if (!shrinker.overwriteShrunkImageIfJpegImage(
                    context,
                    filePath,
                    shrinkMaxPixel,
                    quality,
                    maxFileSize = 5 * 1024 * 1024
                )
            ) {
                // ファイル処理に失敗
                logger.ee("cannot resize[$i][$filePath]")
            }
        }
        logger.dd { "shrinker done" }

        return try {
            // Overwritten by each item, so the last attachment decides the total. Three images
            // give 4. An image followed by a video gives 100, and a video followed by an image
            // gives size + 1.
            var uploadedChunkCount = 0
            attachedFiles.forEachIndexed { i, attachedFile ->
                if (attachedFile.isVideo()) {
                    val t = "Uploading... (video)"
                    notificationPresenter.publishProgress(t, i, uploadedChunkCount)

                    // 投稿キューを通知
                    eventBus.sendPostProgressMessageIfPresent(draftKey, t)

                    val (outUploadedChunkCount, mediaId) = uploadVideo(attachedFile, client, i)
                    mediaIds[i] = mediaId
                    uploadedChunkCount = outUploadedChunkCount
                } else {
                    logger.ii("uploading...[${i + 1}/${attachedFiles.size}]")
                    // The image total is the attachment count plus one. Two images give 3, so the
                    // first shows "(1/3)" and postToot later shows "(3/3)".
                    uploadedChunkCount = attachedFiles.size + 1

                    // 画像アップロード
                    val t = "Uploading... (image${i + 1})"
                    notificationPresenter.publishProgress(t, i, uploadedChunkCount)

                    // 投稿キューを通知
                    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (${i + 1}/$uploadedChunkCount)")

                    mediaIds[i] = uploadOneImage(attachedFile, client, i)
                }
            }
            logger.dd { "uploaded: media ids[${mediaIds.joinToString()}]" }
            // Returns from uploadMedias with the count; only the catch branches produce null.
            return uploadedChunkCount
        } catch (e: MastodonException) {
            logger.ee(e)
            mMastodonException = e
            val message = "画像or動画の投稿に失敗しました。"
            logger.ee(message)
            null
        } catch (e: Throwable) {
            logger.ee(e)
            val message = "画像or動画の投稿に失敗しました。"
            logger.ee(message)
            null
        }
    }

    private suspend fun showToast(resId: Int) {
        val message = context.getString(resId)
        showToast(message)
    }

    /**
     * Runs on the main dispatcher. When at least one post-complete listener is registered, the
     * message is sent to the listeners instead of showing a Toast.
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

    /**
     * 一つの画像をアップロードする
     *
     * @param attachedFile ファイル
     * @param client Mastodonクライアント
     * @return メディアID
     */
    @Throws(MastodonException::class)
    private suspend fun uploadOneImage(attachedFile: AttachedMedia, client: MastodonClient, index: Int): String {
        // file読み込み
        val file = attachedFile.toFile()
        // A missing file is raised as MastodonException, so uploadMedias records it in
        // mMastodonException and the post is abandoned.
        if (!file.exists()) {
            val message = "投稿するファイルが見つかりませんでした"
            logger.ee(message)
            throw MastodonException(message)
        }

        logger.ii("upload start[${file.absolutePath}][${file.length()}bytes]")
        val fileBody = file.asRequestBody(attachedFile.type.toMediaType())
        val requestBody = mutableListOf<MultipartBody.Part>()
        // Sends the file in a multipart part named "file", with the file name "file" plus the
        // attachment index, for example "file0".
        requestBody.add(MultipartBody.Part.createFormData("file", "file$index", fileBody))
        addDescriptionIfExists(attachedFile, requestBody)

        val lastMastodonRequestDelegate = LastMastodonRequestDelegate(logger)
        val value = lastMastodonRequestDelegate.withProfileRateLimit(null, "postMedia") {
            client.uploadImageAttachment(requestBody)
        }.value
        logger.ii("uploaded[$value]")

        // idを返す
        return value.id
    }

    /**
     * 一つの動画をアップロードする
     *
     * @param attachedFile ファイル
     * @param client Mastodonクライアント
     * @return アップロード済みチャンク数とメディアID
     */
    private suspend fun uploadVideo(attachedFile: AttachedMedia, client: MastodonClient, index: Int): Pair<Int, String> {
        // Unlike uploadOneImage, there is no check that the file exists before the upload request
        // is built.
        val fileBody = attachedFile.toFile().asRequestBody(attachedFile.type.toMediaType())
        val requestBody = mutableListOf<MultipartBody.Part>()
        requestBody.add(MultipartBody.Part.createFormData("file", "file$index", fileBody))
        addDescriptionIfExists(attachedFile, requestBody)

        val lastMastodonRequestDelegate = LastMastodonRequestDelegate(logger)
        val value = lastMastodonRequestDelegate.withProfileRateLimit(null, "postMedia") {
            client.uploadVideoAttachment(requestBody)
        }.value
        logger.ii("uploaded[$value]")

        // アップロード済みチャンク数とidを返す
        return Pair(100, value.id)
    }

    /**
     * Adds a "description" form part only when the attachment's description is non-null and
     * non-empty.
     */
    private fun addDescriptionIfExists(attachedFile: AttachedMedia, requestBody: MutableList<MultipartBody.Part>) {
        // 画像説明を付与
        val description = attachedFile.description
        if (description != null && description.isNotEmpty()) {
            logger.dd { "set description: [$description]" }
            requestBody.add(MultipartBody.Part.createFormData("description", description))
        } else {
            logger.dd { "no description[$description]" }
        }
    }

}
