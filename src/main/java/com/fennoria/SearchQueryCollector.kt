/*
 * Collects searchQueryUpdatedEvent, passing each emitted pane index to a SearchQueryEmitter bound
 * to this pane.
 */
package com.fennoria

internal suspend fun FennoRia.collectSearchQueryUpdatedEvent() {
    viewModel.searchQueryUpdatedEvent.collect(SearchQueryEmitter(this@collectSearchQueryUpdatedEvent))
}
