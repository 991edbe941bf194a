package com.fennoria.core.repository

import com.fennoria.domain.RecentHashtags
import jp.quasatro.util.MyLogger

/**
 * The recently used or searched hashtags (without "#"), newest first, as RecentHashtags keeps
 * them in the preferences.
 */
class RecentHashtagsRepository(private val logger: MyLogger) {

    fun add(hashtag: String) {
        logger.dd { "add [$hashtag]" }
        RecentHashtags.add(hashtag)
    }

    /**
     * Records the hashtags of a sent post; they end up first, in the order the post has them.
     */
    fun update(hashtags: List<String>) {
        hashtags.asReversed().forEach { add(it) }
    }
}
