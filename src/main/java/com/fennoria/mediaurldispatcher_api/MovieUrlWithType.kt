/*
 * Pairs a media URL type with a nullable movie URL and carries image URLs that are set after
 * construction.
 */
package com.fennoria.mediaurldispatcher_api

data class MovieUrlWithType(val urlType: MediaUrlType, val movieUrl: String?) {
    /**
     * Being declared outside the constructor, this is ignored by equals, hashCode and copy.
     */
    var imageUrls: Array<String>? = null
        private set

    /**
     * Returns this same instance so calls can be chained.
     */
    fun setImageUrls(imageUrls: Array<String>?): MovieUrlWithType {
        this.imageUrls = imageUrls
        return this
    }

    fun setImageUrlsInPlace(imageUrls: Array<String>?) {
        this.imageUrls = imageUrls
    }
}
