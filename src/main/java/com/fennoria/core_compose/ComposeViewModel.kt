package com.fennoria.core_compose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Base of the view models behind Compose screens: each names its logger, and screens collect
 * redrawCount to recompose on request.
 */
abstract class ComposeViewModel : ViewModel() {

    abstract val logger: MyLogger

    // 再描画トリガーカウントのStateFlow
    private val _redrawCount = MutableStateFlow(0)
    val redrawCount: StateFlow<Int> = _redrawCount.asStateFlow()

    fun redraw() {
        logger.dd("do refresh[${_redrawCount.value}]")
        viewModelScope.launch {
            // StateFlow drops values equal to the current one, so a counter gives each redraw a
            // new value.
            _redrawCount.emit(_redrawCount.value + 1)
        }
    }
}
