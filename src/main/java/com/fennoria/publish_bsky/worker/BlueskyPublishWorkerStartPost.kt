/*
 * Publishes one Bluesky post from a background WorkManager coroutine worker, running the
 * preparation steps in a fixed order before sending. Media is uploaded first, then mentions are
 * resolved to DIDs, rich-text facets are built, a link card is prepared when there are no images,
 * and the reply target and quoted post are fetched. The post is sent through
 * Bsky4JUtil.executeWithAutoRefresh, and optional threadgate and postgate records are then written
 * against the response. Each step reports progress to the notification presenter and to the event
 * bus under draftKey. The shared progressMax and mBlueskyException fields carry the progress scale
 * and any failure out of startPost.
 */
package com.fennoria.publish_bsky.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.core.repository.LinkFacetRepository
import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.repository.BsFileResolveHandleRepository
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_common.model.AttachedMedia
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecord
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetType

class BlueskyPublishWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val context = applicationContext
    /**
     * Identifies the draft in progress messages sent to the event bus. It stays 0 unless it is
     * assigned elsewhere in the class.
     */
    private var draftKey: Long = 0
    private val logger: MyLogger = MyLogger(this)

    /**
     * Holds the exception from the last failed startPost call, because that method reports failure
     * only by returning null.
     */
    private var mBlueskyException: Exception? = null

    /**
     * Upper bound for the progress notification. In startPost it changes only after a media
     * upload, to the number of uploaded blobs plus one, so text-only posts keep it at 0.
     */
    private var progressMax = 0
    /**
     * Runs every step inside one try, so an exception from upload, handle resolution, a forced
     * non-null value or the send itself is logged, stored in mBlueskyException and turned into a
     * null result. Threadgate and postgate are applied only to non-replies, and the final also
     * block runs on both success and failure.
     */
    private suspend fun startPost(
        account: TPAccount,
        text: FacetList,
        medias: ArrayList<AttachedMedia>,
        inReplyTo: String?,
        labels: List<String>?,
        embedExternalUrl: String?,
        quoted: String?,
        threadgateType: ThreadgateValue,
        postGateEmbeddingRules: Boolean,
    ): FeedPostResponse? {

        logger.dd { "[${account.loginIdAndServerName}]" }

        // アカウント情報
        val accountIdWIN = account.accountIdWIN
        logger.dd { "start" }

        return try {
            // 1) メディア投稿作業
            // (1.1) メディア画像ファイルアップロード(bluesky) -> blob
            val blobs = if (medias.isNotEmpty()) {
                getNotificationPresenter().publishProgress("Uploading...", progressMax, progressMax)
                getEventBus().sendPostProgressMessageIfPresent(draftKey, "Uploading...")
                val uploaded = uploadMedias(medias, accountIdWIN)
                // With two uploaded images, progressMax becomes 3, so the later threadgate and
                // postgate steps report 4 and 5.
                progressMax = uploaded.size + 1
                uploaded
            } else {
                emptyList()
            }

            logger.dd { "medias: original[${medias.size}] uploaded[${blobs.size}]" }

            // (2) メンション解決
            // (2.1) テキストからメンションを取り出す
            val rootLinkOrTag = text.records.filter { it.type == FacetType.Mention }
            val tagLinkOrTagString = rootLinkOrTag.map { it.displayText }
            val mentions = mutableMapOf<String, String>()
            // Each occurrence is resolved separately, so a handle mentioned twice is looked up
            // twice and the map keeps one entry for it.
            tagLinkOrTagString.forEach { handle ->
                // (2.2) handle解決
                getNotificationPresenter().publishProgress(
                    "Resolving mentions...",
                    progressMax,
                    progressMax
                )
                getEventBus().sendPostProgressMessageIfPresent(draftKey, "Resolving mentions...")
                val file = BsFileResolveHandleRepository(accountIdWIN, handle, logger)
                val resolved = file.loadAsync(false)
                logger.dd { "(handle,resolved)=($handle,$resolved)" }
                // A handle that resolves without a DID throws IllegalStateException here, which
                // aborts the whole post through the catch below.
                val did = checkNotNull(resolved.did)
                mentions[handle] = did
            }

            // (3) facets 作成
            val facetList = text.richTextFacets(mentions).toMutableList()
            logger.dd { "facets: [${facetList.size}] # $facetList" }

            // (3.2) 不要なfacetを除外する
            val sizeOld = facetList.size
            // Facets without features carry nothing to render, so they are dropped. The size
            // comparison below only decides whether to log the change.
            facetList.removeIf { facet ->
                facet.features.isNullOrEmpty()
            }
            if (sizeOld != facetList.size) {
                logger.dd { "facets: {$sizeOld->${facetList.size}] # $facetList" }
                logger.dd { "facets: [${facetList.size}] # $facetList" }
            }

            // カード画像(画像添付がない場合のみ、先頭のリンクから作成する)
            var thumbnail: Blob? = null
            val facetTPLink: TPLinkFacet?
            if (blobs.isEmpty()) {
                // Only the first link record in the text is used for the card, taken by its
                // contentText.
                val embedLinkUrl = text.records.filter {
                    it.type == FacetType.Link
                }.map {
                    it.contentText
                }.firstOrNull() // [0]

                if (embedLinkUrl != null) {
                    logger.dd { "embedLinkUrl=\"$embedLinkUrl\"" }
                    getNotificationPresenter().publishProgress(
                        "Resolving link info...",
                        progressMax,
                        progressMax
                    )
                    getEventBus().sendPostProgressMessageIfPresent(draftKey, "Resolving link info...")
                    val linkFacetRepository = LinkFacetRepository(logger)
                    val linkFacet = linkFacetRepository.getFacetByURL(embedLinkUrl)
                    // A failed lookup is only logged. facetTPLink is then set to the null result,
                    // and posting continues without a card.
                    if (linkFacet == null) {
                        logger.ee("facet: 取得に失敗しました($embedLinkUrl)")
                    } else {
                        logger.dd { "embed facet=$linkFacet" }

                        // thumbnailがあればダウンロードしてアップロードする
                        if (linkFacet.thumbnail != null) {
                            logger.dd { "thumbダウンロードとアップロード thumb=[${linkFacet.thumbnail}]" }
                            // thumbnail stays null when the link facet has no thumbnail.
                            thumbnail = downloadAndUploadLinkThumbnail(accountIdWIN, linkFacet)
                        }
                    }
                    facetTPLink = linkFacet
                } else {
                    logger.dd { "リンクなし" }
                    facetTPLink = null
                }
            } else {
                logger.dd { "thumbダウンロードとアップロード" +
                        " :画像モードだから, 不要" }
                facetTPLink = null
            }

            // 返信先の解決
            val inReplyToTo: FeedDefsPostView?
            if (inReplyTo != null) {
                getNotificationPresenter().publishProgress("Resolving in-reply-to...", progressMax, progressMax)
                getEventBus().sendPostProgressMessageIfPresent(draftKey, "Resolving in-reply-to...")
                // The lookup result may be null, and that null is passed on to startPostStatus as
                // it is.
                inReplyToTo = BsGetPostRepository(accountIdWIN, logger).loadFromCacheOrAPI(inReplyTo)
            } else {
                inReplyToTo = null
            }

            // 引用元の解決
            val quotedPost: EmbedRecord?
            if (quoted != null) {
                getNotificationPresenter().publishProgress("Resolving quote...", progressMax, progressMax)
                getEventBus().sendPostProgressMessageIfPresent(draftKey, "Resolving quote...")
                val quotedFromBs = BsGetPostRepository(accountIdWIN, logger).loadFromCacheOrAPI(quoted)
                // When the quoted post cannot be loaded, the post is sent without a quote embed.
                // When it loads, its uri and cid build a strong reference, and a missing one
                // throws into the catch.
                if (quotedFromBs != null) {
                    quotedPost = EmbedRecord()
                    quotedPost.record = RepoStrongRef(quotedFromBs.uri!!, quotedFromBs.cid!!)
                } else {
                    quotedPost = null
                }
            } else {
                quotedPost = null
            }

            // 投稿
            getNotificationPresenter().publishProgress("Sending...", progressMax, progressMax)
            // run scopes this text so that it shadows the FacetList parameter only inside the
            // block. The text passed to startPostStatus below is still the FacetList.
            run {
                val text = context.getString(R.string.publish_sending)
                getEventBus().sendPostProgressMessageIfPresent(draftKey, text)
            }
            val response = Bsky4JUtil.executeWithAutoRefresh(accountIdWIN, logger) {
                // this is the receiver supplied by executeWithAutoRefresh. All prepared values,
                // including the possibly null reply target, quote and card, are passed in this one
                // call.
                startPostStatus(
                    text,
                    facetList,
                    blobs,
                    this,
                    medias,
                    quotedPost,
                    facetTPLink,
                    inReplyToTo,
                    labels,
                    embedExternalUrl,
                    thumbnail
                )
            }

            // Threadgate呼び出し(返信以外で、全員に許可する設定ではない場合)
            if (inReplyTo == null && threadgateType.type != ThreadgateType.Everybody) {
                // Reached only for non-replies whose setting is not Everybody. Progress is shown
                // one step beyond progressMax.
                getNotificationPresenter().publishProgress("Sending...", progressMax + 1, progressMax + 1)
                run {
                    val text = context.getString(R.string.publish_sending)
                    getEventBus().sendPostProgressMessageIfPresent(draftKey, text)
                }
                logger.dd { "threadgate..." }
                // The threadgate is written against the post in response, so it must come after
                // the send.
                val res = postThreadgate(accountIdWIN, response, threadgateType)
                logger.dd { "threadgate: res=$res" }
            }

            // Postgate呼び出し(返信以外で、埋め込みルールがある場合)
            if (inReplyTo == null && postGateEmbeddingRules) {
                // Reached only for non-replies with postGateEmbeddingRules set. Progress goes two
                // steps beyond progressMax.
                getNotificationPresenter().publishProgress("Sending...", progressMax + 2, progressMax + 2)
                run {
                    val text = context.getString(R.string.publish_sending)
                    getEventBus().sendPostProgressMessageIfPresent(draftKey, text)
                }
                logger.dd { "post-gate..." }
                val res2 = postPostgate(accountIdWIN, response)
                logger.dd { "post-gate: res2=$res2" }
            }

            // レスポンスの返却
            response.data
        } catch (bluesky: Exception) {
            // Every exception type is caught here, so callers must check mBlueskyException to
            // learn why null was returned.
            logger.ee(bluesky)
            mBlueskyException = bluesky
            logger.ee("投稿に失敗しました。")
            null
        }.also {
            // Runs after success or failure. It shows the final step only when progressMax was
            // raised by a media upload.
            if (progressMax != 0) {
                getNotificationPresenter().publishProgress("Sending...", progressMax, progressMax)
                run {
                    val text = context.getString(R.string.publish_sending)
                    getEventBus().sendPostProgressMessageIfPresent(draftKey, text)
                }
            }
        }
    }

}
