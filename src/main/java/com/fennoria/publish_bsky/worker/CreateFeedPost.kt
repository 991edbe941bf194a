/*
 * Builds one Bluesky post request from prepared text, facets and uploaded blobs, plus an optional
 * quote, link card, reply target, languages and sensitivity label, then sends it with feed.post.
 * The post has a single embed slot, filled in priority order: media (wrapped together with the
 * quote when both exist), then the quote alone, then a link card; plain text gets no embed.
 * Uploads must already be done by the caller, because this code only reads blobs and
 * linkBlob.element.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.core.repository.TPLinkFacet
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.shared_core.TPConfig
import kotlin.jvm.internal.Ref
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecord
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordWithMedia
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPostReplyRef
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacet
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsSelfLabel
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsSelfLabels
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef
import work.socialhub.kbsky.model.share.Blob
import work.socialhub.kbsky.util.facet.FacetList

fun BlueskyClient.createFeedPost(
    worker: BlueskyPostWorker,
    facetList: FacetList,
    facets: MutableList<RichtextFacet>,
    blobs: MutableList<Blob>,
    attachedFiles: ArrayList<AttachedMedia>,
    quoteEmbed: EmbedRecord?,
    linkFacet: TPLinkFacet?,
    inReplyToPost: FeedDefsPostView?,
    langs: MutableList<String>,
    sensitiveLabel: String?,
    linkBlob: Ref.ObjectRef<Blob?>
): Response<FeedPostResponse> {
    val feed = bluesky.feed()
    val request = FeedPostRequest(authProvider)
    // The facets are set separately and are expected to refer to positions in this same display
    // text.
    request.text = facetList.displayText()
    request.facets = facets
    if (blobs.isNotEmpty()) { // 画像か動画
        val embedImagesOrVideo = worker.convertVideoOrImagesToEmbed(attachedFiles, blobs)
        // A post carries only one embed, so media plus quote must travel together in an
        // EmbedRecordWithMedia rather than as two embeds.
        if (quoteEmbed != null) { // 引用RTあり
            val embedWithMedia = EmbedRecordWithMedia()
            embedWithMedia.record = quoteEmbed
            embedWithMedia.media = embedImagesOrVideo
            request.embed = embedWithMedia
        } else { // 引用RTなし
            request.embed = embedImagesOrVideo
        }
    } else { // メディア無し
        when {
            quoteEmbed != null -> {
                request.embed = quoteEmbed
            } // 引用RTのみ
            else -> {
                // A link card is built only when there is neither media nor a quote; a null
                // linkBlob.element gives a card without a thumbnail, and a null description
                // becomes an empty string.
                if (linkFacet != null) {
                    // リンクカード
                    val embed = EmbedExternal()
                    val external = EmbedExternalExternal()
                    external.uri = linkFacet.url
                    external.title = linkFacet.title
                    external.description = linkFacet.description ?: ""
                    external.thumb = linkBlob.element
                    embed.external = external
                    request.embed = embed
                }
            }
        }
    }

    // Example: replying to post P whose own reply points at root R gives root R and parent P,
    // while replying to a top-level P gives root P and parent P.
    if (inReplyToPost != null) {
        // 返信先投稿の中の返信参照を取得（rootを取得するために使う）
        // record?.asFeedPostがnullの場合は
        // 最上流のrootもないとみなす
        val inReplyToInReplyToRef = inReplyToPost.record?.asFeedPost?.reply
        // 返信先投稿の本体（＝parent）
        val parentUri = inReplyToPost.uri
        val parentCid = inReplyToPost.cid
        // If either the URI or the CID is missing, only an error is logged and the request goes
        // out with no reply reference, so the post is published as top-level.
        if (parentUri != null && parentCid != null) {
            val reply = FeedPostReplyRef()
            // rootがnullの場合は返信先（＝parent）がroot
            val rootUri = inReplyToInReplyToRef?.root?.uri ?: parentUri
            val rootCid = inReplyToInReplyToRef?.root?.cid ?: parentCid
            reply.root = RepoStrongRef(rootUri, rootCid)
            reply.parent = RepoStrongRef(parentUri, parentCid)
            worker.logger.dd { "reply: root[${reply.root?.uri}, ${reply.root?.cid}], parent[${reply.parent?.uri}, ${reply.parent?.cid}]" }
            request.reply = reply
        } else {
            worker.logger.ee("返信先のURIまたはCIDが取得できませんでした: uri[$parentUri], cid[$parentCid]")
        }
    }

    request.langs = langs

    // センシティブ
    val labels = mutableListOf<String>()
    sensitiveLabel?.let { labels.add(it) }
    if (labels.isNotEmpty()) {
        val selfLabels = LabelDefsSelfLabels()
        selfLabels.values = labels.map {
            LabelDefsSelfLabel().apply {
                `val` = it
            }
        }
        request.labels = selfLabels
    }

    // クライアント識別用のvia情報
    val viaString =
        if (TPConfig.useBlueskyViaAsSubs.value && worker.subscribedMonthlyPack) {
            "${worker.flavorConstants.blueskyViaName}/S"
        } else {
            worker.flavorConstants.blueskyViaName
        }
    request.via = viaString

    // post
    return feed.post(request)
}
