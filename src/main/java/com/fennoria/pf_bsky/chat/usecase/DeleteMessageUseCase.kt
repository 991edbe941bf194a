/*
 * Deletes one chat message for the current user only, then refreshes the shown conversation.
 * deleteMessage starts the work in the view model's scope. deleteMessageIn runs a profiled,
 * auto-retrying client call on the IO dispatcher, wrapped in a progress dialog and
 * Stats.useNetworkConnection. On success it first removes the message from the list locally, then
 * reloads the items and shows them.
 */
package com.fennoria.pf_bsky.chat.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.Stats
import com.fennoria.pf_bsky.chat.BsChatFragmentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoDeleteMessageForSelfRequest
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageView

class DeleteMessageUseCase(val viewModel: BsChatFragmentViewModel) {
    val logger = viewModel.logger
    /**
     * Returns at once, and the deletion coroutine is cancelled if the view model is cleared.
     */
    fun deleteMessage(m: ConvoDefsMessageView) {
        viewModel.viewModelScope.launch {
            deleteMessageIn(m)
        }
    }

    private suspend fun deleteMessageIn(m: ConvoDefsMessageView) {
        val pagerFragmentViewModel = viewModel.pagerFragmentViewModel
        try {
            pagerFragmentViewModel.progressDialog("Deleting...") {
                Stats.useNetworkConnection {
                    withContext(Dispatchers.IO) {
                        val lastRequestDelegate = LastBlueskyRequestDelegate(logger)
                        lastRequestDelegate.withProfile("/b/deleteMessageForSelf", "deleteMessageForSelf") {
                            Bsky4JUtil.executeWithAutoRetry(
                                pagerFragmentViewModel.tabAccountIdWIN,
                                logger
                            ) { client ->
                                client.chat().convo().deleteMessageForSelf(ConvoDeleteMessageForSelfRequest(client.authProvider).apply {
                                    convoId = viewModel.convoId
                                    messageId = m.id
                                })
                            }
                        }
                    }
                }
            }
            // items から一時的に削除して表示更新
            val currentItems = viewModel.items.value?.toMutableList() ?: mutableListOf()
            // Items are matched by message id, and items with no message view are kept.
            currentItems.removeIf { it.asMessageView?.id == m.id }
            viewModel.replaceMessageItems(currentItems)

            // 再取得して表示
            val updatedItems = viewModel.loadItemsIn(true)
            // The reloaded list replaces the local edit, so the server's state is what stays
            // shown.
            viewModel.replaceMessageItems(updatedItems)
        } catch (e: Exception) {
            // Any step can land here, including the reload; if only the reload fails, the local
            // removal stays shown.
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
        }
    }
}
