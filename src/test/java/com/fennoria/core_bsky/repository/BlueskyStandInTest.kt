/*
 * Runs repositories and use cases against a local BlueskyServer reached as bsky.social, with a
 * real AccountRepositoryImpl storing the accounts. Each test signs in a user to get a session and
 * saves it as alice. tearDown deletes that account and stops the server and Koin, so every test
 * must assign alice. Koin supplies the account repository, an AccountProvider proxy whose cache
 * files live in a temporary folder, and a FirebaseAnalyticsCompat.
 */
package com.fennoria.core_bsky.repository

import android.app.Application
import org.robolectric.annotation.Config
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_bsky.usecase.BsAddListMemberUseCase
import com.fennoria.core_bsky.usecase.BsDeleteListMemberUseCase
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.stubs.bluesky.BlueskyServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphCreateListRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsSavedFeedsPrefV2
import java.io.File
import java.lang.reflect.Proxy

/**
 * Against the Bluesky stand-in (bsky.social on this machine: the JVM needs its hosts file and
 * trust store, see BlueskyServer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlueskyStandInTest {

    /**
     * Holds the account cache files; JUnit removes the folder after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val logger = MyLogger("[test]")
    private val accountRepository = AccountRepositoryImpl(ApplicationProvider.getApplicationContext<Context>())
    private lateinit var alice: TPAccount

    private fun signIn(handle: String, baseUrl: String = Service.BSKY_SOCIAL.uri): TPAccount {
        val session = BlueskyFactory.instance(baseUrl).server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = handle
                password = BlueskyServer.PASSWORD
            }
        ).data
        return TPAccount.of(session.did, handle, baseUrl.removePrefix("https://").removeSuffix("/"), ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
    }

    @Before
    fun setUp() {
        // Port 443 makes the server answer at Service.BSKY_SOCIAL.uri, which signIn uses by
        // default.
        BlueskyServer.start(443)
        val accountProvider = Proxy.newProxyInstance(
            AccountProvider::class.java.classLoader, arrayOf(AccountProvider::class.java)
        ) { _, method, args ->
            check(method.name == "getAccountCacheFile")
            // The cache file name joins the account's raw id and the second argument with an
            // underscore; any other AccountProvider call fails the check.
            File(folder.root, (args[0] as AccountId).rawValue + "_" + args[1])
        } as AccountProvider
        startKoin {
            modules(module {
                single<AccountRepository> { accountRepository }
                single { accountProvider }
                single { FirebaseAnalyticsCompat() }
            })
        }
    }

    @After
    fun tearDown() {
        // alice is lateinit, so a test that never signs in fails here.
        accountRepository.deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
        stopKoin()
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndStored() {
        // A lifetime of 0 makes the access token issued at sign-in expire at once, and the longer
        // lifetime then applies to the refreshed token.
        BlueskyServer.setAccessTokenLifetime(0)
        alice = signIn(BlueskyServer.ALICE)
        BlueskyServer.setAccessTokenLifetime(3600)
        accountRepository.addNewAccount(alice)

        // The load can only read the preferences after refreshing the expired token.
        val prefs = runBlocking { BsPreferencesRepository(alice.accountIdWIN, logger).loadAsync(true) }

        // the saved feeds come back after the refresh, and the new token pair is the account's now
        val feeds = prefs.preferences.filterIsInstance<ActorDefsSavedFeedsPrefV2>().single().items
        assertEquals(listOf("timeline", "feed"), feeds.map { it.type })
        val stored = accountRepository.getAccountByAccountId(alice.accountIdWIN)!!
        // Both stored tokens differ from those issued at sign-in, so the refreshed pair was
        // written back to the account.
        assertNotEquals(alice.token, stored.token)
        assertNotEquals(alice.tokenSecret, stored.tokenSecret)
    }

    @Test
    fun profileByDidIsLoadedFromTheAccountsOwnServer() {
        // With the bsky.social server stopped, start(0) gives a second server's base URL, and
        // alice is signed in there.
        BlueskyServer.stop()
        alice = signIn(BlueskyServer.ALICE, BlueskyServer.start(0))
        accountRepository.addNewAccount(alice)

        val profile = runBlocking {
            BsGetUserDetailedByDidRepository(alice.accountIdWIN, logger, alice.accountId.rawValue).loadAsync(false)
        }

        // The profile can only load if the request goes to the account's own server, because the
        // default server is down.
        assertEquals(BlueskyServer.ALICE, profile.handle)
    }

    @Test
    fun listMembersArePagedByCursor() {
        alice = signIn(BlueskyServer.ALICE)
        accountRepository.addNewAccount(alice)
        val win = alice.accountIdWIN
        // Bob's did is looked up by his handle, acting as alice.
        val bobDid = runBlocking { BsUserDetailedRepository(win, logger, BlueskyServer.BOB).loadAsync(false) }.did
        // The list is created directly with alice's bearer token, and its uri identifies it in the
        // calls below.
        val listUri = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).graph().createList(
            GraphCreateListRequest(BearerTokenAuthProvider(alice.token), name = "friends", description = null)
        ).data.uri
        runBlocking {
            BsAddListMemberUseCase(win, logger, listUri, alice.accountId.rawValue).startAsync()
            BsAddListMemberUseCase(win, logger, listUri, bobDid).startAsync()
        }

        val repository = BsGetListRepository(win, logger)
        // A limit of 1 splits the two members over two pages, so the second page needs the first
        // page's cursor.
        val page1 = runBlocking { repository.loadAsync(listUri, 1, null) }
        val page2 = runBlocking { repository.loadAsync(listUri, 1, page1.cursor) }

        assertEquals("friends", page1.list.name)
        assertEquals(1, page1.items.size)
        assertEquals(1, page2.items.size)
        // Nothing follows the second page, so its cursor is null.
        assertNull(page2.cursor)
        // Across both pages, the members are exactly alice and bob.
        assertEquals(setOf(alice.accountId.rawValue, bobDid), (page1.items + page2.items).map { it.subject.did }.toSet())

        // a member removed by its list item record is gone from the next load
        val bobItem = (page1.items + page2.items).single { it.subject.did == bobDid }
        // Removal takes the list item record's uri, not the member's did.
        runBlocking { BsDeleteListMemberUseCase(win, logger, bobItem.uri).startAsync() }
        val after = runBlocking { repository.loadAsync(listUri, 50, null) }
        // After reloading with a larger limit, only alice remains.
        assertEquals(listOf(alice.accountId.rawValue), after.items.map { it.subject.did })
    }
}
