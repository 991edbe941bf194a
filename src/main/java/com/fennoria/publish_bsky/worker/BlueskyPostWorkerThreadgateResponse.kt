/*
 * Creates a threadgate record for a post that was just published, limiting who may reply according
 * to the chosen ThreadgateType. The request goes through Bsky4JUtil.executeWithAutoRetry for the
 * given account. It refers to the post by the uri taken from the earlier post response.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.domain.AccountIdWIN
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedThreadgateRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedThreadgateResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.feed.FeedThreadgateFollowingRule
import work.socialhub.kbsky.model.app.bsky.feed.FeedThreadgateListRule
import work.socialhub.kbsky.model.app.bsky.feed.FeedThreadgateMentionRule

class BlueskyPostWorkerThreadgateResponse(
    private val accountIdWIN: AccountIdWIN,
    private val worker: BlueskyPostWorker,
    private val response: Response<FeedPostResponse>,
    private val threadgate: ThreadgateValue,
) {
    /**
     * Sets a threadgate on the post just created. The request is built inside the block, so each
     * run uses the auth of the client it is given.
     */
    suspend operator fun invoke(): Response<FeedThreadgateResponse> = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, worker.logger) { client ->
        // スレッドゲート設定 (ThreadgateType に応じて返信できるユーザーを制限する)
        val feedThreadGate = client.bluesky.feed()
        val threadgateRequest = FeedThreadgateRequest(client.authProvider)
        threadgateRequest.post = response.data.uri

        when (threadgate.type) {
            // Everybody leaves allow at its default, while Nobody assigns an empty list. The two
            // cases differ only in whether allow is set.
            ThreadgateType.Everybody -> {}
            ThreadgateType.Nobody -> threadgateRequest.allow = listOf()
            ThreadgateType.Mention -> threadgateRequest.allow = listOf(FeedThreadgateMentionRule())
            ThreadgateType.Following -> threadgateRequest.allow = listOf(FeedThreadgateFollowingRule())
            ThreadgateType.List -> {
                val rule = FeedThreadgateListRule()
                // List needs listUri. A null value throws NullPointerException inside the block.
                rule.list = threadgate.listUri!!
                threadgateRequest.allow = listOf(rule)
            }
        }

        // The block's value is this call's response, and executeWithAutoRetry passes it back as
        // invoke's result.
        feedThreadGate.threadgate(threadgateRequest)
    }
}
