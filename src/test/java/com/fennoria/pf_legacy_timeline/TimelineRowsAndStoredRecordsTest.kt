package com.fennoria.pf_legacy_timeline

import android.app.Application
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.AuthInstanceProvider
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_impl.DatabaseRepositoryImpl
import com.fennoria.db_impl.TabDataStoreImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.pf_core.DeletableTabRecordsChecker
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.timeline_repository.RepositoryTestKoin
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import com.fennoria.db_impl.openFreshDatabases
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.annotation.Config

/**
 * The database and accounts of the repository tests' Koin container; the tab titles read the
 * accounts through the application, as in the app.
 */
class TimelineTestApplication : Application(), AuthInstanceProvider {
    // the next test's application starts its own container
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    override val accountProvider: AccountProvider get() = get(AccountProvider::class.java)
    override val accountRepository: AccountRepository get() = get(AccountRepository::class.java)
    override val flavorConstants: FlavorConstants get() = get(FlavorConstants::class.java)

    override fun onCreate() {
        super.onCreate()
        stopKoin()
        RepositoryTestKoin.start(this)
        Theme.currentTheme = Theme()
    }
}

/**
 * A Mastodon home tab's rows as the timeline holds them, and the records stored for the tab
 * beyond the rows it shows, which the deletable-records check removes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TimelineTestApplication::class)
class TimelineRowsAndStoredRecordsTest {

    private class Row(type: Type, id: String) : ListData(type, DataId(id))

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logger = MyLogger("[test]")
    private val account = AccountIdWIN.of("1", "mastodon.example")
    private val paneInfo = PaneInfoImpl(PaneType.MST_HOME_TIMELINE).also { it.accountIdWIN = account }
    private lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
    private lateinit var viewModel: LegacyTimelineFragmentViewModelImpl

    @Before
    fun setUp() {
        openFreshDatabases()
        pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to paneInfo.toJsonText(), "position" to 0))
        val shared = SharedTimelineFragmentViewModel().also { it.onCreate(pagerFragmentViewModel) }
        viewModel = LegacyTimelineFragmentViewModelImpl(app, SavedStateHandle())
        viewModel.onCreate(pagerFragmentViewModel, shared, MainActivityViewModelImpl(app))
    }

    @Test
    fun aPagerBeforeAPostIsAGapAndTheLastPostShownIsTheLimit() {
        viewModel.mStatusList.addAll(
            listOf(
                Row(ListData.Type.MST_STATUS, "105"),
                Row(ListData.Type.MST_PAGER, "104"),
                Row(ListData.Type.MST_STATUS, "103"),
                Row(ListData.Type.MST_PAGER, "102"),
                DummySpacerListData(1.0),
            )
        )

        // the pager at 1 stands for posts missing between two shown ones: a gap
        assertTrue(viewModel.isNextPositionStatus(1, ListData.Type.MST_STATUS))
        // the pager at 3 is the end of the list: older posts
        assertFalse(viewModel.isNextPositionStatus(3, ListData.Type.MST_STATUS))
        // the stored records older than this are the deletable ones; pagers and the spacer don't count
        assertEquals("103", viewModel.lastItemLongDataId)
    }

    @Test
    fun theStoredRecordsPastTheLastRowShownAreDeleted() {
        val tabKey = paneInfo.tabKey!!
        runBlocking {
            DatabaseRepositoryImpl(app, logger).replaceTabRecordsAndDeleteUnusedRecords(
                account, tabKey, (105 downTo 101).map { MstConversationListData(DataId(it.toString()), null) }, true
            )
        }
        val tabDataStore: TabDataStore = TabDataStoreImpl(app, logger)
        val tabId = tabDataStore.getTabId(account, tabKey)!!
        assertEquals(5, tabDataStore.getTabRecordCount(tabId))

        runBlocking { DeletableTabRecordsChecker(pagerFragmentViewModel, tabKey, "103").startAsync() }
        // the deletion starts 3 seconds after the check, off the main thread
        val deadline = System.currentTimeMillis() + 10_000
        while (tabDataStore.getTabRecordCount(tabId) == 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertEquals(listOf("105", "104", "103"), tabDataStore.getTabRecordListOrderByDidDesc(tabId, 10).map { it.did.did })
    }
}
