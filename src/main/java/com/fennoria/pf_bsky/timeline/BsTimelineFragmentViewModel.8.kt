package com.fennoria.pf_bsky.timeline

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.UserWrap
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.DefaultZoomState
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.ZoomState
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.labeler.LabelerViewDetailed

class BsTimelineFragmentViewModel : LazyColumnViewModel() {
    /**
     * UiState implements ZoomState by forwarding to zoomState. Because zoomState is a constructor
     * property, copy() carries the same instance into the new state unless one is passed, and it
     * takes part in equals().
     */
    data class UiState(
        val items: List<ListData> = emptyList(),
        val acceptLabelerDids: List<String> = emptyList(), // 許可ラべラ―
        val labelerProfileMap: Map<String, ActorDefsProfileViewDetailed> = emptyMap(),
        val serviceDidToLabelerViewDetailedMap: Map<String, LabelerViewDetailed> = emptyMap(), // サービス->ラべラ―情報
        private val zoomState: ZoomState = DefaultZoomState(),
    ) : ZoomState by zoomState

    data class SearchGuideItem(
        val label: String,
        val resId: Int,
    )

    /**
     * Sealed, so an exhaustive `when` over Effect must list every subclass; adding one here makes
     * such handlers fail to compile until they cover it.
     */
    sealed class Effect {
        data class ShowSearchActivity(val query: String) : Effect()
        data class ShowUserTimeline(val user: UserWrap, val showProfile: Boolean) : Effect()
        data class ShowUserSearchActivity(val query: String) : Effect()
        data class ShowUrlSubMenu(val url: String) : Effect()
        data class ShowVideoPlayer(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowVideoContextMenu(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowUserContextMenu(val user: ActorDefsProfileViewBasic) : Effect()
        data class ShowUserContextMenu2(val user: ActorDefsProfileViewBasic) : Effect()
        data class ShowRepostedUsersOrQuotedPostsSelectMenu(val status: FeedDefsFeedViewPost) : Effect()
        data class ToggleFeedPinned(val feed: BsFeed) : Effect()
    }
}
