/*
 * Holds a cursor value as list data with a fixed DataId of -1.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

class CursorListData(val cursor: Long) : ListData(Type.TW_CURSOR, DataId(-1L))
