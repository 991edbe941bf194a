/*
 * Keeps the status list and loaded-ID set for one timeline page and connects a pager fragment's
 * view to the events of its pager view model. onCreate must run before anything reads logger or
 * statusListOperator, because both lazily read the lateinit pagerFragmentViewModel and throw if it
 * is unset. setVideModelEvents observes scroll LiveData and collects scroll and message flows,
 * sending each event to the fragment's recycler presenter or its activity. setupRecyclerView
 * configures the fragment's recycler view and adds a touch interceptor.
 */
package com.fennoria.pf_timeline_fragment_impl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import java.util.HashSet
import java.util.LinkedList

class SharedTimelineFragmentViewModel : ViewModel() {
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set

    val logger: MyLogger by lazy{
        pagerFragmentViewModel.logger
    }

    /**
     * The delegate built below receives these same list and set instances, so both share one store
     * of loaded statuses.
     */
    val mStatusList = LinkedList<ListData>()

    val mLoadedIdSet = HashSet<String>()

    /**
     * Built on first access; it is given viewModelScope, which is cancelled when this view model
     * is cleared.
     */
    val statusListOperator by lazy {
        StatusListOperationDelegate(mStatusList, mLoadedIdSet, logger, viewModelScope)
    }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    fun setVideModelEvents(f: PagerFragmentImpl) {
        f.viewLifecycleOwner.let { owner ->
            pagerFragmentViewModel.scrollUpEvent.observe(owner) {
                f.mRecyclerViewPresenter.doScrollUp()
            }
            pagerFragmentViewModel.scrollDownEvent.observe(owner) {
                f.mRecyclerViewPresenter.doScrollDown()
            }
            // Does nothing at all while the fragment's mSwipeRefreshLayout is null.
            pagerFragmentViewModel.scrollToTopOrReloadEvent.observe(owner) {
                if (f.mSwipeRefreshLayout == null) {
                    return@observe
                }

                if (f.mRecyclerViewPresenter.scrollToTop()) {
                    // スクロールして上部以外の要素を表示した
                } else {
                    // スクロールトップにいるのでリロード実行
                    logger.dd("** リロード開始")
                    f.doReload()
                }
            }
            // These two scroll flows are collected only while the fragment is RESUMED:
            // repeatOnLifecycle stops collecting on pause and starts again on resume.
            owner.lifecycleScope.launch {
                f.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    f.pagerFragmentViewModel.scrollToTopEvent.collect {
                        logger.dd("scrollToTopEvent")
                        f.mRecyclerViewPresenter.scrollToTop()
                    }
                }
            }
            owner.lifecycleScope.launch {
                f.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    f.pagerFragmentViewModel.scrollToBottomEvent.collect {
                        logger.dd("scrollToBottomEvent")
                        // Passes the current number of items in mStatusList to the presenter.
                        f.mRecyclerViewPresenter.scrollToBottom(mStatusList.size)
                    }
                }
            }
            // The message flows are collected for the whole view lifecycle scope, not only while
            // resumed, and a null fennoRiaActivity skips the message.
            owner.lifecycleScope.launch {
                pagerFragmentViewModel.snackbarOrToastByStringId.collect { messageId ->
                    logger.dd("snackbarOrToast")
                    f.fennoRiaActivity?.showSnackbarOrToast(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        messageId
                    )
                }
            }
            owner.lifecycleScope.launch {
                pagerFragmentViewModel.snackbarOrToastByString.collect { message ->
                    logger.dd("snackbarOrToast")
                    f.fennoRiaActivity?.showSnackbarOrToast(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        message
                    )
                }
            }
        }
    }

    fun setupRecyclerView(f: PagerFragmentImpl) {
        RecyclerViewUtil.setupRecyclerView(
            f.mRecyclerViewPresenter.mRecyclerView,
            f.activity
        )
        f.mRecyclerViewPresenter.addViewPagerContentRecyclerViewTouchEventInterceptor()
    }
}
