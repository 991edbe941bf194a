package com.fennoria.core_bsky

import com.fennoria.db_api.JsonDumpDataByString

/**
 * One page of a Bluesky API result: the items, the cursor of the next page (null at the end), and
 * the JSON of each item to store. isOriginatedFromJson tells whether jsonDumpList holds the items
 * as the API sent them (false when the items were built here, e.g. posts wrapped into feed items).
 */
data class BlueskyResultWithJsonDumpList<T>(
    val list: List<T>,
    val cursor: String?,
    val jsonDumpList: List<JsonDumpDataByString>,
    val isOriginatedFromJson: Boolean,
)
