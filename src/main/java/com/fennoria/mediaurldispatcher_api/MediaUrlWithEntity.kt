package com.fennoria.mediaurldispatcher_api

import twitter4j.MediaEntity

/**
 * A media URL of a status with the MediaEntity it came from. mediaEntity is null for URLs taken
 * from URL entities.
 */
data class MediaUrlWithEntity(
    val url: String,
    val mediaEntity: MediaEntity?
)
