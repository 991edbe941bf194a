package com.fennoria.mst_core

import com.fennoria.shared_api.AppBaseInterface
import jp.quasatro.util.MyContext

object MstUtil {

    /**
     * Replaces all interceptors of the shared Mastodon OkHttp builder with the app's traffic-stats
     * interceptor. Both lists are cleared first so repeated calls don't stack it. The application
     * context must implement AppBaseInterface.
     */
    fun initializeOkHttpClientBuilderInterceptors() {
        MstConstants.sOkHttpClientBuilder.interceptors().clear()
        MstConstants.sOkHttpClientBuilder.networkInterceptors().clear()
        val context = MyContext.getContext().applicationContext as AppBaseInterface
        MstConstants.sOkHttpClientBuilder.addInterceptor(context.myTrafficStats.interceptor)
    }
}
