package com.fennoria.mst_core

import com.fennoria.shared_api.AppBaseInterface
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import mastodon4j.api.exception.MastodonException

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

    /**
     * Logs with the caller's method name; error responses also log protocol, code, message, URL
     * and body.
     */
    fun ee(ex: MastodonException) {
        MyLog.e(MyLog.getCallerMethodName() + " : " + ex.message, ex)
        if (ex.isErrorResponse()) {
            // An error response is relied on to carry a body here.
            val errorResponseBody = ex.responseBody!!
            MyLog.ee(MyLog.getCallerMethodName() + " : protocol=${ex.protocol}, code=${ex.code}, " +
                    "message=${ex.statusMessage}, " +
                    "url=${ex.requestUrl}, body=${errorResponseBody}")
        }
    }
}
