// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ids and dates of Calckey servers, which answer the Mastodon API with Misskey ids (aid: base 36).
 */
object CalckeyCompatUtil {

    private val DATE_FORMATS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")

    /**
     * Parses an ISO 8601 time with or without milliseconds; null when it is neither.
     */
    fun parseDate(text: String?): Date? {
        if (text.isNullOrEmpty()) {
            return null
        }
        for (pattern in DATE_FORMATS) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            try {
                return format.parse(text)
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }

    /**
     * The number a Calckey server uses for a Misskey aid in its Mastodon API: the aid read as a
     * base 36 number.
     */
    fun aidToCalckeyId(aid: String): Long = aid.toLong(36)

    /**
     * A number for a status id, to page around it: the id itself when it is a number, the Calckey
     * number of an aid, or else a Mastodon-style id made from the time createdAt (milliseconds
     * shifted left by 16 bits), 0 when that cannot be read either.
     */
    fun toLongOrCalckeyIdOrFakeTimeId(id: String, createdAt: String): Long {
        id.toLongOrNull()?.let { return it }
        id.toLongOrNull(36)?.let { return it }
        val time = parseDate(createdAt)?.time ?: return 0L
        return time shl 16
    }
}
