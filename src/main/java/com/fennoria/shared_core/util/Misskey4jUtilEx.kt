/*
 * Extension functions that adapt misskey4j types for a note's heading text, a meta request and
 * copying an MkyPager into a paging builder.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain_fediverse.MkyPager
import misskey4j.api.MetaResource
import misskey4j.api.request.meta.MetaRequest
import misskey4j.api.request.protocol.PagingBuilder
import misskey4j.api.response.meta.MetaResponse
import misskey4j.entity.Note
import misskey4j.entity.share.Response

//
// misskey4j 拡張
//

fun Note.headingText(length: Int = 15): String {
    return Misskey4jUtil.getHeadingText(this, length)
}

fun MetaResource.meta(detail: Boolean): Response<MetaResponse> {
    return this.meta(MetaRequest.builder().detail(detail).build())
}

fun <T> PagingBuilder<T>.setPager(pager: MkyPager) {
    // A pager limit above 100 is clamped, so 200 becomes 100, while smaller limits pass through
    // unchanged.
    limit(pager.limit.coerceAtMost(100L))
    pager.sinceId?.also { sinceId(it) }
    pager.untilId?.also { untilId(it) }
}
