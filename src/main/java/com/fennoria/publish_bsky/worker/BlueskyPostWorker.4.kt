package com.fennoria.publish_bsky.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.core.repository.LinkFacetRepository
import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_common.model.AttachedMedia
import java.util.ArrayList
import java.util.LinkedHashMap
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.api.entity.com.atproto.identity.IdentityResolveHandleRequest
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImages
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesImage
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecord
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedPostReplyRef
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.facet.FacetList
import work.socialhub.kbsky.util.facet.FacetType

class BlueskyPostWorker(
    private val context: Context,
    @Suppress("unused") workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), Mc.a_2 {
    private val logger = MyLogger()
    private var draftKey: Long = 0L
    private var progressMax: Int = 0
    private var mBlueskyException: Exception? = null
    /**
     * Uploads media, resolves mentions, the link card, the reply and the quote, then sends the
     * post and any gates. Returns null on failure, with the cause kept in mBlueskyException.
     */
    private suspend fun startPost(
        account: TPAccount,
        facetList: FacetList,
        list: ArrayList<AttachedMedia>,
        inReplyToPostUrl: String?,
        preUploadedImageBlueskyBlobList: List<String>,
        altText: String?,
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
            val imagesAsBlobList: List<*> = if (list.isEmpty()) {
                emptyList<Any>()
            } else {
                notificationPresenter.publishProgress("Uploading...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Uploading...")
                val uploaded = uploadMedias(list, accountIdWIN)
                // With 3 images uploaded this becomes 4; the threadgate and postgate steps then
                // show 5 and 6, and the final update returns to 4.
                progressMax = uploaded.size + 1
                uploaded
            }
            logger.dd { "attachedMediaList.size[${list.size}], imagesAsBlobList?.size[${imagesAsBlobList.size}]" }

            // メンション
            val mentionsList = facetList.records.filter { it.type == FacetType.Mention }.map { it.displayText }

            // Maps each mention's display text (with "@") to its DID; a repeated mention
            // overwrites the same entry.
            val mentionCache = LinkedHashMap<String, String>()
            for (mention in mentionsList) {
                notificationPresenter.publishProgress("Resolving mentions...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Resolving mentions...")
                // ハンドルをDIDに解決して登録する
                Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { bluesky, _ ->
                    mentionCache[mention] = bluesky.identity()
                        .resolveHandle(IdentityResolveHandleRequest().also { it.handle = mention.removePrefix("@") })
                        .data.did
                }
            }
            // Built only after every mention is resolved, because mention facets need the DIDs
            // from mentionCache.
            val facets = facetList.richTextFacets(mentionCache)

            // リンクのOGP
            var linkThumbnailBlob: Blob? = null
            // The link card is skipped when images are attached because images would win the
            // single embed slot anyway.
            val linkFacet: TPLinkFacet? = if (imagesAsBlobList.isNotEmpty()) {
                // 画像添付時はリンクカードを作らない
                logger.dd { "画像添付ありのためリンクカードは作成しない" }
                null
            } else {
                // Only the first link in the text gets a card.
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
                            linkThumbnailBlob = downloadAndUploadLinkThumbnail(accountIdWIN, facet)
                        }
                    } else {
                        // A failed lookup does not stop the post; it goes out without a link card.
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
                BsGetPostRepository(accountIdWIN, logger).loadFromCacheOrAPI(inReplyToPostUrl)
            } else {
                null
            }
            val embedBlueSky: EmbedRecord? = if (quotePostUrl != null) {
                // 引用リプ対象の投稿をキャッシュから取得。キャッシュにない場合は API で取得
                notificationPresenter.publishProgress("Resolving quote...", progressMax, progressMax)
                eventBus.sendPostProgressMessageIfPresent(draftKey, "Resolving quote...")
                val quotePost: FeedDefsPostView? =
                    BsGetPostRepository(accountIdWIN, logger).loadFromCacheOrAPI(quotePostUrl)
                if (quotePost != null) {
                    EmbedRecord().apply {
                        // A post view without a uri or cid throws here, which fails the whole
                        // post.
                        record = RepoStrongRef(quotePost.uri!!, quotePost.cid!!)
                    }
                } else {
                    // A quote target that cannot be loaded leaves the post without a quote embed
                    // rather than failing.
                    null
                }
            } else {
                null
            }

            // 投稿
            notificationPresenter.publishProgress("Sending...", progressMax, progressMax)
            eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
            val response: Response<FeedPostResponse> = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { bluesky, auth ->
                bluesky.feed().post(
                    FeedPostRequest(auth).also { request ->
                        request.text = facetList.displayText()
                        request.facets = facets
                        request.reply = replyToPost?.let { post ->
                            FeedPostReplyRef().also { ref ->
                                ref.parent = RepoStrongRef(post.uri!!, post.cid!!)
                                // The root of the thread is inherited from the parent's own reply
                                // ref; when the parent is not itself a reply, the parent is also
                                // the root.
                                ref.root = (post.record as? FeedPost)?.reply?.root ?: ref.parent
                            }
                        }
                        // Only one embed is sent, with images taking priority over a quote and a
                        // quote over a link card, so a quote post with images carries no quote
                        // record.
                        request.embed = when {
                            imagesAsBlobList.isNotEmpty() -> EmbedImages().also { embed ->
                                embed.images = imagesAsBlobList.map { blob ->
                                    EmbedImagesImage().also { image ->
                                        image.image = blob as Blob
                                        // The same alt text goes on every image, or an empty
                                        // string when none is given.
                                        image.alt = altText ?: ""
                                    }
                                }
                            }
                            embedBlueSky != null -> embedBlueSky
                            linkFacet != null -> EmbedExternal().also { embed ->
                                embed.external = EmbedExternalExternal().also { external ->
                                    external.uri = linkFacet.uri
                                    external.title = linkFacet.title
                                    external.description = linkFacet.description
                                    external.thumb = linkThumbnailBlob
                                }
                            }
                            else -> null
                        }
                    }
                )
            }

            // Threadgate(返信可否)の設定
            if (inReplyToPostUrl == null && threadgateValue.type != ThreadgateType.Everybody) { // リプライの場合は設定しない
                notificationPresenter.publishProgress("Sending...", progressMax + 1, progressMax + 1)
                eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
                logger.dd { "Threadgate(返信可否)の設定" }
                val threadgateResponse = postThreadgate(accountIdWIN, response, threadgateValue)
                logger.dd { "Threadgate: $threadgateResponse" }
            }

            // Postgate(引用リプの可否)の設定
            if (inReplyToPostUrl == null && bypassPostGate) { // リプライの場合は設定しない
                notificationPresenter.publishProgress("Sending...", progressMax + 2, progressMax + 2)
                eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
                logger.dd { "Postgate(引用リプの可否)の設定" }
                val postgateResponse = postPostgate(accountIdWIN, response)
                logger.dd { "Postgate: $postgateResponse" }
            }

            feedPostResponse = response.data
        } catch (e: Exception) {
            logger.ee(e)
            mBlueskyException = e
            logger.ee("投稿に失敗しました。")
        }
        // progressMax is only set when media was uploaded, so for a text-only post the final
        // progress update is skipped.
        if (progressMax == 0) {
            return feedPostResponse
        }

        notificationPresenter.publishProgress("Sending...", progressMax, progressMax)
        eventBus.sendPostProgressMessageIfPresent(draftKey, context.getString(R.string.write_view_sending))
        return feedPostResponse
    }
}
