/*
 * Reports the current connection through ConnectivityManager, using the active network's
 * NetworkCapabilities on Android 10 and later and the older NetworkInfo API below that. Each
 * method queries the system anew, so a result reflects only the moment of the call. The two
 * Boolean checks answer different questions: isMobileNetwork counts only cellular, and
 * isNetworkAvailable counts any usable connection. isNetworkAvailable takes its Context from
 * MyContext, not from a parameter.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import jp.quasatro.util.MyContext

object NetworkUtil {

    /**
     * ネットワーク種別を文字列で取得する
     */
    fun getNetworkTypeText(context: Context?): String {
        // A null context returns "Unknown" without querying the system.
        if (context == null) {
            return "Unknown"
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 (Q)以上
            val network = connectivityManager.activeNetwork ?: return "NoConnection"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "NoConnection"
            // The order of the checks decides the label when a network has several transports; one
            // with both WiFi and cellular reports "WiFi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
                else -> "Others"
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            // Below Android 10 a missing NetworkInfo reports "Unknown" rather than "NoConnection",
            // so the same no-network state gives different strings on different versions.
            if (networkInfo == null) {
                "Unknown"
            } else if (!networkInfo.isConnected) {
                "NoConnection"
            } else {
                // Types not listed put the raw type constant in parentheses after "Others".
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> "WiFi"
                    ConnectivityManager.TYPE_MOBILE -> "Mobile"
                    else -> "Others(${networkInfo.type})"
                }
            }
        }
    }

    /**
     * モバイルネットワークかどうか
     *
     * @return true: モバイルネットワーク
     */
    fun isMobileNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 (Q)以上
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            // Only the cellular transport counts here, whatever other transports the network also
            // has.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            // Below Android 10 the network must be both connected and of the mobile type.
            @Suppress("DEPRECATION")
            return networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_MOBILE
        }
    }

    /**
     * ネットワークが接続されているかどうか
     *
     * @return true: 接続されている
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = MyContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 (Q)以上
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            // True only for the four listed transports; an active network with none of them counts
            // as unavailable.
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                else -> false
            }
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            // Below Android 10 any connected type counts, so this branch accepts types that the
            // newer branch would reject.
            return networkInfo != null && networkInfo.isConnected
        }
    }
}
