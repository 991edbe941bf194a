package com.fennoria.pf_fediverse.mst_user

import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.pf_core.StatusListOperationDelegate
import mastodon4j.api.entity.Account

fun StatusListOperationDelegate.insertMstUsers(
    users: List<Account>,
    position: Int
): StatusListOperationDelegate.InsertResult {
    // Wraps each account in MstUserListData so it can go through the common status-list insert at
    // the given position.
    val userListData = users.map { MstUserListData(it) }
    return insertIn(userListData, position)
}
