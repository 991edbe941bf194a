/*
 * Wraps a Mastodon list as MST_LIST list data keyed by its id.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId
import mastodon4j.api.entity.MstList

class MstListListData(
    val list: MstList
) : ListData(Type.MST_LIST, DataId(list.id))
