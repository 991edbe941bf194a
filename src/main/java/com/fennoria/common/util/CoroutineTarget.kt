/*
 * Bundles a scope with extra context so callers can launch work in one call. The given context
 * elements combine with those of the scope and replace any of the same key.
 */
package com.fennoria.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * 処理を起動する CoroutineScope と、起動時に使う CoroutineContext の組。
 */
data class CoroutineTarget(
    val coroutineScope: CoroutineScope,
    val coroutineContext: CoroutineContext,
) {

    fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        return coroutineScope.launch(coroutineContext, block = block)
    }
}
