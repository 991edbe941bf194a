/*
 * Backs one Bluesky timeline pane: the shown rows live in one UiState flow, the pane type picks
 * how they load, and screen callbacks become one-off Effect events. startInitialLoader reads the
 * database or cache first, while refresh, search and pager rows fetch from the network through
 * fetchers that receive this view model and the current rows. Parent posts and unloaded rows are
 * filled into shared caches on demand. Search panes hold the query in searchText, wait 300 ms and
 * drop results whose query no longer matches. Per-row mute, reply-filter and repost checks depend
 * on paneInfo, which setPreviewData can override.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.notification
import com.fennoria.core_bsky.getReasonType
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
import kotlinx.coroutines.flow.map
import com.fennoria.pf_core.lazy_column.LazyColumnScrollInfoUseCase
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification
import com.fennoria.pf_bsky.usecase.GatherLabelerInfoUseCase
import com.fennoria.pf_core.lazy_column.replaceItemAt
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.headingText
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.getKey
import com.fennoria.pf_bsky.timeline.fetcher.PostsInNotificationQueueFetcher
import com.fennoria.pf_bsky.timeline.repository.BsGetFollowFollowerRepository
import com.fennoria.pf_bsky.timeline.repository.BsGetKnownFollowerRepository
import com.fennoria.pf_core.lazy_column.MultiTouchZoomingDelegate
import com.fennoria.public_resource.R
import kotlinx.coroutines.channels.BufferOverflow
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import androidx.lifecycle.SavedStateHandle
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneParam
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.ZoomState
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import com.fennoria.core_bsky.status
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_bsky.isRepost
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyFetcher
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.guessPagerType
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyPostsInNotificationFetcher
import com.fennoria.pf_bsky.timeline.fetcher.BlueskySearchFetcher
import com.fennoria.pf_bsky.timeline.loader.BlueskyDBLoader
import com.fennoria.pf_bsky.timeline.loader.BlueskyNotificationDBLoader
import com.fennoria.pf_bsky.timeline.usecase.BsLoadConversationUseCase
import com.fennoria.shared_core.util.PagerType
import kotlin.jvm.internal.Ref
import com.fennoria.domain.UserWrap
import com.fennoria.pf_core.lazy_column.DefaultZoomState
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.labeler.LabelerViewDetailed

















/**
 * All row changes go through _uiState, either by update with copy or by replaceItems, so
 * listItems, itemCount and the lookup helpers read the same list; the nested listener and Effect
 * types link the view model to the screen.
 */
class BsTimelineFragmentViewModel : LazyColumnViewModel() {

    /**
     * Null until setPreviewData sets it; while null, paneInfo falls back to the pager view model's
     * pane.
     */
    private var _paneInfo: PaneInfo? = null
    /**
     * Raw response text of the last successful follow, follower or known-follower fetch; a failed
     * fetch leaves it unchanged.
     */
    var json: String? = null

    /**
     * Single holder of rows, labeler data and zoom state; writers use update with copy, so each
     * concurrent callback changes only its own field and keeps the others.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * These lazy delegates create their objects on first read through the matching getters further
     * down, not at construction.
     */
    private val listInfoDelegate = lazy { ListInfoForBluesky() }

    private val searchTextDelegate = lazy { MutableStateFlow("") }

    private val requestFocusToSearchAreaEventDelegate = lazy { MutableSharedFlow<Unit>() }

    /**
     * Built during construction with this view model, so its callbacks can reach private members
     * such as appendSearchGuideText, onExecutePager and _uiState.
     */
    val listener = BsTimelineFragmentScreenListenerImpl(this)

    /////////////////////////////////////////////////////////////////////////
    // Effect (event)

    private val _effect = MutableSharedFlow<Effect>()
    /**
     * The backing MutableSharedFlow has no replay and no buffer, so an effect emitted while
     * nothing collects is dropped rather than kept for a later collector.
     */
    val effect = _effect.asSharedFlow()
    /**
     * Each effect gets its own coroutine, so dispatch returns at once even when emit has to wait
     * for a slow collector.
     */
    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    /////////////////////////////////////////////////////////////////////////


    /////////////////////////////////////////////////////////////////////////

    fun deleteRepost(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        // The account-first deleteRepost overload does the network work inside
        // withNetworkActioning; the coroutine belongs to viewModelScope and is cancelled when the
        // view model is cleared.
        viewModelScope.launch {
            withNetworkActioning {
                deleteRepost(accountIdWIN, status)
            }
        }
    }
    /**
     * Matches by identity (===), so only the very object held by a row counts; an equal but
     * separate status object leaves the list unchanged.
     */
    fun deleteItem(status: FeedDefsFeedViewPost) {
        val data = uiState.value.items.toMutableList()
        data.removeIf {
            it is BsStatusListData && it.status === status
        }.apply {
            logger.dd { "deleteStatus: removed[$this]" }

            // removeIf returned whether anything matched; with no match the state is not touched
            // and no new list is emitted.
            if (this) {
                _uiState.update { state ->
                    state.copy(items = data)
                }
            }
        }
    }

    /**
     * Same pattern as deleteRepost: the account-first like overload runs inside
     * withNetworkActioning on viewModelScope.
     */
    fun like(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                like(accountIdWIN, status)
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////

    val accountIdWIN get() = pagerFragmentViewModel.tabAccountIdWIN

    /**
     * Reads _uiState directly, so it reflects an update at once, while listItems below may briefly
     * trail it.
     */
    override val itemCount get() = uiState.value.items.size

    /**
     * Mirrors items through a coroutine in viewModelScope started at construction; it begins with
     * an empty list and follows every later items change.
     */
    override val listItems: StateFlow<List<ListData>> =
        _uiState.map { it.items }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Linear scan of the current snapshot; returns the first matching index, or -1 when nothing
     * matches or the list is empty.
     */
    fun indexOfFirst(predicate: (ListData) -> Boolean): Int {
        for ((index, item) in uiState.value.items.withIndex()) {
            if (predicate(item)) {
                return index
            }
        }
        return -1
    }

    /**
     * A row is dropped only when both its type and its id match, so rows of different types that
     * share an id are kept apart.
     */
    fun deleteStatus(id: String, listDataType: ListData.Type) {
        _uiState.update { state ->
            val newItems = state.items.filterNot { it.type == listDataType && it.id == id }
            state.copy(items = newItems)
        }
    }

    /**
     * Returns the ids of the removed rows in list order; an empty result means nothing matched and
     * the list content is the same.
     */
    fun deleteStatusOf(predicate: (ListData) -> Boolean): List<String> {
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
     * Key stored with the scroll position: status rows give getKey of their status, notification
     * rows the notification cid, and any other row, such as a pager, label or user row, gives
     * null, which makes saveScrollInfo skip saving.
     */
    fun getSaveKeyDidFromListData(data: ListData?): String? {
        return when (data) {
            is BsStatusListData -> {
                data.status?.let {
                    it.getKey()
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
     * Preview panes read the value given to setPreviewData; all others read the pager view model
     * on every access, so changes there are seen at once.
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
        // Returns false only for a BS_SEARCH pane whose param already holds a non-empty
        // searchName; e.g. a search pane with searchName "cat" returns false, while one with an
        // empty name, or any other pane type, returns true.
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
        // Only home timelines apply the replies filter, with the pane param and the tab account
        // id; every other pane returns false, so no reply is hidden there.
        val result = when (paneInfo.type) {
            PaneType.BS_HOME_TIMELINE -> {
                BsTimelineFragmentUtil.isHideByRepliesFilter(status, postFromPost, paneInfo.param, accountIdWIN.accountId)
            }

            else -> {
                false
            }
        }

        // The who text records whether the parent author carries a following value for the viewer;
        // it is built only for hidden rows in debug mode.
        if (result && TkConfig.debugMode) {
            val who = if (postFromPost?.author?.viewer?.following != null) "YES" else "NO" // フォロー中か
            logger.dd {
                "isHideByRepliesFilter: $who's, index[$index], uri[${postFromPost?.uri}] " +
                        "status[${status.post.uri}]"
            }
        }

        return result
    }

    /**
     * Exactly these six pane types go through mute checks; any other type returns false.
     */
    fun isMuteSupportedPaneType(paneType: PaneType): Boolean {
        return when (paneType) {
            PaneType.BS_NOTIFICATIONS,
            PaneType.BS_HOME_TIMELINE,
            PaneType.BS_USER_POSTS,
            PaneType.BS_SEARCH,
            PaneType.BS_LIST,
            PaneType.BS_FEED -> true

            else -> false
        }
    }

    /**
     * muteDisabledTemporarily overrides every mute rule, so every post shows while it is set.
     */
    fun isMuteStatus(status: FeedDefsFeedViewPost, index: Int): Boolean {
        if (muteDisabledTemporarily) {
            return false
        }

        // Any checker result other than MuteCheckResult.None counts as muted, whatever the reason.
        val result = muteChecker.isMutePost(status.post, accountIdWIN.accountId) != MuteCheckResult.None
        if (result && TkConfig.debugMode) {
            logger.dd { "isMuteStatus: index[$index], uri[${status.post.uri}]" }
        }
        return result
    }

    /**
     * Replies and mentions are judged by their post content; every other reason is judged only by
     * whether the author is muted. The temporary switch overrides both.
     */
    fun isMuteNotification(notification: NotificationListNotificationsNotification, index: Int): Boolean {
        if (muteDisabledTemporarily) {
            return false
        }

        return if (notification.getReasonType() == BsNotificationReasonType.Reply ||
            notification.getReasonType() == BsNotificationReasonType.Mention
        ) {
            // リプライとメンションの場合は投稿本文によりミュートの要否を判定する
            val post = notification.record.asFeedPost?.toBsPost(
                notification.uri, notification.cid, notification.author.toUserBasic
            )
            // When the record is not a feed post the conversion gives null; the notification is
            // then shown and a warning is logged with its index.
            if (post == null) {
                logger.ww("post is null: ${notification.uri}, at $index")
                false
            } else {
                (muteChecker.isMutePost(post, accountIdWIN.accountId) != MuteCheckResult.None)
                    .also {
                        if (it && TkConfig.debugMode) {
                            logger.dd { "isMuteNotification: index[$index], uri[${post.uri}]" }
                        }
                    }
            }
        } else {
            val author = notification.author
            val result = muteChecker.isMuteUser(author.toUserBasic)
            if (result && TkConfig.debugMode) {
                logger.dd { "isMuteNotification#id[${author?.did}], index[$index]" }
            }
            result
        }
    }

    fun loadStatusWithAfterRecords(index: Int) {
        // The scan covers index through index + fetchCount inclusive, up to 31 rows: with index 10
        // it checks rows 10 to 40 and collects ids of status rows whose status is not loaded yet;
        // other row types are skipped but still count toward the limit.
        val fetchCount = 30

        // DBから取得された生レコードを画面リストにセットしていく
        // 未取得分をIN指定して DB から取得する。
        val missedStatusIds = mutableListOf<String>()
        val items = uiState.value.items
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
            if (i >= index + fetchCount) {
                break
            }
        }
        logger.dd { "missedStatusIds size[${missedStatusIds.size}], index[$index], fetchCount[$fetchCount]" }
        val start = System.currentTimeMillis()
        // Ref.IntRef is a mutable box that the companion helpers increment from inside the loader
        // callback, giving the loaded total for the timing log.
        val loadCount = Ref.IntRef()
        // Notification panes read BS_NOTIFICATION raw records into the notification cache; every
        // other pane reads BS_STATUS records into the status cache, each keyed by the id passed
        // back with the record.
        when (paneInfo.type) {
            PaneType.BS_NOTIFICATIONS -> {
                LazyColumnDBLoaderDelegate(this, mainActivityViewModel)
                    .loadRawRecordsAfterIndexByIds(
                        RowType.BS_NOTIFICATION, missedStatusIds
                    ) { did, rawRecord ->
                        loadStatusWithAfterRecordsNotification(loadCount, this, did, rawRecord)
                    }
            }

            else -> {
                LazyColumnDBLoaderDelegate(this, mainActivityViewModel)
                    .loadRawRecordsAfterIndexByIds(
                        RowType.BS_STATUS, missedStatusIds
                    ) { did, rawRecord ->
                        loadStatusWithAfterRecordsStatus(loadCount, this, did, rawRecord)
                    }
            }
        }
        logger.ddWithElapsedTime("${loadCount.element}/${missedStatusIds.size} records loaded, elapsed[{elapsed}ms]", start)
    }

    /**
     * Lookup order: the parent embedded in the feed item, then the shared uri-to-post cache, then,
     * only when enqueue is true, an asynchronous request. A cache miss returns null; a later call
     * finds the post only once the cache holds it.
     */
    fun getParentOrRequest(status: FeedDefsFeedViewPost, enqueue: Boolean): FeedDefsPostView? {
        // status から parent を取得
        status.reply?.parent?.let { return it }

        // uri から DB キャッシュ済み parent を取得
        val parentUri = status.post.record?.asFeedPost?.reply?.parent?.uri
        // A record with no reply parent uri stops here with null and starts no request.
        if (parentUri != null) {
            val sBsUriToPostCache = BlueskyDBCache.sBsUriToPostCache
            sBsUriToPostCache[parentUri]?.let { return it }

            // 未取得の場合は取得リクエスト
            if (enqueue) {
                fetchParentPost(status.getKey(), parentUri)
            }
        }

        return null
    }




    fun pinPost(status: FeedDefsFeedViewPost) {
        // The account is read before the launch, so the pin uses the tab account at tap time even
        // if it changes while the coroutine waits.
        val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        viewModelScope.launch {
            withNetworkActioning {
                pinPostAndReload(accountIdWIN, status)
            }
        }
    }

    override fun refresh() {
        logger.dd { "refresh" }
        viewModelScope.launch {
            // The first load reads the database first; a refresh loads from the network.
            loadItems(loadViaNetwork = true)
        }
    }

    /**
     * Reloads the given post through reloadStatusWithMessage inside withNetworkActioning on
     * viewModelScope.
     */
    fun reloadStatus(status: FeedDefsFeedViewPost) {
        viewModelScope.launch {
            withNetworkActioning {
                reloadStatusWithMessage(status)
            }
        }
    }

    /**
     * The three-argument replaceItemAt from the lazy_column package builds the new list; the
     * update keeps every other UiState field as it was.
     */
    override fun replaceItemAt(index: Int, replacer: (ListData) -> ListData) {
        _uiState.update { uiState ->
            val items = replaceItemAt(uiState.items, index, replacer)
            uiState.copy(items = items)
        }
    }

    /**
     * distinctBy keeps the first row of each key: [A(k1), B(k2), C(k1)] becomes [A, B], so callers
     * may pass lists with repeated keys.
     */
    override fun replaceItems(items: List<ListData>) {
        val distinctByKeyList = items.distinctBy {
            it.key
        }
        _uiState.update { uiState ->
            uiState.copy(items = distinctByKeyList)
        }
    }

    fun repost(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                repostStatus(accountIdWIN, status)
            }
        }
    }

    /**
     * Only hands the index to the queue fetcher in a new coroutine, so this returns at once.
     */
    fun requestPostInNotification(index: Int) {
        viewModelScope.launch {
            postsInNotificationQueueFetcher.enqueue(index)
        }
    }

    /**
     * Wraps each post as a status row, replaces the whole list, then pins paneInfo to the given
     * value so later checks use the preview pane's type and param.
     */
    fun setPreviewData(
        list: List<FeedDefsFeedViewPost>,
        paneInfo: PaneInfo,
    ) {
        val listDataList = list.map {
            BsStatusListData(status = it)
        }.toMutableList()
        _uiState.update { uiState ->
            uiState.copy(items = listDataList)
        }
        _paneInfo = paneInfo
    }

    /**
     * The two launches are independent: labeler data and the first load run concurrently, and each
     * labeler callback writes only its own UiState field, so the order in which they arrive does
     * not matter.
     */
    override fun startInitialLoader() {
        logger.dd { "startInitialLoader" }
        viewModelScope.launch {
            //-----------------------------------------------------------------------------------------------------------
            // ラベラー関連の情報を収集 これはタブの種類に関わらず収集する
            //-----------------------------------------------------------------------------------------------------------
            val gliuc = GatherLabelerInfoUseCase(viewModelScope, pagerFragmentViewModel)
            gliuc.gatherLabelerInfoAsync(
                onLabelers = { labelerList ->
                    _uiState.update { uiState ->
                        uiState.copy(acceptLabelerDids = labelerList)
                    }
                },
                onProfiles = { profileMap ->
                    _uiState.update { uiState ->
                        uiState.copy(labelerProfileMap = profileMap)
                    }
                },
                onServices = { labelMap ->
                    _uiState.update { uiState ->
                        uiState.copy(serviceDidToLabelerViewDetailedMap = labelMap)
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
            loadItems(loadViaNetwork = false)

            //----------------------------------
            // フィードタブの場合
            //----------------------------------
            if (paneInfo.type == PaneType.BS_FEEDS) {
                // Feed-list panes also collect pinned feed uris from the deck, after the first
                // load returns.
                updatePinnedFeeds()
            }
        }
    }


    /**
     * Same pattern as like, through unlikeStatus with the account passed by the caller.
     */
    fun unlike(status: FeedDefsFeedViewPost, accountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            withNetworkActioning {
                unlikeStatus(accountIdWIN, status)
            }
        }
    }

    /**
     * Reads the tab account before the launch, like pinPost.
     */
    fun unpinPost(status: FeedDefsFeedViewPost) {
        val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        viewModelScope.launch {
            withNetworkActioning {
                unpinPostAndReload(accountIdWIN, status)
            }
        }
    }



    /**
     * Created on first mute check and shares this view model's logger.
     */
    private val muteChecker: BsMuteChecker by lazy { BsMuteChecker(logger) }



    /**
     * The order here is the order of the guide rows under the Search header; each label is the
     * text appended to the query, and each resId both titles the row and identifies it on click.
     */
    private val searchGuideItems: List<SearchGuideItem> = listOf(
        SearchGuideItem(
            label = "from:me",
            resId = R.string.label_search_query_guide_from_me,
        ),
        SearchGuideItem(
            label = "from:user.example",
            resId = R.string.label_search_query_guide_from,
        ),
        SearchGuideItem(
            label = "to:me",
            resId = R.string.label_search_query_guide_to_me,
        ),
        SearchGuideItem(
            label = "to:user.example",
            resId = R.string.label_search_query_guide_to,
        ),
        SearchGuideItem(
            label = "domain:example.com",
            resId = R.string.label_search_query_guide_domain,
        ),
        SearchGuideItem(
            label = "lang:ja",
            resId = R.string.label_search_query_guide_lang,
        ),
        SearchGuideItem(
            label = "since:2023-12-17",
            resId = R.string.label_search_query_guide_since,
        ),
        SearchGuideItem(
            label = "until:2024-11-01",
            resId = R.string.label_search_query_guide_until,
        ),
    )


    /**
     * Read by checkReadRepostType with a post cid as key and a reposter did as value; this class
     * only reads it.
     */
    val readRepostPostDidToFirstReadRepostDidMap = mutableMapOf<String, String>()

    /**
     * 最近リクエスト済みの投稿URI
     */
    private val recentRequestedPostUris = mutableSetOf<String>()

    /**
     * Created on the first requestPostInNotification call and kept for the view model's life, so
     * every queued index shares one fetcher.
     */
    private val postsInNotificationQueueFetcher: PostsInNotificationQueueFetcher by lazy {
        PostsInNotificationQueueFetcher(this)
    }



    /**
     * Merges one page of users into the list: the pager row that asked for this page is removed,
     * the users and a new pager row for nextCursor go to the end, and replaceItems drops rows with
     * repeated keys.
     */
    private fun _replaceUsers(
        cursor: String?,
        users: List<ActorDefsProfileView>,
        nextCursor: String?,
    ) {
        // With a null cursor (first page) the safe cast also yields null for every row that is not
        // a pager, so all of those rows are removed as well, and only pager rows with a non-null
        // cursor remain before the users are added.
        val items = mutableListOf<ListData>()
        items.addAll(uiState.value.items)

        // 読み込み元のカーソル行を削除する
        items.removeIf {
            (it as? BsPagerListData)?.pager?.cursor == cursor
        }

        // ユーザー行を追加
        logger.dd {
            "users.size=${users.size}, nextCursor=${nextCursor}"
        }
        users.forEach {
            items.add(BsUserListData(it))
        }
        // カーソル行を追加
        if (nextCursor != null) {
            logger.dd {
                "nextCursor=${nextCursor}"
            }
            // Without a next cursor no pager row is added, which ends paging for this list.
            items.add(BsPagerListData(BsPager(cursor = nextCursor)))
        }

        replaceItems(items)
    }

    /**
     * Example: text "cat" and item "lang:ja" give "cat lang:ja "; with empty text the result is
     * "lang:ja ". The check is a plain substring test, so a label already inside the text is not
     * added again.
     */
    private fun appendSearchGuideText(item: SearchGuideItem) {
        val currentText = searchText.value.trim()

        // 現在のテキストに含まれていれば追加しない
        if (currentText.contains(item.label)) {
            logger.ii("既に同じクエリーがあるので追加しない: [${currentText}], [${item.label}]")
            return
        }

        val newText = (if (currentText.isNotEmpty()) "$currentText " else currentText) + item.label

        // 更新(末尾半角スペースを追加)
        searchText.value = newText + " "

        // フォーカスを検索エリアに移す
        viewModelScope.launch {
            // The focus event flow has no replay, so a request emitted while the screen is not
            // collecting is lost.
            requestFocusToSearchAreaEvent.emit(Unit)
        }
    }

    /**
     * The user id comes from the pager view model's pane, not from paneInfo. On failure the error
     * goes to the pager view model and both the list and json stay as they were.
     */
    suspend fun fetchKnownFollowers(cursor: String?) {
        val result = try {
            val repository = BsGetKnownFollowerRepository(pagerFragmentViewModel)
            repository.fetchUsers(
                cursor,
                pagerFragmentViewModel.paneInfo.param.userId
            )
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
            return
        }
        this.json = result.json
        _replaceUsers(cursor, result.users, result.nextCursor)
    }

    /**
     * 親ポストを非同期で取得する
     */
    private fun fetchParentPost(fallbackCid: String?, uri: String) {
        // The set is only ever added to, so each uri is requested at most once for the life of
        // this view model; repeated draws of a row with that parent send no further request.
        if (recentRequestedPostUris.contains(uri)) {
            // 最近リクエストした post なのでスキップ
            logger.dd { "最近リクエスト済みのURIなのでスキップ: $uri" }
        } else {
            recentRequestedPostUris.add(uri)
            viewModelScope.launch {
                // URIからポストを取得
                val post = try {
                    // A thrown error is logged and handled like a missing post.
                    BsGetPostRepository(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        logger,
                    ).loadFromCacheOrAPI(uri)
                } catch (e: Exception) {
                    logger.ee("fetchParentPost: $uri", e)
                    null
                }
                if (post == null) {
                    logger.ww("post is null (may be deleted?): $uri")

                    // 取得できなかったことを示すポストをキャッシュに登録
                    val p = FeedDefsPostView()
                    // The placeholder carries the uri, a fixed text and Unknown author values, so
                    // rows have something to draw and later cache lookups for this uri succeed
                    // instead of requesting again.
                    p.uri = uri
                    p.record = FeedPost().apply {
                        text = "Unknown post(may be deleted)"
                    }
                    p.author = ActorDefsProfileViewBasic().apply {
                        did = "Unknown"
                        handle = "Unknown"
                    }

                    BlueskyDBCache.sBsUriToPostCache.put(uri, p)
                } else {
                    // 取得したポストの内容をログに出力
                    logger.dd { "post: $uri -> ${post.headingText()}" }
                }
                // Runs after either outcome, so rows waiting on this parent are drawn again.
                redraw()
            }
        }
    }

    /**
     * The boolean tells the repository whether this is a follow pane (true) or a follower pane
     * (false); failures are reported and leave the list unchanged.
     */
    suspend fun fetchUsers(cursor: String?) {
        val result = try {
            val repository = BsGetFollowFollowerRepository(pagerFragmentViewModel)
            repository.fetchUsers(
                cursor,
                paneInfo.type == PaneType.BS_FOLLOW,
                pagerFragmentViewModel.paneInfo.param.userId,
            )
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
            return
        }
        this.json = result.json
        _replaceUsers(cursor, result.users, result.nextCursor)
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // UI status
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Search Guide
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Pinned feed
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private val _pinnedFeedUris = MutableStateFlow<List<String>>(emptyList())
    /**
     * Exposes the mutable flow typed as read-only.
     */
    val pinnedFeedUris: StateFlow<List<String>> get() = _pinnedFeedUris
    fun updatePinnedFeeds() {
        viewModelScope.launch {
            // Only BS_FEED panes with a non-null feedUri contribute, in deck order.
            val feedUris = mainActivityViewModel.deckValue
                .filter { it.type == PaneType.BS_FEED }
                .mapNotNull { it.param.feedUri }
                .toList()

            logger.dd { "タブ一覧からフィードUriを収集: $feedUris" }
            _pinnedFeedUris.emit(feedUris)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // for TabInfo
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    enum class CheckReadRepostResult {
        /**
         * Results of checkReadRepostType: show the row, fold it, or hide it.
         */
        Show,
        Fold,
        Hide,
    }

    /**
     * Matches notification rows by cid rather than identity, so a reloaded object for the same
     * notification is removed too; with no match the state is left alone.
     */
    fun deleteItem(notification: NotificationListNotificationsNotification) {
        val list = uiState.value.items.toMutableList()
        val removeIf = list.removeIf { data ->
            (data as? BsNotificationListData)?.notification?.cid == notification.cid
        }
        logger.dd { "deleted:$removeIf" }
        if (removeIf) {
            _uiState.update {
                it.copy(items = list)
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // interface ViewModel -> Timeline
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // interface Timeline -> ViewModel
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    interface BsTimelineFragmentScreenListener {
        /**
         * Every click, text and zoom event from the timeline screen reaches the view model through
         * these callbacks.
         */
        fun onClickSearchButton(query: String)
        fun onClickUserSearchMoreButton()
        fun onSearchTextChanged(query: String)
        fun onClickStatus(status: FeedDefsFeedViewPost, xRatio: Float)
        fun onLongClickStatus(status: FeedDefsFeedViewPost, xRatio: Float)
        fun onClickFeed(feed: BsFeed)
        fun onClickFeedPinned(feed: BsFeed)
        fun onClickHashTag(tag: String)
        fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost)
        fun onClickLikeButton(item: FeedDefsFeedViewPost)
        fun onLongClickLikeButton(item: FeedDefsFeedViewPost)
        fun onClickList(list: GraphDefsListView)
        fun onClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int)
        fun onLongClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int)
        fun onClickNotification(item: NotificationListNotificationsNotification)
        fun onLongClickNotification(item: NotificationListNotificationsNotification)
        fun onClickPager(pagerListData: BsPagerListData)
        fun onLongClickPager(pagerListData: BsPagerListData)
        fun onClickQuote(post: FeedDefsPostView)
        fun onLongClickQuote(post: FeedDefsPostView)
        fun onClickReplyButton(status: FeedDefsFeedViewPost)
        fun onLongClickReplyButton(status: FeedDefsFeedViewPost)
        fun onClickRepostButton(item: FeedDefsFeedViewPost)
        fun onLongClickRepostButton(item: FeedDefsFeedViewPost)
        fun onClickScreenName(did: String)
        fun onClickSimpleLabel(listData: SimpleLabelListData)
        fun onClickTextLink(url: String)
        fun onLongClickTextLink(url: String)
        fun onClickUserIcon(author: ActorDefsProfileViewBasic)
        fun onClickUserItem(user: ActorDefsProfileView)
        fun onLongClickUserItem(user: ActorDefsProfileView)
        fun onClickVideo(status: FeedDefsFeedViewPost)
        fun onLongClickVideo(status: FeedDefsFeedViewPost)
        fun onLongClickLinkArea(external: EmbedExternalViewExternal)
        fun onStartZooming()
        fun onZooming(scale: Float)
        fun onEndZooming()
    }

    /**
     * Most callbacks only wrap their arguments in an Effect; search, pager, screen name, label and
     * zoom events call view model methods instead.
     */
    class BsTimelineFragmentScreenListenerImpl(private val viewModel: BsTimelineFragmentViewModel) :
        BsTimelineFragmentScreenListener {

        /**
         * Lazy, so the view model's logger is read on first use rather than while the view model
         * is still constructing this listener.
         */
        private val logger: MyLogger by lazy { viewModel.logger }

        override fun onClickSearchButton(query: String) {
            viewModel.viewModelScope.launch {
                viewModel.onClickSearchButton(query)
            }
        }

        override fun onClickUserSearchMoreButton() {
            viewModel.dispatch(Effect.ShowUserSearchActivity(viewModel.searchText.value))
        }

        /**
         * Typing triggers a search only on BS_SEARCH panes (quick search) and BS_SEARCH_USER panes
         * (user search); every other pane ignores it.
         */
        override fun onSearchTextChanged(query: String) {
            when (viewModel.paneInfo.type) {
                PaneType.BS_SEARCH -> {
                    viewModel.viewModelScope.launch {
                        viewModel.quickSearchOnTextChanged(query)
                    }
                }

                PaneType.BS_SEARCH_USER -> {
                    viewModel.viewModelScope.launch {
                        viewModel.searchUserOnTextChanged(query)
                    }
                }

                else -> Unit
            }
        }

        override fun onClickStatus(status: FeedDefsFeedViewPost, xRatio: Float) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.OnClickStatus(status, xRatio))
        }

        override fun onLongClickStatus(status: FeedDefsFeedViewPost, xRatio: Float) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.OnLongClickStatus(status, xRatio))
        }

        override fun onClickFeed(feed: BsFeed) {
            viewModel.dispatch(Effect.ShowFeed(feed))
        }

        override fun onClickFeedPinned(feed: BsFeed) {
            viewModel.dispatch(Effect.ToggleFeedPinned(feed))
        }

        override fun onClickHashTag(tag: String) {
            viewModel.dispatch(Effect.ShowSearchActivity("#$tag"))
        }

        override fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowHashtagSubMenu(tag, status))
        }

        override fun onClickLikeButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowLikeActionPresenter(item))
        }

        override fun onLongClickLikeButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowLikedUsers(item))
        }

        override fun onClickList(list: GraphDefsListView) {
            viewModel.dispatch(Effect.ShowList(list))
        }

        override fun onClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowMediaActivity(status, mediaIndex))
        }

        override fun onLongClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowMediaContextMenu(status, mediaIndex))
        }

        /**
         * Click and long click on a notification send the same context menu effect.
         */
        override fun onClickNotification(item: NotificationListNotificationsNotification) {
            viewModel.dispatch(Effect.ShowNotificationContextMenu(item))
        }

        override fun onLongClickNotification(item: NotificationListNotificationsNotification) {
            viewModel.dispatch(Effect.ShowNotificationContextMenu(item))
        }

        override fun onClickPager(pagerListData: BsPagerListData) {
            logger.dd { "start" }
            viewModel.onExecutePager(false, pagerListData)
        }

        override fun onLongClickPager(pagerListData: BsPagerListData) {
            logger.dd { "start" }
            viewModel.onExecutePager(true, pagerListData)
        }

        override fun onClickQuote(post: FeedDefsPostView) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowConversation(post))
        }

        override fun onLongClickQuote(post: FeedDefsPostView) {
            // ignore
        }

        override fun onClickReplyButton(status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowReplyActionPresenter(status))
        }

        override fun onLongClickReplyButton(status: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowConversation(status.post))
        }

        override fun onClickRepostButton(item: FeedDefsFeedViewPost) {
            viewModel.dispatch(Effect.ShowRepostActionPresenter(item))
        }

        override fun onLongClickRepostButton(item: FeedDefsFeedViewPost) {
            // A null quote count is taken as zero; with at least one quote the user chooses
            // between reposters and quotes, otherwise reposters are shown directly.
            if ((item.post.quoteCount ?: 0) >= 1) {
                viewModel.dispatch(Effect.ShowRepostedUsersOrQuotedPostsSelectMenu(item))
            } else {
                viewModel.dispatch(Effect.ShowRepostedUsers(item))
            }
        }

        override fun onClickScreenName(did: String) {
            viewModel.viewModelScope.launch {
                viewModel.onClickScreenNameUser(did)
            }
        }

        /**
         * Only guide labels match: the Search header row carries label_search_query, which no
         * guide item has, so clicking it does nothing.
         */
        override fun onClickSimpleLabel(listData: SimpleLabelListData) {
            viewModel.searchGuideItems
                .find { it.resId == listData.resId }
                ?.let { viewModel.appendSearchGuideText(it) }
        }

        override fun onClickTextLink(url: String) {
            viewModel.dispatch(Effect.OpenExternalBrowser(url))
        }

        override fun onLongClickTextLink(url: String) {
            viewModel.dispatch(Effect.ShowUrlSubMenu(url))
        }

        override fun onClickUserIcon(author: ActorDefsProfileViewBasic) {
            viewModel.dispatch(Effect.ShowUserTimeline(author.toUserWrap, true))
        }

        override fun onClickUserItem(user: ActorDefsProfileView) {
            viewModel.dispatch(Effect.ShowUserContextMenu(user.toUserBasic))
        }

        override fun onLongClickUserItem(user: ActorDefsProfileView) {
            viewModel.dispatch(Effect.ShowUserContextMenu2(user.toUserBasic))
        }

        override fun onClickVideo(status: FeedDefsFeedViewPost) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowVideoPlayer(status))
        }

        override fun onLongClickVideo(status: FeedDefsFeedViewPost) {
            logger.dd { "start" }
            viewModel.dispatch(Effect.ShowVideoContextMenu(status))
        }

        override fun onLongClickLinkArea(external: EmbedExternalViewExternal) {
            viewModel.dispatch(Effect.ShowLinkAreaSubMenu(external))
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Zooming

        override fun onStartZooming() {
            // Each callback from the delegate stores the new ZoomState in UiState, so collectors
            // of uiState see it.
            viewModel.zoomingDelegate.onStartZooming { zoomState ->
                viewModel._uiState.update {
                    it.copy(zoomState = zoomState)
                }
            }
        }

        override fun onZooming(scale: Float) {
            // UI更新用
            viewModel.zoomingDelegate.onZooming(scale) { zoomState ->
                viewModel._uiState.update {
                    it.copy(zoomState = zoomState)
                }
            }
        }

        override fun onEndZooming() {
            // The end state is applied synchronously before the suspend work starts; UiState
            // itself is passed as the ZoomState, since it delegates that interface to its
            // zoomState.
            viewModel._uiState.update {
                it.copy(zoomState = ZoomState.toEnd(it))
            }
            viewModel.viewModelScope.launch {
                viewModel.onEndZooming()
            }
        }
    }




    /**
     * Created on first zoom callback, bound to this view model.
     */
    val zoomingDelegate: MultiTouchZoomingDelegate by lazy { zoomingDelegateInit(this) }
    private fun zoomingDelegateInit(model: BsTimelineFragmentViewModel): MultiTouchZoomingDelegate {
        return MultiTouchZoomingDelegate(model)
    }

    /**
     * Only home-timeline reposts with a cid and a hide mode other than Show can fold or hide.
     * Trace with map {c1 → did:a} and mode Fold: a repost of c1 by did:a shows, one by did:b
     * folds, and a repost of c2, absent from the map, shows.
     */
    fun checkReadRepostType(status: FeedDefsFeedViewPost): CheckReadRepostResult {
        if (paneInfo.type != PaneType.BS_HOME_TIMELINE) {
            return CheckReadRepostResult.Show
        }
        if (!status.isRepost()) {
            return CheckReadRepostResult.Show
        }
        if (paneInfo.param.blueskyHideRepostMode == PaneParam.BlueskyHideRepostMode.Show) {
            return CheckReadRepostResult.Show
        }
        val postCid = status.post.cid ?: return CheckReadRepostResult.Show
        // A null reposter did never equals a stored did, so such a repost falls through to fold or
        // hide whenever its cid is in the map.
        val did = status.reason?.asReasonRepost?.by?.did

        if (readRepostPostDidToFirstReadRepostDidMap[postCid] == null) {
            return CheckReadRepostResult.Show
        }
        if (readRepostPostDidToFirstReadRepostDidMap[postCid] == did) {
            return CheckReadRepostResult.Show
        }
        // Any mode other than Fold that reaches here hides the row.
        return when (paneInfo.param.blueskyHideRepostMode) {
            PaneParam.BlueskyHideRepostMode.Fold -> CheckReadRepostResult.Fold
            else                                 -> CheckReadRepostResult.Hide
        }
    }

    /**
     * Fetches the newest page, with no cursor and the configured count, and asks the fetcher to
     * keep the current scroll position.
     */
    suspend fun reloadTopPostsKeepPos() {
        val newPager = BsPager(
            TPConfig(logger).tweetGetCount,
            cursor = null
        )
        val insertPosition = ScrollPosType.Keep
        BlueskyFetcher(this).fetchAsync(
            bsPager = newPager,
            position = insertPosition,
            listData = uiState.value.items,
        )
    }

    /**
     * Returns false when the post cannot be loaded, including a null uri, whose !! throws inside
     * the try and is caught; otherwise true, even when no row held the post.
     */
    suspend fun reloadStatusIn(status: FeedDefsFeedViewPost): Boolean {
        logger.dd { "start: ${status.post.uri}" }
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
        // Replaces the post in place inside each loaded row with the same uri, so every copy of
        // that post in the list gets the new data.
        uiState.value.items.forEachIndexed { index, listData ->
            (listData as? BsStatusListData)?.let {
                if (it.isStatusLoaded) {
                    val old = it.status
                    if (old?.post?.uri == newStatus.uri) {
                        logger.dd { "found at $index" }
                        it.status?.post = newStatus
                        updatedWithNewData = true
                    }
                }
            }
        }
        if (!updatedWithNewData) {
            logger.ww("差し替え対象が新しいデータに含まれませんでした")
        } else {
            // Rows were changed in place and the list was not replaced, so no new uiState is
            // emitted; redraw is called instead.
            redraw()
        }
        return true
    }

    /**
     * Replaces all rows with a Search header plus one label row per guide item, nine rows in all.
     */
    private fun showSearchGuide() {
        val items = mutableListOf<ListData>()
        items.add(
            SimpleLabelListData(
            "Search",
            resId = R.string.label_search_query,
        )
        )
        searchGuideItems.forEach {
            items.add(
                SimpleLabelListData(
                    it.label,
                    resId = it.resId,
                )
            )
        }

        _uiState.update {
            it.copy(items = items)
        }
    }

    /**
     * An empty query returns without touching the list. With delay true it waits 300 ms, gives up
     * if searchText changed, and checks again after the request, so only the latest query writes
     * results.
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

        // A new search clears the list before the request, so earlier results are not shown while
        // it waits.
        if (nextPagerListData == null) {
            // 新検索の場合は表示をクリア
            _uiState.update {
                it.copy(items = listOf())
            }
        }

        // The request runs on the IO dispatcher; the list is built after returning to the caller's
        // dispatcher.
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

        // A continuation keeps the current rows minus the clicked pager row, removed by equality,
        // and appends the new page.
        val items = if (nextPagerListData != null) {
            // 続き読みの場合は現在の内容を引き継ぐ
            _uiState.value.items.toMutableList().also {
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
        // A cursor in the result adds a pager row for the next page; no cursor ends paging.
        if (result.cursor != null) {
            val listData = BsPagerListData(BsPager(cursor = result.cursor))
            items.add(listData)
        }

        _uiState.update {
            it.copy(items = items)
        }
    }

    /**
     * Empty text shows the search guide instead of results; any other text may replace the list
     * with matching users.
     */
    suspend fun quickSearch(query: String) {
        if (query.isEmpty()) {
            showSearchGuide()
            return
        }
        // Examples: "cat" continues, while "cat dog" and "lang:ja" return and leave the list as it
        // is; text built by appendSearchGuideText always ends with a space and so also lands here.
        if (Regex("[ :]").containsMatchIn(query)) { // " " or ":" 含む場合は高度な検索とみなしてやらない
            logger.dd { advancedQuerySkipMessage() }
            return
        }
        // The wait lets fast typing cancel earlier queries: only a query still equal to searchText
        // after 300 ms goes to the network.
        delay(300)
        if (query != searchText.value) {
            logger.dd { "遅延中に書き換わったのでキャンセル($query)" }
            return
        }

        val users = withContext(Dispatchers.IO) {
            quickSearchActors(query)
        }

        // Checked again because the text may have changed while waiting for the reply.
        if (query != searchText.value) {
            logger.dd { "検索中に書き換わったのでキャンセル($query)" }
            return
        }

        val items = mutableListOf<ListData>()
        // With no users the list becomes empty; otherwise a Users header, the users and a
        // search-more button.
        if (users.isNotEmpty()) {
            items.add(
                SimpleLabelListData(
                    "Users",
                    resId = R.string.label_users,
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

    /**
     * The argument is only checked for emptiness; the load itself reads the pane type and, for
     * search panes, searchText.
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



    /**
     * Without network the rows come from the database; with network the newest page is fetched
     * with the configured count and new-fetch scroll setting and merged against the current rows.
     */
    private suspend fun loadDBOrFetchAPIForFeeds(loadViaNetwork: Boolean) {
        if (!loadViaNetwork) {
            // キャッシュから取得
            BlueskyDBLoader(this).loadDbAsync()
        } else {
            // APIから取得
            BlueskyFetcher(this).fetchAsync(
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        }
    }

    /**
     * Same split as for feeds; after either path, posts inside notifications around the cursor are
     * requested using the rows present at that moment.
     */
    private suspend fun loadDBOrFetchAPIForNotifications(loadViaNetwork: Boolean) {
        if (!loadViaNetwork) {
            // キャッシュから取得
            BlueskyNotificationDBLoader(this).loadDbAsync()
        } else {
            // APIから取得
            BlueskyNotificationFetcher(this).fetchAsync(
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        }
        // カーソル周辺の通知内post情報を取得
        BlueskyPostsInNotificationFetcher(this).loadPostsInNotificationsAroundCursor(uiState.value.items)
    }

    /**
     * The cache path shows the guide when no search name is saved; the network path searches with
     * searchText.
     */
    private suspend fun loadDBOrFetchAPIForSearch(loadViaNetwork: Boolean) {
        if (!loadViaNetwork) {
            // 検索文字列が未設定なら検索ガイドを表示
            val searchName = paneInfo.param.searchName
            if (searchName.isNullOrEmpty()) {
                showSearchGuide()
            } else {
                // キャッシュから取得
                BlueskyDBLoader(this).loadDbAsync()
            }
        } else {
            val searchKey = searchText.value
            logger.dd { "search: $searchKey" }
            // Empty text fetches nothing and leaves the rows as they are.
            if (searchKey.isEmpty()) {
                logger.dd { "検索文字列が空なので何もしない" }
                return
            }
            // Three cases: a saved name that differs clears the rows and saves the new name; the
            // same name keeps the rows and the fetcher receives them; no saved name clears the
            // rows.
            if (paneInfo.param.searchName != null) {
                if (paneInfo.param.searchName != searchKey) {
                    _uiState.update { curr ->
                        curr.copy(
                            items = emptyList(),
                        )
                    }
                    // 前回検索文字列から変わっていたら表示中文字列を更新
                    logger.dd { "paneInfo も変更する [${paneInfo.param.searchName}] => [$searchKey]" }
                    // The new name is written to this pane's param and to the current tab's pane
                    // in the main view model before the deck is saved and the side menu and pager
                    // are told to refresh.
                    paneInfo.param.searchName = searchKey
                    pagerFragmentViewModel.recreatePaneInfoJson()
                    mainActivityViewModel.paneInfo(mainActivityViewModel.currentTab).param.searchName = searchKey
                    mainActivityViewModel.saveDeckIfHome()
                    mainActivityViewModel.setupSideMenuEvent.call()
                    mainActivityViewModel.notifyPagerDataSetChanged.call()
                }
            } else {
                _uiState.update { curr ->
                    curr.copy(
                        items = emptyList(),
                    )
                }
            }
            // APIから取得
            BlueskySearchFetcher(this).fetchAsync(
                searchKey,
                BsPager(TPConfig(logger).tweetGetCount, null),
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType,
                uiState.value.items,
            )
        }
    }

    /**
     * BS_SEARCH_USER ignores loadViaNetwork and searches with the current text; conversation and
     * user-list panes always go to the network through networkLoadingWithPagerClearOrThrow;
     * feed-list and quoted-post panes go through BsFileRequestDelegate.
     */
    private suspend fun loadItems(loadViaNetwork: Boolean) {
        when (paneInfo.type) {
            PaneType.BS_USER_POSTS,
            PaneType.BS_LIKE,
            PaneType.BS_FEED,
            PaneType.BS_LIST,
            PaneType.BS_HOME_TIMELINE,
            -> {
                loadDBOrFetchAPIForFeeds(loadViaNetwork)
            }
            PaneType.BS_SEARCH -> {
                loadDBOrFetchAPIForSearch(loadViaNetwork)
            }
            PaneType.BS_SEARCH_USER -> {
                searchUser(searchText.value, null, false)
            }
            PaneType.BS_CONVERSATION -> {
                val fetchThread = paneInfo.param.autoSearchReplyTweets
                networkLoadingWithPagerClearOrThrow {
                    BsLoadConversationUseCase(this).loadConversation(fetchThread)
                }
            }
            PaneType.BS_FOLLOW, PaneType.BS_FOLLOWER -> {
                networkLoadingWithPagerClearOrThrow {
                    fetchUsers(null)
                }
            }
            PaneType.BS_KNOWN_FOLLOWER -> {
                networkLoadingWithPagerClearOrThrow {
                    fetchKnownFollowers(null)
                }
            }
            PaneType.BS_NOTIFICATIONS -> {
                loadDBOrFetchAPIForNotifications(loadViaNetwork)
            }
            PaneType.BS_FEEDS -> {
                BsFileRequestDelegate(this).loadItems(loadViaNetwork)
            }
            PaneType.BS_QUOTED_POSTS -> {
                BsFileRequestDelegate(this).loadItems(loadViaNetwork)
            }
            else -> {
                // Unlisted pane types log an error and show a message instead of loading.
                logger.ee("未対応の PaneType: ${paneInfo.type}")
                pagerFragmentViewModel.showSnackbarOrToast("Unsupported type(${paneInfo.type})")
            }
        }
    }

    /**
     * The fetcher is picked by pane type; search continues with the current searchText, which may
     * differ from the text of the first search.
     */
    private fun onClickPagerWithScrollPos(
        data: BsPagerListData,
        scrollPosType: ScrollPosType,
    ) {
        logger.dd { "start" }
        viewModelScope.launch {
            // ページャ位置から続きを取得
            val model = this@BsTimelineFragmentViewModel
            when (paneInfo.type) {
                PaneType.BS_NOTIFICATIONS ->
                    BlueskyNotificationFetcher(model).fetchAsync(data.pager, scrollPosType, uiState.value.items)
                PaneType.BS_SEARCH ->
                    BlueskySearchFetcher(model).fetchAsync(searchText.value, data.pager, scrollPosType, uiState.value.items)
                else ->
                    BlueskyFetcher(model).fetchAsync(data.pager, scrollPosType, uiState.value.items)
            }
        }
    }

    private fun onExecutePager(
        swipeRefreshing: Boolean,
        data: BsPagerListData,
    ) {
        // The pager row is found by equality; a PreviousOrGap pager followed by a status row uses
        // the gap-fetch scroll setting.
        val pagerType = data.pager.guessPagerType
        val pagerIndex = uiState.value.items.indexOf(data)
        // The row may be gone if the list changed after it was drawn; then nothing is fetched.
        if (pagerIndex == -1) {
            logger.ww("not found")
            return
        }
        // 次が status の場合の必要なチェック
        val needToWaitForNextStatus =
            pagerType == PagerType.PreviousOrGap && isNextPositionStatus(pagerIndex, ListData.Type.BS_STATUS)
        // A click passes swipeRefreshing false and a long click true.
        determineScrollPosType(
            needToWaitForNextStatus,
            pagerType,
            swipeRefreshing,
        ) { scrollPosTypeFixed: ScrollPosType ->
            logger.dd { "resolved scrollPosType[$scrollPosTypeFixed]" }
            onClickPagerWithScrollPos(data, scrollPosTypeFixed)
        }
    }

    /**
     * Saves the key of the row at the current scroll position, so the next start restores it.
     */
    fun saveScrollInfo() {
        // The row at the saved position is looked up with getOrNull, so an out-of-range position,
        // like a row with no key, saves nothing.
        val pos = scrollPositionFromScreen.value
        val did = getSaveKeyDidFromListData(uiState.value.items.getOrNull(pos)) ?: return
        LazyColumnScrollInfoUseCase(pagerFragmentViewModel).saveScrollInfo(did, pos)
    }

    /**
     * True when the row after index exists and has the given type.
     */
    private fun isNextPositionStatus(index: Int, type: ListData.Type): Boolean =
        uiState.value.items.getOrNull(index + 1)?.type == type

    /**
     * Scroll position for rows fetched from a pager: the configured one for gap fetches when the
     * next row is a post, else the configured one for new fetches.
     */
    private fun determineScrollPosType(
        gapRequest: Boolean,
        pagerType: PagerType,
        swipeRefreshing: Boolean,
        onProceeded: (ScrollPosType) -> Unit,
    ) {
        // Only gapRequest chooses between the two configured settings; pagerType and
        // swipeRefreshing go to the log, and onProceeded runs synchronously.
        val type = if (gapRequest) {
            TPConfig.scrollPosTypeForGapFetch.toScrollPosType
        } else {
            TPConfig.scrollPosTypeForNewFetch.toScrollPosType
        }
        logger.dd { "pagerType[$pagerType], swipeRefreshing[$swipeRefreshing], scrollPosType[$type]" }
        onProceeded(type)
    }

    companion object {

        private fun muteNotificationLogForPost(muteCount: Int, post: FeedDefsPostView): String {
            return "muted: [$muteCount], text[${post.headingText()}]"
        }

        private fun muteNotificationLogForUser(muteCount: Int, user: ActorDefsProfileView): String {
            return "muted: [$muteCount], user[${user.handle}]"
        }

        private fun muteStatusLog(muteCount: Int, status: FeedDefsFeedViewPost): String {
            return  "muted: [$muteCount], text[${status.headingText()}]"
        }

        private fun createListInfo(): ListInfoForBluesky {
            return ListInfoForBluesky()
        }

        private fun loadStatusWithAfterRecordsLog(
            loadTargetRecords: List<*>,
            bulkLoadIndexBase: Int,
            bulkLoadCount: Int,
        ): String {
            return "load target ids[${loadTargetRecords.size}], index-from[$bulkLoadIndexBase], bulkLoadCount[$bulkLoadCount]"
        }

        private fun loadStatusWithAfterRecordsNotification(
            loadCount: Ref.IntRef,
            model: BsTimelineFragmentViewModel,
            did: String,
            json: String
        ) {
            // Counts the record, parses its JSON into a notification and caches it under the id
            // the loader passed.
            loadCount.element++
            val objectFactory = BlueskyObjectFactory(model.logger)
            val notification = objectFactory.createNotification(json)
            BlueskyDBCache.sBsNotificationCache.put(did, notification)
        }

        private fun loadStatusWithAfterRecordsStatus(
            loadCount: Ref.IntRef,
            model: BsTimelineFragmentViewModel,
            did: String,
            json: String
        ) {
            // Counts the record, parses its JSON into a status and caches it in the key-to-status
            // cache under the id the loader passed.
            loadCount.element++
            val objectFactory = BlueskyObjectFactory(model.logger)
            val status = objectFactory.createStatus(json)
            BlueskyDBCache.sBsKeyToStatusCache.put(did, status)
        }

        private fun createMuteChecker(model: BsTimelineFragmentViewModel): BsMuteChecker {
            return BsMuteChecker(model.logger)
        }

        private fun createPostsInNotificationQueueFetcher(model: BsTimelineFragmentViewModel): PostsInNotificationQueueFetcher {
            return PostsInNotificationQueueFetcher(model)
        }
    }



    // One-off UI effects
    sealed class Effect {
        /**
         * Each effect is a data class, so effects with equal arguments compare equal; the screen
         * receives them through effect.
         */
        data class ShowConversation(val post: FeedDefsPostView) : Effect()

        data class OpenExternalBrowser(val url: String) : Effect()

        data class OnLongClickStatus(val status: FeedDefsFeedViewPost, val xRatio: Float) : Effect()
        data class ShowList(val list: GraphDefsListView) : Effect()
        data class ShowFeed(val feed: BsFeed) : Effect()
        data class ShowHashtagSubMenu(val tag: String, val status: FeedDefsFeedViewPost) : Effect()
        data class ShowMediaActivity(val status: FeedDefsFeedViewPost, val index: Int) : Effect()
        data class ShowMediaContextMenu(val status: FeedDefsFeedViewPost, val index: Int) : Effect()
        data class ShowLikeActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowLikedUsers(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowLinkAreaSubMenu(val external: EmbedExternalViewExternal) : Effect()
        data class ShowReplyActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostedUsers(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowNotificationContextMenu(val item: NotificationListNotificationsNotification) : Effect()
        data class ShowSearchActivity(val query: String) : Effect()
        data class ShowUserTimeline(val user: UserWrap, val showProfile: Boolean) : Effect()
        data class ShowUserSearchActivity(val query: String) : Effect()
        data class ShowUrlSubMenu(val url: String) : Effect()
        data class ShowVideoPlayer(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowVideoContextMenu(val status: FeedDefsFeedViewPost) : Effect()
        /**
         * ShowUserContextMenu comes from a click on a user row and ShowUserContextMenu2 from a
         * long click, both carrying the basic profile.
         */
        data class ShowUserContextMenu(val user: ActorDefsProfileViewBasic) : Effect()
        data class ShowUserContextMenu2(val user: ActorDefsProfileViewBasic) : Effect()
        /**
         * Sent on a long press of the repost button when the post has at least one quote.
         */
        data class ShowRepostedUsersOrQuotedPostsSelectMenu(val status: FeedDefsFeedViewPost) : Effect()
        data class ToggleFeedPinned(val feed: BsFeed) : Effect()
        data class OnClickStatus(val status: FeedDefsFeedViewPost, val xRatio: Float) : Effect()
    }



    /**
     * UiState implements ZoomState by delegating to its private zoomState, so copy(zoomState =
     * ...) swaps every zoom property at once and the state itself can be passed where a ZoomState
     * is needed.
     */
    data class UiState(
        val items: List<ListData> = emptyList(),
        val acceptLabelerDids: List<String> = emptyList(), // 許可ラべラ―
        val labelerProfileMap: Map<String, ActorDefsProfileViewDetailed> = emptyMap(),
        val serviceDidToLabelerViewDetailedMap: Map<String, LabelerViewDetailed> = emptyMap(), // サービス->ラべラ―情報
        private val zoomState: ZoomState = DefaultZoomState(),
    ) : ZoomState by zoomState

    /**
     * label is the query text appended to the search box; resId titles the guide row and is how a
     * click finds the item.
     */
    data class SearchGuideItem(
        val label: String,
        val resId: Int,
    )


}
















