/*
 * Kotlin extensions that shorten common misskey4j calls: spotting a missing-note error, taking a
 * heading from a note, sending a meta request with only the detail flag, and copying an MkyPager
 * into a paging request.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.domain_fediverse.MkyPager
import misskey4j.MisskeyException
import misskey4j.api.MetaResource
import misskey4j.api.request.meta.MetaRequest
import misskey4j.api.request.protocol.PagingBuilder
import misskey4j.api.response.meta.MetaResponse
import misskey4j.entity.Note
import misskey4j.entity.share.Response

/**
 * Matches on a substring of the message, so a null message gives false.
 */
fun MisskeyException.getNoSuchNote(): Boolean {
    return message?.contains("NO_SUCH_NOTE") == true
}

/**
 * Defaults to 15 characters, longer than the default of 10 in getHeadingText.
 */
fun Note.headingText(maxLength: Int = 15): String {
    return Misskey4jUtil.getHeadingText(this, maxLength)
}

fun MetaResource.meta(detail: Boolean): Response<MetaResponse> {
    return this.meta(MetaRequest.builder().detail(detail).build())
}

fun <T> PagingBuilder<T>.setPager(pager: MkyPager) {
    // limit: max=100
    this.limit(pager.limit.coerceAtMost(100))

    // A null sinceId or untilId is simply not set, so both, one or neither may be sent.
    pager.sinceId?.let {
        this.sinceId(it)
    }
    pager.untilId?.let {
        this.untilId(it)
    }
}
