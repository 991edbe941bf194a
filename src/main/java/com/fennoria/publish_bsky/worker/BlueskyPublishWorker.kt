/*
 * Runs a Bluesky post as background work. startWork enqueues a one-shot request under one unique
 * name, so successive posts queue behind each other. When the worker runs, doWorkIn reads the
 * account, text, reply and quote URIs, languages, threadgate and flags from the input Data. It
 * restores the attached files from the saved draft for DRAFT_KEY, shows a sending notification and
 * progress event, and resolves the account. It then extracts facets from the text and passes
 * everything to startPost and postExecute. convertVideoOrImagesToEmbed turns already uploaded
 * blobs into the post's embed, adding aspect ratios read from the local files.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.publish_bsky.draft.BlueskyPostDraftRepository
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.PostUtil
import com.fennoria.shared_core.EventBus
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import work.socialhub.kbsky.model.app.bsky.embed.EmbedDefsAspectRatio
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImages
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesImage
import work.socialhub.kbsky.model.app.bsky.embed.EmbedUnion
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideo
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.facet.FacetUtil

internal class BlueskyPublishWorker(
    private val context: Context,
    private val params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {

    companion object {

        const val PI_REQUEST_CODE_TWEET = 0

        private const val WORK_NAME = "bluesky_post_worker"

        /**
         * With APPEND_OR_REPLACE, a new request is appended after unfinished work of the same
         * name, or replaces that chain if it failed or was cancelled, so only one post is sent at
         * a time.
         */
        fun startWork(
            context: Context,
            inputData: Data,
        ) {
            // Bluesky 向け
            val workRequest =
                OneTimeWorkRequest.Builder(BlueskyPublishWorker::class.java)
                    .setInputData(inputData)
                    .build()
            WorkManager.getInstance(context)
                .beginUniqueWork(
                    WORK_NAME, // for only-one
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest
                )
                .enqueue()
        }
    }

    private val eventBus: EventBus by inject()
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * The store is built by Koin with the analytics, event bus and flavor constants passed as
     * parameters, which are themselves injected lazily on first access.
     */
    private val eventLogDataStore: EventLogDataStore by inject {
        parametersOf(
            firebaseAnalytics,
            eventBus,
            flavorConstants
        )
    }
    /**
     * Because of lazy, progressMax is read at the first access of notificationPresenter, so the
     * value in effect at that moment is the one the presenter keeps.
     */
    private val notificationPresenter: BlueskyPublishWorkerNotificationPresenter by lazy {
        BlueskyPublishWorkerNotificationPresenter(
            context,
            PI_REQUEST_CODE_TWEET,
            progressMax,
            sharedUtilProvider
        )
    }
    private val logger = MyLogger("")

    /**
     * Holds -1 until doWorkIn copies DRAFT_KEY from the input, which also uses -1 when the key is
     * absent.
     */
    private var draftKey: Long = -1L
    private var mBlueskyException: Exception? = null
    private var progressMax: Int = 0
    var subscribedMonthlyPack = false

    /**
     * アップロード済みの動画または画像と、そのBlobからEmbedを生成して返す
     */
    private fun convertVideoOrImagesToEmbed(
        media: ArrayList<AttachedMedia>,
        mediaBlobs: List<Blob>,
    ):
        EmbedUnion {
        // The first item decides the embed type. If it is a video, only mediaBlobs[0] and media[0]
        // are used. Otherwise every blob is paired with the media entry at the same index, so
        // media needs at least as many entries as mediaBlobs. An empty media list takes the image
        // branch.
        val firstOrNull = media.getOrNull(0)
        return if (firstOrNull?.isVideo() == true) {
            val embed = EmbedVideo()
            embed.video = mediaBlobs[0]
            embed.alt = media[0].description ?: ""

            // Metadata failures are only logged, and the video embed is still returned without an
            // aspectRatio. For example, a 1920x1080 file gives EmbedDefsAspectRatio(1920, 1080).
            val metaRetriever = MediaMetadataRetriever()
            try {
                metaRetriever.setDataSource(media[0].fullPath())
                val width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                val height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                if (width != null && height != null) {
                    embed.aspectRatio = EmbedDefsAspectRatio(width, height)
                    logger.dd { "aspectRatio: width[$width], height[$height]" }
                }
            } catch (e: Exception) {
                logger.ee(e)
            } finally {
                metaRetriever.release()
            }
            embed
        } else {
            val embed = EmbedImages()
            val images = mutableListOf<EmbedImagesImage>()
            embed.images = images
            mediaBlobs.forEachIndexed { index, blob ->
                val m = media[index]
                val image = EmbedImagesImage()
                image.image = blob
                image.alt = m.description ?: ""

                val options = ImageUtil.getImageInfo(Uri.parse(m.fullPathUri()), context)
                // When the image info cannot be read, both sides fall back to 0, so the image gets
                // a 0x0 aspect ratio instead of none.
                val width = options?.outWidth ?: 0
                val height = options?.outHeight ?: 0
                image.aspectRatio = EmbedDefsAspectRatio(width, height)
                logger.dd { "aspectRatio: width[$width], height[$height]" }

                images.add(image)
            }
            embed
        }
    }

    private suspend fun doWorkIn() {
        val app = context
        // 設定情報の初期化
        sharedUtilProvider.setupApplicationConfig(app, logger)

        // プログレス表示を初期化
        notificationPresenter.mStartTime = System.currentTimeMillis()

        // 入力パラメータを取得
        val inputData = params.inputData
        // Missing string keys become empty strings, except spoiler, label, reply, quote and
        // language, which stay null.
        draftKey = inputData.getLong("DRAFT_KEY", -1L)
        val accountId = inputData.getString("ACCOUNT_ID") ?: ""
        val accountScreenName = inputData.getString("ACCOUNT_SCREEN_NAME") ?: ""
        val accountInstanceName = inputData.getString("ACCOUNT_INSTANCE_NAME") ?: ""
        val screenNameWIN = ScreenNameWIN.of(accountScreenName, accountInstanceName)
        val text = inputData.getString("TEXT") ?: ""
        val spoilerText = inputData.getString("SPOILER_TEXT")
        val sensitiveLabel = inputData.getString("SENSITIVE_LABEL")
        val inReplyToPostUri = inputData.getString("IN_REPLY_TO_POST_URI")
        val quoteUri = inputData.getString("QUOTE_URI")
        // "ja,en" becomes [ja, en]. A missing or empty value gives null rather than a list holding
        // one empty string.
        val langs = inputData.getString("LANGS")?.takeIf { it.isNotEmpty() }?.split(",")
        // A missing key looks up Everybody's own value, and an unknown value makes fromValue
        // return null, so both cases end as Everybody.
        val threadgateType = ThreadgateType.fromValue(inputData.getString("THREADGATE_TYPE") ?: ThreadgateType.Everybody.value)
            ?: ThreadgateType.Everybody
        // Only the type is taken from the input. The other two threadgate fields are always null
        // here.
        val threadgate = ThreadgateValue(threadgateType, null, null)
        val disableQuote = inputData.getBoolean("DISABLE_QUOTE", false)
        val attachedFiles = PostUtil.restoreAttachedFilesFromDraft(draftKey, BlueskyPostDraftRepository().load(), logger)
        // Kept in a field rather than a local so that code outside this method can read it.
        subscribedMonthlyPack = inputData.getBoolean("SUBSCRIBED_MONTHLY_PACK", false)

        logger.dd { "draftKey[$draftKey], accountId[$accountId], screenNameWIN[$screenNameWIN], text[${text.replace("\n", "\\n")}], filePaths[${attachedFiles.size}], inReplyToPostUri[$inReplyToPostUri], quoteUri[$quoteUri], spoilerText[$spoilerText], sensitiveLabel[$sensitiveLabel], langs[$langs], threadgate[$threadgate], disableQuote[$disableQuote], subscribedMonthlyPack[$subscribedMonthlyPack]" }

        val message = app.getString(PublicResourceR.string.publish_sending)
        notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)

        // 送信中の進捗メッセージを送信
        eventBus.sendPostProgressMessageIfPresent(draftKey, message)

        // 投稿処理
        val account = accountRepository.getAccountByScreenNameWIN(screenNameWIN, ServiceType.Bluesky)
        // Without a matching Bluesky account, the worker logs the error, shows it as a toast and
        // returns without posting.
        if (account == null) {
            val errorMessage = "指定されたアカウントがありませんでした[$screenNameWIN]"
            logger.ee(errorMessage)
            notificationPresenter.clearNotification()
            eventBus.sendPostProgressMessageIfPresent(draftKey, app.getString(PublicResourceR.string.publish_failed_to_send_tweet))
            showToast(errorMessage)
            return
        }

        // The facets come from the plain text, and the same result is passed to both startPost and
        // postExecute.
        val richTextInfo = FacetUtil.extractFacets(text)
        val responseInfo = startPost(account, richTextInfo, attachedFiles, inReplyToPostUri, langs, sensitiveLabel, quoteUri, threadgate, disableQuote)
        postExecute(draftKey, responseInfo, account, richTextInfo)
    }

}
