/*
 * Holds process-wide Twitter caches in one Koin-aware singleton: per-account repositories for
 * no-retweet ids, blocked user ids and blocked tweet ids, an LRU cache of expanded short-URL data,
 * and an LRU map of retry states keyed by short URL. The getters hand out an account's repository
 * from its container, while the clear methods sweep every repository a container holds.
 * saveTweetStatuses fills TwitterDBCache.sStatusCache with a reply chain, reading from the local
 * database through rawDataRepository when a status is not cached.
 */
package com.fennoria.core_tw

import com.fennoria.core.repository.TwBlocksTweetIdsRepository
import com.fennoria.core.repository.TwBlocksUserIdsRepository
import com.fennoria.core.repository.TwNoRetweetsIdsRepository
import androidx.collection.LruCache
import com.fennoria.core_tw.listdata.loadStatus
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.shared_core.AccountInstanceContainer
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.LinkComplementaryData

object AppCacheTwitter : KoinComponent {
    private val logger = MyLogger("AppCacheTwitter")

    /**
     * Injected lazily on first access, with this object's logger passed as the Koin parameter;
     * only saveTweetStatuses reads it.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    data class RetryInfo(
        var retryCount: Int,
        var status: Status
    ) {
        enum class Status {
            RETRY,
            STOP,
        }
    }

    /**
     * Each container builds a repository from the accountId of the key it is handed.
     */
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
        LruCache<String, LinkComplementaryData>(LINK_COMPLEMENTARY_CACHE_SIZE)

    // 短縮URL変換再取得リスト（key:短縮URL, value:RetryInfo）
    private const val LINK_COMPLEMENT_RETRY_INFO_MAP_SIZE = 100
    /**
     * Both LruCaches count one per entry, so they hold at most 500 and 100 short URLs before
     * evicting the least recently used.
     */
    val sLinkComplementRetryInfoMap = LruCache<String, RetryInfo>(LINK_COMPLEMENT_RETRY_INFO_MAP_SIZE)

    fun getTwNoRetweetsIdsRepository(accountId: AccountId): TwNoRetweetsIdsRepository {
        return sTwNoRetweetsIdsRepositoryForAccountId.getForTwitter(accountId)
    }

    fun clearTwNoRetweetsIdsRepository() {
        // Calls clear and then delete on every repository in the container, in that order.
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
     * Leaves the per-account repositories and sLinkComplementRetryInfoMap untouched.
     */
    fun clearAllCache() {
        TwitterDBCache.sStatusCache.evictAll()
        TwitterDBCache.sUserCacheByUserId.evictAll()
        TwitterDBCache.sUserCacheByScreenName.evictAll()

        // 短縮URLキャッシュクリア
        sLinkComplementaryDataCache.evictAll()
    }

    /**
     * リプライ先をたどって最大100件までツイートステータスを保存する
     */
    fun saveTweetStatuses(replyTargetStatus: twitter4j.Status) {
        TwitterDBCache.sStatusCache.put(replyTargetStatus.id, replyTargetStatus)

        @Suppress("LocalVariableName")
        var _status: twitter4j.Status?
        var inReplyToStatusId = replyTargetStatus.inReplyToStatusId
        var i = 0
        // Walks at most 100 ancestors. Example: A replies to B, B replies to C, and C has no reply
        // target (id <= 0), so A, B and C are stored and the loop stops at C. A status missing
        // from both the cache and the database ends the walk early. A status found in the cache is
        // put again, which refreshes its place in the LRU order.
        while (i < 100) {
            // チェック条件
            if (inReplyToStatusId <= 0) break

            // リプライ先ステータスが未キャッシュで、ローカルDBから取得できたらキャッシュする
            _status = TwitterDBCache.sStatusCache.get(inReplyToStatusId)
                ?: rawDataRepository.loadStatus(logger, inReplyToStatusId)
            if (_status == null) break
            TwitterDBCache.sStatusCache.put(_status.id, _status)
            inReplyToStatusId = _status.inReplyToStatusId
            i++
        }
    }

}
