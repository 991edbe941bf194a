package com.fennoria.pf_tw

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.stubs.twitter.TwitterServer
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * A user of the Twitter stand-in as the Twitter tests sign in: with OAuth 1.0a under the app's own
 * consumer key (the v2 API's calls are offered for it), and with OAuth 2.0 of the given scope.
 */
fun twitterStandInAccount(id: Long, name: String, oauth2Scope: String = "bookmark.read bookmark.write") = TPAccount(
    ServiceType.Twitter, AccountId(id.toString()), ScreenName(name).withTwitterInstance,
    "$id-$name", "$name-secret", GlobalContext.get().get<FlavorConstants>().twitterConsumerKey, "$name-bearer", "$name-refresh", oauth2Scope, Long.MAX_VALUE,
    null, null, null,
)

/** Fresh databases, twitter4j pointed at the started stand-in, and the account signed in as the current one. */
fun signInOnTwitterStandIn(server: TwitterServer, account: TPAccount) {
    com.fennoria.db_impl.openFreshDatabases()
    System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
    System.setProperty("twitter4j.http.localServer", server.start(0))
    GlobalContext.get().get<AccountRepository>().addNewAccount(account)
    GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(account)
}

/** The account signed out (the account list outlives the test) and the stand-in stopped. */
fun signOutOfTwitterStandIn(server: TwitterServer, account: TPAccount) {
    GlobalContext.get().get<AccountRepository>().deleteAccount(account.accountIdWIN)
    server.stop()
    System.clearProperty("twitter4j.http.localServer")
}

/** Runs the main looper while the requests run on their own threads, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(200) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
