package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import mastodon4j.api.entity.Account

/**
 * The entry is keyed by the account's id, used as its DataId.
 */
class MstUserListData(
    val user: Account
) : ListData(Type.MST_USER, DataId(user.id))
