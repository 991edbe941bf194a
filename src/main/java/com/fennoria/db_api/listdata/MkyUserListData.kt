/*
 * Wraps a Misskey user as MKY_USER list data keyed by its id.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId
import misskey4j.entity.User

class MkyUserListData(
    val user: User
) : ListData(Type.MKY_USER, DataId(user.id))
