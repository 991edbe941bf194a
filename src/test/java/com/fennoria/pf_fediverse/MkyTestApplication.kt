package com.fennoria.pf_fediverse

import android.app.Application
import coil.ImageLoader
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.AuthInstanceProvider
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.listdata.FediverseListDataToRecordDataConverter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TabId
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Theme
import com.fennoria.shared_api.ServiceFunctionProvider
import jp.quasatro.util.MyLogger
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_core.MainOkHttpClientProvider
import com.fennoria.timeline_repository.RepositoryTestKoin
import okhttp3.OkHttpClient
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/**
 * The application object the Misskey screens' view models expect (the tab title asks it for the
 * account objects), on the repositories' test container: the app's own Koin module does not start
 * yet without the network screens' providers.
 */
class MkyTestApplication : Application(), AppBaseInterface, MainOkHttpClientProvider, AuthInstanceProvider {
    override val imageLoaderForAnimation: ImageLoader by lazy { ImageLoader.Builder(this).build() }
    override val isFreeEdition: Boolean = true
    override val isPremiumEdition: Boolean = false
    override val myTrafficStats: MyTrafficStatsInterface = object : MyTrafficStatsInterface {
        override val interceptor: (okhttp3.Interceptor.Chain) -> okhttp3.Response = { it.proceed(it.request()) }
    }
    override val provideOkHttpClient: OkHttpClient by lazy { OkHttpClient() }
    override fun rebuildOkHttpClientAndCoilLoader() {}

    override val accountProvider: AccountProvider get() = GlobalContext.get().get()
    override val accountRepository: AccountRepository get() = GlobalContext.get().get()
    override val flavorConstants: FlavorConstants get() = GlobalContext.get().get()

    override fun onCreate() {
        super.onCreate()
        stopKoin()
        RepositoryTestKoin.start(this)
        // the note actions ask the service functions for the Misskey request bookkeeping, the
        // timeline's save for the rows' records (the app's converter for fediverse rows)
        loadKoinModules(module {
            factory<ServiceFunctionProvider> { (logger: MyLogger) ->
                RepositoryTestKoin.proxy(ServiceFunctionProvider::class.java) { name, args ->
                    when (name) {
                        "getServiceLastRequestDelegate" -> if (args[0] == ServiceType.Misskey) LastMisskeyRequestDelegate(logger) else null
                        "convertListDataToRecordData" -> FediverseListDataToRecordDataConverter.convert(args[0] as ListData, args[1] as TabId, args[2] as Long)
                        else -> error("not for this test: $name")
                    }
                }
            }
        })
        // the main view model's toolbar state reads the theme, which the app sets at start
        Theme.currentTheme = Theme().apply { load() }
    }

    // the next test's application starts its own container
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }
}
