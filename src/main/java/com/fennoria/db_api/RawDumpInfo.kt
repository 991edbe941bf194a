/*
 * Holds one raw data row's type, did, JSON text and timestamps.
 */
package com.fennoria.db_api

data class RawDumpInfo(
    val rowType: Int,
    val did: Long,
    val json: String,
    val createdAt: Long,
    val updatedAt: Long
)
