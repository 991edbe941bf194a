/*
 * Backs a Bluesky timeline pane that also serves user search, and keeps the visible rows in one
 * immutable list inside a StateFlow that every method replaces through update. Typed text goes
 * through onSearchViewTextChangedDebounced, which stores it in searchText and then runs
 * quickSearch. quickSearch and searchUser compare their query with searchText after each wait, so
 * a result for text the user has since changed is thrown away. Pager rows lead through
 * onExecutePager to a coroutine that loads more items. reloadStatusIn swaps one refetched post
 * into every row that matches it.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.getGuessPagerType
import com.fennoria.core_bsky.getStatus
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.SearchGuideItem
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.pf_bsky.timeline.fetcher.PostsInNotificationQueueFetcher
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.MultiTouchZoomingDelegate
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.PagerType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorSearchActorsResponse
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

@Suppress("MemberVisibilityCanBePrivate")
internal class BsTimelineViewModel : LazyColumnViewModel() {

    /**
     * Resolved from the injector, and read lazily by searchText for its start value, so it has to
     * be injectable before searchText is first touched.
     */
    override val paneInfo: PaneInfo by injector.instance()
    private val zoomingDelegate by lazy { MultiTouchZoomingDelegate(this) }
    private val muteChecker by lazy { BsMuteChecker(logger) }
    private val _uiState: MutableStateFlow<UiState> = MutableStateFlow(UiState())
    override val uiState: StateFlow<UiState> = _uiState

    /**
     * A SharedFlow with no replay, so an event emitted while nothing collects is dropped rather
     * than held for a later collector.
     */
    private val requestFocusToSearchAreaEvent by lazy { MutableSharedFlow<Unit>() }
    override val requestFocusToSearchAreaEventFlow: Flow<Unit>
        get() = requestFocusToSearchAreaEvent

    /**
     * Starts from the pane's saved search name, or from an empty string when there is none.
     * Debounced typing writes here, and async searches read it back to see whether their query is
     * still current.
     */
    val searchText: MutableStateFlow<String> by lazy {
        MutableStateFlow(
            paneInfo.param.searchName ?: ""
        )
    }

    override fun getPagerMergeDelayMilliSeconds(): Long {
        return pagerFragmentViewModel.tpConfig.pagerMergeDelayMilliSeconds
    }

    private val postsInNotificationQueueFetcher by lazy { PostsInNotificationQueueFetcher(this) }

    private fun onClickPagerWithScrollPos(data: BsPagerListData, scrollPosType: ScrollPosType) {
        logger.dd { "start" }
        viewModelScope.launch {
            onClickPagerWithScrollPosCoroutine(data, requireBaseViewModel(), scrollPosType)
        }
    }

    /**
     * Finds where the clicked pager sits in the current list. If the pager is no longer in the
     * list, it logs a warning and loads nothing.
     */
    private fun onExecutePager(isBottomEdge: Boolean, data: BsPagerListData) {
        val pagerType = data.pager.getGuessPagerType()
        val index = uiState.value.items.indexOf(data)
        if (index == -1) {
            logger.ww("not found")
            return
        }
        // Only a PreviousOrGap pager whose following row is a loaded status counts here; every
        // other pager type passes false.
        val nextIsStatus = pagerType == PagerType.PreviousOrGap && isNextPositionStatus(index, ListData.Type.BS_STATUS)
        determineScrollPosType(nextIsStatus, pagerType, isBottomEdge) { scrollPosType ->
            logger.dd { "resolved scrollPosType[${scrollPosType}]" }
            onClickPagerWithScrollPos(data, scrollPosType)
        }
    }

    /**
     * Fills the list with user suggestions for the typed text, or with the search guide when the
     * text is empty.
     */
    private suspend fun quickSearch(query: String) {
        if (query.isEmpty()) {
            showSearchGuide()
            return
        }
        // Any space or colon marks an advanced query such as "from:x". Those queries get no
        // suggestions and the list is left as it is; "alice" goes on, "from:alice" returns here.
        if (Regex("[ :]").containsMatchIn(query)) {
            logger.dd { "\"\" \" や \":\" を含むので高度なクエリーの検索を行っているとみなして検索しない\"" }
            return
        }
        delay(300)
        // After the 300 ms wait, a query that no longer matches the field was overtaken by newer
        // typing, so nothing is fetched for it.
        if (query != searchText.value) {
            logger.dd { "遅延中に書き換わったのでキャンセル($query)" }
            return
        }
        val actors: List<ActorDefsProfileView> = CoroutineUtil.withNetworkContext {
            quickSearchActors(query)
        }
        // A second check after the network call, because the text may have changed while the
        // request was running.
        if (query != searchText.value) {
            logger.dd { "検索中に書き換わったのでキャンセル($query)" }
            return
        }
        val items = mutableListOf<ListData>()
        // With no actors found, the list is still replaced, by the empty list, so old suggestions
        // do not stay on screen.
        if (actors.isNotEmpty()) {
            items.add(
                SimpleLabelListData(
                "Users",
                resId = PublicResourceR.string.label_users
            )
            )
            items.addAll(actors.map { BsUserListData(it) })
            items.add(
                FunctionButtonListData(
                FunctionButtonListData.FunctionButtonType.BS_SEARCH_MORE
            )
            )
        }
        _uiState.update { it.copy(items = items) }
    }

    /**
     * Rows whose resId is 0 are indented "*" notes that belong to the entry above them.
     */
    private val searchGuideItems = listOf(
        SearchGuideItem("from:testuserid", PublicResourceR.string.search_guide_1_from),
        SearchGuideItem("from:clearmymine", PublicResourceR.string.search_guide_2_from),
        SearchGuideItem("to:testuserid", PublicResourceR.string.search_guide_3_to),
        SearchGuideItem("preview", PublicResourceR.string.search_guide_4_display_mode),
        SearchGuideItem("option:noreplies", PublicResourceR.string.search_guide_5_options),
        SearchGuideItem("rt:testuserid", PublicResourceR.string.search_guide_6_rt),
        SearchGuideItem("sinceid:STATUS_ID", PublicResourceR.string.search_guide_7_since_id),
        SearchGuideItem("     * " + "Bluesky指定の場合は STATUS_ID にATスキームが指定できる(https://socialhub.dev/xrpc/app.bsky.feed.searchPosts も参照)", 0),
        SearchGuideItem("untilid:STATUS_ID", PublicResourceR.string.search_guide_8_until_id),
        SearchGuideItem("     * " + "Bluesky指定の場合は STATUS_ID にATスキームが指定できる(https://socialhub.dev/xrpc/app.bsky.feed.searchPosts も参照)", 0),
        SearchGuideItem("since:YYYY-MM-DD", PublicResourceR.string.search_guide_9_since_date),
        SearchGuideItem("     * " + "since:2019-05-21_11:30:00_JST のように時刻も指定可（タイムゾーンあり）", 0),
        SearchGuideItem("     * " + "sinceid:... と since:... は併用不可（sinceid:の場合、since:... は無視される）", 0),
        SearchGuideItem("until:YYYY-MM-DD", PublicResourceR.string.search_guide_10_until_date),
        SearchGuideItem("     * " + "until:2019-05-21_11:30:00_JST のように時刻も指定可（タイムゾーンあり）", 0),
        SearchGuideItem("     * " + "untilid:... と until:... は併用不可（untilid:の場合、until:... は無視される）", 0),
    )

    /**
     * Replaces every item with a "Search" heading and then the guide rows, keeping each row's
     * label and resId.
     */
    private fun showSearchGuide() {
        val recentQuery = listOf(
            SimpleLabelListData("Search", resId = PublicResourceR.string.label_search_query)
        )
        val searchGuide = searchGuideItems.map {
            SimpleLabelListData(it.label, resId = it.resId)
        }
        val newItems = recentQuery + searchGuide
        _uiState.update { it.copy(items = newItems) }
    }

    private suspend fun reloadTopPostsKeepPos() {
        val fetcher = BlueskyFetcher(this@BsTimelineViewModel)
        // A pager with the configured fetch count and a null second argument. It is passed with
        // ScrollPosType.Keep and the current items to the fetcher.
        val pager = BsPager(
            TPConfig(logger).tweetGetCount,
                null)
        fetcher.fetchAsync(pager, ScrollPosType.Keep, uiState.value.items)
    }

    /**
     * Returns false only when the refetch failed or came back null. A post that was fetched but
     * not found in the list still returns true.
     */
    suspend fun reloadStatusIn(status: FeedDefsFeedViewPost): Boolean {
        logger.dd { "start: ${status.post.uri}" }
        var updateStatus: FeedDefsPostView? = null
        try {
            // The uri is asserted non-null. A failed load is logged and leaves updateStatus null,
            // which leads to the false result below.
            updateStatus = BsGetPostRepository(pagerFragmentViewModel.tabAccountIdWIN, logger).loadAsync(status.post.uri!!)
        } catch (e: Exception) {
            logger.ee("reloadStatusIn: ${status.post.uri}", e)
        }
        if (updateStatus != null) {
            // リスト内のstatusの差し替え
            val targetStatusId = updateStatus.uri
            var notFound = true
            // Every loaded status with the same uri is changed in place, not just the first one,
            // so duplicates all pick up the new post. Rows whose status is not loaded yet are
            // skipped.
            for ((index, data) in uiState.value.items.withIndex()) {
                if (data is BsStatusListData) {
                    if (data.isStatusLoaded() == false) continue
                    if (getStatus(data)?.post?.uri == targetStatusId) {
                        logger.dd { "found at $index" }
                        getStatus(data)?.post = updateStatus
                        notFound = false
                    }
                }
            }
            if (notFound) {
                logger.ww("差し替え対象が新しいデータに含まれませんでした") // 引用されたStatusは対象外
            } else {
                // Needed because the list object itself did not change, so the in-place edits
                // above would not show up on their own.
                redraw() // リスト内のstatusの差し替えを適用する
            }
        } else {
            logger.ww("差し替え対象が新しいデータに含まれませんでした")
            return false
        }
        return true
    }

    private val searchDebouncer = Debouncer(viewModelScope, logger)

    /**
     * An empty query shows a message and loads nothing. Any other query starts a full reload of
     * the items.
     */
    fun search(query: String) {
        if (query.isEmpty()) {
            pagerFragmentViewModel.showSnackbarOrToast("検索文字列を入力してください")
            return
        }
        viewModelScope.launch {
            loadItems(true)
        }
    }

    override fun onMultiTouchSpreadExec() {
        paneInfo.zoomUp()
    }

    /**
     * The text is stored before the debounce, so searchText always holds the latest input, and it
     * is what quickSearch checks itself against.
     */
    suspend fun onSearchViewTextChangedDebounced(query: String) {
        searchText.value = query
        searchDebouncer.run(300) {
            quickSearch(query)
        }
    }

    /**
     * afterPager null starts a fresh search and clears the list right away. A pager row instead
     * appends the next page in place of that row.
     */
    suspend fun searchUser(query: String, afterPager: BsPagerListData?, withDelay: Boolean) {
        if (query.isEmpty()) return
        // The wait and the stale-query checks apply only when withDelay is set, so a pager-driven
        // load always shows its result.
        if (withDelay) {
            delay(300)
            if (query != searchText.value) {
                logger.dd { "遅延中に書き換わったのでキャンセル($query)" }
                return
            }
        }
        if (afterPager == null) {
            _uiState.update { it.copy(items = emptyList()) }
        }
        val responseData: ActorSearchActorsResponse = CoroutineUtil.withNetworkContext {
            searchUserResult(query, afterPager)
        }
        val actors = responseData.actors
        if (withDelay) {
            if (query != searchText.value) {
                logger.dd { "検索中に書き換わったのでキャンセル($query)" }
                return
            }
        }

        val newItems = mutableListOf<ListData>()
        // When paging, all current rows are kept and only the clicked pager row is removed, so the
        // new page takes its place at the end.
        if (afterPager != null) {
            newItems.addAll(uiState.value.items)
            newItems.remove(afterPager)
        }

        if (actors.isNotEmpty()) {
            newItems.addAll(actors.map { BsUserListData(it) })
        }
        // A returned cursor adds a new pager row at the tail for the next page. With no cursor,
        // the list simply ends after the last user.
        responseData.cursor?.let {
            newItems.add(
                BsPagerListData(
                BsPager(
                cursor = it)
            )
            )
        }
        _uiState.update { it.copy(items = newItems) }
    }

    /**
     * Holds only the row list, and exposes it through ZoomState.
     */
    data class UiState(
        override val items: List<ListData> = emptyList()
    ) : ZoomState
}
