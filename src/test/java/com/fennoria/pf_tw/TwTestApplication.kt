package com.fennoria.pf_tw

import android.app.Application
import coil.ImageLoader
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.AuthInstanceProvider
import com.fennoria.domain.Theme
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_core.MainOkHttpClientProvider
import com.fennoria.shared_core.theme.load
import com.fennoria.timeline_repository.RepositoryTestKoin
import okhttp3.OkHttpClient
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import com.fennoria.core_tw.LastTwitterRequestDelegate
import com.fennoria.domain.ServiceType
import com.fennoria.shared_api.ServiceFunctionProvider
import jp.quasatro.util.MyLogger
import org.koin.core.context.loadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import java.lang.reflect.Proxy

/**
 * The application object the Twitter screens' view models expect, on the repositories' test
 * container: the app's own Koin module does not start yet without the network screens' providers.
 */
class TwTestApplication : Application(), AppBaseInterface, MainOkHttpClientProvider, AuthInstanceProvider {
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
        // the tab's view model asks the service functions for the Twitter request delegate; the
        // rest is answered as the repositories' container does
        val base = GlobalContext.get().get<ServiceFunctionProvider> { parametersOf(MyLogger("[test]")) }
        loadKoinModules(module {
            factory<ServiceFunctionProvider> { (logger: MyLogger) ->
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServiceFunctionProvider::class.java)) { _, method, args ->
                    if (method.name == "getServiceLastRequestDelegate" && args[0] == ServiceType.Twitter) {
                        LastTwitterRequestDelegate(logger)
                    } else {
                        method.invoke(base, *(args ?: emptyArray()))
                    }
                } as ServiceFunctionProvider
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
