/*
 * Sends one Misskey note as a WorkManager coroutine job, built from the request's input data and
 * from the media stored in a saved draft. doWork hands off to doWorkIn. doWorkIn reads the inputs,
 * resolves the account and, on a rerun only, checks whether the note already went out. postNote
 * then shrinks and uploads each attachment before creating the note, and postExecute reports the
 * outcome through notifications, the event bus, toasts, the event log and analytics. Two fields
 * are shared across these steps: draftKey, set first in doWorkIn and used to route every progress
 * message, and mMisskeyException, written by the upload and create steps and read by postExecute
 * to word the failure. startWork queues every request under one unique work name, so posts run one
 * after another.
 */
package com.fennoria.publish_mky.worker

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
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.MisskeyExceptionToMessageConverter
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.FediverseUserInfoDataStore
import com.fennoria.db_api.model.FediverseUserInfo
import com.fennoria.domain.EventLog
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.displayName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.public_resource.R
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.ComposeImageShrinker
import com.fennoria.publish_common.util.PostUtil
import com.fennoria.publish_mky.draft.NoteDraftRepository
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.files.FilesCreateRequest
import misskey4j.api.request.notes.NotesCreateRequest
import misskey4j.api.request.notes.UsersNotesRequest
import misskey4j.api.request.users.UsersShowMultipleRequest
import misskey4j.api.response.notes.NotesCreateResponse
import misskey4j.api.response.users.UsersShowResponse
import misskey4j.entity.Note
import misskey4j.entity.User
import misskey4j.entity.share.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * The Koin-injected collaborators are resolved on first use, so WorkManager can build the worker
 * from just the context and parameters.
 */
class NotePostWorker(internal val context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val eventBus: EventBus by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val accountRepository: AccountRepository by inject()
    /**
     * parametersOf(logger) refers to a field declared further down. This works only because inject
     * is lazy: the block runs on first access, after the constructor has set logger.
     */
    private val fediverseUserInfoDataStore: FediverseUserInfoDataStore by inject { parametersOf(logger) }
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }

    /**
     * Holds the last MisskeyException from a media upload or from note creation. It stays null
     * when a failure came from any other Throwable, and the converter in postExecute then receives
     * null.
     */
    private var mMisskeyException: MisskeyException? = null
    /**
     * Stays -1 until doWorkIn reads DRAFT_KEY, which also falls back to -1 when absent. Every
     * progress message and the error notification are keyed by this value.
     */
    private var draftKey = -1L

    /**
     * Every Throwable is logged and swallowed, and the method returns success in all cases, so a
     * failed post never makes WorkManager retry or mark the work failed. runAttemptCount is above
     * zero only when WorkManager runs the request again on its own.
     */
    override suspend fun doWork(): Result {
        try {
            logger.dd { "start, runAttemptCount[$runAttemptCount]" }
            doWorkIn()
            logger.dd { "done" }
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return Result.success()
    }

    private val notificationPresenter by lazy { NotePostWorkerNotificationPresenter(this@NotePostWorker) }

    private suspend fun doWorkIn() {
        // Runs first, before the notification, the input reads or any network call.
        sharedUtilProvider.setupApplicationConfig(context, logger)

        notificationPresenter.mStartTime = System.currentTimeMillis()

        val data = params.inputData
        // Missing string inputs become empty strings, except the optional IDs and spoiler text,
        // which stay null and are later passed through as null request fields.
        this.draftKey = data.getLong("DRAFT_KEY", -1L)
        val accountId = data.getString("ACCOUNT_ID") ?: ""
        val accountScreenName = data.getString("ACCOUNT_SCREEN_NAME") ?: ""
        val accountInstanceName = data.getString("ACCOUNT_INSTANCE_NAME") ?: ""
        val accountScreenNameWIN = ScreenNameWIN.of(accountScreenName, accountInstanceName)
        val text = data.getString("TEXT") ?: ""
        val spoilerText = data.getString("SPOILER_TEXT")
        val sensitive = data.getBoolean("SENSITIVE", false)
        val channelId = data.getString("CHANNEL_ID")
        val inReplyToStatusId = data.getString("IN_REPLY_TO_STATUS_ID")
        val quoteId = data.getString("QUOTE_ID")
        val visibilityStr = data.getString("VISIBILITY_VALUE") ?: ""
        // An absent VISIBILITY_VALUE becomes "", and whenever fromValueOrNull returns null the
        // note is sent as Public.
        val visibility = MkyVisibilityType.fromValueOrNull(visibilityStr) ?: MkyVisibilityType.Public
        val localOnly = data.getBoolean("LOCAL_ONLY", false)
        val dataStore = NoteDraftRepository()
        // Attachments come from the stored draft matching draftKey, not from the input data, so
        // the draft must already be saved before the work runs.
        val attachedFiles = PostUtil.restoreAttachedFilesFromDraft(
            draftKey,
            dataStore.load(),
            logger
        )

        // The message is built inside the lambda, so the long string is only assembled when debug
        // logging asks for it.
        logger.dd {
            buildDraftLogMessage(
                this@NotePostWorker,
                channelId,
                accountId,
                accountScreenNameWIN,
                text,
                attachedFiles,
                inReplyToStatusId,
                quoteId,
                visibility,
                localOnly,
                spoilerText,
                sensitive,
            )
        }

        notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)

        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))

        val account = accountRepository.getAccountByScreenNameWIN(accountScreenNameWIN, ServiceType.Misskey)
        // With no matching Misskey account, the run clears the notification, sends the failure
        // progress text and a toast, and returns. No event log entry is written in this case.
        if (account == null) {
            val message = "指定されたアカウントがありませんでした[$accountScreenNameWIN]"
            logger.ee(message)
            notificationPresenter.clearNotification()
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_failed_to_send_tweet))
            showToast(message)
            return
        }

        // Returning here skips postExecute. The draft is not auto-saved and no success or error
        // notification replaces the "Sending..." one.
        if (isDuplicatedPost(account, text)) {
            logger.ii("多重投稿検出：終了する($draftKey, $text)")
            if (TkConfig.debugMode) {
                showToast("2重投稿を検出したため投稿処理をキャンセルします")
            }
            return
        }

        val created = postNote(
            account, text, attachedFiles, inReplyToStatusId, visibility, localOnly, spoilerText,
            sensitive, quoteId, channelId
        )

        // created is null whenever uploading or note creation failed, and postExecute picks its
        // failure path from that null.
        postExecute(draftKey, created, account)
    }

    private suspend fun isDuplicatedPost(
        account: TPAccount,
        text: String
    ): Boolean {
        logger.dd { "runAttemptCount[$runAttemptCount]" }
        // A first attempt cannot have posted before, so no network check is made.
        if (runAttemptCount == 0) {
            logger.dd { "再試行ではないので多重投稿ではない" }
            return false
        }
        logger.dd { "多重投稿の可能性あり：実際に投稿されているか確認する" }

        try {
            logger.dd { "account=[${account.screenName}][${account.accountId}]" }
            val misskey = Misskey4jUtil.getMisskeyInstance(account, logger)

            val userNotesRequestBuilder = UsersNotesRequest.builder()
            userNotesRequestBuilder.userId(account.accountId.rawValue)
            // Fetches the account's three latest notes but compares only element 0 by exact text.
            // For example, if a rerun sends "hello" and note 0 reads "hello", the post is
            // cancelled; "hello " would not match.
            userNotesRequestBuilder.limit(3L)
            val statusList = misskey.notes().users(userNotesRequestBuilder.build()).get()
            if (statusList.isNotEmpty()) {
                val sourceStatus = statusList[0]
                logger.dd { "sourceStatus[${sourceStatus.text}]" }
                return if (sourceStatus.text == text) {
                    logger.dd { "投稿内容が同一なので多重投稿と判定する" }
                    true
                } else {
                    false
                }
            } else {
                logger.dd { "多重投稿ではない" }
            }
        } catch (e: MisskeyException) {
            logger.ee("多重投稿のチェック失敗")
            logger.ee(e)
        }
        return false
    }

    /**
     * Builds "<yyyyMMdd>_<index>.<ext>" from today's date. Date.year counts from 1900 and
     * Date.month from 0, hence the +1900 and +1. For example, "a.png" at index 2 becomes
     * "<date>_2.png".
     */
    private fun makeFilename(file: File, i: Int): String {
        val date = Date()
        val imageFileDate = String.format(
            Locale.US, "%4d%02d%02d",
            date.year + 1900, date.month + 1, date.date
        )
        val extension = file.extension
        return "${imageFileDate}_${i}.${extension}"
    }

    private suspend fun postExecute(
        draftKey: Long,
        created: Note?,
        account: TPAccount
    ) {
        // On failure, the converter turns mMisskeyException, possibly null, into a user-facing
        // message. That message drives the error notification keyed by draftKey and the
        // NoteComposeFailed log entry.
        if (created == null) {
            // 投稿失敗
            logger.dd { "投稿失敗 [$draftKey]" }
            val converter = MisskeyExceptionToMessageConverter()
            val result = converter.convert(context, mMisskeyException)
            notificationPresenter.showErrorNotification(draftKey, result.message)
            eventBus.sendPostProgressMessageIfPresent(
                draftKey,
                context.getString(R.string.write_view_failed_to_send_tweet),
            )
            showToast(R.string.write_view_failed_to_send_tweet)
            eventLogDataStore.add(EventLog.create(
                account.accountId,
                EventLog.EventType.NoteComposeFailed,
                result.message.toString(),
                0,
                "",
                0L,
            ))

            firebaseAnalytics.selectItem("/mk/post_failed")
            return
        }

        // 投稿成功
        logger.dd { "投稿成功" }
        // The daily counter is bumped only on success, before any of the follow-up steps that
        // might fail.
        TPConfig.dailySubmitCount.incrementOfDay()
        logger.dd { "dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]" }
        // Tags returned on the created note feed the recent-hashtag history. A null or empty list
        // leaves the history unchanged.
        created.tags?.let { tags ->
            if (tags.isNotEmpty()) {
                // ハッシュタグの履歴更新
                RecentHashtagsRepository(logger).update(tags)
            }
        }

        // 投稿により判明したユーザー情報を保存する
        try {
            // Failures while saving mention users are logged only, so the draft auto-save, notices
            // and logging below still run.
            saveMentionUserInfo(created, account)
        } catch (e: Exception) {
            logger.ee(e)
        }

        DraftsDelegate(context, logger, NoteDraftRepository()).autoSaveDraft(draftKey)

        // 完了通知
        val message = context.getString(R.string.write_view_sent_tweet)
        // The success notification is shown and then cleared straight away. After that, only the
        // event bus message and the toast persist.
        notificationPresenter.showNotification(message, message, -1, -1)
        eventBus.sendPostProgressMessageIfPresent(draftKey, message)

        notificationPresenter.clearNotification()

        showToast(R.string.write_view_sent_tweet)
        // The success log stores the note's URI, resolved against the account's instance, together
        // with a count of 1.
        eventLogDataStore.add(
            EventLog.create(
                account.accountId,
                EventLog.EventType.NoteComposeSuccess,
                "",
                1,
                created.actualUri(account.instanceName),
                0L,
            )
        )
        firebaseAnalytics.selectItem("/mk/post_complete")
    }

    /**
     * Attaches the media description as the file's comment only when it is non-empty; null and ""
     * both leave the request unchanged.
     */
    private fun addCommentIfExists(
        media: AttachedMedia,
        filesCreateRequestBuilder: FilesCreateRequest.FilesCreateRequestBuilder
    ) {
        val description = media.description
        if (!description.isNullOrEmpty()) {
            logger.dd { "set description: [${description}]" }
            filesCreateRequestBuilder.comment(description)
        } else {
            logger.dd { "no description[${description}]" }
        }
    }

    private suspend fun postNote(
        account: TPAccount,
        text: String,
        attachedFiles: ArrayList<AttachedMedia>,
        inReplyToStatusId: String?,
        visibility: MkyVisibilityType,
        localOnly: Boolean,
        spoilerText: String?,
        sensitive: Boolean,
        quoteId: String?,
        channelId: String?,
    ): Note? {
        logger.dd { "account=[${account.screenName}][${account.accountId}]" }
        val misskey = Misskey4jUtil.getMisskeyInstance(account, logger)

        // 添付ファイルのアップロード
        val mediaIds = Array(attachedFiles.size) { _ -> "" }
        val imageCount =
            if (attachedFiles.isNotEmpty()) {
                // A null result means an upload failed. The note is then never created, and null
                // goes back to postExecute.
                uploadMedias(attachedFiles, mediaIds, misskey, sensitive)
                    ?: return null // 画像アップロードに失敗した場合は終了する
            } else {
                0
            }
        logger.dd { "attachedFiles[${attachedFiles.size}] -> mediaIds[${mediaIds.joinToString(", ")}]" }

        // 画像アップロードOKなら本文の投稿へ
        logger.dd { "post start" }
        var futureNote: Response<NotesCreateResponse>? = null
        try {
            val notesCreateRequestBuilder = NotesCreateRequest.builder()
            // Empty text is left out of the request, so a media-only note carries only file IDs.
            if (text.isNotEmpty()) {
                notesCreateRequestBuilder.text(text)
            }
            notesCreateRequestBuilder
                .replyId(inReplyToStatusId)
            // The array's size equals the attachment count, so fileIds is set only when files were
            // attached.
            if (mediaIds.isNotEmpty()) {
                notesCreateRequestBuilder.fileIds(mediaIds.toList())
            }
            futureNote = misskey.notes().create(
                notesCreateRequestBuilder
                    .cw(spoilerText)
                    .visibility(visibility.rawValue)
                    .localOnly(localOnly)
                    .renoteId(quoteId)
                    .channelId(channelId)
                    .build()
            )
        } catch (e: MisskeyException) {
            logger.e(e)
            mMisskeyException = e
            logger.e("投稿に失敗しました。")
        }

        // 進捗を表示
        if (imageCount != 0) {
            notificationPresenter.publishProgress(
                "Sending...",
                imageCount, imageCount
            )
        }
        // Reports imageCount as both done and total. For example, two images give imageCount 3 and
        // the text "(3/3)".
        val message = context.getString(R.string.write_view_sending) + "($imageCount/$imageCount)"
        eventBus.sendPostProgressMessageIfPresent(draftKey, message)
        return futureNote?.get()?.createdNote
    }

    private suspend fun saveMentionUserInfo(created: Note, account: TPAccount) {
        val mentions = created.mentions
        // Mentions are user IDs and are passed straight to the users/show lookup. A null or empty
        // list means there is nothing to save.
        if (mentions == null || mentions.isEmpty()) {
            logger.dd { "no mention user" }
            return
        }
        logger.dd { "ユーザー情報を取得する" }

        // 言及ユーザー取得
        val userList = arrayListOf<User>()
        // The lookup runs inside Stats.useNetworkConnection and goes through the "users"
        // rate-limit wrapper. Each returned user is added to userList.
        Stats.useNetworkConnection {
            // 投稿したユーザーのアカウントを選択
            logger.dd { "account=[${account.screenName}][${account.accountId}]" }
            val misskey = Misskey4jUtil.getMisskeyInstance(account, logger)

            // ユーザー情報取得
            logger.dd { "lookup target user[${userList.size}]" }

            LastMisskeyRequestDelegate(logger).withProfileRateLimit(null, "users") {
                misskey.users().show(
                    UsersShowMultipleRequest.builder()
                        .userIds(mentions)
                        .build()
                ).get()
            }.forEach { user: UsersShowResponse ->
                // ユーザー取得OK
                logger.dd { " user[${user.id}] = ${user.toScreenNameWIN(account.instanceName)}" }
                userList.add(user)
            }
        }

        // データ変換
        logger.dd { "convert to FediverseUserInfo" }
        val infoList = ArrayList<FediverseUserInfo>()
        // One timestamp is taken for the whole batch and used for all three time fields of every
        // record.
        val updateAt = System.currentTimeMillis()
        for (user in userList) {
            infoList.add(
                FediverseUserInfo(
                    account.accountIdWIN,
                    user.toScreenNameWIN(account.instanceName).toAcct,
                    user.id,
                    user.displayName,
                    user.emojis?.map { it.toTPEmoji } ?: listOf(),
                    user.avatarUrl,
                    updateAt,
                    updateAt,
                    updateAt,
                )
            )
        }

        // 保存
        logger.dd { "save mention user info[${infoList.size}]" }
        fediverseUserInfoDataStore.saveMentionUserInfo(infoList)
    }

    /**
     * Switches to the main thread for UI work. When at least one post-complete listener is
     * registered, the message goes to it instead of a Toast.
     */
    private suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) {
            if (eventBus.postCompleteEventCount >= 1) {
                // 書き込みポップアップがある場合は通常のToastは表示しない
                eventBus.sendPostCompleteEvent(message)
            } else {
                // 書き込みポップアップなしの場合はToast表示
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun showToast(resId: Int) {
        showToast(context.getString(resId))
    }

    /**
     * 画像アップロード
     * @return 完了なら進捗の総数、失敗時はnull
     */
    private suspend fun uploadMedias(
        attachedFiles: ArrayList<AttachedMedia>,
        mediaIds: Array<String>,
        misskey: Misskey,
        sensitive: Boolean
    ): Int? {
        // Shrink
        val tpConfig = TPConfig(logger)
        // The image size limit and quality come from the user configuration and apply to every
        // attachment.
        val imageLimit = tpConfig.uploadImageSize
        val imageQuality = tpConfig.uploadImageQuality
        val shrinker = ComposeImageShrinker(logger)
        logger.dd { "shrinker start" }
        // Each attachment is passed through the shrinker, which by its name acts only on JPEGs. A
        // false result is just logged, and the file at that path is uploaded anyway.
        attachedFiles.forEachIndexed { index, file ->
            val originalPath = file.fullPath()
            val result =
                shrinker.overwriteShrunkImageIfJpegImage(
                    context,
                    originalPath,
                    imageLimit,
                    imageQuality,
                    5 * 1024 * 1024
                )
            if (!result) {
                logger.ee("cannot resize[$index][$originalPath]")
            }
        }
        logger.dd { "shrinker done" }

        var imageCount = 0
        try {
            // Uploads run one at a time, and imageCount ends up reflecting the kind of the last
            // item: 100 after a video, otherwise size + 1. For example, [image, video] ends at
            // 100, while [video, image] ends at 3.
            attachedFiles.forEachIndexed { i, media ->
                if (media.isVideo()) {
                    notificationPresenter.publishProgress("Uploading... (video)", i, imageCount)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (video)")
                    val (ret, mediaId) = uploadVideo(media, misskey, i, sensitive)
                    imageCount = ret
                    mediaIds[i] = mediaId
                } else {
                    logger.ii("uploading...[${i + 1}/${attachedFiles.size}]")
                    imageCount = attachedFiles.size + 1
                    notificationPresenter.publishProgress("Uploading... (image${(i + 1)})", i, imageCount)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (${i + 1}/$imageCount)")
                    mediaIds[i] = uploadOneImage(media, misskey, i, sensitive)
                }
            }
            logger.dd { "uploaded: media ids[${mediaIds.joinToString(", ")}]" }
        } catch (e: MisskeyException) {
            logger.e(e)
            mMisskeyException = e
            logger.e("画像or動画の投稿に失敗しました。")
            return null
        } catch (t: Throwable) {
            logger.e(t)
            logger.e("画像or動画の投稿に失敗しました。")
            return null
        }
        return imageCount
    }

    private fun uploadOneImage(media: AttachedMedia, misskey: Misskey, i: Int, sensitive: Boolean): String {
        logger.dd { "upload image[$i]" }
        val file = media.toFile()
        // A missing file is wrapped in a MisskeyException so that uploadMedias records it and
        // postExecute can word the error.
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw MisskeyException(IllegalStateException("投稿するファイルが見つかりませんでした"))
        }

        val filename = makeFilename(file, i)
        logger.ii("upload start[${file.absolutePath}][${file.length()}bytes], sensitive[$sensitive], name[$filename]")
        // The request carries a generated name, the sensitive flag, an optional description and
        // force(true). The returned ID is what the note's fileIds refers to.
        val uploadResponse = misskey.files().create(
            FilesCreateRequest.builder()
                .file(file)
                .name(filename)
                .isSensitive(sensitive)
                .also { addCommentIfExists(media, it) }
                .force(true)
                .build()
        )
        logger.ii("uploaded[${uploadResponse.get().id}]")
        return uploadResponse.get().id
    }

    /**
     * Follows the same steps as uploadOneImage but returns 100 as the progress total along with
     * the file ID. That 100 becomes imageCount whenever a video is the last attachment.
     */
    private fun uploadVideo(media: AttachedMedia, misskey: Misskey, i: Int, sensitive: Boolean): Pair<Int, String> {
        logger.dd { "upload video[$i]" }
        val file = media.toFile()
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw MisskeyException(IllegalStateException("投稿するファイルが見つかりませんでした"))
        }

        val filename = makeFilename(file, i)
        logger.ii("upload start[${file.absolutePath}][${file.length()}bytes], sensitive[$sensitive], name[$filename]")
        val uploadResponse = misskey.files().create(
            FilesCreateRequest.builder()
                .file(media.toFile())
                .name(filename)
                .isSensitive(sensitive)
                .also { addCommentIfExists(media, it) }
                .force(true)
                .build()
        )
        logger.ii("uploaded[${uploadResponse.get().id}]")

        return Pair(100, uploadResponse.get().id)
    }

    /**
     * Uses an empty tag. The injected data stores above receive this same instance through their
     * lazy parametersOf blocks.
     */
    val logger = MyLogger("")

    companion object {
        // The shared unique-work name, so all note posts form one WorkManager chain.
        private const val WORK_NAME = "note_post_worker"

        // Keeps the draft on one log line by escaping newlines in the text, and logs only the
        // number of attachments, not their paths.
        private fun buildDraftLogMessage(
            worker: NotePostWorker,
            channelId: String?,
            accountId: String,
            accountScreenNameWIN: ScreenNameWIN,
            text: String,
            attachedFiles: ArrayList<AttachedMedia>,
            inReplyToStatusId: String?,
            quoteId: String?,
            visibility: MkyVisibilityType,
            localOnly: Boolean,
            spoilerText: String?,
            sensitive: Boolean,
        ): String {
            val message =
                "draftKey[${worker.draftKey}], " +
                        "channelId[${channelId}], " +
                        "accountId[$accountId], screenNameWIN[$accountScreenNameWIN], " +
                        "text[${text.replace("\n", "\\n")}], " +
                        "filePaths[${attachedFiles.size}], " +
                        ("inReplyToStatusId[$inReplyToStatusId], quoteId[$quoteId], " +
                                "visibility[$visibility], localOnly[$localOnly], " +
                                "spoilerText[$spoilerText], sensitive[$sensitive]")
            return message
        }

        // APPEND_OR_REPLACE places the new request after any queued or running one with the same
        // name, so notes go out in order. WorkManager starts a fresh chain when the earlier one
        // was cancelled or failed.
        fun startWork(context: Context, data: Data) {
            val oneTimeWorkRequest =
                OneTimeWorkRequestBuilder<NotePostWorker>()
                    .setInputData(data)
                    .build()
            WorkManager.getInstance(context)
                .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, oneTimeWorkRequest)
                .enqueue()
        }

        const val PI_REQUEST_CODE_NOTE = 0
    }
}
