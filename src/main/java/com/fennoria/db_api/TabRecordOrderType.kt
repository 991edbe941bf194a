package com.fennoria.db_api

/**
 * How a tab's records are ordered: by did, newest first, or in the order they were saved (kept in
 * the target_user_id column).
 */
enum class TabRecordOrderType {
    DID_DESC,
    INSERTED_ORDER_BY_TARGET_USER_ID,
}
