/*
 * Pairs a numeric id with JSON text, both with construction defaults.
 */
package com.fennoria.db_api

data class StatusDumpInfo(
    val id: Long = 0,
    val jsonText: String = ""
)
