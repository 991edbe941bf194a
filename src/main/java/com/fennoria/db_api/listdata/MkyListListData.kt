/*
 * Wraps a misskey4j List as a list entry keyed by its id.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId
import misskey4j.entity.List

class MkyListListData(val list: List) : ListData(Type.MKY_LIST, DataId(list.id))
