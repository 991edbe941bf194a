/*
 * Suspending wrapper that restores restoreCount image views through restoreImageViewAsync.
 */
package com.fennoria.publish_common.usecase

suspend fun FileAttachDelegate.restoreImageViewInBackground(restoreCount: Int) {
    restoreImageViewAsync(restoreCount)
}
