package com.fennoria.domain_fediverse

/**
 * Misskey Paging Params
 * @param limit 取得する件数
 * @param sinceId 古い方;指定したidのよりも未来のての取得を試みる
 * @param untilId 新しい方;指定したidのよりも過去のての取得を試みる
 */
data class MkyPager(
    val limit: Long,
    var sinceId: String? = null,
    val untilId: String? = null,
)
