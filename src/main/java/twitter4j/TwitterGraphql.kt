package twitter4j

/**
 * The web GraphQL endpoints the app reads timelines and users from (TwitterGraphqlImpl sends
 * them). Timelines are paged by the cursor of the Paging or Query given.
 */
interface TwitterGraphql {
    fun getBookmarks(paging: Paging): GraphqlTweetsResponse

    fun getHomeLatestTimeline(paging: Paging): GraphqlTweetsResponse

    fun getLikes(userId: Long, paging: Paging): GraphqlTweetsResponse

    fun getListLatestTweetsTimeline(listId: Long, paging: Paging): GraphqlTweetsResponse

    fun getTweetDetail(tweetId: Long, cursor: String?): GraphqlTweetsResponse

    fun getUserByRestId(userId: Long): GraphqlUserResponse

    fun getUserByScreenName(screenName: String): GraphqlUserResponse

    fun getUserTimeline(userId: Long, paging: Paging): GraphqlTweetsResponse

    fun search(fixedQuery: Query): GraphqlTweetsResponse
}

/**
 * The GraphQL endpoints, sent with this instance's HTTP client and authorization.
 */
val Twitter.graphql: TwitterGraphql
    get() = TwitterGraphqlImpl(this)
