/*
 * Lists thumbnail layouts with integer codes; toString yields the code and fromInt maps it back.
 */
package com.fennoria.domain

enum class ThumbnailLayoutType(val rawValue: Int) {
    FennoRiaOriginal(1),
    TwitterOfficialAppOld(100),
    TwitterOfficialAppNew(101),
    ;

    override fun toString(): String = rawValue.toString()

    companion object {
        // Unknown codes, for example 0, fall back to TwitterOfficialAppNew.
        fun fromInt(value: Int): ThumbnailLayoutType {
            val findResult = entries.find { it.rawValue == value }
            return findResult?: TwitterOfficialAppNew
        }
    }
}
