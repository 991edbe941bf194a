package com.fennoria.core

import android.content.Context
import androidx.collection.LruCache
import com.fennoria.core.repository.TwBlocksTweetIdsRepository
import com.fennoria.core.repository.TwBlocksUserIdsRepository
import com.fennoria.core.repository.TwFollowFollowerIdsRepository
import com.fennoria.core.repository.TwNoRetweetsIdsRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.LinkComplementaryData
import twitter4j.Media
import twitter4j.Status
import twitter4j.TweetComplementaryData
import twitter4j.User

/**
 * The app's in-memory caches: recently shown statuses, users and messages, the mute decision of
 * each post, the complementary data fetched for tweets and links, and one id repository (blocks,
 * no-retweets, follows) per account, created on first use and kept for the process.
 */
object AppCache : KoinComponent {
    private const val STATUS_CACHE_SIZE = 2000
    private const val USER_CACHE_SIZE = 100
    private const val DM_CACHE_SIZE = 500
    private const val MUTE_CACHE_SIZE = 5000
    private const val COMPLEMENTARY_DATA_CACHE_SIZE = 2000

    private val logger = MyLogger("AppCache")

    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    @JvmField
    val sStatusCache = LruCache<Long, Status>(STATUS_CACHE_SIZE)

    @JvmField
    val sUserCacheByScreenName = LruCache<String, User>(USER_CACHE_SIZE)

    @JvmField
    val sUserCacheByUserId = LruCache<Long, User>(USER_CACHE_SIZE)

    @JvmField
    val sDMCache = LruCache<Long, DirectMessage>(DM_CACHE_SIZE)

    /**
     * The mute decision of each post, by its id as text (the services' ids are not all numbers).
     */
    @JvmField
    val sMuteStatusIdCache = LruCache<String, MuteCheckResult>(MUTE_CACHE_SIZE)

    /**
     * Counts, poll and media fetched for a tweet, by tweet id.
     */
    @JvmField
    val sTweetComplementaryDataCache = LruCache<Long, TweetComplementaryData>(COMPLEMENTARY_DATA_CACHE_SIZE)

    /**
     * Title and image fetched for a link, by URL.
     */
    @JvmField
    val sLinkComplementaryDataCache = LruCache<String, LinkComplementaryData>(COMPLEMENTARY_DATA_CACHE_SIZE)

    /**
     * How often the complementing of a link (by URL) has been retried, and whether it goes on.
     */
    @JvmField
    val sLinkComplementRetryInfoMap = HashMap<String, RetryInfo>()

    /**
     * Tabs that the auto updater put new items into; the main screen reloads them. Callers lock on
     * the set while they change it.
     */
    @JvmField
    val sUpdatedTabIdsFromAutoUpdater = HashSet<TabId>()

    class RetryInfo(var retryCount: Int, var status: Status) {
        enum class Status {
            RETRY,
            STOP,
        }
    }

    private val sTwBlocksTweetIdsRepositories = HashMap<AccountId, TwBlocksTweetIdsRepository>()
    private val sTwBlocksUserIdsRepositories = HashMap<AccountId, TwBlocksUserIdsRepository>()
    private val sTwNoRetweetsIdsRepositories = HashMap<AccountId, TwNoRetweetsIdsRepository>()
    private val sTwFollowFollowerIdsRepositories = HashMap<AccountId, TwFollowFollowerIdsRepository>()

    @JvmStatic
    fun getTwBlocksTweetIdsRepository(accountId: AccountId): TwBlocksTweetIdsRepository = synchronized(this) {
        sTwBlocksTweetIdsRepositories.getOrPut(accountId) { TwBlocksTweetIdsRepository(accountId) }
    }

    @JvmStatic
    fun getTwBlocksUserIdsRepository(accountId: AccountId): TwBlocksUserIdsRepository = synchronized(this) {
        sTwBlocksUserIdsRepositories.getOrPut(accountId) { TwBlocksUserIdsRepository(accountId) }
    }

    @JvmStatic
    fun getTwNoRetweetsIdsRepository(accountId: AccountId): TwNoRetweetsIdsRepository = synchronized(this) {
        sTwNoRetweetsIdsRepositories.getOrPut(accountId) { TwNoRetweetsIdsRepository(accountId) }
    }

    @JvmStatic
    fun getTwFollowFollowerIdsRepository(accountId: AccountId): TwFollowFollowerIdsRepository = synchronized(this) {
        sTwFollowFollowerIdsRepositories.getOrPut(accountId) { TwFollowFollowerIdsRepository(accountId) }
    }

    /**
     * The media fetched as complementary data for the tweet, or null while none is cached.
     */
    @JvmStatic
    fun getComplementedMedias(tweetId: Long): Array<Media>? {
        return sTweetComplementaryDataCache[tweetId]?.medias?.toTypedArray()
    }

    @JvmStatic
    fun saveTweetStatuses(vararg statuses: Status) {
        statuses.forEach { sStatusCache.put(it.id, it) }
    }

    /**
     * Reads the status from the stored raw JSON and caches it; null when none is stored.
     */
    @JvmStatic
    fun loadRawJsonAndSaveToCache(context: Context, statusId: Long): Status? {
        val status = rawDataRepository.loadStatus(statusId) ?: return null
        sStatusCache.put(statusId, status)
        return status
    }

    /**
     * Empties the caches of posts, users, messages, mute decisions and complementary data, so that
     * everything shown next is read and judged again. The id repositories stay.
     */
    @JvmStatic
    fun clearAllCache() {
        sStatusCache.evictAll()
        sUserCacheByScreenName.evictAll()
        sUserCacheByUserId.evictAll()
        sDMCache.evictAll()
        sMuteStatusIdCache.evictAll()
        sTweetComplementaryDataCache.evictAll()
        sLinkComplementaryDataCache.evictAll()
        synchronized(sLinkComplementRetryInfoMap) {
            sLinkComplementRetryInfoMap.clear()
        }
    }
}
