package com.fennoria.core_taittsuu

import com.fennoria.shared_api.AppBaseInterface

import jc.D_2
import jc.w_2

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog

import brisatro.TaittsuuException

object TaiUtil {

    fun ee(ex: TaittsuuException) {
        // The log line is prefixed with the caller's method name.
        MyLog.e(MyLog.getCallerMethodName() + " : " + ex.message, ex)
    }

    /**
     * Both lists are cleared first, so calling this again does not stack duplicate interceptors.
     */
    fun initializeOkHttpClientBuilderInterceptors() {
        TaiConstants.sOkHttpClientBuilder.P().clear()
        TaiConstants.sOkHttpClientBuilder.O().clear()
        val builder = TaiConstants.sOkHttpClientBuilder
        // The application context must implement AppBaseInterface, or this cast throws
        // ClassCastException.
        val appBase = MyContext.getContext().applicationContext as AppBaseInterface
        val interceptor = appBase.myTrafficStats.interceptor
        builder.a(object : w_2 {
            override fun intercept(chain: w_2.a_2): D_2 {
                return interceptor.invoke(chain)
            }
        })
    }
}
