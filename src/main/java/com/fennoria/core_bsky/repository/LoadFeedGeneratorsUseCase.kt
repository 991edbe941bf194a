/*
 * Loads the tab account's feed generators through BsFileFeedGeneratorsRepository and returns them
 * with pinned feeds first, then saved feeds that are not pinned. A listener on the repository runs
 * the caller's hook, waits 300 ms and records that an API request happened. Preferences are read
 * separately only when no request was made.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_bsky.BsFeed
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView

/**
 * BlueSky のフィード生成処理オブジェクトの読み込み UseCase
 */
class LoadFeedGeneratorsUseCase(
    private val tabAccountIdWIN: AccountIdWIN,
    val logger: MyLogger,
) {

    /**
     * 指定のアカウントの feed generators を読み込み、pinned → saved の順に並べて返す
     *
     * @return pinned と saved の feed generators
     */
    suspend fun loadFeedGenerators(
        refresh: Boolean,
        onBeforeAPICall: suspend () -> Unit,
    ): MutableList<BsFeed> {
        logger.dd { "start" }

        val repository = BsFileFeedGeneratorsRepository(tabAccountIdWIN, logger)
        var apiRequested = false
        // The repository calls this listener before its API request, and the apiRequested flag it
        // sets is read after loadAsync returns.
        repository.setBeforeAPICallListener {
            onBeforeAPICall()

            logger.dd { "delay start" }
            delay(300)
            logger.dd { "delay done" }

            apiRequested = true
        }
        val feedGenerators = repository.loadAsync(refresh).feeds

        // API 呼び出しが行われなかった場合のみ preferences を読み込む
        if (!apiRequested) {
            repository.loadPreferences(refresh)
        }
        val savedFeedNames = repository.savedFeedNames
        val pinnedFeedNames = repository.pinnedFeedNames
        logger.dd { "pinned[${pinnedFeedNames?.size}], saved[${savedFeedNames?.size}]" }

        val resultAll = mutableListOf<BsFeed>()

        // Names are matched by URI, so a name with no loaded generator is skipped.
        val feedGeneratorsMap = feedGenerators.associateBy { it.uri }

        // pinned
        pinnedFeedNames?.forEach { pinnedFeedUrl ->
            val feedGenerator = feedGeneratorsMap[pinnedFeedUrl]
            if (feedGenerator != null) {
                resultAll.add(BsFeed(feedGenerator.cid!!, feedGenerator, BsFeed.Type.Pinned))
            }
        }

        // saved
        val savedOnlyFeeds = savedFeedNames?.filter { (pinnedFeedNames ?: emptyList()).contains(it).not() }
        // Saved names that are also pinned are dropped so each feed appears once; for example,
        // pinned [a] and saved [a, b] give Pinned a, then Saved b.
        savedOnlyFeeds?.forEach { savedFeedUrl ->
            val feedGenerator = feedGeneratorsMap[savedFeedUrl]
            if (feedGenerator != null) {
                resultAll.add(BsFeed(feedGenerator.cid!!, feedGenerator, BsFeed.Type.Saved))
            }
        }

        // This list is empty when both name lists are null or no name matches.
        return resultAll
    }
}
