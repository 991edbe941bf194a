package com.fennoria.main_usecase_api

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.FennoRiaEdition
import kotlinx.coroutines.CoroutineScope

/**
 * Use cases and dialogs of the main screen that the pages call without depending on the main
 * module. activity is the main screen the page is shown in.
 */
interface MainUseCaseProvider {
    fun moveTabPresenter(activity: ComponentActivity): MoveTabPresenter

    fun getAddHomeTabUseCase(activity: ComponentActivity): AddHomeTabUseCase

    /**
     * Lets the user pick one of the accounts of serviceType; the pick is passed to onSelected.
     */
    fun showAccountSelectDialog(
        activity: ComponentActivity,
        initialAccountIdWIN: AccountIdWIN,
        serviceType: ServiceType,
        title: String? = null,
        onSelected: (TPAccount) -> Unit
    )

    /**
     * Lets the user pick one of the accounts of the given services. otherAccounts, when given,
     * limits the choice to them. onDismiss runs when the dialog closes, picked or not.
     */
    fun showAccountSelectDialog(
        activity: ComponentActivity,
        initialAccountIdWIN: AccountIdWIN,
        limitToServiceTypeList: List<ServiceType>,
        otherAccounts: List<TPAccount>? = null,
        title: String? = null,
        message: String? = null,
        onDismiss: (() -> Unit)? = null,
        onSelected: (TPAccount) -> Unit
    )

    /**
     * Shows the menu of actions for a URL; onDismiss runs when an action was chosen.
     */
    fun showUrlSubMenu(activity: ComponentActivity, url: String, onDismiss: (() -> Unit)? = null)

    fun showColorLabelSettingDialog(activity: Activity, instanceName: InstanceName, user: UserWrap?)

    fun showImportDesignConfirmDialog(activity: ComponentActivity, url: String)

    /**
     * Deletes cached user infos in the background, keeping at least minLimit of them.
     */
    fun startDeleteOldUserInfo(scope: CoroutineScope, minLimit: Int)

    fun autoLoadFollowFollowerIdsAsync(activity: ComponentActivity, forceReload: Boolean)

    fun showUserSelectDialog(fragment: Fragment, scope: CoroutineScope, onSelected: (ScreenName) -> Unit)

    /**
     * Asks whether a TwitLonger URL is opened in the browser.
     */
    fun showTwitLongerUrlDialog(
        context: Context,
        scope: CoroutineScope,
        url: String,
        onOpenBrowser: () -> Unit,
        onCancel: () -> Unit
    )

    /**
     * onSelected gets the typed or picked acct and, when the user is known, its stored info.
     */
    fun showFediverseUserSelectDialog(
        activity: ComponentActivity,
        scope: CoroutineScope,
        accountIdWIN: AccountIdWIN,
        onSelected: (String, TPUserInfo?) -> Unit
    )

    fun showChangeTabNameDialog(activity: ComponentActivity, paneInfo: PaneInfo, onChanged: (String) -> Unit)
    fun showChangeTabColorDialog(activity: ComponentActivity, paneInfo: PaneInfo, onChanged: () -> Unit)
    fun showChangeSearchKeywordDialog(activity: ComponentActivity, paneInfo: PaneInfo, onChanged: (String) -> Unit)
    fun showChangeAccountColorDialog(activity: ComponentActivity, account: TPAccount, onChanged: () -> Unit)
    fun showChangeAccountAliasDialog(activity: ComponentActivity, account: TPAccount, onChanged: () -> Unit)

    fun refreshAccessToken(context: Context, account: TPAccount)

    fun updateFennoRia2Flag()

    suspend fun startAutoCacheDeleteAsync(activity: ComponentActivity)

    fun showRTimelineLimitExceededDialog(context: Context)

    fun showPeriodicUpdateWorkerViewerDialog(fragment: Fragment)

    /**
     * onCreated gets the id of the new clip, or null when cancelled.
     */
    fun showCreateClipDialog(fragment: Fragment, accountIdWIN: AccountIdWIN, onCreated: (String?) -> Unit)

    fun showAccountRelationManagerDialog(
        fragment: Fragment,
        screenNameWIN: ScreenNameWIN,
        accountIdWIN: AccountIdWIN,
        serviceType: ServiceType
    )

    fun reloadMastodonAnnouncementsUseCase(activity: ComponentActivity)

    /**
     * A delegate that deletes cache files older than deleteIntervalTime seconds.
     */
    fun getCacheFileDeleteDelegate(context: Context, deleteIntervalTime: Long, delayPerFile: Boolean): CacheFileDeleteDelegate

    fun getAccountCountMax(edition: FennoRiaEdition): Int
}
