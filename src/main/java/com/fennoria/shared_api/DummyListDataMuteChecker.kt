package com.fennoria.shared_api

import com.fennoria.db_api.listdata.ListData

/**
 * For services without mute settings: nothing is muted.
 */
class DummyListDataMuteChecker : ListDataMuteChecker() {
    override fun isMuteLine(listData: ListData): Boolean = false
}
