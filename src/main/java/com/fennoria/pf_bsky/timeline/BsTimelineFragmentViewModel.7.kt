package com.fennoria.pf_bsky.timeline

import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsTimelineFragmentViewModel : LazyColumnViewModel() {

    // One-off UI effects
    sealed class Effect {
        /**
         * Effect is sealed, so any exhaustive when over it stops compiling until a newly added
         * subclass is handled. Unlike most effects here, this one holds a bare post view rather
         * than the feed view wrapper.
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
        /**
         * Holds only the external link embed, not the status it was attached to.
         */
        data class ShowLinkAreaSubMenu(val external: EmbedExternalViewExternal) : Effect()
        data class ShowReplyActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostActionPresenter(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowRepostedUsers(val status: FeedDefsFeedViewPost) : Effect()
        data class ShowNotificationContextMenu(val item: NotificationListNotificationsNotification) : Effect()
    }

}
