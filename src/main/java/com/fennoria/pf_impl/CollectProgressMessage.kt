/*
 * Feeds the view model's progressMessage flow to a ProgressMessageCollector bound to this
 * fragment.
 */
package com.fennoria.pf_impl

suspend fun PagerFragmentImpl.collectProgressMessage() {
    pagerFragmentViewModel.progressMessage.collect(
        ProgressMessageCollector(this)
    )
}
