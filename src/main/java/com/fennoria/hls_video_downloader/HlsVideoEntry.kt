package com.fennoria.hls_video_downloader

// プレイリスト中の動画エントリ
data class HlsVideoEntry(
    val url: String, // 動画ファイルURL
    val bandwidth: Int, // ビットレート
    val resolution: String, // 解像度
    val codecs: String, // コーデック
)
