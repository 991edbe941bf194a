/*
 * Abstract test for whether a ListData line is muted.
 */
package com.fennoria.shared_api

import com.fennoria.db_api.listdata.ListData

abstract class ListDataMuteChecker {
    abstract fun isMuteLine(listData: ListData): Boolean
}
