package com.fennoria.core_bsky

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Date

/**
 * Reads the ISO 8601 date-times of AT Protocol records (createdAt, indexedAt, sentAt), e.g.
 * "2024-01-02T03:04:05.678Z" or with an offset such as "+09:00".
 */
object BsDateParser {

    /**
     * Null for a null or unparsable text.
     */
    fun parseDate(text: String?): Date? {
        if (text == null) return null
        return try {
            Date.from(OffsetDateTime.parse(text).toInstant())
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
