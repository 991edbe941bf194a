/*
 * Supplies the AppBaseInterface members that the Fediverse code under test reads from its
 * Application: a Coil ImageLoader built lazily on first use, fixed edition flags, and traffic
 * stats.
 */
package com.fennoria.core_fediverse

import android.app.Application
import coil.ImageLoader
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.MyTrafficStatsInterface

/**
 * The application object the Fediverse clients expect (MstUtil adds its traffic interceptor).
 */
class FediverseTestApplication : Application(), AppBaseInterface {
    override val imageLoaderForAnimation: ImageLoader by lazy { ImageLoader.Builder(this).build() }
    override val isFreeEdition: Boolean = true
    override val isPremiumEdition: Boolean = false
    override val myTrafficStats: MyTrafficStatsInterface = object : MyTrafficStatsInterface {
        // The interceptor passes each request on unchanged and adds nothing to it.
        override val interceptor: (okhttp3.Interceptor.Chain) -> okhttp3.Response = { it.proceed(it.request()) }
    }
}
