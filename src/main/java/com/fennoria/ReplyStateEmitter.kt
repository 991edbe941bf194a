/*
 * Emits a reply state of false through the pane's event bus.
 */
package com.fennoria

suspend fun FennoRia.emitReplyState() {
    eventBus.emitNewReplyState(false)
}
