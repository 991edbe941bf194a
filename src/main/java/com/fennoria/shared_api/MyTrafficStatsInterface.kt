package com.fennoria.shared_api

import okhttp3.Interceptor
import okhttp3.Response

interface MyTrafficStatsInterface {
    /**
     * An OkHttp interceptor that counts the traffic of each call.
     */
    val interceptor: (Interceptor.Chain) -> Response
}
