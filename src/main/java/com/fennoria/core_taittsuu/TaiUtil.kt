/*
 * Logs Taittsuu errors together with the caller's method name. Also rewires the shared OkHttp
 * builder so every request passes through the app's traffic-stats interceptor.
 */
package com.fennoria.core_taittsuu

import com.fennoria.shared_api.AppBaseInterface

import okhttp3.Interceptor
import okhttp3.Response

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog

import brisatro.TaittsuuException

object TaiUtil {

    fun ee(ex: TaittsuuException) {
        MyLog.e(MyLog.getCallerMethodName() + " : " + ex.message, ex)
    }

    fun initializeOkHttpClientBuilderInterceptors() {
        // Clearing both lists first stops repeated calls from stacking duplicate interceptors.
        // Network interceptors are removed and not added back.
        TaiConstants.sOkHttpClientBuilder.interceptors().clear()
        TaiConstants.sOkHttpClientBuilder.networkInterceptors().clear()
        val builder = TaiConstants.sOkHttpClientBuilder
        // The application context must implement AppBaseInterface, otherwise this cast throws a
        // ClassCastException.
        val appBase = MyContext.getContext().applicationContext as AppBaseInterface
        val interceptor = appBase.myTrafficStats.interceptor
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                return interceptor.invoke(chain)
            }
        })
    }
}
