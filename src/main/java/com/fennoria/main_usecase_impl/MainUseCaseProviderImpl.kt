/*
 * Gives the main screen its use cases and dialogs, mostly by building a presenter or use case for
 * each call and handing it the activity, context or fragment it was given. Methods that cast that
 * host to FennoRiaInterface or FragmentActivity throw ClassCastException for any other host. The
 * account provider and the tab and user-info stores are injected lazily through Koin, the two
 * stores with this class's logger as their parameter. Coroutine work runs either in the caller's
 * scope or in the activity's lifecycleScope, and the storage work moves to Dispatchers.IO. The
 * auto cache delete runs three steps in order: it deletes cache files, prunes tab records against
 * the main account's deck, and then saves when it ran.
 */
package com.fennoria.main_usecase_impl

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.AppCache
import com.fennoria.core.DeckFactory
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_compose.account_relationship_dialog.MultiAccountRelationManagerDialogFragment
import com.fennoria.core_compose.create_clip_dialog.CreateClipDialogFragment
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoCacheDelete
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.domain.UserWrap
import com.fennoria.main_usecase_api.AddHomeTabUseCase
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.main_usecase_api.MoveTabPresenter
import com.fennoria.main_usecase_impl.usecase.AutoLoadMastodonAnnouncementsUseCase
import com.fennoria.main_usecase_impl.usecase.RefreshAccessTokenPresenter
import com.fennoria.main_usecase_impl.usecase.ShowAccountListDelegate
import com.fennoria.main_usecase_impl.usecase.ShowChangeTabColorDialogPresenter
import com.fennoria.main_usecase_impl.usecase.ShowChangeTabNameDialogPresenter
import com.fennoria.main_usecase_impl.usecase.ShowColorLabelSettingUseCase
import com.fennoria.main_usecase_impl.usecase.ShowUrlSubMenuPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_api.FennoRiaEdition
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * The main screen's use cases and dialogs for the pages and the other screens. Most of them need
 * the main screen: activity (or the context given) is then the FennoRiaInterface it runs in.
 */
class MainUseCaseProviderImpl : MainUseCaseProvider, KoinComponent {

    /**
     * The tag of this logger also reaches both data stores below through parametersOf.
     */
    private val logger = MyLogger("[MainUseCaseProvider] ")

    private val accountProvider: AccountProvider by inject()
    /**
     * The store is resolved by Koin on first use, not at construction, and gets this class's
     * logger as its parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }

    override fun moveTabPresenter(activity: ComponentActivity): MoveTabPresenter {
        // The cast throws ClassCastException when the activity is not a FennoRiaInterface, as do
        // the other casts here.
        return MoveTabPresenterImpl(activity as FennoRiaInterface)
    }

    override fun getAddHomeTabUseCase(activity: ComponentActivity): AddHomeTabUseCase {
        return AddHomeTabUseCaseImpl(activity as FennoRiaInterface)
    }

    override fun showAccountSelectDialog(
        activity: ComponentActivity,
        initialAccountIdWIN: AccountIdWIN,
        serviceType: ServiceType,
        title: String?,
        onSelected: (TPAccount) -> Unit
    ) {
        // The single service type becomes a one-item limit list, and the call passes no other
        // accounts, message or dismiss callback to the full overload.
        showAccountSelectDialog(activity, initialAccountIdWIN, listOf(serviceType), null, title, null, null, onSelected)
    }

    /**
     * The message, when given, is shown as the dialog's title when there is no title.
     */
    override fun showAccountSelectDialog(
        activity: ComponentActivity,
        initialAccountIdWIN: AccountIdWIN,
        limitToServiceTypeList: List<ServiceType>,
        otherAccounts: List<TPAccount>?,
        title: String?,
        message: String?,
        onDismiss: (() -> Unit)?,
        onSelected: (TPAccount) -> Unit
    ) {
        // The suspend call runs in the activity's lifecycleScope, so it is cancelled if the
        // activity is destroyed before the dialog appears.
        activity.lifecycleScope.launch {
            ShowAccountListDelegate().showAsync(
                otherAccounts,
                activity,
                title ?: message,
                initialAccountIdWIN,
                limitToServiceTypeList,
                onSelected,
                onDismiss,
            )
        }
    }

    override fun showUrlSubMenu(activity: ComponentActivity, url: String, onDismiss: (() -> Unit)?) {
        ShowUrlSubMenuPresenter(activity as FennoRiaInterface).show(url, onDismiss)
    }

    override fun showColorLabelSettingDialog(activity: Activity, instanceName: InstanceName, user: UserWrap?) {
        ShowColorLabelSettingUseCase(activity as FennoRiaInterface, instanceName, user).showColorLabelSetting()
    }

    override fun showImportDesignConfirmDialog(activity: ComponentActivity, url: String) {
        ImportDesignUseCase(activity).showImportDesignConfirm(url)
    }

    override fun startDeleteOldUserInfo(scope: CoroutineScope, minLimit: Int) {
        // The work runs in the caller's scope on the IO dispatcher, so cancelling that scope can
        // stop it. The log reports the time elapsed since start.
        scope.launch(Dispatchers.IO) {
            val start = System.currentTimeMillis()
            userInfoDataStore.deleteOldUserInfo(minLimit.toLong())
            logger.ddWithElapsedTime("[UserInfo]: deleted old user infos, kept $minLimit, elapsed[{elapsed}ms]", start)
        }
    }

    /**
     * The follow/follower ids of the main Twitter account; loaded once unless forceReload.
     */
    override fun autoLoadFollowFollowerIdsAsync(activity: ComponentActivity, forceReload: Boolean) {
        val accountId = accountProvider.mainAccountId
        // Nothing is launched for the default account id or for a main account that is not
        // Twitter, so no repository is touched then.
        if (accountId.isDefaultAccountId || accountProvider.mainAccountServiceType != ServiceType.Twitter) {
            logger.dd { "Twitter の未認証なので実行しない" }
            return
        }
        activity.lifecycleScope.launch {
            // The repository is looked up per account id, and forceReload is passed through
            // unchanged.
            val loaded = AppCache.getTwFollowFollowerIdsRepository(accountId).loadAsync(forceReload)
            logger.dd { "follow/follower ids: loaded[$loaded]" }
        }
    }

    override fun showUserSelectDialog(fragment: Fragment, scope: CoroutineScope, onSelected: (ScreenName) -> Unit) {
        // requireContext throws IllegalStateException when the fragment is not attached.
        ShowTwUserSelectDialogPresenter().show(fragment.requireContext(), scope, onSelected)
    }

    override fun showTwitLongerUrlDialog(
        context: Context,
        scope: CoroutineScope,
        url: String,
        onOpenBrowser: () -> Unit,
        onCancel: () -> Unit
    ) {
        ShowTwitLongerUrlDialogTask(context, url, onOpenBrowser, onCancel).parallelExecute()
    }

    override fun showFediverseUserSelectDialog(
        activity: ComponentActivity,
        scope: CoroutineScope,
        accountIdWIN: AccountIdWIN,
        onSelected: (String, TPUserInfo?) -> Unit
    ) {
        // The activity must also be a FragmentActivity, or the cast throws.
        ShowFediverseUserSelectDialogPresenter().show(activity as FragmentActivity, scope, accountIdWIN, onSelected)
    }

    /**
     * Asks for a list's name or a tab's own name, starting from the name it shows now. An empty
     * name keeps the dialog open.
     */
    override fun showChangeTabNameDialog(activity: ComponentActivity, paneInfo: PaneInfo, onChanged: (String) -> Unit) {
        // List tabs start from their list name and every other tab starts from its custom name;
        // when that name is null, the default page title is used. For example, a MST_LIST pane
        // with no listName opens with its default title.
        val currentName = when (paneInfo.type) {
            PaneType.TW_LIST, PaneType.MST_LIST, PaneType.MKY_LIST, PaneType.BS_LIST -> paneInfo.param.listName
            else -> paneInfo.param.customTabName
        } ?: paneInfo.getDefaultPageTitle(activity)
        ShowChangeTabNameDialogPresenter.show(activity, R.string.menu_change_name, currentName, false, onChanged)
    }

    override fun showChangeTabColorDialog(activity: ComponentActivity, paneInfo: PaneInfo, onChanged: () -> Unit) {
        ShowChangeTabColorDialogPresenter(activity).show(paneInfo, onChanged)
    }

    override fun showChangeSearchKeywordDialog(activity: ComponentActivity, paneInfo: PaneInfo, onChanged: (String) -> Unit) {
        // A pane with no search name opens the dialog with an empty keyword.
        ShowChangeTabNameDialogPresenter.show(activity, R.string.menu_change_keyword, paneInfo.param.searchName ?: "", false, onChanged)
    }

    override fun showChangeAccountColorDialog(activity: ComponentActivity, account: TPAccount, onChanged: () -> Unit) {
        ShowChangeAccountColorDialogPresenter(activity).show(account, onChanged)
    }

    override fun showChangeAccountAliasDialog(activity: ComponentActivity, account: TPAccount, onChanged: () -> Unit) {
        ShowChangeAccountAliasDialogPresenter(activity).show(account, onChanged)
    }

    override fun refreshAccessToken(context: Context, account: TPAccount) {
        // Here the context, not an activity, must be a FennoRiaInterface.
        RefreshAccessTokenPresenter(context as FennoRiaInterface).refreshAccessToken(account)
    }

    override fun updateFennoRia2Flag() {
        FennoRia2Detector.updateFennoRia2Flag()
    }

    /**
     * Deletes the cache files older than AUTO_CACHE_DELETE_TIME and the stored records of old
     * user, like, search and quote tabs that the main account's deck no longer has, then notes
     * when it ran. "AutoCacheDeleteTask" is in Stats.sRunningTaskSet meanwhile.
     */
    override suspend fun startAutoCacheDeleteAsync(activity: ComponentActivity) {
        // The IO work below holds only the application context, not the activity.
        val context = activity.applicationContext
        withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            logger.dd { "start" }
            // The mark is added before try, so the finally block clears it whether the deletion
            // finishes, throws or is cancelled.
            Stats.sRunningTaskSet.add("AutoCacheDeleteTask")
            try {
                // 削除の実行
                val cacheFileDeleteDelegate =
                    getCacheFileDeleteDelegate(context, AutoCacheDelete.AUTO_CACHE_DELETE_TIME, true)
                // The delegate takes the current time, AUTO_CACHE_DELETE_TIME as its interval and
                // per-file delay on, and runs the image cache, app cache and internal cache
                // deletions in that order.
                cacheFileDeleteDelegate.deleteInternalStorageAppImageCacheFiles()
                cacheFileDeleteDelegate.deleteInternalStorageAppCacheFiles()
                cacheFileDeleteDelegate.deleteInternalCacheFiles()

                // 未使用の古いタブデータを削除
                val mainAccountIdWIN = accountProvider.mainAccountIdWIN
                val deck = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, accountProvider.mainAccountServiceType)
                // deckToTabIdMap gives pane to tab id, and this inverts it to tab id to default
                // title, so a pane stored as tab 5 becomes 5 to its title. If two panes share a
                // tab id, associate keeps the last one.
                val tabIdToTitleMap = tabDataStore.deckToTabIdMap(mainAccountIdWIN, deck)
                    .entries.associate { (paneInfo, tabId) -> tabId to paneInfo.getDefaultPageTitle(context) }
                // An exception here or in any earlier step skips saving the run time, and it
                // propagates out after the finally block.
                tabDataStore.deleteUnusedOldTabRecords(tabIdToTitleMap)

                // 削除処理実行時刻を保存
                AutoCacheDelete.saveLastAutoCacheDeleteTime(PrefUtil.getSharedPreferences())
                logger.iiWithElapsedTime("[{elapsed}ms] auto delete: done", startTime)
            } finally {
                Stats.sRunningTaskSet.remove("AutoCacheDeleteTask")
            }
        }
    }

    override fun showRTimelineLimitExceededDialog(context: Context) {
        ShowRTimelineLimitExceededDialogPresenter(context).showLimitExceededDialog()
    }

    override fun showPeriodicUpdateWorkerViewerDialog(fragment: Fragment) {
        ShowPeriodicUpdateWorkerViewerDialogPresenter(fragment).show()
    }

    override fun showCreateClipDialog(fragment: Fragment, accountIdWIN: AccountIdWIN, onCreated: (String?) -> Unit) {
        CreateClipDialogFragment.show(fragment, accountIdWIN, null, onCreated)
    }

    override fun showAccountRelationManagerDialog(
        fragment: Fragment,
        screenNameWIN: ScreenNameWIN,
        accountIdWIN: AccountIdWIN,
        serviceType: ServiceType
    ) {
        MultiAccountRelationManagerDialogFragment.show(fragment, screenNameWIN, accountIdWIN, serviceType)
    }

    override fun reloadMastodonAnnouncementsUseCase(activity: ComponentActivity) {
        // The work runs in the interface's own lifecycleScope, and loadAsync gets true so the
        // announcements are loaded again.
        val tp = activity as FennoRiaInterface
        tp.lifecycleScope.launch {
            AutoLoadMastodonAnnouncementsUseCase(tp).loadAsync(true)
        }
    }

    override fun getCacheFileDeleteDelegate(context: Context, deleteIntervalTime: Long, delayPerFile: Boolean): CacheFileDeleteDelegate {
        // The current time is read once here, so each delegate carries the moment it was created
        // along with the interval.
        return CacheFileDeleteDelegate(context, System.currentTimeMillis(), deleteIntervalTime, delayPerFile)
    }

    /**
     * How many accounts the edition may hold: 3 without a subscription, 10 with one (or bought).
     */
    override fun getAccountCountMax(edition: FennoRiaEdition): Int {
        // The when has no else branch, so a new FennoRiaEdition value stops compilation until it
        // is placed in one group. For example, Light gives 3 and Kindle gives 10.
        return when (edition) {
            FennoRiaEdition.FreeNoSubscription,
            FennoRiaEdition.PremiumNoSubscription,
            FennoRiaEdition.ResearchNoSubscription,
            FennoRiaEdition.ZonePaneNoSubscription,
            FennoRiaEdition.KindleLimited,
            FennoRiaEdition.Light,
            FennoRiaEdition.TaiPane,
                -> ACCOUNT_COUNT_MAX_NO_SUBSCRIPTION

            FennoRiaEdition.FreeWithSubscription,
            FennoRiaEdition.PremiumWithSubscription,
            FennoRiaEdition.ResearchWithSubscription,
            FennoRiaEdition.ZonePaneWithSubscription,
            FennoRiaEdition.Kindle,
                -> ACCOUNT_COUNT_MAX_WITH_SUBSCRIPTION
        }
    }

    companion object {
        /**
         * These public constants are the only two results getAccountCountMax can return.
         */
        const val ACCOUNT_COUNT_MAX_NO_SUBSCRIPTION = 3
        const val ACCOUNT_COUNT_MAX_WITH_SUBSCRIPTION = 10
    }
}
