package com.fennoria.db_api

/**
 * One raw JSON text to be stored under its string id (Mastodon, Misskey, Bluesky ids...).
 */
data class JsonDumpDataByString(
    val did: String,
    val json: String
)
