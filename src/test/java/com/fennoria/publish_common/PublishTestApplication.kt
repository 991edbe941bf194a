package com.fennoria.publish_common

import android.app.Application
import android.content.Intent
import coil.ImageLoader
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.di.KoinFreeModule
import com.fennoria.di.KoinModuleForFullEdition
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
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.lang.reflect.Proxy

/**
 * The application object the compose screens and post workers expect, with the app's Koin modules
 * and what they lack yet (account store, data stores, event bus, analytics that records nothing,
 * the Twitter instance provider, the edition detector). Until the main
 * screen's providers are bound by the app, the screens' ActivityProvider answers an intent whose
 * action is the method's name, SharedUtilProvider's app-config setup is skipped and the screens get a
 * MaterialComponents theme.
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
        proxy(ActivityProvider::class.java) { name, _ -> Intent(name) }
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
            androidContext(app)
            // the app's own bindings, then what the app does not bind yet (below wins)
            modules(KoinModuleForFullEdition.module, KoinFreeModule.module, module {
                single<AccountRepository> { AccountRepositoryImpl(app) }
                single<AccountProvider> { AccountProviderImpl(app) }
                single { FirebaseAnalyticsCompat() }
                single { EventBus() }
                single<EditionDetector> { EditionDetectorImpl() }
                single<IconProvider> { IconProviderImpl() }
                single<TwitterInstanceProvider> { TwitterInstanceProviderImpl() }
                single<FlavorConstants> { proxy(FlavorConstants::class.java) { name, _ -> if (name.startsWith("getTwitterConsumer")) "consumer" else null } }
                single<ActivityProvider> { activityProvider }
                single<SharedUtilProvider> {
                    proxy(SharedUtilProvider::class.java) { name, args ->
                        when (name) {
                            "getNotificationIconRes" -> android.R.drawable.stat_sys_upload
                            // the screens' theme (the app's own themes come with its settings)
                            "setThemeWithStatusBar" -> (args!![0] as android.app.Activity)
                                .setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
                            else -> null
                        }
                    }
                }
                factory<FediverseUserInfoDataStore> { (myLogger: MyLogger) -> FediverseUserInfoDataStoreImpl(app, myLogger) }
                factory<EventLogDataStore> { (myLogger: MyLogger) -> EventLogDataStoreImpl(app, myLogger) }
            })
        }
    }

    /** A double answering null, or zero/false where a primitive is returned. */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        })
}
