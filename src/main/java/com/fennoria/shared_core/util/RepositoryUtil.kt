package com.fennoria.shared_core.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RepositoryUtil {

    /**
     * Runs block (the saving of a fetched page) here and waits for it when the fetch is made by the
     * periodic auto updater, which needs the data stored before it reports; otherwise the block is
     * launched in coroutineScope (off the main thread) and the fetch returns without waiting for it.
     */
    suspend fun runWhenAutoUpdateModeOrLaunch(
        coroutineScope: CoroutineScope,
        autoUpdateMode: Boolean,
        block: suspend () -> Unit,
    ) {
        if (autoUpdateMode) {
            block()
        } else {
            coroutineScope.launch(Dispatchers.Default) {
                block()
            }
        }
    }
}
