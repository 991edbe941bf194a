/*
 * Runs the Mastodon and Misskey account loaders against a local FediverseServer. The tests check
 * which user fields the loaders map, that a Mastodon user once fetched is served from its cache
 * file after the server stops, that an unknown Misskey user gives null, and that a cut-off cache
 * file is fetched again. setUp starts the server, builds one account per service for it, binds an
 * AccountRepository and a proxy AccountProvider in Koin, and adds the accounts. tearDown undoes
 * each of these, so every test starts with its own server and Koin context.
 */
package com.fennoria.core_fediverse.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core_fediverse.FediverseTestApplication
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = FediverseTestApplication::class)
class FediverseAccountLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val logger = MyLogger("[test]")
    /**
     * Built from the Robolectric application context when the test instance is created, which
     * happens before setUp runs.
     */
    private val accountRepository = AccountRepositoryImpl(ApplicationProvider.getApplicationContext<Context>())
    // the server's own domain (host:port) is the instance name of its users
    private lateinit var host: String
    private lateinit var alice: TPAccount
    private lateinit var aliceOnMisskey: TPAccount

    @Before
    fun setUp() {
        // Port 0 lets the server pick a free port, and dropping the scheme leaves host:port.
        host = FediverseServer.start(0).removePrefix("http://")
        // Both accounts share the screen name but have different ids, so each loader is called
        // with an account of its own service type.
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        aliceOnMisskey = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        // the cache files of the loaders and of the instance info go to a temporary folder
        val accountProvider = Proxy.newProxyInstance(
            AccountProvider::class.java.classLoader, arrayOf(AccountProvider::class.java)
        ) { _, method, args ->
            check(method.name == "getAccountCacheFile")
            // Each cache file is named from the account id and the second argument, for example
            // account 1 gives 1_ followed by that argument, under the temporary root, which the
            // rule deletes after each test.
            File(folder.root, (args[0] as AccountId).rawValue + "_" + args[1])
        } as AccountProvider
        startKoin {
            modules(module {
                // This is the same instance that setUp adds the accounts to, so the loaders can
                // find alice and aliceOnMisskey.
                single<AccountRepository> { accountRepository }
                single { accountProvider }
            })
        }
        accountRepository.addNewAccount(alice)
        accountRepository.addNewAccount(aliceOnMisskey)
    }

    @After
    fun tearDown() {
        // the account list is also cached in AccountRepositoryImpl's companion
        accountRepository.deleteAccount(alice.accountIdWIN)
        accountRepository.deleteAccount(aliceOnMisskey.accountIdWIN)
        FediverseServer.stop()
        stopKoin()
    }

    @Test
    fun mastodonUserIsLookedUpOnceThenReadFromItsCacheFile() {
        val bob = ScreenNameWIN.of("bob", host)
        // the instance (4.2.0) answers accounts/lookup
        val user = runBlocking { MastodonAccountLoader(logger).loadAccountUser(alice.accountIdWIN, bob, null) }!!
        assertEquals("bob", user.screenName)
        assertEquals("Bob :blobcat:", user.name)
        assertEquals(listOf("blobcat"), user.emojis.map { it.shortcode })
        assertEquals(user.avatarUrl, user.avatarUrlOriginal)
        assertEquals(ServiceType.Mastodon, user.serviceType)

        // With the server down, the second loader can only answer from the cache file the first
        // call wrote, so equal ids show that the cache was used.
        FediverseServer.stop()
        val cached = runBlocking { MastodonAccountLoader(logger).loadAccountUser(alice.accountIdWIN, bob, null) }!!
        assertEquals(user.id, cached.id)
    }

    @Test
    fun misskeyUserComesWithHostAndUnknownUsersGiveNull() {
        val loader = MisskeyAccountLoader(logger)
        val user = runBlocking {
            loader.loadAccountUser(aliceOnMisskey.accountIdWIN, ScreenNameWIN.of("bob", host), null)
        }!!
        assertEquals("bob", user.screenName)
        assertEquals(ServiceType.Misskey, user.serviceType)

        // An unknown screen name ends as null rather than as an exception.
        assertNull(runBlocking {
            loader.loadAccountUser(aliceOnMisskey.accountIdWIN, ScreenNameWIN.of("nobody", host), null)
        })
    }

    @Test
    fun aCacheFileCutOffWhileWritingIsFetchedAgain() {
        val bob = ScreenNameWIN.of("bob", host)
        // Both stores are written with a JSON fragment cut off after its first key, as an
        // interrupted write would leave it.
        MisskeyAccountLoader(logger).makeMisskeyAccountDataStore(bob).saveAsString("{\"id\":")
        MastodonAccountLoader(logger).makeMastodonAccountDataStore(bob).saveAsString("{\"id\":")

        // Reading the broken cache has to fall back to the server, and a user with the right name
        // shows that it did.
        val mkyUser = runBlocking { MisskeyAccountLoader(logger).loadAccountUser(aliceOnMisskey.accountIdWIN, bob, null) }!!
        assertEquals("bob", mkyUser.screenName)
        val mstUser = runBlocking { MastodonAccountLoader(logger).loadAccountUser(alice.accountIdWIN, bob, null) }!!
        assertEquals("bob", mstUser.screenName)
    }
}
