package com.fennoria.core_tw.mediaurldispatcher

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import twitter4j.EntitySupport

/**
 * メディアURLを含んでいるか
 *
 * True when the tweet carries Twitter's own media, or a link whose expanded URL is a media URL.
 */
fun MediaUrlDispatcher.hasMediaUrl(entity: EntitySupport): Boolean {
    if (entity.mediaEntities.isNotEmpty()) {
        // Twitter4Jで取得した公式の画像が1つ以上ある場合は true
        return true
    }
    return entity.urlEntities.any { isMediaUrl(it.expandedURL) }
}
