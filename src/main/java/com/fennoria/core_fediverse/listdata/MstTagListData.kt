package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import mastodon4j.api.entity.Tag

/**
 * A hashtag row (trends). Tags have no id, so the entry is keyed by the tag's name.
 */
class MstTagListData(
    val tag: Tag
) : ListData(Type.MST_TAG, DataId(tag.name))
