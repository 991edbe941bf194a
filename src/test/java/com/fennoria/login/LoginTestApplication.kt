package com.fennoria.login

import android.app.Application
import android.content.Intent
import coil.ImageLoader
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_impl.di.IconProviderImpl
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.MainOkHttpClientProvider
import okhttp3.OkHttpClient
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.lang.reflect.Proxy

/**
 * The application object the login screens expect, with a Koin container of the real account
 * store, icon dialogs and analytics (which records nothing). The app class and its full Koin
 * modules come with the start of the app; until then: the screens' ActivityProvider answers an
 * intent whose action is the method's name (the main screen's own classes are not in yet), the
 * FlavorConstants give the callback URLs, and SharedUtilProvider's app-config setup is skipped
 * (it needs the main screen's use cases; the default theme stands for what it loads).
 */
class LoginTestApplication : Application(), AppBaseInterface, MainOkHttpClientProvider {
    // the next test's application starts its own container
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
    override val provideOkHttpClient: OkHttpClient by lazy { OkHttpClient() }
    override fun rebuildOkHttpClientAndCoilLoader() {}

    val loginEvents = mutableListOf<String>()

    override fun onCreate() {
        super.onCreate()
        // each test's preferences start empty: so does the account store's process-wide cache
        AccountRepositoryImpl::class.java.getDeclaredField("sAccountsCache").apply { isAccessible = true }.set(null, null)
        Theme.currentTheme = Theme()
        stopKoin()
        val app = this
        startKoin {
            modules(module {
                single<AccountRepository> { AccountRepositoryImpl(app) }
                single<AccountProvider> { AccountProviderImpl(app) }
                single<IconProvider> { IconProviderImpl() }
                single<FirebaseAnalyticsCompat> {
                    object : FirebaseAnalyticsCompat() {
                        override fun login(method: String) {
                            loginEvents.add(method)
                        }
                    }
                }
                single<ActivityProvider> { proxy(ActivityProvider::class.java) { name, _ -> Intent(name) } }
                single<SharedUtilProvider> { proxy(SharedUtilProvider::class.java) { _, _ -> null } }
                single<FlavorConstants> {
                    proxy(FlavorConstants::class.java) { name, _ ->
                        when (name) {
                            "getTwitterCallbackUrl" -> TWITTER_CALLBACK_URL
                            "getMastodonCallbackUrl" -> MASTODON_CALLBACK_URL
                            "getMisskeyCallbackUrl" -> MISSKEY_CALLBACK_URL
                            "getMastodonAppName", "getMisskeyAppName" -> "FennoRia test"
                            "getTwitterConsumerKey" -> "consumer-key"
                            "getConsumerSecret" -> "consumer-secret"
                            else -> null
                        }
                    }
                }
            })
        }
    }

    companion object {
        const val TWITTER_CALLBACK_URL = "fennoria://twitter-oauth-callback"
        const val MASTODON_CALLBACK_URL = "fennoria://mastodon-oauth-callback"
        const val MISSKEY_CALLBACK_URL = "fennoria://misskey-oauth-callback"

        @Suppress("UNCHECKED_CAST")
        fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                answer(method.name, args ?: emptyArray())
            } as T
    }
}
