package com.fennoria.pf_bsky.chat

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.FlowCollector

/**
 * Moves the focus to the input area each time a request is emitted.
 */
internal class FocusRequestCollector(
    val focusRequester: FocusRequester
) : FlowCollector<Unit> {
    /**
     * The value carries nothing; every emission, even a repeated one, requests focus again.
     */
    override suspend fun emit(value: Unit) {
        println("InputArea: requestFocus")
        focusRequester.requestFocus()
    }
}
