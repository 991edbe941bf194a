package com.fennoria.publish_common

import android.app.Application
import android.content.Intent
import coil.ImageLoader
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.FediverseUserInfoDataStore
import com.fennoria.db_impl.EventLogDataStoreImpl
import com.fennoria.db_impl.FediverseUserInfoDataStoreImpl
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_impl.di.IconProviderImpl
import com.fennoria.main.util.EditionDetectorImpl
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.MainActivityProvider
import jp.quasatro.util.MyLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.lang.reflect.Proxy

/**
 * The application object the post workers expect, with the Koin bindings they take from the app's
 * module (account store, data stores, event bus, analytics that records nothing). Until the main
 * screen's providers are bound by the app, the screens' ActivityProvider answers an intent whose
 * action is the method's name, and SharedUtilProvider's app-config setup is skipped.
 */
class PublishTestApplication : Application(), AppBaseInterface, MainActivityProvider {
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    override val imageLoaderForAnimation: ImageLoader by lazy { ImageLoader.Builder(this).build() }
    override val isFreeEdition: Boolean = true
    override val isPremiumEdition: Boolean = false
    override val myTrafficStats: MyTrafficStatsInterface = object : MyTrafficStatsInterface {
        override val interceptor: (okhttp3.Interceptor.Chain) -> okhttp3.Response = { it.proceed(it.request()) }
    }

    override val activityProvider: ActivityProvider by lazy {
        proxy(ActivityProvider::class.java) { name -> Intent(name) }
    }

    override fun startOAuthWithExternalBrowser(context: android.content.Context, withDirectMessagePermission: Boolean) {
    }

    override fun onCreate() {
        super.onCreate()
        AccountRepositoryImpl::class.java.getDeclaredField("sAccountsCache").apply { isAccessible = true }.set(null, null)
        Theme.currentTheme = Theme()
        stopKoin()
        val app = this
        startKoin {
            modules(module {
                single<AccountRepository> { AccountRepositoryImpl(app) }
                single<AccountProvider> { AccountProviderImpl(app) }
                single { FirebaseAnalyticsCompat() }
                single { EventBus() }
                single<EditionDetector> { EditionDetectorImpl() }
                single<IconProvider> { IconProviderImpl() }
                single<ActivityProvider> { activityProvider }
                single<SharedUtilProvider> {
                    proxy(SharedUtilProvider::class.java) { name ->
                        if (name == "getNotificationIconRes") android.R.drawable.stat_sys_upload else null
                    }
                }
                factory<FediverseUserInfoDataStore> { (myLogger: MyLogger) -> FediverseUserInfoDataStoreImpl(app, myLogger) }
                factory<EventLogDataStore> { (myLogger: MyLogger) -> EventLogDataStoreImpl(app, myLogger) }
            })
        }
    }

    /** A double answering null, or zero/false where a primitive is returned. */
    private fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            answer(method.name) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        })
}
