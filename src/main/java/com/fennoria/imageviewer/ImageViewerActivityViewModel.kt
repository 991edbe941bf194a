/*
 * Holds the viewer's media parameters, built either from a JSON extra or, when that extra is
 * absent, from the intent's data URI wrapped as a single URL. Since param is lateinit,
 * loadFromIntent must return true before param, urls, mediaCount or mediaEntityOf are read.
 */
package com.fennoria.imageviewer

import android.content.Intent

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.RenderMediaEntity

import jp.quasatro.util.MyLogger

class ImageViewerActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    val logger = MyLogger("[ImageViewer]: ")

    lateinit var param: ImageViewerMediaParam

    private val mediaEntities
        get() = param.mediaEntities

    val mediaCount: Int
        get() = param.urls.size

    val urls: Array<String>
        get() = param.urls

    /**
     * Returns the first entity whose url equals the given one, or null when nothing matches or
     * param has no entities.
     */
    fun mediaEntityOf(url: String) = mediaEntities?.find { it.url == url }

    fun loadFromIntent(intent: Intent): Boolean {
        // パラメータをJsonで取得（内部アプリ）
        val paramJson = intent.getStringExtra("PARAM_JSON")

        // JsonからMediaParamに復旧する
        if (paramJson != null) {
            param = ImageViewerMediaParam.fromJson(paramJson)
            logger.dd { "param: $param" }
        } else {
            // パラメータを取得（外部アプリ）
            val uri = intent.data ?: return false
            val url = uri.toString()
            param = ImageViewerMediaParam(url)
            logger.dd { "外部アプリから開いたパターン: $param" }
        }
        return true
    }
}
