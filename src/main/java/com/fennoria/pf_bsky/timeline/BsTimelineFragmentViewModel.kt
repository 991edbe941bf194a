package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.headingText
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.getKey
import com.fennoria.pf_bsky.timeline.fetcher.PostsInNotificationQueueFetcher
import com.fennoria.pf_bsky.timeline.repository.BsGetFollowFollowerRepository
import com.fennoria.pf_bsky.timeline.repository.BsGetKnownFollowerRepository
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.MultiTouchZoomingDelegate
import com.fennoria.public_resource.R
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineFragmentViewModel : LazyColumnViewModel() {
    private lateinit var _paneInfo: PaneInfo
    var json: String? = null
        private set
    private val muteChecker: BsMuteChecker by lazy { BsMuteChecker() }
    private val zoomingDelegate: MultiTouchZoomingDelegate by lazy { MultiTouchZoomingDelegate() }

    private val _uiState = MutableStateFlow(UiState())
    private val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    val searchText: MutableStateFlow<String> by lazy { MutableStateFlow("") }

    val requestFocusToSearchAreaEvent: MutableSharedFlow<Unit> by lazy {
        // No replay and a single buffered slot with DROP_OLDEST, so emit never suspends, a burst
        // of focus requests leaves only the latest pending, and a collector that subscribes later
        // gets no stale request.
        MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)
    }

    private val listInfo: ListInfoForBluesky by lazy { ListInfoForBluesky() }

    private val searchGuideItems: List<SearchGuideItem> = listOf(
        SearchGuideItem(
            label = "from:me",
            labelResId = R.string.label_search_query_guide_from_me,
        ),
        SearchGuideItem(
            label = "from:user.example",
            labelResId = R.string.label_search_query_guide_from,
        ),
        SearchGuideItem(
            label = "to:me",
            labelResId = R.string.label_search_query_guide_to_me,
        ),
        SearchGuideItem(
            label = "to:user.example",
            labelResId = R.string.label_search_query_guide_to,
        ),
        SearchGuideItem(
            label = "domain:example.com",
            labelResId = R.string.label_search_query_guide_domain,
        ),
        SearchGuideItem(
            label = "lang:ja",
            labelResId = R.string.label_search_query_guide_lang,
        ),
        SearchGuideItem(
            label = "since:2023-12-17",
            labelResId = R.string.label_search_query_guide_since,
        ),
        SearchGuideItem(
            label = "until:2024-11-01",
            labelResId = R.string.label_search_query_guide_until,
        ),
    )


    val readRepostPostDidToFirstReadRepostDidMap = mutableMapOf<String, String>()

    private val listener = BsTimelineFragmentScreenListenerImpl(this)
    private val _effect = MutableSharedFlow<Effect>()
    private val effect = _effect.asSharedFlow()
    private val _pinnedFeedUris = MutableStateFlow<List<String>>(listOf())
    val pinnedFeedUris: StateFlow<List<String>> = _pinnedFeedUris.asStateFlow()

    /**
     * 最近リクエスト済みの投稿URI
     */
    private val recentRequestedPostUris = mutableSetOf<String>()

    private val postsInNotificationQueueFetcher: PostsInNotificationQueueFetcher by lazy {
        // The account is passed as a lambda so it is looked up on each use rather than fixed when
        // the fetcher is created.
        PostsInNotificationQueueFetcher(
            listener,
            accountProvider = { getAccount() },
            getLogger(),
        )
    }



    private fun _replaceUsers(
        cursor: String?,
        users: List<ActorDefsProfileView>,
        nextCursor: String?,
    ) {
        val items = mutableListOf<ListData>()
        // Works on a copy, then swaps the whole list in at once. The pager row whose cursor
        // matches the one just loaded is dropped first, so the fetched users take its place.
        items.addAll(uiState.value.items)

        // 読み込み元のカーソル行を削除する
        items.removeIf {
            (it as? BsPagerListData)?.pager?.cursor == cursor
        }

        // ユーザー行を追加
        getLogger().dd {
            "users.size=${users.size}, nextCursor=${nextCursor}"
        }
        users.forEach {
            items.add(BsUserListData(it))
        }
        // カーソル行を追加
        if (nextCursor != null) {
            getLogger().dd {
                "nextCursor=${nextCursor}"
            }
            // A pager row is added only when the server returns a next cursor. A null cursor means
            // the last page, so no "load more" row remains.
            items.add(BsPagerListData(BsPager(cursor = nextCursor)))
        }

        replaceItems(items)
    }

    private fun appendSearchGuideText(item: SearchGuideItem) {
        val currentText = searchText.value.trim()

        // 現在のテキストに含まれていれば追加しない
        if (currentText.contains(item.label)) {
            getLogger().ii("既に同じクエリーがあるので追加しない: [${currentText}], [${item.label}]")
            return
        }

        // Example: "cat" plus "lang:ja" gives "cat lang:ja", and an empty text gives just
        // "lang:ja". The trailing space added below lets the next term be typed straight away, and
        // trim() keeps it from doubling on the next append.
        val newText = (if (currentText.isNotEmpty()) "$currentText " else currentText) + item.label

        // 更新(末尾半角スペースを追加)
        searchText.value = newText + " "

        // フォーカスを検索エリアに移す
        viewModelScope.launch {
            requestFocusToSearchAreaEvent.emit(Unit)
        }
    }

    private fun deleteItem(post: FeedDefsFeedViewPost) {
        val result = removeIf {
            (it as? BsStatusListData)?.key == post.getKey()
        }
        getLogger().dd { "deleted: $result" }
    }

    private fun deleteItem(notification: NotificationListNotificationsNotification) {
        val result = removeIf {
            (it as? BsNotificationListData)?.key == notification.cid
        }
        getLogger().dd { "deleted: $result" }
    }

    suspend fun fetchKnownFollowers(cursor: String?) {
        val result = try {
            val repository = BsGetKnownFollowerRepository(pagerFragmentViewModel)
            repository.fetchUsers(
                cursor,
                pagerFragmentViewModel.paneInfo.param.userId
            )
        } catch (e: Exception) {
            getLogger().ee(e)
            pagerFragmentViewModel.handleException(e)
            // On failure, json and the list are left untouched, so the pager row that started the
            // load stays in place.
            return
        }
        this.json = result.json
        _replaceUsers(cursor, result.users, result.nextCursor)
    }

    /**
     * 親ポストを非同期で取得する
     */
    private fun fetchParentPost(fallbackCid: String?, uri: String) {
        // The URI is recorded before the launch, so repeated calls while a fetch is running do not
        // start a second request. It stays recorded even when the fetch fails, so it is not
        // requested again here.
        if (recentRequestedPostUris.contains(uri)) {
            // 最近リクエストした post なのでスキップ
            getLogger().dd { "最近リクエスト済みのURIなのでスキップ: $uri" }
        } else {
            recentRequestedPostUris.add(uri)
            viewModelScope.launch {
                // URIからポストを取得
                val post = try {
                    BsGetPostRepository(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        getLogger(),
                    ).loadFromCacheOrAPI(uri)
                } catch (e: Exception) {
                    getLogger().ee("fetchParentPost: $uri", e)
                    null
                }
                if (post == null) {
                    getLogger().ww("post is null (may be deleted?): $uri")

                    // 取得できなかったことを示すポストをキャッシュに登録
                    val p = FeedDefsPostView()
                    p.uri = uri
                    p.record = FeedPost().apply {
                        text = "Unknown post(may be deleted)"
                    }
                    p.author = ActorDefsProfileViewBasic().apply {
                        did = "Unknown"
                        handle = "Unknown"
                    }

                    BlueskyDBCache.sBsUriToPostCache.f(uri, p)
                } else {
                    // 取得したポストの内容をログに出力
                    getLogger().dd { "post: $uri -> ${post.headingText()}" }
                }
                // Redraws in both outcomes so rows that refer to this parent pick up the cached
                // post.
                redraw()
            }
        }
    }

    suspend fun fetchUsers(cursor: String?) {
        val result = try {
            val repository = BsGetFollowFollowerRepository(pagerFragmentViewModel)
            repository.fetchUsers(
                cursor,
                paneInfo.type == PaneType.BS_FOLLOW,
                pagerFragmentViewModel.paneInfo.param.userId,
            )
        } catch (e: Exception) {
            getLogger().ee(e)
            pagerFragmentViewModel.handleException(e)
            return
        }
        this.json = result.json
        _replaceUsers(cursor, result.users, result.nextCursor)
    }

    private fun isHideByRepliesFilter(
        post: FeedDefsFeedViewPost,
        i: Int,
        to: FeedDefsPostView?,
        following: String?
    ): Boolean {
        fun log() {
            getLogger().dd {
                "hideByRepliesFilter: "+
                        "[$i], to[@${to?.author?.getHandleWithoutDefaultDomain()}]" +
                        ", following[$following]" +
                        ", likeCount[${post.post.likeCount}]" +
                        ", text[${post.headingText()}]"
            }
        }

        return when {
            i == 0 -> {
                // 先頭行はリプライ元が投稿取得キューにあるかどうかで判定する
                val rp = post.post?.record?.bsReply?.parent
                if (rp?.uri != null) {
                    // The first row is hidden unless its parent URI is in
                    // postsInNotificationQueue; a row with no parent URI is shown. This return
                    // leaves the function directly, so the log in also() is skipped.
                    return !postsInNotificationQueue.containsKey(rp.uri)
                }

                false
            }
            following != null -> {
                // 自分自身へのリプライは常に表示
                if (to?.author?.did == following) return false

                false
            }
            else -> {
                // following が不明な場合は表示する
                false
            }
        }.also { log() }
    }
}
