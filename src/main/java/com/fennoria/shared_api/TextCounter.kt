package com.fennoria.shared_api

/**
 * Counts the length of a post text as its service does.
 */
interface TextCounter {

    fun getTextCountAsFloat(text: String): Float

    /**
     * The count as a whole number (services counting whole characters give the same value).
     */
    fun getTextCountAsInt(text: String): Int = getTextCountAsFloat(text).toInt()
}
