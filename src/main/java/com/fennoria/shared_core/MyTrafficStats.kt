package com.fennoria.shared_core

import android.net.TrafficStats
import android.os.Process
import com.fennoria.shared_api.MyTrafficStatsInterface
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The app's network traffic: the bytes this app (its uid) has sent and received, and an OkHttp
 * interceptor that makes each call's socket traffic count under the app's tag.
 */
class MyTrafficStats : MyTrafficStatsInterface {

    override val interceptor: (Interceptor.Chain) -> Response = { chain ->
        TrafficStats.setThreadStatsTag(THREAD_STATS_TAG)
        try {
            chain.proceed(chain.request())
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }

    /**
     * (bytes sent, bytes received) by this app since the device booted.
     */
    fun getCurrentAppTrafficTxRxBytes(): Pair<Long, Long> {
        val uid = Process.myUid()
        return Pair(TrafficStats.getUidTxBytes(uid), TrafficStats.getUidRxBytes(uid))
    }

    companion object {
        private const val THREAD_STATS_TAG = 0xF001
    }
}
