/*
 * Holds the list state for a Bluesky timeline pane and edits it. Follow, follower and
 * known-follower pages are fetched through repositories and merged into the current items, with
 * pager entries marking where the next page starts. Posts or notifications are removed by key, and
 * parent posts are loaded in the background into a shared cache before a redraw. Search text and a
 * focus event back a query box that guide items can extend. Every shown edit copies uiState's
 * items, changes the copy and passes it to replaceItems rather than changing the items in place.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.headingText
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.SearchGuideItem
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.getKey
import com.fennoria.pf_bsky.timeline.fetcher.PostsInNotificationQueueFetcher
import com.fennoria.pf_bsky.timeline.repository.BsGetFollowFollowerRepository
import com.fennoria.pf_bsky.timeline.repository.BsGetKnownFollowerRepository
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.MultiTouchZoomingDelegate
import com.fennoria.public_resource.R as PublicResourceR

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineViewModel : LazyColumnViewModel() {
    // UiState
    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    // 現在のPaneInfo
    private lateinit var _paneInfo: PaneInfo

    var json: String? = null
        private set

    // 入力された検索クエリ文字列
    val searchText: MutableStateFlow<String> by lazy { MutableStateFlow(paneInfo.param.searchQuery ?: "") }

    // 検索クエリエリアにフォーカスを移動するイベント
    val requestFocusToSearchAreaEvent: MutableSharedFlow<Unit> by lazy { MutableSharedFlow() }

    // listInfo
    private val listInfo: ListInfoForBluesky by lazy { ListInfoForBluesky() }

    /**
     * Built on first use with the account from listInfo; getMuteStatus is its only shown caller.
     */
    private val muteChecker: BsMuteChecker by lazy {
        BsMuteChecker(listInfo.paneInfo.accountId, logger)
    }

    /**
     * Created on first use and reads preferences and the tab position from the context, so it must
     * not be touched before a context is available; zoom changes call back into redraw.
     */
    private val zoomingDelegate: MultiTouchZoomingDelegate by lazy {
        MultiTouchZoomingDelegate(
            Prefs(requireContext()),
            PaneType.BLUESKY,
            paneInfo.getTabPositionInActivity(requireContext()),
            { redraw() },
            logger = logger
        )
    }

    private val listener = ScreenListenerImpl(this)

    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    // 登録済みフィードURI
    private val _pinnedFeedUris = MutableStateFlow<List<String>>(emptyList())
    /**
     * Read-only view, so only this class can replace the pinned list.
     */
    internal val pinnedFeedUris = _pinnedFeedUris.asStateFlow()

    // 最近リクエストしたPostUri(二重リクエストの防止)
    private val recentRequestedPostUris = mutableSetOf<String>()

    internal val postsInNotificationQueueFetcher: PostsInNotificationQueueFetcher by lazy {
        PostsInNotificationQueueFetcher(pagerFragmentViewModel)
    }

    internal var stopNotificationComplementationFetcher = false

    /**
     * Swaps one page of users into the list. The pager whose cursor produced this page is removed,
     * the users are appended, and a new pager is added only when more pages exist. When oldCursor
     * is null, the cast also yields null for every non-pager item, so all of those match and are
     * removed too, and the first page replaces the whole list. Example: [u1, pager(c1)] with
     * oldCursor c1, users u2 and u3, and nextCursor c2 becomes [u1, u2, u3, pager(c2)].
     */
    private fun _replaceUsers(oldCursor: String?, users: List<ActorDefsProfileView>, nextCursor: String?) {
        val newItems = mutableListOf<ListData>()
        newItems.addAll(uiState.value.items)
        // 取得に使ったページャー（カーソル）を削除する
        newItems.removeIf {
            (it as? BsPagerListData)?.pager?.cursor == oldCursor
        }
        logger.dd { "users.size=${users.size}, nextCursor=$nextCursor" }
        for (user in users) {
            newItems.add(BsUserListData(user))
        }
        // 次のページ取得用のページャーを追加する
        if (nextCursor != null) {
            logger.dd { "nextCursor=$nextCursor" }
            newItems.add(
                BsPagerListData(
                    BsPager(
                        cursor = nextCursor,
                    )
                )
            )
        }
        replaceItems(newItems)
    }

    /**
     * Skips the item if its label already appears anywhere in the trimmed text; this is a
     * substring test, so a label inside a longer existing term also counts. Example: "cats" plus
     * "to:me" becomes "cats to:me ", and the trailing space lets the next term be typed straight
     * away.
     */
    private fun appendSearchGuideText(item: SearchGuideItem) {
        var text = searchText.value.trim()

        // 検索テキストに、追加しようとしているクエリが含まれているか確認し、含まれていればその旨ログ出力して戻る
        if (text.contains(item.label)) {
            logger.ii("既に同じクエリーがあるので追加しない: [${text}], [${item.label}]")
            return
        }

        if (text.isNotEmpty()) text += " "
        text += item.label
        text += " "

        searchText.value = text
        viewModelScope.launch {
            requestFocusToSearchAreaEvent.emit(Unit)
        }
    }

    /**
     * Removes every status whose key equals getKey(post); the list is replaced even when nothing
     * matched.
     */
    fun deleteItem(post: FeedDefsFeedViewPost) {
        val newItems = mutableListOf<ListData>()
        newItems.addAll(uiState.value.items)
        val deleted = newItems.removeIf { (it as? BsStatusListData)?.key == getKey(post) }
        logger.ii { "deleted: $deleted" }
        replaceItems(newItems)
    }

    /**
     * Notifications are matched by cid, and the returned flag tells the caller whether any entry
     * was removed.
     */
    fun deleteItem(notification: NotificationListNotificationsNotification): Boolean {
        val newItems = mutableListOf<ListData>()
        newItems.addAll(uiState.value.items)
        val deleted = newItems.removeIf { (it as? BsNotificationListData)?.key == notification.cid }
        logger.ii { "deleted: $deleted" }
        replaceItems(newItems)
        return deleted
    }

    /**
     * On failure the error is logged and passed to handleException, leaving json and the list
     * unchanged; on success the raw response is kept in json before the page is merged.
     */
    internal suspend fun fetchKnownFollowers(cursor: String?) {
        val result = try {
            BsGetKnownFollowerRepository(pagerFragmentViewModel)
                .fetchUsers(cursor, pagerFragmentViewModel.paneInfo.param.userId)
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
            return
        }
        json = result.json
        _replaceUsers(cursor, result.users, result.nextCursor)
    }

    /**
     * Requests each uri at most once per view model. The uri is recorded before loading starts, so
     * later calls are skipped while the request runs, after it finishes, and even after it fails.
     */
    private fun fetchParentPost(statusUri: String, uri: String) {
        if (recentRequestedPostUris.contains(uri)) {
            logger.dd { "最近リクエスト済みのURIなのでスキップ: $uri" }
            return
        }
        recentRequestedPostUris.add(uri)
        viewModelScope.launch {
            val post: FeedDefsPostView? = try {
                BsGetPostRepository(pagerFragmentViewModel.tabAccountIdWIN, logger)
                    .loadFromCacheOrAPI(uri)
            } catch (e: Exception) {
                logger.ee("fetchParentPost: $uri", e)
                null
            }
            // A missing or failed post is stored in the cache as a placeholder with an unknown
            // author and a note that it may be deleted, so the cache holds an entry for this uri.
            if (post == null) {
                logger.ww("post is null (may be deleted?): $uri")
                BlueskyDBCache.sBsUriToPostCache.put(uri, FeedDefsPostView().apply {
                    this.uri = uri
                    record = FeedPost().apply {
                        text = "Unknown post(may be deleted)"
                    }
                    author = ActorDefsProfileViewBasic().apply {
                        did = "Unknown"
                        handle = "Unknown"
                    }
                })
            } else {
                logger.dd { "post: $uri -> ${post.headingText()}" }
            }
            // Redraw runs in both branches, so the list reflects either the loaded post or the
            // placeholder.
            redraw()
        }
    }

    /**
     * Same flow as fetchKnownFollowers, except that the pane type picks follows (BS_FOLLOW) or
     * followers for the repository call.
     */
    internal suspend fun fetchUsers(cursor: String?) {
        val result = try {
            BsGetFollowFollowerRepository(pagerFragmentViewModel)
                .fetchUsers(cursor, paneInfo.type == PaneType.BS_FOLLOW, pagerFragmentViewModel.paneInfo.param.userId)
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
            return
        }
        json = result.json
        _replaceUsers(cursor, result.users, result.nextCursor)
    }

    /**
     * Returns one pair per item in the same order, so index i of the result belongs to index i of
     * the list. The Boolean is true when either the server or this app mutes the status.
     * Non-status items always give false with NO_MUTE.
     */
    internal fun List<ListData>.getMuteStatus(): List<Pair<Boolean, MuteCheckResult>> {
        return mapIndexed { i, item ->
            if (item is BsStatusListData) {
                val status = item.statusData
                val result = muteChecker.check(status)
                val (isMutedOfServer, isMutedOfThisApp) = result.isMuted()
                logger.dd {
                    "muted: [${i}], result[${result}], " +
                        "text[${status.headingText()}]"
                }
                (isMutedOfServer || isMutedOfThisApp) to result
            } else false to MuteCheckResult.NO_MUTE
        }
    }

    /**
     * Sample queries for the search guide, each paired with a string resource; the label is the
     * text that appendSearchGuideText inserts into the search box.
     */
    private val searchGuideItems = listOf(
        SearchGuideItem("from:me", PublicResourceR.string.label_search_query_guide_from_me),
        SearchGuideItem("from:user.example", PublicResourceR.string.label_search_query_guide_from),
        SearchGuideItem("to:me", PublicResourceR.string.label_search_query_guide_to_me),
        SearchGuideItem("to:user.example", PublicResourceR.string.label_search_query_guide_to),
        SearchGuideItem("domain:example.com", PublicResourceR.string.label_search_query_guide_domain),
        SearchGuideItem("lang:ja", PublicResourceR.string.label_search_query_guide_lang),
        SearchGuideItem("""since:2023-12-17""", PublicResourceR.string.label_search_query_guide_since),
        SearchGuideItem("""until:2024-11-01""", PublicResourceR.string.label_search_query_guide_until),
    )

    /**
     * [key: did:plc:xxx, value: repost#did]
     */
    internal val readRepostPostDidToFirstReadRepostDidMap: MutableMap<String, String> = mutableMapOf()

}
