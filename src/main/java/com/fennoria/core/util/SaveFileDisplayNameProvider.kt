package com.fennoria.core.util

import com.fennoria.shared_core.util.MediaDownloadDelegate
import java.util.Date

/**
 * Names under which a tweet's media are saved: author, date and the media's number in the tweet
 * (保存ファイル名用(作者名+日付+連番)).
 */
object SaveFileDisplayNameProvider {

    /** "<screenName>-yyyyMMdd-HHmmss-<index + 1>"; without an author the name starts at the date. */
    fun createDisplayName(date: Date, screenName: String?, index: Int): String {
        val d = MediaDownloadDelegate.createDisplayNameByDate(date)
        return if (screenName.isNullOrEmpty()) "$d-${index + 1}" else "$screenName-$d-${index + 1}"
    }
}
