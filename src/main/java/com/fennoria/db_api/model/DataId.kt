package com.fennoria.db_api.model

/**
 * Id of one stored row (a tweet, note, notification, pager...). Every service's ids are kept as
 * text; Twitter's numeric ids are converted with the Long constructor and read back with asLong.
 */
data class DataId(val did: String) {

    constructor(did: Long) : this(did.toString())

    fun asLong(): Long = did.toLong()
}
