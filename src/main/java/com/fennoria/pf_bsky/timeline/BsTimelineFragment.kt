package com.fennoria.pf_bsky.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.util.PagerType
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class BsTimelineFragment : MicroBlogFragment() {
    val logger = MyURLJoinLog()
    private val loadRequestedKey = "loadRequested"
    /**
     * Both view models are scoped to this fragment.
     */
    override val viewModel: BsTimelineFragmentViewModel by viewModels()
    private val lazyColumnViewModel: LazyColumnViewModel by viewModels()

    override fun getPagerType(): PagerType = PagerType.Empty

    /**
     * Missing arguments or a missing key both mean no load on create.
     */
    override fun needToLoadOnCreate(): Boolean = arguments?.getBoolean(loadRequestedKey) ?: false

    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ThemedContent {
            AppContainer {
                BsTimelineFragmentScreen(viewModel = viewModel)
            }
        }.apply {
            // The composition is disposed when the fragment's view is destroyed rather than when
            // it detaches from the window, so it survives detach while the view lives.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner.lifecycle)
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        collectFlows()
        initWhenCurrentAccountAvailable()
    }

    override fun handleOnResume() {
        logger.dd("start")
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED: it is cancelled on stop and
            // restarted on each start, and it ends with the view's lifecycle, not the fragment's.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }

                launch {
                    viewModel.determineScrollPosTypeEvent.collect { data ->
                        // null means the user cancelled the scroll position dialog
                        val type = ScrollPosChooser(requireContext()).getOrSelectByDialog(
                            data.gapRequest,
                            data.pagerType,
                            data.forceShowGapPositionDialog
                        )
                        // On cancel, onProceeded is never called, so the pending request is
                        // dropped.
                        if (type == null) {
                            logger.dd { "cancel" }
                            return@collect
                        }
                        data.onProceeded(type)
                    }
                }

                launch {
                    eventBus.userMuteStatusChanged.collect { name ->
                        logger.dd { "ユーザーのミュート状態変更: @$name" }
                        // mute status changed, so reset the cached mute results
                        SharedAppCache.sMuteStatusIdCache.c()
                        // This must run after the cache is cleared, or items would be redrawn with
                        // the old mute results.
                        viewModel.redraw()
                    }
                }
            }
        }
    }

    override fun onEvent(msg: String) {
    }

    override fun onChangeProgress() {
    }

    override fun onDataSetChanged() {
    }

    override fun onItemClicked(requestId: String?, clickedItemIndex: Int, clickedItemIndexTop: Int) {
    }

    override fun onBackPressed(): OnBackPressedResult {
        return OnBackPressedResult.NOT_HANDLED
    }

    override fun executeCommand(command: String?) {
    }
}
