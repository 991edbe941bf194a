package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.ScreenName
import java.util.Date

/**
 * The pager row that loads a user's tweets around one status ("search around tweets"). Unlike
 * the other pager rows its id is the target status id.
 */
class SearchAroundTweetsPagerListData(
    val targetStatusId: Long,
    val targetStatusCreatedAt: Date,
    val userId: Long,
    val screenName: ScreenName,
) : ListData(Type.SEARCH_AROUND_TWEETS_PAGER, DataId(targetStatusId))
