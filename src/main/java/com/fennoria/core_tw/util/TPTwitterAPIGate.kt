/*
 * Routes each Twitter API request through a fixed table of known method names, so unknown or
 * disabled methods are refused before the request runs and each call that returns leaves a history
 * record. The table is built once per instance as a list and then indexed by name into a map. call
 * looks the name up, runs the supplied lambda, measures its duration and result size, stores an
 * ApiCallInfo in the injected history store and logs the outcome. callNoSuspend gives blocking
 * code the same path, and getApiProperty exposes the table lookup.
 */
package com.fennoria.core_tw.util

import com.fennoria.db_api.ApiCallHistoryDataStore
import com.fennoria.db_api.ApiCallInfo
import com.fennoria.db_api.model.TwitterAPIType
import com.fennoria.db_api.model.TwitterAPIType.GraphQL
import com.fennoria.db_api.model.TwitterAPIType.V1ReadMaterial
import com.fennoria.db_api.model.TwitterAPIType.V1ReadTweet
import com.fennoria.db_api.model.TwitterAPIType.V1ReadTweets
import com.fennoria.db_api.model.TwitterAPIType.V1ReadUser
import com.fennoria.db_api.model.TwitterAPIType.V1WriteAction
import com.fennoria.db_api.model.TwitterAPIType.V1WriteTweet
import com.fennoria.db_api.model.TwitterAPIType.V2ReadTweets
import com.fennoria.db_api.model.TwitterAPIType.V2ReadUser
import com.fennoria.db_api.model.TwitterAPIType.V2WriteAction
import com.fennoria.db_api.model.TwitterAPIType.V2WriteTweet
import com.fennoria.domain.ServiceType
import com.fennoria.shared_core.TwitterAPIProperty
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.GraphqlTweetsResponse
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Trends
import twitter4j.User

/**
 * Twitter API Gate
 *
 * Twitter API を実行する際にこのクラスを経由することで履歴を取ることができる。
 */
class TPTwitterAPIGate(
    private val logger: MyLogger = MyLogger("")
) : KoinComponent {

    /**
     * Koin resolves this lazily on first access, and the only access is the record step after fn
     * has returned. This gate's logger is passed to the store's factory as a parameter.
     */
    private val apiCallHistoryDataStore: ApiCallHistoryDataStore by inject { parametersOf(logger) }

    // twitter4jメソッド定義をまとめる
    private val apiProps = listOf(
        createV1Property("v1.createBlock", true, V1WriteAction),
        createV1Property("v1.createFavorite", true, V1WriteAction),
        createV1Property("v1.createFriendship", true, V1WriteAction),
        createV1Property("v1.createSavedSearch", true, V1WriteAction),
        createV1Property("v1.createUserList", true, V1WriteAction),
        createV1Property("v1.createUserListMember", true, V1WriteAction),
        createV1Property("v1.createUserListSubscription", true, V1WriteAction),
        createV1Property("v1.destroyBlock", true, V1WriteAction),
        createV1Property("v1.destroyFavorite", true, V1WriteAction),
        createV1Property("v1.destroyFriendship", true, V1WriteAction),
        createV1Property("v1.destroySavedSearch", true, V1WriteAction),
        createV1Property("v1.destroyStatus", true, V1WriteAction),
        createV1Property("v1.destroyUserList", true, V1WriteAction),
        createV1Property("v1.destroyUserListMember", true, V1WriteAction),
        createV1Property("v1.destroyUserListSubscription", true, V1WriteAction),
        createV1Property("v1.getAvailableTrends", true, V1ReadMaterial),
        createV1Property("v1.getBlocksIDs", true, V1ReadMaterial),
        createV1Property("v1.getBlocksList", true, V1ReadMaterial),
        createV1Property("v1.getClosestTrends", true, V1ReadMaterial),
        createV1Property("v1.getDMImageAsStream", true, V1ReadMaterial),
        createV1Property("v1.getFavorites", true, V1ReadTweets),
        createV1Property("v1.getFollowersIDs", true, V1ReadUser),
        createV1Property("v1.getFollowersList", true, V1ReadUser),
        createV1Property("v1.getFriendsIDs", true, V1ReadUser),
        createV1Property("v1.getFriendsList", true, V1ReadUser),
        createV1Property("v1.getHomeTimeline", true, V1ReadTweets),
        createV1Property("v1.getMentionsTimeline", true, V1ReadTweets),
        createV1Property("v1.getPlaceTrends", true, V1ReadMaterial),
        createV1Property("v1.getRetweets", true, V1ReadTweets),
        createV1Property("v1.getRetweetsOfMe", true, V1ReadTweets),
        createV1Property("v1.getSavedSearches", false, V1ReadMaterial),
        createV1Property("v1.getUserListMembers", true, V1ReadUser),
        createV1Property("v1.getUserListMemberships", true, V1ReadMaterial),
        createV1Property("v1.getUserListStatuses", true, V1ReadTweets),
        createV1Property("v1.getUserListSubscribers", true, V1ReadUser),
        createV1Property("v1.getUserLists", true, V1ReadMaterial),
        createV1Property("v1.getUserListsOwnerships", true, V1ReadMaterial),
        createV1Property("v1.getUserTimeline", false, V1ReadTweets),
        createV1Property("v1.lookup", true, V1ReadTweets),
        createV1Property("v1.lookupUsers", true, V1ReadUser),
        createV1Property("v1.noRetweetsFriendships", true, V1ReadUser),
        createV1Property("v1.rateLimitStatus", true, V1ReadMaterial),
        createV1Property("v1.removeProfileBanner", true, V1WriteAction),
        createV1Property("v1.reportSpam", true, V1WriteAction),
        createV1Property("v1.retweetStatus", true, V1WriteAction),
        createV1Property("v1.search", false, V1ReadTweets),
        createV1Property("v1.searchUsers", true, V1ReadUser),
        createV1Property("v1.showFriendship", true, V1ReadUser),
        createV1Property("v1.showStatus", true, V1ReadTweet),
        createV1Property("v1.showUser", true, V1ReadUser),
        createV1Property("v1.showUserList", true, V1ReadMaterial),
        createV1Property("v1.unRetweetStatus", true, V1WriteAction),
        createV1Property("v1.updateFriendship", true, V1WriteAction),
        createV1Property("v1.updateProfile", true, V1WriteAction),
        createV1Property("v1.updateProfileBanner", true, V1WriteAction),
        createV1Property("v1.updateProfileImage", true, V1WriteAction),
        createV1Property("v1.updateStatus", true, V1WriteTweet),
        createV1Property("v1.updateUserList", true, V1WriteAction),
        createV1Property("v1.uploadMedia", true, V1WriteAction),
        createV1Property("v1.uploadMediaChunked", true, V1WriteAction),
        createV1Property("v1.verifyCredentials", true, V1ReadUser),
        // v2
        TwitterAPIProperty("v2.addBookmark", true, V2WriteAction, false),
        TwitterAPIProperty("v2.createTweet", true, V2WriteTweet, false),
        TwitterAPIProperty("v2.deleteBookmark", true, V2WriteAction, false),
        TwitterAPIProperty("v2.getBookmarks", true, V2ReadTweets, false),
        TwitterAPIProperty("v2.getLikedTweets", true, V2ReadTweets, true),
        TwitterAPIProperty("v2.getLikingUsers", true, V2ReadUser, false),
        TwitterAPIProperty("v2.getMe", true, V2ReadUser, false),
        TwitterAPIProperty("v2.getQuoteTweets", true, V2ReadTweets, true),
        TwitterAPIProperty("v2.getReverseChronologicalTimeline", true, V2ReadTweets, true),
        TwitterAPIProperty("v2.getTweets", true, V2ReadTweets, true),
        TwitterAPIProperty("v2.getUsersBy", true, V2ReadUser, false),
        // graphql
        TwitterAPIProperty("graphql.search", true, GraphQL, false),
        TwitterAPIProperty("graphql.getListLatestTweetsTimeline", true, GraphQL, false),
        TwitterAPIProperty("graphql.getLikes", true, GraphQL, false),
        TwitterAPIProperty("graphql.getHomeLatestTimeline", true, GraphQL, false),
        TwitterAPIProperty("graphql.getUserTimeline", true, GraphQL, false),
        TwitterAPIProperty("graphql.getUserByScreenName", true, GraphQL, false),
        TwitterAPIProperty("graphql.getBookmarks", true, GraphQL, false),
        TwitterAPIProperty("graphql.getTweetDetail", true, GraphQL, false),
        TwitterAPIProperty("graphql.getUserByRestId", true, GraphQL, false),
    )

    /**
     * Keys are the full prefixed names such as "v1.showStatus", so callers must pass the prefix
     * too. If a name appeared twice, associateBy would keep the later entry and silently drop the
     * earlier one.
     */
    private val apiPropsMap = apiProps.associateBy { it.apiMethodName }

    /**
     * Shorthand for the v1 rows, which all pass false as the fourth TwitterAPIProperty argument.
     * The v2 and GraphQL rows call the constructor directly because some of them pass true there.
     */
    private fun createV1Property(
        name: String,
        isAvailable: Boolean,
        type: TwitterAPIType
    ) = TwitterAPIProperty(name, isAvailable, type, false)

    // API を実行し、呼び出し履歴を記録する
    suspend fun <T> call(service: String, fn: suspend () -> T): T {
        // This is logged before the lookup, so a rejected service name still appears in the log,
        // but it never gets a history record.
        logger.ii("calling: at[${MyLog.callerMethodName}], api[$service]")
        // The lookup is by exact string, so a misspelled or unprefixed name fails here with
        // "Unknown api(...)" and fn is never invoked.
        val apiProperty = getApiProperty(service)
            ?: throw UnsupportedTwitterAPIException("Unknown api($service)")
        // Rows flagged false in the table (v1.getSavedSearches, v1.getUserTimeline, v1.search) are
        // refused here. The message holds only the service name, without the "Unknown api" text
        // used for missing names.
        if (apiProperty.isAvailable.not()) {
            // 未サポート
            throw UnsupportedTwitterAPIException("($service)")
        }

        // 実行してレコードに残す
        val timeStart = System.currentTimeMillis()

        // If fn throws, the exception propagates out of call unchanged, and nothing is timed,
        // recorded or logged as called.
        val value = fn()

        // Wall-clock milliseconds around fn alone, not counting the lookup or the recording. For
        // example, a start of 1000 and an end of 1350 give 350.
        val elapsedTime = System.currentTimeMillis() - timeStart
        // The branches are checked in order: list-like results give their item count and a single
        // User or Status gives 1. Any other result, including Unit or null, maps to -1, which the
        // closing log uses to omit the size. For example, a ResponseList of 20 statuses is
        // recorded with count 20.
        val valueSize = when (value) {
            is ResponseList<*> -> value.size
            is Trends -> value.trends.size
            is User -> 1
            is Status -> 1
            is GraphqlTweetsResponse -> value.tweets.size
            else -> -1
        }
        // The id is the clock reading in milliseconds taken after fn returns. apiMethodName is the
        // same prefixed key used for the lookup.
        val apiCallInfo = ApiCallInfo(
            id = System.currentTimeMillis(),
            serviceType = ServiceType.Twitter,
            apiMethodName = service,
            elapsedTime = elapsedTime,
            count = valueSize,
        )
        // The record is written before the closing log and the return, so an exception from the
        // store propagates out of call and the caller never receives the API result.
        apiCallHistoryDataStore.addRecord(apiCallInfo)

        // For example, elapsed 350 and size 20 append "elapsed[350ms], size[20]", while a size of
        // -1 drops the size segment.
        logger.ii("called: at[${MyLog.callerMethodName}], api[$service], elapsed[${elapsedTime}ms]" +
                if (valueSize != -1) {
                    ", size[$valueSize]"
                } else {
                    ""
                })

        return value
    }

    // 同期実行
    fun <T> callNoSuspend(apiMethodName: String, function: suspend () -> T): T = runBlocking { call(apiMethodName, function) }

    /**
     * Returns null for any name missing from the table, which is the same condition that makes
     * call throw "Unknown api". Callers can also read isAvailable here before calling.
     */
    fun getApiProperty(apiMethodName: String): TwitterAPIProperty? = apiPropsMap[apiMethodName]
}
