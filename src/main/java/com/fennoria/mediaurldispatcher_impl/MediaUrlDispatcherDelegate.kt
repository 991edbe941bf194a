/*
 * Classifies URLs without any network access by asking site detectors in a fixed order whether
 * they recognise the URL. One method maps the first matching detector to a media type; the other
 * only reports whether any image detector matches.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.MediaUrlType

object MediaUrlDispatcherDelegate {

    @Suppress("WeakerAccess")
    fun getMediaUrlType_NonBlocking(url: String?): MediaUrlType {

        // A null URL is classified as a plain image rather than rejected.
        if (url == null) {
            return MediaUrlType.IMAGE
        }


        // ノンブロッキングなURL判定
        val pairs = listOf(
            Pair(
                VineDetector,
                MediaUrlType.MOVIE_INTERNAL_PLAYER
            ),
            Pair(YoutubeDetector, MediaUrlType.EX_BROWSER),
            Pair(NicovideoDetector, MediaUrlType.EX_BROWSER),
            Pair(RawGifDetector, MediaUrlType.GIF),
            Pair(RawApngDetector, MediaUrlType.APNG),
            Pair(RawM3u8Detector, MediaUrlType.MOVIE_INTERNAL_PLAYER),
            Pair(TwitterGifImageDetector, MediaUrlType.OFFICIAL_OLD_GIF),
            Pair(RawMp4Detector, MediaUrlType.MOVIE_INTERNAL_PLAYER),
            Pair(InstagramDetector, MediaUrlType.UNKNOWN),
            Pair(TwitPicDetector, MediaUrlType.UNKNOWN),
            Pair(MobyToDetector, MediaUrlType.UNKNOWN)
        )

        // First match wins, so list order decides overlaps; in MediaUrlDispatcherImpl an UNKNOWN
        // result leads on to the blocking check.
        pairs.forEach {
            if (it.first.isSupportedUrl(url)) return it.second
        }

        // Anything no detector claims, including ordinary page links, is treated as IMAGE.
        return MediaUrlType.IMAGE
    }

    @Suppress("WeakerAccess")
    fun isMediaUrl(url: String?): Boolean {
        // Unlike the type lookup, a null URL here means not media.
        if (url == null) {
            return false
        }

        val detectors = listOf<ImageDetector>(
            OfficialTwitterImageDetector,
            InstagramDetector,
            TwitPicDetector,
            MobyToDetector,          // http://moby.to/
            PhotozouDetector,
            GyazoDetecor,            // http://gyazo.com/
            YfrogDetector,
            DropboxDetector,         // https://www.dropbox.com/
            VineDetector,
            MiilMeDetector,
            MovapicDetector,
            OwlyDetector,
            ImgurDetector,
            YoutubeDetector,
            NicovideoDetector,
            RawImageDetector
        )

        detectors.forEach {
            if (it.isSupportedUrl(url)) return true
        }

        return false
    }
}
