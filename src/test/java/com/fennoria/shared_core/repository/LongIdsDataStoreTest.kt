/*
 * Tests that LongIdsDataStore writes its set of long ids to a per-account cache file and reads it
 * back. As in the other cache tests, a proxied AccountProvider registered in Koin places the file
 * at "<id>_<name>" in a temporary folder. The test can therefore age the file or check that it
 * exists. A load returns false and deletes the file when the file is too old or the forced flag is
 * set.
 */
package com.fennoria.shared_core.repository

import android.app.Application
import org.robolectric.annotation.Config
import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class LongIdsDataStoreTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every test uses account "10", so files are named "10_<name>".
     */
    private val accountId = AccountId("10")

    @Before
    fun setUp() {
        // only getAccountCacheFile is used by the store
        val accountProvider = Proxy.newProxyInstance(
            AccountProvider::class.java.classLoader, arrayOf(AccountProvider::class.java)
        ) { _, method, args ->
            check(method.name == "getAccountCacheFile")
            File(folder.root, (args[0] as AccountId).rawValue + "_" + args[1])
        } as AccountProvider
        startKoin { modules(module { single { accountProvider } }) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun savedIdsLoadBackIntoAnotherStore() {
        val store = LongIdsDataStore("blocks_ids.dat")
        store.add(3)
        // 5_000_000_000 is above Int.MAX_VALUE, so the round trip shows that ids are stored as
        // full 64-bit values.
        store.add(5_000_000_000L)
        assertTrue(store.saveToLocalCacheFile(accountId))

        // A second store with the same file name shares nothing in memory; only the file carries
        // the ids across.
        val loaded = LongIdsDataStore("blocks_ids.dat")
        assertTrue(loaded.loadFromLocalCacheFile(accountId, false))
        // The comparison is made as sets, so the order in which the store returns its ids is not
        // checked.
        assertEquals(setOf(3L, 5_000_000_000L), loaded.toLongArray().toSet())
    }

    @Test
    fun anExpiredOrForcedCacheFileIsDeletedInsteadOfLoaded() {
        val store = LongIdsDataStore("follows.dat")
        store.add(1)
        store.saveToLocalCacheFile(accountId)
        val file = File(folder.root, "10_follows.dat")
        // The file is aged three days. With the default maximum age the load below refuses it,
        // which means that default is shorter than three days.
        file.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)

        assertFalse(store.loadFromLocalCacheFile(accountId, false))
        assertFalse(file.exists())

        store.saveToLocalCacheFile(accountId)
        // The file was just saved again, so it is fresh: the load with an explicit maximum age
        // succeeds. The forced load after it deletes the file and returns false.
        assertTrue(store.loadFromLocalCacheFile(accountId, false, 3153600000L))
        assertFalse(store.loadFromLocalCacheFile(accountId, true))
        assertFalse(file.exists())
    }
}
