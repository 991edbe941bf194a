/*
 * Carries a search query string and a page number as list data with DataId -1.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

class PageListData(val query: String, val page: Int) : ListData(Type.TW_PAGE, DataId(-1L))
