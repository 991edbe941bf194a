/*
 * Holds Mastodon helpers for logging a MastodonException and for regex extraction of account
 * names, status IDs and emoji shortcodes. It also resets the interceptors on the shared OkHttp
 * builder. The URI helpers catch any exception, log it and return null rather than throwing.
 */
package com.fennoria.core_fediverse

import com.fennoria.mst_core.MstConstants
import android.net.Uri
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.ServiceType
import com.fennoria.shared_api.AppBaseInterface
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import mastodon4j.MastodonClient
import mastodon4j.api.exception.MastodonException

object MstUtil {

    fun dumpHttp2Info(logger: MyLogger, client: MastodonClient) {
    }

    fun ee(ex: MastodonException) {
        MyLog.e(MyLog.getCallerMethodName() + " : " + ex.message, ex)
        // For an HTTP error response, a second line adds the protocol, status code, status
        // message, request URL and response body to the general message logged above.
        if (ex.isErrorResponse()) {
            val errorResponseBody = ex.responseBody!!
            MyLog.ee(MyLog.getCallerMethodName() + " : protocol=${ex.protocol}, code=${ex.code}, " +
                    "message=${ex.statusMessage}, " +
                    "url=${ex.requestUrl}, body=${errorResponseBody}")
        }
    }

    fun extractAccountNameFromPath(uri: Uri): String? {
        return try {
            // The pattern is anchored at the path end, so it only matches when /@ plus the name is
            // the last path segment.
            StringUtil.extractMatchString("/@([\\w-_]+)$", uri.path, null)
        } catch (e: Exception) {
            MyLog.ee(e)
            null
        }
    }

    fun extractEmojiShortCodeList(text: String, serviceType: ServiceType): Array<String> {
        // A service type with no emoji regex yields an empty array.
        val regex = CoreEmojiUtil.getServiceEmojiCodeRegex(serviceType) ?: return arrayOf()
        return StringUtil.extractMatchStrings(regex, text)
    }

    fun extractStatusIdFromPath(uri: Uri): String? {
        return try {
            // The status ID must be the segment right after /@name and must end the path.
            StringUtil.extractMatchString("/@[\\w-_]+/([0-9a-zA-Z-_]+)$", uri.path, null)
        } catch (e: Exception) {
            MyLog.ee(e)
            null
        }
    }

    // replaces all interceptors with the app's traffic-stats interceptor
    fun initializeOkHttpClientBuilderInterceptors() {
        // Both lists are cleared first so that repeated calls do not stack duplicate interceptors.
        MstConstants.sOkHttpClientBuilder.interceptors().clear()
        MstConstants.sOkHttpClientBuilder.networkInterceptors().clear()
        // The cast needs the application context to implement AppBaseInterface; otherwise it
        // throws.
        val context = MyContext.getContext().applicationContext as AppBaseInterface
        MstConstants.sOkHttpClientBuilder.addInterceptor(context.myTrafficStats.interceptor)
    }
}
