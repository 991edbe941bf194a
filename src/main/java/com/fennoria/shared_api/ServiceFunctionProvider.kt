package com.fennoria.shared_api

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.fennoria.db_api.TabRecordToSave
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TwitterAPIType
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger

/**
 * Service-specific functions (Twitter, Mastodon, Misskey, Bluesky...) that the lower modules call
 * without depending on the service modules.
 */
interface ServiceFunctionProvider {

    fun convertExceptionToMessage(context: Context, e: Throwable): ExceptionToMessageConverter.Result?

    /**
     * The tab_record row for listData, or null for rows that are not stored.
     */
    fun convertListDataToRecordData(listData: ListData, tabid: TabId, id: Long): TabRecordToSave?

    fun convertMisskeyIdToLongId(didOrMisskeyId: String): Long

    fun getAccountServiceLogoUrl(account: TPAccount): String?

    fun getHomeAvailablePanes(serviceType: ServiceType): List<PaneInfo>

    fun getListDataMuteChecker(logger: MyLogger, tabServiceType: ServiceType, tabAccountIdWIN: AccountIdWIN): ListDataMuteChecker

    /**
     * The media and video entities of a row, or null for rows without media.
     */
    fun getRenderEntities(data: ListData): Pair<List<RenderMediaEntity>, List<RenderVideoEntity?>>?

    fun getServiceAccountLoader(serviceType: ServiceType): ServiceAccountLoader?

    fun getServiceLastRequestDelegate(serviceType: ServiceType): LastRequestDelegate?

    fun getTwitterApiType(apiMethodName: String): TwitterAPIType?

    /**
     * Returns true when the URL was handled (opened in the app).
     */
    fun handleUrl(activity: Activity, url: String, text: String): Boolean

    fun isSearchEditionOrUserTimelineRestricted(): Boolean

    suspend fun loadRelationOfAccount(account: TPAccount, win: ScreenNameWIN, item: MultiAccountRelationItem, context: Context)

    fun openMediaOfListData(activity: ComponentActivity, fragment: Fragment?, data: ListData, index: Int)

    fun removeRelationshipCacheFile(account: TPAccount, userFullAcct: String, userIdOnInstance: String, logger: MyLogger)

    fun setPreferHttp2(preferHttp2: Boolean): Boolean

    fun setStatusCacheMaxSize(maxSize: Int)

    fun showAvailablePaneSelectMenuForAccount(activity: Activity, paneType: PaneType, accountIdWIN: AccountIdWIN, onSelected: (PaneInfo) -> Unit)

    fun showLoginToTwitterMenu(activity: Activity, screenName: String?)

    fun showTaittsuuInitialリプライ可能種類SettingsDialogPresenter(fragment: Fragment)

    fun showTaittsuuInitialリプライ可能範囲SettingsDialog(fragment: Fragment)
}
