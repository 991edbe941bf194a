package com.fennoria.shared_core.util

import jp.quasatro.util.MyLog
import twitter4j.api.DirectMessagesResources
import java.io.InputStream

object DMImageUtil {
    fun getDMImageAsStream(imageUrl: String): InputStream? {
        MyLog.dd("download image with twitter4j")
        val twitter: DirectMessagesResources? = Twitter4JUtil.getTwitterInstance()
        if (twitter == null) {
            MyLog.ww(" cannot get twitter instance")
        } else {
            // Any Throwable from the download is logged and yields null, the same result as having
            // no instance.
            return try {
                twitter.getDMImageAsStream(imageUrl)
            } catch (e: Throwable) {
                MyLog.e(e)
                null
            }
        }
        return null
    }
}
