// Stand-in for the internal-API object of the app's twitter4j fork, reached with Twitter.getInternal().
package twitter4j

/**
 * Calls of the web client's own v1.1 API (under x.com/i/api/1.1/), with the instance's
 * authorization.
 */
class TwitterInternal internal constructor(private val twitter: Twitter) {

    fun savedSearches(): ResponseList<SavedSearch> {
        check(twitter is TwitterImpl) { "invalid twitter4j impl" }
        twitter.ensureAuthorizationEnabled()
        val res = twitter.http.get(INTERNAL_API_BASE_URL + "saved_searches/list.json", arrayOf(), twitter.auth, twitter)
        return twitter.factory.createSavedSearchList(res)
    }

    companion object {
        private const val INTERNAL_API_BASE_URL = "https://x.com/i/api/1.1/"
    }
}
