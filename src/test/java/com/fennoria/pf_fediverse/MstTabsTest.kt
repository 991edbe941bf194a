/*
 * Runs the whole app under Robolectric against a local fediverse server and checks what each
 * Mastodon tab of the main screen loads and what its actions change on the server. setUp opens
 * empty databases, starts the server, and stores alice as the current account before the activity
 * is built; tearDown closes the activity before the server stops. Tests reach a tab through
 * showTab and then poll with waitFor, because loads run off the main thread and land on the main
 * looper. Results are checked both in the fragment's view model and by reading the server's REST
 * API directly with get.
 */
package com.fennoria.pf_fediverse

import androidx.fragment.app.Fragment
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_lists.MstListsFragment
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import fediverse.server.FediverseServer
import org.json.JSONObject
import org.junit.After
import android.app.AlertDialog
import android.content.DialogInterface
import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstBlockUserPresenter
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstFollowUnfollowUseCase
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_core.presenter.MuteUserPresenter
import androidx.core.os.bundleOf
import com.fennoria.domain.InstanceName
import com.fennoria.pf_fediverse.mst_list_edit_dialog.MstListEditDialogFragment
import com.fennoria.pf_fediverse.mst_list_edit_dialog.MstListEditDialogFragmentViewModel
import com.fennoria.shared_api.FennoRiaValidationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.MstListRepliesPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * A Mastodon account's tabs in the running app: the main screen's pager gets each tab of the
 * default deck from the FragmentProvider, and the shown tab loads from the fediverse stand-in as
 * alice (token-alice).
 */
@RunWith(RobolectricTestRunner::class)
class MstTabsTest {

    /**
     * Kept so tearDown can drive the activity through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<FennoRia>
    private lateinit var activity: FennoRia
    /**
     * Host part of the server's URL without the scheme; used as alice's instance and by get to
     * build raw API URLs.
     */
    private lateinit var host: String
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        // Each test starts from empty databases, so accounts and tabs stored by earlier tests
        // can't leak in.
        com.fennoria.db_impl.openFreshDatabases()
        host = FediverseServer.start(0).removePrefix("http://")
        // the account id is alice's id on the server (her own toots are read by it)
        val me = get("accounts/verify_credentials")
        // copy sets the token the server accepts for alice, the same one get sends as its Bearer
        // header.
        alice = TPAccount.of(me.getString("id"), "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        val koin = GlobalContext.get()
        // The account is both stored and marked current before the activity is built, so the
        // screen below is set up for her.
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
        // Robolectric's setup() runs create, start and resume and makes the activity visible, so
        // the pager and its startup tab exist when a test begins.
        controller = Robolectric.buildActivity(FennoRia::class.java).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() {
        // the tabs' loads stop with the screen, before the next test's databases open
        controller.pause().stop().destroy()
        // The server stops only after the activity is destroyed, so no tab load is still reaching
        // it.
        FediverseServer.stop()
    }

    /**
     * Reads the server's API as alice, bypassing the app. For an array response only the first
     * element is returned, so relationTo gets a single object; an empty array makes
     * getJSONObject(0) throw.
     */
    private fun get(path: String): JSONObject {
        val text = java.net.URL("http://$host/api/v1/$path").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer token-alice") }
            .getInputStream().bufferedReader().readText()
        return if (text.startsWith("[")) org.json.JSONArray(text).getJSONObject(0) else JSONObject(text)
    }

    /**
     * The relationships endpoint answers with an array; get unwraps its one entry, whose following
     * and blocking flags the tests read.
     */
    private fun relationTo(userId: String) = get("accounts/relationships?id[]=$userId")

    /** Moves the pager to the deck's tab of this type and gives back its fragment. */
    private fun showTab(type: PaneType): Fragment {
        // If the deck has no tab of this type, index is -1 and the fragment lookup below finds
        // nothing and throws.
        val index = activity.viewModel.deck.value.indexOfFirst { it.type == type }
        activity.viewModel.sideMenuClicked.value = index
        // 300 ms of main-looper time lets the page change and the new fragment attach before it is
        // looked up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // Matched by pane type among the attached fragments; first throws NoSuchElementException
        // if none matches.
        return activity.supportFragmentManager.fragments
            .first { it is PagerFragmentImpl && it.paneInfo.type == type }
    }

    /** Waits for the tab's load (off the main thread, shown on it) until [loaded] holds. */
    private fun <T> waitFor(loaded: (T) -> Boolean, read: () -> T): T {
        // Polls at most 200 times; each round advances the main looper 50 ms and sleeps 20 ms of
        // real time so background work can finish. The last value read is returned even if loaded
        // never held, so the caller's assert reports the failure.
        var value = read()
        for (i in 0 until 200) {
            if (loaded(value)) break
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            value = read()
        }
        return value
    }

    private fun tootsOf(fragment: Fragment): List<MstStatusListData> {
        // Only timeline tabs can be read this way; any other fragment fails the cast with
        // ClassCastException.
        val timeline = fragment as MstTimelineFragment
        // filterIsInstance drops other row kinds, so the wait ends only once a toot row is
        // present.
        return waitFor({ it.isNotEmpty() }) { timeline.viewModel.mStatusList.filterIsInstance<MstStatusListData>() }
    }

    /**
     * acct is the bare username for local accounts and user@domain for remote ones; rows without a
     * status or account are skipped.
     */
    private fun authors(toots: List<MstStatusListData>) = toots.mapNotNull { it.status?.account?.acct }.toSet()

    @Test
    fun homeTabLoadsTheFollowedAccountsToots() {
        // the startup tab
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MstTimelineFragment>().first()
        assertEquals(PaneType.MST_HOME_TIMELINE, fragment.paneType)

        val toots = tootsOf(fragment)
        assertTrue(toots.any { it.status?.content?.contains("Hello everyone, this is Bob") == true })
        // A set difference: any author besides alice, bob and dave leaves a non-empty remainder,
        // but none of the three has to appear.
        assertEquals(emptySet<String>(), authors(toots) - setOf("alice", "bob", "dave@remote.example"))
    }

    @Test
    fun localTabLoadsThisServersPublicToots() {
        val toots = tootsOf(showTab(PaneType.MST_LOCAL_TIMELINE))
        assertEquals(setOf("alice", "bob"), authors(toots))
    }

    @Test
    fun federatedTabLoadsTheRemoteToots() {
        val toots = tootsOf(showTab(PaneType.MST_PUBLIC_TIMELINE))
        assertTrue("dave@remote.example" in authors(toots))
        // carol's followers-only toot is not public
        assertTrue("carol" !in authors(toots))
    }

    @Test
    fun listsTabLoadsAlicesLists() {
        val fragment = showTab(PaneType.MST_LISTS) as MstListsFragment
        val lists = waitFor({ it.isNotEmpty() }) { fragment.viewModel.uiState.value.items }
        assertEquals(listOf("Friends"), lists.map { it.title })
    }

    @Test
    fun unfollowAndFollowBobFromTheHomeTab() {
        val home = activity.supportFragmentManager.fragments.filterIsInstance<MstTimelineFragment>().first()
        // lookup answers with one account object; its id is what the follow use case and
        // relationTo take.
        val bob = get("accounts/lookup?acct=bob").getString("id")

        // startAsync is suspending, hence runBlocking; false unfollows, and the returned account
        // is the one acted on.
        val unfollowed = runBlocking { MstFollowUnfollowUseCase(home, "bob.json").startAsync(bob, false, alice.accountIdWIN) }
        assertEquals("bob", unfollowed?.acct)
        // Checked on the server directly, not through the app's stored relation.
        assertFalse(relationTo(bob).getBoolean("following"))

        runBlocking { MstFollowUnfollowUseCase(home, "bob.json").startAsync(bob, true, alice.accountIdWIN) }
        assertTrue(relationTo(bob).getBoolean("following"))
        // the relation the menus read is stored as the server has it
        val relation = runBlocking {
            MstRelationshipRepository(alice.accountIdWIN, "bob@$host", bob, home.logger).loadAsyncOrThrow(true)
        }
        // Both directions are asserted: alice follows bob again, and bob follows alice.
        assertTrue(relation.isFollowing && relation.isFollowed)
    }

    @Test
    fun blockBobAfterTheConfirmationAndHisTootsLeaveTheTab() {
        val home = activity.supportFragmentManager.fragments.filterIsInstance<MstTimelineFragment>().first()
        val toots = tootsOf(home)
        // bob's account object comes from a loaded toot; first throws if none of his toots has
        // loaded.
        val bob = toots.first { it.status?.account?.acct == "bob" }.status!!.account!!

        var blocked: String? = null
        // The callback runs after the block; only onAfterBlockUser removes his rows from the tab
        // here.
        MstBlockUserPresenter(home.viewModel).confirmBlockUser(bob) {
            blocked = it.acct
            home.onAfterBlockUser(it)
        }
        // The confirmation dialog is shown through the main looper; idling lets it appear so its
        // positive button can be pressed.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The block request runs off the main thread, so the callback's effect is polled for.
        waitFor({ it != null }) { blocked }

        assertEquals("bob", blocked)
        assertTrue(relationTo(bob.id).getBoolean("blocking"))
        assertTrue(home.viewModel.mStatusList.filterIsInstance<MstStatusListData>().none { it.status?.account?.acct == "bob" })
    }

    @Test
    fun muteBobAfterTheConfirmation() {
        val home = activity.supportFragmentManager.fragments.filterIsInstance<MstTimelineFragment>().first()
        val bob = tootsOf(home).first { it.status?.account?.acct == "bob" }.status!!.account!!
        // The mute list is checked below for this name with an @ prefix.
        val screenNameWIN = bob.toScreenNameWIN(alice.accountIdWIN.instanceName)

        MuteUserPresenter(home).confirmMastodonOrMisskeyUserMute(screenNameWIN)
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second idle lets the positive button's handler finish before MuteConfig is read.
        ShadowLooper.idleMainLooper()

        assertTrue(MuteConfig.any(MuteType.User, "@$screenNameWIN"))
    }

    @Test
    fun localTimelineOfAnInstanceGoesFirstInHomeOnce() {
        val remote = InstanceName("remote.example")
        val useCase = activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)
        useCase.addMstLocalTimelineToTop(remote)
        // Size taken after the first add, so the second add of the same instance must leave the
        // deck unchanged.
        val size = activity.viewModel.deck.size
        useCase.addMstLocalTimelineToTop(remote)

        val first = activity.viewModel.deck.value.first()
        assertEquals(PaneType.MST_LOCAL_TIMELINE, first.type)
        // The new first tab belongs to the remote instance, not to alice's own.
        assertEquals(remote, first.tabAccountInstanceName)
        assertEquals(size, activity.viewModel.deck.size)
    }

    @Test
    fun listEditDialogRefusesAnEmptyTitleAndCreatesTheList() {
        val viewModel = MstListEditDialogFragmentViewModel()
        // loadArgs reads the account id and instance name from a bundle; host serves as the
        // instance name here.
        viewModel.loadArgs(bundleOf("account_id" to alice.accountId.rawValue, "account_instance_name" to host))
        val errors = mutableListOf<Exception>()
        val created = mutableListOf<String?>()
        // The collectors run on the main dispatcher, which Robolectric backs with the main looper,
        // so the idle below starts them before any event is emitted.
        val collecting = CoroutineScope(Dispatchers.Main).launch {
            launch { viewModel.exceptionOccurred.collect { errors += it } }
            launch { viewModel.dismissEvent.collect { created += it } }
        }
        ShadowLooper.idleMainLooper()

        // With no title set, the call reports a FennoRiaValidationException through
        // exceptionOccurred.
        viewModel.createOrEdit()
        waitFor({ it.isNotEmpty() }) { errors }
        assertTrue(errors.single() is FennoRiaValidationException)

        viewModel.listTitle.value = "Work"
        viewModel.listRepliesPolicy.value = MstListRepliesPolicy.None
        viewModel.createOrEdit()
        // Three seconds of looper time let the create request's result reach the main thread
        // before created is polled.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        waitFor({ it.isNotEmpty() }) { created }
        // The collectors are cancelled so their scope does not outlive the test.
        collecting.cancel()

        // dismissEvent carried the new list's id, used here to read the list back from the server.
        val list = get("lists/${created.single()}")
        assertEquals("Work", list.getString("title"))
        // MstListRepliesPolicy.None is sent as the API value none.
        assertEquals("none", list.getString("replies_policy"))
    }

    @Test
    fun thePlusButtonOfTheListsTabCreatesATypedList() {
        val fragment = showTab(PaneType.MST_LISTS) as MstListsFragment
        waitFor({ it.isNotEmpty() }) { fragment.viewModel.uiState.value.items }
        // the main screen's floating button, which the tab asks for as "+"
        val fab = activity.findViewById<android.view.View>(com.fennoria.R.id.fab)!!
        assertEquals(android.view.View.VISIBLE, fab.visibility)
        fab.performClick()
        ShadowLooper.idleMainLooper()

        // The button opens the edit dialog as a child of the lists fragment; single fails if none
        // or several are open.
        val dialog = fragment.childFragmentManager.fragments.filterIsInstance<MstListEditDialogFragment>().single()
        dialog.viewModel.listTitle.value = "Typed"
        dialog.viewModel.createOrEdit()
        // Waits for the tab to show the new title; sorted makes the check independent of list
        // order.
        val lists = waitFor({ "Typed" in it }) { fragment.viewModel.uiState.value.items.map { item -> item.title } }
        assertEquals(listOf("Friends", "Typed"), lists.sorted())
    }
}
