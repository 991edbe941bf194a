/*
 * Shows a Mastodon notifications pane inside a pager as a Compose screen, and turns the view
 * model's effects into menus, dialogs and screen launches. The view model drives the screen: the
 * fragment hands it to MstNotificationsFragmentScreen, and collectFlows relays its effect and
 * scroll-position events while the view is resumed. Taps and long presses arrive as
 * ShowContextMenu and ShowContextMenu2 effects and are routed by notification type to toot, user,
 * boost or notification menus. Most lifecycle and pager callbacks are forwarded to a
 * LazyColumnFragmentDelegate, and onCreate connects the view models to the pager's shared view
 * models before any view exists.
 */
package com.fennoria.pf_fediverse.mst_notifications

import com.fennoria.core.C
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.mst_notifications.presenter.ShowMstNotificationLongClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentDelegate
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstBoostNotificationClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstTootClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstTootLongClickMenuPresenter
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstUserClickMenuPresenter
import com.fennoria.shared_core.AppStartupInfo
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Notification
import org.koin.android.ext.android.inject

class MstNotificationsFragment : PagerFragmentImpl() {
    /**
     * Created on first use; onCreate is the first to touch it, so the delegate exists before any
     * view callback forwards to it.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    /**
     * Source of the effect and scroll-position events, the isRefreshing flag, and the refresh,
     * redraw and saveScrollInfo calls used below.
     */
    val viewModel: MstNotificationsFragmentViewModel by viewModels()
    override val mastodonFragmentViewModel: MastodonFragmentViewModel by viewModels()
    /**
     * The toot menus and the emoji reaction take the RecyclerView timeline's view model; the
     * notifications' rows are not in its list.
     */
    private val timelineViewModel: TimelineViewModel by viewModels()
    /**
     * Used only as an argument to timelineViewModel.onCreate.
     */
    private val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()
    /**
     * Built lazily with the timeline view model, so an emoji chosen through onEmojiPickerSelected
     * goes through the same model as the toot menus.
     */
    private val mastodonFragmentDelegate by lazy { MastodonFragmentDelegate(this, timelineViewModel) }
    override val mRecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }
    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is created; only a RESULT_OK result passes its data on, so a cancelled
     * picker does nothing.
     */
    override val emojiReactionPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                mastodonFragmentViewModel.emojiPickerDelegate.emojiReactionPickerResult(it.data)
            }
        }

    /**
     * Runs through fragmentDelegate.onViewCreated; repeatOnLifecycle cancels both collectors when
     * the view leaves RESUMED and restarts them on the next resume, so effects and scroll
     * questions are handled only while the pane is in the foreground.
     */
    private fun collectFlows() {
        fragmentDelegate.observeForceReloadEvent(viewModel)
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect {
                        executeEffect(it)
                    }
                }
                launch {
                    // Chooses where items loaded for a gap should go; a null result from
                    // ScrollPosChooser is logged as a cancel and onProceeded is skipped, so
                    // nothing continues for that event.
                    viewModel.determineScrollPosTypeEvent.collect { event ->
                        val gapType = ScrollPosChooser(requireContext())
                            .getOrSelectByDialog(event.gapRequest, event.pagerType, event.forceShowGapPositionDialog)
                        if (gapType == null) {
                            logger.dd { "cancel" }
                        } else {
                            event.onProceeded(gapType)
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each effect kind to a UI action; the two context-menu effects go to the tap and
     * long-press routers below.
     */
    private fun executeEffect(effect: MstNotificationsFragmentViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is MstNotificationsFragmentViewModel.Effect.ShowContextMenu ->
                onClickLogic(effect.notification, effect.position)
            is MstNotificationsFragmentViewModel.Effect.ShowContextMenu2 ->
                onLongClickLogic(effect.notification, effect.position)
            is MstNotificationsFragmentViewModel.Effect.ShowUserDetail -> {
                // Built against the host activity and the tab's account, and the screen name is
                // qualified with that account's instance name.
                val presenter = fennoRiaActivity?.let {
                    LaunchMstMainActivityPresenter(it, tabAccountIdWIN)
                }
                // This needs fennoRiaActivity to be non-null; otherwise the !! throws.
                presenter!!.showUserTimeline(
                    effect.user.id,
                    effect.user.toScreenNameWIN(tabAccountIdWIN.instanceName),
                    true
                )
            }
            is MstNotificationsFragmentViewModel.Effect.ShowTootDetail -> {
                val presenter = fennoRiaActivity?.let {
                    LaunchMstMainActivityPresenter(it, tabAccountIdWIN)
                }
                presenter!!.showStatus(effect.status.id)
            }
            is MstNotificationsFragmentViewModel.Effect.ShowEmojiReactionDetail -> {
                // Resolved through Koin where it is used instead of being held as a field.
                val provider: CustomEmojiPickerProvider by inject()
                // A missing emojiReaction makes emoji null through the safe call; that case is
                // logged as an error and ends the effect without a dialog.
                val emoji = effect.notification.emojiReaction?.toTPEmoji
                if (emoji == null) {
                    logger.ee("emoji is null")
                    return
                }
                // Passes a one-item list, so the dialog covers only this reaction; the completion
                // lambda is empty.
                provider.showEmojiPropertyDialog(requireActivity(), logger, 0, listOf(emoji)) {}
            }
        }
    }

    /**
     * Decides what a tap on a notification row does, based only on its type; the position is used
     * just for the log line.
     */
    private fun onClickLogic(notification: Notification, position: Int) {
        logger.dd { "at[$position], [${notification.id}], [${notification.type}]" }
        val status = notification.status
        val targetAccount = notification.account
        when (notification.type) {
            Notification.Type.Mention -> {
                // A mention without a status has nothing to show, so it is logged as a warning and
                // skipped.
                if (status == null) {
                    logger.ww("status is null")
                    return
                }
                // Times the menu construction; the elapsed milliseconds go to the debug log.
                val started = System.currentTimeMillis()
                // The same status fills both status arguments of show, with the notifying account
                // as the target.
                ShowMstTootClickMenuPresenter(this, timelineViewModel, mastodonFragmentViewModel).show(status, status, targetAccount)
                logger.ddWithElapsedTime("shown [{elapsed}ms]", started)
            }
            Notification.Type.Follow -> {
                ShowMstUserClickMenuPresenter(
                    this,
                    mastodonFragmentViewModel
                ).show(targetAccount)
            }
            // Boosts get a menu built from the whole notification rather than from one account or
            // status.
            Notification.Type.Reblog -> {
                ShowMstBoostNotificationClickMenuPresenter(this).show(notification)
            }
            Notification.Type.Favourite -> {
                ShowMstUserClickMenuPresenter(
                    this,
                    mastodonFragmentViewModel
                ).show(targetAccount)
            }
            Notification.Type.FollowRequest -> {
                // This needs fennoRiaActivity to be non-null; otherwise the !! throws.
                LaunchMstMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    .showFollowRequests()
            }
            // These types share the user menu for the account that caused the notification.
            Notification.Type.StatusReference,
            Notification.Type.EmojiReaction,
            Notification.Type.AdminSignup
            -> {
                ShowMstUserClickMenuPresenter(
                    this,
                    mastodonFragmentViewModel
                ).show(targetAccount)
            }
            // Listed with an empty branch, so a tap on these types has no effect.
            Notification.Type.AdminReport,
            Notification.Type.Poll,
            Notification.Type.Status,
            Notification.Type.Update,
            Notification.Type.Unknown
            -> {
            }
        }
    }

    /**
     * Long press separates only mentions, which get the toot long-click menu for their status;
     * every other listed type gets the notification long-click menu with the notifying account.
     */
    private fun onLongClickLogic(notification: Notification, position: Int) {
        logger.dd { "at[$position], [${notification.id}], [${notification.type}]" }
        val status = notification.status
        val targetAccount = notification.account
        when (notification.type) {
            Notification.Type.Mention -> {
                // Same guard as the tap path: no status means no menu.
                if (status == null) {
                    logger.ww("status is null")
                    return
                }
                ShowMstTootLongClickMenuPresenter(this, timelineViewModel).show(status, status, targetAccount)
            }
            Notification.Type.Follow,
            Notification.Type.Reblog,
            Notification.Type.StatusReference,
            Notification.Type.Favourite,
            Notification.Type.AdminSignup,
            Notification.Type.AdminReport,
            Notification.Type.EmojiReaction,
            Notification.Type.FollowRequest,
            Notification.Type.Poll,
            Notification.Type.Status,
            Notification.Type.Update,
            Notification.Type.Unknown
            -> {
                ShowMstNotificationLongClickMenuPresenter(this).show(notification, targetAccount)
            }
        }
    }

    /**
     * Returns true only when this pane is the reply pane, after starting a reload; false reports
     * the REPLY button as not handled by this fragment.
     */
    private fun onClickToolbarReplyButton(): Boolean {
        // リプライタブが選択されていたらリロードする
        return if (paneType == PaneType.MST_REPLY) {
            logger.dd { "▼onClickToolbarReplyButton: 返信ボタンによるリロード開始" }
            doReload()
            true
        } else {
            false
        }
    }

    /**
     * Left empty, so this pane adds nothing to the other-menu dialog.
     */
    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    /**
     * Guards against overlapping refreshes: while isRefreshing is true the call is only logged as
     * a cancel, and both onRefresh and the reply button go through this one check.
     */
    override fun doReload() {
        logger.dd { "" }
        if (viewModel.isRefreshing.value.not()) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun doResetAdapter() {
        // does nothing here
    }

    /**
     * On becoming the visible page, the view model redraws, the app bar toolbar is shown when the
     * host activity is present, and the FAB is hidden through the delegate.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)

        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    /**
     * REPLY is handled here; any other function goes to the delegate, and its Boolean result is
     * returned as is.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        logger.dd { "button:$buttonFunction" }
        return when (buttonFunction) {
            BottomToolbarFunction.REPLY ->
                onClickToolbarReplyButton()
            else ->
                fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
        }
    }

    /**
     * Connects each view model to the pager and main activity view models here, so they are set
     * before onViewCreated starts collecting flows; the delegate gets the saved state together
     * with viewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        mastodonFragmentViewModel.onCreate(pagerFragmentViewModel)
        timelineViewModel.onCreate(pagerFragmentViewModel, sharedTimelineFragmentViewModel, mainActivityViewModel)
    }

    /**
     * The view is a Compose host; the theme is read from Theme.currentTheme when the content is
     * composed, and the screen receives only viewModel.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return content {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                MstNotificationsFragmentScreen(viewModel = viewModel)
            }
        }
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun onDestroy() {
        // The delegate is torn down before the superclass destroy.
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onEmojiPickerSelected(
        selectedEmoji: String,
        reacted: Boolean,
        emojiReactionTargetStatusId: String,
        emojiReactionReloadTargetId: String
    ) {
        // Forwards the chosen emoji and both target ids unchanged to the Mastodon delegate.
        mastodonFragmentDelegate.onEmojiPickerSelected(
            selectedEmoji,
            reacted,
            emojiReactionTargetStatusId,
            emojiReactionReloadTargetId
        )
    }

    override fun onPause() {
        super.onPause()
        logger.dd("■", "start")

        // Saves the scroll state each time the fragment pauses, after the superclass pause.
        viewModel.saveScrollInfo()
    }

    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The delegate writes its own state into the same bundle that onCreate later hands to
        // fragmentDelegate.onCreate.
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate starts before the superclass here, while onStop runs it after the
        // superclass, so the two calls mirror each other.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Flow collection is handed over as a callback, so collectFlows runs when the delegate
        // calls it; the log line reports time since C.sStartedAt.
        fragmentDelegate.onViewCreated(::collectFlows)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    /**
     * safeCloseCurrentDialog closes dialogs through the delegate, so the dialog must be set on it
     * as well as on the superclass.
     */
    override fun setCurrentDialog(dialog: IconAlertDialog) {
        super.setCurrentDialog(dialog)

        // LazyColumnFragmentDelegate 側でも保持しているので反映させておく
        fragmentDelegate.setCurrentDialog(dialog)
    }

    /**
     * Left empty, so calls to set the swipe indicator have no effect here; doReload reads
     * viewModel.isRefreshing instead.
     */
    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
    }
}
