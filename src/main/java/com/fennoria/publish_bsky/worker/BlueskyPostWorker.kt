/*
 * Posts one Bluesky post in the background from the values a caller packs into WorkManager input
 * data. The attached media are restored from the saved draft, and the post is written through a
 * chain of steps: `doWork` → `doWorkIn` → `startPost` → `postExecute`. `startPost` uploads images
 * or a video, resolves mentions to DIDs, fetches a link card, and loads the reply or quote target.
 * It then creates the post and, for non-replies, the threadgate and postgate records. The methods
 * share mutable state on the worker: `draftKey`, `progressMax` and `mBlueskyException`. Progress
 * goes out as a notification and as an `EventBus` message keyed by `draftKey`, and `postExecute`
 * reports success or failure.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.repository.LinkFacetRepository
import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.BlueskyExceptionToMessageConverter
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.draft.BlueskyPostDraftRepository
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_common.draft.DraftsDelegate
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.ComposeImageShrinker
import com.fennoria.publish_common.util.PostUtil
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import java.io.File
import java.net.URL
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import work.socialhub.kbsky.BlueskyException
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostgateResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedThreadgateResponse
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetJobStatusRequest
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoGetUploadLimitsRequest
import work.socialhub.kbsky.api.entity.app.bsky.video.VideoUploadVideoRequest
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoUploadBlobRequest
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.embed.EmbedDefsAspectRatio
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImages
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesImage
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecord
import work.socialhub.kbsky.model.app.bsky.embed.EmbedUnion
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideo
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.video.JobStatus
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.ATUriParser
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetType
import work.socialhub.kbsky.util.facet.FacetUtil
import kotlin.jvm.internal.Ref

// ポスト投稿を行うワーカー
class BlueskyPostWorker(
    internal val context: Context,
    private val params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Entry point for callers; the worker is only meant to be started through `startWork` so that
     * the unique-work rules below apply.
     */
    companion object {
        private const val WORKER_NAME = "bluesky_post_worker"

        fun startWork(
            context: Context,
            inputData: Data,
        ) {
            // A one-time request with no constraints; everything the worker needs travels in
            // `inputData` under the string keys read in `doWorkIn`.
            val workRequest =
                OneTimeWorkRequest
                    .Builder(BlueskyPostWorker::class.java)
                    .setInputData(inputData)
                    .build()
            // All posts share one unique work name with APPEND_OR_REPLACE, so a new request queues
            // behind a pending one. If the existing chain failed or was cancelled, the new request
            // starts a fresh chain instead. Because `doWork` always reports success, queued posts
            // run one after another in enqueue order.
            WorkManager
                .getInstance(context)
                .beginUniqueWork(
                    WORKER_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest,
                ).enqueue()
        }
    }

    /**
     * One logger instance is handed to the repositories, the shrinker, the retry helper and,
     * through `parametersOf`, to the injected event log store.
     */
    internal val logger = MyLogger()

    // DI
    private val accountRepository: AccountRepository by inject()
    internal val flavorConstants: FlavorConstants by inject()

    /**
     * Koin builds this store with the worker's logger as its constructor parameter.
     */
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val eventBus: EventBus by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()

    // 進捗表示
    private val notificationPresenter by lazy { BlueskyPostWorkerNotificationPresenter(this) }
    /**
     * Total used for progress bars. It stays 0 until media are uploaded: it becomes the attachment
     * count during upload and count + 1 afterwards. For example, with two images it is 2 during
     * upload and 3 after; the gate steps then show 4 and 5.
     */
    private var progressMax = 0

    /**
     * Key of the draft being sent, with -1 when absent. It also identifies the progress messages
     * and the error notification, and it is the `statusId` passed to `postExecute`.
     */
    private var draftKey: Long = -1L
    /**
     * Last exception recorded by `startPost` or `uploadMedias`. `postExecute` hands it to the
     * message converter when the response is null.
     */
    private var mBlueskyException: Exception? = null
    /**
     * Copied from input data at the start of `doWorkIn`; it is a public field, so other code can
     * read it from the worker instance.
     */
    var subscribedMonthlyPack = false

    /**
     * Any `Throwable` from the posting flow is only logged, and the result is always `success`.
     * Failures therefore surface through notifications, toasts and event logs, never through
     * WorkManager retry.
     */
    override suspend fun doWork(): Result {
        try {
            logger.dd { "start: id[$id]" }
            doWorkIn()
            logger.dd { "done" }
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return Result.success()
    }

    private suspend fun doWorkIn() {
        // Application config is set up first, because later steps read `TPConfig` values such as
        // upload image size and the daily count.
        sharedUtilProvider.setupApplicationConfig(context, logger)
        // Start time for the notification presenter, set before any notification is shown.
        notificationPresenter.mStartTime = System.currentTimeMillis()

        val inputData = params.inputData
        // Missing string keys fall back to empty strings, and optional ones stay null. For
        // example, a missing reply URI means no reply and no in-reply-to lookup.
        draftKey = inputData.getLong("DRAFT_KEY", -1L)
        val accountId = inputData.getString("ACCOUNT_ID") ?: ""
        // Built from screen name and instance name. If either key is missing, the empty string is
        // used, and the account lookup below will then normally fail.
        val screenNameWIN = ScreenNameWIN.of(
            inputData.getString("ACCOUNT_SCREEN_NAME") ?: "",
            inputData.getString("ACCOUNT_INSTANCE_NAME") ?: ""
        )
        val text = inputData.getString("TEXT") ?: ""
        val spoilerText = inputData.getString("SPOILER_TEXT")
        val sensitiveLabel = inputData.getString("SENSITIVE_LABEL")
        val inReplyToPostUri = inputData.getString("IN_REPLY_TO_POST_URI")
        val quoteUri = inputData.getString("QUOTE_URI")
        // カンマ区切りの言語リスト
        val langs = inputData.getString("LANGS")?.takeIf { it.isNotEmpty() }?.split(",")
        // An unknown or missing THREADGATE_TYPE falls back to Everybody, which skips the
        // threadgate request later. The two extra fields are always null here.
        val threadgate = ThreadgateValue(
            ThreadgateType.fromValue(inputData.getString("THREADGATE_TYPE") ?: ThreadgateType.Everybody.value)
                ?: ThreadgateType.Everybody,
            null,
            null
        )
        // Passed to `startPost` as `bypassPostGate`; when true and the post is not a reply, a
        // postgate record is written after the post.
        val disableQuote = inputData.getBoolean("DISABLE_QUOTE", false)
        // Attachments are not in the input data; they are reloaded from the stored drafts by
        // `draftKey`, so the draft must still exist when the worker runs.
        val files = PostUtil.restoreAttachedFilesFromDraft(draftKey, BlueskyPostDraftRepository().load(), logger)
        subscribedMonthlyPack = inputData.getBoolean("SUBSCRIBED_MONTHLY_PACK", false)
        logger.dd {
            "draftKey[$draftKey], accountId[$accountId], screenNameWIN[$screenNameWIN], " +
                "text[${text.replace("\n", "\\n")}], filePaths[${files.size}], " +
                "inReplyToPostUri[$inReplyToPostUri], quoteUri[$quoteUri], spoilerText[$spoilerText], " +
                "sensitiveLabel[$sensitiveLabel], langs[$langs], threadgate[$threadgate], " +
                "disableQuote[$disableQuote], subscribedMonthlyPack[$subscribedMonthlyPack]"
        }

        // -1 for both progress values is passed for this indeterminate "sending" notification.
        notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)

        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))

        val account = accountRepository.getAccountByScreenNameWIN(screenNameWIN, ServiceType.Bluesky)
        // Without a matching Bluesky account, the worker clears the notification, reports failure
        // through the event bus and toast, and returns. `postExecute` is not called, so no error
        // notification or event log is written in this case.
        if (account == null) {
            logger.ee("指定されたアカウントがありませんでした[$screenNameWIN]")
            notificationPresenter.clearNotification()
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_failed_to_send_tweet))
            showToast("指定されたアカウントがありませんでした[$screenNameWIN]")
            return
        }

        // Facets are extracted once from the raw text and reused for mentions, links, the post
        // itself and the hashtag history in `postExecute`.
        val facetList = FacetUtil.extractFacets(text)
        val response = startPost(
            account,
            facetList,
            files,
            inReplyToPostUri,
            langs,
            sensitiveLabel,
            quoteUri,
            threadgate,
            disableQuote
        )

        postExecute(draftKey, response, account, facetList)
    }

    /**
     * Returns the created post's response, or null when any step throws an `Exception`; the
     * exception is stored in `mBlueskyException` for `postExecute`. A non-`Exception` `Throwable`
     * rethrown by `uploadMedias` escapes this method entirely.
     */
    private suspend fun startPost(
        account: TPAccount,
        facetList: FacetList,
        list: ArrayList<AttachedMedia>,
        inReplyToPostUrl: String?,
        langs: List<String>?,
        sensitiveLabel: String?,
        quotePostUrl: String?,
        threadgateValue: ThreadgateValue,
        bypassPostGate: Boolean,
    ): FeedPostResponse? {
        var feedPostResponse: FeedPostResponse? = null
        logger.dd { "account [$account]" }

        // アカウントID(WIN)
        val accountIdWIN: AccountIdWIN = account.accountIdWIN
        logger.dd { "start" }
        try {
            // メディア
            val imagesAsBlobList: List<Blob> = if (list.isEmpty()) {
                emptyList()
            } else {
                // Shown before `uploadMedias` runs, when `progressMax` is still 0.
                notificationPresenter.publishProgress("Uploading...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading...")
                val uploaded = uploadMedias(list, accountIdWIN)
                // One extra step is reserved after the media uploads for the post itself.
                progressMax = uploaded.size + 1
                uploaded
            }
            logger.dd { "attachedMediaList.size[${list.size}], imagesAsBlobList?.size[${imagesAsBlobList.size}]" }

            // メンション
            val mentionsList = facetList.records.filter { it.type == FacetType.Mention }.map { it.displayText }

            // Filled by `resolveHandleToDid` with handle-to-DID entries; `richTextFacets` then
            // reads it to build the mention facets. Each mention in the text triggers one resolve
            // call, duplicates included.
            val mentionCache = LinkedHashMap<String, String>()
            for (mention in mentionsList) {
                notificationPresenter.publishProgress("Resolving mentions...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Resolving mentions...")
                // ハンドルをDIDに解決して登録する
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) {
                    it.resolveHandleToDid(mention, mentionCache)
                }
            }
            // Facets for the post record are built only after every mention has been resolved, so
            // the map must be complete at this point.
            val facets = facetList.richTextFacets(mentionCache)

            // リンクのOGP
            var linkThumbnailBlob: Blob? = null
            // A link card and an image or video embed are mutually exclusive here. When any media
            // blob exists, no link facet is built, even if the text contains links.
            val linkFacet: TPLinkFacet? = if (imagesAsBlobList.isNotEmpty()) {
                // 画像添付時はリンクカードを作らない
                logger.dd { "画像添付ありのためリンクカードは作成しない" }
                null
            } else {
                // Only the first link in the text is used for the card; for example, with two URLs
                // only the first one's metadata is fetched.
                val url = facetList.records.filter { it.type == FacetType.Link }.map { it.contentText }.firstOrNull()
                if (url == null) {
                    logger.dd { "リンクなし" }
                    null
                } else {
                    logger.dd { "link: $url" }
                    notificationPresenter.publishProgress("Resolving link info...", progressMax, progressMax)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, "Resolving link info...")
                    val repository = LinkFacetRepository(logger)
                    val facet: TPLinkFacet? = repository.getFacetByURL(url)

                    if (facet != null) {
                        logger.dd { "facet: $facet" }
                        if (facet.thumbnail != null) {
                            logger.dd { "facet: thumbnail[${facet.thumbnail}]" }
                            // Thumbnail failures yield a null blob but keep the facet, so the card
                            // is still sent without an image.
                            linkThumbnailBlob = downloadAndUploadLinkThumbnail(accountIdWIN, facet)
                        }
                    } else {
                        logger.ee("facet: 取得に失敗しました($url)")
                    }
                    facet
                }
            }

            // リプライ
            val replyToPost: FeedDefsPostView? = if (inReplyToPostUrl != null) {
                // リプライ対象の投稿をキャッシュから取得。キャッシュにない場合は API で取得
                notificationPresenter.publishProgress("Resolving in-reply-to...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Resolving in-reply-to...")
                // May return null, in which case the post is created without reply data.
                BsGetPostRepository(accountIdWIN, logger).loadFromCacheOrAPI(inReplyToPostUrl)
            } else {
                null
            }
            // The quote embed is a strong reference (URI plus CID) to the quoted post; if that
            // post cannot be loaded, the post goes out without a quote.
            val embedBlueSky: EmbedRecord? = if (quotePostUrl != null) {
                // 引用リプ対象の投稿をキャッシュから取得。キャッシュにない場合は API で取得
                notificationPresenter.publishProgress("Resolving quote...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Resolving quote...")
                val quotePost: FeedDefsPostView? =
                    BsGetPostRepository(accountIdWIN, logger).loadFromCacheOrAPI(quotePostUrl)
                if (quotePost != null) {
                    EmbedRecord().apply {
                        // A missing URI or CID throws here; the catch below records it and the
                        // post is not created.
                        record = RepoStrongRef(quotePost.uri!!, quotePost.cid!!)
                    }
                } else {
                    null
                }
            } else {
                null
            }

            // 投稿
            notificationPresenter.publishProgress("Sending...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
            // The thumbnail blob goes to createFeedPost by reference, as the post lambda captured it.
            val linkBlob = Ref.ObjectRef<Blob?>().also { it.element = linkThumbnailBlob }
            // Post creation runs through the auto-retry helper; the response is kept whole because
            // the threadgate and postgate requests need it to reference the new post.
            val response: Response<FeedPostResponse> = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) {
                it.createFeedPost(
                    this,
                    facetList,
                    facets.toMutableList(),
                    imagesAsBlobList.toMutableList(),
                    list,
                    embedBlueSky,
                    linkFacet,
                    replyToPost,
                    langs?.toMutableList() ?: mutableListOf(),
                    sensitiveLabel,
                    linkBlob,
                )
            }

            // Threadgate(返信可否)の設定
            if (inReplyToPostUrl == null && threadgateValue.type != ThreadgateType.Everybody) { // リプライの場合は設定しない
                // Threadgate is written only for top-level posts with a restriction other than
                // Everybody, as a separate request after the post exists. If it throws, the post
                // stays created but the method returns null.
                notificationPresenter.publishProgress("Sending...", progressMax + 1, progressMax + 1)
                eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
                logger.dd { "Threadgate(返信可否)の設定" }
                val threadgateResponse = postThreadgate(accountIdWIN, response, threadgateValue)
                logger.dd { "Threadgate: $threadgateResponse" }
            }

            // Postgate(引用リプの可否)の設定
            if (inReplyToPostUrl == null && bypassPostGate) { // リプライの場合は設定しない
                // Postgate likewise only applies to top-level posts, and only when quoting is
                // disabled; it reuses the post response to target the new record.
                notificationPresenter.publishProgress("Sending...", progressMax + 2, progressMax + 2)
                eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
                logger.dd { "Postgate(引用リプの可否)の設定" }
                val postgateResponse = postPostgate(accountIdWIN, response)
                logger.dd { "Postgate: $postgateResponse" }
            }

            // Reached only when every step above succeeded; any earlier exception leaves the
            // result null.
            feedPostResponse = response.data
        } catch (e: Exception) {
            logger.ee(e)
            mBlueskyException = e
            logger.ee("投稿に失敗しました。")
        }
        // With no media uploaded, `progressMax` is still 0, so the final progress update is
        // skipped.
        if (progressMax == 0) {
            return feedPostResponse
        }

        notificationPresenter.publishProgress("Sending...", progressMax, progressMax)
        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
        return feedPostResponse
    }

    /**
     * Builds the media embed from uploaded blobs matched to attachments by index. The first
     * attachment decides the type: a video there yields an `EmbedVideo` from `blobs[0]`; otherwise
     * every blob becomes an image, with `files[i]` as its source.
     */
    fun convertVideoOrImagesToEmbed(
        files: ArrayList<AttachedMedia>,
        blobs: List<Blob>,
    ): EmbedUnion {
        // A null or empty list counts as not video, taking the image branch, which then iterates
        // over `blobs`.
        return if (files.getOrNull(0)?.isVideo() == true) {
            EmbedVideo().also {
                it.video = blobs[0]

                val item = files[0]
                it.alt = item.description ?: ""

                // 縦横サイズの取得
                val r = MediaMetadataRetriever()
                try {
                    // Reads width and height from the local video file; any failure is logged and
                    // the embed is sent without an aspect ratio.
                    r.setDataSource(item.fullPath())
                    val width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                    val height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                    // Aspect ratio is set only when both dimensions parse as integers.
                    if (width != null && height != null) {
                        it.aspectRatio = EmbedDefsAspectRatio().also { ar ->
                            ar.width = width
                            ar.height = height
                            logger.dd { "aspectRatio: width[$width], height[$height]" }
                        }
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                } finally {
                    r.release()
                }
            }
        } else {
            EmbedImages().also {
                it.images = mutableListOf<EmbedImagesImage>().also { images ->
                    blobs.forEachIndexed { i, blob ->
                        val item = files[i]
                        // Alt text defaults to an empty string when the attachment has no
                        // description.
                        images.add(EmbedImagesImage().also { image ->
                            image.image = blob

                            // altがない場合は空文字でよい
                            image.alt = item.description ?: ""

                            // ImageUtilでaspect ratioを取得
                            val uri = Uri.parse(item.fullPathUri())
                            // If the image info cannot be read, both dimensions become 0 and an
                            // aspect ratio of 0×0 is still attached.
                            val (width, height) = ImageUtil.getImageInfo(uri, context).let {
                                Pair(it?.outWidth ?: 0, it?.outHeight ?: 0)
                            }
                            image.aspectRatio = EmbedDefsAspectRatio().also { ar ->
                                ar.width = width
                                ar.height = height
                                logger.dd { "aspectRatio: width[$width], height[$height]" }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome of `startPost`, where `statusId` is the draft key. A null response takes
     * the failure path; otherwise it updates counters, hashtags and the draft, then reports
     * success.
     */
    private suspend fun postExecute(
        statusId: Long,
        response: FeedPostResponse?,
        account: TPAccount,
        facetList: FacetList
    ) {
        // Failure path: user-facing text comes from the stored exception, which may be null if
        // none was recorded.
        if (response == null) {
            logger.dd { "投稿失敗 [${statusId}]" }

            // Converter to get detailed error message
            val exception = mBlueskyException
            // The converted message is used both for the error notification and for the failure
            // event log entry.
            val converted = BlueskyExceptionToMessageConverter().convert(context, exception)

            // send notification
            notificationPresenter.showErrorNotification(statusId, converted.message)

            // send progress message
            eventBus.sendPostProgressMessageIfPresent(statusId, context.getString(R.string.write_view_failed_to_send_tweet))

            showToast(R.string.write_view_failed_to_send_tweet)

            // Failure entries carry the converted message, with 0 and an empty link in the numeric
            // and URL fields; the success entry below uses 1 and the post link.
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
        // Logged after the daily submit count for today has been incremented by one for this post.
        logger.dd { "dailySubmitCount[${TPConfig.dailySubmitCount.countOfDay}]" }

        // アプリ内ハッシュタグリストを更新
        val tags = facetList.records
            .filter { it.type == FacetType.Tag }
            .map { it.contentText.removePrefix("#") }
        // Tag facets are stored without the leading '#'; for example, "#kotlin" is saved as
        // "kotlin". The repository is only touched when the text has at least one tag.
        if (tags.isNotEmpty()) {
            RecentHashtagsRepository(logger).update(tags)
        }

        // Runs only after a successful post, keyed by the same draft key used to restore the
        // attachments.
        DraftsDelegate(context, logger, BlueskyPostDraftRepository()).autoSaveDraft(statusId)

        // send notification
        val messageResId = R.string.write_view_sent_tweet
        // The success notification is shown and then cleared a few statements later, so the toast
        // and the event bus carry the lasting success message.
        notificationPresenter.showNotification(
            context.getString(messageResId),
            context.getString(messageResId),
            -1,
            -1
        )

        // send progress message
        val messageString = context.getString(messageResId)
        // Listeners get the same localized success text as the notification.
        eventBus.sendPostProgressMessageIfPresent(statusId, messageString)

        // クリア
        notificationPresenter.clearNotification()

        // send toast
        showToast(messageResId)

        // Google Analytics に送信
        val uri = ATUriParser.parse(response.uri)
        // The web link is built from the account's screen name and the record key parsed from the
        // returned AT URI.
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

    /**
     * Writes the postgate record for the new post through a helper object, wrapped in
     * `withProfile` under the labels shown.
     */
    private suspend fun postPostgate(
        win: AccountIdWIN,
        postResponse: Response<FeedPostResponse>
    ): Response<FeedPostgateResponse> {
        return LastBlueskyRequestDelegate(logger).withProfile("/b/postgate", "postgate") {
            BlueskyPostWorkerPostGateResponse(win, this, postResponse)()
        }
    }

    /**
     * Same pattern as `postPostgate`, also passing the chosen threadgate value so the record can
     * carry the reply restriction.
     */
    private suspend fun postThreadgate(
        win: AccountIdWIN,
        postResponse: Response<FeedPostResponse>,
        threadgateValue: ThreadgateValue
    ): Response<FeedThreadgateResponse> {
        return LastBlueskyRequestDelegate(logger).withProfile("/b/threadgate", "threadgate") {
            BlueskyPostWorkerThreadgateResponse(win, this, postResponse, threadgateValue)()
        }
    }

    /**
     * Runs on the main thread because both `Toast` and the event bus delivery happen there.
     */
    private suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) {
            // When `postCompleteEventCount` is at least 1, the message goes to the event bus
            // instead of a system toast.
            if (eventBus.postCompleteEventCount >= 1) {
                eventBus.sendPostCompleteEvent(message)
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Resolves the string resource and delegates to the `String` overload.
     */
    private suspend fun showToast(resId: Int) {
        showToast(context.getString(resId))
    }

    /**
     * Saves the image under filesDir/fennoria-workdir; the caller is expected to delete it.
     */
    private suspend fun downloadLinkThumbnail(url: String): AttachedMedia {
        // The timestamp names the file, for example "<millis>.jpg", and is taken before switching
        // to the IO dispatcher.
        val currentTimeMillis = System.currentTimeMillis()

        return withContext(Dispatchers.IO) {
            val workDir = File(applicationContext.filesDir, "fennoria-workdir")
            // `mkdirs` is a no-op if the directory already exists.
            workDir.mkdirs()
            val filename = "$currentTimeMillis.jpg"
            val thumbnailFile = File(workDir, filename)

            // ダウンロード
            val imageBinary = URL(url).readBytes()
            // ファイルに保存
            thumbnailFile.writeBytes(imageBinary)

            // AttachedMedia names its file relative to filesDir
            return@withContext AttachedMedia("fennoria-workdir/$filename")
        }
    }

    /**
     * Downloads the link card thumbnail to a temporary file and uploads it as a blob. It returns
     * the blob or null; every exception is logged and turned into null, so a bad thumbnail never
     * fails the post.
     */
    private suspend fun downloadAndUploadLinkThumbnail(win: AccountIdWIN, facet: TPLinkFacet): Blob? {
        val thumbnailUrl = facet.thumbnail
        if (thumbnailUrl == null) {
            logger.ee("thumbnail url is null")
            return null
        }
        // Removes the literal "&preview=1" from the thumbnail URL before downloading; other query
        // parts are kept.
        val url = thumbnailUrl.replace("&preview=1", "")
        // Tracks the downloaded file so the finally block can delete it, whether the upload
        // succeeds or fails.
        val mediaList = ArrayList<AttachedMedia>()
        return try {
            // ダウンロード
            logger.dd { "ダウンロード開始" }
            notificationPresenter.publishProgress("Downloading link thumbnail...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, "Downloading link thumbnail...")
            val media = downloadLinkThumbnail(url)
            logger.dd { "ダウンロード完了: ${media.filename}" }
            mediaList.add(media)

            // アップロード
            logger.dd { "アップロード開始" }
            notificationPresenter.publishProgress("Uploading link thumbnail...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading link thumbnail...")
            val uploadedMedia = arrayListOf<Blob>()
            // The helper appends the uploaded blob to `uploadedMedia`; the retry helper supplies
            // the client each attempt.
            Bsky4JUtil.executeWithAutoRetry(win, logger) {
                BlueskyPostWorkerDownloadAndUploadLinkThumbnail(this, media, uploadedMedia)(it)
            }
            logger.dd { "アップロード完了: ${uploadedMedia.size}" }
            // Null if the helper added nothing.
            uploadedMedia.firstOrNull()
        } catch (e: Exception) {
            logger.ee(e)
            logger.ee("画像のダウンロード・アップロードに失敗しました")
            null
        } finally {
            // Cleanup runs on every path, including exceptions; if the download itself failed, the
            // list is empty and nothing is deleted.
            for (media in mediaList) {
                media.toFile().delete()
            }
        }
    }

    /**
     * Synchronous upload of one attachment as a blob with the given client. It is meant to run
     * inside the auto-retry helper, which supplies the client.
     */
    internal fun uploadImage(media: AttachedMedia, client: BlueskyClient) : Blob {
        val file = media.toFile()
        // A missing file is reported as `BlueskyException` so it flows through the same error
        // handling and message conversion as API errors.
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw BlueskyException(Exception("投稿するファイルが見つかりませんでした"))
        }

        logger.ii("upload start[${file.absolutePath}], size[${file.length()}bytes], type[${media.type}]")

        // The whole file is read into memory and sent with its name and the attachment's type as
        // the MIME type.
        val data = client.bluesky.repo().uploadBlob(
            RepoUploadBlobRequest(
                client.authProvider,
                file.readBytes(),
                file.name,
                media.type
            )
        ).data
        logger.ii("uploaded: link[${data.blob.ref?.link ?: ""}], mimeType[${data.blob.mimeType}]")
        return data.blob
    }

    /**
     * Runs in two phases. First every non-video image is shrunk in place; then each attachment is
     * uploaded in list order. The returned blobs therefore line up index by index with
     * `attachedMedias`, as `convertVideoOrImagesToEmbed` expects.
     */
    private suspend fun uploadMedias(attachedMedias: ArrayList<AttachedMedia>, win: AccountIdWIN): List<Blob> {
        val results = mutableListOf<Blob>()
        // サイズ縮小
        val config = TPConfig(logger)
        // The configured size is capped at 2000; for example, a setting of 4096 shrinks to 2000,
        // while 1200 stays 1200.
        val shrinkSize = config.uploadImageSize.coerceAtMost(2000)
        val quality = config.uploadImageQuality
        val shrinker = ComposeImageShrinker(logger)
        logger.dd { "shrinker start" }
        attachedMedias.forEachIndexed { index, attachedMedia ->
            val isVideo = attachedMedia.isVideo()
            if (isVideo) return@forEachIndexed

            val path = attachedMedia.fullPath()
            // Overwrites the file on disk when shrinking succeeds; the original attachment is what
            // gets uploaded afterwards.
            val isSuccess = shrinker.overwriteShrunkImageIfJpegImage(
                context,
                path,
                shrinkSize,
                quality,
                1000000
            )

            // A failed shrink is only logged; the unshrunk file is still uploaded.
            if (!isSuccess) {
                logger.ee("cannot resize[$index][$path]")
            }
        }
        logger.dd { "shrinker done" }
        try {
            // Progress during upload counts attachments, so image i is shown as `index` out of
            // `attachedMedias.size`.
            progressMax = attachedMedias.size
            attachedMedias.forEachIndexed { index, attachedMedia ->
                if (attachedMedia.isVideo()) {
                    val media = uploadVideoAndWaitUntilConverted(index, attachedMedias, win, attachedMedia)
                    results.add(media)
                } else {
                    logger.ii("uploading...[${index + 1}/${attachedMedias.size}]")
                    notificationPresenter.publishProgress("Uploading... (image${index+1})", index, progressMax)
                    eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (image${index+1}/$progressMax)")
                    // Each image upload is retried independently; a final failure aborts the
                    // remaining uploads.
                    results.add(Bsky4JUtil.executeWithAutoRetry(win, logger) {
                        uploadImage(attachedMedia, it)
                    })
                }
            }
            logger.dd { "uploaded: blobs[${results.joinToString { "${it.ref?.link ?: ""}, ${it.mimeType}" }}]" }
            return results
        } catch (e: Exception) {
            logger.ee(e)
            // Recorded for the failure message, then rethrown so `startPost` abandons the post.
            // Non-`Exception` throwables below are rethrown without being recorded.
            mBlueskyException = e
            logger.ee("画像or動画の投稿に失敗しました。")
            throw e
        } catch (e: Throwable) {
            logger.ee(e)
            logger.ee("画像or動画の投稿に失敗しました。")
            throw e
        }
    }

    /**
     * Uploads the raw video file and returns the server's initial job status, whose `jobId` is
     * polled afterwards. A missing file throws as in `uploadImage`.
     */
    internal fun uploadVideo(
        media: AttachedMedia,
        client: BlueskyClient,
    ): JobStatus {
        val file = media.toFile()
        if (!file.exists()) {
            logger.ee("投稿するファイルが見つかりませんでした")
            throw BlueskyException(Exception("投稿するファイルが見つかりませんでした"))
        }
        logger.ii("upload start[${file.absolutePath}], size[${file.length()}bytes], type[${media.type}]")

        val resource = client.bluesky.video()
        val authProvider = client.authProvider
        // The full video is loaded into memory for the request body.
        val bytes = file.readBytes()
        val data = resource.uploadVideo(VideoUploadVideoRequest(authProvider, bytes, file.name)).data
        logger.ii(
            "uploaded: jobStatus jobId[${data.jobId}], did[${data.did}], " +
                "state[${data.state}], progress[${data.progress}]",
        )
        return data
    }

    /**
     * Checks upload limits, uploads the video, then polls the processing job until it completes or
     * fails. It returns the processed blob, or throws `IllegalStateException` (caught in
     * `startPost`) on refusal, failure or a missing blob.
     */
    private suspend fun uploadVideoAndWaitUntilConverted(
        i: Int,
        list: ArrayList<AttachedMedia>,
        win: AccountIdWIN,
        media: AttachedMedia,
    ): Blob {
        logger.ii("uploading...[" + (i + 1) + "/" + list.size + "]")
        notificationPresenter.publishProgress("Uploading... (video)", i, progressMax)
        eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading... (video)")

        // Limits are fetched before sending any bytes, so a refused account fails without
        // uploading.
        val uploadLimits =
            Bsky4JUtil.executeWithAutoRetry(win, logger) { client: BlueskyClient ->
                client.bluesky.video().getUploadLimits(VideoGetUploadLimitsRequest(client.authProvider)).data
            }
        logger.ii("uploadLimits: $uploadLimits")
        val canUpload = uploadLimits.canUpload
        // `canUpload == false` stops the flow through `error`, which throws
        // `IllegalStateException`.
        if (!canUpload) {
            logger.ee("動画のアップロードが制限されています: $uploadLimits")
            error("Failed to upload video (canUpload=false)")
        }

        // The upload call is retried through the helper; its returned job status seeds the first
        // progress display.
        val jobStatus = Bsky4JUtil.executeWithAutoRetry(win, logger) { client: BlueskyClient -> uploadVideo(media, client) }
        val jobId = jobStatus.jobId
        // Holds the latest status. The loop polls at most 600 times with a 500 ms delay before
        // each poll, so about 300 seconds of waiting at most.
        var jobStatusFetched = jobStatus

        // 変換完了まで待機
        for (count in 0 until 600) {
            // 進捗表示通知
            val progressMessage = StringBuilder()
            progressMessage.append(context.getString(R.string.video_upload_uploading))
            val progress = jobStatusFetched.progress
            if (progress != null) {
                progressMessage.append(" ($progress%)")
            }
            notificationPresenter.publishProgress(progressMessage.toString(), i, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, progressMessage.toString())

            // The wait comes before each poll, so even the first status check happens 500 ms after
            // the upload.
            delay(500)

            val jobStatusResponse =
                Bsky4JUtil.executeWithAutoRetry(win, logger) { client: BlueskyClient ->
                    client.bluesky.video().getJobStatus(VideoGetJobStatusRequest(client.authProvider, jobId))
                }
            // Each poll replaces the status used for the next progress message and the blob check
            // after the loop.
            jobStatusFetched = jobStatusResponse.data.jobStatus
            logger.ii(
                "jobStatus: jobId[${jobStatusFetched.jobId}], did[${jobStatusFetched.did}], " +
                    "state[${jobStatusFetched.state}], progress[${jobStatusFetched.progress}]",
            )
            logger.ii("jobStatus: $jobStatusFetched")

            // 変換完了？
            if (jobStatusFetched.state == "JOB_STATE_COMPLETED") {
                break // 新しい jobStatus のコピーを維持
            }
            // A failed job ends the wait at once with an error that includes the server's message
            // and error fields.
            if (jobStatusFetched.state == "JOB_STATE_FAILED") {
                logger.ee("動画の変換に失敗しました。")
                error(
                    "Failed to convert video (jobId=$jobId, state=${jobStatusFetched.state}, " +
                        "progress=${jobStatusFetched.progress}, message=${jobStatusFetched.message}, " +
                        "error=${jobStatusFetched.error})",
                )
            }
        }

        // Reached on completion or after all 600 polls; if no blob is present, as when processing
        // did not finish, the video step fails with the last known state.
        val blob = jobStatusFetched.blob
        if (blob == null) {
            logger.ee("動画の変換に失敗しました。")
            error(
                "Failed to convert video (jobId=$jobId, state=${jobStatusFetched.state}, " +
                    "progress=${jobStatusFetched.progress}, message=${jobStatusFetched.message}, " +
                    "error=${jobStatusFetched.error})",
            )
        }
        return blob
    }
}
