package com.fennoria

import android.app.Application
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * A link opened in the custom tab from alice's Misskey home tab (the fediverse stand-in) carries
 * the share and copy link menu items, whose broadcasts the app's receivers turn into a VIEW of
 * the page's URL for another app to open and a copy of it to the clipboard.
 */
@RunWith(RobolectricTestRunner::class)
class CustomTabsMenuItemsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private var controller: org.robolectric.android.controller.ActivityController<FennoRia>? = null

    @After
    fun tearDown() {
        // the tabs' work stops with the screen (the deletion of old tab records their load
        // schedules 3 seconds on would reach the next test's databases)
        controller?.pause()?.stop()?.destroy()
        FediverseServer.stop()
    }

    @Test
    fun theCustomTabsMenuItemsShareAndCopyThePagesUrl() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        val alice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
        // a browser that offers custom tabs
        val browser = ComponentName("com.example.browser", "com.example.browser.CustomTabsService")
        shadowOf(app.packageManager).addServiceIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForService(browser, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().also { controller = it }.get()
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == PaneType.MKY_HOME_TIMELINE }
        val tab = activity.mFragmentPagerAdapter!!.getFragment(position) as LegacyTimelineFragment
        // the home tab shows alice's notes from the stand-in
        var waits = 0
        while (!tab.viewModel.mStatusList.any { it is MkyNoteListData } || tab.pagerFragmentViewModel.isCurrentJobRunning()) {
            check(waits++ < 200) { "no notes shown" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }

        // a link long-tapped in a row, then the link menu's "open with the internal browser"
        val url = "https://example.com/page"
        tab.onTextViewLongTapURL(url, 0)
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        val rows = (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1)!! }
        rows.first { it.text == app.getString(R.string.config_open_link_with_internal_browser) }.performClick()
        ShadowLooper.idleMainLooper()

        val customTab = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.browser", customTab.`package`)
        assertEquals(url, customTab.dataString)
        @Suppress("DEPRECATION")
        val items = customTab.getParcelableArrayListExtra<Bundle>("android.support.customtabs.extra.MENU_ITEMS")!!
        assertEquals(listOf(app.getString(R.string.menu_share), app.getString(R.string.copy_link)),
            items.map { it.getString("android.support.customtabs.customaction.MENU_ITEM_TITLE") })

        // the browser sends an item's broadcast with the page's URL as its data
        @Suppress("DEPRECATION")
        fun tap(item: Bundle) = item.getParcelable<PendingIntent>("android.support.customtabs.customaction.PENDING_INTENT")!!
            .send(app, 0, Intent().setData(Uri.parse(url)))
        tap(items[1])
        ShadowLooper.idleMainLooper()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(url, clip.getItemAt(0).uri.toString())
        assertEquals(app.getString(R.string.browser_url_confirm_copied), ShadowToast.getTextOfLatestToast())

        tap(items[0])
        ShadowLooper.idleMainLooper()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, share.action)
        assertEquals(url, share.dataString)
    }
}
