package com.fennoria.shared_core.universal_post

import com.fennoria.domain.TPColor

/**
 * 各プラットフォーム(Twitter / Mastodon / まとめサイトなど)に依存しない共通のユーザ型
 */
data class UniversalUser(
    val name: String,
    val screenName: String,
    val icon: IconResOrUrl?,
    val userColor: TPColor? = null,
)
