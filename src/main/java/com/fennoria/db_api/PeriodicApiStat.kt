package com.fennoria.db_api

import com.fennoria.db_api.model.TwitterAPIType

/**
 * API call counts of one day: date is the start of the day (epoch ms).
 */
data class PeriodicApiStat(
    val date: Long,
    val apiTypeCounts: Map<TwitterAPIType, Int>
)
