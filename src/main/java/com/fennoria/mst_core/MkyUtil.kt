package com.fennoria.mst_core

import jp.quasatro.util.StringUtil

object MkyUtil {

    /**
     * Emoji images of media.nijimiss.app are fetched through nijimiss.moe's image proxy; other
     * urls are kept.
     */
    fun convertNijimissEmojiUrl(url: String): String {
        return if (url.startsWith("https://media.nijimiss.app/")) {
            "https://nijimiss.moe/proxy/image.webp?url=${
                StringUtil.urlEncodeNN(url)
            }&emoji=1"
        } else {
            url
        }
    }
}
