/*
 * The app's main activity shows a deck's tabs in a ViewPager, with a side drawer and a bottom
 * toolbar. onCreate works in a fixed order: injection, then settings, then super.onCreate. A home
 * deck with no logged-in account hands off to the login screen and finishes early. Otherwise it
 * inflates the layout, builds the deck into viewModel, attaches the pager adapter and registers
 * the view model observers and flow collectors. Because of that early return, binding,
 * mFragmentPagerAdapter and drawerToggle may be unset, so later callers check them first. Home
 * screens also register changeTabReceiver and count themselves in App.sHomeCount, which onDestroy
 * undoes.
 */
package com.fennoria

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.AppInjector
import com.fennoria.core.FennoRiaInterface
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.main.FennoRiaAdDelegate
import com.fennoria.main.FirebaseAnalyticsInstanceProvider
import com.fennoria.main.databinding.ActivityMainBinding
import com.fennoria.main.presenter.BottomToolbarPresenter
import com.fennoria.main.presenter.ShowTabConfigMenuPresenter
import com.fennoria.main.ui.adapter.PaneFragmentPagerAdapterImpl
import com.fennoria.main.usecase.ImportConfigFromFreeEditionUseCase
import com.fennoria.main_usecase_impl.presenter.SetInitialTabForDeckTypePresenter
import com.fennoria.main_usecase_impl.usecase.CreateDeckByDeckTypeUseCase
import com.fennoria.periodic_job_api.PeriodicJobProvider
import com.fennoria.periodic_job_api.PeriodicUpdateWorkerProvider
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.shared_api.LoginType
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PerfLogManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import permissions.dispatcher.GrantableRequest
import kotlin.coroutines.CoroutineContext

/**
 * The main screen: the tabs of a deck (the account's home deck, or the deck the intent asks for)
 * in a ViewPager, with the title toolbar, the side menu with the tab list and the bottom toolbar.
 * Without a logged-in account the home deck can't be shown: the login (onboarding) screen is
 * started instead.
 */
class FennoRia : FennoRiaInterface(), CoroutineScope {

    /**
     * Launches through this CoroutineScope use lifecycleScope's context, so they are cancelled
     * when the activity is destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    // injected by FennoRia_MembersInjector, or else taken from Koin in onCreate
    lateinit var sharedUtilProvider: SharedUtilProvider
    /**
     * Set in onCreate, by the members injector or from Koin, before anything reads it.
     */
    lateinit var periodicJobProvider: PeriodicJobProvider

    /**
     * The injector object is the lazy initializer, so the delegate is created on first access;
     * onCreate is its first user.
     */
    private val adDelegate: FennoRiaAdDelegate by lazy(FennoRiaAdDelegateInjector(this, null, null))

    val flavorConstants: FlavorConstants by lazy(FlavorConstantsInjector(this, null, null))

    val firebaseAnalyticsInstanceProvider: FirebaseAnalyticsInstanceProvider by lazy(
        FirebaseAnalyticsInstanceProviderInjector(this, null, null)
    )

    val periodicUpdateWorkerProvider: PeriodicUpdateWorkerProvider by lazy(
        PeriodicUpdateWorkerProviderInjector(this, null, null)
    )

    /**
     * Koin resolves this lazily on first access, passing the current logger as the parameter.
     */
    val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }

    /**
     * Assigned only when onCreate gets past the login redirect; methods that can run after that
     * early return check isInitialized first.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Null until onCreate attaches the pager; the tab methods below return early or yield null
     * while it is unset.
     */
    var mFragmentPagerAdapter: PaneFragmentPagerAdapterImpl? = null

    /**
     * Null when onCreate returned early, so the toggle calls use ?. and are skipped.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * Text that the ad code adds to the side menu's version line.
     */
    val additionalAdInfo: String
        get() = adDelegate.getAdditionalAdInfo()

    /**
     * The launchers are field initializers, so they are registered while the activity is
     * constructed, which registerForActivityResult requires before the activity is STARTED.
     */
    override val timelineLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            logger.dd { "timeline result[${result.resultCode}]" }
            // Only RESULT_OK reloads, and then only the tab in front; a cancelled timeline screen
            // leaves the tabs as they are.
            if (result.resultCode == Activity.RESULT_OK) {
                updateCurrentTabOnly()
            }
        }

    override val replyActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            logger.dd { "reply result[${result.resultCode}]" }
            if (result.resultCode == Activity.RESULT_OK) {
                updateCurrentTabOnly()
            }
        }

    /**
     * The tab edit screen: when it saved the deck, the deck is built again.
     */
    val tabEditActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            logger.dd { "tab edit result[${result.resultCode}]" }
            // Any other result keeps the current deck and pager untouched.
            if (result.resultCode == Activity.RESULT_OK) {
                reloadDeck()
            }
        }

    /**
     * The settings screen (the main menu's Settings): the settings changed there are loaded again
     * and the tabs redrawn with them.
     */
    val configActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            logger.dd { "config result[${result.resultCode}]" }
            // Runs for every result code, since the settings screen has no save result; the
            // settings are read again first, then each legacy timeline fragment reloads its list
            // with them.
            sharedUtilProvider.setupApplicationConfig(this, logger)
            clearAllFragmentListCache()
        }

    /**
     * A notification tapped while this home screen runs (IntentAccepterForNotification) asks it
     * to change tabs: a reply notification (type 1) shows the reply tab.
     */
    private val changeTabReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which matches no case and does nothing.
            val type = intent.getIntExtra("NOTIFICATION_TYPE", 0)
            logger.dd { "change tab: type[$type]" }
            if (type == 1) {
                // Only type 1 is handled; the presenter moves to the reply tab, or starts an
                // activity when it cannot.
                mainUseCaseProvider.moveTabPresenter(this@FennoRia).moveToReplyTabOrStartActivity()
            }
        }
    }

    /**
     * Set only when the receiver was registered, so onDestroy unregisters it and decrements
     * App.sHomeCount exactly once per home screen; unregistering a receiver that was never
     * registered would throw.
     */
    private var changeTabReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // FennoRia_MembersInjector through the app's component; what it leaves unset comes from Koin
        AppInjector.inject(this)
        // The fallbacks run only for fields the injector left unset, so an injected value is never
        // replaced.
        if (!::sharedUtilProvider.isInitialized) sharedUtilProvider = SharedUtilProviderInjector(this, null, null).invoke()
        if (!::periodicJobProvider.isInitialized) periodicJobProvider = get<PeriodicJobProvider>()

        // 設定の読み込み
        sharedUtilProvider.setupApplicationConfig(this, logger)

        // By this point the injected fields and the loaded settings are ready for super.onCreate.
        super.onCreate(savedInstanceState)

        logger.dd { "start: deckType[${viewModel.intentData.deckType}], login[${accountProvider.isAlreadyLogin}]" }

        // ログイン画面(オンボーディング)の起動要求
        viewModel.startOnboardingLoginActivityEvent.observe(this, Observer { loginType ->
            startOnboardingLoginActivity(loginType)
        })

        // Only the home deck needs an account at startup; a deck requested by the intent goes on
        // even when nobody is logged in.
        if (viewModel.isHome && !accountProvider.isAlreadyLogin) {
            // アカウントがないのでログイン画面へ (this screen closes before it starts, so the
            // login screen is started here rather than through the view model's event)
            logger.ii("no account: start login")
            // The login screen is started directly here, because the observer registered above
            // would not run once this activity finishes.
            startOnboardingLoginActivity(LoginType.NewAccount)
            finish()
            // Returning here leaves binding, the adapter and the receiver unset, which is why
            // onPostCreate, mySetTitle and onDestroy guard on them.
            return
        }

        // The theme must be set before the layout is inflated, so the inflated views pick it up.
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val area = binding.drawerLayoutArea
        setSupportActionBar(area.toolbar1)
        // The toggle listens to the drawer to animate the toolbar's drawer icon; onPostCreate
        // syncs its state once the drawer's state is restored.
        drawerToggle = ActionBarDrawerToggle(
            this, area.drawerLayout, area.toolbar1,
            R.string.drawer_open, R.string.drawer_close
        ).also {
            area.drawerLayout.addDrawerListener(it)
        }

        // タブ(デッキ)の生成
        CreateDeckByDeckTypeUseCase(this, logger).create(viewModel)
        // The tab count is read after the use case has filled viewModel with the deck's tabs.
        logger.dd { "deck[${viewModel.tabCount}]" }

        // ViewPager
        val adapter = PaneFragmentPagerAdapterImpl(this, supportFragmentManager)
        // The adapter is kept in a field so that getFragment can later reach the fragment at any
        // position.
        mFragmentPagerAdapter = adapter
        area.pager.adapter = adapter
        area.pager.addOnPageChangeListener(ViewPagerOnPageChangeListener(this))

        // 初期タブ
        SetInitialTabForDeckTypePresenter().setInitialTab(viewModel, intent, this)

        // Observers are attached after the pager and adapter exist, because the currentTab
        // observer moves the pager right away.
        setObserversToViewModel()

        // 下部ツールバー
        BottomToolbarPresenter(this).setupToolbar(accountProvider.mainAccountServiceType)

        // These collectors run in lifecycleScope, so they stop with the activity.
        lifecycleScope.collectFlows(this)
        lifecycleScope.launchViewModelEventCollectors(this)

        adDelegate.onCreate(this)
        adDelegate.onCreateAdView(this)

        // Only a home screen takes part in notification tab changes, the run count and auto cache
        // deletion.
        if (viewModel.isHome) {
            // Paired with the decrement in onDestroy under changeTabReceiverRegistered; while the
            // count is above zero, a notification tap broadcasts ACTION_CHANGE_TAB instead of
            // starting a new screen.
            App.sHomeCount++
            ContextCompat.registerReceiver(this, changeTabReceiver, IntentFilter(ACTION_CHANGE_TAB), ContextCompat.RECEIVER_NOT_EXPORTED)
            changeTabReceiverRegistered = true
            viewModel.incrementRunCount()
            adDelegate.onHomeRun(this)
            lifecycleScope.launch {
                // Runs in lifecycleScope, so onCreate does not wait for it and it is cancelled
                // with the activity.
                startAutoCacheDelete()
            }
        }

        mySetTitle()
    }

    private fun setObserversToViewModel() {
        val pager = binding.drawerLayoutArea.pager

        viewModel.currentTabLiveData.observe(this, Observer { position ->
            if (pager.currentItem != position) {
                logger.dd { "currentTab -> [$position]" }
                pager.setCurrentItem(position, !viewModel.isTabJumpedRecently)
            }
        })

        viewModel.notifyPagerDataSetChanged.observe(this, "FennoRia") {
            // After the deck changes, the adapter redraws its pages, the side menu rebuilds its
            // tab list and the title follows the current tab.
            mFragmentPagerAdapter?.notifyDataSetChanged()
            viewModel.setupSideMenuEvent.call()
            mySetTitle()
        }

        viewModel.snackbarOrToastEvent.observe(this, "FennoRia") { (accountIdWIN, message) ->
            showSnackbarOrToast(accountIdWIN, message)
        }

        viewModel.showSideMenuEvent.observe(this, "FennoRia") {
            binding.drawerLayoutArea.drawerLayout.openDrawer(GravityCompat.START)
        }

        viewModel.sideMenuClicked.observe(this, Observer { index ->
            logger.dd { "side menu clicked[$index]" }
            binding.drawerLayoutArea.drawerLayout.closeDrawer(GravityCompat.START)
            // Indexes outside the tabs only close the drawer. With 5 tabs, index 5 changes nothing
            // else.
            if (index in 0 until viewModel.tabCount) {
                viewModel.currentTab = index
            }
        })

        viewModel.sideMenuLongClicked.observe(this, Observer { index ->
            logger.dd { "side menu long clicked[$index]" }
            // A long click on anything but a tab is ignored.
            if (index in 0 until viewModel.tabCount) {
                ShowTabConfigMenuPresenter(this, index).show()
            }
        })

        viewModel.cancelTask.observe(this, "FennoRia") {
            doCancelTask()
        }

        // Unread counts can change the current tab's title, so the title is set again.
        viewModel.unreadCountUpdated.observe(this, "FennoRiaTitle") {
            mySetTitle()
        }
    }

    private fun startOnboardingLoginActivity(loginType: LoginType) {
        logger.dd { "login: $loginType" }
        val intent = activityProvider.createLoginActivityIntent(this, flavorConstants.twitterCallbackUrl)
        // The login screen reads the login kind from the "type" extra as loginType.value.
        intent.putExtra("type", loginType.value)
        startActivity(intent)
    }

    /**
     * Builds the deck again (after the tab edit screen saved it) and shows its tabs.
     */
    private fun reloadDeck() {
        CreateDeckByDeckTypeUseCase(this, logger).create(viewModel)
        if (viewModel.currentTab >= viewModel.tabCount) {
            // The current tab is clamped into the new deck. Going from 6 tabs to 4 with currentTab
            // 5 gives 3; an empty deck gives 0 through coerceAtLeast.
            viewModel.currentTab = (viewModel.tabCount - 1).coerceAtLeast(0)
        }
        // This fires the notifyPagerDataSetChanged observer, which redraws the pager, the side
        // menu and the title.
        viewModel.notifyPagerDataSetChanged.call()
    }

    /**
     * The side menu's fragment has its view (created while the activity starts), so it gets the
     * first setup event.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Skipped when onCreate returned early for the login screen, since no drawer was set up
        // then.
        if (!::binding.isInitialized) {
            return
        }
        // syncState belongs here because the drawer's open or closed state has been restored by
        // this point.
        drawerToggle?.syncState()

        // サイドメニュー
        viewModel.setupSideMenuEvent.call()
    }

    override fun onDestroy() {
        // The flag is false for non-home screens and for one that finished early, so neither
        // unregisters nor decrements.
        if (changeTabReceiverRegistered) {
            unregisterReceiver(changeTabReceiver)
            changeTabReceiverRegistered = false
            App.sHomeCount--
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        adDelegate.onStart(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        adDelegate.onWindowFocusChanged(hasFocus)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toggle needs configuration changes to keep its icon and state in line with the
        // drawer.
        drawerToggle?.onConfigurationChanged(newConfig)
        adDelegate.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val drawerLayout = binding.drawerLayoutArea.drawerLayout
        // Back closes an open drawer first; only with the drawer closed does it leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is also handed to FennoRiaPermissionsDispatcher with the request code and
        // grants, alongside the framework's handling.
        FennoRiaPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    // ---- tabs ----

    /**
     * Called after the pager moved from lastPosition to position.
     */
    fun onTabPageChanged(position: Int, lastPosition: Int) {
        // The old page is deactivated before the new one is activated; pages that are not
        // PagerFragments, or not yet created, are skipped.
        mFragmentPagerAdapter?.getFragment(lastPosition)?.let {
            (it as? PagerFragment)?.onDeactivatedOnViewPager()
        }
        (mFragmentPagerAdapter?.getFragment(position) as? PagerFragment)?.onActivatedOnViewPager()

        BottomToolbarPresenter(this).setupToolbarVisibility(viewModel.currentTabServiceType)

        // tabCount > position is checked first, so paneInfo is never asked for a position the deck
        // does not have.
        if (viewModel.tabCount > position && viewModel.paneInfo(position).type in REPLY_PANE_TYPES) {
            // 返信タブを開いたので新着マークを消す
            lifecycleScope.launch { emitReplyState() }
        }

        lifecycleScope.launch {
            // The title change animates only when moving from an earlier page; it does not on the
            // first selection (lastPosition -1) or after a recent tab jump.
            mySetTitleAfterDelay(lastPosition != -1 && !viewModel.isTabJumpedRecently)
        }
    }

    override fun onFennoRiaPageLoaded() {
        PerfLogManager.sInstance.addEvent("page loaded")
        adDelegate.onFennoRiaPageLoaded()
    }

    /**
     * Reads binding without a check; getCurrentFragmentAs tests binding before calling this.
     */
    override fun getCurrentFragmentIndex(): Int = binding.drawerLayoutArea.pager.currentItem

    override fun <T> getCurrentFragmentAs(clazz: Class<T>): T? {
        if (!::binding.isInitialized) {
            return null
        }
        return getFragmentAs(getCurrentFragmentIndex(), clazz)
    }

    override fun <T> getFragmentAs(position: Int, clazz: Class<T>): T? {
        val fragment = mFragmentPagerAdapter?.getFragment(position) ?: return null
        // Null when no adapter is set, when the page is not created, or when the page has another
        // type; isInstance before cast keeps cast from throwing.
        return if (clazz.isInstance(fragment)) clazz.cast(fragment) else null
    }

    override fun updateCurrentTabOnly() {
        // Reloading is done by sending the bottom toolbar's RELOAD function to the current page,
        // when that page handles toolbar buttons.
        getCurrentFragmentAs(BottomToolbarListener::class.java)
            ?.onClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
    }

    override fun updateAllTabs() {
        val adapter = mFragmentPagerAdapter ?: return
        // Every position of the adapter is tried; positions without a fragment, or with one that
        // is not a BottomToolbarListener, are skipped.
        for (i in 0 until adapter.count) {
            (adapter.getFragment(i) as? BottomToolbarListener)?.onClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
        }
    }

    override fun clearAllFragmentListCache() {
        val adapter = mFragmentPagerAdapter ?: return
        for (i in 0 until adapter.count) {
            (adapter.getFragment(i) as? LegacyTimelineFragmentInterface)?.reloadStatusList()
        }
    }

    override fun requestViewPagerFocus() {
        binding.drawerLayoutArea.pager.requestFocus()
    }

    override fun removeFavoriteDataFromFavoriteTab(statusId: Long) {
        // The id is sent on as its decimal string.
        viewModel.favoriteDataRemoved.call(statusId.toString())
    }

    override fun doCancelTask() {
        getCurrentFragmentAs(PagerFragment::class.java)?.doCancelTask()
    }

    // ---- toolbars and messages ----

    /**
     * The current tab's title, with its account under it when the tab is another account's.
     */
    fun mySetTitle() {
        if (!::binding.isInitialized) {
            return
        }
        // A current tab with no title (null) falls back to the app name with no subtitle.
        val tabTitle = viewModel.getTabTitle(viewModel.currentTab)
        if (tabTitle == null) {
            mySetTitleRaw(getString(R.string.app_name), null)
            return
        }
        mySetTitleRaw(tabTitle.title, tabTitle.accountName)
    }

    override fun mySetTitleRaw(title: String, subTitle: String?) {
        supportActionBar?.title = title
        supportActionBar?.subtitle = subTitle
        // copy keeps the toolbar state's other fields and updates only the title and the position.
        viewModel.appTitleToolbarUIState.value = viewModel.appTitleToolbarUIState.value.copy(
            title = title,
            currentTabPosition = viewModel.currentTab,
        )
    }

    override fun myUpdateToolbars() {
        mySetTitle()
        BottomToolbarPresenter(this).setupToolbarVisibility(viewModel.currentTabServiceType)
    }

    override fun showAppBarLayoutToolbar(show: Boolean) {
        binding.drawerLayoutArea.appBar.setExpanded(show)
    }

    override fun setReplyNewButtonVisibility(visibility: Int) {
        for (button in BottomToolbarConfig.buttons) {
            // Every configured button with the REPLY function gets the mark; buttons whose mark
            // view is missing from the layout give null and are skipped.
            if (button.function == BottomToolbarFunction.REPLY) {
                findViewById<View>(button.newButtonId)?.visibility = visibility
            }
        }
    }

    override fun showBottomToolbarIfAutoHideMode(show: Boolean) {
        // Outside auto-hide mode the bottom toolbar always stays as laid out.
        if (!TPConfig.autoHideBottomToolbar.value) {
            return
        }
        binding.drawerLayoutArea.bottomToolbarWrapper.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The new-message mark on the message buttons.
     */
    fun setMessageNewButtonVisibility(visibility: Int) {
        for (button in BottomToolbarConfig.buttons) {
            if (button.function == BottomToolbarFunction.MESSAGE) {
                findViewById<View>(button.newButtonId)?.visibility = visibility
            }
        }
    }

    override fun showSnackbarOrToast(accountIdWIN: AccountIdWIN, message: String) {
        // The default account id skips the lookup. An account that is not found, or is the main
        // account, shows the bare message; any other account adds a prefix, so "Sent" from a
        // sub-account with screenName "sub" becomes "@sub: Sent".
        val account = if (accountIdWIN.isDefaultAccountId) null else accountRepository.getAccountByAccountId(accountIdWIN)
        val text = if (account == null || accountIdWIN == accountProvider.mainAccountIdWIN) {
            message
        } else {
            "@${account.screenName}: $message"
        }
        showSnackbarOrToastWithDrawable(null, text)
    }

    override fun showSnackbarWithLauncherIcon(message: String) {
        showSnackbarOrToastWithDrawable(ContextCompat.getDrawable(this, flavorConstants.launcherDrawableRes), message)
    }

    /**
     * A snackbar while the screen is in front, else a toast.
     */
    override fun showSnackbarOrToastWithDrawable(drawable: Drawable?, message: String) {
        // A toast is used when the screen is in the background or has no layout; a snackbar needs
        // the coordinator view.
        if (!mIsForeground || !::binding.isInitialized) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            return
        }
        val snackbar = Snackbar.make(binding.drawerLayoutArea.coordinator, message, Snackbar.LENGTH_SHORT)
        if (drawable != null) {
            // The icon is 24 dp square. At density 2.0 that is 48 px, with 16 px padding (size /
            // 3) between the icon and the text.
            val size = (resources.displayMetrics.density * 24).toInt()
            drawable.setBounds(0, 0, size, size)
            snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.let {
                it.setCompoundDrawables(drawable, null, null, null)
                it.compoundDrawablePadding = size / 3
            }
        }
        snackbar.show()
    }

    // ---- ad area ----

    /**
     * The area the banner goes in: the top one when the bottom toolbar is transparent (a banner
     * under it would be covered), else the bottom one.
     */
    fun resolveTopOrBottomAdArea(): RelativeLayout {
        val area = binding.drawerLayoutArea
        // This is the same choice that fixForAdAreaPosition uses to decide which area to show.
        return if (BottomToolbarConfig.transparent) area.topAdArea else area.bottomAdArea
    }

    /**
     * Shows only the ad area in use, and none without ads.
     */
    fun fixForAdAreaPosition(enableAd: Boolean) {
        val area = binding.drawerLayoutArea
        val used = resolveTopOrBottomAdArea()
        // Both areas are compared to the chosen one by identity. With ads and a transparent
        // toolbar, the top area shows and the bottom is GONE; without ads, both are GONE.
        area.topAdArea.visibility = if (enableAd && used === area.topAdArea) View.VISIBLE else View.GONE
        area.bottomAdArea.visibility = if (enableAd && used === area.bottomAdArea) View.VISIBLE else View.GONE
    }

    // ---- browser ----

    override fun openExternalBrowser(url: String) {
        try {
            // A failure to start the intent, such as no app to view the URL, is logged and shown
            // as a toast, with the URL when the exception has no message.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            logger.ee(e)
            Toast.makeText(this, e.message ?: url, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the URL in a browser that offers custom tabs (the custom tabs session extra on a VIEW
     * intent), with the share and copy link menu items; false when no installed browser offers them.
     */
    override fun openBrowserWithChromeCustomTabs(url: String): Boolean {
        val serviceIntent = Intent(ACTION_CUSTOM_TABS_CONNECTION)
        @Suppress("DEPRECATION")
        val services = packageManager.queryIntentServices(serviceIntent, 0)
        if (services.isEmpty()) {
            logger.dd { "no custom tabs browser" }
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(services[0].serviceInfo.packageName)
            // A session extra, even a null one, marks the VIEW intent as a custom tab request
            // under the custom tabs protocol.
            putExtras(bundleOf(EXTRA_CUSTOM_TABS_SESSION to null))
            // Both menu items use request code 0, yet their intents name different receivers, so
            // they stay separate PendingIntents.
            putParcelableArrayListExtra(EXTRA_CUSTOM_TABS_MENU_ITEMS, arrayListOf(
                customTabsMenuItem(R.string.menu_share, IntentReceiverForShareFromChromeCustomTabs::class.java),
                customTabsMenuItem(R.string.copy_link, IntentReceiverForCopyLinkFromChromeCustomTabs::class.java),
            ))
        }
        // Any failure to start the browser is logged and reported as false, so the caller can fall
        // back.
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            logger.ee(e)
            false
        }
    }

    /**
     * A custom tab menu item: the browser sends its broadcast to the receiver with the page's URL
     * filled in as the intent's data (so the PendingIntent is mutable).
     */
    private fun customTabsMenuItem(titleId: Int, receiver: Class<out BroadcastReceiver>): Bundle = bundleOf(
        KEY_CUSTOM_TABS_MENU_ITEM_TITLE to getString(titleId),
        KEY_CUSTOM_TABS_PENDING_INTENT to
            PendingIntent.getBroadcast(this, 0, Intent(this, receiver), PendingIntent.FLAG_MUTABLE),
    )

    // ---- import of the free edition's settings (needs the storage permission) ----

    fun doImportConfigFromFreeEdition(exportFilePath: String) {
        // Runs once the storage permission is granted.
        ImportConfigFromFreeEditionUseCase(this).doImportConfigFromFreeEdition(exportFilePath)
    }

    fun showRationaleForExternalStorage(request: GrantableRequest) {
        // The request proceeds without showing any rationale.
        request.proceed()
    }

    fun showDeniedForExternalStorage() {
        Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show()
    }

    fun showNeverAskForExternalStorage() {
        Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The broadcast that asks the running home screen to change tabs (NOTIFICATION_TYPE).
         */
        const val ACTION_CHANGE_TAB = "com.fennoria.ACTION_CHANGE_TAB"

        /**
         * These strings are fixed by the custom tabs protocol that browsers read; their values
         * must stay exactly as written.
         */
        private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
        private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
        private const val EXTRA_CUSTOM_TABS_MENU_ITEMS = "android.support.customtabs.extra.MENU_ITEMS"
        private const val KEY_CUSTOM_TABS_MENU_ITEM_TITLE = "android.support.customtabs.customaction.MENU_ITEM_TITLE"
        private const val KEY_CUSTOM_TABS_PENDING_INTENT = "android.support.customtabs.customaction.PENDING_INTENT"

        /**
         * These are the reply tab types of each service; opening any of them clears the new-reply
         * mark in onTabPageChanged.
         */
        private val REPLY_PANE_TYPES = setOf(PaneType.TW_REPLY, PaneType.MST_REPLY, PaneType.MKY_REPLY, PaneType.TAI_REPLY)
    }
}
