/*
 * Implements ServiceFunctionProvider by routing each request to the Twitter, Mastodon, Misskey or
 * Bluesky helpers. It picks the helper by a ServiceType value, by the ListData type tag, or by
 * trying converters one after another until one returns non-null. Most methods build a fresh
 * helper per call and hand it the shared logger. Only two members are held: the Bluesky pane
 * presenter, created lazily, and the MediaUrlPresenter, resolved by Koin on first access and
 * shared by the media wrappers. Taittsuu cases return null, an empty list or a dummy checker, or
 * do nothing.
 */
package com.fennoria.di

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.AddBlueskyPanePresenter
import com.fennoria.core_bsky.BlueskyListDataToRecordDataConverter
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.repository.BlueskyAccountLoader
import com.fennoria.core_bsky.util.BlueskyListDataMuteChecker
import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.listdata.FediverseListDataToRecordDataConverter
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.core_fediverse.repository.MkyRelationshipRepository
import com.fennoria.shared_core.repository.MstRelationshipRepository
import com.fennoria.core_fediverse.util.FediverseListDataMuteChecker
import com.fennoria.core_fediverse.util.MastodonAccountLoader
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.MisskeyAccountLoader
import com.fennoria.core_tw.LastTwitterRequestDelegate
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.core_tw.listdata.TwitterListDataToRecordDataConverter
import com.fennoria.core_tw.util.RemoteConfigRestrictionUtil
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.TwitterAccountLoader
import com.fennoria.core_tw.util.TwitterExceptionToMessageConverter
import com.fennoria.db_api.TabRecordToSave
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TwitterAPIType
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TabId
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.login_tw.TwitterLoginMenuProvider
import com.fennoria.mediaurldispatcher_impl.MediaUrlDispatcherImpl
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.MediaUrlPresenterMastodonWrapper
import com.fennoria.pf_fediverse.MediaUrlPresenterMisskeyWrapper
import com.fennoria.pf_tw.MediaUrlPresenterTwitterWrapper
import com.fennoria.pf_tw.TwFragmentUtil
import com.fennoria.shared_api.DummyListDataMuteChecker
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_api.ListDataMuteChecker
import com.fennoria.shared_api.MultiAccountRelationItem
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_api.ServiceAccountLoader
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.orMainAccountId
import jp.quasatro.util.MyLogger
import mastodon4j.api.exception.MastodonException
import twitter4j.TwitterException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * ServiceFunctionProvider - 機能提供
 */
internal class ServiceFunctionProviderFullImpl(
    private val logger: MyLogger
) : ServiceFunctionProvider, KoinComponent {

    /**
     * Created on first use only; it is read only by the Bluesky branch of
     * showAvailablePaneSelectMenuForAccount, so it is not built unless a Bluesky pane menu is
     * requested.
     */
    private val addBlueskyPanePresenter: AddBlueskyPanePresenter by lazy { AddBlueskyPanePresenter(logger) }

    /**
     * Resolved through Koin on first access, with the logger passed to the factory as a parameter;
     * the same instance is wrapped by each Twitter, Mastodon and Misskey media wrapper in this
     * class.
     */
    private val mediaUrlPresenter: MediaUrlPresenter by inject { parametersOf(logger) }

    /**
     * Tries the converters in a fixed order and returns the first non-null result, or null when
     * none of them recognises the throwable. Order matters where more than one could match:
     * Bluesky comes before Misskey, Mastodon and Twitter, and the generic REST converter is
     * consulted last.
     */
    override fun convertExceptionToMessage(context: Context, e: Throwable): ExceptionToMessageConverter.Result? {
        // A MastodonException is passed to MstUtil.ee as a side step; the conversion chain below
        // still runs for it.
        if (e is MastodonException) {
            MstUtil.ee(e)
        }

        Bsky4JUtil.convertBlueskyExceptionToMessage(context, e)?.let {
            return it
        }

        Misskey4jUtil.convertMisskeyExceptionToMessage(context, e)?.let {
            return it
        }

        Mastodon4jUtil.convertMastodonExceptionToMessage(context, e)?.let {
            return it
        }

        (e as? TwitterException)?.let { TwitterExceptionToMessageConverter().convert(context, it) }?.let {
            return it
        }

        CoroutineUtil.convertRestExceptionToMessage(context, e)?.let {
            return it
        }

        return null
    }

    /**
     * Elvis chain where the first non-null converter result wins: Fediverse first, then Bluesky,
     * then Twitter; null means none of the three recognised the list data.
     */
    override fun convertListDataToRecordData(listData: ListData, tabid: TabId, id: Long): TabRecordToSave? {
        return FediverseListDataToRecordDataConverter.convert(listData, tabid, id)
            ?: BlueskyListDataToRecordDataConverter.convert(listData, tabid, id)
            ?: TwitterListDataToRecordDataConverter.convert(listData, tabid, id)
    }

    override fun convertMisskeyIdToLongId(didOrMisskeyId: String): Long {
        return MisskeyIdConverter(logger).misskeyIdToLongId(didOrMisskeyId)
    }

    // No file of these sources holds the service logo lookup: the account list shows no logo.
    override fun getAccountServiceLogoUrl(account: TPAccount): String? {
        return null
    }

    /**
     * Only Mastodon offers home panes here, each wrapped in PaneInfoImpl; every other service gets
     * an empty list. This when, like the others on ServiceType in this class, has no else branch,
     * so a new ServiceType value will not compile until a branch is added.
     */
    override fun getHomeAvailablePanes(serviceType: ServiceType): List<PaneInfo> {
        return when (serviceType) {
            ServiceType.Mastodon -> Mastodon4jUtil.getHomeAvailablePanes(logger).map {
                PaneInfoImpl(it)
            }
            ServiceType.Misskey,
            ServiceType.Bluesky,
            ServiceType.Twitter,
            ServiceType.Taittsuu,
            -> emptyList()
        }
    }

    override fun getListDataMuteChecker(
        logger: MyLogger,
        tabServiceType: ServiceType,
        tabAccountIdWIN: AccountIdWIN
    ): ListDataMuteChecker {
        // Twitter and Taittsuu get the dummy checker; Mastodon and Misskey share the Fediverse
        // checker, and Bluesky has its own, each built for the tab's account.
        return when (tabServiceType) {
            ServiceType.Twitter -> DummyListDataMuteChecker()
            ServiceType.Mastodon,
            ServiceType.Misskey,
            -> FediverseListDataMuteChecker(logger, tabAccountIdWIN)
            ServiceType.Taittsuu -> DummyListDataMuteChecker()
            ServiceType.Bluesky -> BlueskyListDataMuteChecker(logger, tabAccountIdWIN)
        }
    }

    /**
     * Returns media entities paired with index-aligned video entries. It returns null when the
     * data is neither a Twitter type, Misskey note data nor Mastodon status data, or when the note
     * or status is absent.
     */
    override fun getRenderEntities(data: ListData): Pair<List<RenderMediaEntity>, List<RenderVideoEntity?>>? {
        when (data.type) {
            // The three Twitter types are matched by the type tag before the class checks below;
            // every other type falls through to them.
            ListData.Type.TW_STATUS, ListData.Type.TW_USER, ListData.Type.TW_RT_USER -> {
                val entities = TwFragmentUtil.getEntitySupportFromListData(data)!!
                return MediaUrlPresenterTwitterWrapper(mediaUrlPresenter).convertToRenderEntities(entities)
            }
            else -> {}
        }
        if (data is MkyNoteListData) {
            val note = data.note ?: return null
            val mediaEntities = MediaUrlDispatcherImpl(logger).getRenderMediaEntitiesFromMkyNote(note)
            // 動画なし(メディア数分の null)
            val videoEntities: List<RenderVideoEntity?> = arrayOfNulls<RenderVideoEntity>(mediaEntities.size).toList()
            return Pair(mediaEntities, videoEntities)
        }
        // Mastodon status data is handled like Misskey notes: the dispatcher builds the media
        // list, and the video list is null-filled to the same size.
        if (data is MstStatusListData) {
            val status = data.status ?: return null
            val mediaEntities = MediaUrlDispatcherImpl(logger).getRenderMediaEntitiesFromMstStatus(status)
            // 動画なし(メディア数分の null)
            val videoEntities: List<RenderVideoEntity?> = arrayOfNulls<RenderVideoEntity>(mediaEntities.size).toList()
            return Pair(mediaEntities, videoEntities)
        }
        return null
    }

    /**
     * Builds one loader per call, bound to the logger; Taittsuu has no loader and yields null.
     */
    override fun getServiceAccountLoader(serviceType: ServiceType): ServiceAccountLoader? {
        return when (serviceType) {
            ServiceType.Twitter -> TwitterAccountLoader(logger)
            ServiceType.Mastodon -> MastodonAccountLoader(logger)
            ServiceType.Misskey -> MisskeyAccountLoader(logger)
            ServiceType.Bluesky -> BlueskyAccountLoader(logger)
            ServiceType.Taittsuu -> null
        }
    }

    /**
     * Mirrors getServiceAccountLoader: a fresh delegate per call for the four supported services,
     * and null for Taittsuu.
     */
    override fun getServiceLastRequestDelegate(serviceType: ServiceType): LastRequestDelegate? {
        return when(serviceType) {
            ServiceType.Twitter -> LastTwitterRequestDelegate(logger)
            ServiceType.Mastodon -> LastMastodonRequestDelegate(logger)
            ServiceType.Misskey -> LastMisskeyRequestDelegate(logger)
            ServiceType.Bluesky -> LastBlueskyRequestDelegate(logger)
            ServiceType.Taittsuu -> null
        }
    }

    /**
     * Looks the method name up in a new TPTwitterAPIGate; the result is null when the gate returns
     * no property for that name.
     */
    override fun getTwitterApiType(apiMethodName: String): TwitterAPIType? {
        return TPTwitterAPIGate(logger).getApiProperty(apiMethodName)?.apiType
    }

    override fun handleUrl(activity: Activity, url: String, text: String): Boolean {
        // No file of these sources holds Twitter4JUtil.handleUrl: the URL is left to the caller.
        // return Twitter4JUtil.handleUrl(activity, url, text)
        return false
    }

    /**
     * Negates the permission check for the main account resolved from AccountId.DEFAULT. True
     * means the user timeline is not permitted and the account is not a special one.
     */
    override fun isSearchEditionOrUserTimelineRestricted(): Boolean {
        return !RemoteConfigRestrictionUtil.isUserTimelinePermittedOrSpecialAccountId(logger, AccountId.DEFAULT.orMainAccountId())
    }

    override suspend fun loadRelationOfAccount(
        account: TPAccount,
        win: ScreenNameWIN,
        item: MultiAccountRelationItem,
        context: Context
    ) {
        // Only the Mastodon and Misskey branches fill the relation item; every other branch leaves
        // it as passed in.
        when (account.serviceType) {
            // No file of these sources holds Twitter4JUtil.loadRelationOfAccount: item is left untouched.
            // ServiceType.Twitter -> Twitter4JUtil.loadRelationOfAccount(account, win, item)
            ServiceType.Twitter -> {}
            ServiceType.Mastodon -> Mastodon4jUtil.loadRelationOfAccount(account, win, item, context)
            ServiceType.Misskey -> Misskey4jUtil.loadRelationOfAccount(account, win, item, context)
            ServiceType.Bluesky -> {}
            ServiceType.Taittsuu -> {}
        }
    }

    override fun openMediaOfListData(
        activity: ComponentActivity,
        fragment: Fragment?,
        data: ListData,
        index: Int
    ) {
        // Dispatches by the ListData type tag. TW_TWEET is kept apart from the other Twitter types
        // because media is opened from the tweet itself, and only when that tweet is non-null;
        // types not listed do nothing.
        when (data.type) {
            ListData.Type.TW_STATUS, ListData.Type.TW_USER, ListData.Type.TW_RT_USER -> {
                MediaUrlPresenterTwitterWrapper(mediaUrlPresenter).openMediaForTw(activity, fragment, data, index)
            }
            ListData.Type.TW_TWEET -> {
                val tweet = data.castAs(TweetListData::class.java).tweet
                if (tweet != null) {
                    // The fragment is passed on only when it is a PagerFragmentImpl; any other
                    // fragment, or none, becomes null here.
                    MediaUrlPresenterTwitterWrapper(mediaUrlPresenter).openMediaForTweetWrap(activity, fragment as? PagerFragmentImpl, tweet, index)
                }
            }
            ListData.Type.MST_STATUS, ListData.Type.MST_NOTIFICATION -> {
                // The Mastodon and Misskey wrappers take a FragmentActivity, so the
                // ComponentActivity is cast at both call sites.
                MediaUrlPresenterMastodonWrapper(mediaUrlPresenter).openMediaForMastodon(activity as FragmentActivity, fragment, data, index)
            }
            ListData.Type.MKY_NOTE,
            ListData.Type.MKY_FAVORITE,
            ListData.Type.MKY_USER_REACTION,
            ListData.Type.MKY_NOTIFICATION -> {
                MediaUrlPresenterMisskeyWrapper(mediaUrlPresenter).openMediaForMisskey(activity as FragmentActivity, fragment, data, index)
            }
            else -> {}
        }
    }

    /**
     * Only Mastodon and Misskey have relationship cache data removed here. The Mastodon repository
     * is keyed by account and instance user id, and the Misskey one also by the full acct, so
     * userFullAcct is not used for Mastodon.
     */
    override fun removeRelationshipCacheFile(account: TPAccount, userFullAcct: String, userIdOnInstance: String, logger: MyLogger) {
        when (account.serviceType) {
            ServiceType.Twitter -> {}
            ServiceType.Mastodon -> MstRelationshipRepository(account.accountIdWIN, userIdOnInstance, logger).deleteCacheFile()
            ServiceType.Misskey ->  MkyRelationshipRepository(account.accountIdWIN, userFullAcct, userIdOnInstance, logger).delete()
            ServiceType.Bluesky -> {}
            ServiceType.Taittsuu -> {}
        }
    }

    /**
     * Forwards to Twitter4JUtil and returns its result unchanged.
     */
    override fun setPreferHttp2(preferHttp2: Boolean): Boolean {
        return Twitter4JUtil.setPreferHttp2(preferHttp2)
    }

    /**
     * Example: with cache limits of 500, 1000 and 2000 and an argument of 1000, only the Twitter
     * status cache is resized, to 1000.
     */
    override fun setStatusCacheMaxSize(maxSize: Int) {
        // The size is only ever raised. resize(maxSize) is called only when maxSize() is below maxSize, so
        // passing a smaller value leaves each cache unchanged. The three caches are checked
        // separately, so one can be raised while another is left as it is.
        if (TwitterDBCache.sStatusCache.maxSize() < maxSize) {
            TwitterDBCache.sStatusCache.resize(maxSize)
        }
        if (FediverseDBCache.sMstStatusCache.maxSize() < maxSize) {
            FediverseDBCache.sMstStatusCache.resize(maxSize)
        }
        if (FediverseDBCache.sMkyNoteCache.maxSize() < maxSize) {
            FediverseDBCache.sMkyNoteCache.resize(maxSize)
        }
    }

    override fun showAvailablePaneSelectMenuForAccount(
        activity: Activity,
        paneType: PaneType,
        accountIdWIN: AccountIdWIN,
        onSelected: (PaneInfo) -> Unit
    ) {
        // Only Bluesky accounts get a pane selection menu. For the other services the call returns
        // without showing anything, and onSelected is not called.
        when(paneType.serviceType) {
            ServiceType.Twitter,
            ServiceType.Mastodon,
            ServiceType.Misskey,
            -> {}
            ServiceType.Bluesky -> {
                addBlueskyPanePresenter.showAvailablePaneSelectMenuForAccount(activity, paneType, accountIdWIN, onSelected)
            }
            ServiceType.Taittsuu -> {}
        }
    }

    /**
     * Builds a new TwitterLoginMenuProvider per call and passes screenName through unchanged,
     * including null.
     */
    override fun showLoginToTwitterMenu(activity: Activity, screenName: String?) {
        TwitterLoginMenuProvider(logger).showLoginToTwitterMenu(activity, screenName)
    }

    override fun showTaittsuuInitialリプライ可能種類SettingsDialogPresenter(fragment: Fragment) {
        // nop
    }

    override fun showTaittsuuInitialリプライ可能範囲SettingsDialog(fragment: Fragment) {
        // nop
    }
}
