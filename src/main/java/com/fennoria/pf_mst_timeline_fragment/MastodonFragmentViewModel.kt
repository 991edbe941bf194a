/*
 * Extends a pager view model, passed in through onCreate, with Mastodon list and status actions,
 * and takes its logger and pane info from that pager view model. onCreate must therefore run
 * before any lazy property or reload is used. After a list is created, it clears the list cache,
 * adds the stored user to the new list, deletes the lists pane's cache file and blanks the stored
 * user id. Status reloads run in viewModelScope inside the pager's toolbarLoading wrapper.
 */
package com.fennoria.pf_mst_timeline_fragment

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.ListInfoForMastodon
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_timeline_fragment.presenter.MstFragmentReloadTootPresenter
import com.fennoria.pf_mst_timeline_fragment.presenter.MstListMemberPresenter
import com.fennoria.pf_timeline_fragment_impl.MastodonFragmentViewModelInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class MastodonFragmentViewModel
    : ViewModel(), MastodonFragmentViewModelInterface, KoinComponent {

    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set

    // Read once on first access and kept from then on. It throws if read before onCreate has set
    // pagerFragmentViewModel, and a later onCreate with another pager view model does not change
    // it.
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }

    val paneInfo: PaneInfo by lazy { pagerFragmentViewModel.paneInfo }

    val paneType: PaneType by lazy { paneInfo.type }

    // General

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    // Lists

    val mastodonListInfo: ListInfoForMastodon by lazy {
        ListInfoForMastodon()
    }

    override fun onMastodonListCreated(intent: Intent?, pagerFragmentImpl: PagerFragmentImpl) {
        viewModelScope.launch {
            mastodonListInfo.clearListCache()

            // A null intent and a missing extra both give -1.
            val listId = intent?.getLongExtra("LIST_ID", -1L) ?: -1L
            // Captured before the reset at the end of the coroutine, so the member add still gets
            // the stored id.
            val userIdForAddList = mastodonListInfo.userIdForAddList
            val listMemberOperationPresenter = MstListMemberPresenter(pagerFragmentImpl, this@MastodonFragmentViewModel)

            // add the user to the list
            listMemberOperationPresenter.addListMemberAsync(listId, userIdForAddList)

            // refresh lists
            pagerFragmentImpl.accountCacheFileDataStore.delete(PaneInfoImpl(PaneType.MST_LISTS).cacheFilename!!)

            // reset
            mastodonListInfo.userIdForAddList = ""
        }
    }

    fun reloadStatus(
        statusId: String,
        tabAccountIdWIN: AccountIdWIN,
        context: Context,
        viewModel: TimelineFragmentViewModelImpl
    ) {
        viewModelScope.launch {
            FragmentCoroutineUtil.toolbarLoading(pagerFragmentViewModel) {
                val mstFragmentReloadTootPresenter = MstFragmentReloadTootPresenter(
                    context,
                    logger,
                    viewModelScope,
                    viewModel
                )
                val result = mstFragmentReloadTootPresenter.reloadStatusAsync(statusId, tabAccountIdWIN)
                // A false result shows no message.
                if (result) {
                    pagerFragmentViewModel.showSnackbarOrToast(R.string.reloaded)
                }
            }
        }
    }
}
