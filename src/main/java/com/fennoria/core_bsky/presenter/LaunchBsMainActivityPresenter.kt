/*
 * Builds Intents that open the main activity on a given Bluesky screen for the tab's account, then
 * starts them through one of two ActivityResultLaunchers. Some screens are described by a
 * PaneInfoImpl holding a PaneType and param fields, turned into an Intent by
 * createMainActivityIntentWithPaneInfo. Others use createMainActivityIntent with a DeckType plus
 * string extras such as USER_ID and INITIAL_TAB. Every method except showNotifications launches
 * through timelineLauncher. The ActivityProvider comes from Koin, so Koin must be started before
 * the first show call.
 */
package com.fennoria.core_bsky.presenter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.createMainActivityIntentByPaneType
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.otherMember
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView

class LaunchBsMainActivityPresenter(
    private val context: Context,
    private val tabAccountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val timelineLauncher: ActivityResultLauncher<Intent>,
    private val replyActivityLauncher: ActivityResultLauncher<Intent>
) : KoinComponent {

    /**
     * Resolved lazily by Koin on first access, not at construction.
     */
    private val activityProvider: ActivityProvider by inject()

    fun showChat(chat: ConvoDefsConvoView) {
        val paneInfo = PaneInfoImpl(PaneType.BS_CHAT)
        // Takes the member that otherMember returns for the tab's own account id. If any step of
        // that chain gives null, the conversation name is an empty string.
        paneInfo.param.convoName = chat.otherMember(tabAccountIdWIN.accountId.rawValue)?.toUserBasic?.getDisplayNameOrHandle() ?: ""
        paneInfo.param.convoId = chat.id
        // Shared pane route: the tab's account plus the pane description become the Intent, which
        // is then launched for a result.
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showConversation(post: FeedDefsPostView) {
        logger.dd { "[${post.uri}]" }
        // Caches the post in the shared URI-to-post map before opening the conversation pane. A
        // post with a null uri throws NullPointerException here, before anything is launched.
        BlueskyDBCache.sBsUriToPostCache.put(post.uri!!, post)
        showConversation(post.uri!!)
    }

    fun showFeed(feed: FeedDefsGeneratorView) {
        val paneInfo = PaneInfoImpl(PaneType.BS_FEED)
        // A null display name or URI is stored as an empty string rather than null.
        paneInfo.param.feedName = feed.displayName ?: ""
        paneInfo.param.feedUri = feed.uri ?: ""
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * showFollow, showFollower, showLike and showLists build the same BS_FOLLOW_FOLLOWER intent
     * and differ only in the INITIAL_TAB value.
     */
    fun showFollow(userId: String, screenNameWIN: ScreenNameWIN) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_FOLLOW_FOLLOWER, tabAccountIdWIN).apply {
            putExtra("USER_ID", userId)
            putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
            putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
            putExtra("INITIAL_TAB", "FOLLOW")
        }
        timelineLauncher.launch(intent)
    }

    fun showFollower(userId: String, screenNameWIN: ScreenNameWIN) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_FOLLOW_FOLLOWER, tabAccountIdWIN).apply {
            putExtra("USER_ID", userId)
            putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
            putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
            putExtra("INITIAL_TAB", "FOLLOWER")
        }
        timelineLauncher.launch(intent)
    }

    fun showKnownFollowers(screenName: String?, userId: String?) {
        // If either argument is null the method returns without launching anything.
        if (screenName == null) return
        if (userId == null) return
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_FOLLOW_FOLLOWER, tabAccountIdWIN).apply {
            putExtra("USER_ID", userId)
            putExtra("USER_SCREEN_NAME", screenName)
            // The instance name is always bsky_social here, unlike the sibling methods that take
            // it from a ScreenNameWIN.
            putExtra("USER_INSTANCE_NAME", InstanceName.bsky_social.rawValue)
            putExtra("INITIAL_TAB", "KNOWN_FOLLOWER")
        }
        timelineLauncher.launch(intent)
    }

    fun showLike(userId: String, screenNameWIN: ScreenNameWIN) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_FOLLOW_FOLLOWER, tabAccountIdWIN).apply {
            putExtra("USER_ID", userId)
            putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
            putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
            putExtra("INITIAL_TAB", "LIKE")
        }
        timelineLauncher.launch(intent)
    }

    fun showLists(userId: String, screenNameWIN: ScreenNameWIN) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_FOLLOW_FOLLOWER, tabAccountIdWIN).apply {
            putExtra("USER_ID", userId)
            putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
            putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
            putExtra("INITIAL_TAB", "LISTS")
        }
        timelineLauncher.launch(intent)
    }

    fun showMediaUserTimeline(userId: String, screenNameWIN: ScreenNameWIN) {
        // The media variant never requests the profile view.
        showUserTimelineIn(showProfile = false, userId, screenNameWIN, showMediaTab = true)
    }

    fun showNotifications() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.BS_NOTIFICATIONS)
        // The only method that launches through replyActivityLauncher.
        replyActivityLauncher.launch(intent)
    }

    fun showQuotedPosts(post: FeedDefsPostView) {
        val paneInfo = PaneInfoImpl(PaneType.BS_QUOTED_POSTS)
        paneInfo.param.postUri = post.uri
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showSearch(keyword: String, browseUrl: String?) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_SEARCH, tabAccountIdWIN)
        // An empty keyword adds no TARGET_DATA extra, and a null browseUrl adds no BROWSE_URL
        // extra, so either can be omitted.
        if (keyword.isNotEmpty()) {
            intent.putExtra("TARGET_DATA", keyword)
        }
        if (browseUrl != null) {
            intent.putExtra("BROWSE_URL", browseUrl)
        }
        timelineLauncher.launch(intent)
    }

    fun showUserList(list: GraphDefsListView) {
        val paneInfo = PaneInfoImpl(PaneType.BS_LIST)
        // list.name and list.uri are copied as they are, with no empty-string fallback.
        paneInfo.param.listName = list.name
        paneInfo.param.listUri = list.uri
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * Fixes the mode to TweetsOnly with userOnUserPostsDeck set, and passes only the retweet flag
     * through from the caller.
     */
    fun showUserOnlyTimeline(userId: String, screenNameWIN: ScreenNameWIN, retweetDisabledFromParameter: Boolean) {
        val paneInfo = PaneInfoImpl(PaneType.BS_USER_POSTS)
        paneInfo.param.userId = userId
        paneInfo.param.screenNameWIN = screenNameWIN
        paneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsOnly
        paneInfo.param.userOnUserPostsDeck = true
        paneInfo.param.retweetDisabled = retweetDisabledFromParameter
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showUserSearch(keyword: String) {
        val paneInfo = PaneInfoImpl(PaneType.BS_SEARCH_USER)
        paneInfo.param.searchName = keyword
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showUserTimeline(userId: String, screenNameWIN: ScreenNameWIN, showProfile: Boolean) {
        showUserTimelineIn(showProfile, userId, screenNameWIN, showMediaTab = false)
    }

    /**
     * Deck route shared by showUserTimeline and showMediaUserTimeline. Neither caller passes
     * searchTargetStatusId, so it stays at its default of null.
     */
    @Suppress("SameParameterValue")
    fun showUserTimelineIn(showProfile: Boolean, userId: String, screenNameWIN: ScreenNameWIN, showMediaTab: Boolean, searchTargetStatusId: String? = null) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.BS_USERTIMELINE, tabAccountIdWIN).apply {
            putExtra("SHOW_PROFILE", showProfile)
            putExtra("USER_ID", userId)
            putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
            putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
            putExtra("SHOW_MEDIA_TAB", showMediaTab)
            // The SEARCH_TARGET_STATUS_ID_STRING key is added even when the value is null, so a
            // receiver sees the key holding a null value.
            putExtra("SEARCH_TARGET_STATUS_ID_STRING", searchTargetStatusId)
        }
        timelineLauncher.launch(intent)
    }

    fun showConversation(postUri: String) {
        logger.dd { "[${postUri}]" }
        val paneInfo = PaneInfoImpl(PaneType.BS_CONVERSATION)
        paneInfo.param.postUri = postUri
        // Conversation panes are opened with automatic reply search turned on.
        paneInfo.param.autoSearchReplyTweets = true
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * tp serves as the Context and also supplies the logger and both launchers. This only compiles
     * if FennoRiaInterface is a Context.
     */
    constructor(tp: FennoRiaInterface, tabAccountIdWIN: AccountIdWIN) : this(tp, tabAccountIdWIN, tp.logger, tp.timelineLauncher, tp.replyActivityLauncher)
}
