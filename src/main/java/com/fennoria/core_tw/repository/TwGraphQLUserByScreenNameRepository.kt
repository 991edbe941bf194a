/*
 * Looks up a Twitter user by screen name with the GraphQL UserByScreenName query and caches the
 * response per screen name. loadJsonFromAPI fetches through TPTwitterAPIGate and returns the raw
 * response JSON. With a LastRequestDelegate, that fetch is wrapped in its profile rate limit.
 * createObject parses stored or fetched JSON into a User. The store names a separate file for each
 * screen name under the account.
 */
package com.fennoria.core_tw.repository

import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import twitter4j.GraphqlUserParser
import twitter4j.GraphqlUserResponse
import twitter4j.JSONException
import twitter4j.TwitterException
import twitter4j.User
import twitter4j.graphql

/**
 * A user looked up by screen name through the GraphQL UserByScreenName query; the response JSON is
 * kept in the account's cache file per screen name.
 */
class TwGraphQLUserByScreenNameRepository(
    private val accountId: AccountId,
    logger: MyLogger,
    private val screenName: String,
    private val lastRequestDelegate: LastRequestDelegate? = null,
) : AbstractCacheFileRepository<User>(logger) {

    // "profile_" で始まるので自動キャッシュ削除の対象になる
    override val store = AccountCacheFileDataStore(accountId, "profile_gql_$screenName.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API[$screenName]" }
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        val fetch: suspend () -> GraphqlUserResponse = {
            TPTwitterAPIGate(logger).call("graphql.getUserByScreenName") {
                twitter.graphql.getUserByScreenName(screenName)
            }
        }
        // With a delegate, the fetch runs inside withProfileRateLimit under the name
        // "getUserByScreenName"; without one, it runs directly.
        val response = lastRequestDelegate?.withProfileRateLimit(null, "getUserByScreenName") { fetch() } ?: fetch()
        return response.json
    }

    override fun createObject(json: String): User {
        return try {
            GraphqlUserParser().parse(json, false)
        } catch (e: JSONException) {
            // A JSON parse failure is rethrown as a TwitterException that keeps the original as
            // its cause. Callers therefore see one exception type for bad JSON and for API errors.
            throw TwitterException(e.message, e)
        }
    }
}
