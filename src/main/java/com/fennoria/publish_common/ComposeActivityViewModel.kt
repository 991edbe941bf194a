/*
 * Turns compose-screen actions into one-shot effects. Each public method launches a coroutine in
 * viewModelScope that emits Submit or UpdateTitle on a shared flow, which the screen collects and
 * acts on.
 */
package com.fennoria.publish_common

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class ComposeActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    val logger = MyLogger("")

    var mBaseTitle: CharSequence = ""

    sealed class Effect {
        /** 投稿する */
        data object Submit : Effect()

        /** タイトル更新する */
        data object UpdateTitle : Effect()
    }

    /**
     * This flow has no replay or buffer, so an effect emitted while nothing collects is lost, and
     * emit waits until every current collector has taken it.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect: SharedFlow<Effect> = _effect.asSharedFlow()

    /**
     * Ctrl+Enter produces the same Submit effect as submit().
     */
    fun onCtrlEnter() {
        viewModelScope.launch {
            _effect.emit(Effect.Submit)
        }
    }

    fun submit() {
        viewModelScope.launch {
            _effect.emit(Effect.Submit)
        }
    }

    fun updateTitle() {
        viewModelScope.launch {
            _effect.emit(Effect.UpdateTitle)
        }
    }
}
