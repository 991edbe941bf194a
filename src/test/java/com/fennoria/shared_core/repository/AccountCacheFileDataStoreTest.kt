/*
 * Tests the per-account cache file store and the abstract cache-file repository built on it. setUp
 * registers in Koin an AccountProvider created as a dynamic proxy, which maps an account id and a
 * file name to "<id>_<name>" in a temporary folder. That mapping lets the test age or inspect the
 * store's file directly. Expiry follows the file's last-modified time. Koin is started before
 * every test and stopped after it.
 */
package com.fennoria.shared_core.repository

import android.app.Application
import org.robolectric.annotation.Config
import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountCacheFileDataStoreTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // only getAccountCacheFile is used by the store
        val accountProvider = Proxy.newProxyInstance(
            AccountProvider::class.java.classLoader, arrayOf(AccountProvider::class.java)
        ) { _, method, args ->
            check(method.name == "getAccountCacheFile")
            // Example: AccountId("10") with "trends.json" gives 10_trends.json in the temporary
            // folder, which is the path the first test ages.
            File(folder.root, (args[0] as AccountId).rawValue + "_" + args[1])
        } as AccountProvider
        startKoin { modules(module { single { accountProvider } }) }
    }

    @After
    fun tearDown() {
        // Koin's global context can be started only once at a time, so it is stopped here for the
        // next setUp to call startKoin again.
        stopKoin()
    }

    @Test
    fun savedTextLoadsUntilItExpires() {
        val store = AccountCacheFileDataStore(AccountId("10"), "trends.json", 60L)
        // With no file yet, the load gives null and the store counts as expired.
        assertNull(store.loadAsString())
        assertTrue(store.isExpired)

        store.saveAsString("[1,2]")
        assertEquals("[1,2]", store.loadAsString())
        assertFalse(store.isExpired)

        // Moving the modification time two minutes back puts the file past the 60 given as the
        // lifetime above. The same content now counts as expired and loads as null.
        File(folder.root, "10_trends.json").setLastModified(System.currentTimeMillis() - 120_000L)
        assertTrue(store.isExpired)
        assertNull(store.loadAsString())

        // delete gives true only while the file exists; the second call finds nothing to remove.
        assertTrue(store.delete())
        assertFalse(store.delete())
    }

    @Test
    fun repositoryCallsTheApiOnlyWithoutACacheFileOrWhenRefreshing() = runBlocking {
        var apiCalls = 0
        // Each API call raises the counter and returns ten times its new value, so every answer
        // shows how many API calls have happened.
        val repository = object : AbstractCacheFileRepository<Int>(MyLogger("")) {
            override val store = AccountCacheFileDataStore(AccountId("10"), "count.json")
            override fun createObject(json: String): Int = json.toInt()
            override suspend fun loadJsonFromAPI(): String = (++apiCalls * 10).toString()
        }

        // The first load finds no file, calls the API (1 → "10"), caches the text and parses it.
        // The second load reads the file, so the counter stays at 1.
        assertEquals(10, repository.loadAsync(onlyRefreshCache = false))
        assertEquals(10, repository.loadAsync(onlyRefreshCache = false))
        assertEquals(1, apiCalls)

        // onlyRefreshCache = true calls the API even though a file exists: call 2 gives 20. That
        // value replaces the cached text, as loadFromFile shows.
        assertEquals(20, repository.loadAsync(onlyRefreshCache = true))
        assertEquals(20, repository.loadFromFile())
    }
}
