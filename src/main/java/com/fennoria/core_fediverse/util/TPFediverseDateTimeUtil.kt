package com.fennoria.core_fediverse.util

import android.content.Context
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.TPDateTimeUtil

object TPFediverseDateTimeUtil {
    /**
     * A Mastodon/Misskey date (ISO 8601 text) shown as the timeline shows dates: the elapsed time
     * or the date, by the settings; the text as given when it can't be read.
     */
    fun formatDateTextOrElapsedTimeForMastodonDateString(context: Context?, dateString: String?): CharSequence {
        if (dateString == null) return ""
        val date = Mastodon4jUtil.parseDate(dateString) ?: return dateString
        return TPDateTimeUtil.formatDateTextOrElapsedTime(context, date)
    }
}
