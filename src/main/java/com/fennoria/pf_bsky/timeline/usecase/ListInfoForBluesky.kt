package com.fennoria.pf_bsky.timeline.usecase

import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * The account's lists as last loaded, kept per screen so the list picker (BsListMemberPresenter)
 * loads them once.
 */
class ListInfoForBluesky {
    var lastLoadedList: ArrayList<GraphDefsListView>? = null
}
