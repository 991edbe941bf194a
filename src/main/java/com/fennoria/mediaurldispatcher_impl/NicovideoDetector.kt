/*
 * Maps Niconico video links, in watch/sm or nico.ms/sm form, to a thumbnail address on one of four
 * numbered hosts.
 */
package com.fennoria.mediaurldispatcher_impl

import okhttp3.OkHttpClient

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import java.util.regex.Pattern

internal object NicovideoDetector : ImageDetector {

    override fun isSupportedUrl(url: String): Boolean {
        return Pattern.compile("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)").matcher(url).find()
    }

    override fun toActualUrl(
        url: String,
        large: Boolean,
        client: OkHttpClient
    ): ActualUrlWithErrorMessage? {
        // Tries the long form first, then the short one; either capture holds only the digits
        // after sm.
        val nicoid_full =
            StringUtil.extractMatchString("^https?://www\\.nicovideo\\.jp/watch/sm(\\d+)", url, null)
                ?: StringUtil.extractMatchString("^https?://nico\\.ms/sm(\\d+)", url, null)
        if (nicoid_full == null) {
            return null
        }
        MyLog.dd("www.nicovideo.jp or nico.ms")
        val id = nicoid_full.toLong() % 4 + 1 // 1 - 4
        return ActualUrlWithErrorMessage("http://tn-skr" + id + ".smilevideo.jp/smile?i=" + nicoid_full)
    }
}
