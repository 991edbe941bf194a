/*
 * Checks how FediverseMakeNewPagerUseCase builds the pager for fetching newer Mastodon toots,
 * against a local FediverseServer. setUp starts the server on a free port and builds alice for it.
 * It also gives Koin an EditionDetector proxy that answers only getEditionType. The test loads
 * three home toots, builds pagers from them and sends one pager back to the server.
 */
package com.fennoria.core_fediverse

import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.EditionType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getGuessPagerType
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import mastodon4j.api.Range
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = FediverseTestApplication::class)
class FediverseMakeNewPagerUseCaseTest {

    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        // start(0) returns the base URL, and the account keeps only its host part.
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        // the edition decides the default fetch count (30 here)
        val editionDetector = Proxy.newProxyInstance(
            EditionDetector::class.java.classLoader, arrayOf(EditionDetector::class.java)
        ) { _, method, _ ->
            check(method.name == "getEditionType")
            EditionType.FullFree
        } as EditionDetector
        startKoin { modules(module { single { editionDetector } }) }
    }

    @After
    fun tearDown() {
        FediverseServer.stop()
        stopKoin()
    }

    @Test
    fun newTootsAreAskedFromTheSecondRowSoTheHeadComesAgain() {
        val client = MastodonAccountProvider(logger).getMastodonClient(alice)
        val page = client.timelines.getHome(Range(limit = 3)).executeAndGetValue()
        // The rows keep the server's order, newest first.
        val rows = page.part.map { MstStatusListData(it) }
        assertEquals(3, rows.size)

        val useCase = FediverseMakeNewPagerUseCase(logger)
        val pager = useCase.makeNewPagerForMastodon(PaneInfoImpl(PaneType.MST_HOME_TIMELINE), rows, alice.accountIdWIN)
        // The since id is the second row's, not the first's, so the newest loaded toot is fetched
        // again.
        assertEquals(page.part[1].id, pager.range.sinceId)
        assertNull(pager.range.maxId)
        // 31 is the default count of 30 plus one for that repeated row.
        assertEquals(31, pager.range.limit)
        assertEquals(PagerType.InitialOrFollowing, pager.getGuessPagerType())
        val newer = client.timelines.getHome(pager.range).executeAndGetValue().part
        // The fetch returns only the head row that was already loaded.
        assertEquals(listOf(page.part[0].id), newer.map { it.id })

        // the older page the server links to is a gap below the loaded rows
        val gap = MstPagerListData(MstPager(Range(maxId = page.link!!.maxId, limit = 3)))
        assertEquals(PagerType.PreviousOrGap, gap.pager.getGuessPagerType())

        // favourites ignore the loaded rows
        val favourites = useCase.makeNewPagerForMastodon(PaneInfoImpl(PaneType.MST_FAVORITE), rows, alice.accountIdWIN)
        // Favourites get no since id and only the default count of 30.
        assertNull(favourites.range.sinceId)
        assertEquals(30, favourites.range.limit)
    }
}
