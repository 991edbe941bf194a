/*
 * Carries one-shot UI events for the review dialog as shared flows. Calling dismiss launches an
 * emit in viewModelScope, and the dialog host reacts by collecting dismissEvent.
 */
package com.fennoria.review

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.fennoria.core_compose.ComposeViewModel
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class ReviewDialogViewModel : ComposeViewModel() {
    override val logger: MyLogger = MyLogger("[${ReviewDialogViewModel::class.java.simpleName}}]")
    fun loadArgs(arguments: Bundle?) {
    }

    // emitter
    private val _dismissEvent = MutableSharedFlow<Unit>()

    // accessor
    val dismissEvent: SharedFlow<Unit> = _dismissEvent

    private val _exceptionOccurred = MutableSharedFlow<Exception>()
    val exceptionOccurred: SharedFlow<Exception> = _exceptionOccurred

    /**
     * close is simply an alias for dismiss.
     */
    fun close() = dismiss()

    /**
     * A MutableSharedFlow created with default arguments has no replay and no buffer, so a dismiss
     * emitted while nothing is collecting is dropped rather than delivered later.
     */
    fun dismiss() {
        viewModelScope.launch {
            _dismissEvent.emit(Unit)
        }
    }

}
