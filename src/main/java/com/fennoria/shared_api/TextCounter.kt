package com.fennoria.shared_api

/**
 * Counts the length of a post text as its service does.
 */
interface TextCounter {

    fun getTextCountAsFloat(text: String): Float
}
