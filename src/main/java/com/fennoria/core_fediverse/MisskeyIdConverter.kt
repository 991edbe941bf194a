package com.fennoria.core_fediverse

import jp.quasatro.util.MyLogger
import java.math.BigInteger

/**
 * Misskey ids are texts that sort in time order (aid: 10 base-36 digits, aidx: 16 base-36 digits,
 * meid/objectid: 24 hex digits, meidg: "g" + 23 hex digits, ulid: 26 Crockford base-32 digits).
 * The lists and mergers work with Long ids, so an id is turned into a Long that keeps that order,
 * and an id just below a given one is made for paging around it.
 */
class MisskeyIdConverter(private val logger: MyLogger) {

    private class Format(val prefix: String, val digits: String, val alphabet: String)

    private fun formatOf(misskeyId: String): Format? {
        val lower = misskeyId.lowercase()
        return when {
            misskeyId.length == 26 && misskeyId.uppercase().all { it in CROCKFORD } ->
                Format("", misskeyId.uppercase(), CROCKFORD)
            misskeyId.length == 24 && lower.startsWith("g") && lower.drop(1).all { it in HEX } ->
                Format(misskeyId.take(1), lower.drop(1), HEX)
            misskeyId.length == 24 && lower.all { it in HEX } ->
                Format("", lower, HEX)
            misskeyId.isNotEmpty() && lower.all { it in BASE36 } ->
                Format("", lower, BASE36)
            else -> null
        }
    }

    /**
     * The id read as a number in its digits, cut to its top 63 bits when it is longer, so a later
     * id never gives a smaller Long. An id of no known form gives -1.
     */
    fun misskeyIdToLongId(misskeyId: String): Long {
        val format = formatOf(misskeyId) ?: run {
            logger.ww("unknown misskey id [$misskeyId]")
            return -1L
        }
        var value = BigInteger.ZERO
        val radix = BigInteger.valueOf(format.alphabet.length.toLong())
        format.digits.forEach { c ->
            value = value.multiply(radix).add(BigInteger.valueOf(format.alphabet.indexOf(c).toLong()))
        }
        // The widest value of this length decides the shift, so ids of one length keep their order.
        val maxBits = radix.pow(format.digits.length).subtract(BigInteger.ONE).bitLength()
        val shift = (maxBits - 63).coerceAtLeast(0)
        return value.shiftRight(shift).toLong()
    }

    /**
     * The id just below misskeyId, in the same form and length (the last digit lowered by one,
     * borrowing from the digits before it), so a sinceId or untilId made from it takes in
     * misskeyId itself. An id of no known form, or all zeros, is returned as it is.
     */
    fun makePreviousMisskeyId(misskeyId: String): String {
        val format = formatOf(misskeyId) ?: run {
            logger.ww("unknown misskey id [$misskeyId]")
            return misskeyId
        }
        val digits = format.digits.toCharArray()
        var i = digits.size - 1
        while (i >= 0) {
            val index = format.alphabet.indexOf(digits[i])
            if (index > 0) {
                digits[i] = format.alphabet[index - 1]
                val previous = format.prefix + String(digits)
                // Base-36 and hex ids are lower case; an upper-case hex id keeps its case.
                return if (format.alphabet == HEX && misskeyId != misskeyId.lowercase()) previous.uppercase() else previous
            }
            digits[i] = format.alphabet.last()
            i--
        }
        return misskeyId
    }

    companion object {
        private const val BASE36 = "0123456789abcdefghijklmnopqrstuvwxyz"
        private const val HEX = "0123456789abcdef"
        private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
