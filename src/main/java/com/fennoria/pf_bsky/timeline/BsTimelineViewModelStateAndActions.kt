/*
 * Holds a Bluesky timeline pane's screen state as one immutable UiState in a StateFlow. Every
 * change copies that state inside update, so writers that each touch one field don't lose each
 * other's changes. startInitialLoader starts two coroutines: one gathers labeler and label data,
 * the other loads items and then refreshes pinned feeds. Post actions are built and then run
 * through withNetworkActioning in viewModelScope. setPreviewData must run before paneInfo is read.
 */
package com.fennoria.pf_bsky.timeline

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_bsky.timeline.fetcher.PostsInNotificationQueueFetcher
import com.fennoria.pf_bsky.usecase.GatherLabelerInfoUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.replaceItemAt
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsTimelineViewModel : LazyColumnViewModel() {

    /**
     * requestPostInNotification reads this without a check, so it must be assigned first or the
     * lateinit access throws.
     */
    lateinit var postsInNotificationQueueFetcher: PostsInNotificationQueueFetcher
        @VisibleForTesting set

    private var _paneInfo: PaneInfo? = null
    /**
     * Throws NullPointerException until setPreviewData has stored a PaneInfo, and
     * startInitialLoader reads it after loading items.
     */
    override val paneInfo get() = _paneInfo!!

    private var json: String? = null

    // 状態
    data class UiState(
        override val items: List<ListData> = listOf(),
        val labelers: List<ListData>? = null,
        val profileLabels: Map<String, Any>? = null,
        val postLabels: Map<String, Any>? = null,
        override val config: TPConfig.ComposeAwareConfig? = null,
        val pinnedFeeds: Set<String>? = null,
    ) : ZoomState

    /**
     * Starts with no items and every optional field null until the loader callbacks or
     * redrawByConfig fill them in.
     */
    private val _uiState = MutableStateFlow(UiState())
    /**
     * Get current ui state flow.
     */
    override val uiState: StateFlow<UiState> by lazy { _uiState }

    override fun replaceItemAt(
        index: Int,
        replacer: (ListData) -> ListData,
    ) {
        _uiState.update { currentUiState ->
            val items = replaceItemAt(currentUiState.items, index, replacer)
            currentUiState.copy(items = items)
        }
    }

    override fun replaceItems(items: List<ListData>) {
        // 同一キーの要素は最初の1件のみ残す
        val itemsDeduped = items.distinctBy { it.key }
        // Example: items keyed a, b, a become a, b, and the earlier a wins.
        _uiState.update { currentUiState ->
            currentUiState.copy(items = itemsDeduped)
        }
    }

    fun setPreviewData(
        list: List<FeedDefsFeedViewPost>,
        paneInfo: PaneInfo,
    ) {
        // Each post is wrapped as BsStatusListData and replaces the items wholesale, without the
        // key de-duplication that replaceItems applies.
        val items =
            list.map {
                BsStatusListData(it)
            }.toList()
        _uiState.update { currentUiState ->
            currentUiState.copy(items = items)
        }
        this._paneInfo = paneInfo
    }

    fun redrawByConfig() {
        // Only config changes, while items and label data stay as they are.
        _uiState.update { currentUiState ->
            currentUiState.copy(
                config = TPConfig.ComposeAwareConfig(),
            )
        }
    }

    /**
     * タブ開始時処理.
     */
    override fun startInitialLoader() {
        logger.dd { "startInitialLoader" }
        // This coroutine and the item-loading one below run independently, so slow labeler
        // gathering does not hold back the timeline.
        viewModelScope.launch {
            // ラベラー情報収集
            val gatherLabelerInfoUseCase = GatherLabelerInfoUseCase(viewModelScope, pagerFragmentViewModel)
            // Each callback patches a single field through update, so the callbacks may arrive in
            // any order without overwriting one another.
            gatherLabelerInfoUseCase.gatherLabelerInfoAsync(
                labelersCallback = { labelers ->
                    _uiState.update { currentUiState ->
                        currentUiState.copy(
                            labelers = labelers,
                        )
                    }
                },
                profileLabelsCallback = { profileLabels ->
                    _uiState.update { currentUiState ->
                        currentUiState.copy(
                            profileLabels = profileLabels,
                        )
                    }
                },
                postLabelsCallback = { postLabels ->
                    _uiState.update { currentUiState ->
                        currentUiState.copy(
                            postLabels = postLabels,
                        )
                    }
                },
            )
        }
        viewModelScope.launch {
            loadItems(clearExisting = false)
            // Pinned feeds are refreshed only for feed panes, and only after loadItems has
            // returned.
            if (paneInfo.type == PaneType.BS_FEEDS) {
                // ピン止めフィード更新
                updatePinnedFeeds()
            }
        }
    }

    override fun tabChangedLogic() {
        actualTabChangedLogic()
    }

    override fun refresh() {
        logger.dd { "refresh" }
        viewModelScope.launch {
            // Unlike the initial load, a refresh discards the existing items.
            loadItems(clearExisting = true)
        }
    }

    fun reloadStatus(status: FeedDefsFeedViewPost) {
        viewModelScope.launch {
            // The action is built first as an argument and then run by withNetworkActioning in the
            // same coroutine.
            withNetworkActioning(
                reloadStatusAction(viewModel = this@BsTimelineViewModel, status = status),
            )
        }
    }

    fun repost(
        status: FeedDefsFeedViewPost,
        accountIdWIN: AccountIdWIN,
    ) {
        viewModelScope.launch {
            withNetworkActioning(
                repostAction(accountIdWIN = accountIdWIN, viewModel = this@BsTimelineViewModel, status = status),
            )
        }
    }

    fun unlike(
        status: FeedDefsFeedViewPost,
        accountIdWIN: AccountIdWIN,
    ) {
        viewModelScope.launch {
            withNetworkActioning(
                unlikeAction(accountIdWIN = accountIdWIN, viewModel = this@BsTimelineViewModel, status = status),
            )
        }
    }

    fun pinPost(status: FeedDefsFeedViewPost) {
        // The tab's account is read before launching, whereas repost and unlike take the account
        // from the caller.
        val tabAccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        viewModelScope.launch {
            this@BsTimelineViewModel.withNetworkActioning(
                pinPostAction(tabAccountIdWIN, this@BsTimelineViewModel, status),
            )
        }
    }

    fun unpinPost(status: FeedDefsFeedViewPost) {
        val tabAccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        viewModelScope.launch {
            this@BsTimelineViewModel.withNetworkActioning(
                unpinPostAction(tabAccountIdWIN, this@BsTimelineViewModel, status),
            )
        }
    }

    fun setJson(json: String?) {
        this.json = json
    }

    fun requestPostInNotification(position: Int) {
        // While the fetcher reports an error, requests are dropped with a warning rather than
        // queued.
        if (postsInNotificationQueueFetcher.isError()) {
            logger.ww("postsInNotificationQueueFetcher is error, so skip enqueue")
            return
        }
        viewModelScope.launch {
            // Each new request starts with a retry count of zero.
            postsInNotificationQueueFetcher.enqueue(position, retryCount = 0)
        }
    }
}
