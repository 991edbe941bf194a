package com.fennoria.hls_video_downloader

// ビデオのプレイリスト解析結果
data class HlsPlaylist(
    val version: Int,
    val videos: List<HlsVideoEntry>,
    val videoUrls: List<String>,
)
