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
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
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
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.model.app.bsky.embed.EmbedDefsAspectRatio
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImages
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesImage
import work.socialhub.kbsky.model.app.bsky.embed.EmbedUnion
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideo
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetUtil

// ポスト投稿を行うワーカー
class BlueskyPostWorker(private val context: Context, private val params: WorkerParameters)
    : CoroutineWorker(context, params), KoinComponent {

    companion object {
        private const val WORK_NAME = "bluesky_post_worker"
        const val PI_REQUEST_CODE_TWEET = 0

        fun startWork(context: Context, inputData: Data) {
            // Unique work with APPEND_OR_REPLACE queues a new post behind any pending post under
            // the same name, so posts go out in order. If the previous work already failed or was
            // cancelled, the chain is replaced, so a failed post does not block later ones.
            val workRequest = OneTimeWorkRequest.Builder(BlueskyPostWorker::class.java).setInputData(inputData).build()
            WorkManager.getInstance(context)
                .beginUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest
                ).enqueue()
        }

    }

    private val logger = MyLogger("")
    private val eventBus by inject<EventBus>()
    private val firebaseAnalytics by inject<FirebaseAnalytics>()
    private val sharedUtilProvider by inject<SharedUtilProvider>()
    private val accountRepository by inject<AccountRepository>()
    private val flavorConstants by inject<FlavorConstants>()
    private val eventLogDataStore by inject<EventLogDataStore> {
        parametersOf(context)
    }
    private val notificationPresenter by lazy {
        BlueskyPostWorkerNotificationPresenter(context, logger)
    }

    // 投稿
    // 文字数超過などでエラーになる場合もExceptionではなくnullが返る（kbsky側で実装されたもの）
    // ※ツイートを書き換えたりID変えたりとイレギュラーなエラーに対応できず例外無視になっている可能性あり
    private suspend fun startPost(
        account: TPAccount,
        facetList: FacetList,
        files: ArrayList<AttachedMedia>,
        inReplyToPostUri: String?,
        langs: List<String>?,
        sensitiveLabel: String?,
        quoteUri: String?,
        threadgate: ThreadgateValue,
        disableQuote: Boolean,
    ): FeedPostResponse? {
        logger.dd("start")
        return try {

            // スレッドゲート値に問題があれば例外throw
            if (threadgate.error.isNotEmpty()) {
                logger.ee("threadgate error[${threadgate.error}]")
                // This is checked before any upload or API call, so an invalid threadgate means
                // nothing is uploaded and no post is created.
                throw ThreadgateRuntimeException(
                    "[${PublishBskyTabResource.string.publish_bsky_threadgate_label.strResId()}." +
                        "${PublishBskyTabResource.string.publish_bsky_error_label.strResId()}] " +
                        threadgate.getErrorMessage(context)
                )
            }

            val bsky = BlueskyApiHolder.bsky(account)

            // 動画投稿が使用可能か？
            val isVideoPostAllowed =
                account.configuration?.bskyConfiguration?.allowBskyVideoPost()
                    ?: flavorConstants.allowsBskyVideoPost()
            logger.dd("isVideoPostAllowed[$isVideoPostAllowed]")

            // blobs upload
            val maxAttachable =
                if (subscribedMonthlyPack) {
                    PublicConstants.MAX_ATTACHABLE_MEDIA_NUM_BSKY_MONTHLY_PACK
                } else {
                    PublicConstants.MAX_ATTACHABLE_MEDIA_NUM_BSKY
                }
            val maxImageSize = if (flavorConstants.allowsExtraEditingTypes()) {
                download2.com.fennoria.public_resource.PublicConstants.MAX_ALLOWED_MEDIA_SIZES_BSKY
            } else {
                download2.com.fennoria.public_resource.PublicConstants.MAX_ALLOWED_MEDIA_SIZES_BSKY_NORMAL
            }
            val resolver = object : ConvertToApiSpecifiedImageSizesResolver(context) {
                override fun getAllowedVideoDimensions(): Pair<Int, Int> {
                    return Pair(
                        first = PublicConstants.MAX_ALLOWED_VIDEO_WIDTH,
                        second = PublicConstants.MAX_ALLOWED_VIDEO_HEIGHT
                    )
                }

                override fun getAllowedOriginalImageMinSize(): Int {
                    return download2.com.fennoria.public_resource.PublicConstants.MAX_ORIGINAL_IMAGE_SIZES_BSKY
                }
            }
            val prepareFiles = PostUtil.prepareFilesForPostWithConvertToApiSpecifiedImageSizes(
                files,
                maxAttachable,
                maxImageSize,
                resolver,
                logger
            )

            // Files are uploaded one by one in list order. convertVideoOrImagesToEmbed pairs
            // blobs[i] with files[i], so this order must be kept. A video when video posting is
            // not allowed throws here, before the post call, so no post is created.
            val blobs = files.map {
                val mimeType = it.getMimeType()
                logger.ddWithElapsedTime("mimeType[$mimeType]") {
                    if (it.isVideo()) {
                        if (isVideoPostAllowed) {
                            BlobUtil.uploadVideo(bsky, it.fullPath())
                        } else {
                            throw VideoPostNotAllowedException("動画投稿が許可されていません")
                        }
                    } else {
                        BlobUtil.uploadBlob(bsky, it.fullPath())
                    }
                }.apply {
                    // MP4 再エンコード用に、生成された blob オブジェクトを AttachedMedia に保持する
                    // 対象：legacyIfAvailableBuilder 版（非ProおよびProの非ScopedStorage版）＋画像以外のファイル
                    if (!it.isImage()) {
                        // Only non-image files keep their upload result on the AttachedMedia.
                        // Images never get it.
                        it.videoBlobObject = this
                    }
                }
            }.map { it.blob }
            logger.dd("blobs[${blobs.count()}]")

            val embed = embed@{
                if (blobs.isEmpty()) {
                    return@embed null
                }
                val embedUnion = convertVideoOrImagesToEmbed(files, blobs)
                EmbedRecord().also {
                    it.embed = embedUnion
                }
            }()

            // URLへのアクセスが発生するため、ここで実行する
            val linkCard = fetchLinkCard(facetList)
            if (linkCard != null) {
                logger.dd("linkCard[$linkCard]")
            }

            // The link card is fetched before this block, so the post call itself does no extra
            // URL access.
            logger.ddWithElapsedTime("post api") {
                bsky.feed.post {
                    it.text = facetList.text
                    it.facets = facetList.facets
                    prepareFiles?.mix(it)
                    inReplyToPostUri?.apply {
                        // 返信先の親基準（スレッドのルート）URIを取得する
                        val rootPostUrl =
                            BlueskyUtil.findRootReplyToCheckBlock(bsky, this, account, logger)
                        it.reply = FeedPost.Reply(
                            root = Strong(rootPostUrl.uri, rootPostUrl.cid),
                            parent = Strong(this, rootPostUrl.cid)
                        )
                        logger.dd("reply[$it.reply]")
                    }
                    langs?.apply {
                        // ex: ["ja"] / ["ja", "en"]
                        it.langs = this
                    }
                    sensitiveLabel?.apply {
                        // ex: "porn"
                        it.labels = Labels().also { labels ->
                            labels.labels = listOf(
                                LabelsLabel("").also { l -> l.value = this }
                            )
                        }
                    }
                    // The quote needs the target's CID, which costs one getPosts call. If no CID
                    // comes back, the post is sent without the quote embed.
                    if (quoteUri != null) {
                        // 引用
                        logger.dd("quoteUri[$quoteUri]")
                        // CIDを取得するためにAPI呼び出し
                        val post = bsky.feed.getPosts {
                            it.uris = listOf(quoteUri)
                        }
                        val cid = post.posts?.get(0)?.cid
                        logger.dd("cid[$cid]")
                        if (cid != null) {
                            val quote = EmbedRecord()
                            quote.record = Strong(quoteUri, cid)
                            it.embed = quote
                        }
                    }
                    // This runs after the quote is set, so a non-null link card replaces the quote
                    // embed.
                    if (linkCard != null) {
                        // 返信・引用ツイートと同時の場合は、リンクカードは無効
                        it.embed = LinkCard.create(linkCard)
                    }
                }
            }
                .apply {
                    // ポスト作成に成功したら、スレッドゲートの設定も行う
                    if (isVideoPostAllowed) {
                        // 動画対応版（kbsky 改造版）
                        bsky.feed.threadgate {
                            it.post = this.data.uri
                            it.createdAt = DateTime()
                            when (threadgate.type) {
                                // An empty allow list means nobody may reply.
                                ThreadgateType.Nobody ->
                                    it.allow = listOf()
                                ThreadgateType.List ->
                                    it.allow = listOf(
                                        FeedThreadgate.AllowListRule(),
                                        FeedThreadgate.AllowListRule(threadgate.list)
                                    )
                                ThreadgateType.Follower ->
                                    it.allow = listOf(FeedThreadgate.AllowFollowerRule())
                                ThreadgateType.Mentioned ->
                                    it.allow = listOf(FeedThreadgate.AllowMentionRule())
                                ThreadgateType.Following ->
                                    it.allow = listOf(FeedThreadgate.AllowFollowingRule())
                                // Everybody leaves allow unset, which means no reply restriction.
                                ThreadgateType.Everybody,
                                -> {
                                    // 何もしない
                                }
                            }
                            // disableQuote takes effect only in this branch. The legacy branch
                            // ignores it.
                            if (disableQuote) {
                                it.embeddingRules = listOf(FeedThreadgate.DisabledEmbeddingRule())
                            }
                        }
                    } else {
                        // kbsky 非改造版
                        // 画像や動画を添付している場合は、nullを指定しなければ切り分け可能
                        bsky.feed.legacyThreadgate {
                            it.post = this.data.uri
                            it.createdAt = DateTime()
                            when (threadgate.type) {
                                ThreadgateType.Nobody ->
                                    it.allow = listOf()

                                ThreadgateType.List ->
                                    it.allow = listOf(
                                        FeedThreadgate.AllowListRule(),
                                        FeedThreadgate.AllowListRule(threadgate.list)
                                    )

                                ThreadgateType.Follower ->
                                    it.allow = listOf(FeedThreadgate.AllowFollowerRule())

                                ThreadgateType.Mentioned ->
                                    it.allow = listOf(FeedThreadgate.AllowMentionRule())

                                // This throws after the post has already been created, so the post
                                // stays up without a threadgate and the caller still sees an
                                // exception.
                                ThreadgateType.Following ->
                                    // 未対応
                                    throw ThreadgateRuntimeException(
                                        "[${PublishBskyTabResource.string.publish_bsky_threadgate_label.strResId()}." +
                                            "${PublishBskyTabResource.string.publish_bsky_error_label.strResId()}] " +
                                            PublishBskyTabResource.string.publish_bsky_threadgate_type_following.strResId()
                                    )

                                ThreadgateType.Everybody,
                                -> {
                                    // 何もしない
                                }
                            }
                        }
                    }
                    // スレッドゲート設定のために2回目のAPIアクセスが発生するとエラーになる場合がある、とりあえず元のレスポンスから複製して返却
                    convertToFeedPostResponse()
                }
        } catch (e: Exception) {
            logger.ee("投稿中にエラー発生", e)
            // The exception is kept in mMBlueskyException and rethrown, so the caller can retry
            // step by step as described below.
            mBlueskyException = e
            // 上位にExceptionを通知することで動画->リトライ->画像->リトライ->エラーと
            // 順次切り分け処理を行う
            throw e
        }
    }

    fun convertVideoOrImagesToEmbed(
        files: ArrayList<AttachedMedia>,
        blobs: List<Blob>,
    ): EmbedUnion {
        // Only the first file decides the embed type. If it is a video, only files[0] and blobs[0]
        // are embedded and any other blobs are left out.
        return if (files.getOrNull(0)?.isVideo() == true) {
            EmbedVideo().also {
                it.video = blobs[0]

                val item = files[0]
                it.alt = item.description ?: ""

                // 縦横サイズの取得
                try {
                    // Width and height come from the video metadata. If either is missing or not
                    // an integer, aspectRatio stays unset. Any failure is only logged, and the
                    // video embed is still returned.
                    val r = MediaMetadataRetriever()
                    r.setDataSource(item.fullPath())
                    val width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                    val height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                    if (width != null && height != null) {
                        it.aspectRatio = EmbedDefsAspectRatio().also { ar ->
                            ar.width = width
                            ar.height = height
                            logger.dd { "aspectRatio: width[$width], height[$height]" }
                        }
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                }
            }
        } else {
            EmbedImages().also {
                it.images = mutableListOf<EmbedImagesImage>().also { images ->
                    blobs.forEachIndexed { i, blob ->
                        val item = files[i]
                        images.add(EmbedImagesImage().also { image ->
                            image.image = blob

                            // altがない場合は空文字でよい
                            image.alt = item.description ?: ""

                            // ImageUtilでaspect ratioを取得
                            val uri = Uri.parse(item.fullPathUri())
                            // If the image cannot be read, both sides fall back to 0, so the embed
                            // gets a 0x0 aspect ratio instead of failing.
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
     * An exception from doWorkIn escapes doWork, and CoroutineWorker reports that as a failure.
     * Every normal return, including the missing-account case, reports success, so it is not
     * retried.
     */
    override suspend fun doWork(): Result {

        logger.dd { "start, runAttemptCount[$runAttemptCount]" }

        doWorkIn()

        logger.dd { "done" }

        return Result.success()
    }

    private suspend fun doWorkIn() {
        sharedUtilProvider.setupApplicationConfig(context, logger)
        notificationPresenter.mStartTime = System.currentTimeMillis()

        val inputData = params.inputData
        // A draft key of -1 means the input data had no DRAFT_KEY.
        draftKey = inputData.getLong("DRAFT_KEY", -1L)
        val accountId = inputData.getString("ACCOUNT_ID") ?: ""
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
        // An absent or unknown THREADGATE_TYPE falls back to Everybody.
        val threadgate = ThreadgateValue(
            ThreadgateType.fromValue(inputData.getString("THREADGATE_TYPE") ?: ThreadgateType.Everybody.value)
                ?: ThreadgateType.Everybody,
            null,
            null
        )
        val disableQuote = inputData.getBoolean("DISABLE_QUOTE", false)
        // Attachments come from the saved draft under draftKey, not from the input data.
        val files = PostUtil.restoreAttachedFilesFromDraft(draftKey, BlueskyPostDraftRepository().load(), logger)
        // This must be set before startPost, which reads it to choose the attachment limit.
        subscribedMonthlyPack = inputData.getBoolean("SUBSCRIBED_MONTHLY_PACK", false)
        logger.dd {
            "draftKey[$draftKey], accountId[$accountId], screenNameWIN[$screenNameWIN], " +
                "text[${text.replace("\n", "\\n")}], filePaths[${files.size}], " +
                "inReplyToPostUri[$inReplyToPostUri], quoteUri[$quoteUri], spoilerText[$spoilerText], " +
                "sensitiveLabel[$sensitiveLabel], langs[$langs], threadgate[$threadgate], " +
                "disableQuote[$disableQuote], subscribedMonthlyPack[$subscribedMonthlyPack]"
        }

        notificationPresenter.showNotification("Sending...", "Sending...", -1, -1)

        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))

        // If no Bluesky account matches, the user gets a toast and the work ends as a success, so
        // WorkManager will not retry it.
        val account = accountRepository.getAccountByScreenNameWIN(screenNameWIN, ServiceType.Bluesky)
        if (account == null) {
            logger.ee("指定されたアカウントがありませんでした[$screenNameWIN]")
            showToast("指定されたアカウントがありませんでした[$screenNameWIN]")
            return
        }

        // Facets are extracted from the raw text here. The post text sent is facetList.text, not
        // text.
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

        // The response can be null, so postExecute must handle a null response.
        postExecute(draftKey, response, account, facetList)
    }

    private var progressMax: Int = 0

    private var draftKey: Long = -1
    private var mBlueskyException: Exception? = null
    var subscribedMonthlyPack = false

}
