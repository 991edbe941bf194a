package com.fennoria.shared_core

import com.fennoria.domain.ScreenName
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * How an auto update message treats the text shown before it.
 */
enum class AutoUpdateMessageStatus {
    /**
     * The first message of a run: the earlier text is cleared.
     */
    Initial,

    /**
     * Added below the earlier text.
     */
    Append,

    /**
     * Replaces the last line shown.
     */
    Rewrite,
}

/**
 * App-wide events between workers, view models and screens (one instance, from Koin). Every
 * event is a hot flow: only collectors that are running get it, nothing is replayed. The send
 * and emit functions never suspend; each flow buffers a few events for slow collectors and drops
 * the oldest beyond that. The *Count values tell how many collectors are running, so a sender can
 * fall back (to a Toast, say) when no screen listens.
 */
class EventBus {

    data class PostProgressMessage(val draftKey: Long?, val message: String)

    data class AutoUpdateMessage(val message: String, val status: AutoUpdateMessageStatus)

    private fun <T> eventFlow() = MutableSharedFlow<T>(
        extraBufferCapacity = BUFFER,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST,
    )

    //--------------------------------------------------
    // posting
    //--------------------------------------------------

    private val _postProgressMessageEvent = eventFlow<PostProgressMessage>()
    val postProgressMessageEvent: SharedFlow<PostProgressMessage> = _postProgressMessageEvent.asSharedFlow()

    /**
     * Sent only while a progress screen is listening.
     */
    fun sendPostProgressMessageIfPresent(draftKey: Long?, message: String) {
        if (_postProgressMessageEvent.subscriptionCount.value >= 1) {
            _postProgressMessageEvent.tryEmit(PostProgressMessage(draftKey, message))
        }
    }

    private val _postCompleteEvent = eventFlow<String>()
    val postCompleteEvent: SharedFlow<String> = _postCompleteEvent.asSharedFlow()

    val postCompleteEventCount: Int
        get() = _postCompleteEvent.subscriptionCount.value

    fun sendPostCompleteEvent(message: String) {
        _postCompleteEvent.tryEmit(message)
    }

    private val _tootEditedEvent = eventFlow<String>()
    val tootEditedEvent: SharedFlow<String> = _tootEditedEvent.asSharedFlow()

    fun sendTootEditedEvent(statusId: String) {
        _tootEditedEvent.tryEmit(statusId)
    }

    //--------------------------------------------------
    // auto update (periodic worker)
    //--------------------------------------------------

    private val _autoUpdateMessageEvent = eventFlow<AutoUpdateMessage>()
    val autoUpdateMessageEvent: SharedFlow<AutoUpdateMessage> = _autoUpdateMessageEvent.asSharedFlow()

    fun getAutoUpdateMessageEventCount(): Int = _autoUpdateMessageEvent.subscriptionCount.value

    fun sendAutoUpdateMessage(message: String, status: AutoUpdateMessageStatus = AutoUpdateMessageStatus.Append) {
        _autoUpdateMessageEvent.tryEmit(AutoUpdateMessage(message, status))
    }

    /**
     * The fetchers running now, one per line, in place of the last message.
     */
    fun emitAutoUpdateMessage(messages: List<String>) {
        sendAutoUpdateMessage(messages.joinToString("\n"), AutoUpdateMessageStatus.Rewrite)
    }

    private val _tabUpdatedEvent = eventFlow<Unit>()
    val tabUpdatedEvent: SharedFlow<Unit> = _tabUpdatedEvent.asSharedFlow()

    fun emitTabUpdated() {
        _tabUpdatedEvent.tryEmit(Unit)
    }

    private val _newMessageEvent = eventFlow<Boolean>()

    /**
     * true: a new direct message arrived; false: the messages were read.
     */
    val newMessageEvent: SharedFlow<Boolean> = _newMessageEvent.asSharedFlow()

    fun emitNewMessageState(hasNew: Boolean) {
        _newMessageEvent.tryEmit(hasNew)
    }

    private val _newReplyEvent = eventFlow<Boolean>()

    /**
     * true: a new reply arrived; false: the replies were read.
     */
    val newReplyEvent: SharedFlow<Boolean> = _newReplyEvent.asSharedFlow()

    fun emitNewReplyState(hasNew: Boolean) {
        _newReplyEvent.tryEmit(hasNew)
    }

    //--------------------------------------------------
    // tabs and timelines
    //--------------------------------------------------

    private val _updateAllTabsEvent = eventFlow<Unit>()
    val updateAllTabsEvent: SharedFlow<Unit> = _updateAllTabsEvent.asSharedFlow()

    fun sendUpdateAllTabsEvent() {
        _updateAllTabsEvent.tryEmit(Unit)
    }

    private val _tabColorChangedEvent = eventFlow<Unit>()
    val tabColorChangedEvent: SharedFlow<Unit> = _tabColorChangedEvent.asSharedFlow()

    fun sendTabColorChangedEvent() {
        _tabColorChangedEvent.tryEmit(Unit)
    }

    private val _userMuteStatusChanged = eventFlow<ScreenName>()
    val userMuteStatusChanged: SharedFlow<ScreenName> = _userMuteStatusChanged.asSharedFlow()

    fun sendUserMuteStatusChanged(screenName: ScreenName) {
        _userMuteStatusChanged.tryEmit(screenName)
    }

    private val _bookmarkDataRemoved = eventFlow<String>()

    /**
     * The id of the post whose bookmark was removed.
     */
    val bookmarkDataRemoved: SharedFlow<String> = _bookmarkDataRemoved.asSharedFlow()

    fun sendBookmarkDataRemoved(statusId: String) {
        _bookmarkDataRemoved.tryEmit(statusId)
    }

    private val _newMisskeyEmojisLoadedAt = eventFlow<Long>()

    /**
     * The time (epoch ms) the Misskey custom emojis were loaded anew.
     */
    val newMisskeyEmojisLoadedAt: SharedFlow<Long> = _newMisskeyEmojisLoadedAt.asSharedFlow()

    fun sendNewMisskeyEmojisLoadedAt() {
        _newMisskeyEmojisLoadedAt.tryEmit(System.currentTimeMillis())
    }

    private val _blueskyChatUnreadCountUpdatedAt = eventFlow<Long>()
    val blueskyChatUnreadCountUpdatedAt: SharedFlow<Long> = _blueskyChatUnreadCountUpdatedAt.asSharedFlow()

    fun sendBlueskyChatUnreadCountUpdatedAt() {
        _blueskyChatUnreadCountUpdatedAt.tryEmit(System.currentTimeMillis())
    }

    //--------------------------------------------------
    // screen state
    //--------------------------------------------------

    /**
     * The ad network that filled the ad area (sent by the ad code).
     */
    val adSourceNameUpdated = eventFlow<String>()

    /**
     * Whether the title bar's progress bar turns (sent by loaders).
     */
    val progressBarLoading = eventFlow<Boolean>()

    private val _mediaDownloadEvent = eventFlow<String>()

    /**
     * The message a finished media download would show as a Toast.
     */
    val mediaDownloadEvent: SharedFlow<String> = _mediaDownloadEvent.asSharedFlow()

    val mediaDownloadEventCount: Int
        get() = _mediaDownloadEvent.subscriptionCount.value

    fun sendMediaDownloadEvent(message: String) {
        _mediaDownloadEvent.tryEmit(message)
    }

    private val _exceptionEvent = eventFlow<Throwable>()

    /**
     * Errors of background work that a screen should show.
     */
    val exceptionEvent: SharedFlow<Throwable> = _exceptionEvent.asSharedFlow()

    fun handleException(e: Throwable) {
        _exceptionEvent.tryEmit(e)
    }

    companion object {
        private const val BUFFER = 16
    }
}
