/*
 * Runs the Mastodon and Misskey timeline repositories against a local fediverse server and checks
 * how they merge pages into a LinkedList. Alice is registered twice, as a Mastodon account and as
 * a Misskey account, on the same host with the same token. Each test posts through a client built
 * from an account's accountIdWIN. It then fetches with small page sizes and follows the pager row
 * from the end of the list to load older items. Teardown deletes both accounts and stops the
 * server.
 */
package com.fennoria.timeline_repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_repository.repository_fediverse.MastodonTimelineRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyTimelineRepository
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import misskey4j.api.request.notes.NotesCreateRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.LinkedList

/**
 * Mastodon and Misskey timelines merged into a tab by their repositories against the fediverse
 * stand-in server (alice on both APIs; the server's own host is the instance name).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RepositoryTestApplication::class)
class FediverseTimelineRepositoryTest {

    private val logger = MyLogger("[test]")
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var mastodonAlice: TPAccount
    private lateinit var misskeyAlice: TPAccount

    @Before
    fun setUp() {
        val host = FediverseServer.start(0).removePrefix("http://")
        mastodonAlice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        misskeyAlice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        // The accounts must be registered before any client is built from their accountIdWIN.
        AccountRepositoryImpl(app).addNewAccount(mastodonAlice)
        AccountRepositoryImpl(app).addNewAccount(misskeyAlice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(mastodonAlice.accountIdWIN)
        AccountRepositoryImpl(app).deleteAccount(misskeyAlice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * Posts a status with only its text set, through alice's Mastodon client, and returns the
     * created Status with its server-assigned id.
     */
    private fun toot(text: String) = Mastodon4jUtil.getMastodonClient(mastodonAlice.accountIdWIN, logger).statuses
        .postStatus(text, null, null, false, null, null, null, null).executeAndGetValue()

    /**
     * Builds a fresh repository for every fetch, with autoUpdateMode on, and runs it to completion
     * in runBlocking.
     */
    private fun mastodonFetch(pane: PaneInfoImpl, pager: MstPager, list: LinkedList<ListData>) = runBlocking {
        MastodonTimelineRepository(logger, LastMastodonRequestDelegate(logger).also { it.autoUpdateMode = true }, this, app)
            .fetchAsync(pane, pager, mastodonAlice.accountIdWIN, list)
    }

    @Test
    fun mastodonOlderPagesReplaceTheirPagerAndEndWithANewOneBelowTheOldestToot() {
        // The toots are posted in order, so s3 is the newest and s1 the oldest.
        val (s1, s2, s3) = listOf("one", "two", "three").map { toot(it) }
        val pane = PaneInfoImpl(PaneType.MST_HOME_TIMELINE).also { it.accountIdWIN = mastodonAlice.accountIdWIN }
        val list = LinkedList<ListData>()

        // A Range with no since or max id and a limit of 2 loads the two newest toots (s3, s2) and
        // a pager after them.
        mastodonFetch(pane, MstPager(Range(null, null, 2)), list)
        assertEquals(listOf(s3.id, s2.id), list.filterIsInstance<MstStatusListData>().map { it.id })
        val pager = (list.last as MstPagerListData).pager
        // the next page starts below the oldest toot listed
        assertEquals(s2.id.toLong(), pager.range.maxId)

        val older = mastodonFetch(pane, pager, list)
        assertEquals(UsedPagerType.Previous, older.usedPagerType)
        assertEquals(listOf(s3.id, s2.id, s1.id), list.filterIsInstance<MstStatusListData>().take(3).map { it.id })
        // Only one pager row remains, and it is at the end: the pager that was used is gone and a
        // new one follows s1.
        assertEquals(1, list.count { it is MstPagerListData })
        assertTrue(list.last is MstPagerListData)
    }

    @Test
    fun mastodonPersonalTimelineOlderPagesGoOnFromThePager() {
        // The toots are posted with Personal visibility so they appear in the personal timeline
        // pane.
        val (s1, s2, s3) = listOf("one", "two", "three").map {
            Mastodon4jUtil.getMastodonClient(mastodonAlice.accountIdWIN, logger).statuses
                .postStatus(it, null, null, false, null, Status.Visibility.Personal, null, null).executeAndGetValue()
        }
        val pane = PaneInfoImpl(PaneType.MST_PERSONAL_TIMELINE).also { it.accountIdWIN = mastodonAlice.accountIdWIN }
        val list = LinkedList<ListData>()

        mastodonFetch(pane, MstPager(Range(null, null, 2)), list)
        assertEquals(listOf(s3.id, s2.id), list.filterIsInstance<MstStatusListData>().map { it.id })
        // The pager from the last row asks for the page after s2.
        mastodonFetch(pane, (list.last as MstPagerListData).pager, list)

        assertEquals(listOf(s3.id, s2.id, s1.id), list.filterIsInstance<MstStatusListData>().map { it.id })
    }

    @Test
    fun thePinnedTootsPaneIsRebuiltFromEachFetchAndSaysSoWhenNothingIsPinned() {
        // The id of alice's own account is taken from the account on a toot she posted.
        val myId = toot("not pinned").account!!.id
        val pane = PaneInfoImpl(PaneType.MST_USER_PINNED_TOOTS).also {
            it.accountIdWIN = mastodonAlice.accountIdWIN
            // param.userId chooses whose pinned toots the pane loads.
            it.param.userId = myId
        }
        val list = LinkedList<ListData>()
        // The list first holds home timeline rows, so the assertion below shows that the pinned
        // fetch replaces the rows instead of adding to them.
        mastodonFetch(PaneInfoImpl(PaneType.MST_HOME_TIMELINE).also { it.accountIdWIN = mastodonAlice.accountIdWIN },
            MstPager(Range(null, null, 2)), list)

        // An empty Range, with no ids and no limit.
        mastodonFetch(pane, MstPager(Range()), list)

        // Every row in the list must be a SimpleLabelListData, and there is only one, carrying
        // this label.
        assertEquals(listOf("No pinned toots"), list.map { (it as SimpleLabelListData).label })
    }

    @Test
    fun misskeyOlderPagesAskForNotesUntilTheOldestListedOne() {
        // Builds a Misskey client from the account's accountIdWIN.
        val misskey = Misskey4jUtil.getMisskeyInstance(misskeyAlice.accountIdWIN, logger)
        val (n1, n2, n3) = listOf("one", "two", "three").map {
            misskey.notes().create(NotesCreateRequest.builder().text(it).build()).get().createdNote
        }
        val pane = PaneInfoImpl(PaneType.MKY_HOME_TIMELINE).also { it.accountIdWIN = misskeyAlice.accountIdWIN }
        val list = LinkedList<ListData>()
        // Builds a new repository on each call. Unlike the Mastodon repository, the context is
        // passed to fetchAsync rather than to the constructor.
        val fetch = { pager: MkyPager ->
            runBlocking {
                MisskeyTimelineRepository(logger, LastMisskeyRequestDelegate(logger).also { it.autoUpdateMode = true }, this)
                    .fetchAsync(pane, pager, misskeyAlice.accountIdWIN, list, app)
            }
        }

        // MkyPager(2) loads the two newest notes (n3, n2) and a pager row after them.
        fetch(MkyPager(2))
        assertEquals(listOf(n3.id, n2.id), list.filterIsInstance<MkyNoteListData>().map { it.id })
        val pager = (list.last as MkyPagerListData).pager
        // The pager's untilId is the oldest listed note, so the next page starts below n2.
        assertEquals(n2.id, pager.untilId)

        val older = fetch(pager)
        assertEquals(UsedPagerType.Previous, older.usedPagerType)
        // After the older page, n1 follows n2, so the three notes are in newest-first order.
        assertEquals(listOf(n3.id, n2.id, n1.id), list.filterIsInstance<MkyNoteListData>().take(3).map { it.id })
    }
}
