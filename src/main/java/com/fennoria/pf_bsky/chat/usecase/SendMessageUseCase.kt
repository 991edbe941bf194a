/*
 * Sends a chat message to one conversation through the Bluesky chat API and updates the chat
 * screen's message list. `sendMessage` starts a coroutine in the view model's scope, and all the
 * work happens there. The worker marks the view model as sending and builds link facets from the
 * text. It sends on the IO dispatcher through a client that retries on its own, then puts the
 * returned message at the top of the list, clears the input and reloads the list from the server.
 * The sending flag is reset in `finally`, so it is cleared on every exit path after it was set.
 */
package com.fennoria.pf_bsky.chat.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.Stats
import com.fennoria.pf_bsky.chat.BsChatFragmentViewModel
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.LinkedHashMap
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoSendMessageRequest
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageInput
import work.socialhub.kbsky.util.facet.FacetUtil

class SendMessageUseCase(
    private val viewModel: BsChatFragmentViewModel,
) {
    private val logger: MyLogger = viewModel.logger

    fun sendMessage(text: String) {
        viewModel.viewModelScope.launch {
            sendMessageIn(text)
        }
    }

    private suspend fun sendMessageIn(text: String) {
        // Only an exactly empty string stops here, before the sending flag is set, so nothing on
        // screen changes; whitespace-only text is still sent.
        if (text.isEmpty()) {
            logger.ii("text is empty")
            return
        }

        val bskyViewModel = viewModel.pagerFragmentViewModel

        try {
            viewModel.setSending(true)

            val accountId = bskyViewModel.tabAccountIdWIN
            val response = try {
                Stats.useNetworkConnection {
                    withContext(Dispatchers.IO) {
                        // 書式設定
                        // リンクを抽出
                        val facets = FacetUtil.extractFacets(text)
                        // Facets are computed once, outside the retry block, so every retry sends
                        // the same text and facets.
                        val richTextFacets = facets.richTextFacets(LinkedHashMap())

                        val requestDelegate = LastBlueskyRequestDelegate(logger)
                        requestDelegate.withProfile("/b/sendMessage", "sendMessage") {
                            Bsky4JUtil.executeWithAutoRetry(accountId, logger) { client ->
                                val convo = client.chat().convo()
                                val request = ConvoSendMessageRequest(client.authProvider).also { xrpc ->
                                    xrpc.convoId = viewModel.convoId
                                    xrpc.message = ConvoDefsMessageInput().also { message ->
                                        message.text = facets.displayText()
                                        message.facets = richTextFacets
                                    }
                                }
                                convo.sendMessage(request)
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                logger.ee(exception)
                bskyViewModel.handleException(exception)
                // Returning here still runs `finally`, so the sending flag is cleared, while the
                // list and the input text stay unchanged.
                return
            }

            // A null list is treated as empty, and a copy is edited so that `replaceMessageItems`
            // receives a new list.
            val currentMessageItems = viewModel.items.value?.toMutableList() ?: ArrayList()
            // The sent message goes in at position 0, the same position the screen is then
            // scrolled to.
            currentMessageItems.add(0, response.data)
            viewModel.replaceMessageItems(currentMessageItems)
            viewModel.updateScrollPositionToScreen(0)

            // The input is cleared only after a successful send.
            viewModel.inputText.value = ""
            try {
                val loadedItems = viewModel.loadItemsIn(true)
                viewModel.replaceMessageItems(loadedItems)
            } catch (exception: Exception) {
                logger.ee(exception)
                bskyViewModel.handleException(exception)
            }
        } finally {
            viewModel.setSending(false)
        }
    }
}
