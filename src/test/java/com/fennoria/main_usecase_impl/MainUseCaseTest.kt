package com.fennoria.main_usecase_impl

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.main_usecase_impl.usecase.AddAccountPresenter
import com.fennoria.main_usecase_impl.usecase.ShowAccountListPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_api.LoginType
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The main screen's use cases as the main activity reaches them (App, its Koin container and
 * FennoRia, with the billing stand-in that answers unpaid).
 */
@RunWith(RobolectricTestRunner::class)
class MainUseCaseTest {

    private val alice = TPAccount.of("1", "alice", "mastodon.example", ServiceType.Mastodon)
    private val bob = TPAccount.of("2", "bob", "mastodon.example", ServiceType.Mastodon)

    private val accountRepository get() = GlobalContext.get().get<AccountRepository>()
    private val accountProvider get() = GlobalContext.get().get<AccountProvider>()

    /**
     * Stores the accounts; the first one is the current account.
     */
    private fun login(vararg accounts: TPAccount) {
        accounts.forEach { accountRepository.addNewAccount(it) }
        accountProvider.saveCurrentAccountToSharedPreferences(accounts.first())
    }

    /**
     * The account store caches its list for the whole process: the next test starts without these.
     */
    @After
    fun logOut() {
        accountRepository.accounts.forEach { accountRepository.deleteAccount(it.accountIdWIN) }
    }

    private fun startMainScreen(): FennoRia {
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * A tab move picks the first tab of the type for that account (the main account's tabs hold
     * no account of their own); without such a tab nothing moves.
     */
    @Test
    fun tabMovesPickTheFirstTabOfTheTypeForTheAccount() {
        login(alice, bob)
        Deck().apply {
            add(PaneInfoImpl(PaneType.MST_HOME_TIMELINE))
            add(PaneInfoImpl(PaneType.MST_REPLY).also { it.accountIdWIN = bob.accountIdWIN })
            add(PaneInfoImpl(PaneType.MST_REPLY))
        }.save(alice.accountIdWIN)
        val activity = startMainScreen()
        val moveTabPresenter = activity.mainUseCaseProvider.moveTabPresenter(activity)

        assertTrue(moveTabPresenter.moveToTab(PaneType.MST_REPLY, AccountIdWIN.DEFAULT))
        assertEquals(2, activity.viewModel.currentTab)
        assertTrue(moveTabPresenter.moveToTab(PaneType.MST_REPLY, bob.accountIdWIN))
        assertEquals(1, activity.viewModel.currentTab)

        assertFalse(moveTabPresenter.moveToTab(PaneType.MST_NOTIFICATIONS, AccountIdWIN.DEFAULT))
        assertEquals(1, activity.viewModel.currentTab)

        moveTabPresenter.moveToHomeTab()
        assertEquals(0, activity.viewModel.currentTab)
    }

    /**
     * Picking another account in the account list (shown once the accounts' users were looked up
     * on the fediverse stand-in) makes it the current account and restarts the main screen; the
     * current account's row changes nothing.
     */
    @Test
    fun accountListSwitchesToThePickedAccount() {
        val host = FediverseServer.start(0).removePrefix("http://")
        try {
            val alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
            val bob = TPAccount.of("2", "bob", host, ServiceType.Mastodon).copy(token = "token-bob")
            login(alice, bob)
            val activity = startMainScreen()

            // rows: alice, bob, then adding and reordering
            fun showListAndClickRow(position: Int) {
                val listView = showAccountList(activity)
                listView.adapter.getView(position, null, listView).findViewById<TextView>(android.R.id.text1)!!.performClick()
                ShadowLooper.idleMainLooper()
            }

            showListAndClickRow(0)
            assertEquals(alice.accountIdWIN, accountProvider.mainAccountIdWIN)
            assertNull(shadowOf(activity).nextStartedActivity)

            showListAndClickRow(1)
            assertEquals(bob.accountIdWIN, accountProvider.mainAccountIdWIN)
            assertEquals(FennoRia::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertTrue(activity.isFinishing)
        } finally {
            FediverseServer.stop()
        }
    }

    /**
     * The current account's row carries the orange label even when the account has a color.
     */
    @Test
    fun accountListMarksTheColoredCurrentAccountOrange() {
        val host = FediverseServer.start(0).removePrefix("http://")
        try {
            login(TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice", accountColor = 0xff2196f3.toInt()))
            val listView = showAccountList(startMainScreen())
            val label = listView.adapter.getView(0, null, listView).findViewById<View>(R.id.left_label_color_indicator)!!
            assertEquals(TPColor.COLOR_ORANGE.value, (label.background as ColorDrawable).color)
        } finally {
            FediverseServer.stop()
        }
    }

    /**
     * The account list's rows, once its dialog is up.
     */
    private fun showAccountList(activity: FennoRia): ListView {
        val previous = ShadowDialog.getLatestDialog()
        ShowAccountListPresenter(activity).show()
        return waitForNewListDialog(previous).listView
    }

    /**
     * The list dialog, once up (a progress dialog shows while the users are looked up).
     */
    private fun waitForNewListDialog(previous: Dialog?): AlertDialog {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog !== previous && dialog is AlertDialog && dialog.isShowing && dialog.listView != null) {
                return dialog
            }
            check(System.currentTimeMillis() < end) { "no dialog shown" }
            Thread.sleep(20)
        }
    }

    /**
     * The edition check stays in force: unpaid, the free edition holds 3 accounts, so a fourth is
     * refused (no login screen) while a third may be added.
     */
    @Test
    fun addingAnAccountOverTheUnpaidLimitIsRefused() {
        login(alice)
        val activity = startMainScreen()

        AddAccountPresenter(activity).addAccount(accountCount = 3, reauth = false)
        assertNull(activity.viewModel.startOnboardingLoginActivityEvent.value)
        assertEquals(activity.getString(R.string.over_account_count_not_subscription), ShadowToast.getTextOfLatestToast())

        AddAccountPresenter(activity).addAccount(accountCount = 2, reauth = false)
        assertEquals(LoginType.AddAccount, activity.viewModel.startOnboardingLoginActivityEvent.value)
    }

    /**
     * A list tab goes into the shown home once; asking again only says it is already there.
     */
    @Test
    fun aListTabIsAddedToTheHomeOnce() {
        login(alice)
        val activity = startMainScreen()
        val before = activity.viewModel.tabCount
        val useCase = activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)

        useCase.addMstListToHome(5L, "friends", AccountIdWIN.DEFAULT, alice.accountIdWIN)
        useCase.addMstListToHome(5L, "friends", AccountIdWIN.DEFAULT, alice.accountIdWIN)

        assertEquals(before + 1, activity.viewModel.tabCount)
        val added = activity.viewModel.paneInfo(before)
        assertEquals(PaneType.MST_LIST, added.type)
        assertEquals(5L, added.param.listIdAsLong)
        assertEquals(activity.getString(R.string.add_user_list_to_home_already_added), ShadowToast.getTextOfLatestToast())
    }
}
