/*
 * Hosts a Bluesky profile page inside a pager. The view model holds the state and sends one-shot
 * effects, a Compose screen draws the state, and this fragment turns each effect into navigation,
 * a dialog or an activity launch. Lifecycle callbacks, saved state and shared flow collection go
 * through a LazyColumnFragmentDelegate. The view model must get the pager and main-activity view
 * models in onCreate before the delegate receives it. Every reload path ends in doReload, which
 * drops the request while a refresh is already running.
 */
package com.fennoria.pf_bsky.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.BsProfileEditActivityAlias
import com.fennoria.core.C
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.Theme
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_api.ProfileFragmentInterface
import com.fennoria.pf_bsky.profile.presenter.BsFollowUnfollowPresenter
import com.fennoria.pf_bsky.profile.presenter.ShowBsProfileDebugMenuPresenter
import com.fennoria.pf_bsky.profile.presenter.ShowBsProfileOtherMenuPresenter
import com.fennoria.pf_bsky.timeline.BlueskyFragmentViewModel
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.util.MediaDownloadDelegate
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BsProfileFragment : PagerFragmentImpl(), ProfileFragmentInterface {
    /**
     * Created lazily on first use. It is bound to this fragment and receives every lifecycle
     * callback forwarded below.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }
    val viewModel: BsProfileFragmentViewModel by viewModels()
    override val blueskyFragmentViewModel by viewModels<BlueskyFragmentViewModel>()

    /**
     * Registered as a field so the launcher exists before the fragment reaches CREATED, as the
     * Activity Result API requires. The result code is never checked, so any return from the edit
     * screen, saved or cancelled, schedules a reload.
     */
    private val profileEditLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        logger.dd {
            "プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする"
        }
        lifecycleScope.launch {
            // Waits one second before reloading. If a refresh has started by then, doReload skips
            // this request.
            delay(1000)
            doReload()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }
        // The view model is wired to the shared view models first, because the delegate's onCreate
        // on the next line works with it.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        fragmentDelegate.onCreate(savedInstanceState, viewModel)
        blueskyFragmentViewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return content {
            MaterialTheme(colorScheme = Theme.currentTheme.myComposeTheme) {
                BsProfileFragmentScreen(viewModel = viewModel)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delegate calls collectFlows from its own onViewCreated handling, so effect
        // collection starts only once the view exists.
        fragmentDelegate.onViewCreated { collectFlows() }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onStart() {
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        fragmentDelegate.onStop()
    }

    override fun onDestroy() {
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    private fun collectFlows() {
        fragmentDelegate.commonCollectFlows(viewModel)
        viewLifecycleOwner.lifecycleScope.launch {
            // Effects are collected only while the view is RESUMED. Collection is cancelled when
            // the view drops below that state and starts again on each resume, so no effect is
            // handled while the screen is paused.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }
            }
        }
    }

    private fun executeEffect(effect: BsProfileFragmentViewModel.Effect) {
        logger.dd { "effect: $effect" }
        when (effect) {
            is BsProfileFragmentViewModel.Effect.OpenExternalBrowser -> {
                fennoRiaActivity?.openExternalBrowser(effect.url)
            }

            is BsProfileFragmentViewModel.Effect.ShowUser -> {
                // The handle is always paired with the bsky_social instance, whatever server the
                // user is on.
                val presenter = LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                presenter.showUserTimeline(
                    effect.did,
                    ScreenNameWIN(ScreenName(effect.screenName), InstanceName.bsky_social),
                    false
                )
            }

            is BsProfileFragmentViewModel.Effect.OpenKnownFollowers -> {
                // Passes the did of the loaded profile, or null if no profile has loaded yet.
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showKnownFollowers(
                    viewModel.getTargetScreenName(),
                    viewModel.profile.value?.did
                )
            }

            is BsProfileFragmentViewModel.Effect.OpenHashtag -> {
                val presenter = LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                presenter.showSearch(effect.hashtag, null)
            }

            is BsProfileFragmentViewModel.Effect.OpenImageViewer -> {
                showIcon(effect.url)
            }

            is BsProfileFragmentViewModel.Effect.StartSendPost -> {
                val intent = activityProvider.createBlueskyPostComposeActivityIntent(context, tabAccountIdWIN)
                // Fills the composer with a mention. For example, handle alice.bsky.social gives
                // "@alice.bsky.social " with a trailing space, so typing continues after the
                // mention.
                intent.putExtra("BODY", "@${effect.user.handle} ")
                startActivity(intent)
            }

            is BsProfileFragmentViewModel.Effect.StartSendMessage -> {
                // Does nothing when the view model holds no conversation for this member.
                val convoView = viewModel.chatForMember.value ?: return
                LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showChat(convoView)
            }

            is BsProfileFragmentViewModel.Effect.ShowProfileOtherMenu -> {
                ShowBsProfileOtherMenuPresenter(this).showMenu(effect.user)
            }

            is BsProfileFragmentViewModel.Effect.ShowDebugMenu -> {
                ShowBsProfileDebugMenuPresenter(this).showDebugMenu(effect.user)
            }

            is BsProfileFragmentViewModel.Effect.Follow -> {
                val user = effect.user
                val presenter = BsFollowUnfollowPresenter(this)
                // Refreshes only when the change succeeded for the account shown in this tab. A
                // success reported for another account leaves this profile as it is.
                presenter.setOnSuccessLogic { successedTabAccountIdWIN, _ ->
                    if (successedTabAccountIdWIN == tabAccountIdWIN) {
                        logger.dd { "フォロー関係のリロード: $successedTabAccountIdWIN" }
                        viewModel.refresh()
                    }
                }
                // A null following means the tab account does not follow this user, so the dialog
                // offers follow; otherwise it offers unfollow. A missing viewer also counts as not
                // following.
                val follow = user.viewer?.following == null
                presenter.showFollowOrUnfollowConfirmDialog(user, follow, tabAccountIdWIN)
            }

            is BsProfileFragmentViewModel.Effect.ShowFollowFollowers -> {
                val user = effect.user
                // showFollows true opens the accounts this user follows; false opens this user's
                // followers.
                if (effect.showFollows) {
                    val presenter = LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    presenter.showFollow(user.did, user.getScreenNameWIN())
                } else {
                    val presenter = LaunchBsMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                    presenter.showFollower(user.did, user.getScreenNameWIN())
                }
            }

            is BsProfileFragmentViewModel.Effect.ShowProfileEditActivity -> {
                logger.ii("▼プロフィール編集")
                val tabAccountIdWin = tabAccountIdWIN
                // The edit screen gets the tab account as two raw extras. It is started through
                // profileEditLauncher so that its return triggers the delayed reload.
                val intent = Intent(activity, BsProfileEditActivityAlias::class.java)
                intent.putExtra("ACCOUNT_ID", tabAccountIdWin.accountId.rawValue)
                intent.putExtra("INSTANCE_NAME", tabAccountIdWin.instanceName.rawValue)
                profileEditLauncher.launch(intent)
            }
        }
    }

    /**
     * A null URL opens nothing. Otherwise the URL becomes a one-item photo media list, and its
     * download display name is built from the current time.
     */
    private fun showIcon(url: String?) {
        if (url == null) {
            return
        }
        val mediaList = ArrayList<RenderMediaEntity>()
        mediaList.add(RenderMediaEntity(url, url, RenderMediaEntity.Type.Photo, null, null, null, null))
        val displayNames = listOf(MediaDownloadDelegate.createDisplayNameByDate(Date()))
        mediaUrlPresenter.openMedia(requireActivity(), this, url, mediaList, displayNames)
    }

    /**
     * Returns null until the view model has a profile.
     */
    override fun getUserWrap(): UserWrap? {
        val profile = viewModel.profile.value
        return if (profile != null) profile.toUserWrap else null
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        blueskyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    /**
     * Refreshes only when no refresh is in progress. Pull-to-refresh and the edit-screen reload
     * both come here, so two refreshes never overlap.
     */
    override fun doReload() {
        logger.dd { "" }
        if (!viewModel.isRefreshing.value) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doResetAdapter() {
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
    }

    override fun onRefresh() {
        logger.dd { "start" }
        doReload()
    }

    /**
     * On becoming the visible page, the fragment redraws, shows the app bar toolbar and lets the
     * delegate hide the FAB.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        viewModel.redraw()
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd { "deactivated" }
        super.onDeactivatedOnViewPager()
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Restarts the initial loader with true and then redraws, so changed items show without a full
     * refresh.
     */
    override fun notifyItemChanged() {
        logger.dd { "" }
        viewModel.startInitialLoaderLauncher(true)
        viewModel.redraw()
    }
}
