/*
 * Runs GraphQLUserTweetsRepository and ClassicPagingTweetsMerger for a user tweets pane against a
 * local Twitter server and checks the rows merged into a LinkedList. setUp sets the twitter4j HTTP
 * properties, registers alice and only then builds the Twitter instance used to post. fetch runs
 * the repository with one shared request delegate and keeps the first part of its result. Tests
 * compare rows as tweet ids, with "pager" standing for paging rows. Teardown deletes the account,
 * stops Koin and the server, and clears the server property.
 */
package com.fennoria.timeline_repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_tw.LastTwitterRequestDelegate
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.FetchCountLimitExceededException
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.stubs.twitter.TwitterServer
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import com.fennoria.timeline_repository.repository_tw.GraphQLUserTweetsRepository
import com.fennoria.timeline_repository.repository_tw.RTimelineFetchCountChecker
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.cursor
import java.util.LinkedList

/**
 * A user's tweets (GraphQL, cursor paged) merged into a tab by GraphQLUserTweetsRepository against
 * the Twitter stand-in server, as alice signed in with her web cookie.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RepositoryTestApplication::class)
class TwitterTimelineRepositoryTest {

    private val logger = MyLogger("[test]")
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test instance has its own server, started in setUp on port 0.
     */
    private val server = TwitterServer()
    private val alice = TPAccount(
        ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
        "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
    )
    private lateinit var twitter: Twitter
    /**
     * The pane is keyed by accountId, which matches alice's AccountId("1001").
     */
    private val pane = PaneInfoImpl(PaneType.TW_USER_TWEET).also { it.accountId = alice.accountId }
    private val requestDelegate = LastTwitterRequestDelegate(logger).also {
        // saved in place, so the tab's rows can be read right after a fetch
        it.autoUpdateMode = true
    }

    @Before
    fun setUp() {
        // Both properties are set before getTwitterInstance is called below.
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", server.start(0))
        AccountRepositoryImpl(app).addNewAccount(alice)
        twitter = TwitterInstanceProviderImpl().getTwitterInstance(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        stopKoin()
        server.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    /**
     * Posts count tweets, newest last; System.nanoTime gives each one a different text.
     */
    private fun tweet(count: Int): List<Status> = (1..count).map { twitter.updateStatus("tweet ${System.nanoTime()}") }

    private fun fetch(paging: Paging, list: LinkedList<ListData>) = runBlocking {
        // fetchAsync returns a pair; only its first part, the merge result, is used here.
        GraphQLUserTweetsRepository(logger, requestDelegate, this).fetchAsync(pane, paging, alice.accountId, list).first
    }

    private fun rows(list: List<ListData>): List<Any> = list.map { if (it is StatusListData) it.idAsLong else "pager" }

    @Test
    fun theOlderPageTakesThePlaceOfThePagerThatAskedForItAndTheLastPageEndsPaging() {
        // Posted in order, so t3 is the newest.
        val (t1, t2, t3) = tweet(3)
        val list = LinkedList<ListData>()

        val latest = fetch(Paging().count(2), list)
        assertEquals(UsedPagerType.InitialOrFollowing, latest.usedPagerType)
        // A count of 2 lists t3 and t2 and puts a pager below them.
        assertEquals(listOf(t3.id, t2.id, "pager"), rows(list))

        val older = fetch((list.last as PagingListData).paging, list)
        assertEquals(UsedPagerType.Previous, older.usedPagerType)
        // no Bottom cursor after the oldest tweet, so no pager row is left
        assertEquals(listOf(t3.id, t2.id, t1.id), rows(list))
    }

    @Test
    fun aRefreshPutsNewTweetsOnTopAndReplacesTheListedOnesInPlace() {
        val (t1, t2) = tweet(2)
        val list = LinkedList<ListData>()
        fetch(Paging().count(2), list)
        // Keeps the row object for t2 so the refresh can be checked to have replaced it.
        val listedT2 = list[0]

        val (t3) = tweet(1)
        // A new Paging with count 2 is a refresh from the top, not a pager taken from the list.
        val refresh = fetch(Paging().count(2), list)

        assertEquals(listOf(t3.id, t2.id, t1.id), rows(list))
        assertEquals(1, refresh.insertedCount)
        // the page reached what was listed, so there is no gap, and t2's row is the fetched one
        assertTrue(list[1] !== listedT2)
    }

    @Test
    fun moreNewTweetsThanAPageLeaveAGapPagerThatTheGapPageCloses() {
        val (t1) = tweet(1)
        val list = LinkedList<ListData>()
        fetch(Paging().count(2), list)

        // Three new tweets against a page of two, so the refresh reaches t4 and t3 but not the
        // listed t1.
        val (t2, t3, t4) = tweet(3)
        fetch(Paging().count(2), list)
        // Because t2 is missing, a gap pager sits between t3 and t1.
        assertEquals(listOf(t4.id, t3.id, "pager", t1.id), rows(list))

        // The pager at index 2 is the gap pager; using it loads t2 into its place.
        val gap = fetch((list[2] as PagingListData).paging, list)
        assertEquals(UsedPagerType.Gap, gap.usedPagerType)
        assertEquals(listOf(t4.id, t3.id, t2.id, t1.id), rows(list))
    }

    @Test
    fun aClassicPageMergesNewTweetsInIdOrderAndItsPagerAsksForAFullPage() {
        val (t1, t2, t3, t4) = tweet(4)
        // t2 is not listed: the new page holds a new tweet, a listed one and an older new one
        val list = LinkedList<ListData>(listOf(StatusListData(t3), StatusListData(t1)))
        // With no paging, the merge puts t4 and t2 in id order around the listed t3 and t1.
        val following = ClassicPagingTweetsMerger(logger).merge(list, null, listOf(t4, t3, t2))
        assertEquals(listOf(t4.id, t3.id, t2.id, t1.id), rows(list))
        // The added rows run from index 0 (t4) to index 2 (t2), with the listed t3 between them at
        // index 1.
        assertEquals(0 to 2, following.addedStartIndex to following.addedRangeEnd)

        // a first load with no count leaves a pager for the server's default page, not for two tweets
        val first = LinkedList<ListData>()
        ClassicPagingTweetsMerger(logger).merge(first, null, listOf(t2, t1))
        // A merge with no paging leaves a pager whose count is -1.
        assertEquals(-1, (first.last as PagingListData).paging.count)
        // Page 1 with count 20 gives two new tweets that do not reach t2, so a pager lands at
        // index 2 asking for 21, one more than the page's 20.
        ClassicPagingTweetsMerger(logger).merge(first, Paging(1, 20), listOf(t4, t3))
        assertEquals(21, (first[2] as PagingListData).paging.count)
    }

    @Test
    fun theMergedListIsStoredAsTheTabsRowsWithThePagersCursor() {
        val (_, t2, t3) = tweet(3)
        val list = LinkedList<ListData>()
        fetch(Paging().count(2), list)

        // Resolves the store from Koin with parametersOf(logger), which matches the factory's
        // MyLogger parameter.
        val tabDataStore = get<TabDataStore>(TabDataStore::class.java) { parametersOf(logger) }
        // The tab id is looked up from the account and the pane's tabKey; both must be non-null.
        val tabId = tabDataStore.getTabId(alice.accountIdWIN, pane.tabKey!!)!!
        val stored = RepositoryTestKoin.loadTab(pane, tabId)

        assertEquals(listOf(t3.id, t2.id, "pager"), rows(stored))
        // The stored pager must keep the same cursor as the pager in the merged list.
        assertEquals((list.last as PagingListData).paging.cursor, (stored.last as PagingListData).paging.cursor)
    }

    @Test(expected = FetchCountLimitExceededException::class)
    fun theFreeEditionGetsNoMoreFetchesOnceTodaysLimitIsReached() {
        // Records ten fetches for today before the fetch that is expected to throw.
        repeat(10) { RTimelineFetchCountChecker(logger).countUpOfDay() }
        fetch(Paging().count(2), LinkedList())
    }
}
