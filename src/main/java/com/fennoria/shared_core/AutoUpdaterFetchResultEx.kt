package com.fennoria.shared_core

import com.fennoria.domain.AutoUpdaterFetchResult

/**
 * The tab title for lists and notifications: its first line, at most SHORT_TITLE_MAX characters
 * (longer ones end with "…").
 */
val AutoUpdaterFetchResult.shortTitle: String
    get() {
        val firstLine = title.lineSequence().firstOrNull()?.trim().orEmpty()
        return if (firstLine.length > SHORT_TITLE_MAX) firstLine.take(SHORT_TITLE_MAX - 1) + "…" else firstLine
    }

@JvmName("shortTitleOf")
fun AutoUpdaterFetchResult.getShortTitle(): String = shortTitle

private const val SHORT_TITLE_MAX = 20
