package com.fennoria.pf_core

/**
 * A null pair, or a pair with a null message (the view model's "hide"), closes the dialog.
 */
internal suspend fun PagerFragmentImpl.collectProgressMessage() {
    pagerFragmentViewModel.progressMessage.collect { messageToShow: Pair<String?, Boolean>? ->
        val message = messageToShow?.first
        if (message == null) {
            progressSupport.close()
        } else {
            progressSupport.showOrSetMessage(requireContext(), message, messageToShow.second)
        }
    }
}
