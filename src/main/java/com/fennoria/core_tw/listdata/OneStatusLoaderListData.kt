package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

/**
 * The loader row of a list that loads around one status. It has no id of its own: the status to
 * load is held in inReplyToStatusId.
 */
class OneStatusLoaderListData(val inReplyToStatusId: Long) : ListData(Type.ONE_STATUS_LOADER, DataId(-1L))
