/*
 * Pairs one paged Mastodon response with the JSON dump records kept alongside it.
 */
package com.fennoria.core_fediverse

import com.fennoria.db_api.JsonDumpDataByString
import mastodon4j.api.MastodonResponse
import mastodon4j.api.Pageable

data class MstPageableResultWithJsonDumpList<T>(
    val result: MastodonResponse<Pageable<T>>,
    val jsonDumpList: List<JsonDumpDataByString>,
)
