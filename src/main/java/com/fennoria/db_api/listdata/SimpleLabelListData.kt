package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId

/**
 * A row that only shows a text: label, or the string resource resId when it is set (0: none).
 * id is the row's id (-1 when it has none); the key adds the text, so that rows without an id
 * (a list's guide rows) keep distinct keys.
 */
class SimpleLabelListData(
    val label: String,
    id: Long = -1L,
    val resId: Int = 0,
) : ListData(Type.SIMPLE_LABEL, DataId(id)) {
    override val key: String
        get() = "SimpleLabelListData:$id:$label:$resId"
}
