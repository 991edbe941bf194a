package com.fennoria.pf_timeline_fragment_api

interface ConversationTimelineFragmentInterface {
    /**
     * Loads the replies posted after the shown conversation.
     */
    fun reloadFutureReply()
}
