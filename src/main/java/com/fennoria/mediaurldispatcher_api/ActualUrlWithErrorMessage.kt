package com.fennoria.mediaurldispatcher_api

/**
 * Result of resolving a media URL to the address of the actual image. When resolving fails,
 * actualUrl is null and errorMessage may tell why; both null means nothing was found.
 */
data class ActualUrlWithErrorMessage(
    val actualUrl: String?,
    val errorMessage: String? = null
)
