/*
 * Opens notes, users, lists, antennas, channels, clips and other panes in the main activity for
 * one account tab. Each show method builds an Intent through the injected ActivityProvider and
 * launches it. Intents come in three kinds: a bare pane type, a PaneInfoImpl whose param fields
 * carry ids and names, or a DeckType intent with string extras such as USER_ID. No state changes
 * between calls, and every intent targets tabAccountIdWIN. All launches go through
 * timelineLauncher except notifications and replies.
 */
package com.fennoria.core.presenter

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.PaneParamImpl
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

import misskey4j.entity.Antenna
import misskey4j.entity.Channel
import misskey4j.entity.Clip
import misskey4j.entity.List
import misskey4j.entity.Note

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LaunchMkyMainActivityPresenter(
    private val context: Context,
    private val tabAccountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
    private val timelineLauncher: ActivityResultLauncher<Intent>,
    private val replyActivityLauncher: ActivityResultLauncher<Intent>,
) : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, so Koin must be started before any show method
     * runs.
     */
    private val activityProvider: ActivityProvider by inject()

    /**
     * Lets a FennoRiaInterface supply the logger and both launchers; tp is also passed on as the
     * Context.
     */
    constructor(tp: FennoRiaInterface, tabAccountIdWIN: AccountIdWIN) :
            this(tp, tabAccountIdWIN, tp.logger, tp.timelineLauncher, tp.replyActivityLauncher)

    /**
     * Same as showUserTimelineIn with the profile hidden and the media tab shown.
     */
    fun showMediaUserTimeline(userId: String, screenNameWIN: ScreenNameWIN) {
        showUserTimelineIn(false, userId, screenNameWIN, true)
    }

    /**
     * The pane gets the list's id and name from the misskey4j List entity; the id is stored in the
     * string-typed id field.
     */
    fun showUserList(list: List) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_LIST)
        paneInfo.param.listName = list.name
        paneInfo.param.listIdAsString = list.id
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showSuggestedUsers() {
        val intent = activityProvider.createMainActivityIntentByPaneType(
            context,
            tabAccountIdWIN,
            PaneType.MKY_SUGGESTED_USERS
        )
        timelineLauncher.launch(intent)
    }

    /**
     * initialSearchText may be null and is copied into the pane params as it is.
     */
    fun showSearchUser(initialSearchText: String?) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_SEARCH_USER)
        paneInfo.param.initialSearchText = initialSearchText

        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * Shares the follow/follower deck with showFollower; only the INITIAL_TAB value differs,
     * FOLLOW here against FOLLOWER there.
     */
    fun showFollow(userId: String, screenNameWIN: ScreenNameWIN) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.MKY_FOLLOW_FOLLOWER, tabAccountIdWIN)
        intent.putExtra("USER_ID", userId)
        // The screen name and the instance name travel as two separate raw strings, not as one
        // ScreenNameWIN.
        intent.putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
        intent.putExtra("INITIAL_TAB", "FOLLOW")
        timelineLauncher.launch(intent)
    }

    fun showFollower(userId: String, screenNameWIN: ScreenNameWIN) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.MKY_FOLLOW_FOLLOWER, tabAccountIdWIN)
        intent.putExtra("USER_ID", userId)
        intent.putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)
        intent.putExtra("INITIAL_TAB", "FOLLOWER")
        timelineLauncher.launch(intent)
    }

    /**
     * An empty keyword adds no TARGET_DATA extra and a null browseUrl adds no BROWSE_URL, so
     * showSearch("", null) launches the search deck with neither extra.
     */
    fun showSearch(keyword: String, browseUrl: String?) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.MKY_SEARCH, tabAccountIdWIN)
        if (keyword.isNotEmpty()) {
            intent.putExtra("TARGET_DATA", keyword)
        }
        if (browseUrl != null) {
            intent.putExtra("BROWSE_URL", browseUrl)
        }
        timelineLauncher.launch(intent)
    }

    fun showTrends() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_TREND)
        timelineLauncher.launch(intent)
    }

    /**
     * Puts the note into DBCache.sMkyNoteCache under its id before launching; the intent itself
     * carries only the id, through statusId, with reply search turned on.
     */
    fun showConversation(note: Note) {
        logger.dd("[${note.id}]")

        DBCache.sMkyNoteCache.put(note.id, note)

        val paneInfo = PaneInfoImpl(PaneType.MKY_CONVERSATION)
        paneInfo.param.statusId = note.id
        paneInfo.param.autoSearchReplyTweets = true
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * Unlike showConversation, this puts nothing into the note cache, leaves autoSearchReplyTweets
     * unset and sets the title from the pane_name_toots string.
     */
    fun showNote(noteId: String) {
        logger.dd("[${noteId}]")

        val paneInfo = PaneInfoImpl(PaneType.MKY_CONVERSATION)
        paneInfo.param.statusId = noteId
        paneInfo.param.title = context.getString(R.string.pane_name_toots)
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    /**
     * Example: showUserTimeline(id, name, true) calls showUserTimelineIn(true, id, name, false),
     * so the profile is shown without the media tab.
     */
    fun showUserTimeline(userId: String, screenNameWIN: ScreenNameWIN, showProfile: Boolean) {
        showUserTimelineIn(showProfile, userId, screenNameWIN, false)
    }

    /**
     * Used by both showUserTimeline and showMediaUserTimeline; searchTargetStatusId defaults to
     * null, and the SEARCH_TARGET_STATUS_ID_STRING extra is put even then.
     */
    fun showUserTimelineIn(showProfile: Boolean, userId: String, screenNameWIN: ScreenNameWIN, showMediaTab: Boolean, searchTargetStatusId: String? = null) {
        val intent = activityProvider.createMainActivityIntent(context, DeckType.MKY_USERTIMELINE, tabAccountIdWIN)
        intent.putExtra("SHOW_PROFILE", showProfile)
        intent.putExtra("USER_ID", userId)
        intent.putExtra("USER_SCREEN_NAME", screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_INSTANCE_NAME", screenNameWIN.instanceName.rawValue)

        intent.putExtra("SHOW_MEDIA_TAB", showMediaTab)
        intent.putExtra("SEARCH_TARGET_STATUS_ID_STRING", searchTargetStatusId)
        timelineLauncher.launch(intent)
    }

    /**
     * Notifications and showReply are the only launches routed through replyActivityLauncher;
     * every other method uses timelineLauncher.
     */
    fun showNotifications() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_NOTIFICATIONS)
        replyActivityLauncher.launch(intent)
    }

    fun showReply() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_REPLY)
        replyActivityLauncher.launch(intent)
    }

    fun showFollowRequests() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_FOLLOW_REQUESTS)
        timelineLauncher.launch(intent)
    }

    /**
     * retweetDisabledFromParameter is copied straight into the pane's retweetDisabled flag; userId
     * and screenNameWIN go into the pane params as objects, not as intent extras.
     */
    fun showUserOnlyTimeline(userId: String, screenNameWIN: ScreenNameWIN, retweetDisabledFromParameter: Boolean) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_USER_NOTES)
        paneInfo.param.userId = userId
        paneInfo.param.screenNameWIN = screenNameWIN
        // Opens a user's own notes without replies, on the user-posts deck (as the Mastodon one).
        paneInfo.param.userTweetMode = PaneParam.UserTweetMode.TweetsOnly
        paneInfo.param.userOnUserPostsDeck = true
        paneInfo.param.retweetDisabled = retweetDisabledFromParameter
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showBlocks() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_BLOCKS)
        timelineLauncher.launch(intent)
    }

    fun showLists() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_LISTS)
        timelineLauncher.launch(intent)
    }

    /**
     * Takes the list id as a plain string, unlike showUserList, which reads it from a List entity.
     */
    fun showListMember(listId: String, listName: String?) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_LIST_MEMBER)
        paneInfo.param.listIdAsString = listId
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showEmojiReactions() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_EMOJI_REACTIONS)
        timelineLauncher.launch(intent)
    }

    fun showAntennas() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_ANTENNAS)
        timelineLauncher.launch(intent)
    }

    /**
     * Antenna, channel and clip panes each get the entity's id and name in their own pair of param
     * fields, while showAntennas, showChannels and showClips open the bare panes by type.
     */
    fun showAntenna(antenna: Antenna) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_ANTENNA)
        paneInfo.param.antennaId = antenna.id
        paneInfo.param.antennaName = antenna.name
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showChannels() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_CHANNELS)
        timelineLauncher.launch(intent)
    }

    fun showChannel(channel: Channel) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_CHANNEL)
        paneInfo.param.channelId = channel.id
        paneInfo.param.channelName = channel.name
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }

    fun showClips() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.MKY_CLIPS)
        timelineLauncher.launch(intent)
    }

    fun showClip(clip: Clip) {
        val paneInfo = PaneInfoImpl(PaneType.MKY_CLIP)
        paneInfo.param.clipId = clip.id
        paneInfo.param.clipName = clip.name
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        timelineLauncher.launch(intent)
    }
}
