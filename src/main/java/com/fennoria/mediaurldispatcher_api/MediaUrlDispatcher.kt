package com.fennoria.mediaurldispatcher_api

import android.content.Context

import jp.quasatro.util.MyLogger

/**
 * Classifies media URLs and resolves them to playable or viewable addresses. Implementations are
 * created per caller with the caller's logger.
 */
interface MediaUrlDispatcher {
    val getLogger: MyLogger

    /**
     * Decides the media type of the URL, accessing the network where the URL alone is not enough.
     * Returns null when that access would be needed but there is no context.
     */
    suspend fun checkMediaUrlAsync(context: Context?, url: String?): MediaUrlCheckResult?

    /**
     * 実際の画像URLを取得する
     */
    fun getActualMediaUrl(url: String?, large: Boolean, context: Context): ActualUrlWithErrorMessage

    /**
     * URL から MediaUrlType を返す. ネットワークアクセスはしない
     */
    fun getMediaUrlType_NonBlocking(url: String?): MediaUrlType

    fun isInstagramUrl(url: String): Boolean

    fun isMediaUrl(url: String?): Boolean

    fun isYoutubeUrl(url: String): Boolean
}
