package com.fennoria.core

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.shared_core.EventBus
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.ResponseList
import twitter4j.Status

/**
 * The main activity as the rest of the app reaches it: its services (injected by
 * FennoRiaInterface_MembersInjector, or else taken from Koin when the activity is created), its
 * view model, and what the tabs ask of the screen (titles, toolbars, snackbars, the pager's
 * fragments, the browser). The main activity implements the screen part.
 */
abstract class FennoRiaInterface : AppCompatActivity(), KoinComponent {

    val logger = MyLogger("[FennoRia] ")

    lateinit var activityProvider: ActivityProvider
    lateinit var fragmentProvider: FragmentProvider
    lateinit var accountProvider: AccountProvider
    lateinit var accountRepository: AccountRepository
    lateinit var databaseRepository: DatabaseRepository
    lateinit var tabRepository: TabRepository
    lateinit var rawDataRepository: RawDataRepository
    lateinit var userInfoRepository: UserInfoRepository
    lateinit var iconProvider: IconProvider
    lateinit var mainUseCaseProvider: MainUseCaseProvider

    val viewModel: MainActivityViewModelImpl by viewModels()

    val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    val eventBus: EventBus by inject()

    val billingDelegate: BillingDelegate by inject()

    private val editionDetector: EditionDetector by inject()

    /**
     * The edition with the state of the monthly subscription.
     */
    val fennoRiaEdition: FennoRiaEdition
        get() {
            val name = editionDetector.getFennoRiaEdition(billingDelegate.subscribedMonthlyPack)
            return FennoRiaEdition.entries.firstOrNull { it.name == name } ?: FennoRiaEdition.FreeNoSubscription
        }

    /**
     * True between onResume and onPause.
     */
    var mIsForeground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        injectFromKoinIfNotInjected()
        super.onCreate(savedInstanceState)
        viewModel.intentData = TPIntentData.fromIntent(intent)
    }

    /**
     * Fills the services that no injector has set.
     */
    private fun injectFromKoinIfNotInjected() {
        if (!::activityProvider.isInitialized) activityProvider = get<ActivityProvider>()
        if (!::fragmentProvider.isInitialized) fragmentProvider = get<FragmentProvider>()
        if (!::accountProvider.isInitialized) accountProvider = get<AccountProvider>()
        if (!::accountRepository.isInitialized) accountRepository = get<AccountRepository>()
        if (!::databaseRepository.isInitialized) databaseRepository = get<DatabaseRepository> { parametersOf(logger) }
        if (!::tabRepository.isInitialized) tabRepository = get<TabRepository>()
        if (!::rawDataRepository.isInitialized) rawDataRepository = get<RawDataRepository> { parametersOf(logger) }
        if (!::userInfoRepository.isInitialized) userInfoRepository = get<UserInfoRepository>()
        if (!::iconProvider.isInitialized) iconProvider = get<IconProvider>()
        if (!::mainUseCaseProvider.isInitialized) mainUseCaseProvider = get<MainUseCaseProvider>()
    }

    override fun onResume() {
        super.onResume()
        mIsForeground = true
    }

    override fun onPause() {
        mIsForeground = false
        super.onPause()
    }

    // ---- launchers ----

    /**
     * Starts a timeline screen (a user's, a list's...) and takes its result back to the tabs.
     */
    abstract val timelineLauncher: ActivityResultLauncher<Intent>

    /**
     * Starts the compose screen for a reply.
     */
    abstract val replyActivityLauncher: ActivityResultLauncher<Intent>

    // ---- tabs ----

    abstract fun onFennoRiaPageLoaded()

    abstract fun getCurrentFragmentIndex(): Int

    abstract fun <T> getCurrentFragmentAs(clazz: Class<T>): T?

    abstract fun <T> getFragmentAs(position: Int, clazz: Class<T>): T?

    abstract fun updateCurrentTabOnly()

    abstract fun updateAllTabs()

    abstract fun clearAllFragmentListCache()

    abstract fun requestViewPagerFocus()

    abstract fun removeFavoriteDataFromFavoriteTab(statusId: Long)

    abstract fun doCancelTask()

    fun isFastTabChanging(): Boolean = viewModel.isFastTabChanging

    fun getCurrentPaneAccountId(): AccountId = viewModel.currentTabAccountIdOrDefault

    fun addPagesForRetweetedUsers(result: ResponseList<Status>) {
        viewModel.addPagesForRetweetedUsers(result)
    }

    fun setDMTopDataId(dmId: Long) {
        viewModel.setDMTopDataId(dmId, this)
    }

    // ---- toolbars and messages ----

    abstract fun mySetTitleRaw(title: String, subTitle: String?)

    abstract fun myUpdateToolbars()

    abstract fun showAppBarLayoutToolbar(show: Boolean)

    abstract fun setReplyNewButtonVisibility(visibility: Int)

    /**
     * Shows or hides the bottom toolbar while the timeline scrolls, only when it hides by itself
     * (TPConfig.autoHideBottomToolbar).
     */
    abstract fun showBottomToolbarIfAutoHideMode(show: Boolean)

    abstract fun showSnackbarOrToast(accountIdWIN: AccountIdWIN, message: String)

    abstract fun showSnackbarWithLauncherIcon(message: String)

    abstract fun showSnackbarOrToastWithDrawable(drawable: Drawable?, message: String)

    // ---- browser ----

    abstract fun openExternalBrowser(url: String)

    /**
     * False when no custom tabs browser can show the URL.
     */
    abstract fun openBrowserWithChromeCustomTabs(url: String): Boolean
}
