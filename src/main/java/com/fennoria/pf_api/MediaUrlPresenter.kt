package com.fennoria.pf_api

import androidx.activity.ComponentActivity
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity

/**
 * Opens the media of a post in the image viewer or the movie player.
 */
interface MediaUrlPresenter {
    fun openMoviePlayer(
        activity: ComponentActivity,
        url: String,
        movieUrl: String?,
        thumbUrl: String?,
        displayName: String?
    )

    /**
     * mediaEntities and videoEntities are parallel lists: videoEntities holds null for the items
     * that are not videos. displayNames, when given, is parallel to them too.
     */
    fun openMediaForImageViewer(
        activity: ComponentActivity,
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>,
        displayNames: List<String>?
    )

    /**
     * Opens the index-th media of the row's post.
     */
    fun openMediaOfListData(activity: ComponentActivity, data: ListData, index: Int)
}
