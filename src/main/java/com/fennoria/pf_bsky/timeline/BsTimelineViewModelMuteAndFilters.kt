/*
 * Holds the Bluesky timeline list state as an immutable item list inside a StateFlow, and decides
 * for each row whether it is shown, folded, hidden or muted. Row deletions replace the list
 * through update with a filtered copy. Mute, reply-filter and repost-folding checks read the pane
 * settings from paneInfo. One-off UI effects go out through a SharedFlow. Unloaded rows are filled
 * in batches through a DB loader whose completion is routed to the screen listener.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.getNotification
import com.fennoria.core_bsky.getReasonType
import com.fennoria.core_bsky.getStatus
import com.fennoria.core_bsky.getToUserBasic
import com.fennoria.core_bsky.toBsPost
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.getKey
import com.fennoria.domain_bsky.isRepost
import com.fennoria.pf_bsky.timeline.usecase.ListInfoForBluesky
import com.fennoria.pf_bsky.timeline.util.BsTimelineFragmentUtil
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.loader.LazyColumnDBLoaderDelegate
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineViewModel : LazyColumnViewModel() {

    /**
     * Outcome of checkReadRepostType: Show leaves the row as is, and Fold and Hide follow the
     * pane's BlueskyHideRepostMode for a post already seen through a different reposter.
     */
    enum class CheckReadRepostResult {
        Show,
        Fold,
        Hide,
    }

    private var _paneInfo: PaneInfo? = null

    var json: String? = null

    /**
     * Every list query below (getItemCount, indexOfFirst, getListItems) reads the current
     * snapshot, so results can differ between calls if an update runs in between.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private lateinit var listInfoDelegate: Lazy<ListInfoForBluesky>
    /**
     * listInfoDelegate is lateinit, so reading listInfo before the delegate is assigned throws
     * UninitializedPropertyAccessException.
     */
    val listInfo: ListInfoForBluesky get() = listInfoDelegate.value

    // リポスト元ポストの cid → 最初に既読になったリポストの did
    internal val readRepostPostDidToFirstReadRepostDidMap: MutableMap<String, String> = mutableMapOf()

    private val _effect = MutableSharedFlow<Effect>()
    val effect: SharedFlow<Effect> = _effect.asSharedFlow()

    /**
     * Because of lazy, the filter is fetched once for the account at first use, and later filter
     * changes are not seen by this checker instance.
     */
    private val muteChecker: BsMuteChecker by lazy { BsMuteChecker(getFilter(accountIdWIN)) }

    /**
     * Read from the pager view model on every access rather than cached.
     */
    val accountIdWIN: AccountIdWIN
        get() = pagerFragmentViewModel.tabAccountIdWIN

    override fun getItemCount(): Int {
        return uiState.value.items.size
    }

    override fun getListItems(): List<ListData> {
        return uiState.value.items
    }

    /**
     * Returns Show unless every condition holds: home timeline, a repost, a mode other than Show,
     * a cid, a recorded first reader for that cid, and a different reposter. Example: post X first
     * read via a repost by A; a later repost of X by B gives Fold in Fold mode and Hide otherwise,
     * while another row reposted by A stays Show.
     */
    fun checkReadRepostType(status: FeedDefsFeedViewPost): CheckReadRepostResult {
        if (paneInfo.type != PaneType.BS_HOME_TIMELINE) return CheckReadRepostResult.Show
        if (!status.isRepost()) return CheckReadRepostResult.Show
        if (paneInfo.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Show) return CheckReadRepostResult.Show

        val cid = status.post.cid ?: return CheckReadRepostResult.Show
        // The reposter's did is null when the reason is not a repost, and a null did never matches
        // a recorded did.
        val did = status.reason?.asReasonRepost?.by?.did

        // 最初に読んだリポストはそのまま表示する
        val firstReadRepostDid = readRepostPostDidToFirstReadRepostDidMap[cid] ?: return CheckReadRepostResult.Show
        if (firstReadRepostDid == did) return CheckReadRepostResult.Show

        return if (paneInfo.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Fold) {
            CheckReadRepostResult.Fold
        } else {
            CheckReadRepostResult.Hide
        }
    }

    // UI行ごとのミュートチェック
    fun getMuteStatus(status: FeedDefsFeedViewPost, index: Int): MuteCheckResult {
        // When muting is suspended, every row reports None without consulting the checker.
        if (muteDisabledTemporarily) return MuteCheckResult.None
        return muteChecker.isMutePost(status.post, accountIdWIN.accountId).also {
            if (it != MuteCheckResult.None && TkConfig.debugMode) {
                logger.dd { "mute: $index [${it.name}] $status"}
            }
        }
    }

    /**
     * Reply and mention notifications are converted to a post so post-level mute rules apply,
     * while every other reason type checks only the author.
     */
    fun isMuteNotification(notification: NotificationListNotificationsNotification, index: Int): Boolean {
        if (muteDisabledTemporarily) return false
        // 通知
        return when (notification.getReasonType()) {
            BsNotificationReasonType.Reply, BsNotificationReasonType.Mention -> {
                val notificationRecord = notification.record.asFeedPost
                val post = notificationRecord?.toBsPost(notification.uri, notification.cid, notification.author.getToUserBasic())
                if (post == null) {
                    logger.ww("post is null: ${notification.uri}, at $index")
                    // A record that cannot be turned into a post is treated as not muted, so the
                    // row stays visible.
                    return false
                }
                val muteChecked = muteChecker.isMutePost(post, accountIdWIN.accountId)
                val result = (muteChecked != MuteCheckResult.None)
                if (result && TkConfig.debugMode) {
                    logger.dd { "mute: $index : ${post.author.did} / ${post.author.handle.atIdentifier} / ${post.author.displayName} / ${post.text}"}
                }
                result
            }
            else -> {
                val author = notification.author
                muteChecker.isMuteUser(author.getToUserBasic()).also {
                    if (it && TkConfig.debugMode) {
                        logger.dd { "mute: $index : ${author.did} / ${author.handle.atIdentifier} / ${author.displayName}"}
                    }
                }
            }
        }
    }

    fun isMuteSupportedPaneType(paneType: PaneType): Boolean {
        // PaneType の ordinal で判定する
        return when (paneType.ordinal) {
            // The match is on enum declaration positions, so adding or reordering PaneType entries
            // changes which pane types return true.
            11, 14, 15, 17, 18, 19, 21, 22, 23 -> true
            else -> false
        }
    }

    fun deleteRepost(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            val action = deleteRepostAction(accountIdWIN, this@BsTimelineViewModel, status)
            withNetworkActioning(action)
        }
    }

    /**
     * Collects the ids of removed rows while filtering, so the caller gets exactly the ids dropped
     * from the new list, or an empty list if nothing matched.
     */
    override fun deleteStatusOf(predicate: (ListData) -> Boolean): List<String> {
        val removedKeyList = mutableListOf<String>()
        _uiState.update {
            val itemCopy = it.items.filter {
                if (predicate(it)) {
                    // 削除されるやつ
                    removedKeyList += it.id
                    false
                } else {
                    // 残すやつ
                    true
                }
            }
            it.copy(items = itemCopy)
        }
        return removedKeyList
    }

    /**
     * Prefers the parent embedded in the feed item, then the DB cache keyed by the reply ref's
     * uri. The return statements inside run exit the whole function, so a cache hit returns
     * immediately. On a miss it optionally starts a fetch keyed by this row and still returns
     * null.
     */
    fun getParentOrRequest(status: FeedDefsFeedViewPost, request: Boolean): FeedDefsPostView? {
        return status.reply?.parent ?: run {
            val parent = status.post.record?.asFeedPost?.reply?.parent  // uri, cid
            if (parent != null) {
                // DBキャッシュ確認
                val cached = BlueskyDBCache.sBsUriToPostCache.d(parent.uri)
                if (cached != null) {
                    return cached
                }
                if (request) {
                    // キャッシュ無いので要リクエスト
                    fetchParentPost(status.getKey(), parent.uri)
                }
            }
            return null
        }
    }

    override fun indexOfFirst(predicate: (ListData) -> Boolean): Int {
        return uiState.value.items.indexOfFirst(predicate)
    }

    /**
     * A row is removed only when both type and id match, so a status and a notification sharing an
     * id are told apart.
     */
    override fun deleteStatus(id: String, listDataType: ListData.Type) {
        _uiState.update {
            val newItems = mutableListOf<ListData>()
            it.items.forEach { item ->
                if (!(item.type == listDataType && item.id == id)) {
                    // 残すやつ
                    newItems += item
                }
            }
            it.copy(items = newItems)
        }
    }

    /**
     * Status rows are keyed by their status key and notification rows by cid. Other rows, unloaded
     * status rows and null input give null.
     */
    override fun getSaveKeyDidFromListData(data: ListData?): String? {
        return when (data) {
            is BsStatusListData -> {
                data.getStatus()?.getKey()
            }
            is BsNotificationListData -> {
                data.getNotification()?.cid
            }
            else -> {
                null
            }
        }
    }

    /**
     * True unless this is a search pane with a non-empty saved search name. Example: a home pane
     * gives true, and a search pane with searchName "kotlin" gives false.
     */
    fun isOpenSearchAreaFirst(): Boolean {
        val searchName = if (paneInfo.type == PaneType.BS_SEARCH) paneInfo.param.searchName else null
        return searchName.isNullOrEmpty()
    }

    /**
     * Both delegates below are lateinit and must be assigned before their getters are read.
     */
    private lateinit var searchTextDelegate: Lazy<MutableStateFlow<String>>
    val searchText: MutableStateFlow<String> get() = searchTextDelegate.value

    private lateinit var requestFocusToSearchAreaEventDelegate: Lazy<MutableSharedFlow<Unit>>
    val requestFocusToSearchAreaEvent: MutableSharedFlow<Unit> get() = requestFocusToSearchAreaEventDelegate.value

    /**
     * Works on a copy and only pushes a new state when something was removed, so subscribers see
     * no change when no row matches the key.
     */
    fun deleteItem(status: FeedDefsFeedViewPost) {
        val list = uiState.value.items.toMutableList()
        val removed = list.removeIf {
            return@removeIf it is BsStatusListData && it.getStatus()?.getKey() == status.getKey()
        }
        logger.dd { "removed: $removed" }
        if (removed) {
            _uiState.update { it.copy(items = list) }
        }
    }

    val pinnedFeedUris: StateFlow<List<String>> = appViewModel.pinnedFeedUris

    /**
     * The replies filter applies only to the home timeline, and every other pane returns false.
     */
    fun isHideByRepliesFilter(status: FeedDefsFeedViewPost, parent: FeedDefsPostView?, index: Int): Boolean {
        return when (paneInfo.type) {
            PaneType.BS_HOME_TIMELINE -> {
                BsTimelineFragmentUtil.isHideByRepliesFilter(status, parent, paneInfo.param, accountIdWIN.accountId)
            }
            else -> {
                false
            }
        }.also {
            if (it && TkConfig.debugMode) {
                val following = if (parent?.author?.viewer?.following != null) "YES" else "NO"
                logger.dd { "@${index} parent=${following} (${parent?.uri ?: "?"}): ${status.getKey()}" }
            }
        }
    }

    /**
     * A MutableSharedFlow with default settings has no replay, so an effect emitted while nothing
     * is collecting is dropped.
     */
    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    val listener: ScreenListenerImpl = ScreenListenerImpl(this)

    /**
     * The scan runs from index and breaks after handling i == index + loadCount, so up to 31 rows
     * are checked. Example: index 10 checks rows 10 through 40 and collects the ids of BS_STATUS
     * rows whose status is not yet loaded.
     */
    fun loadStatusWithAfterRecords(index: Int) {
        val loadCount = 30
        val loadRawStatusIds = mutableListOf<String>()
        uiState.value.items.apply {
            for (i in index until size) {
                val listData = this[i]
                if (listData.type == ListData.Type.BS_STATUS) {
                    if (!(listData as BsStatusListData).isStatusLoaded()) {
                        // 未ロードの行を収集
                        loadRawStatusIds.add(listData.id)
                    }
                }
                if (i >= index + loadCount) break
            }
        }
        logger.dd { "ids=${loadRawStatusIds}(${loadRawStatusIds.size}), index=$index, loadCount=$loadCount" }
        val startTime = System.currentTimeMillis()
        // Set only from the completion callback and used just for the timing log, so it stays null
        // if the callback has not run by then.
        var bsPagingList: Any? = null
        // Notification panes load notification records with RowType.BS_NOTIFICATION, and every
        // other pane loads feed posts with RowType.BS_STATUS, each routed to the matching listener
        // callback.
        if (paneInfo.type == PaneType.BS_NOTIFICATIONS) {
            LazyColumnDBLoaderDelegate<NotificationListNotificationsNotification, BsPagingList, NotificationListNotificationsNotification>(
                this,
                mainActivityViewModel
            ).loadRawRecordsAfterIndexByIds(
                rowType = RowType.BS_NOTIFICATION,
                strIds = loadRawStatusIds,
            ) { responseWrapper, newRawStatuses ->
                bsPagingList = listener.loadRawNotificationsAfterIndexCompleted(1, responseWrapper, newRawStatuses)
            }
        } else {
            LazyColumnDBLoaderDelegate<FeedDefsFeedViewPost, BsPagingList, FeedDefsFeedViewPost>(
                this,
                mainActivityViewModel
            ).loadRawRecordsAfterIndexByIds(
                rowType = RowType.BS_STATUS,
                strIds = loadRawStatusIds,
            ) { responseWrapper, newRawStatuses ->
                bsPagingList = listener.loadRawStatusesAfterIndexCompleted(1, responseWrapper, newRawStatuses)
            }
        }
        logger.ddWithElapsedTime({ "$bsPagingList, ids=${loadRawStatusIds.size}" }, startTime)
    }

    fun like(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning(likeAction(accountIdWIN, this@BsTimelineViewModel, status))
        }
    }

    /**
     * An explicitly held pane info wins, otherwise the pager view model's pane info is read on
     * each access.
     */
    val paneInfo: PaneInfo
        get() = _paneInfo ?: pagerFragmentViewModel.paneInfo

}
