/*
 * Logs, then routes the view model's exceptionOccurred flow through an ExceptionCollector bound to
 * this fragment.
 */
package com.fennoria.pf_impl

suspend fun PagerFragmentImpl.collectExceptionOccurred() {
    logger.dd("collect exceptionOccurred")
    pagerFragmentViewModel.exceptionOccurred.collect(
        ExceptionCollector(this)
    )
}
