package com.fennoria.pf_core

internal suspend fun PagerFragmentImpl.collectProgressMessage() {
    pagerFragmentViewModel.progressMessage.collect { messageToShow: Pair<String, Boolean>? ->
        if (messageToShow == null) {
            progressSupport.close()
        } else {
            progressSupport.showOrSetMessage(requireContext(), messageToShow.first, messageToShow.second)
        }
    }
}
