/*
 * Provides the Application that Robolectric creates for these tests, together with the Koin
 * container the repositories resolve their dependencies from. Each time the application is
 * created, it stops any running container and then starts a new one. Account, Twitter instance and
 * analytics bindings are singles. Database stores are factories that take a MyLogger parameter.
 * FlavorConstants and ServiceFunctionProvider are reflection proxies that answer each call by
 * method name. loadTab reads a tab's stored records back into ListData rows so tests can compare
 * them with what a fetch merged.
 */
package com.fennoria.timeline_repository

import android.app.Application
import android.content.Context
import coil.ImageLoader
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_core.MainOkHttpClientProvider
import okhttp3.OkHttpClient
import org.koin.core.context.stopKoin
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_bsky.BlueskyListDataToRecordDataConverter
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_fediverse.listdata.FediverseListDataToRecordDataConverter
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.TwitterListDataToRecordDataConverter
import com.fennoria.db_api.ApiCallHistoryDataStore
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.db_impl.ApiCallHistoryDataStoreImpl
import com.fennoria.db_impl.DatabaseRepositoryImpl
import com.fennoria.db_impl.RawDataRepositoryImpl
import com.fennoria.db_impl.TabDataStoreImpl
import com.fennoria.db_impl.UserInfoDataStoreImpl
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabId
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.db_api.AnyStatusMap
import jp.quasatro.util.MyLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module
import java.lang.reflect.Proxy
import java.util.LinkedList

/**
 * The application object the repositories' clients expect (the HTTP clients add its traffic
 * interceptor), starting the Koin container below.
 */
class RepositoryTestApplication : Application(), AppBaseInterface, MainOkHttpClientProvider {
    // the next test's application starts its own container
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    /**
     * Lazy, so the image loader is only built if something asks for it.
     */
    override val imageLoaderForAnimation: ImageLoader by lazy { ImageLoader.Builder(this).build() }
    override val isFreeEdition: Boolean = true
    override val isPremiumEdition: Boolean = false
    override val myTrafficStats: MyTrafficStatsInterface = object : MyTrafficStatsInterface {
        // Passes every request on unchanged.
        override val interceptor: (okhttp3.Interceptor.Chain) -> okhttp3.Response = { it.proceed(it.request()) }
    }
    /**
     * One plain OkHttpClient, created on first use and reused afterwards.
     */
    override val provideOkHttpClient: OkHttpClient by lazy { OkHttpClient() }
    override fun rebuildOkHttpClientAndCoilLoader() {}

    override fun onCreate() {
        super.onCreate()
        // startKoin throws if a container is already running, so any earlier one is stopped first.
        stopKoin()
        RepositoryTestKoin.start(this)
    }
}

/**
 * The Koin container the repositories need, with the database and account implementations the app
 * binds (di's module is not in the build yet). ServiceFunctionProvider (it comes with the network
 * screens) answers the two calls the tab store makes, as the app's one does: a row's record data
 * from the services' converters, a Misskey id's Long.
 */
object RepositoryTestKoin {

    fun start(app: Context) {
        startKoin {
            modules(module {
                single<AccountRepository> { AccountRepositoryImpl(app) }
                single<AccountProvider> { AccountProviderImpl(app) }
                single<TwitterInstanceProvider> { TwitterInstanceProviderImpl() }
                single { FirebaseAnalyticsCompat() }
                single<FlavorConstants> {
                    // Answers false for isEnableV2API and isEnableDMAPI, and null for every other
                    // method.
                    proxy(FlavorConstants::class.java) { name, _ ->
                        when (name) {
                            "isEnableV2API", "isEnableDMAPI" -> false
                            else -> null
                        }
                    }
                }
                // Factories take a MyLogger as a parameter, so callers resolve them with
                // parametersOf(logger) and get a new instance from each get.
                factory<DatabaseRepository> { (logger: MyLogger) -> DatabaseRepositoryImpl(app, logger) }
                factory<RawDataRepository> { (logger: MyLogger) -> RawDataRepositoryImpl(app, logger) }
                factory<TabDataStore> { (logger: MyLogger) -> TabDataStoreImpl(app, logger) }
                factory<UserInfoDataStore> { (logger: MyLogger) -> UserInfoDataStoreImpl(app, logger) }
                factory<ApiCallHistoryDataStore> { (logger: MyLogger) -> ApiCallHistoryDataStoreImpl(app, logger) }
                // Answers only the two calls listed below; any other method throws an
                // IllegalStateException that names the method.
                factory<ServiceFunctionProvider> { (logger: MyLogger) ->
                    proxy(ServiceFunctionProvider::class.java) { name, args ->
                        when (name) {
                            "convertListDataToRecordData" -> {
                                // The arguments arrive in declaration order: the row, its tab, and
                                // a Long id.
                                val (listData, tabId, id) = Triple(args[0] as ListData, args[1] as TabId, args[2] as Long)
                                // The converters are tried in the order Fediverse, Bluesky,
                                // Twitter; the first non-null result is returned, and if all three
                                // return null the call returns null.
                                FediverseListDataToRecordDataConverter.convert(listData, tabId, id)
                                    ?: BlueskyListDataToRecordDataConverter.convert(listData, tabId, id)
                                    ?: TwitterListDataToRecordDataConverter.convert(listData, tabId, id)
                            }
                            "convertMisskeyIdToLongId" -> MisskeyIdConverter(logger).misskeyIdToLongId(args[0] as String)
                            else -> error("not for this test: $name")
                        }
                    }
                }
            })
        }
    }

    /**
     * The tab's stored rows, read back as the screens load them.
     */
    fun loadTab(paneInfo: PaneInfo, tabId: TabId, anyStatusMap: AnyStatusMap = AnyStatusMap()): LinkedList<ListData> {
        // Reads the tab's records with a new TabRecordLoader and converts them into a fresh list.
        // Each call that omits anyStatusMap gets a new, empty AnyStatusMap.
        val records: List<TabRecord> = TabRecordLoader(MyLogger("[test]")).loadTabRecords(paneInfo, tabId)
        return LinkedList<ListData>().also {
            TabRecordToListDataConverterImpl().convert(records, it, HashSet(), anyStatusMap)
        }
    }

    /**
     * Creates an instance of the interface whose every method call, including the Object methods
     * such as toString, goes to answer with the method's name. No-argument calls get an empty
     * array instead of null. The unchecked cast holds because the proxy implements exactly the
     * given interface.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        } as T
}
