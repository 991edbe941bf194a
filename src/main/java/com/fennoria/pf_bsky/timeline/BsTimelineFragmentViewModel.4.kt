package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.notification
import com.fennoria.core_bsky.reasonType
import com.fennoria.core_bsky.status
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.toBsPost
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.key
import com.fennoria.pf_bsky.timeline.usecase.ListInfoForBluesky
import com.fennoria.pf_bsky.timeline.util.BsTimelineFragmentUtil
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.loader.LazyColumnDBLoaderDelegate
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineFragmentViewModel : LazyColumnViewModel() {
    private var _paneInfo: PaneInfo? = null
    var json: String? = null
        private set

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Created on first access only, so panes that never use it pay nothing.
     */
    private val listInfoDelegate = lazy { ListInfoForBluesky(this) }

    private val searchTextDelegate = lazy { MutableStateFlow("") }

    private val requestFocusToSearchAreaEventDelegate = lazy { MutableSharedFlow<Unit>() }

    val listener = BsTimelineFragmentScreenListenerImpl(this)

    /////////////////////////////////////////////////////////////////////////
    // Effect (event)

    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()
    /**
     * emit suspends, so it runs in viewModelScope; with no replay, an effect sent while nothing
     * collects is dropped.
     */
    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    /////////////////////////////////////////////////////////////////////////

    val pinnedFeedUris: StateFlow<List<String>> = pagerFragmentViewModel.pinnedFeedUris.asStateFlow()

    /////////////////////////////////////////////////////////////////////////

    fun deleteRepost(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                deleteRepostAction(accountIdWIN, this@BsTimelineFragmentViewModel, status)
            }
        }
    }
    fun deleteItem(status: FeedDefsFeedViewPost) {
        val data = uiState.value.items.toMutableList()
        // Compares by identity, so only this exact instance is removed, not an equal copy.
        data.removeIf {
            it is BsStatusListData && it.status === status
        }.apply {
            logger.dd { "deleteStatus: removed[$this]" }

            // The state is replaced only when something was removed, so a miss emits nothing new.
            if (this) {
                _uiState.update { state ->
                    state.copy(items = data)
                }
            }
        }
    }

    fun like(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                likeAction(accountIdWIN, this@BsTimelineFragmentViewModel, status)
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////

    val accountIdWIN get() = pagerFragmentViewModel.tabAccountIdWIN

    override val itemCount get() = uiState.value.items.size

    override val listItems: List<ListData> get() = uiState.value.items

    /**
     * Returns -1 when no item matches.
     */
    override fun indexOfFirst(predicate: (ListData) -> Boolean): Int {
        for ((index, item) in uiState.value.items.withIndex()) {
            if (predicate(item)) {
                return index
            }
        }
        return -1
    }

    override fun deleteStatus(id: String, listDataType: ListData.Type) {
        // Removes every item matching both type and id, not just the first.
        _uiState.update { state ->
            val newItems = state.items.filterNot { it.type == listDataType && it.id == id }
            state.copy(items = newItems)
        }
    }

    /**
     * Returns the ids of the removed items in list order; empty when nothing matched.
     */
    override fun deleteStatusOf(predicate: (ListData) -> Boolean): List<String> {
        val deletedIdList = mutableListOf<String>()
        _uiState.update { state ->
            val newItems = state.items.filter {
                val match = predicate(it)
                if (match) {
                    deletedIdList.add(it.id)
                    false
                } else {
                    true
                }
            }
            state.copy(items = newItems)
        }
        return deletedIdList
    }

    /**
     * Status rows are keyed by the post key, notification rows by cid, and any other row, or a
     * null, gives null.
     */
    override fun getSaveKeyDidFromListData(data: ListData?): String? {
        return when (data) {
            is BsStatusListData -> {
                data.status?.let {
                    it.key
                }
            }

            is BsNotificationListData -> {
                val notification = data.notification
                notification?.cid
            }

            else -> {
                null
            }
        }
    }

    /**
     * Falls back to the pager's pane info while no pane info of its own is set.
     */
    val paneInfo
        get() = _paneInfo ?: pagerFragmentViewModel.paneInfo

    val listInfo
        get() = listInfoDelegate.value

    val requestFocusToSearchAreaEvent
        get() = requestFocusToSearchAreaEventDelegate.value

    val searchText
        get() = searchTextDelegate.value

    /////////////////////////////////////////////////////////////////////////

    fun isOpenSearchAreaFirst(): Boolean {
        // Returns false only for a BS_SEARCH pane that already has a saved searchName; every other
        // pane, and a search pane without a name, opens the search area first.
        val forceOpenSearchAreaFirst = when (paneInfo.type) {
            PaneType.BS_SEARCH -> {
                !paneInfo.param.searchName.isNullOrEmpty()
            }

            else -> {
                false
            }
        }
        return !forceOpenSearchAreaFirst
    }

    /////////////////////////////////////////////////////////////////////////


    fun isHideByRepliesFilter(status: FeedDefsFeedViewPost, postFromPost: FeedDefsPostView?, index: Int): Boolean {
        // Only the home timeline applies the replies filter; other panes never hide by it.
        val result = when (paneInfo.type) {
            PaneType.BS_HOME_TIMELINE -> {
                BsTimelineFragmentUtil.isHideByRepliesFilter(status, postFromPost, paneInfo.param, accountIdWIN.accountId)
            }

            else -> {
                false
            }
        }

        if (result && TkConfig.debugMode) {
            // In debug mode, records whether the hidden reply's parent author is followed.
            val who = if (postFromPost?.author?.viewer?.following != null) "YES" else "NO" // フォロー中か
            logger.dd {
                "isHideByRepliesFilter: $who's, index[$index], uri[${postFromPost?.uri}] " +
                        "status[${status.post.uri}]"
            }
        }

        return result
    }

    fun isMuteSupportedPaneType(paneType: PaneType): Boolean {
        return when (paneType) {
            PaneType.BS_NOTIFICATIONS,
            PaneType.BS_HOME_TIMELINE,
            PaneType.BS_AUTHOR_TIMELINE,
            PaneType.BS_SEARCH,
            PaneType.BS_LIST,
            PaneType.BS_FEED,
            PaneType.BS_NOTIFICATION_AUTHOR,
            PaneType.BS_LIST_AUTHOR,
            PaneType.BS_AUTHOR_LIST_LIST -> true

            else -> false
        }
    }

    fun isMuteStatus(status: FeedDefsFeedViewPost, index: Int): Boolean {
        // While muting is temporarily disabled, nothing is treated as muted.
        if (muteDisabledTemporarily) {
            return false
        }

        val result = getMuteChecker().isMutePost(status.post, accountIdWIN.accountId) != MuteCheckResult.None
        if (result && TkConfig.debugMode) {
            logger.dd { "isMuteStatus: index[$index], uri[${status.post.uri}]" }
        }
        return result
    }

    fun isMuteNotification(notification: NotificationListNotificationsNotification, index: Int): Boolean {
        if (muteDisabledTemporarily) {
            return false
        }

        // Replies and mentions carry a post body, so they are muted by content; other
        // notifications are muted by author only.
        return if (notification.reasonType == BsNotificationReasonType.Reply ||
            notification.reasonType == BsNotificationReasonType.Mention
        ) {
            // リプライとメンションの場合は投稿本文によりミュートの要否を判定する
            val post = notification.record.asFeedPost?.toBsPost(
                notification.uri, notification.cid, notification.author.toUserBasic
            )
            // A record that does not convert to a post is never muted, only logged.
            if (post == null) {
                logger.ww("post is null: ${notification.uri}, at $index")
                false
            } else {
                (getMuteChecker().isMutePost(post, accountIdWIN.accountId) != MuteCheckResult.None)
                    .also {
                        if (it && TkConfig.debugMode) {
                            logger.dd { "isMuteNotification: index[$index], uri[${post.uri}]" }
                        }
                    }
            }
        } else {
            val author = notification.author
            val result = getMuteChecker().isMuteUser(author.toUserBasic)
            if (result && TkConfig.debugMode) {
                logger.dd { "isMuteNotification#id[${author?.did}], index[$index]" }
            }
            result
        }
    }

    fun loadStatusWithAfterRecords(index: Int) {
        val fetchCount = 30

        // DBから取得された生レコードを画面リストにセットしていく
        // 未取得分をIN指定して DB から取得する。
        val missedStatusIds = mutableListOf<String>()
        val items = uiState.value.items
        // Only BS_STATUS rows whose status has not been loaded are collected; other row types are
        // skipped.
        for (i in index until items.size) {
            val item = items[i]
            when (item.type) {
                ListData.Type.BS_STATUS -> {
                    val statusItem = item as BsStatusListData
                    if (!statusItem.isStatusLoaded) {
                        missedStatusIds.add(item.id)
                    }
                }

                else -> {
                    // NOOP
                }
            }
            // Checked after the item is handled, so rows index through index+fetchCount are
            // scanned, 31 in all: index 10 scans rows 10 to 40.
            if (i >= index + fetchCount) {
                break
            }
        }
        logger.dd { "missedStatusIds size[${missedStatusIds.size}], index[$index], fetchCount[$fetchCount]" }
        val start = System.currentTimeMillis()
        var setCount = 0
        // Notification panes read BS_NOTIFICATION rows; every other pane reads BS_STATUS rows,
        // both by the same id list.
        when (paneInfo.type) {
            PaneType.BS_NOTIFICATIONS -> {
                LazyColumnDBLoaderDelegate(this, mainActivityViewModel)
                    .loadRawRecordsAfterIndexByIds(
                        RowType.BS_NOTIFICATION, missedStatusIds
                    ) { did, rawRecord ->
                        setCount++
                        updateRawNotificationByAccountIdKey(did, rawRecord)
                    }
            }

            else -> {
                LazyColumnDBLoaderDelegate(this, mainActivityViewModel)
                    .loadRawRecordsAfterIndexByIds(
                        RowType.BS_STATUS, missedStatusIds
                    ) { did, rawRecord ->
                        setCount++
                        updateRawRecordByAccountIdKey(
                            did,
                            rawRecord
                        )
                    }
            }
        }
        // setCount counts the callbacks that ran, so it can fall short of the requested ids when
        // some rows are not in the DB.
        logger.ddWithElapsedTime("$setCount/${missedStatusIds.size} records loaded, elapsed[{elapsed}ms]", start)
    }

    /**
     * Tries the parent embedded in the status, then the URI-keyed DB cache, and only then a
     * network fetch; returns null while a fetch is pending.
     */
    fun getParentOrRequest(status: FeedDefsFeedViewPost, enqueue: Boolean): FeedDefsPostView? {
        // status から parent を取得
        status.reply?.parent?.let { return it }

        // uri から DB キャッシュ済み parent を取得
        val parentUri = status.post.record?.asFeedPost?.reply?.parent?.uri
        if (parentUri != null) {
            val sBsUriToPostCache = BlueskyDBCache.sBsUriToPostCache
            (sBsUriToPostCache[parentUri] as FeedDefsPostView?)?.let { return it }

            // 未取得の場合は取得リクエスト
            if (enqueue) {
                fetchParentPost(status.key, parentUri)
            }
        }

        return null
    }
}
