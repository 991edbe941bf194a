package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.getStatus
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.isRepost
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.MultiTouchZoomingDelegate
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

class BsTimelineFragmentViewModel : LazyColumnViewModel() {

    private val _uiState: MutableStateFlow<UiState> = MutableStateFlow(UiState(listOf()))
    private val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    val searchText: MutableStateFlow<String> by lazy { searchTextInit(this) }
    private val requestFocusToSearchAreaEvent by lazy { requestFocusToSearchAreaEventInit() }
    private val searchGuideItems: List<SearchGuideItem> = listOf(
        SearchGuideItem("e.g.1) user:sample_user", R.string.search_guide_user_example),
        SearchGuideItem("e.g.2) from:user_one,user_two", R.string.search_guide_from_example),
        SearchGuideItem("from:user_three until:2022-11-18", R.string.search_guide_until_example),
    )

    val zoomingDelegate: MultiTouchZoomingDelegate by lazy { zoomingDelegateInit(this) }
    val readRepostPostDidToFirstReadRepostDidMap: MutableMap<String, String> = mutableMapOf()

    private fun zoomingDelegateInit(model: BsTimelineFragmentViewModel): MultiTouchZoomingDelegate {
        return MultiTouchZoomingDelegate(model)
    }

    private fun requestFocusToSearchAreaEventInit(): MutableSharedFlow<Unit> {
        return MutableSharedFlow()
    }

    private fun searchTextInit(
        model: BsTimelineFragmentViewModel
    ): MutableStateFlow<String> {
        return MutableStateFlow(model.paneInfo.param.searchName ?: "")
    }

    /**
     * Checks run in order and the first match wins: only reposts on the home timeline are
     * candidates, and only when the hide mode is not Show. Nothing in this method adds to
     * readRepostPostDidToFirstReadRepostDidMap.
     */
    fun checkReadRepostType(status: FeedDefsFeedViewPost): CheckReadRepostResult {
        if (paneInfo.type != PaneType.BS_HOME_TIMELINE) {
            return CheckReadRepostResult.Show
        }
        if (!status.isRepost) {
            return CheckReadRepostResult.Show
        }
        if (paneInfo.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Show) {
            return CheckReadRepostResult.Show
        }
        val postCid = status.post.cid ?: return CheckReadRepostResult.Show
        val did = status.reason?.asReasonRepost?.by?.did

        // The map goes from a post cid to the did of the first reposter seen. With no entry the
        // repost shows, and the repost by that same reposter keeps showing. A repost with no
        // reposter did shows only when no entry exists.
        if (readRepostPostDidToFirstReadRepostDidMap[postCid] == null) {
            return CheckReadRepostResult.Show
        }
        if (readRepostPostDidToFirstReadRepostDidMap[postCid] == did) {
            return CheckReadRepostResult.Show
        }
        // Any other reposter of an already-seen post is folded in Fold mode and hidden in every
        // other mode.
        return when (paneInfo.param.blueskyHideRepostMode) {
            PaneParam.BlueskyHideRepostMode.Fold -> CheckReadRepostResult.Fold
            else                                 -> CheckReadRepostResult.Hide
        }
    }

    enum class CheckReadRepostResult {
        Show, Fold, Hide
    }

    /**
     * A null cursor fetches from the newest posts, and Keep leaves the scroll position where it
     * is.
     */
    suspend fun reloadTopPostsKeepPos() {
        val newPager = BsPager(
            count = TPConfig(logger).tweetGetCount,
            cursor = null
        )
        val insertPosition = ScrollPosType.Keep
        BlueskyFetcher(this).fetchAsync(
            pagerSrc = newPager,
            scrollPosType = insertPosition,
            oldItems = uiState.value.items,
        )
    }

    suspend fun reloadStatusIn(status: FeedDefsFeedViewPost): Boolean {
        logger.dd { "start: ${status.post.uri}" }
        // A missing uri makes `!!` throw inside this try, so it ends up as a false return like any
        // failed load.
        val newStatus: FeedDefsPostView? = try {
            BsGetPostRepository(pagerFragmentViewModel.tabAccountIdWIN, logger).loadAsync(status.post.uri!!)
        } catch (e: Exception) {
            logger.ee("reloadStatusIn: ${status.post.uri}", e)
            null
        }
        if (newStatus == null) {
            logger.ww("差し替え対象が新しいデータに含まれませんでした")
            return false
        }

        // 指定postをIDで取得し、1件でも見つかれば差し替え
        var updatedWithNewData = false
        // Every loaded item with the same uri gets the new post, not only the first one.
        uiState.value.items.forEachIndexed { index, listData ->
            (listData as? BsStatusListData)?.let {
                if (it.isStatusLoaded()) {
                    val old = it.getStatus()
                    if (old?.post?.uri == newStatus.uri) {
                        logger.dd { "found at $index" }
                        // The item is changed in place rather than through _uiState, so redraw()
                        // below is what makes the change visible.
                        it.getStatus()?.post = newStatus
                        updatedWithNewData = true
                    }
                }
            }
        }
        if (!updatedWithNewData) {
            logger.ww("差し替え対象が新しいデータに含まれませんでした")
        } else {
            redraw()
        }
        // Returns true even when no item matched. False only means the post could not be loaded.
        return true
    }

    private fun showSearchGuide() {
        val items = mutableListOf<ListData>()
        items.add(
            SimpleLabelListData(
            "Search",
            labelResId = R.string.label_search_query,
        )
        )
        searchGuideItems.forEach {
            items.add(
                SimpleLabelListData(
                    it.label,
                    labelResId = it.resId,
                )
            )
        }

        _uiState.update {
            it.copy(items = items)
        }
    }

    /**
     * An empty query returns without touching the list. With delay set, the query is dropped if
     * searchText changed during the 300 ms wait or during the request.
     */
    suspend fun searchUser(query: String, nextPagerListData: BsPagerListData?, delay: Boolean) {
        if (query.isEmpty()) {
            return
        }

        if (delay) {
            delay(300)
            if (query != searchText.value) {
                logger.dd { "遅延中に書き換わったのでキャンセル($query)" }
                return
            }
        }

        if (nextPagerListData == null) {
            // 新検索の場合は表示をクリア
            _uiState.update {
                it.copy(items = listOf())
            }
        }

        val result = withContext(Dispatchers.IO) {
            searchUserResult(query, nextPagerListData)
        }
        val users = result.actors

        if (delay) {
            if (query != searchText.value) {
                logger.dd { "検索中に書き換わったのでキャンセル($query)" }
                return
            }
        }

        val items = if (nextPagerListData != null) {
            // 続き読みの場合は現在の内容を引き継ぐ
            _uiState.value.items.toMutableList().also {
                // The old pager item is removed so that only the new trailing pager item stays as
                // the "load more" entry.
                it.remove(nextPagerListData)
            }
        } else {
            mutableListOf()
        }
        if (users.isNotEmpty()) {
            users.forEach {
                items.add(BsUserListData(it))
            }
        }
        // A cursor means more results exist, so a pager item goes last.
        if (result.cursor != null) {
            val listData = BsPagerListData(BsPager(cursor = result.cursor))
            items.add(listData)
        }

        _uiState.update {
            it.copy(items = items)
        }
    }

    suspend fun quickSearch(query: String) {
        if (query.isEmpty()) {
            showSearchGuide()
            return
        }
        // Queries with a space or colon are left to search(), which handles advanced syntax.
        if (Regex("[ :]").containsMatchIn(query)) { // " " or ":" 含む場合は高度な検索とみなしてやらない
            logger.dd { advancedQuerySkipMessage() }
            return
        }
        delay(300)
        if (query != searchText.value) {
            logger.dd { "遅延中に書き換わったのでキャンセル($query)" }
            return
        }

        val users = withContext(Dispatchers.IO) {
            quickSearchActors(this@BsTimelineFragmentViewModel, query)
        }

        // Drops the result if the text changed while the request ran, so a slower older query
        // cannot overwrite a newer one.
        if (query != searchText.value) {
            logger.dd { "検索中に書き換わったのでキャンセル($query)" }
            return
        }

        // An empty result leaves an empty list, with no header and no "more" button.
        val items = mutableListOf<ListData>()
        if (users.isNotEmpty()) {
            items.add(
                SimpleLabelListData(
                    "Users",
                    labelResId = R.string.label_users,
                )
            )
            users.forEach {
                items.add(BsUserListData(it))
            }
            items.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.BS_SEARCH_MORE))
        }

        _uiState.update {
            it.copy(items = items)
        }
    }

    private fun advancedQuerySkipMessage(): String {
        return "\"\" \" や \":\" を含むので高度なクエリーの検索を行っているとみなして検索しない\""
    }

    fun search(query: String) {
        if (query.isEmpty()) {
            pagerFragmentViewModel.showSnackbarOrToast("検索文字列を入力してください")
            return
        }
        viewModelScope.launch {
            loadItems(true)
        }
    }
}
