package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_bsky.usecase.GatherLabelerInfoUseCase
import com.fennoria.pf_bsky.usecase.PinPostUseCase
import com.fennoria.pf_bsky.usecase.ReloadStatusUseCase
import com.fennoria.pf_bsky.usecase.RepostUseCase
import com.fennoria.pf_bsky.usecase.UnlikeUseCase
import com.fennoria.pf_bsky.usecase.UnpinPostUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.replaceItemAt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsTimelineFragmentViewModel : LazyColumnViewModel() {

    fun setJson(json: String?) {
        this.json = json
    }

    private var json: String? = null

    private var _paneInfo: PaneInfo? = null

    private val _uiState = MutableStateFlow(UiState())

    fun pinPost(status: FeedDefsFeedViewPost) {
        // The tab account is read before launching, so the action uses the account that was
        // current when it was requested.
        val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        viewModelScope.launch {
            withNetworkActioning {
                PinPostUseCase(accountIdWIN, this@BsTimelineFragmentViewModel).pinPost(status)
            }
        }
    }

    override fun refresh() {
        logger.dd { "refresh" }
        viewModelScope.launch {
            // The first load passes keepTop = false; a refresh passes true.
            loadItems(keepTop = true)
        }
    }

    fun reloadStatus(status: FeedDefsFeedViewPost) {
        viewModelScope.launch {
            withNetworkActioning {
                ReloadStatusUseCase(this@BsTimelineFragmentViewModel).reloadStatus(status)
            }
        }
    }

    /**
     * MutableStateFlow.update may rerun its lambda when another update lands first, so the
     * replacer can be called more than once and should have no side effects.
     */
    override fun replaceItemAt(index: Int, replacer: (ListData) -> ListData) {
        _uiState.update { uiState ->
            val items = replaceItemAt(uiState.items, index, replacer)
            uiState.copy(items = items)
        }
    }

    /**
     * Keeps the first item for each key and drops later ones, so keys A, B, A become A, B, in that
     * order.
     */
    override fun replaceItems(items: List<ListData>) {
        val distinctByKeyList = items.distinctBy {
            it.key
        }
        _uiState.update { uiState ->
            uiState.copy(items = distinctByKeyList)
        }
    }

    /**
     * Takes the account from the caller, unlike pinPost, which uses the tab account.
     */
    fun repost(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                RepostUseCase(accountIdWIN, this@BsTimelineFragmentViewModel).repost(status)
            }
        }
    }

    /**
     * The fetch itself happens in postsInNotificationQueueFetcher; only the index is queued here.
     */
    fun requestPostInNotification(index: Int) {
        viewModelScope.launch {
            postsInNotificationQueueFetcher.enqueue(index)
        }
    }

    fun setPreviewData(
        list: List<FeedDefsFeedViewPost>,
        paneInfo: PaneInfo,
    ) {
        // Items are set exactly as given, without the key deduplication that replaceItems applies.
        val listDataList = list.map {
            BsStatusListData(status = it)
        }.toMutableList()
        _uiState.update { uiState ->
            uiState.copy(items = listDataList)
        }
        _paneInfo = paneInfo
    }

    override fun startInitialLoader() {
        logger.dd { "startInitialLoader" }
        // Labeler gathering runs in its own coroutine, so it neither waits for nor delays the
        // first item load below.
        viewModelScope.launch {
            //-----------------------------------------------------------------------------------------------------------
            // ラベラー関連の情報を収集 これはタブの種類に関わらず収集する
            //-----------------------------------------------------------------------------------------------------------
            val gliuc = GatherLabelerInfoUseCase(viewModelScope, pagerFragmentViewModel)
            gliuc.gatherLabelerInfoAsync(
                onLabelerInfoUpdate = { labelerList ->
                    _uiState.update { uiState ->
                        uiState.copy(labelerList = labelerList)
                    }
                },
                onProfileMapUpdate = { profileMap ->
                    _uiState.update { uiState ->
                        uiState.copy(profileMap = profileMap)
                    }
                },
                onLabelerListDataUpdate = { labelMap ->
                    _uiState.update { uiState ->
                        uiState.copy(labelMap = labelMap)
                    }
                },
            )
        }
        //-----------------------------------------------------------------------------------------------------------
        // 最初のデータ取得
        //-----------------------------------------------------------------------------------------------------------
        viewModelScope.launch {
            //----------------------------------
            // 新着データ読み込み
            //----------------------------------
            loadItems(keepTop = false)

            //----------------------------------
            // フィードタブの場合
            //----------------------------------
            if (paneInfo.type == PaneType.BS_FEEDS) {
                // Runs only after loadItems has returned, and only on feed tabs.
                updatePinnedFeeds()
            }
        }
    }

    override fun tabChangedLogic() {
        actualTabChangedLogic()
    }

    fun unlike(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                UnlikeUseCase(accountIdWIN, this@BsTimelineFragmentViewModel).unlike(status)
            }
        }
    }

    fun unpinPost(status: FeedDefsFeedViewPost) {
        // The tab account is read before launching, so the unpin goes to the account current at
        // request time.
        val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        viewModelScope.launch {
            withNetworkActioning {
                UnpinPostUseCase(accountIdWIN, this@BsTimelineFragmentViewModel).unpinPost(status)
            }
        }
    }

}
