/*
 * Holds one account tab's chat conversation list and turns user actions into one-shot effects for
 * the view. Every load goes through loadItems inside withRefreshing. It fetches the conversations
 * through a repository built for the tab's account and owner DID, publishes them on items and
 * records the time of the load. startInitialLoader and reloadConvoList load without forcing, while
 * refresh forces a reload. setMuteChat calls the mute or unmute API and then refreshes, and
 * navigation requests go out on the effect flow.
 */
package com.fennoria.pf_bsky.chat

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.repository.BsFileChatListRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetListConvosResponse
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoMuteConvoRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoUnmuteConvoRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView

class BsChatListFragmentViewModel : LazyColumnViewModel() {
    /**
     * Null means nothing has been loaded yet, which differs from an empty list; itemCount reports
     * null as 0.
     */
    private val _items = MutableStateFlow<List<ConvoDefsConvoView>?>(null)
    val items = _items.asStateFlow()
    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(listOf())

    /**
     * Wall-clock milliseconds of the last successful load, and 0 until one succeeds, so the first
     * reloadConvoList with any positive updatedAt triggers a load.
     */
    private var listLastLoadedAt: Long = 0

    private suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // Cleared before each attempt, so a later successful load drops an earlier reauth
            // prompt.
            needReauth = false
            try {
                _items.value = loadItemsIn(forceReload)
                logger.dd { "チャット一覧取得完了" }
                // Set only after success, so a failed load does not hold back a later
                // reloadConvoList.
                listLastLoadedAt = System.currentTimeMillis()
            } catch (e: Exception) {
                // Token scope and expiry errors are recognised by message text and both only set
                // needReauth and redraw. Any other exception goes to the pager's handler, and on
                // every failure _items keeps its previous value.
                if (e.message?.contains("Bad token scope") == true) {
                    needReauth = true
                    redraw()
                } else if (e.message?.contains("Token has expired") == true) {
                    needReauth = true
                    redraw()
                } else {
                    pagerFragmentViewModel.handleException(e)
                }
            }
        }
    }

    private suspend fun loadItemsIn(forceReload: Boolean): List<ConvoDefsConvoView> {
        val accountId = pagerFragmentViewModel.tabAccountIdWIN
        // A new repository is built for each load, and forceReload is passed straight to
        // loadAsync.
        val repository: AbstractCacheFileRepository<ConvoGetListConvosResponse> =
            BsFileChatListRepository(accountId, ownerDid, logger)
        val response = repository.loadAsync(forceReload)
        return response.convos
    }

    /**
     * Replaces the list directly, leaving listLastLoadedAt and needReauth unchanged.
     */
    fun setPreviewItems(list: List<ConvoDefsConvoView>) {
        _items.value = list
    }

    var needReauth = false
    override val itemCount: Int
        get() = items.value?.size ?: 0

    val ownerDid: String
        get() {
            // The owner DID is the raw id of the tab's account, the same account the repository
            // and API calls use.
            return pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue
        }

    /**
     * Clears the flag and asks the view, through effect, to start reauthentication.
     */
    fun reauth() {
        needReauth = false
        viewModelScope.launch {
            _effect.emit(Effect.EffectReauth)
        }
    }

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            loadItems(true)
        }
    }

    fun reloadConvoList(newUpdatedAt: Long) {
        logger.dd { "listLastLoadedAt: $listLastLoadedAt, updatedAt: $newUpdatedAt" }
        // Reloads only when the update is newer than the last load. For example, with a load at
        // 1000 an updatedAt of 1500 reloads, while 900 or 1000 does nothing.
        if (listLastLoadedAt < newUpdatedAt) {
            logger.dd { "リストの更新" }
            viewModelScope.launch {
                loadItems(false)
            }
        }
    }

    fun setMuteChat(chat: ConvoDefsConvoView, mute: Boolean) {
        viewModelScope.launch {
            try {
                // The API call runs on the IO dispatcher inside the progress dialog, wrapped in
                // the network usage tracking and automatic retry.
                pagerFragmentViewModel.progressDialog("Updating...") { updateProgressMessage ->
                    Stats.useNetworkConnection {
                        withContext(Dispatchers.IO) {
                            Bsky4JUtil.executeWithAutoRetry(pagerFragmentViewModel.tabAccountIdWIN, logger) { client ->
                                if (mute) {
                                    LastBlueskyRequestDelegate(logger).withProfile(
                                        "/b/muteConvo",
                                        "muteConvo",
                                    ) {
                                        val convo = client.chat().convo()
                                        val parameter = ConvoMuteConvoRequest(client.authProvider)
                                        parameter.convoId = chat.id
                                        convo.muteConvo(parameter)
                                    }
                                } else {
                                    LastBlueskyRequestDelegate(logger).withProfile(
                                        "/b/unmuteConvo",
                                        "unmuteConvo",
                                    ) {
                                        val convo = client.chat().convo()
                                        val parameter = ConvoUnmuteConvoRequest(client.authProvider)
                                        parameter.convoId = chat.id
                                        convo.unmuteConvo(parameter)
                                    }
                                }
                            }
                        }
                    }
                    // After the call succeeds the dialog text changes and the block waits 500 ms
                    // before the dialog's work ends.
                    updateProgressMessage("Waiting...")
                    delay(500)
                }
            } catch (e: Exception) {
                // Returning here skips the refresh; on success refresh forces a reload so the list
                // shows the new mute state.
                pagerFragmentViewModel.handleException(e)
                return@launch
            }
            refresh()
        }
    }

    fun toggleListPinned(chat: ConvoDefsConvoView) {
    }

    /**
     * With no replay, an effect emitted while no collector is subscribed is lost.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    /**
     * One-shot requests for the view: open a conversation, show its context menu, start
     * reauthentication or show a user.
     */
    sealed class Effect {
        data class ShowDetail(val chat: ConvoDefsConvoView) : Effect()
        data class ShowContextMenu(val chat: ConvoDefsConvoView) : Effect()
        data object EffectReauth : Effect()
        data class ShowUser(val user: ActorDefsProfileViewBasic) : Effect()
    }

    fun showDetail(chat: ConvoDefsConvoView) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowDetail(chat))
        }
    }

    fun showContextMenu(chat: ConvoDefsConvoView) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowContextMenu(chat))
        }
    }

    fun showUser(user: ActorDefsProfileViewBasic) {
        viewModelScope.launch {
            _effect.emit(Effect.ShowUser(user))
        }
    }

    /**
     * The first load does not force a reload, unlike refresh.
     */
    override fun startInitialLoader() {
        viewModelScope.launch {
            loadItems(false)
        }
    }
}
