/*
 * Turns HLS playlist text into an HlsPlaylist by scanning it line by line as a small state
 * machine. A tag line sets a flag, and the next URL is taken as is when absolute, else relative to
 * the playlist's own directory. URLs after #EXT-X-STREAM-INF become HlsVideoEntry variants with
 * bandwidth, resolution and codecs. URLs after #EXTINF are collected in order as segment URLs.
 */
package com.fennoria.hls_video_downloader

class HlsPlaylistParser {
    fun parse(playlistText: String, videoPlaylistUrl: String): HlsPlaylist {
        // Stays 0 when the text has no #EXT-X-VERSION line.
        var version = 0
        val videos = mutableListOf<HlsVideoEntry>()
        val videoUrls = mutableListOf<String>()

        // These keep the attributes of the last #EXT-X-STREAM-INF line until the next line uses
        // them as a URL.
        var playlistVideoBandwidth = 0
        var playlistVideoResolution = ""
        var playlistVideoCodecs = ""
        var detectVideoInfo = false
        var detectVideo = false
        val lines = playlistText.lines()
        for (line in lines) {
            // バージョン
            //   "#EXT-X-VERSION:"
            if (line.startsWith("#EXT-X-VERSION:")) {
                // toInt throws NumberFormatException if anything other than digits follows the
                // colon.
                version = line.substringAfter("EXT-X-VERSION:").toInt()
                continue
            }
            // （動画）解像度等の次の行に動画ファイルURLが記載されている
            //   #EXT-X-STREAM-INF:BANDWIDTH=2176800,RESOLUTION=1920x1080,CODECS="avc1.640028,AAAA"
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // For "BANDWIDTH=2176800,RESOLUTION=1920x1080,CODECS=\"avc1.640028,AAAA\"" these
                // give 2176800, "1920x1080" and "avc1.640028,AAAA". CODECS is cut at the closing
                // quote rather than the comma because its value contains commas.
                playlistVideoBandwidth = ("," + line.substringAfter(":")).substringAfter(",BANDWIDTH=").substringBefore(",").toInt()
                playlistVideoResolution = line.substringAfter("RESOLUTION=", "").substringBefore(",")
                playlistVideoCodecs = line.substringAfter("CODECS=\"").substringBefore("\"")
                detectVideoInfo = true // URLは次の行に記載されている
                continue
            }
            // 動画情報
            if (detectVideoInfo) {
                val videoEntry = HlsVideoEntry(
                    url = if (line.contains("://")) line else videoPlaylistUrl.substringBeforeLast("/") + "/" + line,
                    bandwidth = playlistVideoBandwidth,
                    resolution = playlistVideoResolution,
                    codecs = playlistVideoCodecs,
                )
                videos.add(videoEntry)
                detectVideoInfo = false
                continue
            }
            // 動画
            if (line.startsWith("#EXTINF:")) {
                detectVideo = true // URLは次の行に記載されている
                continue
            }
            // 動画URL
            if (detectVideo && !line.startsWith("#")) {
                // Built the same way as variant URLs, and added in playlist order.
                videoUrls.add(if (line.contains("://")) line else videoPlaylistUrl.substringBeforeLast("/") + "/" + line)
                detectVideo = false
                continue
            }
        }

        return HlsPlaylist(
            version = version,
            videos = videos,
            videoUrls = videoUrls,
        )
    }
}
