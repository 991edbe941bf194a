package com.fennoria.db_api

/**
 * The last record of a tab to keep: didLimit is its did, and orderType tells which records come
 * after it.
 */
data class TabRecordsLimitInfo(
    val didLimit: String,
    val orderType: TabRecordOrderType
)
