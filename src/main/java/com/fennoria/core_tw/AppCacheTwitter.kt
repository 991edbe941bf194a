package com.fennoria.core_tw

import com.fennoria.core_tw.repository.TwBlocksTweetIdsRepository
import com.fennoria.core_tw.repository.TwBlocksUserIdsRepository
import com.fennoria.core_tw.repository.TwNoRetweetsIdsRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.shared_core.AccountInstanceContainer
import twitter4j.LinkComplementaryData
import u.x_2

/**
 * Process-wide holder for the per-account repositories and the shortened-URL caches shared across
 * screens.
 */
object AppCacheTwitter {
    /**
     * The fields are var, so an entry already in sLinkComplementRetryInfoMap can be changed
     * without reinserting it.
     */
    data class RetryInfo(
        var retryCount: Int,
        var status: Status
    ) {
        enum class Status {
            RETRY,
            STOP,
        }
    }

    private val sTwNoRetweetsIdsRepositoryForAccountId = AccountInstanceContainer(5) {
        TwNoRetweetsIdsRepository(it.accountId)
    }

    private val sTwBlocksUserIdsRepositoryForAccountId = AccountInstanceContainer(5) {
        TwBlocksUserIdsRepository(it.accountId)
    }

    private val sTwBlocksTweetIdsRepositoryForAccountId = AccountInstanceContainer(5) {
        TwBlocksTweetIdsRepository(it.accountId)
    }

    // 短縮URL変換キャッシュ（key:短縮URL, value:LinkComplementaryData）
    private const val LINK_COMPLEMENTARY_CACHE_SIZE = 500

    val sLinkComplementaryDataCache =
        x_2<String, LinkComplementaryData>(LINK_COMPLEMENTARY_CACHE_SIZE)

    // 短縮URL変換再取得リスト（key:短縮URL, value:RetryInfo）
    private const val LINK_COMPLEMENT_RETRY_INFO_MAP_SIZE = 100
    val sLinkComplementRetryInfoMap = x_2<String, RetryInfo>(LINK_COMPLEMENT_RETRY_INFO_MAP_SIZE)

    fun getTwNoRetweetsIdsRepository(accountId: AccountId): TwNoRetweetsIdsRepository {
        return sTwNoRetweetsIdsRepositoryForAccountId.getForTwitter(accountId)
    }

    /**
     * Every repository in the container gets clear() and then delete().
     */
    fun clearTwNoRetweetsIdsRepository() {
        sTwNoRetweetsIdsRepositoryForAccountId.forEach { _, repository ->
            repository.clear()
            repository.delete()
        }
    }

    fun getTwBlocksUserIdsRepository(accountId: AccountId): TwBlocksUserIdsRepository {
        return sTwBlocksUserIdsRepositoryForAccountId.getForTwitter(accountId)
    }

    fun clearTwBlocksUserIdsRepository() {
        sTwBlocksUserIdsRepositoryForAccountId.forEach { _, repository ->
            repository.clear()
            repository.delete()
        }
    }

    fun getTwBlocksTweetIdsRepository(accountId: AccountId): TwBlocksTweetIdsRepository {
        return sTwBlocksTweetIdsRepositoryForAccountId.getForTwitter(accountId)
    }

    /**
     * Leaves sLinkComplementRetryInfoMap and the per-account repositories untouched.
     */
    fun clearAllCache() {
        TwitterDBCache.sStatusCache.c()
        TwitterDBCache.sUserCacheByUserId.c()
        TwitterDBCache.sUserCacheByScreenName.c()

        // 短縮URLキャッシュクリア
        sLinkComplementaryDataCache.c()
    }

    /**
     * リプライ先をたどって最大100件までツイートステータスを保存する
     */
    fun saveTweetStatuses(replyTargetStatus: twitter4j.Status) {
        // The given status is stored first, even when it has no reply target.
        TwitterDBCache.sStatusCache.f(replyTargetStatus.id, replyTargetStatus)

        @Suppress("LocalVariableName")
        var _status: twitter4j.Status?
        var inReplyToStatusId = replyTargetStatus.inReplyToStatusId
        var i = 0
        // Caps the walk up the reply chain: with a 150-tweet chain, the given status plus at most
        // 100 ancestors are stored.
        while (i < 100) {
            // チェック条件
            if (inReplyToStatusId <= 0) break

            // リプライ先ステータスが未キャッシュで、ローカルDBから取得できたらキャッシュする
            _status = TwitterDBCache.sStatusCache.d(inReplyToStatusId)
            // The walk stops at the first ancestor that cannot be obtained, so later ancestors are
            // never reached.
            if (_status == null) break
            TwitterDBCache.sStatusCache.f(_status.id, _status)
            inReplyToStatusId = _status.inReplyToStatusId
            i++
        }
    }

}
