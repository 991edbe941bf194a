/*
 * Implements MediaUrlPresenter by creating a fresh MediaUrlPresenterDelegate for each call and
 * forwarding to it. List-data requests go instead to a ServiceFunctionProvider obtained from Koin.
 * openMediaForImageViewer first looks for a video entity at the media URL's index and plays it
 * directly, using the delegate only when there is none.
 */
package com.fennoria.pf_core

import com.fennoria.db_api.listdata.ListData
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_api.ServiceFunctionProvider
import androidx.activity.ComponentActivity
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MediaUrlPresenterImpl(
    val mediaUrlDispatcher: MediaUrlDispatcher
) : MediaUrlPresenter, KoinComponent {
    private val logger = mediaUrlDispatcher.getLogger
    /**
     * Resolved lazily from Koin on first use, with the dispatcher's logger as the injection
     * parameter.
     */
    private val serviceFunctionProvider by inject<ServiceFunctionProvider> { parametersOf(logger) }

    fun openMedia(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        mediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        saveFilenames: List<String>?
    ) {
        val delegate = MediaUrlPresenterDelegate(activity, fragment, mediaUrlDispatcher)
        // An empty video list is passed, so any image viewer opened along this path gets no video
        // entities.
        delegate.openMedia(mediaUrl, renderMediaEntities, emptyList(), saveFilenames)
    }

    override fun openMediaForImageViewer(
        activity: ComponentActivity,
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>,
        saveFilenames: List<String>?
    ) {
        // MediaUrl(media entity url)のインデックスから動画URLを取得して再生
        val index = mediaEntities.indexOfFirst { it.url == mediaUrl }
        // A media URL absent from mediaEntities is treated as a caller error and throws.
        if (index == -1) {
            throw IllegalStateException("media url not found[$mediaUrl]")
        }
        logger.dd { "index[$index]" }
        // videoEntities is read in parallel to mediaEntities by index. With media [a, b], videos
        // [null, v] and mediaUrl b, index 1 selects v, while a shorter list or a null slot yields
        // null.
        val videoEntity = videoEntities.getOrNull(index)
        logger.dd { "videoEntity: $videoEntity" }
        if (videoEntity != null) {
            logger.dd { "動画データが存在するので動画プレイヤーで再生する[${mediaUrl}]" }
            val saveFilename = saveFilenames?.getOrNull(index)
            // When maxBitrateVariant is null, the movie URL is null and openMoviePlayer only shows
            // a toast.
            openMoviePlayer(activity, videoEntity.expandedURL, videoEntity.maxBitrateVariant?.url, null, saveFilename)
        } else {
            // A null fragment sends any external-browser fallback through TkBrowserUtil.
            MediaUrlPresenterDelegate(activity, null, mediaUrlDispatcher).openMedia(
                mediaUrl,
                mediaEntities,
                videoEntities,
                saveFilenames
            )
        }
    }

    override fun openMediaOfListData(activity: ComponentActivity, data: ListData, index: Int) {
        // The interface variant has no fragment, so null is passed.
        openMediaOfListData(activity, null, data, index)
    }

    override fun openMoviePlayer(activity: ComponentActivity, url: String, movieUrl: String?, movieHtml: String?, saveFilename: String?) {
        MediaUrlPresenterDelegate(activity, null, mediaUrlDispatcher).openMoviePlayer(url, movieUrl, movieHtml, saveFilename)
    }

    fun openMediaOfListData(activity: ComponentActivity, fragment: PagerFragmentImpl?, data: ListData, index : Int) {
        serviceFunctionProvider.openMediaOfListData(activity, fragment, data, index)
    }
}
