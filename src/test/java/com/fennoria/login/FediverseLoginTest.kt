/*
 * Adds Mastodon and Misskey accounts through their login tabs against FediverseServer, which runs
 * on a free local port for each test. Each tab is hosted in a plain AppCompatActivity whose shared
 * view model is preset with no refresh target. Typing the host and pressing the login button
 * starts an OAuth activity. That activity sends a browser intent, the test posts the approval form
 * itself, and it delivers the redirect back through newIntent. Other tests check that an instance
 * name containing '@' is refused, and that a filtered server list opens the menu and login for the
 * right server.
 */
package com.fennoria.login

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.ServiceType
import com.fennoria.login_fediverse.LoginToFediverseActivityViewModel
import com.fennoria.login_fediverse.mastodon.MastodonLoginFragment
import com.fennoria.login_fediverse.mastodon.MstOAuthActivity
import com.fennoria.login_fediverse.misskey.MisskeyLoginFragment
import com.fennoria.login_fediverse.misskey.MkyOAuthActivity
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Adding Mastodon and Misskey accounts through the fediverse login tabs against the
 * fediverse stand-in (its users live on its own domain, 127.0.0.1:port, typed as the instance).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LoginTestApplication::class)
class FediverseLoginTest {

    private lateinit var base: String
    private lateinit var host: String
    /**
     * This is a getter, so it always reaches the Koin container of the current test's application.
     */
    private val accountRepository get() = get<AccountRepository>(AccountRepository::class.java)

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and start returns the resulting URL.
        base = FediverseServer.start(0)
        host = base.removePrefix("http://")
    }

    @After
    fun tearDown() {
        FediverseServer.stop()
    }

    /**
     * Types the instance into the tab and presses its login button; returns the screen. (The tab
     * is hosted in a plain activity: LoginToFediverseActivity's TabLayout can't be inflated in this
     * build, whose androidx.core R lacks ColorStateListItem_android_lStar.)
     */
    private fun loginOnTab(tab: Fragment, nameFieldId: Int, instanceName: String): AppCompatActivity {
        val activity = showTab(tab)
        activity.findViewById<EditText>(nameFieldId)!!.setText(instanceName)
        // Both tabs use the same login button id; only the name field differs.
        activity.findViewById<Button>(com.fennoria.login_fediverse.R.id.login_via_browser_button)!!.performClick()
        return activity
    }

    /** Shows the tab in a plain activity (see loginOnTab). */
    private fun showTab(tab: Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // what LoginToFediverseActivity.onCreate sets from an intent with no refresh targets
        ViewModelProvider(activity)[LoginToFediverseActivityViewModel::class.java].apply {
            // These are set before the tab is added, so the tab's first read of the
            // activity-scoped view model finds no refresh target.
            refreshTargetInstanceName.value = null
            refreshTargetServerName.value = null
        }
        // commitNow makes the tab's views exist before loginOnTab looks them up.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        return activity
    }

    /** The cached server list the tab reads instead of the directory's. */
    private fun cacheServerList(fileName: String, json: String) =
        get<AccountProvider>(AccountProvider::class.java).dumpAccountCacheFile(AccountId("0"), fileName, json)

    /** Types the filter and opens the menu of the first server row left. */
    private fun openMenuOfFirstFilteredServer(activity: AppCompatActivity, nameFieldId: Int, filter: String) {
        val list = activity.findViewById<RecyclerView>(com.fennoria.login_fediverse.R.id.serverList)!!
        // Waiting for both rows first means the filter is applied to a loaded list.
        waitUntil { list.adapter?.itemCount == 2 }
        activity.findViewById<EditText>(nameFieldId)!!.setText(filter)
        // The row must also be bound, or there would be no view holder whose menu button can be
        // clicked.
        waitUntil { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        // Position 0 is the filtered row, not the first server of the full list.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(com.fennoria.login_fediverse.R.id.menu_button)!!.performClick()
    }

    /** The OAuth screen the tab opened: returns it with the URL it sent to the browser. */
    private inline fun <reified A : android.app.Activity> oauthScreen(from: android.app.Activity): Pair<org.robolectric.android.controller.ActivityController<A>, Uri> {
        var next: Intent? = null
        // The tab hands off to the OAuth screen and finishes itself, as the next assertion checks.
        waitUntil { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        assertTrue(from.isFinishing)
        // The OAuth activity is built from the exact intent the tab produced, extras included.
        val controller = Robolectric.buildActivity(A::class.java, next).setup()
        var browser: Intent? = null
        // The OAuth screen's own next intent is the browser view of the authorize or session page.
        waitUntil { shadowOf(controller.get()).nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        // The controller is returned so the caller can deliver the callback through newIntent.
        return controller to browser!!.data!!
    }

    @Test
    fun mastodonAccountIsAddedByOAuthOnTheTypedInstance() {
        val tab = loginOnTab(MastodonLoginFragment.newInstance(0), com.fennoria.login_fediverse.R.id.instance_name, host)
        // The authorize URL's query supplies the client_id, redirect_uri and scope that the form
        // sends back.
        val (controller, authorizeUrl) = oauthScreen<MstOAuthActivity>(tab)

        // the user approves as alice on the instance's authorize page
        val answer = submitForm("$base/oauth/authorize", mapOf(
            "client_id" to authorizeUrl.getQueryParameter("client_id")!!,
            "redirect_uri" to authorizeUrl.getQueryParameter("redirect_uri")!!,
            "scope" to authorizeUrl.getQueryParameter("scope")!!,
            "response_type" to "code",
            "username" to "alice",
            "decision" to "approve",
        ))
        // submitForm does not follow redirects, so Location holds the app callback, which is
        // delivered as if the browser had returned.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(answer.getHeaderField("Location"))))

        var main: Intent? = null
        waitUntil { shadowOf(controller.get()).nextStartedActivity?.also { main = it } != null }
        assertEquals("createMainActivityIntent", main!!.action)
        val account = accountRepository.accounts.single()
        assertEquals(ServiceType.Mastodon, account.serviceType)
        assertEquals("alice", account.screenName.rawValue)
        // The instance is stored as the typed host, port included.
        assertEquals(host, account.instanceName.rawValue)
    }

    @Test
    fun misskeyAccountIsAddedByAnAuthSessionOnTheTypedServer() {
        val tab = loginOnTab(MisskeyLoginFragment.newInstance(1), com.fennoria.login_fediverse.R.id.server_name, host)
        // For Misskey the URL the browser opens is also where the approval form is posted.
        val (controller, sessionUrl) = oauthScreen<MkyOAuthActivity>(tab)

        // the user approves the session as bob; the server sends the browser back with its token
        val answer = submitForm(sessionUrl.toString(), mapOf("username" to "bob", "decision" to "approve"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(answer.getHeaderField("Location"))))

        var main: Intent? = null
        waitUntil { shadowOf(controller.get()).nextStartedActivity?.also { main = it } != null }
        assertEquals("createMainActivityIntent", main!!.action)
        val account = accountRepository.accounts.single()
        assertEquals(ServiceType.Misskey, account.serviceType)
        assertEquals("bob", account.screenName.rawValue)
        // The combined id must equal one built from the stored id and instance name.
        assertEquals(AccountIdWIN(account.accountId, account.instanceName), account.accountIdWIN)
        assertEquals(host, account.instanceName.rawValue)
    }

    @Test
    fun anInstanceNameWithAnAtSignIsRefusedWithoutAnyRequest() {
        // The '@' makes the tab refuse the input before any request is made.
        val tab = loginOnTab(MastodonLoginFragment.newInstance(0), com.fennoria.login_fediverse.R.id.instance_name, "alice@$host")

        // A single idle is enough because the refusal involves no network call.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Instance name should not contain '@'", ShadowToast.getTextOfLatestToast())
        // The tab activity started nothing after the refusal.
        assertNull(shadowOf(tab).nextStartedActivity)
        assertTrue(accountRepository.accounts.isEmpty())
    }

    @Test
    fun theMenuOfAFilteredMastodonServerIsForThatServer() {
        // The cached list replaces the directory's, so the tab shows exactly these two servers.
        cacheServerList("instances_list_same_language.json",
            """{"instances":[{"id":"1","name":"a.example","users":200},{"id":"2","name":"b.example","users":100}]}""")
        val activity = showTab(MastodonLoginFragment.newInstance(0))

        // "b.ex" matches only b.example, which moves it to position 0.
        openMenuOfFirstFilteredServer(activity, com.fennoria.login_fediverse.R.id.instance_name, "b.ex")
        // The dialog title shows the menu belongs to b.example, not to a.example, which held
        // position 0 before filtering.
        assertEquals("b.example", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun loginFromTheMenuOfAFilteredMisskeyServerTypesItsDomain() {
        val lang = LocaleConfig.currentLang
        // Both servers carry the current language and the calckey list is cached empty, so the
        // list holds exactly the two rows the helper waits for.
        cacheServerList("misskey_server_list.json", """{"data":{"nodes":[""" +
            """{"domain":"a.example","name":"Alpha","detectedlanguage":"$lang","total_users":200},""" +
            """{"domain":"b.example","name":"Beta","detectedlanguage":"$lang","total_users":100}]}}""")
        cacheServerList("calckey_server_list.json", """{"data":{"nodes":[]}}""")
        val activity = showTab(MisskeyLoginFragment.newInstance(1))

        // The filter "Beta" matches by display name, not by domain.
        openMenuOfFirstFilteredServer(activity, com.fennoria.login_fediverse.R.id.server_name, "Beta")
        val menu = ShadowAlertDialog.getLatestAlertDialog().listView
        // the first item: login
        menu.adapter.getView(0, null, menu).findViewById<TextView>(android.R.id.text1)!!.performClick()
        // The field that held the filter "Beta" now holds the server's domain.
        assertEquals("b.example", activity.findViewById<EditText>(com.fennoria.login_fediverse.R.id.server_name)!!.text.toString())
    }
}
