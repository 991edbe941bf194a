/*
 * A list row that acts as a button rather than showing content. Every instance shares the fixed
 * DataId of -1.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId

class FunctionButtonListData(
    val functionButtonType: FunctionButtonType
) : ListData(Type.FUNCTION_BUTTON, DataId(-1L)) {
    enum class FunctionButtonType {
        OPEN_OFFICIAL_APP,
        SEARCH_AROUND_TWEETS,
        UNMUTE_THIS_USER,

        MKY_ANNOUNCEMENT_READ,

        BS_SEARCH_MORE,
    }
}
