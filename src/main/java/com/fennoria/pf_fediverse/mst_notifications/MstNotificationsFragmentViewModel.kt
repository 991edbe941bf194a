/*
 * Keeps the notification list's screen state in one state flow. The DB loader and the notification
 * fetcher fill it through replaceItems and replaceItemAt, and listItems mirrors its rows for the
 * lazy column base. Row and icon taps arrive through ScreenListenerImpl and become Effect values
 * on a shared flow, zoom-state updates or pager loads. A pager tap first emits a
 * DetermineScrollPosTypeEvent and fetches only once the fragment answers through its callback.
 * Mute checks and saving the scroll position read the current rows and the tab's account from the
 * pager fragment view model.
 */
package com.fennoria.pf_fediverse.mst_notifications

import androidx.lifecycle.viewModelScope
import com.fennoria.core_fediverse.FediverseMakeNewPagerUseCase
import com.fennoria.core_fediverse.guessPagerType
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.util.MstMuteChecker
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_core.lazy_column.DefaultZoomState
import com.fennoria.pf_core.lazy_column.LazyColumnScrollInfoUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.pf_core.lazy_column.MultiTouchZoomingDelegate
import com.fennoria.pf_core.lazy_column.ZoomState
import com.fennoria.pf_fediverse.mst_timeline.fetcher.MastodonNotificationFetcher
import com.fennoria.pf_fediverse.mst_timeline.loader.MstNotificationsDBLoader
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status
import org.koin.core.component.inject

/**
 * View model of the Mastodon notifications tab (MST_NOTIFICATIONS, MST_REPLY): the rows come from
 * the tab's saved records first (MstNotificationsDBLoader), then from the server
 * (MastodonNotificationFetcher); taps on the screen become Effects the fragment shows as menus.
 */
class MstNotificationsFragmentViewModel : LazyColumnViewModel() {

    /**
     * Injected on first use. It is copied into the state by each replaceItems, so rows have no
     * helper (null) until the first load has replaced the items.
     */
    private val emojiHelper: EmojiHelper by inject()

    /**
     * The single source of rows and zoom values; it starts loading with no rows until replaceItems
     * sets isLoading to false.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * One listener per view model, handed to the rows; it forwards each callback to this view
     * model.
     */
    val listener: ScreenListener = ScreenListenerImpl(this)

    /**
     * Reads the state directly, so the count matches the latest replace even before listItems has
     * collected it.
     */
    override val itemCount get() = uiState.value.items.size

    /**
     * Started eagerly in viewModelScope, so it follows every state change from creation on,
     * whether or not anything collects it.
     */
    override val listItems: StateFlow<List<ListData>> =
        _uiState.map { it.items }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Built on the first mute check and reused for every row after that.
     */
    private val muteChecker: MstMuteChecker by lazy { MstMuteChecker(logger) }

    /**
     * Built on the first zoom gesture with this view model; the listener's three zoom callbacks go
     * through it.
     */
    private val zoomingDelegate: MultiTouchZoomingDelegate by lazy { MultiTouchZoomingDelegate(this) }

    //
    // Event
    //
    sealed class Effect {
        /** A tap on a notification row */
        data class ShowContextMenu(val notification: Notification, val position: Int) : Effect()

        /** A long press on a notification row */
        data class ShowContextMenu2(val notification: Notification, val position: Int) : Effect()
        data class ShowUserDetail(val user: Account) : Effect()
        data class ShowTootDetail(val status: Status) : Effect()
        data class ShowEmojiReactionDetail(val notification: Notification) : Effect()
    }

    /**
     * No replay: an effect emitted while no collector is active is lost, and emit waits while a
     * collector is still busy with the previous one.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    /**
     * Launches so the non-suspending listener callbacks can emit; each call runs in its own
     * coroutine.
     */
    fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }

    /**
     * Asks the fragment where the list goes after a pager's load (it may ask the user); the load
     * starts only from onProceeded.
     */
    class DetermineScrollPosTypeEvent(
        val gapRequest: Boolean,
        val pagerType: PagerType,
        val forceShowGapPositionDialog: Boolean,
        val onProceeded: (ScrollPosType) -> Unit,
    )

    /**
     * No replay either: if nothing collects when a pager is tapped, onProceeded is never called
     * and no load starts.
     */
    private val _determineScrollPosTypeEvent = MutableSharedFlow<DetermineScrollPosTypeEvent>()
    val determineScrollPosTypeEvent = _determineScrollPosTypeEvent.asSharedFlow()

    //
    // ScreenListener
    //
    interface ScreenListener {
        fun onClickUserIcon(user: Account)
        fun onClickStatus(status: Status?)
        fun onStartZooming()
        fun onZooming(zoomScale: Float)
        fun onEndZooming()
        fun onClick(notification: Notification)
        fun onLongClick(notification: Notification)
        fun onClickEmojiReaction(notification: Notification)
        fun onClickPager(listData: MstPagerListData)
        fun onLongClickPager(listData: MstPagerListData)
    }

    /**
     * A nested class, so it can reach the view model's private state, zoom delegate and pager
     * handling.
     */
    class ScreenListenerImpl(private val viewModel: MstNotificationsFragmentViewModel) : ScreenListener {
        override fun onClickUserIcon(user: Account) {
            viewModel.dispatch(Effect.ShowUserDetail(user))
        }

        override fun onClickStatus(status: Status?) {
            // A row without a toot gives no effect.
            status ?: return
            viewModel.dispatch(Effect.ShowTootDetail(status))
        }

        override fun onStartZooming() {
            // The delegate passes each new zoom state to the callback, which stores it in the
            // state; UiState delegates ZoomState to that field.
            viewModel.zoomingDelegate.onStartZooming { zoomState ->
                viewModel._uiState.update { it.copy(zoomState = zoomState) }
            }
        }

        override fun onZooming(zoomScale: Float) {
            viewModel.zoomingDelegate.onZooming(zoomScale) { zoomState ->
                viewModel._uiState.update { it.copy(zoomState = zoomState) }
            }
        }

        override fun onEndZooming() {
            // The final zoom is computed from the current state, which is itself a ZoomState.
            viewModel._uiState.update { it.copy(zoomState = ZoomState.toEnd(it)) }
            viewModel.viewModelScope.launch {
                // every tab redraws with the new scale
                viewModel.eventBus.sendUpdateAllTabsEvent()
            }
        }

        override fun onClick(notification: Notification) {
            // The position is the index of the notification row with the same id, or -1 when no
            // such row is in the list.
            viewModel.dispatch(Effect.ShowContextMenu(notification, viewModel.indexOfNotification(notification)))
        }

        override fun onLongClick(notification: Notification) {
            // Same lookup as a tap; the long press only picks the other menu.
            viewModel.dispatch(Effect.ShowContextMenu2(notification, viewModel.indexOfNotification(notification)))
        }

        override fun onClickEmojiReaction(notification: Notification) {
            viewModel.dispatch(Effect.ShowEmojiReactionDetail(notification))
        }

        override fun onClickPager(listData: MstPagerListData) {
            // A tap shows the gap position dialog only when the fragment decides to.
            viewModel.onExecutePager(listData, false)
        }

        override fun onLongClickPager(listData: MstPagerListData) {
            // A long press always asks for the gap position.
            viewModel.onExecutePager(listData, true)
        }
    }

    /**
     * Implements ZoomState by delegating to the private zoomState, so swapping that one field in
     * copy changes every zoom value at once.
     */
    data class UiState(
        val isLoading: Boolean = true,
        val items: List<ListData> = emptyList(),
        val accountIdWIN: AccountIdWIN = AccountIdWIN.DEFAULT,
        val enableAnimation: Boolean = TPConfig.enableAnimationEmoji.value,
        val emojiHelper: EmojiHelper? = null,
        private val zoomState: ZoomState = DefaultZoomState(),
    ) : ZoomState by zoomState

    //
    // List
    //

    private fun indexOfNotification(notification: Notification): Int =
        uiState.value.items.indexOfFirst { it is MstNotificationListData && it.id == notification.id }

    /**
     * distinctBy keeps the first row of each key: keys [a, b, a] become [a, b]. The account and
     * emoji helper are refreshed with each replace.
     */
    override fun replaceItems(items: List<ListData>) {
        val distinctByKeyList = items.distinctBy { it.key }
        _uiState.update {
            it.copy(
                isLoading = false,
                items = distinctByKeyList,
                accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN,
                emojiHelper = emojiHelper,
            )
        }
    }

    /**
     * An index outside the rows leaves them as they were, so a stale index after a replace does
     * nothing. update may run its block again under contention, so replacer can be called more
     * than once.
     */
    override fun replaceItemAt(index: Int, replacer: (ListData) -> ListData) {
        _uiState.update { state ->
            val items = state.items.toMutableList()
            if (index in items.indices) {
                items[index] = replacer(items[index])
            }
            state.copy(items = items)
        }
    }

    /**
     * Sets the whole state as given, with no de-duplication.
     */
    fun setPreviewData(uiStateValue: UiState) {
        _uiState.value = uiStateValue
    }

    /**
     * A muted notification's row is drawn empty (while mute is not lifted for a while): one from a
     * muted user, or with a toot the mute check hides (a mention's muted words).
     */
    fun isMuteNotification(notification: Notification, index: Int): Boolean {
        // While mute is lifted for a while, every row is drawn.
        if (muteDisabledTemporarily) {
            return false
        }
        val accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
        val status = notification.status
        // The user check comes first; the toot check runs only for a notification with a status,
        // and any result other than None counts as muted.
        val muted = muteChecker.isMuteUser(notification.account, accountIdWIN.instanceName) ||
                (status != null && muteChecker.isMuteToot(status, accountIdWIN.accountId, accountIdWIN.instanceName) != MuteCheckResult.None)
        if (muted) {
            logger.dd { "muted: index[$index], id[${notification.id}]" }
        }
        return muted
    }

    //
    // Load
    //

    override fun startInitialLoader() {
        logger.dd { "start" }
        viewModelScope.launch {
            // The loader gets this view model and puts the saved rows through replaceItems.
            MstNotificationsDBLoader(this@MstNotificationsFragmentViewModel).loadDbAsync()
        }
    }

    override fun refresh() {
        logger.dd { "refresh" }
        val items = uiState.value.items
        // The new pager is built from the rows now shown and the tab's account.
        val pager = FediverseMakeNewPagerUseCase(logger).makeNewPagerForMastodon(
            pagerFragmentViewModel.paneInfo,
            items,
            pagerFragmentViewModel.tabAccountIdWIN
        )
        viewModelScope.launch {
            // A refresh always uses the scroll position type set for new fetches.
            fetch(pager, TPConfig.scrollPosTypeForNewFetch.toScrollPosType)
        }
    }

    private suspend fun fetch(pager: MstPager, scrollPosType: ScrollPosType) {
        // The fetcher gets the rows as they are when the fetch starts.
        MastodonNotificationFetcher(this).fetchAsync(pager, scrollPosType, uiState.value.items)
    }

    private fun onExecutePager(data: MstPagerListData, forceShowGapPositionDialog: Boolean) {
        val pagerType = data.pager.guessPagerType
        // Found by equality; a pager row that a replace has since removed is not found.
        val pagerIndex = uiState.value.items.indexOf(data)
        if (pagerIndex == -1) {
            logger.ww("not found")
            return
        }
        // While another job runs, a toast is shown and the tap is ignored.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        // a gap between notifications (the next row is one), not the end of the list
        val gapRequest = pagerType == PagerType.PreviousOrGap &&
                uiState.value.items.getOrNull(pagerIndex + 1)?.type == ListData.Type.MST_NOTIFICATION
        // Example: a PreviousOrGap pager at index 5 with a notification at 6 is a gap; at the last
        // index getOrNull gives null, so it is not.
        viewModelScope.launch {
            _determineScrollPosTypeEvent.emit(
                DetermineScrollPosTypeEvent(gapRequest, pagerType, forceShowGapPositionDialog) { scrollPosType ->
                    logger.dd { "resolved scrollPosType[$scrollPosType]" }
                    // The flag is set on the row object itself, and redraw shows the pager as
                    // loading while the fetch runs.
                    data.pagerLoading = true
                    redraw()
                    viewModelScope.launch {
                        // The fetch runs in its own coroutine, so the callback returns at once.
                        fetch(data.pager, scrollPosType)
                    }
                }
            )
        }
    }

    /**
     * Saves the id of the row at the current scroll position, so the next start restores it.
     */
    fun saveScrollInfo() {
        // The index reported by the screen, which may point past the end of the rows.
        val pos = scrollPositionFromScreen.value
        // A pager row or an index past the end saves nothing.
        val data = uiState.value.items.getOrNull(pos) as? MstNotificationListData ?: return
        // Both the notification id and its index are saved.
        LazyColumnScrollInfoUseCase(pagerFragmentViewModel).saveScrollInfo(data.id, pos)
    }
}
