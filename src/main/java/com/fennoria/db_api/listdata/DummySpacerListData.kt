package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId

/**
 * An empty row at the end of a list, so that the last rows can be scrolled above the toolbar;
 * heightRatio is its height as a part of the list's height.
 */
class DummySpacerListData(val heightRatio: Double) : ListData(Type.DUMMY_SPACER, DataId(-1L))
