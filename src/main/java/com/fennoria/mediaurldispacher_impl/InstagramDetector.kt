/*
 * Recognizes Instagram post links and turns them into playable or viewable media. getMovieUrl
 * fetches the post HTML through the supplied JsonLoader, cached under a name derived from the MD5
 * of the URL. It prefers a single og:video meta tag and otherwise parses the post's multi-item
 * JSON into thumbnail and video pairs. toActualUrl builds a media URL without any network access,
 * and isSupportedUrl gates both entry points.
 */
package com.fennoria.mediaurldispacher_impl

import android.content.Context
import android.net.Uri
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithThumbnailUrl
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import org.json.JSONException
import org.json.JSONObject

object InstagramDetector : ImageDetector, MovieUrlExtractor {
    private fun extractImageUrls(html: String): Array<MovieUrlWithThumbnailUrl>? {
        // The non-greedy capture ends at the first '}' followed by ';' after "window._sharedData =
        // ".
        val json = StringUtil.extractMatchString("window._sharedData = (\\{.*?\\});", html, null)
        if (json != null) {
            try {
                val jsonObj = JSONObject(json)
                // A missing key anywhere along this path throws JSONException, which is caught
                // below. So a post with no edge_sidecar_to_children yields null rather than an
                // empty array.
                val edges = jsonObj.getJSONObject("entry_data").getJSONArray("PostPage").getJSONObject(0)
                    .getJSONObject("graphql").getJSONObject("shortcode_media")
                    .getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
                val urls = ArrayList<MovieUrlWithThumbnailUrl>()
                MyLog.dd(" found edges:" + edges.length())
                for (i in 0 until edges.length()) {
                    val jsonNode = edges.getJSONObject(i).getJSONObject("node")
                    val imageUrl = jsonNode.getString("display_url")
                    // optString returns an empty string when video_url is absent, so a node with
                    // is_video set still counts as a video.
                    val videoUrl = if (jsonNode.optBoolean("is_video")) {
                        jsonNode.optString("video_url")
                    } else {
                        null
                    }
                    if (videoUrl != null) {
                        MyLog.dd(" edge[$i]=[$videoUrl](video)")
                        urls.add(MovieUrlWithThumbnailUrl(imageUrl, videoUrl))
                    } else {
                        MyLog.dd(" edge[$i]=[$imageUrl]")
                        urls.add(MovieUrlWithThumbnailUrl(imageUrl, null))
                    }
                }
                // Each entry keeps display_url as its thumbnail and a video URL only for video
                // nodes; e.g. two photos and one clip give three entries, one of them with a video
                // URL.
                return urls.toTypedArray()
            } catch (e: JSONException) {
                MyLog.i("json parse error", e)
            }

        }

        return null
    }

    override fun getMovieUrl(url: String, context: Context, jsonLoader: JsonLoader): MovieUrlWithType? {
        if (!isSupportedUrl(url)) {
            return null
        }

        MyLog.dd("[$url]")
        // The cache name is fixed per URL, so a repeated lookup of the same post reads the stored
        // HTML instead of downloading.
        val html = jsonLoader.loadCacheFileOrDownload("instagram_cache_" + StringUtil.md5(url) + ".html", url)
        if (html != null) {
            // extract video url
            val videoUrl = StringUtil.extractMatchString("<meta.*?property=\"og:video\" content=\"(.*?)\"", html, null)
            MyLog.dd("video url[$videoUrl]")
            if (videoUrl != null) {
                return MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, videoUrl)
            }

            // Multi-item path: one video among the items makes the whole result
            // MOVIE_INTERNAL_PLAYER with a null main URL, and the array carries the media. With no
            // videos the result is IMAGE.
            val urls = extractImageUrls(html)
            if (urls != null) {
                val moviesNum = urls.count { it.videoUrl != null }
                MyLog.dd("url[${urls.size}], movie[$moviesNum]")
                if (moviesNum >= 1) {
                    return MovieUrlWithType(
                        MediaUrlType.MOVIE_INTERNAL_PLAYER,
                        null,
                        urls
                    )
                }
                return MovieUrlWithType(MediaUrlType.IMAGE, null, urls)
            }
        }
        return null
    }

    override fun isSupportedUrl(url: String): Boolean {
        // The match is by substring, so both http and https links are accepted, with anything
        // after the shortcode.
        return (url.contains("://www.instagram.com/p/") ||
                url.contains("://instagram.com/p/") ||
                url.contains("://instagr.am/p/"))
    }

    override fun toActualUrl(url: String, large: Boolean): String? {
        if (!isSupportedUrl(url)) {
            return null
        }

        MyLog.d("getActualMediaUrl: instagram")
        return Uri.parse(url)
            .buildUpon()
            .appendPath("media")
            .appendQueryParameter("size", if (large) "l" else "t") // t:thumbnail, l:large
            .build()
            .toString()
    }
}
