/*
 * Provides shared Bluesky helpers: running API calls for an account with labeler setup and a
 * single token-refresh retry, normalizing instance domains into https URLs, mapping protocol
 * errors to messages, checking posts against an account's ID, and building list web URLs.
 * executeWithAutoRetry gets its client from BskyAccountProvider, and after an expired token it
 * saves the refreshed tokens through that provider before rerunning the block once.
 */
package com.fennoria.core_bsky

import android.content.Context
import com.fennoria.core_bsky.repository.BsPreferencesRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_api.ExceptionToMessageConverter
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import work.socialhub.kbsky.ATProtocolException
import work.socialhub.kbsky.BlueskyException
import work.socialhub.kbsky.api.entity.share.AuthRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.util.ATUriParser

object Bsky4JUtil: KoinComponent {

    // RawDataRepository 取得
    val rawDataRepository: RawDataRepository by inject {
        // Koin resolves this lazily on first access, passing a logger built with an empty string
        // as the injection parameter.
        parametersOf(MyLogger(""))
    }

    /**
     * API実行（エラーリトライ付き）
     *
     * ExpiredTokenだったらリフレッシュトークンでtoken更新してリトライする
     *
     * @param win WIN
     * @param logger ロガー
     * @param block 実行コンテンツ
     * @return 実行コンテンツの処理結果
     */
    @Suppress("RedundantSuspendModifier")
    suspend fun <T> executeWithAutoRetry(win: AccountIdWIN,
                                         logger: MyLogger,
                                         getLabels: Boolean = true,
                                         block: suspend (client: BlueskyClient) -> T): T {
        // A new provider is created on each call, so the client is rebuilt from the stored account
        // every time; a missing account throws BlueskyException before any request is made.
        val bsAccountProvider = BskyAccountProvider(logger)
        val blueskyClient = bsAccountProvider.getBlueskyClient(win)
            ?: throw BlueskyException("Bluesky instance is not found($win)")

        // Labeler setup is best-effort: a failure while loading preferences or gathering labelers
        // is logged, and the block still runs.
        if (getLabels) {
            // アカウントに登録されているラベラーを追加
            try {
                logger.dd { "ラベラー取得開始" }

                // preferences取得
                val preferences = withContext(Dispatchers.IO) {
                    BsPreferencesRepository(win, logger)
                        .loadAsync(false)
                        .preferences
                }
                val labelerDids = preferences.gatherLabelers()
                logger.dd { "ラベラー取得完了: ${labelerDids?.joinToString()}" }

                // The fixed DID always comes first, followed by the account's labelers; a null
                // result from gatherLabelers leaves only that fixed entry.
                val labelerDids2 = listOf("did:plc:ar7c4by46qjdydhdevvrndac;redact") + (labelerDids?: emptyList())
                blueskyClient.labelers = labelerDids2
            } catch (e: Exception) {
                logger.dd { "ラベラー取得に失敗しても処理を続行する" }
                logger.ee(e)
            }
        }

        try {
            logger.dd { "通常実行" }
            return block.invoke(blueskyClient)
        } catch (throwable: Exception) {
            logger.ww(throwable)
            // Only an ATProtocolException whose response error is exactly ExpiredToken triggers a
            // refresh; every other Exception is logged and rethrown unchanged.
            if (throwable is ATProtocolException) {
                if (throwable.response?.error == "ExpiredToken") {
                    logger.ww("ExpiredToken なので refresh する")
                    @Suppress("BlockingMethodInNonBlockingContext")
                    val refreshSessionResponse = blueskyClient
                        .bluesky
                        .server()
                        .refreshSession(
                            AuthRequest(BearerTokenAuthProvider(blueskyClient.refreshJwt))
                        )
                        .data
                    val pdsUri = refreshSessionResponse.didDoc?.asDIDDetails?.pdsEndpoint()
                    // refresh からの情報を保存
                    val updated = bsAccountProvider.updateBlueskyAccessJwt(
                        win,
                        refreshSessionResponse.accessJwt,
                        refreshSessionResponse.refreshJwt,
                    )
                    // The save result and PDS endpoint are only logged, so a failed save still
                    // lets the retry go ahead with the new tokens.
                    logger.dd { "refresh 完了: updated[$updated], pdsEndpoint[$pdsUri]" }
                    logger.dd { "再実行" }

                    // The retry uses a copy holding the refreshed tokens and runs only once; if it
                    // throws again, the exception propagates without another refresh.
                    return block.invoke(
                        blueskyClient.copy(
                            accessJwt = refreshSessionResponse.accessJwt,
                            refreshJwt = refreshSessionResponse.refreshJwt,
                        )
                    )
                }
            }
            throw throwable
        }
    }

    fun getInstance(domainName: String): String {
        // https:// が指定されていない場合は補う
        val instanceOrUrl2 = if (!domainName.startsWith("https://")) {
            "https://$domainName"
        } else {
            domainName
        }

        // 末尾に "/" が必要
        return if (instanceOrUrl2.endsWith("/")) {
            instanceOrUrl2
        } else {
            "$instanceOrUrl2/"
        }
    }

    // Bluesky のエラーをメッセージ文字列に変換
    fun convertBlueskyExceptionToMessage(context: Context?, e: Throwable?): ExceptionToMessageConverter.Result? {
        // Returns null for a null throwable or for any type other than ATProtocolException.
        if (e is ATProtocolException) {
            e as Exception
            return BlueskyExceptionToMessageConverter().convert(context, e)
        }
        return null
    }

    // 指定アカウント宛のメンションか
    fun isMentionToMe(status: FeedDefsFeedViewPost, myAccountId: AccountId): Boolean {
        // A post whose record is missing or is not a FeedPost counts as not mentioning the
        // account.
        val post = status.post.record?.asFeedPost
        return isMentionToMe(post, myAccountId)
    }

    fun isMentionToMe(
        post: FeedPost?,
        myAccountId: AccountId,
    ): Boolean {
        // Returns true at the first mention feature whose DID equals the account's raw ID; null
        // facets, null features and non-mention features are skipped.
        post?.facets?.forEach { facet ->
            facet.features?.forEach { feature ->
                val did = feature.asMention?.did
                if (did == myAccountId.rawValue) return true
            }
        }
        return false
    }

    fun isReplyToMe(post: FeedDefsPostView?, myAccountId: AccountId): Boolean {
        // A null post or author compares as not equal, giving false.
        return post?.author?.did == myAccountId.rawValue
    }

    /**
     * Builds the bsky.app list page from the DID and record key that ATUriParser reads from the AT
     * URI.
     */
    fun makeListUrl(uri: String?): String? {
        if (uri == null) return null
        val parser = ATUriParser
        val listUrl = "https://bsky.app/profile/${parser.getDid(uri)}/lists/${parser.getRKey(uri)}"
        return listUrl
    }

}
