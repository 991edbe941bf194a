/*
 * Runs each service's add-member, remove-member and delete-list use cases against local servers.
 * Twitter is reached through twitter4j's local HTTP client, and one fediverse server answers both
 * the Mastodon and Misskey APIs. Each test signs an account into freshly opened databases and
 * shows the matching lists tab from FragmentProviderFullImpl inside a bare FragmentActivity. It
 * passes that tab, or its view model, to the use cases, then checks the results by asking the
 * server directly. tearDown deletes the account, stops both servers and clears the local-server
 * property, so no test carries them into the next.
 */
package com.fennoria.list_edit

import android.app.Application
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.di.FragmentProviderFullImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mky_lists.MkyListsFragment
import com.fennoria.pf_fediverse.mky_lists.usecase.MkyListsDeleteUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyAddListMemberUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRemoveListMemberUseCase
import com.fennoria.pf_fediverse.mst_lists.MstListsFragment
import com.fennoria.pf_fediverse.mst_lists.usecase.MstListsDeleteUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstAddListMemberUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRemoveListMemberUseCase
import com.fennoria.pf_tw.lists.TwListsFragment
import com.fennoria.pf_tw.lists.usecase.ListsDeleteUseCase
import com.fennoria.pf_tw.timeline.usecase.RemoveListMemberUseCase
import com.fennoria.pf_tw.timeline.usecase.TwAddListMemberUseCase
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.stubs.twitter.TwitterServer
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import misskey4j.api.request.UsersListsListRequest
import misskey4j.api.request.UsersListsShowRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The list jobs of the lists tabs' menus and the timelines' user menus: alice adds bob to a list,
 * removes him and deletes the list, through the use cases those menus call with the provider's
 * lists tab, on the Twitter and fediverse stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class ListJobsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val twitterServer = TwitterServer()
    /**
     * Recorded by signIn so tearDown can delete it; stays null if a test fails before signing in.
     */
    private var account: TPAccount? = null

    @After
    fun tearDown() {
        account?.let { AccountRepositoryImpl(app).deleteAccount(it.accountIdWIN) }
        twitterServer.stop()
        FediverseServer.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    private fun signIn(a: TPAccount): TPAccount {
        com.fennoria.db_impl.openFreshDatabases()
        AccountRepositoryImpl(app).addNewAccount(a)
        account = a
        return a
    }

    /** The lists tab the FragmentProvider makes, shown for the account as the pager shows it. */
    private fun <T : PagerFragmentImpl> showTab(fragment: T, type: PaneType, a: TPAccount): T {
        // The pane info is tied to the account by its id before the fragment is attached, with 0
        // as its position.
        fragment.setPaneInfo(PaneInfoImpl(type).also { it.accountIdWIN = a.accountIdWIN }, 0)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, and the idle then runs whatever its
        // creation posted, so the tab is ready when returned.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /**
     * A plain GET on the Mastodon REST path with alice's bearer token, used to read server state
     * without the app's client.
     */
    private fun fediGet(host: String, path: String): String =
        java.net.URL("http://$host/api/v1/$path").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer token-alice") }
            .getInputStream().bufferedReader().readText()

    @Test
    fun twitterAddsAndRemovesAMemberAndDeletesTheList() {
        // These properties send twitter4j requests to the local server, whose start(0) picks a
        // free port and returns the value used.
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", twitterServer.start(0))
        val alice = signIn(TPAccount(
            ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
            "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
        ))
        val twitter = TwitterInstanceProviderImpl().getTwitterInstance(alice)
        // The list is created through twitter4j directly, so only the use cases below go through
        // the tab.
        val list = twitter.createUserList("Climbers", true, "")
        val tab = showTab(FragmentProviderFullImpl().createTwListsFragment() as TwListsFragment, PaneType.TW_LISTS, alice)

        // Member counts after each step: 1 after adding user 1002, and 0 after removing him.
        assertEquals(1, runBlocking { TwAddListMemberUseCase(tab, list.id, 1002L).startAsync() }!!.memberCount)
        assertEquals(0, runBlocking { RemoveListMemberUseCase(tab, list.id, 1002L).startAsync() }!!.memberCount)
        runBlocking { ListsDeleteUseCase(tab, list).deleteAsync() }
        // After the delete, alice's lists no longer include that id.
        assertTrue(twitter.getUserLists(1001L).none { it.id == list.id })
    }

    @Test
    fun mastodonAddsAndRemovesAMemberAndDeletesTheList() {
        val host = FediverseServer.start(0).removePrefix("http://")
        val alice = signIn(TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice"))
        val client = Mastodon4jUtil.getMastodonClient(alice.accountIdWIN, MyLogger("[test]"))
        // The server already holds a list titled Friends for alice; single fails if there is none
        // or more than one.
        val list = client.lists.getLists().execute().value.part.single { it.title == "Friends" }
        // bob's account id is looked up by acct, since the use cases take ids rather than names.
        val bob = JSONObject(fediGet(host, "accounts/lookup?acct=bob")).getString("id")
        // A lambda, so each call fetches the members again and returns their acct names.
        val members = { JSONArray(fediGet(host, "lists/${list.id}/accounts")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("acct") } } }
        val tab = showTab(FragmentProviderFullImpl().createMstListsFragment() as MstListsFragment, PaneType.MST_LISTS, alice)

        runBlocking { MstAddListMemberUseCase(tab.pagerFragmentViewModel, list.id, bob).startAsync() }
        assertTrue("bob" in members())
        runBlocking { MstRemoveListMemberUseCase(tab.pagerFragmentViewModel, list.id, bob).startAsync() }
        assertTrue("bob" !in members())
        runBlocking { MstListsDeleteUseCase(tab.pagerFragmentViewModel, list).deleteAsync() }
        assertTrue(client.lists.getLists().execute().value.part.none { it.id == list.id })
    }

    @Test
    fun misskeyAddsAndRemovesAMemberAndDeletesTheList() {
        val host = FediverseServer.start(0).removePrefix("http://")
        val alice = signIn(TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice"))
        val lists = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]")).lists()
        // The list is created through misskey4j directly, and the use cases then work on it by id.
        val list = lists.create("Climbers").get()
        // Misskey names users by their aid ids
        val bob = JSONObject((java.net.URL("http://$host/api/users/show").openConnection() as java.net.HttpURLConnection).run {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"i":"token-alice","username":"bob"}""".toByteArray()) }
            inputStream.bufferedReader().readText()
        }).getString("id")
        // Also a lambda, reading the list's user ids from the server on each call.
        val members = { lists.show(UsersListsShowRequest.builder().listId(list.id).build()).get().userIds }
        val tab = showTab(FragmentProviderFullImpl().createMkyListsFragment() as MkyListsFragment, PaneType.MKY_LISTS, alice)

        // The add use case returns the updated list, whose user ids hold only bob.
        assertEquals(listOf(bob), runBlocking { MkyAddListMemberUseCase(tab.pagerFragmentViewModel, list.id, bob).startAsync() }!!.userIds)
        assertEquals(listOf(bob), members())
        runBlocking { MkyRemoveListMemberUseCase(tab.pagerFragmentViewModel, list.id, bob).startAsync() }
        assertEquals(emptyList<String>(), members())
        runBlocking { MkyListsDeleteUseCase(tab.pagerFragmentViewModel, list).deleteAsync() }
        // After the delete, no list with that id remains.
        assertTrue(lists.list(UsersListsListRequest.builder().build()).get().none { it.id == list.id })
    }
}
