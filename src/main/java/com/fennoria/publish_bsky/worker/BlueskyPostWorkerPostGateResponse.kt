package com.fennoria.publish_bsky.worker

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.domain.AccountIdWIN
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostResponse
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostgateRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostgateResponse
import work.socialhub.kbsky.api.entity.share.Response
import work.socialhub.kbsky.model.app.bsky.feed.FeedPostgateDisableRule

class BlueskyPostWorkerPostGateResponse(
    private val accountIdWIN: AccountIdWIN,
    private val worker: BlueskyPostWorker,
    private val response: Response<FeedPostResponse>,
) {
    suspend operator fun invoke(): Response<FeedPostgateResponse> = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, worker.logger) { client ->
        // ポストゲート設定 (埋め込みを無効化するルールを指定)
        val feed = client.bluesky.feed()
        // Built inside the block, so each run of it uses the auth of the client passed to
        // that run. It needs the uri of the post just created.
        val postGateRequest = FeedPostgateRequest(client.authProvider)
        postGateRequest.post = response.data.uri
        postGateRequest.embeddingRules = listOf(FeedPostgateDisableRule())
        feed.postgate(postGateRequest)
    }
}
