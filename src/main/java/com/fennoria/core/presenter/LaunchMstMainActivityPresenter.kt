/*
 * Opens the main activity on a chosen Mastodon pane or deck for one account, launching each intent
 * through one of two activity-result launchers supplied by the caller. Pane-based methods fill a
 * PaneInfoImpl's param and let the activity provider turn it into an intent. Deck-based methods
 * ask the provider for an intent for a DeckType, then add string-keyed extras that the target
 * screen reads. Every method except showNotifications and showReply launches through
 * timelineLauncher. showConversation also stores the Status in a shared cache before launching, so
 * the opened pane can look it up by ID.
 */
package com.fennoria.core.presenter

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.R
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.createMainActivityIntentByPaneType
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.shared_api.ActivityProvider

import jp.quasatro.util.MyLogger

import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.Status

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Every intent built here targets tabAccountIdWIN; the two launchers decide which result callback
 * receives the outcome.
 */
class LaunchMstMainActivityPresenter(
    private val context: Context,
    private val tabAccountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val timelineLauncher: ActivityResultLauncher<Intent>,
    private val replyActivityLauncher: ActivityResultLauncher<Intent>,
) : KoinComponent {
    /**
     * Takes the logger and both launchers from the FennoRiaInterface and also passes it as the
     * Context, so the interface's implementer must be a Context.
     */
    constructor(tp: FennoRiaInterface, tabAccountIdWIN: AccountIdWIN)
            : this(tp, tabAccountIdWIN, tp.logger, tp.timelineLauncher, tp.replyActivityLauncher)

    /**
     * Resolved lazily from Koin on first access, so an ActivityProvider binding must exist before
     * any show or launch method runs.
     */
    private val activityProvider: ActivityProvider by inject()

    fun showStatus(statusId: String) {
        logger.dd("[$statusId]")

        // Sets only the status ID and a localized title; unlike showConversation it neither caches
        // a Status nor turns on autoSearchReplyTweets.
        val paneInfoImpl = PaneInfoImpl(PaneType.MST_CONVERSATION)
        paneInfoImpl.param.statusId = statusId
        paneInfoImpl.param.title = context.getString(R.string.pane_name_toots)
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfoImpl)
        timelineLauncher.launch(intent)
    }

    fun showMessageThreadList() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_DM_THREAD_LIST)
        timelineLauncher.launch(intent)
    }

    fun showNotifications() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_NOTIFICATIONS)
        // Uses replyActivityLauncher, so the result goes to that launcher's callback, not the
        // timeline one.
        replyActivityLauncher.launch(intent)
    }

    fun showReply() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_REPLY)
        replyActivityLauncher.launch(intent)
    }

    fun showPersonalTimeline() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_PERSONAL_TIMELINE)
        timelineLauncher.launch(intent)
    }

    /**
     * The cache put runs before the intent is launched, so the entry is already there when the
     * conversation pane asks for it by ID.
     */
    fun showConversation(status: Status) {
        logger.dd("[${status.id}]")

        // キャッシュに保持しておき、遷移先ではIDで取り出す
        DBCache.sMstStatusCache.put(status.id, status)

        val paneInfoImpl = PaneInfoImpl(PaneType.MST_CONVERSATION)
        paneInfoImpl.param.statusId = status.id
        // Set only in this method; showStatus opens the same pane type without it.
        paneInfoImpl.param.autoSearchReplyTweets = true
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfoImpl)
        timelineLauncher.launch(intent)
    }

    fun showUserOnlyTimeline(userId: String, screenNameWIN: ScreenNameWIN, retweetDisabledFromParameter: Boolean) {
        val paneInfo = PaneInfoImpl(PaneType.MST_USER_TOOTS)
        paneInfo.param.userId = userId
        paneInfo.param.screenNameWIN = screenNameWIN
        // Opens a user's own toots without replies, on the user-posts deck (as the Bluesky one).
        paneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsOnly
        paneInfo.param.userOnUserPostsDeck = true
        // The caller's flag is copied unchanged into the pane parameters.
        paneInfo.param.retweetDisabled = retweetDisabledFromParameter
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showUserTimeline(userId: String, screenNameWIN: ScreenNameWIN, showProfile: Boolean) {
        // Never enables the media filter; the profile flag is passed straight through.
        showUserTimelineIn(showProfile, userId, screenNameWIN, false)
    }

    fun showMediaUserTimeline(userId: String, screenNameWIN: ScreenNameWIN) {
        // Always hides the profile and turns on the media tab, e.g. showMediaUserTimeline(id,
        // name) sends SHOW_PROFILE=false and SHOW_MEDIA_TAB=true.
        showUserTimelineIn(false, userId, screenNameWIN, true)
    }

    fun showUserTimelineIn(
        showProfile: Boolean,
        userId: String,
        screenNameWIN: ScreenNameWIN,
        enableMediaFilter: Boolean,
        statusIdStringWhenSearchTarget: String? = null
    ) {
        // アカウントIDを指定する
        val intent = activityProvider.createMainActivityIntent(
            context,
            DeckType.MST_USERTIMELINE,
            tabAccountIdWIN,
        )
        // These extra keys must match the ones the user-timeline deck reads; screen name and
        // instance name are sent as two separate raw strings rather than as one ScreenNameWIN.
        intent.putExtra("SHOW_PROFILE", showProfile)
        intent.putExtra("USER_ID", userId)
        intent.putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
        intent.putExtra("SHOW_MEDIA_TAB", enableMediaFilter)
        // This extra is added even when the argument is null, as it is for both wrappers above, so
        // the key is present and holds a null value.
        intent.putExtra(
            "SEARCH_TARGET_STATUS_ID_STRING",
            statusIdStringWhenSearchTarget
        )
        timelineLauncher.launch(intent)
    }

    fun showSuggestedUsers() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_SUGGESTED_USERS)
        timelineLauncher.launch(intent)
    }

    fun showFollower(userId: String, screenNameWIN: ScreenNameWIN) {
        // アカウントIDを指定する
        val intent = activityProvider.createMainActivityIntent(
            context,
            DeckType.MST_FOLLOW_FOLLOWER,
            tabAccountIdWIN,
        )
        intent.putExtra("USER_ID", userId)
        intent.putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
        // showFollower and showFollow build the same intent and differ only in this INITIAL_TAB
        // value.
        intent.putExtra("INITIAL_TAB", "FOLLOWER")
        timelineLauncher.launch(intent)
    }

    fun showFollow(userId: String, screenNameWIN: ScreenNameWIN) {
        // アカウントIDを指定する
        val intent = activityProvider.createMainActivityIntent(
            context,
            DeckType.MST_FOLLOW_FOLLOWER,
            tabAccountIdWIN,
        )
        intent.putExtra("USER_ID", userId)
        intent.putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
        // "FOLLOW" here versus "FOLLOWER" in showFollower selects which tab the follow/follower
        // deck opens first.
        intent.putExtra("INITIAL_TAB", "FOLLOW")
        timelineLauncher.launch(intent)
    }

    fun showBlocks() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_BLOCKS)
        timelineLauncher.launch(intent)
    }

    fun showFollowRequests() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_FOLLOW_REQUESTS)
        timelineLauncher.launch(intent)
    }

    fun showEmojiReactions() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_EMOJI_REACTIONS)
        timelineLauncher.launch(intent)
    }

    fun showLists() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MST_LISTS)
        timelineLauncher.launch(intent)
    }

    fun showUserList(mstList: MstList) {

        val paneInfoImpl = PaneInfoImpl(PaneType.MST_LIST)
        paneInfoImpl.param.listName = mstList.title
        // The list's id goes in as a Long and its title becomes the pane's list name.
        paneInfoImpl.param.listIdAsLong = mstList.id
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfoImpl)
        timelineLauncher.launch(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun showListMember(listId: Long, listName: String?) {

        val paneInfoImpl = PaneInfoImpl(PaneType.MST_LIST_MEMBER)
        paneInfoImpl.param.listIdAsLong = listId
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfoImpl)
        timelineLauncher.launch(intent)
    }

    fun showSearch(keyword: String, url: String?) {
        val intent = activityProvider.createMainActivityIntent(
            context,
            DeckType.MST_SEARCH,
            tabAccountIdWIN,
        )
        // Each extra is added only when it has content, e.g. showSearch("", null) launches the
        // bare search deck with neither TARGET_DATA nor BROWSE_URL set.
        if (keyword.isNotEmpty()) {
            intent.putExtra("TARGET_DATA", keyword)
        }
        // A non-null URL is sent as BROWSE_URL even if keyword is empty.
        if (url != null) {
            intent.putExtra("BROWSE_URL", url)
        }
        timelineLauncher.launch(intent)
    }

    fun showSearchUser(initialSearchText: String?) {
        val paneInfo = PaneInfoImpl(PaneType.MST_SEARCH_USER)
        // A null value is passed through as is, leaving the user-search pane without initial text.
        paneInfo.param.initialSearchText = initialSearchText
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * Unlike the other deck methods, this one uses the FILTERED_HOME deck rather than a
     * Mastodon-specific one.
     */
    fun launchFilteredHome(tabIdStringArray: Array<String>) {
        val intent = activityProvider.createMainActivityIntent(
            context,
            DeckType.FILTERED_HOME,
            tabAccountIdWIN
        )
        // The whole array travels as one string-array extra under TAB_IDS.
        intent.putExtra("TAB_IDS", tabIdStringArray)
        timelineLauncher.launch(intent)
    }
}
