package com.fennoria

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.AuthInstanceProvider
import com.fennoria.common.AppInjectorInterface
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.di.AppComponent
import com.fennoria.di.AuthModule
import com.fennoria.di.DaggerAppComponent
import com.fennoria.di.DbModule
import com.fennoria.di.KoinFreeModule
import com.fennoria.di.KoinModuleForFullEdition
import com.fennoria.di.MainModule
import com.fennoria.di.ProductFlavorModule
import com.fennoria.domain.EditionType
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.Theme
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_core.MainActivityProvider
import com.fennoria.shared_core.MainOkHttpClientProvider
import com.fennoria.shared_core.MyTrafficStats
import jp.quasatro.util.MyLog
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Protocol
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import twitter4j.AlternativeHttpClientImpl
import java.io.File

/**
 * The application object: starts the object graphs (Koin modules and the Dagger component) and
 * offers what the modules take from the application context (see the interfaces).
 */
class App : Application(), AppBaseInterface, AppInjectorInterface, AuthInstanceProvider,
    MainActivityProvider, MainOkHttpClientProvider, ImageLoaderFactory {

    lateinit var appComponent: AppComponent
        private set

    override val flavorConstants: FlavorConstants by lazy(FlavorConstantsInjector(this, null, null))

    override val accountProvider: AccountProvider
        get() = get()

    override val accountRepository: AccountRepository
        get() = get()

    override val activityProvider: ActivityProvider
        get() = get()

    private val editionType: EditionType
        get() = get<EditionDetector>().editionType

    override val isFreeEdition: Boolean
        get() = editionType == EditionType.FullFree

    override val isPremiumEdition: Boolean
        get() = editionType == EditionType.FullPremium

    override val myTrafficStats: MyTrafficStatsInterface = MyTrafficStats()

    private var mOkHttpClient: OkHttpClient? = null

    override val provideOkHttpClient: OkHttpClient
        get() = mOkHttpClient ?: createOkHttpClient().also { mOkHttpClient = it }

    override val imageLoaderForAnimation: ImageLoader by lazy {
        ImageLoader.Builder(this)
            .okHttpClient { provideOkHttpClient }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        MyLog.d("App.onCreate")
        // the system's locale, which the settings' locale (LocaleConfig.applyLocale) falls back to
        LocaleConfig.saveDefaultLocale()

        startKoin {
            androidContext(this@App)
            modules(KoinModuleForFullEdition.module, KoinFreeModule.module)
        }
        // the Realm raw data store's files go in this app's files directory
        get<RealmDatabaseRepository>().initRealm()

        appComponent = DaggerAppComponent.builder()
            .mainModule(MainModule(this))
            .productFlavorModule(ProductFlavorModule(this))
            .dbModule(DbModule(this))
            .authModule(AuthModule(this))
            .build()

        // the app-wide theme (the screens, receivers and workers load the settings, which set
        // its id, themselves)
        Theme.currentTheme = Theme()
    }

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    /**
     * Fills the injected fields of objectToInject through the component's inject overload for
     * getterClass (the class whose fields are filled).
     */
    override fun inject(objectToInject: Any, getterClass: Class<*>) {
        AppComponent::class.java.getMethod("inject", getterClass).invoke(appComponent, objectToInject)
    }

    override fun startOAuthWithExternalBrowser(context: Context, withDirectMessagePermission: Boolean) {
        val intent = activityProvider.createOAuthActivityIntent(context, false, flavorConstants.twitterCallbackUrl)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun createOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .cache(Cache(File(cacheDir, "okhttp"), OKHTTP_CACHE_SIZE))
            .addInterceptor(myTrafficStats.interceptor)
        if (!AlternativeHttpClientImpl.sPreferHttp2) {
            builder.protocols(listOf(Protocol.HTTP_1_1))
        }
        return builder.build()
    }

    override fun rebuildOkHttpClientAndCoilLoader() {
        mOkHttpClient = createOkHttpClient()
        Coil.setImageLoader(newImageLoader())
    }

    /**
     * Coil's default loader (Coil.imageLoader(context)), on the main OkHttpClient.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient { provideOkHttpClient }
            .build()
    }

    companion object {
        private const val OKHTTP_CACHE_SIZE = 50L * 1024 * 1024

        /**
         * The home screens (FennoRia on the home deck) alive: with none, a notification's tap
         * (IntentAccepterForNotification) starts one, else it asks the running one to change tabs.
         */
        @JvmField
        var sHomeCount = 0
    }
}
