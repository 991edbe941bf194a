/*
 * Starts automatic cache deletion through mainUseCaseProvider, passing this pane to it.
 */
package com.fennoria

internal suspend fun FennoRia.startAutoCacheDelete() {
    mainUseCaseProvider.startAutoCacheDeleteAsync(this)
}
