/*
 * Renders a Bluesky timeline pane as a column. Search panes get a search area first, and below it
 * sits a pull-to-refresh box holding a lazy list, an optional zoom indicator and a scroll bar.
 * BsTimelineFragmentScreen collects the view model's redraw count, UI state, refreshing flag and
 * pinned feed URIs as Compose state. addTimelineItems then turns each ListData entry into one lazy
 * item, picked by its runtime type. Scroll position flows both ways: list scrolling is reported to
 * the model through updateScrollPositionFromScreen, and the model's scroll and shift flows are
 * collected back into the same LazyListState. The preview and the restart helpers call the
 * composables again with the force bit set.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.lazy.LazyDslKt
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.RecomposeScopeImplKt
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_compose.ScrollBarKt
import com.fennoria.core_compose.SearchAreaKt
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.ZoomingIndicatorKt
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayoutKt
import jp.quasatro.util.MyLog
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Long-click handler for annotated body text. It looks up annotations at the pressed character
 * offset in a fixed order: linkTag, then hashtagTag, then mentionTag. A link or hashtag hit calls
 * its own callback and returns early, and firstOrNull takes the first when several overlap. Only
 * the link branch gives haptic feedback. A mention hit is only logged and then reaches the same
 * fallback call as a press on plain text, with the press position and info forwarded untouched.
 */
private fun BodyArea_lambda_300_lambda_299(
    text: AnnotatedString,
    onMentionClick: (n0.g_2, b1.r_2) -> Unit,
    haptics: HapticFeedback,
    onLinkClick: (String) -> Unit,
    hashtagClick: (String) -> Unit,
    offset: Int,
    position: n0.g_2,
    pressInfo: b1.r_2
) {
    println(message = "BodyArea: onLongClick($offset)")
    val linkAnnotation = text.getStringAnnotations("linkTag", offset, offset).firstOrNull()
    if (linkAnnotation != null) {
        val link = linkAnnotation.item
        println(message = "onLongClick, linkAnnotation: $link")
        haptics.performHapticFeedback(w0.b_2.a.a())
        onLinkClick(link)
        return
    }
    val hashtagAnnotation = text.getStringAnnotations("hashtagTag", offset, offset).firstOrNull()
    if (hashtagAnnotation != null) {
        val hashtag = hashtagAnnotation.item
        println(message = "onLongClick, hashtagAnnotation: $hashtag")
        hashtagClick(hashtag)
        return
    }
    val mentionAnnotation = text.getStringAnnotations("mentionTag", offset, offset).firstOrNull()
    if (mentionAnnotation != null) {
        println(message = "onLongClick, mentionAnnotation: ${mentionAnnotation.item}")
    }
    // Neither a link nor a hashtag was hit: fall back to the plain long click
    onMentionClick(position, pressInfo)
}

/**
 * Restart entry for BodyArea. It passes every argument straight through and ORs 1 into the changed
 * flags, which forces the rerun instead of letting it be skipped. The defaults mask goes through
 * updateChangedFlags unchanged.
 */
private fun BodyArea_lambda_301(post: FeedPost, author: ActorDefsProfileViewBasic, view: FeedDefsPostView, accountId: AccountId, currentTheme: Theme, bodyTextSizeSp: Float, onAuthorImageClick: (String) -> Unit, onAuthorImageLongClick: (String) -> Unit, onLinkClick: (String) -> Unit, hashtagClick: (String) -> Unit, onMentionClick: (String) -> Unit, onInsertMentionProvider: (Any?, Any?) -> Unit, onInsertHashtag: (Any?, Any?) -> Unit, extraParam: B.l_2, changed: Int, defaults: Int, composer: Composer?, changedFlags: Int) {
    BodyArea(post, author, view, accountId, currentTheme, bodyTextSizeSp, onAuthorImageClick, onAuthorImageLongClick, onLinkClick, hashtagClick, onMentionClick, onInsertMentionProvider, onInsertHashtag, extraParam, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), RecomposeScopeImplKt.updateChangedFlags(defaults))
}

@Composable
private fun BsPostFragmentScreenPreview(composer: Composer?, changed: Int) {
    // Preview composable. It applies the shared preview configuration and then shows the screen
    // with a fresh view model. That model holds an empty list in a BS_SEARCH pane, so the preview
    // renders the search area branch with no list items.
    var composer2: Composer = composer!!.startRestartGroup(192750611)
    // The body runs when any changed bit is set or the composer cannot skip. Otherwise the output
    // from the last composition is kept.
    if (changed != 0 || !composer2.skipping) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(192750611, changed, -1, "com.fennoria.pf_bsky.timeline.BsPostFragmentScreenPreview (BsTimelineFragmentScreen.kt:2726)")
        }
        TPComposeUtil.prepareCommonPreviewConfig()
        val model: BsTimelineFragmentViewModel = BsTimelineFragmentViewModel()
        model.setPreviewData(emptyList(), PaneInfoImpl(PaneType.BS_SEARCH))
        // A defaults value of 1 marks the modifier as defaulted, so the screen replaces the null
        // passed here with Modifier.
        BsTimelineFragmentScreen(null, model, composer2, 0, 1)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer2.skipToGroupEnd()
    }
    val scope = composer2.endRestartGroup()
    // When a restart scope is returned, Compose can rerun just this preview through the lambda.
    // The lambda forces the rerun by ORing 1 into the original changed value.
    if (scope != null) {
        scope.updateScope { composer3, changedFlags -> BsPostFragmentScreenPreview_lambda_339(changed, composer3, changedFlags) }
    }
}

private fun BsPostFragmentScreenPreview_lambda_339(changed: Int, composer: Composer?, changedFlags: Int) {
    BsPostFragmentScreenPreview(composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1))
}

/**
 * Main timeline screen. The dirty mask gives each parameter a 3-bit slot: 6 for the modifier and
 * 48 for the model. A defaulted parameter is marked static. A parameter whose slot is still
 * uncertain is compared by the composer, which adds 4 or 32 when it differs and 2 or 16 when it is
 * the same. For example, defaults 1 with a changed model gives dirty 6 or 32, which is 38.
 */
@Composable
fun BsTimelineFragmentScreen(modifier: Modifier?, model: BsTimelineFragmentViewModel, composer: Composer?, changed: Int, defaults: Int) {
    var dirty = changed
    val composer2: Composer = composer!!.startRestartGroup(-1863181295)
    var modifier2: Modifier? = modifier
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        dirty = changed or (if (composer2.changed(modifier2)) 4 else 2)
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 48
    } else if ((changed and 48) == 0) {
        dirty = dirty or if (composer2.changedInstance(model)) 32 else 16
    }
    // Mask 19 covers the force bit and the low bit of each slot. The result 18 means both slots
    // read Same or Static and nothing forces a rerun, and only then is the whole body skipped.
    // With dirty 38 the result is 2, so the body runs.
    if ((dirty and 19) == 18 && composer2.skipping) {
        composer2.skipToGroupEnd()
    } else {
        if ((defaults and 1) != 0) {
            modifier2 = Modifier
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1863181295, dirty, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen (BsTimelineFragmentScreen.kt:209)")
        }
        // Reading redrawCount subscribes this scope to it. Every new count from the model
        // recomposes the screen and gives the effect below a new key.
        val redrawCount = model.redrawCount.collectAsState(0, null, composer2, 48, 2)
        MyLog.dd("redrawCount[" + BsTimelineFragmentScreen_lambda_2(redrawCount) + "]")
        val integer = BsTimelineFragmentScreen_lambda_2(redrawCount)
        composer2.startReplaceableGroup(2041075436)
        var rememberedEffect = composer2.rememberedValue()
        if (rememberedEffect == Composer.Companion.Empty) {
            // Keyed on the redraw count; the block itself does nothing
            val emptyEffect: suspend CoroutineScope.() -> Unit = {}
            rememberedEffect = emptyEffect
            composer2.updateRememberedValue(rememberedEffect)
        }
        val effect = rememberedEffect as suspend CoroutineScope.() -> Unit
        composer2.endReplaceableGroup()
        // LaunchedEffect cancels its coroutine and starts again whenever integer differs from the
        // last composition, for example when the count goes from 3 to 4.
        LaunchedEffect(integer, effect, composer2, 0)
        // One LazyListState is shared by the list, the scroll bar and the four scroll collectors
        // at the end, so they all read and move the same position.
        val listState = rememberLazyListState(0, 0, composer2, 0, 3)
        val uiState = model.uiState.collectAsState(null, composer2, 0, 1)
        // The item list is read from the current UI state. Each new uiState emission recomposes
        // this scope and yields the new list.
        val items: List<ListData> = BsTimelineFragmentScreen_lambda_4(uiState).items
        val currentTheme = Theme.currentTheme
        val listener = model.listener
        val isRefreshing = model.isRefreshing.collectAsState(null, composer2, 0, 1)
        val haptics: HapticFeedback = composer2.consume(LocalHapticFeedback)
        val pinnedFeedUris = model.pinnedFeedUris.collectAsState(null, composer2, 0, 1)
        LogCompositions("function scope", composer2, 6)

        // Column node holding the search area and the list
        val columnModifier: Modifier = Modifier
        val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer2, 0)
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer2, 0)
        val localMap = composer2.currentCompositionLocalMap
        val materializedModifier = ComposedModifierKt.materializeModifier(composer2, columnModifier)
        val factory = ComposeUiNode.Constructor
        // A missing applier fails fast before any node is created.
        if (composer2.applier == null) {
            ComposablesKt.invalidApplier()
        }
        composer2.startReusableNode()
        // The column node is created on first insertion and reused on later compositions. Updater
        // applies the measure policy, the locals and the modifier only when inserting or when the
        // value differs from the remembered one.
        if (composer2.inserting) {
            composer2.createNode(factory)
        } else {
            composer2.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer2)
        updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The composite key hash follows the same rule: it is remembered and applied only on
        // insert or when it has changed.
        if (updater.composer.inserting || updater.composer.rememberedValue() != compositeKeyHash) {
            updater.composer.updateRememberedValue(compositeKeyHash)
            updater.composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        updater.set(materializedModifier, ComposeUiNode.SetModifier)
        val columnScope = ColumnScopeInstance

        LogCompositions("Column() content scope, redrawCount[" + BsTimelineFragmentScreen_lambda_2(redrawCount) + "]", composer2, 0)
        composer2.startReplaceableGroup(-682393896)
        var impl: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListenerImpl
        // Only BS_SEARCH and BS_SEARCH_USER panes get the search area above the list. Both
        // branches hand the same listener on as impl.
        if (model.paneInfo.type != PaneType.BS_SEARCH && model.paneInfo.type != PaneType.BS_SEARCH_USER) {
            impl = listener
        } else {
            val searchText: MutableStateFlow<String> = model.searchText
            val openSearchAreaFirst = model.isOpenSearchAreaFirst
            val requestFocusToSearchAreaEvent: MutableSharedFlow<Unit> = model.requestFocusToSearchAreaEvent
            composer2.startReplaceableGroup(-682380523)
            // The search callbacks are remembered per listener instance. They are rebuilt only
            // when changedInstance reports a different listener, so SearchArea gets the same
            // lambdas across recompositions.
            val listenerChanged = composer2.changedInstance(listener)
            var rememberedOnSearch = composer2.rememberedValue()
            if (listenerChanged || rememberedOnSearch == Composer.Companion.Empty) {
                rememberedOnSearch = { text: String -> BsTimelineFragmentScreen_lambda_13_lambda_8_lambda_7(listener, text) }
                composer2.updateRememberedValue(rememberedOnSearch)
            }
            val onSearch = rememberedOnSearch as (String) -> Unit
            composer2.endReplaceableGroup()
            composer2.startReplaceableGroup(-682374763)
            val listenerChanged2 = composer2.changedInstance(listener)
            var rememberedOnSearchChange = composer2.rememberedValue()
            if (listenerChanged2 || rememberedOnSearchChange == Composer.Companion.Empty) {
                rememberedOnSearchChange = { text: String -> BsTimelineFragmentScreen_lambda_13_lambda_10_lambda_9(listener, text) }
                composer2.updateRememberedValue(rememberedOnSearchChange)
            }
            val onSearchChange = rememberedOnSearchChange as (String) -> Unit
            composer2.endReplaceableGroup()
            impl = listener
            // The flag 48 marks SearchArea's second argument slot as static, matching the literal
            // null passed there.
            SearchAreaKt.SearchArea(searchText, null, openSearchAreaFirst, requestFocusToSearchAreaEvent, onSearch, onSearchChange, composer2, 48)
        }
        composer2.endReplaceableGroup()
        // weight(1f) lets the refresh layout fill the height left over, below the search area when
        // there is one.
        val zoomModifier = with(columnScope) { Modifier.weight(1.0f) }
        val refreshing = BsTimelineFragmentScreen_lambda_5(isRefreshing)
        composer2.startReplaceableGroup(-682365312)
        val modelChanged = composer2.changedInstance(model)
        var rememberedOnRefresh = composer2.rememberedValue()
        // The refresh callback is remembered per model instance and calls into that model when the
        // user pulls.
        if (modelChanged || rememberedOnRefresh == Composer.Companion.Empty) {
            rememberedOnRefresh = { BsTimelineFragmentScreen_lambda_13_lambda_12_lambda_11(model) }
            composer2.updateRememberedValue(rememberedOnRefresh)
        }
        val onRefresh = rememberedOnRefresh as () -> Unit
        composer2.endReplaceableGroup()
        // Content of the pull-to-refresh box. It checks whether the BoxScope changed so it can
        // skip, and it passes that scope to ScrollBar so the bar is placed inside the box.
        val listContent: (BoxScope, Composer, Int) -> Unit = { pullScope, composer3, changed3 ->
            var dirty2 = changed3
            if ((dirty2 and 6) == 0) {
                dirty2 = dirty2 or (if (composer3.changed(pullScope)) 4 else 2)
            }
            if ((dirty2 and 19) == 18 && composer3.skipping) {
                composer3.skipToGroupEnd()
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1162372830, dirty2, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen.<anonymous>.<anonymous> (BsTimelineFragmentScreen.kt:272)")
                }
                val listModifier = C.m0_2.a(modifier2)
                composer3.startReplaceableGroup(-445679476)
                // The items lambda is rebuilt when any captured value changes. redrawCount,
                // uiState and pinnedFeedUris are compared as State holder objects, not by their
                // current values.
                val invalid = composer3.changedInstance(items) or composer3.changedInstance(model) or composer3.changed(redrawCount) or
                        composer3.changed(uiState) or composer3.changedInstance(haptics) or composer3.changedInstance(currentTheme) or
                        composer3.changed(pinnedFeedUris) or composer3.changedInstance(impl)
                var rememberedItems = composer3.rememberedValue()
                if (invalid || rememberedItems == Composer.Companion.Empty) {
                    rememberedItems = { lazyListScope: LazyListScope ->
                        addTimelineItems(items, model, haptics, currentTheme, redrawCount, uiState, impl, pinnedFeedUris, lazyListScope)
                    }
                    composer3.updateRememberedValue(rememberedItems)
                }
                val itemsContent = rememberedItems as (LazyListScope) -> Unit
                composer3.endReplaceableGroup()
                // Mask 252 marks LazyColumn parameters 2 through 7 as defaulted, so only the
                // modifier, the shared state and the items content are supplied.
                LazyDslKt.LazyColumn(listModifier, listState, null, false, null, null, null, false, itemsContent, composer3, 0, 252)
                val zooming = BsTimelineFragmentScreen_lambda_4(uiState).zooming
                composer3.startReplaceableGroup(-445382792)
                // The zoom indicator is composed only while the UI state reports zooming, and it
                // shows the current zoomScale.
                if (zooming) {
                    ZoomingIndicatorKt.ZoomingIndicator(BsTimelineFragmentScreen_lambda_4(uiState).zoomScale, composer3, 0)
                }
                composer3.endReplaceableGroup()
                // The scroll bar follows the same listState. The expression dirty2 and 0xe passes
                // on the box scope's change slot.
                ScrollBarKt.ScrollBar(pullScope, null, listState, false, composer3, dirty2 and 0xe or 0xc00, 1)
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            }
        }
        // rememberComposableLambda keeps one lambda instance across compositions and swaps in the
        // new body. PullRefreshLayout therefore sees a stable content parameter while the captured
        // values change.
        PullRefreshLayoutKt.PullRefreshLayout(refreshing, onRefresh, zoomModifier, ComposableLambdaKt.rememberComposableLambda(-1162372830, true, listContent, composer2, 54), composer2, 3072, 0)
        // Closes the column node opened by startReusableNode. The scroll collectors below are
        // composed after it, outside the column.
        composer2.endNode()
        val event = TPComposeCollectListEvent
        composer2.startReplaceableGroup(2041456979)
        val modelChanged2 = composer2.changedInstance(model)
        var rememberedOnScroll = composer2.rememberedValue()
        if (modelChanged2 || rememberedOnScroll == Composer.Companion.Empty) {
            // Bound reference to the model's scroll update. It is rebuilt only when the model
            // instance changes.
            rememberedOnScroll = model::updateScrollPositionFromScreen
            composer2.updateRememberedValue(rememberedOnScroll)
        }
        val onScroll = rememberedOnScroll as (Int, Int) -> Unit
        composer2.endReplaceableGroup()
        val stableFlags = TPComposeCollectListEvent.`$stable`
        // This observer pushes list positions to the model. The three collectors after it apply
        // the model's scroll-position, shift-up and shift-down flows to the same listState.
        event.ObserveLazyColumnPositionToViewModel(onScroll, listState, composer2, stableFlags shl 6)
        event.CollectScrollPositionToScreen(model.scrollPositionToScreen, listState, composer2, stableFlags shl 6)
        event.CollectShiftUpLittleEvent(model.shiftUpLittleEvent, listState, composer2, stableFlags shl 6)
        event.CollectShiftDownLittleEvent(model.shiftDownLittleEvent, listState, composer2, stableFlags shl 6)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
    val scope = composer2.endRestartGroup()
    if (scope != null) {
        val restartModifier = modifier2
        // The restart lambda captures the modifier as resolved in this pass. It passes the
        // original changed and defaults values, and the helper forces the rerun.
        scope.updateScope { composer4, changedFlags -> BsTimelineFragmentScreen_lambda_15(restartModifier, model, changed, defaults, composer4, changedFlags) }
    }
}

// Adds one lazy column item per list entry, chosen by the entry's type
private fun addTimelineItems(
    list: List<ListData>,
    model: BsTimelineFragmentViewModel,
    haptics: HapticFeedback,
    theme: Theme,
    redrawCount: State<Int>,
    uiState: State<BsTimelineFragmentViewModel.UiState>,
    impl: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListenerImpl,
    pinnedFeedUris: State<List<String>>,
    lazyListScope: LazyListScope
) {
    // Each item is keyed by data.key, so keys must be unique within the list, because LazyColumn
    // rejects duplicate keys. Every builder gets the entry's index and the full list; the other
    // arguments vary by type. Only feed, pager, label and button entries get the listener. Entries
    // of any other type produce no item and are only logged with their index and type.
    list.forEachIndexed { index, data ->
        when (data) {
            is BsStatusListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(-1553091747, true,
                StatusItemContent(data, model, index, haptics, list, theme, redrawCount, uiState)))
            is BsUserListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(-920410938, true,
                UserItemContent(data, index, theme, model, haptics, list, redrawCount)))
            is BsNotificationListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(-1951872155, true,
                NotificationItemContent(data, index, model, theme, haptics, list, redrawCount, uiState)))
            is BsFeedListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(1311633924, true,
                FeedItemContent(data, index, impl, list, theme, model, redrawCount, pinnedFeedUris)))
            is BsPagerListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(280172707, true,
                PagerItemContent(data, index, theme, impl, list, model, redrawCount)))
            is SimpleLabelListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(-751288510, true,
                SimpleLabelItemContent(data, index, theme, impl, list, model, redrawCount)))
            is FunctionButtonListData -> lazyListScope.item(data.key, content = ComposableLambdaKt.composableLambdaInstance(-1782749727, true,
                FunctionButtonItemContent(data, index, theme, impl, list, model, redrawCount)))
            else -> MyLog.dd("invalid listData: at[" + index + "], type[" + data.type + "]")
        }
    }
}
