/*
 * Drives the list edit dialog's view model without its fragment. loadArgs takes the arguments for
 * a new list, and createOrEdit sends the list to a TwitterServer started for each test. The
 * outcome is read from dismissEvent or exceptionOccurred, and also from the server's own record of
 * the account's lists. setUp opens fresh databases, points twitter4j at the server and adds the
 * account. tearDown cancels the collectors, removes the account, stops the server and clears the
 * server property.
 */
package com.fennoria.pf_tw

import android.app.Application
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_tw.tw_list_edit_dialog.TwListEditDialogFragmentViewModel
import com.fennoria.shared_api.FennoRiaValidationException
import com.fennoria.stubs.twitter.TwitterServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Twitter list create dialog as its fragment drives it: the view model takes the fragment's
 * arguments, creates the list on the Twitter stand-in and hands the new list's id back.
 */
@RunWith(RobolectricTestRunner::class)
class TwListEditDialogTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = TwitterServer()
    private val alice = TPAccount(
        ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
        "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
    )
    /**
     * Unconfined runs each launched collector in the calling thread up to its first suspension, so
     * it is already collecting when createOrEdit is called. tearDown cancels this scope so the
     * collectors end with the test.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        // The value start returns is what twitter4j's local HTTP client is pointed at, so every
        // request in the test goes to this server.
        System.setProperty("twitter4j.http.localServer", server.start(0))
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        scope.cancel()
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        server.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    /**
     * The account id and instance name match the account added in setUp, so the list is created
     * under that account.
     */
    private fun newViewModel(): TwListEditDialogFragmentViewModel = TwListEditDialogFragmentViewModel().apply {
        // the arguments TwListEditDialogFragment.show gives it for a new list
        loadArgs(bundleOf("account_id" to "1001", "account_instance_name" to alice.accountIdWIN.instanceName.rawValue, "editListId" to -1L))
    }

    /**
     * Idles the main looper in 100 ms steps and sleeps 20 ms between them so work on other threads
     * can finish. It stops once done holds or after 10 s, and a timeout does not fail here; the
     * asserts after it report what is missing.
     */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    /**
     * Reads user 1001's lists straight from the server through a new twitter4j instance,
     * independent of the view model's state.
     */
    private fun ownLists() = TwitterInstanceProviderImpl().getTwitterInstance(alice).getUserLists(1001L)

    @Test
    fun savingCreatesThePrivateListAndHandsItsIdBack() {
        val viewModel = newViewModel()
        val dismissed = mutableListOf<Long?>()
        scope.launch { viewModel.dismissEvent.collect { dismissed += it } }

        viewModel.listTitle.value = "Kotlin friends"
        viewModel.listDescription.value = "people who write Kotlin"
        viewModel.isPublicList.value = false
        viewModel.createOrEdit()
        settle { dismissed.isNotEmpty() }

        // single fails if no list or more than one list was made, so exactly one create request
        // reached the server.
        val list = ownLists().single()
        assertEquals(listOf<Long?>(list.id), dismissed)
        assertEquals("Kotlin friends", list.name)
        assertEquals("people who write Kotlin", list.description)
        assertEquals(false, list.isPublic)
    }

    @Test
    fun anEmptyTitleIsRefusedAndNothingIsCreated() {
        val viewModel = newViewModel()
        val errors = mutableListOf<Exception>()
        scope.launch { viewModel.exceptionOccurred.collect { errors += it } }

        // No title was set, so validation refuses the request and reports it through
        // exceptionOccurred.
        viewModel.createOrEdit()
        settle { errors.isNotEmpty() }

        assertTrue(errors.single() is FennoRiaValidationException)
        assertEquals(0, ownLists().size)
    }
}
