package com.fennoria.db_api

/**
 * One raw JSON text to be stored under its numeric id (Twitter ids).
 */
data class JsonDumpDataByLong(
    val did: Long,
    val json: String
)
