/*
 * An empty suspend extension on CoroutineScope; calling it has no effect.
 */
package com.fennoria.publish_tw.worker

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.uploadOneImageEmpty() {
}
