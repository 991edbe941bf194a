/*
 * Holds the dependencies a lazy-column view model needs for one Bluesky timeline, and defines the
 * closed set of UI effects it can ask the screen to perform. Each effect carries the post,
 * notification, user, query, URL or feed that the screen acts on.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.domain.UserWrap
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * appPreferences has no val, so it is only a constructor parameter, not a stored property, and can
 * be read only in initializers and init blocks.
 */
class BsTimelineViewModelDependenciesAndEffects(
    private val timelineType: TimelineType,
    private val repository: BsTimelineRepository,
    private val apiClient: BsApiClient,
    private val bsFetchFavoriteStatusTask: BsFetchFavoriteStatusTask,
    private val bsFetchReactionsTask: BsFetchReactionsTask,
    private val bsFetchNotificationsTask: BsFetchNotificationsTask,
    private val bsFetchNotificationCountTask: BsFetchNotificationCountTask,
    appPreferences: AppPreferences,
) : LazyColumnViewModel() {

    /**
     * Sealed, so an exhaustive when over Effect must cover every subclass, and adding one forces
     * every such when to change.
     */
    sealed class Effect {
        data class ShowMediaContextMenu(val status: FeedDefsFeedViewPost, val index: Int) : Effect()
        data class ShowNotificationContextMenu(val item: NotificationListNotificationsNotification) : Effect()
        data class ShowReplyActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostedUsers(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostedUsersOrQuotedPostsSelectMenu(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowSearchActivity(val query: String) : Effect()
        data class ShowUrlSubMenu(val url: String) : Effect()
        data class ShowUserContextMenu(val user: ActorDefsProfileViewBasic) : Effect()
        /**
         * It has the same payload as ShowUserContextMenu, but as a separate data class it never
         * equals that effect, so a handler can tell them apart.
         */
        data class ShowUserContextMenu2(val user: ActorDefsProfileViewBasic) : Effect()
        data class ShowUserSearchActivity(val query: String) : Effect()
        /**
         * Unlike the user menus, this takes a UserWrap rather than the kbsky profile type, plus a
         * flag the handler reads.
         */
        data class ShowUserTimeline(
            val user: UserWrap,
            val showProfile: Boolean
        ) : Effect()
        data class ShowVideoContextMenu(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowVideoPlayer(val status: FeedDefsFeedViewPost) : Effect()
        data class ToggleFeedPinned(val feed: BsFeed) : Effect()
    }

}
