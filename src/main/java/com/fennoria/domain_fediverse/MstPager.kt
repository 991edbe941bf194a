/*
 * Mastodon paging parameters: the id range and page size of one fetch.
 */
package com.fennoria.domain_fediverse

import mastodon4j.api.Range

data class MstPager(
    val range: Range,
)
