package com.fennoria.core_fediverse

/**
 * Which notes a Misskey fetch asks for: joined to the loaded ones (sinceId), only the latest, or
 * decided from the loaded list.
 */
enum class MisskeyFetcherDirection {
    // 方向を問わず連結する
    FromContinued,

    // 方向を問わず最新を取得する
    FromLatest,

    // 状況に応じて自動判定
    Auto,
}
