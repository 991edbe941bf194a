/*
 * Base view model for list screens, which gets its pager and main activity view models through
 * onCreate and exposes flows for the screen to collect. onCreate must run before logger or
 * getItemCount-related work touches the lateinit fields. Scroll position goes both ways: the
 * screen reports its position into a StateFlow, and the view model pushes target positions through
 * a replayed SharedFlow. Requests wrapped in withRefreshing drive the refresh indicator and
 * forward MisskeyException to the fragment, and redraw bumps a counter that collectors can react
 * to.
 */
package com.fennoria.pf_timeline_fragment_impl.lazy_column

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import misskey4j.MisskeyException

abstract class LazyColumnViewModel : ViewModel() {
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
    lateinit var mainActivityViewModel: MainActivityViewModelImpl

    var isPreview = false
    var dummySpacerRatio = 1.0

    /**
     * Reading this before onCreate fails on the lateinit field, and once read it stays bound to
     * that first logger.
     */
    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }

    /**
     * replay = 1 means a screen that subscribes after the emit still gets the latest target
     * position.
     */
    private val _scrollPositionToScreen = MutableSharedFlow<Int>(replay = 1)
    val scrollPositionToScreen: SharedFlow<Int> = _scrollPositionToScreen

    private val _scrollPositionFromScreen = MutableStateFlow(0)
    val scrollPositionFromScreen: StateFlow<Int> = _scrollPositionFromScreen

    /**
     * With no replay, an exception emitted while nothing is collecting is dropped.
     */
    private val _misskeyExceptionOccurred = MutableSharedFlow<MisskeyException>()
    val misskeyExceptionOccurred: SharedFlow<MisskeyException> = _misskeyExceptionOccurred

    // 再描画トリガーカウントのStateFlow
    private val _redrawCount = MutableStateFlow(0)
    val redrawCount: StateFlow<Int> = _redrawCount.asStateFlow()

    // リクエスト時のリフレッシュ表示の実装
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /**
     * Any other exception propagates, but finally still clears the refresh flag.
     */
    suspend fun withRefreshing(block: suspend () -> Unit) {
        _isRefreshing.value = true
        try {
            block()
        } catch (e: MisskeyException) {
            logger.ee(e)
            handleMisskeyException(e)
        } finally {
            _isRefreshing.value = false
        }
    }

    //region MisskeyExceptionはfragment側で対応する // TODO: ViewModel内でToastを表示できないもの？
    private fun handleMisskeyException(e: MisskeyException) {
        // MisskeyExceptionはfragment側で対応する
        viewModelScope.launch {
            _misskeyExceptionOccurred.emit(e)
        }
    }
    //endregion

    abstract fun getItemCount(): Int

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl, mainActivityViewModel: MainActivityViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
        this.mainActivityViewModel = mainActivityViewModel
        // The ratio is copied once, so later changes in the main view model are not seen here.
        dummySpacerRatio = mainActivityViewModel.dummySpacerRatio
    }

    fun redraw() {
        logger.dd("do refresh[${_redrawCount.value}]")
        viewModelScope.launch {
            // Each call emits a new value, for example 3 becomes 4, so the StateFlow always
            // delivers an update.
            _redrawCount.emit(_redrawCount.value + 1)
        }
    }

    fun updateScrollPositionFromScreen(position: Int) {
        println("updateScrollPositionFromScreen: $position")
        _scrollPositionFromScreen.value = position
    }

    fun updateScrollPositionToScreen(position: Int) {
        viewModelScope.launch {
            _scrollPositionToScreen.emit(position)
        }
    }
}
