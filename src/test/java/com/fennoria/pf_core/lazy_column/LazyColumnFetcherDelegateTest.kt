/*
 * Tests how LazyColumnFetcherDelegate updates the list and scroll state after a fetch lambda adds
 * rows to the current list and returns a MergeResult. setUp creates a pager view model from a pane
 * bundle and marks its job running. It then attaches the list view model and gives it the rows
 * "3", "2", "1". Each test sets the on-screen position (and, in one test, the unread index) before
 * fetchTwoNewerPosts adds "5" and "4" at the top. The delegate can only shift values that are
 * already set when the fetch runs.
 */
package com.fennoria.pf_core.lazy_column

import android.app.Application
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.TimelineTestApplication
import com.fennoria.shared_core.util.UsedPagerType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Loading the newer posts of a Compose timeline: where the list and the unread position go.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TimelineTestApplication::class)
class LazyColumnFetcherDelegateTest {

    /**
     * A row has only a type and an id, and the assertions compare rows by id.
     */
    private class Row(id: String) : ListData(Type.BS_STATUS, DataId(id))

    /**
     * Minimal list view model: the list lives in a StateFlow, replaceItems swaps it whole, and
     * itemCount reads its current size. startInitialLoader does nothing, so only the test's fetch
     * changes the list.
     */
    private class ListViewModel : LazyColumnViewModel() {
        private val items = MutableStateFlow<List<ListData>>(listOf())
        override val listItems: StateFlow<List<ListData>> = items
        override val itemCount: Int get() = items.value.size
        override fun startInitialLoader() {}
        override fun replaceItems(items: List<ListData>) {
            this.items.value = items
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = ListViewModel()

    @Before
    fun setUp() {
        val paneInfo = PaneInfoImpl(PaneType.BS_HOME_TIMELINE).also { it.accountIdWIN = AccountIdWIN.of("did:plc:alice", "bsky.social") }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        // onCreate reads the pane from the "paneInfoJson" and "position" keys; the other pane
        // setups in these tests use the same keys.
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to paneInfo.toJsonText(), "position" to 0))
        // the tab's fetch runs as its current job
        pagerFragmentViewModel.setCurrentJobRunning()
        viewModel.onCreate(pagerFragmentViewModel, MainActivityViewModelImpl(app))
        viewModel.replaceItems(listOf(Row("3"), Row("2"), Row("1")))
    }

    private fun fetchTwoNewerPosts(scrollPosType: ScrollPosType) = runBlocking {
        // The delegate gets the list as it is now. The lambda adds two rows at index 0 of the list
        // it is handed and returns them as the MergeResult's new rows.
        LazyColumnFetcherDelegate(viewModel, viewModel.listItems.value).fetchAsync(scrollPosType) { items ->
            val newer = listOf(Row("5"), Row("4"))
            items.addAll(0, newer)
            MergeResult(0, 1, UsedPagerType.InitialOrFollowing, newer)
        }
    }

    @Test
    fun newerPostsOnTopKeepTheRowShownAndTheUnreadPosition() {
        // Before the fetch, index 1 (row "2") is the row on screen.
        viewModel.updateScrollPositionFromScreen(1)
        viewModel.mLastUnreadItemIndex = 1

        // Keep adds the count of rows inserted above to both values: unread index 1 + 2 new rows =
        // 3.
        fetchTwoNewerPosts(ScrollPosType.Keep)

        assertEquals(listOf("5", "4", "3", "2", "1"), viewModel.listItems.value.map { it.id })
        // the row "2" moved from 1 to 3
        assertEquals(3, viewModel.scrollPositionToScreen.replayCache.last())
        assertEquals(3, viewModel.mLastUnreadItemIndex)
    }

    @Test
    fun theTopSettingGoesToTheNewestPost() {
        viewModel.updateScrollPositionFromScreen(1)

        fetchTwoNewerPosts(ScrollPosType.Top)

        // replayCache.last() is the last position sent to the screen. With Top it is 0, whatever
        // position was set before.
        assertEquals(0, viewModel.scrollPositionToScreen.replayCache.last())
    }
}
