package com.fennoria

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.login.ui.LoginActivity
import com.fennoria.main.MainResourceIds
import com.fennoria.shared_api.LoginType
import com.fennoria.shared_core.BottomToolbarConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The main screen as the app starts it: com.fennoria.App, its Koin modules (ActivityProvider,
 * FragmentProvider, ServiceFunctionProvider, FennoRiaAdDelegate) and AppComponent.inject(FennoRia).
 */
@RunWith(RobolectricTestRunner::class)
class FennoRiaTest {

    private fun login(account: TPAccount) {
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(account)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(account)
    }

    /**
     * A first start (no account): the main screen can't show the home deck, so it opens the login
     * screen for a new account and closes.
     */
    @Test
    fun withoutAccountOpensLoginForANewAccount() {
        // Only created: an activity finished in onCreate is not started (Robolectric's setup() would
        // start it anyway).
        val controller = Robolectric.buildActivity(FennoRia::class.java).create()
        val activity = controller.get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)
        assertEquals(LoginType.NewAccount.value, started.getStringExtra("type"))
        assertTrue(activity.isFinishing)
    }

    /**
     * With an account: the account's home deck is in the pager, one page per tab, the title is the
     * current tab's title and the side menu lists the same tabs below its profile header.
     */
    @Test
    fun withAccountShowsTheDecksTabs() {
        login(TPAccount.of("1", "alice", "mastodon.example", ServiceType.Mastodon))

        val controller = Robolectric.buildActivity(FennoRia::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()

        val tabCount = activity.viewModel.tabCount
        assertTrue(tabCount > 0)
        val pager = activity.binding.drawerLayoutArea.pager
        assertEquals(tabCount, pager.adapter!!.count)

        val title = activity.viewModel.getTabTitle(pager.currentItem)!!.title
        assertEquals(title, activity.supportActionBar!!.title)

        val tabList = activity.findViewById<RecyclerView>(MainResourceIds.id.tab_list_recycler_view)!!
        assertEquals(tabCount, tabList.adapter!!.itemCount)
        val icon = activity.findViewById<View>(MainResourceIds.id.profileIcon)!!
        assertTrue(tabList.height > 0)
        assertTrue(top(tabList) >= top(icon) + icon.height)
    }

    private fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

    /**
     * Another tab picked in the side menu becomes the pager's page and the title follows it.
     */
    @Test
    fun sideMenuClickMovesToThatTab() {
        login(TPAccount.of("1", "alice", "mastodon.example", ServiceType.Mastodon))
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val last = activity.viewModel.tabCount - 1

        activity.viewModel.sideMenuClicked.value = last
        // the title follows the page after a short delay
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)

        assertEquals(last, activity.binding.drawerLayoutArea.pager.currentItem)
        assertEquals(activity.viewModel.getTabTitle(last)!!.title, activity.supportActionBar!!.title)
    }

    /**
     * The bottom toolbar shows the configured slots: the hidden-button slot is gone, the home
     * button shows for the home deck; the shown buttons share the bar's width with the menu button.
     */
    @Test
    fun bottomToolbarShowsTheConfiguredButtons() {
        login(TPAccount.of("1", "alice", "mastodon.example", ServiceType.Mastodon))
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        for (button in BottomToolbarConfig.buttons) {
            val layout = activity.findViewById<View>(button.layoutId)!!
            when (button.function) {
                BottomToolbarFunction.NONE -> assertEquals(View.GONE, layout.visibility)
                BottomToolbarFunction.HOME -> assertEquals(View.VISIBLE, layout.visibility)
                else -> {}
            }
            if (layout.visibility == View.VISIBLE) assertTrue(button.function.name, activity.findViewById<View>(button.buttonId)!!.width > 0)
        }
        assertTrue(activity.binding.drawerLayoutArea.bottomToolbarLayout.menuButton.width > 0)
    }
}
