/*
 * Shares one timeline's status list and loaded-id set with a pager fragment, and routes the pager
 * view model's scroll, reload and message events to that fragment's views. onCreate must run
 * first, because pagerFragmentViewModel is lateinit and logger reads it on first use.
 * setVideModelEvents subscribes against the fragment's view lifecycle, so it has to be called once
 * the fragment's view exists.
 */
package com.fennoria.pf_core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import java.util.HashSet
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

class SharedTimelineFragmentViewModel : ViewModel() {
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    val logger: MyLogger by lazy {
        pagerFragmentViewModel.logger
    }

    /**
     * The same list and set instances are handed to statusListOperator, so scrollToBottom below
     * reads the size this list has at that moment.
     */
    val mStatusList = LinkedList<ListData>()
    val mLoadedIdSet = HashSet<String>() // idリスト持ち方検討
    /**
     * Built on first access and given viewModelScope, which is cancelled when this ViewModel is
     * cleared.
     */
    val statusListOperator: StatusListOperationDelegate by lazy {
        StatusListOperationDelegate(
            mStatusList,
            mLoadedIdSet,
            logger,
            viewModelScope
        )
    }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    /**
     * LiveData observers and coroutines are tied to viewLifecycleOwner, so they stop when the
     * fragment's view is destroyed and must be registered again for each new view.
     */
    fun setVideModelEvents(fragment: PagerFragmentImpl) {
        pagerFragmentViewModel.scrollUpEvent.observe(fragment.viewLifecycleOwner, { scrollUp ->
            logger.dd("scroll up")
            fragment.mRecyclerViewPresenter.doScrollUp()
        })
        pagerFragmentViewModel.scrollDownEvent.observe(fragment.viewLifecycleOwner, { scrollDown ->
            logger.dd("scroll down")
            fragment.mRecyclerViewPresenter.doScrollDown()
        })
        pagerFragmentViewModel.scrollToTopOrReloadEvent.observe(fragment.viewLifecycleOwner, {
            logger.dd("scrollToTopOrReloadEvent")
            // With no swipe refresh layout, the event does nothing: there is no scroll and no
            // reload.
            fragment.mSwipeRefreshLayout ?: return@observe
            // A reload runs only when scrollToTop returns false.
            if (!fragment.mRecyclerViewPresenter.scrollToTop()) {
                logger.dd("** リロード開始")
                fragment.doReload()
            }
        })

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled whenever the fragment drops below RESUMED and restarts on
            // the next resume.
            fragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                fragment.pagerFragmentViewModel.scrollToTopEvent.collect {
                    logger.dd("scrollToTopEvent")
                    fragment.mRecyclerViewPresenter.scrollToTop()
                }
            }
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                fragment.pagerFragmentViewModel.scrollToBottomEvent.collect {
                    logger.dd("scrollToBottomEvent")
                    // The current item count is passed, so a list of 40 statuses gives
                    // scrollToBottom(40).
                    fragment.mRecyclerViewPresenter.scrollToBottom(mStatusList.size)
                }
            }
        }

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // This collector is not gated by repeatOnLifecycle, so it keeps collecting while the
            // fragment is stopped, until its view is destroyed.
            pagerFragmentViewModel.snackbarOrToastByStringId.collect { stringId ->
                logger.dd("snackbarOrToast")
                fragment.fennoRiaActivity?.showSnackbarOrToast(
                    pagerFragmentViewModel.tabAccountIdWIN,
                    fragment.getString(stringId)
                )
            }
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            pagerFragmentViewModel.snackbarOrToastByString.collect { (message, isLong) ->
                logger.dd("snackbarOrToast($message, $isLong)")
                if (isLong) {
                    // Long messages use the launcher-icon snackbar, which is not given
                    // tabAccountIdWIN.
                    fragment.fennoRiaActivity?.showSnackbarWithLauncherIcon(message)
                } else {
                    fragment.fennoRiaActivity?.showSnackbarOrToast(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        message
                    )
                }
            }
        }
    }

    fun setupRecyclerView(fragment: PagerFragmentImpl) {
        // RecyclerView のセットアップ（共通）
        RecyclerViewUtil.setupRecyclerView(fragment.mRecyclerViewPresenter.mRecyclerView, fragment.activity)

        // ViewPagerContent 用の TouchEventInterceptor を設置する
        fragment.mRecyclerViewPresenter.addViewPagerContentRecyclerViewTouchEventInterceptor()
    }
}
