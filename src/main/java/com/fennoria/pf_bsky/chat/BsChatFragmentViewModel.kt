/*
 * Backs one Bluesky chat conversation screen: it loads the conversation and its messages into
 * state flows, marks the latest message read, and turns UI clicks into one-shot Effect events.
 * Both startInitialLoader and refresh go through loadItems, which fetches the convo first and then
 * its messages inside withRefreshing. When the convo reports unread messages, loadItems then calls
 * updateRead and, on success, reloads the convo and the chat list and posts an event bus
 * notification. Sending and deleting are handed to use case objects that receive this view model.
 * The account and convoId are read from pagerFragmentViewModel on every access.
 */
package com.fennoria.pf_bsky.chat

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.core_bsky.repository.BsFileChatListRepository
import com.fennoria.core_bsky.repository.BsFileChatMessagesRepository
import com.fennoria.core_bsky.repository.BsFileChatRepository
import com.fennoria.core_bsky.repository.BsGetUserDetailedByDidRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.domain.UserWrap
import com.fennoria.pf_bsky.chat.usecase.DeleteMessageUseCase
import com.fennoria.pf_bsky.chat.usecase.SendMessageUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoUpdateReadRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageUnion
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageView

class BsChatFragmentViewModel : LazyColumnViewModel() {
    /**
     * Null means nothing has loaded yet, which is different from an empty conversation; itemCount
     * reports 0 for both.
     */
    private val _items = MutableStateFlow<List<ConvoDefsMessageUnion>?>(null)
    val items = _items.asStateFlow()
    private val _convo = MutableStateFlow<ConvoDefsConvoView?>(null)
    val convo = _convo.asStateFlow()
    val inputText by lazy { MutableStateFlow("") }
    private val _sending by lazy { MutableStateFlow(false) }
    val sending = _sending.asStateFlow()
    val requestFocusToInputAreaEvent by lazy { MutableSharedFlow<Unit>() }
    /**
     * This stays an empty list; the message rows come from items instead.
     */
    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(listOf())

    val ownerDid: String get() = pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue

    /**
     * With no replay and no buffer, an effect emitted while nothing collects is dropped. Emit
     * suspends until active collectors take the effect, so each handler below emits inside its own
     * launch.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()
    sealed class Effect {
        data class ShowUser(val user: ActorDefsProfileViewBasic) : Effect()
        data class ShowUserTimeline(val user: UserWrap, val showProfile: Boolean) : Effect()
        data class ShowSearchActivity(val query: String) : Effect()
        data class OpenExternalBrowser(val url: String) : Effect()
        data class ShowContextMenu(val message: ConvoDefsMessageUnion) : Effect()
        data class ShowDetail(val message: ConvoDefsMessageUnion) : Effect()
        data class Translate(val message: ConvoDefsMessageView) : Effect()
    }

    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(forceReload = false)
        }
    }

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(forceReload = true)
        }
    }

    fun replaceMessageItems(list: List<ConvoDefsMessageUnion>) {
        _items.value = list
    }

    /**
     * The convo is always fetched with loadAsync(true), while only the message fetch honours
     * forceReload.
     */
    private suspend fun loadItems(forceReload: Boolean) {
        val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        withRefreshing {
            val convoResult = BsFileChatRepository(
                accountIdWIN,
                convoId,
                logger
            ).loadAsync(true)
            _convo.value = convoResult.convo
            logger.dd { "convo.rev: ${convoResult.convo.rev}" }
            _items.value = loadItemsIn(forceReload)
        }

        // This reads whatever _convo holds after the block; when it is null, unreadCount falls
        // back to 0 and the method returns without marking anything read.
        val convoView = _convo.value
        val unreadCount = convoView?.unreadCount ?: 0
        // A live last message is preferred, falling back to a deleted one's id, so a conversation
        // ending in a deleted message can still be marked read.
        val messageId = convoView?.lastMessage?.asMessageView?.id
            ?: convoView?.lastMessage?.asDeletedMessageView?.id
        logger.dd { "未読件数: $unreadCount, messageId: $messageId" }
        // For example, unreadCount 3 with a messageId goes on to updateRead, while unreadCount 0
        // stops here.
        if (unreadCount < 1) {
            return
        }
        if (messageId == null) {
            return
        }

        // 既読処理
        logger.ii("既読処理を行う(unread=${unreadCount}件), convoId=$convoId, messageId=$messageId")
        if (updateRead(convoId, messageId)) {
            logger.dd { "既読処理成功" }

            logger.dd { "チャット再取得" }
            // The convo is reloaded so _convo carries the post-read unreadCount. The list
            // repository result is discarded; the reload is done for its effect on that repository
            // before the event bus tells the list screen to update.
            BsFileChatRepository(
                accountIdWIN,
                convoId,
                logger
            ).loadAsync(true)
                .let { convoResult -> _convo.value = convoResult.convo }
            logger.dd { "チャット一覧再取得" }
            BsFileChatListRepository(
                accountIdWIN,
                accountIdWIN.accountId.rawValue,
                logger
            ).loadAsync(true)
            logger.dd { "元のチャット一覧画面の更新" }
            eventBus.sendBlueskyChatUnreadCountUpdatedAt()
        }
    }

    /**
     * Returns false instead of throwing, on the IO dispatcher. Any exception is logged and passed
     * to pagerFragmentViewModel.handleException, so loadItems skips its reloads on failure.
     */
    private suspend fun updateRead(convoId: String, messageId: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Stats.useNetworkConnection {
                    LastBlueskyRequestDelegate(logger).withProfile(
                        "/b/updateRead",
                        "updateRead"
                    ) {
                        Bsky4JUtil.executeWithAutoRetry(
                            pagerFragmentViewModel.tabAccountIdWIN,
                            logger
                        ) { client ->
                            val convoResource = client.chat().convo()
                            val request = ConvoUpdateReadRequest(client.authProvider)
                            request.convoId = convoId
                            request.messageId = messageId
                            convoResource.updateRead(request)
                        }
                    }
                }
                true
            } catch (e: Exception) {
                logger.ee(e)
                pagerFragmentViewModel.handleException(e)
                false
            }
        }
    }

    /**
     * Copies the response's messages into a new list in the order the repository returned them.
     * This is public, so it can be called apart from loadItems.
     */
    suspend fun loadItemsIn(forceReload: Boolean): List<ConvoDefsMessageUnion> {
        val webClientAdapter = BsFileChatMessagesRepository(
            pagerFragmentViewModel.tabAccountIdWIN,
            convoId,
            logger
        )
        val response = webClientAdapter.loadAsync(forceReload)
        val items = mutableListOf<ConvoDefsMessageUnion>()
        items.addAll(response.messages)
        return items
    }

    /**
     * Returns 0 both before the first load and for an empty conversation.
     */
    override val itemCount: Int
        get() = items.value?.size ?: 0

    // text エリア関連
    fun onClickScreenName(did: String) {
        // The user lookup runs on IO with loadAsyncOrNull(false). A null result shows a snackbar
        // or toast, while a found user becomes a ShowUserTimeline effect with the profile shown.
        viewModelScope.launch {
            val user = withContext(Dispatchers.IO) {
                BsGetUserDetailedByDidRepository(
                    pagerFragmentViewModel.tabAccountIdWIN, logger, did
                ).loadAsyncOrNull(false)
            }
            if (user == null) {
                pagerFragmentViewModel.showSnackbarOrToast(
                    "取得できないよう",
                    true
                )
            } else {
                _effect.emit(
                    Effect.ShowUserTimeline(
                        user = user.toUserWrap,
                        showProfile = true
                    )
                )
            }
        }
    }

    fun onClickHashTag(tag: String) {
        viewModelScope.launch {
            // The tag arrives without its hash, so "kotlin" becomes the search query "#kotlin".
            _effect.emit(Effect.ShowSearchActivity("#$tag"))
        }
    }

    fun showUser(user: ActorDefsProfileViewBasic) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowUser(user))
        }
    }

    fun onClickTextLink(url: String) {
        viewModelScope.launch {
            _effect.emit(Effect.OpenExternalBrowser(url))
        }
    }

    fun showContextMenu(message: ConvoDefsMessageUnion) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowContextMenu(message))
        }
    }

    fun showDetail(message: ConvoDefsMessageUnion) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowDetail(message))
        }
    }

    fun translateMessage(m: ConvoDefsMessageView) {
        viewModelScope.launch {
            _effect.emit(Effect.Translate(m))
        }
    }

    fun deleteMessage(m: ConvoDefsMessageView) {
        // A new use case is built for each call and given this view model as its context.
        DeleteMessageUseCase(this).deleteMessage(m)
    }

    fun onClickSendButton(text: String) {
        // The text is passed as given; inputText is not read or cleared here.
        SendMessageUseCase(this).sendMessage(text)
    }

    /**
     * Lets the send use case flag an in-flight send through the public read-only sending flow.
     */
    fun setSending(value: Boolean) {
        _sending.value = value
    }

    /**
     * Writes _items directly, the same as replaceMessageItems, without touching _convo or any
     * repository.
     */
    fun setPreviewItems(list: List<ConvoDefsMessageUnion>) {
        _items.value = list
    }

    /**
     * Read from the pane parameters on each access, so the repositories and updateRead always use
     * the current pane's convoId.
     */
    val convoId get() = pagerFragmentViewModel.paneInfo.param.convoId
}
