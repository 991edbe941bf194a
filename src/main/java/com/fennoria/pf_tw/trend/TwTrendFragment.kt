/*
 * Shows trends in a Compose screen: TwTrendFragmentViewModel holds the state, and
 * LazyColumnFragmentDelegate takes the shared list lifecycle hooks forwarded from each override
 * below. One-shot effects from the view model are collected only while the view is resumed and
 * dispatched to search, a context menu or a location fetch. The location fetch asks for
 * fine-location permission. On denial it offers the app settings screen and re-checks on return;
 * on grant it reads the position and loads either the closest places or, failing that, all
 * available places. The locationLoading flag stops overlapping fetches and drops stale results.
 */
package com.fennoria.pf_tw.trend

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.TrendFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFragmentDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_tw.trend.usecase.LocationLoadUseCase
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.common.CommonResources
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.launch
import twitter4j.Trend
import java.util.Locale

class TwTrendFragment : PagerFragmentImpl(), TrendFragmentInterface {
    /**
     * Built on first use; the lifecycle overrides below forward into it, and collectFlows runs
     * through its onViewCreated callback.
     */
    private val fragmentDelegate by lazy { LazyColumnFragmentDelegate(this) }

    val viewModel: TwTrendFragmentViewModel by viewModels()

    /**
     * Its scroll listeners are cleared in onDestroy before the delegate is torn down.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    // for Flow
    private fun collectFlows() {
        // The delegate first collects the flows shared by list fragments, and then this fragment
        // adds its own effect collection.
        fragmentDelegate.commonCollectFlows(viewModel)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below RESUMED and restarted on resume,
            // so effects are handled only while the fragment is in the foreground.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Effect (detail画面へ遷移等、1度だけやるイベント側の処理)
                launch {
                    viewModel.effect.collect(::executeEffect)
                }
            }
        }
    }

    private fun doCopyTrendKeyword(trend: Trend) {
        // Twitter のトレンドキーワードをクリップボードにコピー
        TkUtil.setTextToClipboard(requireContext(), trend.name)
        // The toast is shown only after the clipboard write returns.
        Toast.makeText(activity, PublicResourceIds.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }

    private fun doStartSearchTrendKeyword(trend: Trend) {
        logger.dd { "trend[$trend]" }
        // The setting chooses between opening search in a new main activity and switching to the
        // search tab of the current one.
        if (TPConfig.openNewActivityForTrendSearch.value) {
            LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId).showSearch(trend.name, null)
        } else {
            // With no attached activity this branch does nothing.
            fennoRiaActivity?.let {
                val movePresenter = it.mainUseCaseProvider.moveTabPresenter(it)
                movePresenter.moveToSearchTabOrStartActivity(initQuery = trend.name)
            }
        }
    }

    private fun doStartTweetTrendKeyword(trend: Trend) {
        val intent = activityProvider.createTweetComposeActivityIntent(activity, tabAccountId)
        // The body is a space plus the keyword, and the cursor is placed at 0. For trend "#foo"
        // the body is " #foo", and the user types in front of the keyword.
        intent.putExtra("BODY", " " + trend.name)
        intent.putExtra("INIT_CURSOR_START", 0) // カーソル位置を先頭に。
        intent.putExtra("INIT_CURSOR_END", 0)
        startActivity(intent)
    }

    /**
     * The when covers the three effect kinds the view model emits, and each kind maps to one
     * handler.
     */
    internal fun executeEffect(effect: TwTrendFragmentViewModel.Effect) {
        when (effect) {
            is TwTrendFragmentViewModel.Effect.ShowTrendDetail -> doStartSearchTrendKeyword(effect.trend)
            is TwTrendFragmentViewModel.Effect.ShowTrendContextMenu -> showContextMenu(effect.trend)
            is TwTrendFragmentViewModel.Effect.StartGetCurrentLocation -> startGetCurrentLocation()
        }
    }

    private fun getLogDumpText(): String {
        // The elapsed time is counted from C.sStartedAt; 1500 ms and 20 items give "[1500ms]
        // trends[20]".
        val elapsedTime = System.currentTimeMillis() - C.sStartedAt
        return "[${elapsedTime}ms] trends[${viewModel.itemCount}]"
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyListDataChanged() {
    }

    private fun showContextMenu(trend: Trend) {
        // If the fragment is detached, no menu is built.
        val activity = activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // 検索
        builder.addMenu(MenuIcon(TPIcons.search), trend.name) {
            doStartSearchTrendKeyword(trend)
        }

        // TODO:LITE分岐
        if (mainActivityViewModel.editionType.isFull()) {
            // Tweet
            builder.addMenu(
                icon = MenuIcon(TPIcons.newTweet),
                resId = PublicResourceIds.string.hashtag_menu_tweet
            ) {
                doStartTweetTrendKeyword(trend)
            }
        }

        // クリップボードにコピー
        builder.addMenuByAction(MenuActionType.CopyContent) {
            doCopyTrendKeyword(trend)
        }

        builder.create().show()
    }

    // ここからFragment固有の処理

    private val applicationDetailsSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is re-checked instead of using the result, and on grant the whole
                // start sequence runs again, including its in-progress guard.
                logger.dd { "権限が許可されたので続行する" }
                startGetCurrentLocation()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    private fun startGetCurrentLocation() {
        // Only an explicit true blocks a start, so a null flag counts as idle.
        if (viewModel.locationLoading.value == true) {
            logger.ii("位置情報取得中なのでキャンセル")
            return
        }

        logger.ii("位置情報取得開始")
        locationRequestLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        // launch returns before the user answers, so the flag is already set when the permission
        // callback runs.
        viewModel.locationLoading.value = true
    }

    private val locationRequestLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { requestSuccess ->
            if (!requestSuccess) {
                // Clearing the flag here lets a later start proceed, including the one made after
                // returning from settings.
                logger.ww("位置情報パーミッション取得失敗")
                viewModel.locationLoading.value = false

                // 設定画面へ遷移するか聞く
                val builder = MyAlertDialog.Builder(requireContext())
                builder.setMessage(PublicResourceIds.string.request_to_grant_location_permission_on_settings)
                // The dialog can't be dismissed by back or outside taps, and OK is its only
                // button.
                builder.setCancelable(false)
                builder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
                    // 設定画面へ遷移
                    applicationDetailsSettingsLauncher.launch(
                        SharedUtil.createApplicationDetailsSettingsOpenIntent(requireContext())
                    )
                }
                builder.show()
            } else {
                logger.dd { "位置情報パーミッション取得完了" }

                logger.dd { "位置情報取得開始" }
                // The use case gets this fragment and reports its result through the callback
                // below.
                val useCase = LocationLoadUseCase(this@TwTrendFragment)
                useCase.loadAsync {
                    logger.dd { "位置情報取得完了" }

                    // If the flag was already cleared, the result is ignored, so completion runs
                    // at most once per start.
                    if (viewModel.locationLoading.value != true) {
                        logger.dd { "既に終了済みなので終了処理不要" }
                        return@loadAsync
                    }

                    viewModel.locationLoading.value = false

                    // On success the coordinates go to the closest-places lookup with this
                    // fragment passed along.
                    if (it.success) {
                        logger.dd { "位置情報取得成功" }
                        viewModel.loadClosestPlacesFromAPI(
                            latitude = it.latitude,
                            longitude = it.longitude,
                            f = this@TwTrendFragment
                        )
                    } else {
                        logger.dd { "位置情報取得失敗" }
                        // 現在地取得失敗時は利用可能な地域一覧を取得する
                        viewLifecycleOwner.lifecycleScope.launch {
                            viewModel.loadAvailablePlacesFromAPI()
                        }
                    }
                }
            }
        }

    // ここまでFragment固有の処理

    //region PagerFragmentInterface 実装 @override-interface-implement

    override fun doCancelTask() {
        fragmentDelegate.doCancelTask()
    }

    override fun doReload() {
        logger.dd { "" }
        // A reload is skipped only while refreshing is explicitly true; null counts as not
        // refreshing.
        if (viewModel.isRefreshing.value != true) {
            logger.dd { "start" }
            viewModel.refresh()
        } else {
            logger.dd { "cancel" }
        }
    }

    override fun onActivatedOnViewPager() {
        // 切替直後
        super.onActivatedOnViewPager()

        // Runs each time the tab becomes active: it hides the FAB, redraws, and then lets the
        // delegate apply its own FAB handling.
        logger.dd("!", getLogDumpText())

        // FAB を非表示にする
        // TODO: Fragment毎のFABクリア処理を共通化する
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.Hidden)

        viewModel.redraw()

        fragmentDelegate.onActivatedOnViewPagerToHideFAB()
    }

    override fun onActivatedOnViewPagerCompat() {
        logger.dd("!", getLogDumpText())
        // This is the entry point for loading the tab, also called from onViewCreated for the
        // start tab.
        viewModel.setup()
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return fragmentDelegate.onClickBottomToolbarButton(buttonFunction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("!!", getLogDumpText())
        // The view model receives the pager and main view models before the delegate's onCreate
        // uses it.
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)

        fragmentDelegate.onCreate(savedInstanceState, viewModel)

        // SIMのCountryCodeを取得する
        val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Locale.US keeps the uppercasing independent of the device language; "jp" becomes "JP".
        val simCountryIso = telephonyManager.simCountryIso?.uppercase(Locale.US)
        viewModel.selectedCountryCode = simCountryIso
        logger.dd { "SIM Country ISO: [" + simCountryIso + "]" }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.dd("!!", getLogDumpText())

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        // The whole view is Compose, themed from the current app theme.
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme(Theme.currentTheme.myComposeTheme) {
                    TwTrendFragmentScreen(viewModel = viewModel)
                }
            }
        }
    }

    override fun onDestroy() {
        logger.dd("!!", getLogDumpText())

        // The presenter and delegate are cleaned up before super.onDestroy.
        mRecyclerViewPresenter.clearOnScrollListeners()
        fragmentDelegate.onDestroy()
        super.onDestroy()
    }

    override fun onRefresh() {
        logger.dd { "start" }
        // When the pager reports a running job, this returns true and the refresh is skipped.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return
        viewModel.refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        fragmentDelegate.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // The delegate's start hook runs before super.onStart, while its stop hook runs after
        // super.onStop.
        fragmentDelegate.onStart()
        super.onStart()
    }

    override fun onStop() {
        super.onStop()

        fragmentDelegate.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentDelegate.onViewCreated {
            collectFlows()
        }

        // The tab shown at launch gets no activation call from the pager, so its initial load is
        // started here.
        if (isCurrentFragment) {
            // ViewPager の初回起動タブなので初期ロード処理を行う
            logger.dd { "起動タブなので初期ロード処理を行う" }
            onActivatedOnViewPagerCompat()
        }
    }

    override fun safeCloseCurrentDialog() {
        fragmentDelegate.safeCloseCurrentDialog()
    }
    //endregion

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        // With no swipe layout this is a no-op.
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }
}
