package com.fennoria.db_api

import com.fennoria.domain.RowType
import com.fennoria.domain.TabId

/**
 * One row to be inserted into tab_record. targetUserId holds the position of the row in the saved
 * list for timelines, so that the list order can be read back.
 */
data class TabRecordToSave(
    val tabId: TabId,
    val rowType: RowType,
    val did: String,
    val recordData: String?,
    val targetUserId: Long
)
