/*
 * Builds the Koin module for the full edition, binding each API interface to its implementation so
 * that other code can resolve it by interface. Every binding is either a single (one shared
 * instance, built on first lookup) or a factory (a new instance on each lookup). Several factories
 * take a per-caller MyLogger, or a Context and a MyLogger, as runtime parameters. Calls to get()
 * inside a binding resolve constructor dependencies from the same container. Those dependencies
 * must therefore be registered in a loaded module before the outer binding is first resolved.
 */
package com.fennoria.di

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.config_api.ConfigProvider
import com.fennoria.config_impl.di.ConfigProviderImpl
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.db_api.ApiCallHistoryDataStore
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.FediverseRelationDataStore
import com.fennoria.db_api.FediverseUserInfoDataStore
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.UserPinnedTweetDataStore
import com.fennoria.db_impl.ApiCallHistoryDataStoreImpl
import com.fennoria.db_impl.DatabaseRepositoryImpl
import com.fennoria.db_impl.EventLogDataStoreImpl
import com.fennoria.db_impl.FediverseRelationDataStoreImpl
import com.fennoria.db_impl.FediverseUserInfoDataStoreImpl
import com.fennoria.db_impl.RawDataRepositoryImpl
import com.fennoria.db_impl.TabDataStoreImpl
import com.fennoria.db_impl.UserInfoDataStoreImpl
import com.fennoria.db_impl.UserPinnedTweetDataStoreImpl
import com.fennoria.db_realm.RealmDatabaseRepositoryImpl
import com.fennoria.db_realm.RealmRawDataStoreImpl
import com.fennoria.db_util.RealmRawDataStore
import com.fennoria.emoji.EmojiHelperImpl
import com.fennoria.emoji.MisskeyEmojiImageSizeRepositoryImpl
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.MisskeyEmojiImageSizeRepository
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_impl.di.IconProviderImpl
import com.fennoria.main.util.EditionDetectorImpl
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.FediverseRelationAsyncFetcher
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.main_usecase_impl.FediverseRelationAsyncFetcherImpl
import com.fennoria.main_usecase_impl.MainUseCaseProviderImpl
import com.fennoria.main_usecase_impl.TweetComplementaryDataFetcherImpl
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_impl.MediaUrlDispatcherImpl
import com.fennoria.periodic_job_api.PeriodicUpdateWorkerProvider
import com.fennoria.periodic_job_api.ReplyTabUpdaterInterface
import com.fennoria.periodic_job_impl.PeriodicUpdateWorkerProviderImpl
import com.fennoria.periodic_job_impl.ReplyTabUpdater
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.pf_core.CreateFragmentByPaneTypeUseCaseImpl
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_impl.SharedUtilProviderImpl
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import com.fennoria.timeline_renderer_impl.MfmToSpannedConverterImpl
import com.fennoria.timeline_renderer_impl.TimelineAdapterProviderImpl
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import jp.quasatro.util.MyLogger
import org.koin.dsl.module

/**
 * Holds a single module value, which the app hands to Koin when it starts the container.
 */
object KoinModuleForFullEdition {
    /**
     * The module is built when this object is first accessed. No instance is created until a type
     * is looked up.
     */
    val module = module {
        // get() resolves the constructor's argument type from the container at first lookup. If
        // that type is not bound, resolution fails there, not at startup.
        single<AccountRepository> { AccountRepositoryImpl(get()) }

        // This is a single, so every caller of AccountProvider shares one instance.
        single<AccountProvider> { AccountProviderImpl(get()) }

        single<TwitterInstanceProvider> { TwitterInstanceProviderImpl() }

        // config_impl
        single<ConfigProvider> { ConfigProviderImpl() }

        // Callers must pass a MyLogger, for example with parametersOf(logger). The destructured
        // parameter is read by position, so resolving this without one fails. Each lookup returns
        // a new repository that logs through the caller's logger.
        factory<DatabaseRepository> { (myLogger: MyLogger) -> DatabaseRepositoryImpl(get(), myLogger) }
        // Uses the same pattern as the line above. get() supplies the shared dependency, and the
        // logger comes from the caller.
        factory<RawDataRepository> { (myLogger: MyLogger) -> RawDataRepositoryImpl(get(), myLogger) }
        // A new TabDataStore is created on every resolution, so callers should not expect state to
        // carry over between lookups.
        factory<TabDataStore> { (myLogger: MyLogger) -> TabDataStoreImpl(get(), myLogger) }
        factory<UserInfoDataStore> { (myLogger: MyLogger) -> UserInfoDataStoreImpl(get(), myLogger) }
        factory<FediverseUserInfoDataStore> { (myLogger: MyLogger) -> FediverseUserInfoDataStoreImpl(get(), myLogger) }
        factory<FediverseRelationDataStore> { (myLogger: MyLogger) -> FediverseRelationDataStoreImpl(get(), myLogger) }
        factory<UserPinnedTweetDataStore> { (myLogger: MyLogger) -> UserPinnedTweetDataStoreImpl(get(), myLogger) }
        factory<EventLogDataStore> { (myLogger: MyLogger) -> EventLogDataStoreImpl(get(), myLogger) }
        // This is the last of the MyLogger-parameterised data stores. Each takes one container
        // dependency plus the caller's logger.
        factory<ApiCallHistoryDataStore> { (myLogger: MyLogger) -> ApiCallHistoryDataStoreImpl(get(), myLogger) }
        // db_realm: the Realm raw data store's file, counts and the raw data store type screen
        single<RealmDatabaseRepository> { RealmDatabaseRepositoryImpl(get(), MyLogger("[Realm]: ")) }
        // Unlike the stores above, this takes only the caller's logger and nothing from the
        // container.
        factory<RealmRawDataStore> { (myLogger: MyLogger) -> RealmRawDataStoreImpl(myLogger) }

        // These emoji services are singles, so any state inside them is shared across the app.
        single<EmojiHelper> { EmojiHelperImpl() }
        single<MisskeyEmojiImageSizeRepository> {
            MisskeyEmojiImageSizeRepositoryImpl()
        }

        single<IconProvider> { IconProviderImpl() }
        single<EditionDetector> { EditionDetectorImpl() }

        // The use-case providers and fetchers below are shared singletons built with no arguments.
        single<MainUseCaseProvider> { MainUseCaseProviderImpl() }
        single<FediverseRelationAsyncFetcher> { FediverseRelationAsyncFetcherImpl() }
        single<TweetComplementaryDataFetcher> { TweetComplementaryDataFetcherImpl() }

        // This is a factory, so each lookup gets a dispatcher tied to the logger the caller passes
        // in.
        factory<MediaUrlDispatcher> { (myLogger: MyLogger) -> MediaUrlDispatcherImpl(myLogger) }

        single<PeriodicUpdateWorkerProvider> { PeriodicUpdateWorkerProviderImpl() }

        // Takes two positional parameters. Callers must pass them in the order Context, then
        // MyLogger, because parametersOf matches by position.
        factory<ReplyTabUpdaterInterface> { (context: Context, myLogger: MyLogger) ->
            ReplyTabUpdater(context, myLogger)
        }

        // The FullImpl classes here and below are referenced without an import, so they resolve
        // from this package.
        single<CustomEmojiPickerProvider> { CustomEmojiPickerProviderFullImpl() }

        // Each lookup builds a new ServiceFunctionProvider with the caller's logger.
        factory<ServiceFunctionProvider> { (myLogger: MyLogger) ->
            ServiceFunctionProviderFullImpl(myLogger)
        }

        single<ActivityProvider> { ActivityProviderFullImpl() }

        single<SharedUtilProvider> { SharedUtilProviderImpl() }
        single<FragmentProvider> { FragmentProviderFullImpl() }
        // A single EventBus means every component that resolves it publishes and listens on the
        // same instance.
        single<EventBus> { EventBus() }

        // The dispatcher is built directly here instead of through the MediaUrlDispatcher binding
        // above. Changing that binding therefore does not change what the presenter receives.
        factory<MediaUrlPresenter> { (myLogger: MyLogger) -> MediaUrlPresenterImpl(MediaUrlDispatcherImpl(myLogger)) }
        single<CreateFragmentByPaneTypeUseCase> { CreateFragmentByPaneTypeUseCaseImpl() }
        single<TimelineAdapterProvider> { TimelineAdapterProviderImpl() }
        // This is a factory, so each caller gets its own converter logging through its own
        // MyLogger.
        factory<MfmToSpannedConverter> { (myLogger: MyLogger) -> MfmToSpannedConverterImpl(myLogger) }

        // One shared converter serves every caller that resolves TabRecordToListDataConverter.
        single<TabRecordToListDataConverter> { TabRecordToListDataConverterImpl() }
    }
}
