/*
 * Converts Misskey note ids between their string forms and Long keys, and steps an id forward or
 * back by one. Ten-character ids are read as base-36 numbers, 26-character ids as ULIDs, and ids
 * of other lengths by their first ten characters. The reverse lookup reads the stored original id
 * from a tab's record data through an injected store, and falls back to base-36 encoding of the
 * Long when that JSON can't be read.
 */
package com.fennoria.shared_core

import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger
import java.math.BigInteger
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import ulid.ULID

class MisskeyIdConverter(private val logger: MyLogger) : KoinComponent {
    /**
     * Resolved lazily through Koin on first use, with this converter's logger passed as the
     * parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    private fun aidToLongIdOrNull(aid: String): Long? {
        // NumberFormatException
        return aid.toLongOrNull(36)
    }

    internal fun aidToLongId(aid: String): Long {
        // Input that is not valid base 36 or overflows a Long yields 0, the same result as the id
        // "0".
        return aidToLongIdOrNull(aid) ?: 0
    }

    internal fun ulidToLongId(id: String): Long {
        return ULID.fromString(id).toLong()
    }

    internal fun longIdToAid(longId: Long): String {
        return longId.toString(radix = 36)
    }

    private fun stepAid(aid: String, delta: Long): String {
        // The BigInteger path handles ids too large for a Long; if even that parse fails, the Long
        // path treats the id as 0, so the result is just the delta in base 36. Example: "zz" + 1
        // is 1295 + 1 = 1296, which gives "100".
        val value = aid.toBigIntegerOrNull(36) ?: return longIdToAid(aidToLongId(aid) + delta)
        return value.add(BigInteger.valueOf(delta)).toString(36)
    }

    fun lookupMisskeyIdFromLongId(tabId: TabId, longId: Long): String {
        val misskeyIdOnlyJson = tabDataStore.getRecordData(tabId, longId)
        return try {
            logger.dd("record_data[$misskeyIdOnlyJson][$longId]")
            val misskeyIdOnlyObj = JSONObject(misskeyIdOnlyJson)
            // A missing key also throws JSONException, so it reaches the same fallback.
            misskeyIdOnlyObj.getString("original_did")
        } catch (e: JSONException) {
            logger.ee("record_data[$misskeyIdOnlyJson]")
            logger.ee(e)
            longIdToAid(longId)
        }
    }

    fun makeNextMisskeyId(misskeyId: String): String {
        return if (misskeyId.length == 26) {
            ULID.toUlidString(ULID.fromString(misskeyId).toLong() + 1)
        } else {
            stepAid(misskeyId, 1)
        }
    }

    fun makePreviousMisskeyId(misskeyId: String): String {
        return if (misskeyId.length == 26) {
            ULID.toUlidString(ULID.fromString(misskeyId).toLong() - 1)
        } else {
            stepAid(misskeyId, -1)
        }
    }

    fun misskeyIdToLongId(id: String): Long {
        return when (id.length) {
            10 /* aid */ -> aidToLongId(id)
            26 /* ulid */ -> ulidToLongId(id)
            else /* others -> convert by first 10 chars */ -> {
                // Example: a 16-character id is reduced to its first 10 characters, while a
                // 7-character id is parsed whole.
                val shortId = if (id.length >= 10) {
                    id.substring(0, 10)
                } else {
                    id
                }
                aidToLongId(shortId)
            }
        }
    }
}
